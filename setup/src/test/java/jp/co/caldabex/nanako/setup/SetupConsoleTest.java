/*
 * Runs one SetupWeb on a freshly reset sandbox for the whole class, so state carries from one test
 * to the next: the session opened by the top page, rootPwd after the password change, settings
 * left waiting by an import. Helpers read sandbox files as text, join form arrays, turn a progress
 * page into its follow-up post and upload CSV files. Commands run without being waited for, so
 * awaitLine polls a file until a line appears, and lastLog follows the lognumber file to find the
 * current setup log. Each test posts handler requests and checks the page returned and what
 * changed in the sandbox.
 */
package jp.co.caldabex.nanako.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per job of the setup console, through web.xml (servlet/Setup), the handlers and the
 * JSPs, on a fresh sandbox; each checks what the job changes in the sandbox or shows.
 */
public class SetupConsoleTest {

	/**
	 * Started once before all tests and shared, together with its session.
	 */
	private static SetupWeb web;
	/** root's password in the sandbox (the password test changes it) */
	private static String rootPwd = "rootpass";
	/**
	 * Flattened name/value pairs (even index a field name, odd index its value), read two at a
	 * time by the loops and appended by with().
	 */
	private static final String[] GSB1 = {"GSBNUM", "1", "GSBIP", "192.168.10.21", "GSBHOST", "gsb1",
			"GSBDOMAIN", "example.local", "GSBFQDN", "gsb1.example.local"};

