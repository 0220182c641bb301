package jp.co.caldabex.securitybox.gsb;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import jp.co.caldabex.framework.entity.CachedBean;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bridge's settings, each on a gateway of its own (the gsb war's web.xml, its own class loader,
 * the auth war of GsbTestServer) whose user.properties differs in them: SMXBridgeFilter's enabled
 * (false, or neither true nor false) and schemes (https only: the gateway behind an SSL accelerator
 * that sends X-Forwarded-Proto), SMXBridgeServlet's hashFlg (true: the client sends the hash of the
 * one-time password). The https gateway also lists a second auth server that is down, for the
 * ReflectAPI's primaryStopFlagON / OFF.
 */
public class SmxBridgeSettingsTest {
	private static Server off, https;
	private static String offUrl, httpsUrl;

	@BeforeClass
	public static void start() throws Exception {
		GsbTestServer.start();
		// Rows are made afresh, so this class also works when run alone.
		SmxBridgeJobsTest.rows();
		// Built before nanako.param changes, so this gateway uses the shared auth server.
		off = gateway("off", "enabled=false\nschemes=http,https\n");
		offUrl = url(off);

		// the https gateway's auth servers: the test's one, then one that does not answer
		String shared = System.getProperty("nanako.param");
		// A copy of the param folder whose nanakoapi.props adds MY_SERVER_URL2 at a released port,
		// meant to be an auth server that does not answer.
		Path param = Files.createDirectories(Paths.get("target/smxbridge-param"));
		Files.copy(Paths.get(shared, "nanakosvr.props"), param.resolve("nanakosvr.props"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// ISO-8859-1 maps every byte to one char, so the file comes back unchanged.
		String api = new String(Files.readAllBytes(Paths.get(shared, "nanakoapi.props")), "ISO-8859-1");
		Files.write(param.resolve("nanakoapi.props"), (api + "\nMY_SERVER_URL2=http://localhost:" + freePort()
				+ "/servlet/\n").getBytes("ISO-8859-1"));
		// Restored in finally, so GsbTestServer and the other gateways keep the shared folder.
		System.setProperty("nanako.param", param.toAbsolutePath() + File.separator);
		try {
			https = gateway("https", "enabled=true\nschemes=https\nhashFlg=true\n");
			httpsUrl = url(https);
			// first use of the auth servers while this gateway's param folder is set
			SmxBridgeJobsTest.Client c = new SmxBridgeJobsTest.Client(httpsUrl);
			// This gateway allows only https. The header, through ForwardedRequestCustomizer,
			// makes the request's scheme https.
			assertEquals("0", c.proc("PROC=doStart", "X-Forwarded-Proto", "https").tag("st"));
			assertEquals("0", c.proc("PROC=doChallengeCode&LOGINID=smxbt01&CHANGEPASSWORD=0", "X-Forwarded-Proto",
					"https").tag("st"));
		} finally {
			System.setProperty("nanako.param", shared);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Server s : new Server[] { off, https }) {
			// null when start() failed before that gateway was made.
			if (s != null) s.stop();
		}
	}

	/** A gsb war whose user.properties has these lines in place of the bridge's settings. */
	private static Server gateway(String name, String settings) throws Exception {
		Path dir = Files.createDirectories(Paths.get("target/smxbridge-" + name));
		// The stripped lines are put back from settings, so hashFlg defaults to false unless
		// given.
		settings += settings.contains("hashFlg=") ? "" : "hashFlg=false\n";
		String user = new String(Files.readAllBytes(Paths.get("target/classes/user.properties")), "ISO-8859-1");
		// (?m) removes whole lines of these three keys and leaves blank lines, so the appended
		// settings are the only values.
		user = user.replaceAll("(?m)^(enabled|schemes|hashFlg)=.*$", "");
		Files.write(dir.resolve("user.properties"), (user + "\n" + settings).getBytes("ISO-8859-1"));
		// The folder or jar holding CachedBean, put on the webapp's class path.
		String core = new File(CachedBean.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();

		Server server = new Server(freePort());
		server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
				.addCustomizer(new ForwardedRequestCustomizer());
		WebAppContext webapp = new WebAppContext();
		webapp.setResourceBase("src/main/webapp");
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		webapp.setContextPath("/");
		// The webapp loads from its own class path first, and dir comes first there. Its
		// user.properties therefore wins over the one in target/classes.
		webapp.setParentLoaderPriority(false);
		webapp.setExtraClasspath(dir + ",target/classes," + core);
		// Makes a failed filter init throw from start(), which enabledMustBeTrueOrFalse relies on.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		try {
			server.start();
		} catch (Exception e) {
			// Frees the port and threads of a gateway that did not start.
			server.stop();
			throw e;
		}
		return server;
	}

	private static String url(Server s) {
		return "http://localhost:" + ((org.eclipse.jetty.server.ServerConnector) s.getConnectors()[0]).getLocalPort();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void disabledBridgeAnswers404() throws Exception {
		Browser b = new Browser();
		assertEquals(404, b.get(offUrl + SmxBridgeJobsTest.BRIDGE + "?PROC=doStart").status);
		assertEquals(404, b.get(offUrl + "/smxbridge/servlet/ReflectAPI?METHOD=getDESIGN").status);
		// the rest of the gateway works
		assertTrue(b.get(offUrl + "/servlet/ReflectAPI?METHOD=getDESIGN").body.startsWith("success"));
		// and on the test's gateway (enabled=true, schemes=http,https) the bridge answers
		assertEquals(200, b.get(SmxBridgeJobsTest.BRIDGE + "?PROC=doStart").status);
	}

	@Test
	public void unlistedSchemeAnswers404() throws Exception {
		Browser b = new Browser();
		assertEquals(404, b.get(httpsUrl + SmxBridgeJobsTest.BRIDGE + "?PROC=doStart").status);
		b.get(httpsUrl + SmxBridgeJobsTest.BRIDGE + "?PROC=doStart", "X-Forwarded-Proto", "https");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.endsWith("<smx><st>0</st><msg/></smx>"));
	}

	@Test
	public void enabledMustBeTrueOrFalse() throws Exception {
		try {
			Server s = gateway("bad", "enabled=yes\nschemes=http\n");
			s.stop();
			fail("the war started");
		} catch (Exception e) {
			// SMXBridgeFilter.init refuses the setting
			assertEquals("Abnormal Property", e.getMessage());
		}
	}

	@Test
	public void hashedOneTimePassword() throws Exception {
		SmxBridgeJobsTest.Client c = new SmxBridgeJobsTest.Client(httpsUrl);
		c.proc("PROC=doStart", "X-Forwarded-Proto", "https");
		String sd = c.proc("PROC=doChallengeCode&LOGINID=smxbt01&CHANGEPASSWORD=0", "X-Forwarded-Proto", "https").tag("sd");
		// the password itself is refused as a hash (EM_HASH_RETRY), its hash for the new seed logs in
		c.proc("PROC=doConfirm&HASHPASSWORD=" + SmxBridgeJobsTest.otp(sd, "userpass1"), "X-Forwarded-Proto", "https");
		assertEquals("21", c.tag("st"));
		c.proc("PROC=doConfirm&HASHPASSWORD=" + hash(c.tag("sd"), "userpass1"), "X-Forwarded-Proto", "https");
		assertEquals(c.b.body, "0", c.tag("st"));
	}

	/**
	 * The client's hash (client Util.getHash): the one-time password followed by the seed's digits,
	 * SHA-256 when the middle digit is even, else SHA-1, in lower-case hex.
	 */
	static String hash(String sd, String password) throws Exception {
		// For example, with seed "123" the middle digit is 2, so the algorithm is SHA-256 over
		// "userpass1123"; the last digit 3 is odd, so the case is kept.
		String alg = (sd.charAt(sd.length() / 2) - '0') % 2 == 0 ? "SHA-256" : "SHA-1";
		StringBuilder hex = new StringBuilder();
		for (byte x : MessageDigest.getInstance(alg).digest((SmxBridgeJobsTest.otp(sd, password) + sd).getBytes("US-ASCII"))) {
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}

	@Test
	public void primaryStopFlagMovesToTheNextAuthServer() throws Exception {
		String reflect = httpsUrl + "/smxbridge/servlet/ReflectAPI?METHOD=";
		SmxBridgeJobsTest.Client c = new SmxBridgeJobsTest.Client(httpsUrl);
		// ON sends the bridge to the second auth server, which does not answer, giving 70. OFF at
		// the end restores it for hashedOneTimePassword, whatever order the tests run in.
		assertTrue(c.b.get(reflect + "primaryStopFlagON", "X-Forwarded-Proto", "https").body.startsWith("success"));
		c.proc("PROC=doStart", "X-Forwarded-Proto", "https");
		c.proc("PROC=doChallengeCode&LOGINID=smxbt01&CHANGEPASSWORD=0", "X-Forwarded-Proto", "https");
		assertEquals("70", c.tag("st"));
		assertEquals("The authentication server could not be reached.", c.tag("msg"));
		assertTrue(c.b.get(reflect + "primaryStopFlagOFF", "X-Forwarded-Proto", "https").body.startsWith("success"));
		c.proc("PROC=doStart", "X-Forwarded-Proto", "https");
		c.proc("PROC=doChallengeCode&LOGINID=smxbt01&CHANGEPASSWORD=0", "X-Forwarded-Proto", "https");
		assertEquals(c.b.body, "0", c.tag("st"));
	}
}
