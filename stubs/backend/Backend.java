/*
 * Stand-in for the backend web sites behind the gateway (GSB): the sites named by the real paths
 * of the ACL (access_ctl.REAL_PATH). A small HTTP server on the JDK's com.sun.net.httpserver,
 * started with
 *
 *     java stubs/backend/Backend.java [port]          (default port 9090)
 *
 * Pages (all under /app/):
 *   /app/             a page that shows what the gateway relayed (Via, Cookie, Authorization
 *                     present or not, query), sets the cookie "backend=1; Path=/app/" and links
 *                     to the pages below
 *   /app/redirect     302 to the absolute URL http://localhost:<port>/app/ (the gateway rewrites it
 *                     to its own virtual path)
 *   /app/basic/       Basic authentication: user "sso01", password "ssopass1" (401 otherwise)
 *   /app/form/login   login form, POST to /app/form/auth with user / pass
 *   /app/form/auth    checks user "sso01", password "ssopass1"; sets the cookie FORMSESSION and
 *                     redirects (absolute URL) to /app/form/home; wrong: the form again with a message
 *   /app/form/home    the page behind the form login (redirects to the form without the cookie)
 *   /app/free/        a page for contents that need no login (ACL level 0)
 *   /app/echo         answers the method, query and request body (POST relay)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
	static final String USER = "sso01";
	static final String PASSWORD = "ssopass1";

	/** FORMSESSION cookie value -> user */
	static final Map<String, String> sessions = new ConcurrentHashMap<>();

	static int port;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", Backend::handle);
		server.start();
		System.out.println("Backend stand-in on http://localhost:" + port + "/app/");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			switch (path) {
			case "/app/": index(ex); break;
			case "/app/redirect": redirect(ex, "http://localhost:" + port + "/app/"); break;
			case "/app/basic/": basic(ex); break;
			case "/app/form/login": send(ex, 200, loginForm("")); break;
			case "/app/form/auth": formAuth(ex); break;
			case "/app/form/home": formHome(ex); break;
			case "/app/free/": send(ex, 200, page("Free page", "<p>Contents that need no login.</p>")); break;
			case "/app/echo": echo(ex); break;
			default: send(ex, 404, page("Not found", "<p>No page " + esc(path) + "</p>"));
			}
		} finally {
			ex.close();
		}
	}

	static void index(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", "backend=1; Path=/app/");
		StringBuilder b = new StringBuilder();
		b.append("<p>Backend page</p>\n<ul>\n");
		b.append("<li>Via: ").append(esc(header(ex, "Via"))).append("</li>\n");
		b.append("<li>Cookie: ").append(esc(header(ex, "Cookie"))).append("</li>\n");
		b.append("<li>Authorization: ").append(header(ex, "Authorization") == null ? "none" : "present").append("</li>\n");
		b.append("<li>Query: ").append(esc(ex.getRequestURI().getRawQuery())).append("</li>\n");
		b.append("</ul>\n");
		b.append("<p><a href=\"basic/\">Basic page</a> <a href=\"form/login\">Form login</a> ");
		b.append("<a href=\"http://localhost:").append(port).append("/app/free/\">Free page (absolute link)</a></p>\n");
		send(ex, 200, page("Backend", b.toString()));
	}

	static void basic(HttpExchange ex) throws IOException {
		String auth = header(ex, "Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"backend\"");
			send(ex, 401, page("Unauthorized", "<p>Basic authentication needed.</p>"));
			return;
		}
		send(ex, 200, page("Basic page", "<p>Basic page: hello " + USER + "</p>"));
	}

	static String loginForm(String message) {
		return page("Form login", "<p>" + message + "</p>\n"
				+ "<form method=\"POST\" action=\"auth\">\n"
				+ "User <input name=\"user\"> Password <input name=\"pass\" type=\"password\">\n"
				+ "<input type=\"submit\" value=\"Login\">\n</form>");
	}

	static void formAuth(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, page("Method not allowed", "<p>POST only.</p>"));
			return;
		}
		Map<String, String> form = parseForm(new String(readBody(ex), StandardCharsets.ISO_8859_1));
		if (USER.equals(form.get("user")) && PASSWORD.equals(form.get("pass"))) {
			String id = UUID.randomUUID().toString();
			sessions.put(id, USER);
			ex.getResponseHeaders().add("Set-Cookie", "FORMSESSION=" + id + "; Path=/app/form/");
			redirect(ex, "http://localhost:" + port + "/app/form/home");
		} else {
			send(ex, 200, loginForm("Wrong user or password."));
		}
	}

	static void formHome(HttpExchange ex) throws IOException {
		String cookie = header(ex, "Cookie");
		String user = null;
		if (cookie != null) {
			for (String c : cookie.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("FORMSESSION")) user = sessions.get(kv[1]);
			}
		}
		if (user == null) {
			redirect(ex, "http://localhost:" + port + "/app/form/login");
			return;
		}
		send(ex, 200, page("Form home", "<p>Form page: welcome " + esc(user) + "</p>"));
	}

	static void echo(HttpExchange ex) throws IOException {
		String body = new String(readBody(ex), StandardCharsets.UTF_8);
		String text = ex.getRequestMethod() + "\nquery=" + ex.getRequestURI().getRawQuery() + "\nbody=" + body + "\n";
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	static String header(HttpExchange ex, String name) {
		List<String> v = ex.getRequestHeaders().get(name);
		return v == null ? null : String.join(", ", v);
	}

	static byte[] readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> m = new HashMap<>();
		for (String p : body.split("&")) {
			String[] kv = p.split("=", 2);
			if (kv.length == 2) m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return m;
	}

	static String page(String title, String body) {
		return "<html><head><title>" + esc(title) + "</title></head><body>\n<h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	static String esc(String s) {
		if (s == null) return "none";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int status, String html) throws IOException {
		byte[] b = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
	}
}
