package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldabex.util.Utilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login panel design screens (PanelCustomize*) with the gateway that shows the design in use (the gsb
 * war beside the console, its design folder gsb/target/param/design/ as the console's GSB1_DESIGN_PATH names it),
 * the directory synchronisation screens (Directory*, pool dirdb) and the cluster screens opened by URL (the menu
 * shows them only where AUTH2_SVR is set). The rows and designs made are removed afterwards.
 */
public class PanelScreensTest {

	private static final String UA = "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0";
	private static AdminWar.Browser b;
	private static String cred;
	private static String gateway;
	/**
	 * GSB_URL and getDESIGN_URL_admin as they were before the tests; cleanUp puts them back.
	 */
	private static String[] oldUrls;

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// The live Properties object that Utilities reads, so the setProperty calls below change
		// what the console uses.
		Properties p = userProperties();
		oldUrls = new String[] { p.getProperty("GSB_URL"), p.getProperty("getDESIGN_URL_admin") };
		p.setProperty("getDESIGN_URL_admin", AdminWar.url("/admin/servlet/AdminReflectAPI?METHOD=getDESIGN"));
		// b is still null here, so only the SQL part of cleanUp runs.
		cleanUp();
		// the gateway sends a browser to its login panel only for a path of its access control list
		update("nanako", "INSERT INTO access_ctl (acl_no, acl_name, virtual_path, real_path, level_id, invalid_flag, regist_date,"
				+ " update_date, update_id, delete_flag) VALUES (931, 'paneltest', '/paneltest/', 'http://localhost:9/', 1, '0',"
				+ " now(), now(), 'test', '0')");
		// null: the gateway reads designs from its own DESIGN_PATH.
		gateway = startGateway(null);
		p.setProperty("GSB_URL", gateway + "/servlet/");
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// The console steps run only when start got as far as logging in.
		if (oldUrls != null && b != null) {
			// design 0 in use again everywhere and the test's designs removed from the servers, through the console
			b.handler("PanelCustomizeDecide", cred, "APPLY_FLAG", "0");
			String left = query("nanako", "SELECT coalesce(string_agg(design_id::text, ','), '') FROM panel_customize"
					+ " WHERE design_name LIKE 'paneltest%' AND delete_flag = '0'");
			// string_agg over no rows gives '' through coalesce. "".split(",") would give one
			// empty id, so the empty case is tested first.
			for (String id : left.isEmpty() ? new String[0] : left.split(",")) {
				b.handler("PanelCustomizeDelete", cred, "DESIGN_ID", id);
			}
			// Both values were read from user.properties. Properties takes no null values, so both
			// keys must be set there.
			userProperties().setProperty("GSB_URL", oldUrls[0]);
			userProperties().setProperty("getDESIGN_URL_admin", oldUrls[1]);
		}
		// These deletes run even when the console steps were skipped. Design 0 is marked in use
		// again directly in the table.
		update("nanako", "DELETE FROM access_ctl WHERE acl_no = 931");
		update("nanako", "DELETE FROM panel_customize WHERE design_name LIKE 'paneltest%'");
		update("nanako", "UPDATE panel_customize SET apply_flag = '1' WHERE design_id = 0");
		update("nanakodir", "DELETE FROM candidate_spool WHERE config_name = 'paneltest'");
		update("nanakodir", "DELETE FROM exception_list WHERE config_name = 'paneltest'");
		update("nanakodir", "DELETE FROM registered_spool WHERE config_name = 'paneltest'");
	}

	/** A design saved, previewed, put in use (the gateway's login panel takes it after the reload), deleted. */
	@Test
	public void designSavedUsedByTheGatewayAndDeleted() throws Exception {
		b.handler("PanelCustomizeList", cred);
		assertTrue(b.last, b.last.contains("default") && b.last.contains("OPERATION=insert"));
		b.handler("PanelCustmizeInput", cred, "OPERATION", "insert");
		assertEquals("INSERT", b.field("OPERATION"));
		assertEquals("#FFFFFF", b.field("BG_COLOR_OUTSIDE"));
		// PATH_HEAD_IMG0 makes design() upload head.gif as the header picture.
		design("PanelCustomizeEntry", "INSERT", "0", "paneltest blue", "#3366CC", "STANDARD_PIC", "off", "PATH_HEAD_IMG0", "head.gif");
		assertTrue(b.last, b.last.contains("The design has been added."));
		String id = query("nanako", "SELECT design_id::text FROM panel_customize WHERE design_name = 'paneltest blue'");
		b.handler("PanelCustomizePreview", cred, "OPERATION", "FROM_LIST", "DESIGN_ID", id);
		assertTrue(b.last, b.last.contains("body { background-color:#3366CC") && b.last.contains("/admin/client/NanakoScript.js"));
		assertTrue(get(AdminWar.url("/admin/client/NanakoScript.js")).contains("function imgPreload()"));
		// the preview's matrix buttons and the uploaded header picture are served
		for (String img : new String[] { "/admin/parts/0/btn/btn0/M/MATRIX_DESIGN0_M0.gif", "/admin/parts/" + id + "/header.jpg" }) {
			// Both pictures are GIF data: header.jpg holds the uploaded head.gif bytes, so "GIF"
			// at the start proves they are served.
			assertTrue(img, b.last.contains(img) && get(AdminWar.url(img)).startsWith("GIF"));
		}

		// APPLY_FLAG names the design to put in use.
		b.handler("PanelCustomizeDecide", cred, "APPLY_FLAG", id);
		assertTrue(b.last, b.last.contains("The chosen design is now in use."));
		String panel = loginPanel();
		// loginPanel returns every URL it followed as well as the page, so DESIGN=<id>& may be
		// matched in a redirect URL.
		assertTrue(panel, panel.contains("DESIGN=" + id + "&") && panel.contains("#3366CC"));
		// The gateway serves the design's pictures from parts/<id>/ of its design folder.
		assertTrue(get(gateway + "/parts/" + id + "/header.jpg").startsWith("GIF"));

		b.handler("PanelCustmizeInput", cred, "OPERATION", "update", "DESIGN_ID", id);
		assertEquals("paneltest blue", b.field("DESIGN_NAME"));
		design("PanelCustomizeEntry", "UPDATE", id, "paneltest green", "#33AA33");
		assertTrue(b.last, b.last.contains("The design has been updated."));
		// Editing the design in use reaches the gateway's panel.
		assertTrue(loginPanel().contains("#33AA33"));

		// deleting the design in use puts design 0 back
		b.handler("PanelCustomizeDelete", cred, "DESIGN_ID", id);
		assertTrue(b.last, b.last.contains("The design has been deleted."));
		assertTrue(loginPanel().contains("DESIGN=0&"));
	}

	/** A design needs a name and picture files; the editing page is opened from the list with its OPERATION. */
	@Test
	public void designRules() throws Exception {
		// (the page shows the first error the design has)
		design("PanelCustomizeEntry", "INSERT", "0", "", "#000000");
		assertTrue(b.last, b.last.contains(">CTM001<"));
		design("PanelCustomizeEntry", "INSERT", "0", "paneltest rules", "#000000", "PATH_HEAD_IMG0", "notes.txt");
		assertTrue(b.last, b.last.contains(">CTM004<"));
		b.handler("PanelCustmizeInput", cred);
		assertTrue(b.last, b.last.contains("SYS019"));
	}

	/** Users found in the directory: searched, one row's action set, the others for all, carried out, the spool emptied. */
	@Test
	public void directorySearchActionsAndDecision() throws Exception {
		for (int i = 1; i <= 3; i++) {
			// Three found users of config paneltest, dirt01 to dirt03.
			update("nanakodir", "INSERT INTO candidate_spool VALUES ('paneltest', ?, ?, ?, ?, 'staff', 'paneltest dept', '100',"
					+ " '1990-01-01', 'A', ?, '', '', '0')", "uid=dirt0" + i + ",dc=example", "dirt0" + i, "Dir Test " + i,
					"dirt0" + i + "@example.com", "dirt0" + i);
		}
		b.handler("DirectoryAccountInput", cred, "OPERATION", "new");
		assertTrue(b.last, b.last.contains("uid=dirt03,dc=example"));
		b.handler("DirectoryAccountSearch", cred, "OPERATION", "search", "Name", "Test 2", "belong", "paneltest", "group_ID", "NO",
				"Blood", "NO");
		assertTrue(b.last, b.last.contains("dirt02@example.com") && !b.last.contains("dirt01@example.com"));
		b.handler("DirectoryAccountSearch", cred, "OPERATION", "search", "belong", "paneltest", "group_ID", "NO", "Blood", "NO");
		assertEquals(3, count(b.last, "class=\"candidate\""));
		// OPERATION 9 gives every found row the action shown as discard.
		b.handler("DirectoryAllUpdate", cred, "OPERATION", "9");
		// CNT counts from 0 in list order, so 1 opens the second row, Dir Test 2.
		b.handler("DirectoryUserUpdate", cred, "OPERATION", "update", "CNT", "1");
		assertEquals("Dir Test 2", b.field("NAME"));
		// op 2 with a list name and limit makes this row the one shown as exclude; carrying it out
		// writes exception_list as "leavers 30".
		b.handler("DirectoryUserUpExecute", cred, "op", "2", "USER_ID", "", "LOGIN_ID", "", "METHOD", "4", "NAME", "Dir Test 2",
				"MAIL", "dirt02@example.com", "POST", "staff", "BELONG", "paneltest dept", "POST_CD", "100", "BIRTHDAY", "1990-01-01",
				"BLOOD", "A", "LIST_NAME", "leavers", "LIMIT_DATE", "30");
		b.handler("DirectoryAccountInput", cred, "OPERATION", "result");
		assertEquals(2, count(b.last, "class=\"REG_OPTION\">discard<"));
		assertEquals(1, count(b.last, "class=\"REG_OPTION\">exclude<"));
		b.handler("DirectoryDecision", cred);
		assertTrue(b.last, b.last.contains("The actions have been carried out."));
		assertEquals("leavers 30", query("nanakodir", "SELECT list_name || ' ' || limit_date FROM exception_list WHERE dn = 'uid=dirt02,dc=example'"));
		assertEquals("0", query("nanakodir", "SELECT count(*)::text FROM candidate_spool WHERE config_name = 'paneltest'"));
		// a row is opened from the list's link, which names it (CNT)
		b.handler("DirectoryUserUpdate", cred, "OPERATION", "update");
		assertTrue(b.last, b.last.contains("SYS019"));
		// One row is added so the spool is not empty before DirectoryAllDelete.
		update("nanakodir", "INSERT INTO candidate_spool (config_name, dn, user_id, reg_option) VALUES ('paneltest', 'uid=x', 'x', '0')");
		b.handler("DirectoryAllDelete", cred);
		assertTrue(b.last, b.last.contains("The list of found users has been emptied."));
		// Every config's rows are removed, not only paneltest's.
		assertEquals("0", query("nanakodir", "SELECT count(*)::text FROM candidate_spool"));
	}

	/**
	 * A found user registered: the login's user template (made on its screen; none: a new template's values) gives the
	 * rights, the default password policy (password_info) the password; the user is then in usermaster, alias,
	 * user_info and lock_info.
	 */
	@Test
	public void directoryUserRegistered() throws Exception {
		// With no template of admin's, dirreg00 is registered with a new template's values. The
		// template is made only before dirreg01.
		update("nanako", "DELETE FROM template WHERE user_id = 'admin'");
		try {
			for (String uid : new String[] { "dirreg00", "dirreg01" }) {
				if (uid.equals("dirreg01")) {
					b.handler("UserTemplateEntry", cred, "OPERATION", "insert", "POST", "", "BELONG", "", "GSB_LEVEL", "2", "ISB_GROUP",
							"1", "INVALID_FLAG", "0");
				}
				update("nanakodir", "INSERT INTO candidate_spool VALUES ('paneltest', ?, ?, 'Dir Reg', 'dirreg@example.com', 'staff',"
						+ " 'paneltest dept', '100', '1990-01-01', 'A', ?, '', '', '0')", "uid=" + uid + ",dc=example", uid, uid);
				// (the rows a search found are the checked ones that the actions apply to)
				b.handler("DirectoryAccountSearch", cred, "OPERATION", "search", "user_ID", uid, "group_ID", "NO", "Blood", "NO");
				// OPERATION 1 is the action that registers the found users.
				b.handler("DirectoryAllUpdate", cred, "OPERATION", "1");
				b.handler("DirectoryDecision", cred);
				assertTrue(b.last, b.last.contains("The actions have been carried out."));
			}
			// Without a template, gsb_level is 1 and sub_admin is 0.
			assertEquals("1 0", query("nanako", "SELECT gsb_level || ' ' || sub_admin FROM usermaster WHERE user_id = 'dirreg00'"));
			assertEquals("Dir Reg 100 2", query("nanako", "SELECT name || ' ' || group_id || ' ' || gsb_level FROM usermaster"
					+ " WHERE user_id = 'dirreg01'"));
			// The registered alias's image is the default password of password_info group 0.
			assertEquals(query("nanako", "SELECT default_password FROM password_info WHERE group_id = 0"),
					query("nanako", "SELECT image FROM alias WHERE login_id = 'dirreg01' AND user_id = 'dirreg01'"));
			assertEquals("1990-01-01 A", query("nanako", "SELECT birthday || ' ' || blood FROM user_info WHERE user_id = 'dirreg01'"));
			assertEquals("1", query("nanako", "SELECT count(*)::text FROM lock_info WHERE user_id = 'dirreg01'"));
			assertEquals("dirreg01", query("nanakodir", "SELECT login_id FROM registered_spool WHERE dn = 'uid=dirreg01,dc=example'"));
		} finally {
			// registered_spool rows are left for cleanUp, which deletes config paneltest.
			update("nanako", "DELETE FROM template WHERE user_id = 'admin'");
			for (String table : new String[] { "usermaster", "alias", "user_info", "lock_info" }) {
				update("nanako", "DELETE FROM " + table + " WHERE user_id IN ('dirreg00', 'dirreg01')");
			}
		}
	}

	/** The cluster screens open by URL on this one-auth-server site: status, alert mail shown and saved. */
	@Test
	public void clusterScreensByUrl() throws Exception {
		assertTrue(b.handler("ClusterStatus", cred), b.last.contains("id=\"SERVER_STATUS\""));
		assertTrue(b.handler("ClusterNoticeInput", cred), b.last.contains("value=\"ClusterNoticeEntry\""));
		b.handler("ClusterNoticeEntry", cred, "OPERATION", "cluster", "MAIL_FLAG", "1", "MAIL_CYCLE", "1", "CYCLE_WDAY", "0",
				"WDAY_TIME", "1", "CYCLE_DAY", "1", "DAY_TIME", "1", "MAIL_SUBJECT", "Cluster", "HOUR3", "1", "ALERT_FLAG", "1",
				"ALERT_TIME", "5", "ALERT_RHYTHM", "1", "ALERT_SUBJECT", "Cluster alert", "MAIL_ADDRESS", "ops@example.com");
		assertTrue(b.last, b.last.contains("The cluster alert mail settings have been updated."));
		Path sandbox = Paths.get(Utilities.getUserProperty("ADMIN_SANDBOX"));
		assertTrue(Files.isRegularFile(sandbox.resolve("auth1/notice_cluster.properties")));
		// The menu leaves the cluster screens out, although they open by URL.
		assertFalse(b.handler("AdminMenu", cred).contains("HANDLER=ClusterStatus"));
	}

	/** The gateway's login panel as a desktop browser reaches it from a path of its access list (the redirects followed). */
	private static String loginPanel() throws Exception {
		// Redirects are followed by hand, up to 5 hops, so the JSESSIONID cookie is carried from
		// hop to hop. Returns the visited URLs and then the last body; when all 5 hops redirect,
		// it returns only the URLs.
		String cookie = null;
		String url = gateway + "/paneltest/";
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestProperty("User-Agent", UA);
			con.setInstanceFollowRedirects(false);
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			// Index 0 is the status line, whose key is null, so the header scan starts at 1 and
			// ends at the first null key.
			for (int h = 1; con.getHeaderFieldKey(h) != null; h++) {
				// Only the name=value part of JSESSIONID is kept; its attributes after ';' are
				// dropped.
				if ("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(h)) && con.getHeaderField(h).startsWith("JSESSIONID=")) {
					cookie = con.getHeaderField(h).split(";")[0];
				}
			}
			String location = con.getHeaderField("Location");
			seen.append(url).append('\n');
			if (location == null) {
				// For a status of 400 or more the body is in the error stream, which may be null.
				try (java.io.InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
					seen.append(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				break;
			}
			url = location;
		}
		return seen.toString();
	}

	/**
	 * Posts the design form (multipart, as panel_input.jsp sends it: the settings, five empty picture files) to
	 * handler; more = name/value pairs replacing the defaults.
	 */
	private static void design(String handler, String operation, String id, String name, String colour, String... more)
			throws Exception {
		String[] nv = { "HANDLER", handler, "CRED", cred, "OPERATION", operation, "DESIGN_ID", id, "DESIGN_NAME", name,
				"STANDARD_PIC", "on", "STANDARD_SIZE", "medium", "BG_COLOR_OUTSIDE", colour, "BG_COLOR_INSIDE", "#FFFFFF",
				"BG_IMAGE_RANGE", "inside", "BG_IMAGE_SHAPE", "single", "BG_IMAGE_POSITION", "center", "BG_IMAGE_DIRECTION", "all",
				"SHOW_BGIMAGE", "on", "FONTSIZE_ID", "3", "FONT_COL", "#000000", "STATUS_FONT_COL", "#000080", "ERROR_FONT_COL",
				"#FF0000", "MATRIX_DESIGN", "matrix_design0", "MATRIX_SIZE", "0", "BORDER_COL01", "#808080", "BORDER_COL02",
				"#C0C0C0", "SMX_POSITION", "header", "ROGO_ROCID", "right", "SMX_COLOR", "black", "COPY_POSITION", "footer",
				"COPY_ROCID", "left", "COPY_COLOR", "#000000", "PATH_HEAD_IMG0", "", "PATH_FOOT_IMG0", "", "PATH_HEAD_IMG1", "",
				"PATH_FOOT_IMG1", "", "PATH_BACKGROUND_IMG", "" };
		// Insertion order keeps the form's field order, and the extra pairs replace defaults in
		// place.
		java.util.LinkedHashMap<String, String> fields = new java.util.LinkedHashMap<>();
		for (int i = 0; i < nv.length; i += 2) {
			fields.put(nv[i], nv[i + 1]);
		}
		for (int i = 0; i < more.length; i += 2) {
			fields.put(more[i], more[i + 1]);
		}
		// nanoTime makes the boundary differ between posts.
		String boundary = "----PanelBoundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (java.util.Map.Entry<String, String> e : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue()
					+ "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// Five file parts, each with an empty file name and no bytes, except HEADER_PIC when
		// PATH_HEAD_IMG0 is set.
		for (String file : new String[] { "HEADER_PIC", "FOOTER_PIC", "CHANGEPWD_HEADER_PIC", "CHANGEPWD_FOOTER_PIC", "BACK_PIC" }) {
			// a header picture named in PATH_HEAD_IMG0 is sent as a file (the gateway's placeholder)
			String pic = file.equals("HEADER_PIC") ? fields.get("PATH_HEAD_IMG0") : "";
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file + "\"; filename=\"" + pic + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// The path is relative to the admin module folder.
			body.write(pic.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get("../gsb/src/main/webapp/parts/0/head.gif")));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL(AdminWar.url("/admin/servlet/AdminManager")).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", UA);
		// The session cookie is taken from the Browser by reflection. The response goes into
		// b.last, so callers assert on it as they do after handler.
		Field session = AdminWar.Browser.class.getDeclaredField("session");
		session.setAccessible(true);
		con.setRequestProperty("Cookie", (String) session.get(b));
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			body.writeTo(out);
		}
		try (java.io.InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
			b.last = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Counts non-overlapping literal matches of what.
	 */
	private static int count(String text, String what) {
		Matcher m = Pattern.compile(Pattern.quote(what)).matcher(text);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	private static Connection db(String name) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + name, "nanako", "nanako");
	}

	private static void update(String db, String sql, Object... args) throws Exception {
		try (Connection c = db(db); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Fails unless there is a row; returns the first column of the first row.
	 */
	private static String query(String db, String sql) throws Exception {
		try (Connection c = db(db); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			assertTrue(sql, rs.next());
			return rs.getString(1);
		}
	}

	/**
	 * The gateway war (../gsb) in its own class loader and its own embedded Jetty on a free port (start
	 * AdminWar first: it sets the nanako.param folder both use); its login panel designs read from designDir
	 * (its DESIGN_PATH, given the gateway's design 0), or from its own DESIGN_PATH when designDir is null;
	 * returns http://localhost:port.
	 */
	static String startGateway(Path designDir) throws Exception {
		File gsbDir = new File("../gsb").getCanonicalFile();
		// res is put first on the extra class path, so its nanako.properties is found ahead of
		// target/classes.
		Path res = Files.createTempDirectory("panel-gsb-res");
		if (designDir != null) {
			Files.createDirectories(designDir);
			// listFiles gives null when the folder is missing, and the loop then throws.
			for (File f : new File(gsbDir, "src/main/param/design").listFiles()) {
				Files.copy(f.toPath(), designDir.resolve(f.getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			// the gateway's nanako.properties with DESIGN_PATH = designDir, ahead of its own on the class path
			String np = new String(Files.readAllBytes(new File(gsbDir, "target/classes/nanako.properties").toPath()),
					StandardCharsets.ISO_8859_1);
			// (?m) lets ^ and $ match at each line. Backslashes become slashes and a trailing
			// slash is added.
			np = np.replaceAll("(?m)^DESIGN_PATH=.*$", "DESIGN_PATH=" + designDir.toString().replace("\\", "/") + "/");
			Files.write(res.resolve("nanako.properties"), np.getBytes(StandardCharsets.ISO_8859_1));
		}
		int port;
		// Binding port 0 picks a free port; the socket is closed so Jetty can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Server server = new Server(port);
		// Annotation scanning is added before JettyWebXmlConfiguration so the JSP support starts
		// in the embedded server.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext gsb = new WebAppContext();
		gsb.setContextPath("/");
		// as jetty:run serves it: the pictures of the designs under parts/<id>/ of the design folder
		gsb.setBaseResource(new org.eclipse.jetty.util.resource.ResourceCollection(new String[] {
				new File(gsbDir, "src/main/webapp").getAbsolutePath(),
				(designDir != null ? designDir.toFile() : new File(gsbDir, "target/param/design")).getAbsolutePath() }));
		gsb.setDescriptor(new File(gsbDir, "src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
		// The web app's own classes are loaded before the test's class path.
		gsb.setParentLoaderPriority(false);
		// Only apache-jsp jars of the container are scanned.
		gsb.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		gsb.setExtraClasspath(String.join(";", res.toString(), new File(gsbDir, "target/classes").getAbsolutePath(),
				location(Utilities.class), location(org.postgresql.Driver.class), location(org.apache.log4j.Logger.class),
				location(javax.mail.Session.class), location(com.jcraft.jsch.JSch.class)));
		server.setHandler(gsb);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				// ends with the JVM
			}
		}));
		return "http://localhost:" + port;
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
	}

	/** The console's loaded user.properties (Utilities reads them once). */
	static Properties userProperties() throws Exception {
		// Makes Utilities load the properties before the field is read.
		Utilities.getUserProperty("GSB_URL");
		Field f = Utilities.class.getDeclaredField("userProperties");
		f.setAccessible(true);
		return (Properties) f.get(null);
	}

	/** A GET with a desktop browser's User-Agent; the body. */
	static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
		con.setInstanceFollowRedirects(false);
		try (java.io.InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
