package jp.co.caldabex.nanako.setup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldabex.util.Utilities;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The setup war as its users reach it: src/main/webapp (web.xml, JSPs) with the module's classes
 * in an embedded Jetty, the sandbox named by setup.properties, and a client keeping one session.
 */
public class SetupWeb {

	/** setup.properties as built (filtered): SANDBOX and STUBS are this build's folders. */
	public static final Properties SETUP = load("/setup.properties");
	/**
	 * getProperty gives null for a key missing from setup.properties, and new File(null) throws
	 * NullPointerException, so the class fails to load.
	 */
	public static final File SANDBOX = new File(SETUP.getProperty("SANDBOX"));
	public static final File STUBS = new File(SETUP.getProperty("STUBS"));

	private Server server;
	private String base;
	/**
	 * Each instance has its own CookieManager, so the server's session cookie is kept across its
	 * requests. NORMAL redirects are followed, but never from https to http.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	static Properties load(String resource) {
		// A missing resource gives a null stream, so p.load throws. The catch turns that into
		// IllegalStateException naming the resource.
		try (InputStream in = SetupWeb.class.getResourceAsStream(resource)) {
			Properties p = new Properties();
			p.load(in);
			return p;
		} catch (Exception e) {
			throw new IllegalStateException(resource, e);
		}
	}

	/** The sha256 hex of a password, as the sandbox's etc/shadow holds it. */
	public static String sha256(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// SHA-256 gives 32 bytes, so the result is always 64 lowercase hex characters.
		for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
			// %02x prints a negative byte unsigned, so (byte) -1 gives "ff", never "-1".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * The safety guard: without these settings the code falls back to the appliance's own paths
	 * (/usr/bin/passwd root, /etc/hosts ...) of this machine, so they must name the sandbox.
	 */
	public static void checkSandboxSettings() throws Exception {
		String[] keys = {"SYS_NETWORK_FILE", "SYS_IFCFG_FILE", "SYS_RESOLV_FILE", "SYS_HOSTS_FILE", "SMX_DIR",
				"SMXD_SSH_DIR", "SMXD_CERT_DIR", "SETUP_HOME", "SETUPKEY_HOME", "SSH_KNOWN_HOSTS"};
		for (String k : keys) {
			String v = Utilities.getApplProperty(k);
			// The trailing "/" keeps a sibling such as SANDBOX + "2" from passing. The sandbox
			// folder itself does not pass either.
			if (v == null || !v.startsWith(SANDBOX.getPath() + "/")) throw new AssertionError("not in the sandbox: " + k + "=" + v);
		}
		String passwd = Utilities.getApplProperty("PASSWD_COMMAND");
		// The command must pass the sandbox path as the argument of passwd.sh.
		if (passwd == null || !passwd.endsWith("/passwd.sh " + SANDBOX.getPath())) throw new AssertionError("PASSWD_COMMAND=" + passwd);
	}

	/** Remakes the sandbox folder (init-sandbox.sh --reset), after the safety guard. */
	public static void resetSandbox() throws Exception {
		// The guard runs before the script, so a failed check leaves every file untouched.
		checkSandboxSettings();
		assertEquals(0, run(null, "/bin/bash", new File(STUBS, "init-sandbox.sh").getPath(), SANDBOX.getPath(), "--reset"));
	}

	/** Runs a command; its output goes to the test log; input, when given, is its standard input. */
	public static int run(String input, String... cmd) throws Exception {
		// Standard error is merged into output, and output is inherited. Nothing needs draining,
		// so the child never blocks on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		if (input != null) p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closed even with no input, so a command reading standard input sees end of file instead
		// of waiting.
		p.getOutputStream().close();
		// Waits with no timeout.
		return p.waitFor();
	}

	public SetupWeb start() throws Exception {
		// Port 0 takes a free port. The real one is only known after start(), at 104.
		server = new Server(0);
		// JSP: the apache-jsp initializer is found as a ServletContainerInitializer
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		// This path is relative, so tests must run with the setup module as working directory.
		WebAppContext web = new WebAppContext("src/main/webapp", "/");
		web.setParentLoaderPriority(true); // the handlers and properties come from target/classes
		server.setHandler(web);
		server.start();
		// Connector 0 is the one Server(int) created.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
		return this;
	}

	public void stop() throws Exception {
		// Also callable on an instance that never started, such as one made by newClient().
		if (server != null) server.stop();
	}

	/** A second client of the same server, with no session. */
	public SetupWeb newClient() {
		// The copy gets a fresh HttpClient and cookie store but no server, so its stop() does
		// nothing.
		SetupWeb other = new SetupWeb();
		other.base = base;
		return other;
	}

	public HttpResponse<byte[]> send(HttpRequest.Builder b) throws Exception {
		return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public String page(String path) throws Exception {
		return text(send(HttpRequest.newBuilder(URI.create(base + path))));
	}

	/** GET servlet/Setup?HANDLER=... */
	public String get(String query) throws Exception {
		return page("servlet/Setup?" + query);
	}

	/** POST servlet/Setup with name, value, name, value ... */
	public String post(String... nv) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		// An odd count throws ArrayIndexOutOfBoundsException. With a repeated name, the last value
		// wins but keeps the first one's place.
		for (int i = 0; i < nv.length; i += 2) m.put(nv[i], nv[i + 1]);
		return post(m);
	}

	public String post(Map<String, String> form) throws Exception {
		return text(postRaw(form));
	}

	public HttpResponse<byte[]> postRaw(Map<String, String> form) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			// URLEncoder writes a space as "+", as form encoding wants. A null value throws.
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return send(HttpRequest.newBuilder(URI.create(base + "servlet/Setup"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString())));
	}

	/** POST multipart/form-data: the fields, one file (field, file name, content) and file fields left empty. */
	public String postFile(Map<String, String> fields, String field, String fileName, byte[] content, String... empty) throws Exception {
		String boundary = "----setupTest" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// A part with filename="" and no content, as a browser sends for a file input left empty.
		for (String e : empty) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e + "\"; filename=\"\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The CRLF ahead of the closing boundary belongs to the delimiter, not to the content.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return text(send(HttpRequest.newBuilder(URI.create(base + "servlet/Setup"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))));
	}

	static String text(HttpResponse<byte[]> r) {
		// Read as UTF-8 whatever charset the response declares.
		return new String(r.body(), StandardCharsets.UTF_8);
	}

	/** The fields of the form with this id as a browser would send them (checked boxes only). */
	public static Map<String, String> form(String html, String id) {
		// An id not in the page gives -1, and substring then throws
		// StringIndexOutOfBoundsException. The form ends at the first "</form>" after the id.
		int from = html.indexOf("id=\"" + id + "\"");
		String f = html.substring(from, html.indexOf("</form>", from));
		Map<String, String> m = new LinkedHashMap<String, String>();
		Matcher in = Pattern.compile("<input([^>]*)>").matcher(f);
		while (in.find()) {
			String a = in.group(1);
			// && binds tighter than ||, so submits and unchecked checkboxes are skipped. Every
			// other input is kept, and a repeated name keeps its last value.
			if (a.contains("type=\"submit\"") || a.contains("type=\"checkbox\"") && !a.contains(" checked")) continue;
			// An input without a name is stored under "".
			m.put(attr(a, "name"), attr(a, "value"));
		}
		return m;
	}

	private static String attr(String tag, String name) {
		// The leading space keeps "name" from matching inside an attribute such as data-name.
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
		// "&amp;" is undone last, so "&amp;lt;" becomes "&lt;", not "<". A missing attribute gives
		// "".
		return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}
}
