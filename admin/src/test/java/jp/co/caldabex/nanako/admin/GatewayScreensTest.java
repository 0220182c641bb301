/*
 * Drives the console's gateway screens end to end through one logged-in administrator browser,
 * checking both the returned pages and the database rows they leave. The static initializer starts
 * the embedded servers and makes the SAML keystore when the class loads; @BeforeClass then clears
 * leftovers with cleanUp, adds a federation user copied from user01, and logs in. Every test
 * reuses that browser and credential, and each handler call leaves its page in b.last for later
 * assertions. Database checks go through sql and one, each opening its own connection, and cleanUp
 * runs again after the class.
 */
package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldabex.util.Utilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway screens of the console: access control list and levels, single sign-on
 * settings, roaming (nanakoapi.props written and copied by the stub commands), SAML service
 * providers and their federations (by screen and by CSV import, export). After a change the console
 * asks the gateway to reload (getACL_URL_gsb1 / getSP_URL_gsb1); without a running gateway the result
 * page names the gateway that could not be told.
 */
public class GatewayScreensTest {

	/**
	 * Every access control row made here has a virtual path starting with /gwtest, so cleanUp's
	 * LIKE '/gwtest%' catches both /gwtest/ and /gwtest2/.
	 */
	private static final String PATH = "/gwtest/";
	/**
	 * The provider name by which cleanUp finds the sp_info row and, through its sp_id, the
	 * federation and group rows.
	 */
	private static final String SP = "gwtest-sp";

