package jp.co.caldabex.nanako.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The auth server as its web.xml joins it: an embedded Jetty on src/main/webapp, started once per
 * test JVM on a free port, with a -Dnanako.param folder whose MY_SERVER_URL1 (and the roaming
 * peer) point at that port. Test users are copies of the seeded user01 (password userpass1) in
 * the database of db/start.sh.
 */
public final class AuthTestServer {
	private static String url;

	/** alias.IMAGE of the pattern of "userpass1" (db/seed.sql), DES key db/nanako-des.key */
	static final String USERPASS1 = "3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230";

	private AuthTestServer() {
	}

	/** http://localhost:port/servlet/ */
	public static synchronized String url() throws Exception {
		if (url == null) {
			int port;
			// Port 0 asks the OS for a free port. The socket is closed right away so Jetty can
			// bind the same number.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			String u = "http://localhost:" + port + "/servlet/";
			// the build's param folder (target/param/), with this port instead of the default one
			Path built = Paths.get(System.getProperty("nanako.param", "target/param/"));
			// resolveSibling swaps the last path element, so "target/param/" gives
			// "target/test-param" next to it.
			Path param = Files.createDirectories(built.resolveSibling("test-param"));
			Files.copy(built.resolve("nanakosvr.props"), param.resolve("nanakosvr.props"),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// ISO-8859-1 maps each byte to one char and back, so every other byte of the props
			// file is written back unchanged.
			String api = new String(Files.readAllBytes(built.resolve("nanakoapi.props")), "ISO-8859-1");
			// Every localhost servlet URL is rewritten, whatever its port. u holds no '$' or
			// backslash, so replaceAll takes it literally.
			Files.write(param.resolve("nanakoapi.props"),
					api.replaceAll("http://localhost:\\d+/servlet/", u).getBytes("ISO-8859-1"));
			// This is set after the files are written and before start(), so the webapp reads the
			// test folder. Like the default, the value ends with a separator.
			System.setProperty("nanako.param", param.toString() + File.separator);

			Server server = new Server(port);
			WebAppContext webapp = new WebAppContext();
			webapp.setResourceBase("src/main/webapp");
			webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
			webapp.setContextPath("/");
			// the classes (core, the settings of target/classes) come from the test class path
			webapp.setParentLoaderPriority(true);
			// start() then throws when the webapp fails to deploy, so a test cannot run against a
			// half-started server.
			webapp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webapp);
			server.start();
			// url is assigned only after start() returns, so a caller never gets the address of a
			// server that did not start.
			url = u;
		}
		return url;
	}

	/** Posts form fields as the clients do and reads the key=value lines back. */
	public static Map<String, String> post(String servlet, String form) throws Exception {
		return post(servlet, form, null);
	}

	public static Map<String, String> post(String servlet, String form, String userAgent) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + servlet).openConnection();
		// Setting doOutput turns the request into a POST.
		c.setDoOutput(true);
		if (userAgent != null) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		try (OutputStream out = c.getOutputStream()) {
			// The form goes out as given, so callers must URL-encode any value that needs it.
			out.write(form.getBytes("UTF-8"));
		}
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Replies are decoded as EUC-JP.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "EUC-JP"))) {
			for (String line; (line = in.readLine()) != null;) {
				int i = line.indexOf('=');
				// Only the first line for a key is kept. Lines with no '=', or with '=' first, are
				// skipped.
				if (i > 0 && !m.containsKey(line.substring(0, i))) {
					m.put(line.substring(0, i), line.substring(i + 1));
				}
			}
		}
		return m;
	}

	/** HTTP status of a GET. */
	public static int get(String servletAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + servletAndQuery).openConnection();
		// A 4xx or 5xx status is returned as a number, not thrown.
		return c.getResponseCode();
	}

	/** A connection to a database of nanako.properties: nanakodb or logdb1. */
	public static Connection db(String pool) throws Exception {
		Properties p = new Properties();
		// The file is read from the test class path.
		p.load(AuthTestServer.class.getResourceAsStream("/nanako.properties"));
		return DriverManager.getConnection(p.getProperty(pool + ".url"), p.getProperty(pool + ".user"),
				p.getProperty(pool + ".password"));
	}

	/** Runs one update on nanakodb; the arguments are the parameters. */
	public static int update(String sql, Object... args) throws Exception {
		try (Connection c = db("nanakodb"); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row on the given pool, or null. */
	public static String query(String pool, String sql, Object... args) throws Exception {
		try (Connection c = db(pool); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * A fresh user "id" (login id, user id) of group 100 with the password userpass1: the rows of
	 * the seeded user01 copied, after every row of an earlier run is removed.
	 */
	public static void newUser(String id) throws Exception {
		for (String t : new String[] { "alias", "lock_info", "user_info", "usermaster", "vgrp_belong", "sso_info" }) {
			// Rows left by an earlier run are removed first, so the inserts below do not duplicate
			// them.
			update("delete from " + t + " where user_id = ?", id);
		}
		for (String t : new String[] { "history", "win_account", "isbtransaction" }) {
			update("delete from " + t + " where login_id = ?", id);
		}
		update("delete from ctrantbl where loginid = ?", id);
		for (String t : new String[] { "usermaster", "user_info", "lock_info", "alias" }) {
			// as seeded: no locks, the fixed password userpass1 (db/seed.sql), valid, no change asked
			String extra = t.equals("alias") ? ", 'login_id', ?::text, 'image', '" + USERPASS1
					+ "', 'attack_count', 0, 'pw_change', '0', 'valid_term', '2099-12-31 23:59:59.999'"
					: t.equals("lock_info") ? ", 'attack_lock', '0'" : "";
			// The alias insert has two placeholders: user_id and login_id.
			Object[] args = t.equals("alias") ? new Object[] { id, id } : new Object[] { id };
			// Each row copies user01's row. In the jsonb "||", the right-hand keys win, so only
			// the listed columns change.
			update("insert into " + t + " select (jsonb_populate_record(null::" + t + ", to_jsonb(x)"
					+ " || jsonb_build_object('user_id', ?::text" + extra + "))).* from " + t
					+ " x where user_id = 'user01'", args);
		}
	}

	/** Challenge for "id" (from=GSB): the answer lines. */
	public static Map<String, String> challenge(String id) throws Exception {
		// The id is not URL-encoded, so ids should be plain letters and digits.
		return post("ChallengeServer", "alias=" + id + "&from=GSB&fdom=&authMethod=&matrixGenMode=");
	}

	/** Challenge, then the plain password as answer: the confirmation's lines. */
	public static Map<String, String> login(String id, String password) throws Exception {
		// The receipt RC from the challenge must come back with the answer. hashflg=0 sends the
		// password unhashed.
		String receipt = challenge(id).get("RC");
		return post("ConfirmationServer", "alias=" + id + "&receipt=" + receipt
				+ "&conftype=4&hashflg=0&hash=" + password + "&from=GSB&fdom=&authMethod=&matrixGenMode=");
	}
}
