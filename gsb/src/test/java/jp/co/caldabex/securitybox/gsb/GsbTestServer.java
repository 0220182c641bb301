package jp.co.caldabex.securitybox.gsb;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import jp.co.caldabex.framework.entity.CachedBean;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The gateway as its users reach it, started once per test JVM: the backend stand-in
 * (stubs/backend/Backend.java, its own process), the auth war (../auth, embedded) and the gsb war
 * (src/main/webapp, embedded), each on a free port. The two wars get their own class loaders (core
 * and their own target/classes first), as two servers would; the -Dnanako.param folder names the
 * auth war's port. ACL rows 911.. point at the stand-in; the user "gsbt01" (password userpass1) is a
 * copy of the seeded user01.
 */
final class GsbTestServer {
	static String gsb;          // http://localhost:port
	static int backendPort;
	static int authPort;
	private static Process backend;

	private GsbTestServer() {
	}

	static synchronized void start() throws Exception {
		// gsb is assigned only after both servers run, and synchronized keeps two test classes
		// from starting the environment at once.
		if (gsb != null) return;
		// Each port comes from binding port 0 and closing the socket; the processes bind it
		// afterwards.
		backendPort = freePort();
		authPort = freePort();
		int gsbPort = freePort();

		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/backend/Backend.java", Integer.toString(backendPort));
		// The parent folder is the working directory, so the relative script path resolves there.
		pb.directory(new File(".."));
		pb.redirectErrorStream(true);
		backend = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
		for (String line; (line = out.readLine()) != null && !line.startsWith("Backend stand-in");) {
			System.out.println(line);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> backend.destroy()));
		// Keeps reading the child's output so it never stalls on a full pipe.
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();

		// Must follow the backendPort assignment, since the real paths of the ACL rows embed it.
		rows();

		Path param = Files.createDirectories(Paths.get("target/test-param"));
		Files.copy(Paths.get("../auth/target/param/nanakosvr.props"), param.resolve("nanakosvr.props"),
				StandardCopyOption.REPLACE_EXISTING);
		String api = new String(Files.readAllBytes(Paths.get("target/param/nanakoapi.props")), "ISO-8859-1");
		Files.write(param.resolve("nanakoapi.props"), api.replaceAll("http://localhost:\\d+/servlet/",
				"http://localhost:" + authPort + "/servlet/").getBytes("ISO-8859-1"));
		// Set before either war starts so both read this folder; the trailing separator lets
		// callers append a file name directly.
		System.setProperty("nanako.param", param.toAbsolutePath() + File.separator);

		// The folder or jar holding CachedBean, appended to both wars' extra classpath.
		String core = new File(CachedBean.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		server(authPort, "../auth/src/main/webapp", "../auth/target/classes," + core);
		server(gsbPort, "src/main/webapp", "target/classes," + core);
		gsb = "http://localhost:" + gsbPort;
	}

