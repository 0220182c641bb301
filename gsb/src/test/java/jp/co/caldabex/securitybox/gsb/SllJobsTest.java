package jp.co.caldabex.securitybox.gsb;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The seamless VPN login (sll) through the gateway's web.xml: an appliance sends its user to
 * /servlet/sll/<access path>, the matrix login of SeamlessLoginServlet (SLLPswdChk.jsp, the auth
 * server's SllConfirmationServer), SLLNews.jsp takes the user on to the appliance. The appliances
 * are the stand-in stubs/vpn/Vpn.java (own process, https key made on its first start, trusted by
 * this JVM); VPN clients 951.. of the user gsbt01 (group 100, password userpass1; GsbTestServer).
 */
public class SllJobsTest {
	private static String vpnHttp, vpnHttps;
	private static Process vpn;

	@BeforeClass
	public static void start() throws Exception {
		// Each port is free only at the moment it is asked for. The VPN process binds all three
		// itself, so they are passed to it as arguments.
		int http = freePort(), https = freePort(), nsas = freePort();
		// Made absolute because the child process runs in "..", where this relative path would
		// point elsewhere.
		File keystore = new File("target/vpn/vpn.p12").getAbsoluteFile();
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/vpn/Vpn.java", "" + http, "" + https, "" + nsas, keystore.getPath());
		// The script path stubs/vpn/Vpn.java is relative to the parent folder.
		pb.directory(new File(".."));
		pb.redirectErrorStream(true);
		vpn = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(vpn.getInputStream()));
		// Echoes the child's output up to its ready line, so the https key file exists before the
		// trust store below points at it. If the process ends first, readLine gives null and the
		// loop stops.
		for (String line; (line = out.readLine()) != null && !line.startsWith("VPN stand-in");) {
			System.out.println(line);
		}
		// This class has no @AfterClass, so the hook is what ends the child process when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> vpn.destroy()));
		// Keeps draining the child's output after the ready line so the child does not block on a
		// full pipe. Errors end the thread quietly.
		new Thread(() -> { try { for (String l; (l = out.readLine()) != null;) System.out.println("[vpn] " + l); } catch (Exception e) { } }).start();
		// the gateway (this JVM) and the test's browser trust the stand-in's key
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "vpnstand");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		vpnHttp = "http://localhost:" + http;
		vpnHttps = "https://localhost:" + https;

		// The client rows go into the database the server uses, so they can only be written once
		// it is up.
		GsbTestServer.start();
		GsbTestServer.rows();
		// CLIENT_INFO is key=value lines joined by \n; each client's action base points at the
		// http or https port of the VPN process.
		client(951, 15, "/sll/univ/", "sll.form.action.base=" + vpnHttp + "/login\nsll.form.username=user\n"
				+ "sll.form.password=pass\nsll.form.method=POST\n", 100);
		client(952, 6, "/sll/aventail/", "sll.form.action.base=" + vpnHttps + "\nsll.cookie.domain=localhost\n"
				+ "sll.form.realm.type=select-one\nsll.form.realm.length=2\nsll.form.realm.default=0\n"
				+ "sll.form.realm.0=Staff\nsll.form.realm.1=Partners\n", 100);
		client(953, 10, "/sll/cisco/", "sll.form.action.base=" + vpnHttps + "\nsll.cookie.domain=localhost\n", 100);
		client(954, 12, "/sll/nsas/", "sll.form.action.base=\nsll.from.action.ip=localhost\nsll.from.action.port=" + nsas + "\n", 100);
		// only the audit group (2) may use this one
		client(955, 15, "/sll/staff/", "sll.form.action.base=" + vpnHttp + "/login\nsll.form.username=user\n"
				+ "sll.form.password=pass\nsll.form.method=POST\n", 2);
		// Fails the whole class early unless the gateway's SllReflectAPI can read the NAS info.
		assertTrue(new Browser().get("/servlet/SllReflectAPI?METHOD=getNasInfo").body.startsWith("success"));
	}

	/** A VPN client: radius_client (its access path), vpn_info (its CLIENT_INFO), client_use_group. */
	private static void client(int id, int vpnId, String path, String info, int group) throws Exception {
		// Deletes in the reverse of the insert order, so a rerun on the same database starts from
		// the same rows.
		GsbTestServer.update("DELETE FROM client_use_group WHERE client_id = ?", id);
		GsbTestServer.update("DELETE FROM vpn_info WHERE client_id = ?", id);
		GsbTestServer.update("DELETE FROM radius_client WHERE client_id = ?", id);
		GsbTestServer.update("INSERT INTO radius_client (client_id, client_name, ip_address, secret_key, vpn_id, access_path,"
				+ " invalid_flag, regist_date, update_date, update_id, delete_flag) VALUES (?, ?, '127.0.0.1', 'secret', ?, ?,"
				+ " '0', now(), now(), 'test', '0')", id, "test " + id, vpnId, path);
		GsbTestServer.update("INSERT INTO vpn_info (client_id, vpn_id, client_info, regist_date, update_date, update_id,"
				+ " delete_flag) VALUES (?, ?, ?, now(), now(), 'test', '0')", id, vpnId, info);
		GsbTestServer.update("INSERT INTO client_use_group (client_id, group_id) VALUES (?, ?)", id, group);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Comes in as the appliance sends its user, to the login ID page. */
	private static Browser arrive(String access) throws Exception {
		Browser b = new Browser().get("/servlet/sll/" + access + "/");
		// Follows at most 8 redirects. Any status other than 200 after that fails, with the page
		// as the message.
		for (int i = 0; i < 8 && b.status == 302; i++) b.get(b.location);
		assertEquals(b.body, 200, b.status);
		return b;
	}

	private static Browser post(Browser b, String form) throws Exception {
		// Every post carries the REF hidden field of the current page. b holds the answer
		// afterwards, which login() relies on.
		return b.post("/servlet/SeamlessLoginServlet", form + "&REF=" + b.find("name=\"REF\" value=\"([^\"]*)\""));
	}

	/** The login ID and the one-time passwords on the SLL pages; the last answer is the last page. */
	private static Browser login(String access, String extra, String... passwords) throws Exception {
		Browser b = arrive(access);
		// The login ID and the word LOGIN joined by a tab, sent URL-encoded as gsbt01%09LOGIN.
		post(b, "PROC=doChallengeCode&REPORT=" + URLEncoder.encode("gsbt01\tLOGIN", "UTF-8"));
		assertTrue(b.body, b.body.contains("name=\"PASSWORD\""));
		// extra goes onto each form as it is, so it must start with & and already be encoded.
		for (String p : passwords) post(b, "PROC=doPasswordCheck&TYPE=0&PASSWORD=" + p + extra);
		return b;
	}

	/** What a browser does with the form "sllSubmit" of the last page: posts it to the appliance. */
	private static Browser submit(Browser b) throws Exception {
		// DOTALL lets the fields span lines. The lazy group stops at the first </form> after the
		// sllSubmit form.
		Matcher f = Pattern.compile("<form name=\"sllSubmit\" id=\"sllSubmit\" method=\"([^\"]*)\" action=\"([^\"]*)\">(.*?)</form>",
				Pattern.DOTALL).matcher(b.body);
		assertTrue(b.body, f.find());
		StringBuilder form = new StringBuilder();
		// Each field must have its name attribute before its value attribute, as the page writes
		// them.
		Matcher in = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(f.group(3));
		while (in.find()) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(html(in.group(1)), "UTF-8")).append('=')
					.append(URLEncoder.encode(html(in.group(2)), "UTF-8"));
		}
		String action = html(f.group(2));
		// GET sends the fields as a query; any other method posts them.
		return "GET".equalsIgnoreCase(f.group(1)) ? b.get(action + (form.length() > 0 ? "?" + form : "")) : b.post(action, form.toString());
	}

	private static String html(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	@Test
	public void browserPostDeviceGetsTheLoginAfterOneWrongPassword() throws Exception {
		Browser b = login("univ", "", "wrong12");
		assertTrue(b.body, b.body.contains("The password is wrong"));
		post(b, "PROC=doPasswordCheck&TYPE=0&PASSWORD=userpass1");
		assertTrue(b.body, b.body.contains("Login ID: gsbt01") && b.body.contains("onload=\"sllSubmit()\""));
		// the page's script, once per page
		Browser js = b.get("/servlet/JavaScriptServlet/sll.js");
		assertTrue(js.body, js.body.contains("function sllSubmit()"));
		assertTrue(b.get("/servlet/JavaScriptServlet/sll.js").body.startsWith("function init()"));
		b = login("univ", "", "userpass1");
		submit(b);
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("user = gsbt01") && b.body.contains("pass = userpass1"));
		// The VPN process lists on /received what it was sent. The gateway and the browser both
		// reach it there.
		assertTrue(new Browser().get(vpnHttp + "/received").body.contains("form login (POST http/login): user=gsbt01 pass=userpass1"));
	}

	@Test
	public void aventailLogsInAtTheApplianceFromTheGateway() throws Exception {
		Browser b = login("aventail", "&realm=Partners", "userpass1");
		assertTrue(b.body, b.body.contains("id=\"sllSubmit\" method=\"GET\" action=\"" + vpnHttps + "/workplace/\""));
		String got = new Browser().get(vpnHttp + "/received").body;
		assertTrue(got, got.contains("Aventail login (gateway POST /__extraweb__authen): data_0=gsbt01 data_1=userpass1"));
		assertTrue(got, got.contains("realm=Partners"));
		// the browser goes on with the appliance's session cookie the gateway handed it
		submit(b);
		assertTrue(b.body, b.body.contains("Aventail workplace of gsbt01 (realm Partners)"));
		// a realm that is not in CLIENT_INFO is refused by the auth server
		b = login("aventail", "&realm=Nowhere", "userpass1");
		assertTrue(b.body, b.body.contains("Sll realm error"));
	}

	@Test
	public void ciscoAndNsasOpenTheSessionThenTheBrowserPosts() throws Exception {
		Browser b = login("cisco", "", "userpass1");
		submit(b);
		assertTrue(b.body, b.body.contains("username = gsbt01") && b.body.contains("password = userpass1"));
		// with the session the gateway opened at the appliance (its cookie, handed to the browser)
		assertTrue(b.body, b.body.matches("(?s).*webvpnlogin cookie = [0-9a-f]{32}.*"));
		b = login("nsas", "", "userpass1");
		submit(b);
		assertTrue(b.body, b.body.contains("username = gsbt01") && b.body.contains("seccode = userpass1"));
		assertTrue(b.body, b.body.matches("(?s).*secret = [0-9a-f]{32}.*"));
	}

	@Test
	public void userOutsideTheClientGroupsIsRefused() throws Exception {
		Browser b = login("staff", "", "userpass1");
		assertTrue(b.body, b.body.contains("Sll group error") && !b.body.contains("sllSubmit"));
	}

	@Test
	public void onlyTheCertificationPathsStartALogin() throws Exception {
		// An access path with no client row, or a direct call to the servlet, gives 404.
		assertEquals(404, new Browser().get("/servlet/sll/nowhere/").status);
		assertEquals(404, new Browser().get("/servlet/SeamlessLoginServlet").status);
		assertTrue(new Browser().get("/servlet/SllReflectAPI?METHOD=nothing").body.startsWith("java.lang.NoSuchMethodException"));
	}
}