	/**
	 * Shared by all tests: it holds the session cookie, so one login serves the whole class.
	 */
	private static AdminWar.Browser b;
	/**
	 * The login's credential, which the front controller checks on every handler call.
	 */
	private static String cred;

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// Runs before the inserts so rows left by an aborted earlier run do not clash with them.
		cleanUp();
		// a second user for the federations: a copy of the seeded user01
		sql("INSERT INTO usermaster SELECT (json_populate_record(u, json_build_object('user_id', ?))).* FROM usermaster u"
				+ " WHERE user_id = 'user01'", "gwfed01");
		// json_populate_record takes the copied row as its base, so only the keys named in
		// json_build_object change; the alias row gets gwfed01 as both user_id and login_id.
		sql("INSERT INTO alias SELECT (json_populate_record(a, json_build_object('user_id', ?, 'login_id', ?))).* FROM alias a"
				+ " WHERE login_id = 'user01'", "gwfed01", "gwfed01");
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		// Read from the CRED hidden field of the page the login ended on; null means the login
		// failed, and the assertion then shows that page.
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Child rows go first: the subqueries find acl_no through the access_ctl rows, which must
		// still exist when sso_ctl and grp_permit are cleared.
		sql("DELETE FROM sso_ctl WHERE acl_no IN (SELECT acl_no FROM access_ctl WHERE virtual_path LIKE ?)", "/gwtest%");
		sql("DELETE FROM grp_permit WHERE acl_no IN (SELECT acl_no FROM access_ctl WHERE virtual_path LIKE ?)", "/gwtest%");
		sql("DELETE FROM access_ctl WHERE virtual_path LIKE ?", "/gwtest%");
		// The same order for providers: federations and group permits before the sp_info row they
		// are found through.
		sql("DELETE FROM sp_federation WHERE sp_id IN (SELECT sp_id FROM sp_info WHERE sp_name = ?)", SP);
		sql("DELETE FROM sp_grp_permit WHERE sp_id IN (SELECT sp_id FROM sp_info WHERE sp_name = ?)", SP);
		sql("DELETE FROM sp_info WHERE sp_name = ?", SP);
		// The alias is removed before the usermaster row it names.
		sql("DELETE FROM alias WHERE user_id = ?", "gwfed01");
		sql("DELETE FROM usermaster WHERE user_id = ?", "gwfed01");
	}

	@Test
	public void accessControlEntryWithGroupAndFormPostSso() throws Exception {
		// handler returns the page and also stores it in b.last, so the message and the condition
		// read the same page.
		assertTrue(b.handler("AccessCtlList", cred), b.last.contains("id=\"new\""));
		b.handler("AccessCtlInput", cred, "OPERATION", "insert");
		assertTrue(b.last, b.last.contains("name=\"VIRTUAL_PATH\""));
		// the first group offered (group 100 is not) is ticked
		Matcher g = Pattern.compile("name=\"grpChk0\" value=\"(\\d+)\"").matcher(b.last);
		assertTrue(b.last, g.find());
		// ACL_NO 0 with OPERATION insert asks for a new entry; the group id comes from the first
		// grpChk0 checkbox.
		b.handler("AccessCtlEntry", cred, "OPERATION", "insert", "ACL_NO", "0", "ACL_NAME", "gwtest", "VIRTUAL_PATH", PATH,
				"REAL_PATH", "http://localhost:9090/app/gwtest/", "LEVEL_ID", "1", "grpChk0", g.group(1));
		assertTrue(b.last, b.last.contains("The access control entry has been added."));
		// Both columns come back in one string so one() can fetch them together; for example
		// "17:1" gives aclNo "17".
		String acl = one("SELECT acl_no || ':' || level_id FROM access_ctl WHERE virtual_path = ? AND delete_flag = '0'", PATH);
		String aclNo = acl.split(":")[0];
		assertEquals(aclNo + ":1", acl);
		// ?::int casts the text parameter, since setObject sends the String as text.
		assertEquals(g.group(1), one("SELECT group_id::text FROM grp_permit WHERE acl_no = ?::int", aclNo));

		b.handler("SsoControlHandler", cred, "OPERATION", "entry", "OPERATION2", "insert", "PARENT_ACL_NO", aclNo,
				"SSO_CTL_NO", "0", "SSO_NAME", "form", "SSO_AUTH", "3", "SSO_LOGIN", "login", "SSO_ACTION", "auth",
				"POST_ENTITY", "user");
		assertTrue(b.last, b.last.contains("The SSO setting has been added."));
		// SSO_AUTH 3 is the method the list shows as "Form POST".
		assertTrue(b.handler("SsoControlHandler", cred, "OPERATION", "list", "ACL_NO", aclNo), b.last.contains(">Form POST<"));

		b.handler("AccessCtlDelete", cred, "OPERATION", "delete", "ACL_NO", aclNo);
		// The delete only sets delete_flag to "1" and keeps the row, which is why lookups filter
		// on delete_flag = '0' and cleanUp deletes by path.
		assertEquals("1", one("SELECT delete_flag FROM access_ctl WHERE acl_no = ?::int", aclNo));
	}

	@Test
	public void accessControlAndSsoRules() throws Exception {
		b.handler("AccessCtlInput", cred, "OPERATION", "insert");
		// empty name, a path without its leading slash, a backend that is no URL
		b.handler("AccessCtlEntry", cred, "OPERATION", "insert", "ACL_NO", "0", "ACL_NAME", "", "VIRTUAL_PATH", "gwtest/",
				"REAL_PATH", "localhost", "LEVEL_ID", "1");
		// All three faults of the one form are reported together; GSB022 must not appear, because
		// no other entry holds this path.
		assertTrue(b.last, b.last.contains(">GSB001<") && b.last.contains(">GSB031<") && b.last.contains(">GSB013<"));
		assertTrue(b.last, !b.last.contains(">GSB022<"));
		// a second valid entry on the path of another is refused
		b.handler("AccessCtlEntry", cred, "OPERATION", "insert", "ACL_NO", "0", "ACL_NAME", "gwtest2", "VIRTUAL_PATH", "/gwtest2/",
				"REAL_PATH", "http://localhost:9/gwtest2/", "LEVEL_ID", "0");
		// Same virtual path as the entry just made, with a different name and backend, so only the
		// duplicate path is wrong.
		b.handler("AccessCtlEntry", cred, "OPERATION", "insert", "ACL_NO", "0", "ACL_NAME", "gwtest3", "VIRTUAL_PATH", "/gwtest2/",
				"REAL_PATH", "http://localhost:9/gwtest3/", "LEVEL_ID", "0");
		assertTrue(b.last, b.last.contains(">GSB022<"));
		// Called directly, without the screen: a doubled slash inside the path is refused.
		assertFalse(AccessCtlEntry.chkVirtualPath("/a//b/"));
		assertTrue(AccessCtlEntry.chkVirtualPath("/a/b/"));

		// The live /gwtest2/ entry becomes the parent of the SSO checks below.
		String aclNo = one("SELECT acl_no::text FROM access_ctl WHERE virtual_path = ? AND delete_flag = '0'", "/gwtest2/");
		// Basic takes no login page; form POST needs its entity
		b.handler("SsoControlHandler", cred, "OPERATION", "entry", "OPERATION2", "insert", "PARENT_ACL_NO", aclNo,
				"SSO_CTL_NO", "0", "SSO_NAME", "b", "SSO_AUTH", "1", "SSO_LOGIN", "login", "SSO_ACTION", "", "POST_ENTITY", "");
		// SSO_AUTH 1 is given a login page, which that method does not take.
		assertTrue(b.last, b.last.contains(">SSO012<"));
		b.handler("SsoControlHandler", cred, "OPERATION", "entry", "OPERATION2", "insert", "PARENT_ACL_NO", aclNo,
				"SSO_CTL_NO", "0", "SSO_NAME", "p", "SSO_AUTH", "3", "SSO_LOGIN", "login", "SSO_ACTION", "auth", "POST_ENTITY", "");
		// SSO_AUTH 3 with an empty POST_ENTITY.
		assertTrue(b.last, b.last.contains(">SSO004<"));
		// no authentication method chosen
		b.handler("SsoControlHandler", cred, "OPERATION", "entry", "OPERATION2", "insert", "PARENT_ACL_NO", aclNo,
				"SSO_CTL_NO", "0", "SSO_NAME", "n", "SSO_LOGIN", "", "SSO_ACTION", "", "POST_ENTITY", "");
		// SSO_AUTH is left out of the form entirely.
		assertTrue(b.last, b.last.contains(">SSO001<"));
	}

	@Test
	public void accessLevelNames() throws Exception {
		// Saved so the finally block can restore level 3; level 0 is reset to "Level 0", the value
		// the test expects at its start.
		String old = one("SELECT level_name FROM access_level WHERE level_id = 3");
		try {
			assertTrue(b.handler("AccessLevelInput", cred), b.last.contains("name=\"LEVEL5\""));
			assertEquals("Level 0", b.field("LEVEL0"));
			b.handler("AccessLevelEntry", cred, "LEVEL0", "Free", "LEVEL1", "Level 1", "LEVEL2", "Level 2", "LEVEL3", "Partners",
					"LEVEL4", "Level 4", "LEVEL5", "Level 5");
			// string_agg ordered by level_id joins levels 0 and 3, so "Free Partners" proves both
			// names were saved.
			assertEquals("Free Partners", one("SELECT string_agg(level_name, ' ' ORDER BY level_id) FROM access_level WHERE level_id IN (0, 3)"));
			b.handler("AccessLevelEntry", cred, "LEVEL0", "", "LEVEL1", "Level 1", "LEVEL2", "Level 2", "LEVEL3",
					"a name longer than thirty-two bytes", "LEVEL4", "Level 4", "LEVEL5", "Level 5");
			// The empty LEVEL0 and the long LEVEL3 each give their own code in the same page.
			assertTrue(b.last, b.last.contains(">GSB101<") && b.last.contains(">GSB114<"));
		} finally {
			sql("UPDATE access_level SET level_name = ? WHERE level_id = 3", old);
			sql("UPDATE access_level SET level_name = 'Level 0' WHERE level_id = 0");
		}
	}

	@Test
	public void roamingWritesNanakoapiProps() throws Exception {
		// Ensures the roaming template exists in the sandbox before the stub commands run.
		Path sandbox = sandbox();
		String separator = one("SELECT roaming_separator FROM setup_info");
		java.util.List<String[]> before = new java.util.ArrayList<>();
		// Snapshot of the roaming rows, so the finally block can put them back unchanged.
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT domain_no, domain_name, server, permit_flag FROM roaming")) {
			while (rs.next()) {
				before.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
			}
		}
		try {
		assertTrue(b.handler("RoamingInput", cred), b.last.contains("name=\"DOMAIN_NAME8\""));
		// Domain 1 is named siteb on siteb.example:443; domains 2 to 8 are empty.
		String[] form = roaming("siteb", "siteb.example:443");
		b.handler("RoamingExecute", cred, form);
		assertTrue(b.last, b.last.contains("The roaming settings have been saved"));
		String gsb = new String(Files.readAllBytes(sandbox.resolve("gsb1/nanakoapi.props")), StandardCharsets.UTF_8);
		assertTrue(gsb, gsb.contains("DOMAIN1=siteb>siteb") && gsb.contains("siteb>GSB1=https://siteb.example:443/servlet/"));
		assertTrue(gsb, gsb.startsWith("# Stand-in") && gsb.contains("DOMAIN_SEPARATOR=" + separator));
		// The stub commands also write a copy for the auth server.
		assertTrue(Files.isRegularFile(sandbox.resolve("auth1/nanakoapi.props")));
		assertEquals("siteb", one("SELECT domain_name FROM roaming WHERE domain_no = 1"));

		// a server without its port
		b.handler("RoamingExecute", cred, roaming("siteb", "siteb.example"));
		// Same form, but the server lacks its port.
		assertTrue(b.last, b.last.contains(">ROM012<"));
		} finally {
			// Delete everything, then reinsert the snapshot; the (Object[]) cast spreads each
			// String[] as the parameters rather than passing it as one argument.
			sql("DELETE FROM roaming");
			for (String[] r : before) {
				sql("INSERT INTO roaming (domain_no, domain_name, server, permit_flag) VALUES (?::int, ?, ?, ?)", (Object[]) r);
			}
		}
	}

	@Test
	public void serviceProviderAndFederations() throws Exception {
		byte[] metadata = Files.readAllBytes(Paths.get("src/test/resources/sp-metadata.xml"));
		b.handler("SpInfoCtlInput", cred, "OPERATION", "insert");
		assertTrue(b.last, b.last.contains("name=\"METADATAFILE\""));
		// Not XML and a virtual path without its leading slash: both codes must appear in the one
		// page.
		b.upload("SpInfoCtlEntry", cred, "METADATAFILE", "bad.xml", "<not xml".getBytes(StandardCharsets.UTF_8),
				"OPERATION", "insert", "SP_ID", "0", "SP_NAME", SP, "VIRTUAL_PATH", "gwtest", "SP_KIND", "1", "SP_SUMMARY", "",
				"NMMTDATANAME", "bad.xml");
		assertTrue(b.last, b.last.contains(">SPC142<") && b.last.contains(">SPC115<"));
		b.upload("SpInfoCtlEntry", cred, "METADATAFILE", "sp-metadata.xml", metadata, "OPERATION", "insert", "SP_ID", "0",
				"SP_NAME", SP, "VIRTUAL_PATH", "/gwtest/", "SP_KIND", "1", "SP_SUMMARY", "test", "NMMTDATANAME", "sp-metadata.xml",
				"grpChk100", "100");
		// REQ_OPE_MSG appears on the page of a completed operation.
		assertTrue(b.last, b.last.contains("id=\"REQ_OPE_MSG\""));
		String spId = one("SELECT sp_id::text FROM sp_info WHERE sp_name = ?", SP);
		assertTrue(b.handler("SpInfoCtlList", cred), b.last.contains(SP));

		// one federation by screen (a fixed value), then a CSV with one new, one unknown provider, one existing
		b.handler("SpFedInput", cred, "OPERATION", "insert");
		// MAP_SELECT 2 maps user01 to the fixed value given in MAP_VALUE_INPUT.
		b.handler("SpFedEntry", cred, "OPERATION", "insert", "SP_FEDERATION_NO", "0", "SP_NAME", spId, "STR_SP_NAME", SP,
				"USER_ID", "user01", "GROUP_ID", "100", "MAP_SELECT", "2", "MAP_VALUE", "USER_ID", "MAP_VALUE_INPUT", "u1@sp.example");
		assertTrue(b.last, b.last.contains("id=\"REQ_OPE_MSG\""));
		// Three lines: a new federation for gwfed01, an unknown provider, and user01, who already
		// has one from the screen, giving one success, one failure and one update.
		String csv = SP + ",gwfed01,2,g1@sp.example\r\nno-such-sp,gwfed01,2,x@sp.example\r\n" + SP + ",user01,2,u2@sp.example\r\n";
		b.handler("SpFedImportTop", cred);
		String progress = b.upload("SpFedImport", cred, "CSVFILE", "fed.csv", csv.getBytes(StandardCharsets.UTF_8), "OPERATION", "import");
		assertTrue(progress, progress.contains("NAME=\"SUCCESSNUM\" VALUE=\"1\"") && progress.contains("NAME=\"FAILEDNUM\" VALUE=\"1\"")
				&& progress.contains("NAME=\"UPDATENUM\" VALUE=\"1\""));
		// The report is given the counts the progress page returned.
		b.handler("SpFedImportReport", cred, "LINENUM", "3", "SUCCESSNUM", "1", "FAILEDNUM", "1", "UPDATENUM", "1", "ERROR_MSG", "");
		assertTrue(b.last, b.last.contains(">SPC162<") && b.last.contains("id=\"update\""));
		// The error export returns the failed CSV line as it was read.
		assertTrue(b.handler("SpFedImportErrorExport", cred), b.last.startsWith("no-such-sp,gwfed01"));
		// Applying the pending update replaces user01's u1 value with u2.
		b.handler("SpFedImportUpdate", cred, "OPERATION", "update");
		assertEquals("u2@sp.example", one("SELECT federation_value FROM sp_federation WHERE sp_id = ?::int AND user_id = ?", spId, "user01"));

		b.handler("SpFedSearchInput", cred, "OPERATION", "refresh", "USER_ID", "", "SP_NAME", SP);
		// Two federations remain for the provider: gwfed01 and user01.
		assertTrue(b.last, b.last.contains("2 found"));
		String export = b.handler("SpFedExport", cred);
		// The export quotes every field.
		assertTrue(export, export.contains("\"" + SP + "\",\"gwfed01\",\"2\",\"g1@sp.example\""));

		// Unlike the access control entry, the provider row is removed outright, so its count
		// drops to 0.
		b.handler("SpInfoCtlDelete", cred, "SP_ID", spId);
		assertEquals("0", one("SELECT count(*)::text FROM sp_info WHERE sp_name = ?", SP));
	}

	/** The menu's entries "Single sign-on" (the access control list: SSO settings are per row) and "SAML federation". */
	@Test
	public void gatewayMenuEntriesOpen() throws Exception {
		// menu follows the entry's link as a browser would and returns the page it opens.
		assertTrue(b.last, b.menu(cred, "Single sign-on").contains("id=\"HANDLER\">Access control<"));
		assertTrue(b.last, b.menu(cred, "SAML federation").contains("name=\"SP_NAME\""));
	}

	/** the roaming form: domain 1 used, domains 2..8 empty */
	private static String[] roaming(String domain, String server) {
		// 8 head entries plus 4 empty entries for each of domains 2 to 8 (28) give 36; domain 1's
		// 4 entries are appended after, making 40.
		String[] nv = new String[8 + 7 * 4];
		String[] head = {"ROAMING_SEPARATOR", "%", "GSB_LEVEL", "1", "ISB_GROUP", "1", "PERMIT_FLAG1", "1"};
		System.arraycopy(head, 0, nv, 0, head.length);
		int i = head.length;
		for (int d = 1; d <= 8; d++) {
			// Domain 1 is skipped here and added after the loop with the given values.
			if (d == 1) {
				continue;
			}
			nv[i++] = "DOMAIN_NAME" + d;
			nv[i++] = "";
			nv[i++] = "SERVER" + d;
			nv[i++] = "";
		}
		String[] all = new String[nv.length + 4];
		System.arraycopy(nv, 0, all, 0, nv.length);
		all[nv.length] = "DOMAIN_NAME1";
		all[nv.length + 1] = domain;
		all[nv.length + 2] = "SERVER1";
		all[nv.length + 3] = server;
		return all;
	}

	/** The sandbox of the stub commands (ADMIN_SANDBOX), with the files the appliance would hold (sandbox-init). */
	private static Path sandbox() throws Exception {
		Path sandbox = Paths.get(Utilities.getUserProperty("ADMIN_SANDBOX")).toAbsolutePath();
		Path init = Paths.get(Utilities.getUserProperty("ADMIN_STUBS"), "sandbox-init", "data");
		Files.createDirectories(sandbox.resolve("data"));
		Path template = sandbox.resolve("data").resolve(Utilities.getUserProperty("roamingTemplateFileName"));
		// Copied only when absent, so an existing template is kept.
		if (!Files.exists(template)) {
			Files.copy(init.resolve(template.getFileName()), template);
		}
		return sandbox;
	}

	/** The SAML signing key the metadata check needs (what the build makes; made here when missing). */
	static void samlKeystore() throws Exception {
		File ks = new File(Utilities.getUserProperty("saml.keystore"));
		// The key is generated only when the keystore file is missing.
		if (!ks.isFile()) {
			ks.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
					"-storetype", "PKCS12", "-storepass", Utilities.getUserProperty("saml.keystore.password"), "-alias",
					Utilities.getUserProperty("saml.key.alias"), "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost, O=Nanako test IdP").inheritIO().start();
			// keytool must exit with 0, or the class fails here.
			assertEquals(0, p.waitFor());
		}
	}

	static {
		// Runs when the class loads, before @BeforeClass; AdminWar.start returns at once when the
		// server is already up.
		try {
			AdminWar.start();
			samlKeystore();
		} catch (Exception e) {
			// A checked exception cannot leave a static initializer, so it is wrapped.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Connection db() throws Exception {
		// The same database and account as AdminWar.sql.
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanako", "nanako", "nanako");
	}

	private static void sql(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			// Parameters bind in order, 1-based, with setObject.
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	private static String one(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// First column of the first row, or null when the query finds none.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