	private static void server(int port, String webappDir, String classpath) throws Exception {
		Server server = new Server(port);
		WebAppContext webapp = new WebAppContext();
		webapp.setResourceBase(webappDir);
		webapp.setDescriptor(webappDir + "/WEB-INF/web.xml");
		webapp.setContextPath("/");
		// The war's own classes win over the test JVM's, as on a separate server.
		webapp.setParentLoaderPriority(false);
		webapp.setExtraClasspath(classpath);
		// A failing war makes server.start() throw, instead of leaving an unavailable context.
		webapp.setThrowUnavailableOnStartupException(true);
		// JSP pages (the seamless VPN login's): Jasper's initializer from the apache-jsp jar
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		// Annotation scanning runs before jetty-web.xml, so the JSP initializer matched above gets
		// registered.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.setHandler(webapp);
		server.start();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The test's ACL rows (see stubs/backend/acl.sql for the same rows on port 9090) and its user. */
	static void rows() throws Exception {
		String real = "http://localhost:" + backendPort + "/app/";
		// Child rows go before the access_ctl rows they refer to, which makes rows() rerunnable.
		update("DELETE FROM sso_info WHERE sso_ctl_no IN (911, 912)");
		update("DELETE FROM sso_ctl WHERE sso_ctl_no IN (911, 912)");
		update("DELETE FROM grp_permit WHERE acl_no IN (911, 912, 913, 914)");
		update("DELETE FROM access_ctl WHERE acl_no IN (911, 912, 913, 914)");
		acl(911, "/tapp/", real, 1);
		acl(912, "/tfree/", real + "free/", 0);
		acl(913, "/tgrp/", "http://127.0.0.1:" + backendPort + "/app/", 1);
		update("INSERT INTO grp_permit (acl_no, group_id) VALUES (913, 2)");
		// Both SSO rows belong to ACL 911, because sso() always writes acl_no 911.
		sso(911, 1, "basic/", "basic/");
		sso(912, 3, "form/login", "form/auth");
		// Each entry ends with its key column, so the appended " = 'gsbt01'" completes the WHERE,
		// e.g. DELETE FROM history WHERE login_id = 'gsbt01'. Dependent tables precede usermaster.
		for (String t : new String[] {"history WHERE login_id", "alias WHERE user_id", "lock_info WHERE user_id",
				"user_info WHERE user_id", "usermaster WHERE user_id"}) {
			update("DELETE FROM " + t + " = 'gsbt01'");
		}
		// INSERT ... SELECT copies user01's profile; if user01 is absent, no row is inserted and
		// nothing fails here.
		update("INSERT INTO usermaster (user_id, group_id, kind, name, mail, post, belong, gsb_level, isb_group, admin,"
				+ " sub_admin, file_exchange, group_manager, attack_lock, date_lock, template, show_info, show_log, audit,"
				+ " sub_audit, regist_date, update_date, update_id) SELECT 'gsbt01', group_id, kind, name, mail, post, belong,"
				+ " gsb_level, isb_group, admin, sub_admin, file_exchange, group_manager, attack_lock, date_lock, template,"
				+ " show_info, show_log, audit, sub_audit, now(), now(), 'test' FROM usermaster WHERE user_id = 'user01'");
		update("INSERT INTO user_info (user_id, group_id, birthday, blood, employee_num, ext_num, ruby, other1, other2,"
				+ " other3, other4) SELECT 'gsbt01', group_id, birthday, blood, employee_num, ext_num, ruby, other1,"
				+ " other2, other3, other4 FROM user_info WHERE user_id = 'user01'");
		update("INSERT INTO lock_info (user_id, group_id, attack_flag, attack_num, alert, access_flag, access_num,"
				+ " confirmation_times, regist_date, update_date, update_id) VALUES ('gsbt01', 100, '1', 5, '0', '0', 0, 0,"
				+ " now(), now(), 'test')");
		update("INSERT INTO alias (login_id, user_id, group_id, last_login_date, method, image, setup_date, valid_term,"
				+ " attack_count, image_flag, pw_change, regist_date, update_date, update_id) VALUES ('gsbt01', 'gsbt01',"
				+ " 100, '1970-01-01 00:00:00', 4, '3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230', now(),"
				+ " '2099-12-31 23:59:59.999', 0, '1', '0', now(), now(), 'test')");
	}

	static void acl(int no, String virtual, String real, int level) throws Exception {
		update("INSERT INTO access_ctl (acl_no, acl_name, virtual_path, real_path, level_id, invalid_flag, regist_date,"
				+ " update_date, update_id, delete_flag) VALUES (?, 'test', ?, ?, ?, '0', now(), now(), 'test', '0')",
				no, virtual, real, level);
	}

	private static void sso(int no, int auth, String login, String action) throws Exception {
		update("INSERT INTO sso_ctl (sso_ctl_no, acl_no, sso_name, sso_auth, sso_login, action_page, post_entity,"
				+ " invalid_flag, regist_date, update_date, update_id, delete_flag) VALUES (?, 911, 'test', ?, ?, ?, '',"
				+ " '0', now(), now(), 'test', '0')", no, auth, login, action);
	}

	/**
	 * Reads nanako.properties and opens a new connection on every call, binds args to the
	 * placeholders in order from 1, and returns the affected row count. For example, acl(911, ...)
	 * binds 911, "/tapp/", the real URL and 1.
	 */
	static int update(String sql, Object... args) throws Exception {
		Properties p = new Properties();
		p.load(GsbTestServer.class.getResourceAsStream("/nanako.properties"));
		try (Connection c = DriverManager.getConnection(p.getProperty("nanakodb.url"), p.getProperty("nanakodb.user"),
				p.getProperty("nanakodb.password")); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}
}
