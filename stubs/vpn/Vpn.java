/*
 * Stand-in for the SSL-VPN appliances in front of which the gateway's seamless login (sll)
 * runs: it takes the logins the gateway's pages post (browser-post devices), answers the calls
 * the gateway itself makes for the Aventail, Cisco ASA and NSAS devices (their *_Autoauth /
 * *_AutoLogin classes), and shows every login it received. JDK only, started with
 *
 *     java stubs/vpn/Vpn.java [httpPort] [httpsPort] [nsasPort] [keystore]
 *
 * (defaults 9480 9443 9444 stubs/vpn/target/vpn.p12). The https ports use a self-signed key for
 * "localhost" that this stand-in makes with keytool on its first start (PKCS12, password
 * "vpnstand"); the gateway's JVM must trust it: -Djavax.net.ssl.trustStore=<keystore>
 * -Djavax.net.ssl.trustStorePassword=vpnstand -Djavax.net.ssl.trustStoreType=PKCS12.
 *
 * http://localhost:9480
 *   /login          any form login (Universal and the other browser-post devices; CLIENT_INFO
 *                   sll.form.action.base=http://localhost:9480/login): records and shows the fields
 *   /received       every login received so far, one line each (also printed on stdout)
 * https://localhost:9443
 *   Aventail 8.0.1: / (302 to /__extraweb__realmselect), /__extraweb__realmselect (realm list
 *   001 Staff, 002 Partners; POST realmID -> 302 to /__extraweb__authen), /__extraweb__authen
 *   (the login page; POST data_0 / data_1: records them, sets JSESSIONID, 302 to /workplace/),
 *   /workplace/ (the page behind the login; shows the user of the JSESSIONID cookie).
 *   Cisco ASA 5500: /+webvpn+/index.html (GET: sets the cookie webvpnlogin; POST username /
 *   password: records them and shows them with the cookies it got).
 *   /login and /received as on http.
 * https (raw TLS socket) localhost:9444
 *   NSAS 1.1.0: "POST /get/portal/" (the gateway's Nsas_1_1_0_AutoLogin, lines ending in \n,
 *   keep-alive) answers the session cookie fanglesid, then, to the request that carries it, a
 *   login form whose action is /fangle/login; a browser's POST /fangle/login (username, seccode,
 *   secret) is recorded and shown.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Vpn {
	static final String PASS = "vpnstand";
	static final List<String> received = new CopyOnWriteArrayList<>();
	/** JSESSIONID of the Aventail login -> the user it was given to */
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	static int httpsPort;

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9480;
		httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 9443;
		int nsasPort = args.length > 2 ? Integer.parseInt(args[2]) : 9444;
		File keystore = new File(args.length > 3 ? args[3] : "stubs/vpn/target/vpn.p12");
		SSLContext ssl = ssl(keystore);

		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", Vpn::common);
		http.start();

		serve((SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(httpsPort), "appliance");
		serve((SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(nsasPort), "nsas");
		System.out.println("VPN stand-in on http://localhost:" + httpPort + ", https://localhost:" + httpsPort
				+ ", NSAS https://localhost:" + nsasPort + " (trust " + keystore.getPath() + ", password " + PASS + ")");
	}

	/** Accepts TLS connections, each on its own thread. */
	static void serve(SSLServerSocket server, String kind) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> {
						if (kind.equals("nsas")) nsas(s);
						else appliance(s);
					}).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** The self-signed key for localhost, made with the JDK's keytool when it does not exist yet. */
	static SSLContext ssl(File keystore) throws Exception {
		if (!keystore.exists()) {
			keystore.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASS,
					"-alias", "vpn", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost, O=VPN stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
					.inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	// ---- http and https: /login, /received ----

	static void common(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/received")) {
			send(ex, 200, "text/plain", String.join("\n", received) + "\n", null);
		} else if (path.equals("/login")) {
			Map<String, String> form = form(ex);
			record("form login (" + ex.getRequestMethod() + " http/login)", form);
			send(ex, 200, "text/html", page("VPN portal", "<p>Login received by the VPN stand-in:</p>" + list(form)), null);
		} else {
			send(ex, 404, "text/plain", "not found\n", null);
		}
	}

	// ---- https: Aventail and Cisco (a raw TLS server: the gateway's classes look the header up as
	// "Set-Cookie", which com.sun.net.httpserver would send as "Set-cookie") ----

	static final class Req {
		String method, path, query = "";
		final Map<String, String> headers = new LinkedHashMap<>();
		final Map<String, String> cookies = new LinkedHashMap<>();
		Map<String, String> form;
	}

	static void appliance(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(30000);
			InputStream in = socket.getInputStream();
			String first = line(in);
			if (first == null || first.isEmpty()) return;
			Req r = new Req();
			String[] rl = first.split(" ");
			r.method = rl[0];
			String target = rl.length > 1 ? rl[1] : "/";
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) r.query = target.substring(q + 1);
			for (String line; (line = line(in)) != null && !line.isEmpty();) {
				int c = line.indexOf(':');
				if (c > 0) r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
			for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
				String[] nv = c.trim().split("=", 2);
				if (nv.length == 2) r.cookies.put(nv[0], nv[1]);
			}
			byte[] body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
			r.form = parse(r.query);
			r.form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			appliance(r, socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void appliance(Req r, OutputStream out) throws IOException {
		String base = "https://localhost:" + httpsPort;
		boolean get = "GET".equals(r.method);
		if (r.path.equals("/")) {
			reply(out, 302, "", "Location: " + base + "/__extraweb__realmselect", "Set-Cookie: EXTRAWEB_REFERER=%2F; path=/");
		} else if (r.path.equals("/__extraweb__realmselect") && get) {
			if (r.query.isEmpty()) {
				reply(out, 200, "<html><head>\n<meta http-equiv=\"refresh\" content=\"0; URL=/__extraweb__realmselect?realmCookiePresent=0\">\n</head></html>\n");
			} else {
				reply(out, 200, "<html><body>\n<form method='POST' action='/__extraweb__realmselect'>\n"
						+ "<select name='realmID'>\n<option value='001' selected>Staff\n<option value='002'>Partners\n</select>\n"
						+ "<input type='HIDDEN' name='homeid' value='879604b484b2780c'>\n"
						+ "<input type='HIDDEN' name='action' value='history.back'>\n</form>\n</body></html>\n");
			}
		} else if (r.path.equals("/__extraweb__realmselect")) {
			String realm = "002".equals(r.form.get("realmID")) ? "Partners" : "Staff";
			reply(out, 302, "", "Location: " + base + "/__extraweb__authen?realm=" + realm, "Set-Cookie: EXTRAWEB_REALM=" + realm + "; path=/");
		} else if (r.path.equals("/__extraweb__authen") && get) {
			reply(out, 200, "<html><body>\n<form method='POST' action='/__extraweb__authen'>\n"
					+ "<input type='text' name='data_0'>\n<input type='password' name='data_1'>\n"
					+ "<input type='HIDDEN' name='login_type' value='2'>\n</form>\n</body></html>\n");
		} else if (r.path.equals("/__extraweb__authen")) {
			Map<String, String> form = r.form;
			form.remove("realm");
			form.put("realm", r.cookies.getOrDefault("EXTRAWEB_REALM", ""));
			form.put("EPC_MI present", Boolean.toString(r.cookies.containsKey("EPC_MI")));
			record("Aventail login (gateway POST /__extraweb__authen)", form);
			String user = form.get("data_0");
			if (user == null || user.isEmpty() || form.get("data_1") == null || form.get("data_1").isEmpty()) {
				reply(out, 200, page("Aventail", "<p>Login failed.</p>"));
				return;
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, user);
			reply(out, 302, "", "Location: " + base + "/workplace/?realm=" + form.get("realm"), "Set-Cookie: JSESSIONID=" + id + "; path=/");
		} else if (r.path.startsWith("/workplace/")) {
			String user = sessions.get(r.cookies.getOrDefault("JSESSIONID", ""));
			if (user == null) {
				reply(out, 403, page("Aventail", "<p>No session.</p>"));
			} else {
				reply(out, 200, page("Aventail workplace", "<p>Aventail workplace of " + esc(user) + " (realm "
						+ esc(r.form.getOrDefault("realm", "")) + ")</p>"));
			}
		} else if (r.path.equals("/+webvpn+/index.html") && get) {
			String id = UUID.randomUUID().toString().replace("-", "");
			reply(out, 200, page("Cisco ASA", "<p>SSL VPN Service login</p>"), "Set-Cookie: webvpnlogin=" + id + "; path=/");
		} else if (r.path.equals("/+webvpn+/index.html")) {
			Map<String, String> form = r.form;
			form.put("webvpnlogin cookie", r.cookies.getOrDefault("webvpnlogin", ""));
			record("Cisco ASA login (browser POST /+webvpn+/index.html)", form);
			reply(out, 200, page("Cisco ASA portal", "<p>Login received by the VPN stand-in:</p>" + list(form)));
		} else if (r.path.equals("/received")) {
			reply(out, 200, String.join("\n", received) + "\n");
		} else if (r.path.equals("/login")) {
			record("form login (" + r.method + " https/login)", r.form);
			reply(out, 200, page("VPN portal", "<p>Login received by the VPN stand-in:</p>" + list(r.form)));
		} else {
			reply(out, 404, "not found\n");
		}
	}

	static void reply(OutputStream out, int status, String body, String... headers) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append(status == 302 ? " Found" : status == 200 ? " OK" : " Error")
				.append("\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: ").append(b.length).append("\r\nConnection: close\r\n");
		for (String x : headers) h.append(x).append("\r\n");
		out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	// ---- raw TLS: NSAS ----

	static void nsas(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(30000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				List<String> head = new ArrayList<>();
				for (String line; (line = line(in)) != null && !line.isEmpty();) head.add(line);
				if (head.isEmpty()) return;
				int length = 0;
				String cookie = null;
				for (String h : head) {
					String l = h.toLowerCase();
					if (l.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
					if (l.startsWith("cookie:")) cookie = h.substring(7).trim();
				}
				byte[] body = in.readNBytes(length);
				String request = head.get(0);
				if (request.startsWith("POST /get/portal/")) {
					if (cookie == null || !cookie.startsWith("secret=")) {
						String id = UUID.randomUUID().toString().replace("-", "");
						String page = "<html><body>NSAS</body></html>";
						out.write(("HTTP/1.1 200 OK\r\nSet-Cookie: fanglesid=" + id + "; path=/\r\nContent-Type: text/html\r\n"
								+ "Content-Length: " + page.length() + "\r\n\r\n" + page).getBytes(StandardCharsets.ISO_8859_1));
					} else {
						String form = "<html><body><form method=\"POST\" action=\"/fangle/login\">"
								+ "<input name=\"username\"><input name=\"seccode\" type=\"password\"></form></body></html>";
						out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + form.length() + "\r\n\r\n"
								+ form).getBytes(StandardCharsets.ISO_8859_1));
					}
				} else if (request.startsWith("POST /fangle/login")) {
					Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
					record("NSAS login (browser POST /fangle/login)", form);
					byte[] page = page("NSAS portal", "<p>Login received by the VPN stand-in:</p>" + list(form))
							.getBytes(StandardCharsets.UTF_8);
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + page.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(page);
					out.flush();
					return;
				} else {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
							.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					return;
				}
				out.flush();
			}
		} catch (IOException e) {
			// the gateway's AutoLogin leaves its connection open: it ends here by timeout
		}
	}

	/** A header line ending in \n or \r\n; null at the end of the stream. */
	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') {
				String s = b.toString("ISO-8859-1");
				return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
			}
			b.write(c);
		}
		return b.size() == 0 ? null : b.toString("ISO-8859-1");
	}

	// ---- helpers ----

	static void record(String what, Map<String, String> fields) {
		StringBuilder sb = new StringBuilder(what).append(':');
		for (Map.Entry<String, String> e : fields.entrySet()) sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
		received.add(sb.toString());
		System.out.println(sb);
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		Map<String, String> m = parse(q == null ? "" : q);
		m.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		return m;
	}

	static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			String[] nv = pair.split("=", 2);
			m.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	static String list(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("<ul>");
		for (Map.Entry<String, String> e : m.entrySet()) sb.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
		return sb.append("</ul>").toString();
	}

	static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int status, String type, String body, String setCookie) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
		ex.close();
	}
}
