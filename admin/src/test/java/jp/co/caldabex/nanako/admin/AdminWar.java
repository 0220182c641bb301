package jp.co.caldabex.nanako.admin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The admin war (src/main/webapp with its web.xml and JSPs, at /admin) and the auth server war
 * (../auth, at /, in its own class loader with its own settings) in one embedded Jetty on a free
 * port, and a small browser for them. Both read the folder of the system property nanako.param: a
 * temporary copy of the console's own param folder (target/param) whose MY_SERVER_URL1 names this port.
 */
final class AdminWar {

	private static Server server;
	private static int port;
	private static WebAppContext console;

	private AdminWar() {}

	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		File authDir = new File(System.getProperty("auth.dir", "../auth")).getCanonicalFile();
		File adminParam = new File(System.getProperty("nanako.param", "target/param/"));
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the shared nanako.param folder: the console's files, MY_SERVER_URL1 pointing at this port
		Path param = Files.createTempDirectory("admin-test-param");
		for (File f : adminParam.listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), param.resolve(f.getName()));
			}
		}
		Path api = param.resolve("nanakoapi.props");
		String props = new String(Files.readAllBytes(api), StandardCharsets.ISO_8859_1);
		props = props.replaceAll("(?m)^MY_SERVER_URL1=.*$", "MY_SERVER_URL1=http://localhost:" + port + "/servlet/");
		Files.write(api, props.getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("nanako.param", param.toString() + File.separator);

		server = new Server(port);
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");

		// the console: its classes and settings are this module's (the test class path)
		WebAppContext admin = new WebAppContext();
		console = admin;
		admin.setContextPath("/admin");
		// as the war is packed: the gateway's webapp gives the login pages' script (client/NanakoScript.js); as jetty:run
		// serves it: the sandbox the pictures of the panel designs (parts/<id>/)
		admin.setBaseResource(new org.eclipse.jetty.util.resource.ResourceCollection(new String[] {
				new File("src/main/webapp").getAbsolutePath(), new File("../gsb/src/main/webapp").getAbsolutePath(),
				new File("target/admin-sandbox/admin").getAbsolutePath()}));
		admin.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
		admin.setParentLoaderPriority(true);
		admin.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");

		// the auth server: its own class loader over its settings, the core and the drivers
		WebAppContext auth = new WebAppContext();
		auth.setContextPath("/");
		auth.setResourceBase(new File(authDir, "src/main/webapp").getAbsolutePath());
		auth.setDescriptor(new File(authDir, "src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
		auth.setParentLoaderPriority(false);
		auth.setExtraClasspath(String.join(";",
				new File(authDir, "target/classes").getAbsolutePath(),
				location(jp.co.caldabex.util.Utilities.class),
				location(org.postgresql.Driver.class),
				location(org.apache.log4j.Logger.class),
				location(javax.mail.Session.class),
				location(com.jcraft.jsch.JSch.class)));

		HandlerCollection handlers = new HandlerCollection();
		handlers.addHandler(admin);
		handlers.addHandler(auth);
		server.setHandler(handlers);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				// ends with the JVM
			}
		}));
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
	}

	static String url(String path) {
		return "http://localhost:" + port + path;
	}

	/** Runs SQL on the main database (pool nanakodb of db/nanako-pools.properties). */
	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanako", "nanako", "nanako");
				Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** One browser: keeps the session cookie, sends a User-Agent (LoginServlet needs one). */
	static final class Browser {
		private String session;
		String last;

		String get(String path) throws Exception {
			return send("GET", path, null);
		}

		String post(String path, String... nameValues) throws Exception {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
			return send("POST", path, sb.toString());
		}

		private String send(String method, String path, String body) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
			con.setRequestMethod(method);
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
			if (session != null) {
				con.setRequestProperty("Cookie", session);
			}
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = con.getResponseCode();
			String cookie = con.getHeaderField("Set-Cookie");
			for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(i)) && con.getHeaderField(i).startsWith("JSESSIONID=")) {
					cookie = con.getHeaderField(i);
				}
			}
			if (cookie != null && cookie.startsWith("JSESSIONID=")) {
				session = cookie.split(";")[0];
			}
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(buf);
				in.close();
			}
			last = buf.toString("UTF-8");
			return last;
		}

		/**
		 * Posts a multipart form to the front controller (a file upload): the handler, the credential,
		 * name/value pairs and one file; returns the page.
		 */
		String upload(String handler, String cred, String fileField, String fileName, byte[] content, String... nameValues)
				throws Exception {
			String boundary = "----AdminWarBoundary" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[] nv = new String[4 + nameValues.length];
			nv[0] = "HANDLER";
			nv[1] = handler;
			nv[2] = "CRED";
			nv[3] = cred;
			System.arraycopy(nameValues, 0, nv, 4, nameValues.length);
			for (int i = 0; i < nv.length; i += 2) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nv[i] + "\"\r\n\r\n" + nv[i + 1] + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpURLConnection con = (HttpURLConnection) new URL(url("/admin/servlet/AdminManager")).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
			con.setRequestProperty("Cookie", session);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				body.writeTo(out);
			}
			try (InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
				last = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			return last;
		}

		/** The max inactive interval (seconds) of this browser's console session, as the server holds it. */
		int sessionTimeout() {
			org.eclipse.jetty.server.session.SessionHandler sh = console.getSessionHandler();
			return sh.getSession(sh.getSessionIdManager().getId(session.substring("JSESSIONID=".length()))).getMaxInactiveInterval();
		}

		/** The value of a hidden/input field of the last page. */
		String field(String name) {
			Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(last);
			return m.find() ? m.group(1) : null;
		}

		/**
		 * The plain HTML matrix login of the console (start page, login ID, one answer per password);
		 * returns the last page.
		 */
		String login(String loginId, String... passwords) throws Exception {
			get("/admin/");
			post("/admin/servlet/AdminServlet", "PROC", "doLoginID", "EDITION", "FullHTML", "SCRIPT", "false", "APPLET", "false");
			post("/admin/servlet/AdminServlet", "PROC", "doChallengeCode", "REPORT", loginId, "REF", field("REF"));
			for (String pw : passwords) {
				post("/admin/servlet/AdminServlet", "PROC", "doPasswordCheck", "REPORT", pw, "REF", field("REF"));
			}
			return last;
		}

		/** Opens the menu entry with this label as its link does; returns the page. */
		String menu(String cred, String label) throws Exception {
			Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(label) + "</a>").matcher(handler("AdminMenu", cred));
			return m.find() ? get(m.group(1).replace("&amp;", "&")) : "no menu entry " + label;
		}

		/** Calls the front controller. */
		String handler(String handler, String cred, String... more) throws Exception {
			String[] nv = new String[4 + more.length];
			nv[0] = "HANDLER";
			nv[1] = handler;
			nv[2] = "CRED";
			nv[3] = cred;
			System.arraycopy(more, 0, nv, 4, more.length);
			return post("/admin/servlet/AdminManager", nv);
		}
	}
}