	@BeforeClass
	public static void start() throws Exception {
		// Resetting first keeps files from an earlier run from satisfying or breaking the file
		// checks below.
		SetupWeb.resetSandbox();
		web = new SetupWeb().start();
		// the top page (index.jsp -> EasySetupTop) opens the session the other handlers require
		String top = web.page("");
		// The top page also has to come first because the other handlers refuse a request without
		// the session it opens.
		assertTrue(top, top.contains("SecureMatrix Authentication Server (Auth)"));
		assertTrue(top, top.contains("<td id=\"version\">3.5.0</td>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	/**
	 * Throws when the file is missing, which is why awaitLine checks that the file exists before
	 * reading it.
	 */
	private static String sandbox(String path) throws Exception {
		return new String(Files.readAllBytes(new File(SetupWeb.SANDBOX, path).toPath()), StandardCharsets.UTF_8);
	}

	private static String[] with(String[] a, String... b) {
		// Plain concatenation; for example, with(GSB1, "HANDLER", "SmxCertSelect") gives the ten
		// GSB1 entries followed by the two new ones.
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Waits up to 10 s for a line in a sandbox file (commands run without waiting for them). */
	private static void awaitLine(String path, String text) throws Exception {
		// 100 tries of 100 ms make the 10 s limit; the final assert reads the file again, so a
		// timeout fails with the path and the missing text.
		for (int i = 0; i < 100 && !(new File(SetupWeb.SANDBOX, path).exists() && sandbox(path).contains(text)); i++) Thread.sleep(100);
		assertTrue(path + " lacks " + text, sandbox(path).contains(text));
	}

	/** The setup log of the last run (a download's is written after the file was sent). */
	private static String lastLog() throws Exception {
		// lognumber holds the current number with a trailing newline, which trim removes before it
		// is placed in setup_N.log.
		return "var/log/smx/setup/setup_" + sandbox("var/log/smx/setup/lognumber").trim() + ".log";
	}

	/** The progress page's onLoad: its hidden fields posted to the result handler it names. */
	private static String launch(String progress) throws Exception {
		Map<String, String> f = new LinkedHashMap<String, String>();
		// Collects the hidden NAME/VALUE pairs in page order; a name seen twice keeps its later
		// value.
		Matcher m = Pattern.compile("NAME=\"(\\w+)\" VALUE=\"([^\"]*)\"").matcher(progress);
		while (m.find()) f.put(m.group(1), m.group(2));
		// The handler to post to is the first argument of the launch(...) call in the page; the
		// assert shows the whole page when it is absent.
		m = Pattern.compile("launch\\('(\\w+)'").matcher(progress);
		assertTrue(progress, m.find());
		f.put("HANDLER", m.group(1));
		return web.post(f);
	}

	private static String importCsv(String csv) throws Exception {
		Map<String, String> f = new LinkedHashMap<String, String>();
		f.put("HANDLER", "SmxImport");
		f.put("CSVNAME", "smx.csv");
		// Sent as a multipart upload, with the CSV under the CSVFILE part and its name repeated in
		// CSVNAME.
		return web.postFile(f, "CSVFILE", "smx.csv", csv.getBytes(StandardCharsets.UTF_8));
	}

	private String network(String ip0) throws Exception {
		// Uses the current rootPwd because passwordChange may already have changed it, as JUnit
		// does not fix the test order.
		return web.post("HANDLER", "SystemNetworkEntry", "ETH_NUM", "2", "HOSTNAME", "auth9", "DOMAIN_NAME", "test.local",
				"DEFAULT_GATEWAY", "10.1.2.1", "DNS_PRIMARY", "10.1.2.3", "DNS_SECONDARY", "",
				"ONBOOT0", "1", "IP0", ip0, "NETMASK0", "255.255.255.0", "IP1", "", "NETMASK1", "", "EXIST_ROOT_PWD", rootPwd);
	}

	@Test
	public void networkEntryRefusesMalformedAddress() throws Exception {
		// A fourth octet of 300 is out of range.
		String page = network("10.1.2.300");
		assertTrue(page, page.contains("id=\"EZY001\">The IP address is invalid"));
		// The refusal comes before the input props file is written.
		assertFalse(new File(SetupWeb.SANDBOX, "opt/cse/smx/setup/props/system_input.props").exists());
	}

	@Test
	public void networkEntryAppliedRewritesSandboxFiles() throws Exception {
		network("10.1.2.11");
		// The entry step only writes the input props; the execute step below applies them to the
		// system files.
		assertTrue(sandbox("opt/cse/smx/setup/props/system_input.props").contains("IP0=10.1.2.11"));
		String progress = web.post("HANDLER", "SystemNetworkReflectExecute");
		assertTrue(progress, progress.contains("NAME=\"ERRORFLAG\" VALUE=\"false\""));
		assertTrue(progress, progress.contains("NAME=\"REBOOTFLAG\" VALUE=\"true\""));
		assertTrue(sandbox("etc/sysconfig/network").contains("HOSTNAME=auth9.test.local\nGATEWAY=10.1.2.1"));
		assertTrue(sandbox("etc/sysconfig/network-scripts/ifcfg-eth0").contains("IPADDR=10.1.2.11\nNETMASK=255.255.255.0\nNETWORK=10.1.2.0\nBROADCAST=10.1.2.255"));
		assertEquals("search test.local\nnameserver 10.1.2.3\n", sandbox("etc/resolv.conf"));
		assertTrue(sandbox("etc/hosts").contains("10.1.2.11\tauth9.test.local auth9"));
		// The backup of hosts must not be left behind after the rewrite.
		assertFalse(new File(SetupWeb.SANDBOX, "etc/hosts.bak").exists());
	}

	@Test
	public void passwordChange() throws Exception {
		String[] pwd = {"HANDLER", "SystemPwdChange", "ROOT_PWD1", "Newroot1", "ROOT_PWD2", "Newroot1", "SMXD_PWD1", "Newsmxd1", "SMXD_PWD2", "Newsmxd1"};
		String wrong = web.post(with(pwd, "EXIST_ROOT_PWD", "wrong"));
		// A wrong current root password is refused with PWD003, and the next post still succeeds
		// with the real one.
		assertTrue(wrong, wrong.contains("id=\"PWD003\""));
		String done = web.post(with(pwd, "EXIST_ROOT_PWD", rootPwd));
		assertTrue(done, done.contains("The passwords were changed."));
		// Kept in step so that later network posts still authenticate.
		rootPwd = "Newroot1";
		// The sandbox shadow file holds exactly one line per account with SetupWeb.sha256 of the
		// new password.
		assertEquals("root:" + SetupWeb.sha256("Newroot1") + "\nsmxd:" + SetupWeb.sha256("Newsmxd1") + "\n", sandbox("etc/shadow"));
	}

	@Test
	public void smxEntryRefusesLicenceCodesThatDoNotDecode() throws Exception {
		web.get("HANDLER=SmxTop");
		// SmxSet's form is read back so its hidden fields travel with the post.
		Map<String, String> f = SetupWeb.form(web.get("HANDLER=SmxSet"), "smxForm");
		f.put("ADMIN_ID", "admin01"); f.put("ADMIN1", "Admin001"); f.put("ADMIN2", "Admin001");
		f.put("AUDIT_ID", "audit01"); f.put("AUDIT1", "Audit001"); f.put("AUDIT2", "Audit001");
		// The codes have the expected shape but do not decode, so each of the three has to be
		// refused on its own.
		f.put("ACTIV_CODE", "ABCDE-12345-ABCDE-12345-ABCDE-1");
		f.put("AUTH_CODE", "ABCDE-12345-ABCDE-12345-ABCDE-2");
		f.put("SERIAL_CODE", "ABCDE-12345-ABCDE-12345-ABCDE-3");
		f.put("GSB2_C", "jpn"); f.put("ISB1_IP", "10.1.2"); // half-filled servers: their GSB2_* / ISB1_* codes
		String page = web.post(f);
		for (String code : new String[] {"ACTIV_CODE", "AUTH_CODE", "SERIAL_CODE"}) {
			assertTrue(page, page.contains("id=\"" + code + "\">The "));
		}
		// Each bad field gets its own message and the form is shown again, with no general input
		// error.
		assertTrue(page, page.contains("id=\"GSB1_SMXD_PW\">The smxd password of GSB1 is invalid.")
				&& page.contains("id=\"ISB1_IP\">") && page.contains("id=\"GSB2_C\">") && !page.contains("Input error"));
		assertTrue(page, page.contains("id=\"smxForm\""));
	}

	@Test
	public void csvExportThenImport() throws Exception {
		web.get("HANDLER=SmxTop");
		String csv = web.get("HANDLER=SmxExport");
		assertTrue(csv, csv.contains("AUTH1_IP,192.168.10.11") && csv.contains("GSB1_FQDN,gsb1.example.local"));
		// Only GSB1's host is changed before re-import, so the props show both the kept address
		// and the new host.
		String page = importCsv(csv.replace("GSB1_HOST,gsb1", "GSB1_HOST,gsb7"));
		assertTrue(page, page.contains("NAME=\"ERRORFLAG\" VALUE=\"false\""));
		assertTrue(sandbox("opt/cse/smx/setup/props/auth1_input.props").contains("IP=\"192.168.10.11\""));
		assertTrue(sandbox("opt/cse/smx/setup/props/gsb1_input.props").contains("HOST=\"gsb7\""));
		assertTrue(sandbox("opt/cse/smx/setup/props/auth1_input.props").contains("ISB2_SW=\"n\""));
	}

	@Test
	public void csvImportWithoutAuth1IsRefused() throws Exception {
		web.get("HANDLER=SmxTop");
		String csv = web.get("HANDLER=SmxExport");
		assertTrue(csv, csv.startsWith("AUTH1_"));
		// Lazily drops everything up to and including the first "end" line, which is the whole
		// AUTH1 block since the CSV starts with it.
		String page = importCsv(csv.replaceFirst("(?s)^.*?\\nend\\r?\\n", "")); // the AUTH1 block left out
		assertTrue(page, page.contains("NAME=\"ERRORFLAG\" VALUE=\"true\""));
	}

	@Test
	public void smxApplyAfterImportStopsAtLicenceCheck() throws Exception {
		importCsv(web.get("HANDLER=SmxExport"));
		// before the first setup the SMX page applies by the install path, with its licence check
		Matcher op = Pattern.compile("name=\"OPERATION\" value=\"(\\w+)\"").matcher(web.get("HANDLER=SmxTop"));
		assertTrue(op.find());
		// Before the first setup the top page offers the install operation.
		assertEquals("install", op.group(1));
		String progress = web.post("HANDLER", "SmxReflectExecute", "OPERATION", op.group(1));
		// Any "<%" left would mean the JSP was sent as raw text instead of being run.
		assertFalse(progress, progress.contains("<%"));
		assertTrue(launch(progress).contains("<p id=\"result\">Failed: No licence data was entered.</p>"));
		// the configure path with no smxd password entered (import only) fails at the key copy
		progress = web.post("HANDLER", "SmxReflectExecute", "OPERATION", "configure");
		assertTrue(launch(progress).contains("Failed: Copying the key to a server failed."));
		// Posted without the progress page's fields, the result check still answers with a failure
		// page.
		assertTrue(web.post("HANDLER", "SmxReflectResultCheck").contains("Failed: ")); // a page cut short
	}

	@Test
	public void csrExportDeliversTheSigningRequest() throws Exception {
		// Clears settings an import test may have left waiting, which would otherwise take the
		// place of the fields posted here.
		web.get("HANDLER=SmxTop&OPERATION=delete"); // no entered settings waiting (an import's)
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (int i = 0; i < GSB1.length; i += 2) f.put(GSB1[i], GSB1[i + 1]);
		f.put("HANDLER", "SmxCsrExport"); f.put("CN_OUT", "gsb1.example.local"); f.put("OU_OUT", "IT"); f.put("O_OUT", "Example");
		f.put("L_OUT", "Minato"); f.put("ST_OUT", "Tokyo"); f.put("C_OUT", "JP"); f.put("KEYSIZE_OUT", "2048");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(web.postRaw(f).body()));
		assertEquals("gsb_out.csr", zip.getNextEntry().getName());
		// The PEM armour lines and whitespace are stripped before Base64 decoding; ISO-8859-1 maps
		// each DER byte to one character, so subject strings can be found as text.
		String pem = new String(zip.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
		String der = new String(Base64.getDecoder().decode(pem), StandardCharsets.ISO_8859_1);
		assertTrue(der, der.contains("gsb1.example.local") && der.contains("Minato") && der.contains("Example"));
		String log = lastLog();
		awaitLine(log, "[LOG]CSR export succeeded GSB=gsb1.example.local");
		// Any "null" would show a field missing from the log line.
		assertFalse(sandbox(log), sandbox(log).contains("null"));
	}

	@Test
	public void certificateShowExportImport() throws Exception {
		String show = web.post(with(GSB1, "HANDLER", "SmxCertSelect"));
		assertTrue(show, show.contains("<td id=\"cn\">gsb1.example.local</td>"));
		assertTrue(show, show.matches("(?s).*<td id=\"date\">\\d{4}/\\d\\d/\\d\\d</td>.*"));

		Map<String, String> f = new LinkedHashMap<String, String>();
		for (int i = 0; i < GSB1.length; i += 2) f.put(GSB1[i], GSB1[i + 1]);
		f.put("HANDLER", "SmxCertExport");
		byte[] jks = web.postRaw(f).body();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new ByteArrayInputStream(jks), "changeit".toCharArray());
		assertTrue(ks.isKeyEntry("gsb"));
		awaitLine(lastLog(), "[LOG]Cert export succeeded GSB=gsb1.example.local");

		File dir = Files.createTempDirectory("cert").toFile();
		// A self-signed certificate whose CN matches GSB1's name is made with the system openssl;
		// 0 is its exit code.
		assertEquals(0, SetupWeb.run(null, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
				"-subj", "/O=Test CA/CN=gsb1.example.local", "-keyout", dir + "/k.pem", "-out", dir + "/c.pem"));
		byte[] pem = Files.readAllBytes(new File(dir, "c.pem").toPath());
		f.put("HANDLER", "SmxCertImport");
		f.put("CERTFILENAME", "cert.jks");
		f.put("DELIVEREDLIST", "00001");
		// The other certificate parts are sent as empty file fields.
		String page = web.postFile(f, "CERTFILE", "c.pem", pem, "ROOTFILE", "MIDDLEFILE1", "MIDDLEFILE2", "SIGNOUTFILE");
		assertTrue(page, page.contains("NAME=\"ERRORFLAG\" VALUE=\"false\""));
		// The import must store the uploaded file byte for byte.
		assertArrayEquals(pem, Files.readAllBytes(new File(SetupWeb.SANDBOX, "gsb/gsb1.example.local/server.crt").toPath()));
	}

	/** Restarts GSB1 (recorded in the sandbox's reboot.log). */
	private static String restartGsb() throws Exception {
		return web.post(with(GSB1, "HANDLER", "SmxGsbRestartExecute"));
	}

	@Test
	public void gsbRestartAndRebootAreRecorded() throws Exception {
		String page = restartGsb();
		// This page names its flag ERROR_FLAG, not ERRORFLAG as the other progress pages do.
		assertTrue(page, page.contains("NAME=\"ERROR_FLAG\" VALUE=\"false\""));
		assertTrue(sandbox("reboot.log").contains("gsb_restart gsb1.example.local"));
		// REBOOTFLAG false restarts only the network, true restarts the appliance; each is
		// recorded in reboot.log a little later.
		assertTrue(web.post("HANDLER", "SystemRebootExecute", "REBOOTFLAG", "false").contains("The network is restarting."));
		awaitLine("reboot.log", "service_network_restart");
		assertTrue(web.post("HANDLER", "SystemRebootExecute", "REBOOTFLAG", "true").contains("The appliance is restarting."));
		awaitLine("reboot.log", "shutdown_r_now");
	}

	@Test
	public void historyListAndLogExport() throws Exception {
		network("10.1.2.12");
		String list = web.get("HANDLER=HistoryTop");
		// Scans the history rows for successful network settings and keeps the highest LOGNUMBER,
		// the latest run, since other tests may have added rows.
		Matcher row = Pattern.compile("<td>System</td>\\s*<td>Network settings</td>\\s*<td>OK</td>\\s*<td><a href=\"[^\"]*LOGNUMBER=(\\d+)\"").matcher(list);
		int last = 0;
		while (row.find()) last = Math.max(last, Integer.parseInt(row.group(1)));
		String log = web.get("HANDLER=SetupLogExport&OPERATION=specify&LOGNUMBER=" + last);
		assertTrue(list + log, log.contains("[input]IP0=10.1.2.12"));
	}

	@Test
	public void errorPages() throws Exception {
		String unknown = web.get("HANDLER=NoSuchHandler");
		assertTrue(unknown, unknown.contains("id=\"SYS004\""));
		// A new client carries no session, so even a known handler answers SYS005.
		String noSession = web.newClient().get("HANDLER=SystemTop");
		assertTrue(noSession, noSession.contains("id=\"SYS005\""));
	}
}
