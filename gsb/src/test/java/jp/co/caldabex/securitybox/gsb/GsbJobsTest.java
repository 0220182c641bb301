package jp.co.caldabex.securitybox.gsb;

import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import jp.co.caldabex.nanako.client.Message;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway's jobs through its web.xml: login with the matrix, relay to the backend stand-in,
 * Basic and form single sign-on, the filter's rules (no ACL row, free contents, permission,
 * unfiltered paths, header rewriting), the pattern change, ReflectAPI, AccessCheck, SessionCheck.
 */
public class GsbJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		GsbTestServer.start();
	}

	@Test
	public void loginWithWrongThenRightPasswordReachesBackend() throws Exception {
		Browser b = new Browser();
		b.get("/tapp/");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.contains("/servlet/GsbServlet") && b.location.contains("EDITION=Hybrid"));
		b.login("gsbt01", "wrong12");
		assertTrue(b.body.contains("The password is wrong"));
		b.report("doPasswordCheck", "userpass1\tfalse");
		assertEquals(302, b.status);
		assertEquals(GsbTestServer.gsb + "/tapp/", b.location);
		b.get("/tapp/");
		assertEquals(200, b.status);
		assertTrue(b.body.contains("Backend page"));
		// header rewriting: the gateway's Via is added, its own session cookie is not relayed
		assertTrue(b.body.contains("Via: 1.1 SecureMatrix"));
		assertFalse(b.body.contains("JSESSIONID"));
		// a backend redirect to its own URL comes back as the gateway's virtual path
		b.get("/tapp/redirect");
		assertEquals(GsbTestServer.gsb + "/tapp/", b.location);
	}

	@Test
	public void basicSsoReplaysOnSecondVisit() throws Exception {
		Browser b = new Browser().login("gsbt01", "userpass1");
		assertEquals(401, b.get("/tapp/basic/").status);
		b.get("/tapp/basic/", "Authorization", "Basic c3NvMDE6c3NvcGFzczE=");   // sso01:ssopass1
		assertTrue(b.body.contains("hello sso01"));
		Browser second = new Browser().login("gsbt01", "userpass1");
		second.get("/tapp/basic/");
		assertEquals(200, second.status);
		assertTrue(second.body.contains("hello sso01"));
	}

	@Test
	public void formSsoReplaysOnSecondVisit() throws Exception {
		Browser b = new Browser().login("gsbt01", "userpass1");
		b.get("/tapp/form/login");
		b.post("/tapp/form/auth", "user=sso01&pass=ssopass1");
		assertEquals(GsbTestServer.gsb + "/tapp/form/home", b.location);
		Browser second = new Browser().login("gsbt01", "userpass1");
		second.get("/tapp/form/login");
		assertTrue(second.location, second.location.contains("/tapp/form/auth?SMX_SSO=912"));
		second.get(second.location);
		assertEquals(GsbTestServer.gsb + "/tapp/form/home", second.location);
		assertTrue(second.get("/tapp/form/home").body.contains("welcome sso01"));
	}

	@Test
	public void filterRules() throws Exception {
		Browser b = new Browser();
		assertEquals(404, b.get("/no-acl/").status);
		assertTrue(b.get("/tfree/").body.contains("Contents that need no login"));
		// a request that already passed a gateway (Via names SecureMatrix) is refused
		assertEquals(404, new Browser().get("/tfree/", "Via", "1.1 SecureMatrix").status);
		// NF_FILE paths pass untouched: no session is made for them
		Browser nf = new Browser().get("/client/GsbScript.js");
		assertEquals(200, nf.status);
		assertFalse(nf.cookies.containsKey("JSESSIONID"));
		// level 1 but only group 2: the logged-in user of group 100 is refused
		Browser u = new Browser().login("gsbt01", "userpass1");
		u.get("/tgrp/");
		assertTrue(u.body.contains("no access"));
	}

	@Test
	public void patternChangeThroughLoginPages() throws Exception {
		GsbTestServer.rows();
		Browser b = new Browser();
		b.get("/tapp/");
		b.get("/servlet/GsbServlet?PROC=doLoginID&EDITION=Hybrid&DESIGN=0&APPLET=true&SCRIPT=true");
		b.get("/servlet/GsbServlet?SN=1");
		b.report("doChallengeCode", "gsbt01\tCHANGE");
		b.report("doPasswordCheck", "userpass1\tfalse");
		b.report("doPatternChallenge", "gsbt01\t4");
		b.report("doPutPassword", "newpass12\tnewpass12");
		assertTrue(b.body.contains("Store the new pattern?"));
		b.report("doFixPassword", "OK");
		assertEquals(302, new Browser().login("gsbt01", "newpass12").status);
		assertTrue(new Browser().login("gsbt01", "userpass1").body.contains("The password is wrong"));
		GsbTestServer.rows();
	}

	@Test
	public void reflectApiReloadsAcl() throws Exception {
		GsbTestServer.update("DELETE FROM access_ctl WHERE acl_no = 914");
		assertEquals(404, new Browser().get("/tnew/").status);
		GsbTestServer.acl(914, "/tnew/", "http://localhost:" + GsbTestServer.backendPort + "/app/free/", 0);
		Browser api = new Browser().get("/servlet/ReflectAPI?METHOD=getACL");
		assertTrue(api.body.startsWith("success"));
		assertEquals(200, new Browser().get("/tnew/").status);
		assertTrue(new Browser().get("/servlet/ReflectAPI?METHOD=nothing").body.startsWith("java.lang.NoSuchMethodException"));
	}

	@Test
	public void accessCheckAndSessionCheckAnswer() throws Exception {
		assertTrue(new Browser().get("/servlet/AccessCheck?TYPE=TEXT").body.endsWith("[req/s]"));
		Browser img = new Browser().get("/servlet/AccessCheck?TYPE=IMAGE");
		assertEquals("image/gif", img.headers.get("Content-Type").get(0));
		// SessionCheck answers only over https
		assertEquals(404, new Browser().get("/servlet/SessionCheck").status);
	}

	@Test
	public void webTokenShortcutStartsTokenLogin() throws Exception {
		Browser b = new Browser().get("/token/");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.contains("/servlet/WebTokenServlet") && b.location.contains("PROC=doLoginID"));
		b.get(b.get(b.location).location);
		assertTrue(b.body, b.body.contains("Show token"));
		b.post("/servlet/WebTokenServlet", "PROC=doChallengeCode&REPORT=gsbt01%09TOKEN&REF=" + b.find("name=\"REF\" value=\"([^\"]*)\""));
		assertTrue(b.body, b.body.contains("imgStr[0] = \"") && b.body.contains("Show the token again"));
		// the password read off the token's matrix, posted by the RADIUS front end to the auth server
		b.post("http://localhost:" + GsbTestServer.authPort + "/servlet/TokenConfirmation", "alias=gsbt01&hash=userpass1&cip=127.0.0.1");
		assertTrue(b.body, b.body.startsWith("ST=0"));
	}

	/** The login servlet sets the JVM's default locale per request: a DoCoMo handset's after a PC's is Japanese. */
	@Test
	public void docomoRequestAfterPcRequestRunsInJapanese() throws Exception {
		Locale before = Locale.getDefault();
		try {
			new Browser().get("/servlet/GsbServlet?SN=1");
			assertEquals(Locale.ENGLISH, Locale.getDefault());
			new Browser().get("/servlet/GsbServlet?SN=1", "User-Agent", "DoCoMo/2.0 P903i(c100;TB;W24H12)");
			assertEquals(Locale.JAPANESE, Locale.getDefault());
		} finally {
			Locale.setDefault(before);
		}
	}

	/** The login applet (EDITION=FullApplet) shows the texts of the codes it gets, with the tries left. */
	@Test
	public void appletGetsMessageTexts() throws Exception {
		Browser b = new Browser();
		b.get("/tapp/");
		b.get("/servlet/GsbServlet?PROC=doLoginID&EDITION=FullApplet&APPLET=true&SCRIPT=true");
		b.get("/servlet/GsbServlet?SN=1");
		Message m = applet(b, "doChallengeCode", b.find("name=\"reference\" value=\"([^\"]*)\""), "gsbt01\tLOGIN");
		assertTrue(m.getResult());
		m = applet(b, "doPasswordCheck", m.getReferenceNo(), "wrongpw1\tfalse");
		assertTrue(m.getEmsg(), m.getEmsg().matches("The password is wrong\\. Tries left: \\d+\\."));
	}

	/** Posts as NanakoApplet.spkMsg does, with the page's cookies, and reads the serialised answer. */
	private static Message applet(Browser b, String proc, String ref, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GsbTestServer.gsb + "/servlet/GsbServlet?PROC=" + proc + "&REF=" + ref).openConnection();
		c.setRequestProperty("Content-type", "application/octet-stream");
		c.setRequestProperty("User-Agent", Browser.PC);
		c.setRequestProperty("Cookie", String.join("; ", b.cookies.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList()));
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(data.getBytes("UTF-8"));
		}
		try (ObjectInputStream in = new ObjectInputStream(c.getInputStream())) {
			return (Message) in.readObject();
		}
	}
}
