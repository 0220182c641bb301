package jp.co.caldabex.securitybox.gsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.caldabex.util.Utilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway's SAML identity provider (SPServlet at the filter's SPAuthPath) through its web.xml:
 * a browser opens an SP path (/sp/<access_path>), logs in with the matrix, gets the finish page and
 * the SAMLResponse script, and posts the signed response to the SP stand-in
 * (stubs/saml-sp/SamlSp.java, its own process), which verifies it with the IdP certificate. The SP
 * rows (sp_info 91..93, sp_federation, sp_grp_permit) go in here and reach the gateway through the
 * auth server when ReflectAPI METHOD=getSP reloads them, as the admin console does.
 */
public class SamlLoginTest {
	static String sp;   // http://localhost:port/ of the SP stand-in

	@BeforeClass
	public static void start() throws Exception {
		GsbTestServer.start();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the certificate the build made beside the keystore (gsb/pom.xml, saml-keystore)
		String cert = Paths.get(Utilities.getUserProperty("saml.keystore")).resolveSibling("idp.crt").toString();
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/saml-sp/SamlSp.java", Integer.toString(port), cert);
		pb.directory(new File(".."));
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> p.destroy()));
		final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = out.readLine()) != null && !line.startsWith("SAML SP stand-in");) {
			System.out.println(line);
		}
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
		sp = "http://localhost:" + port + "/";

		byte[] metadata = new Browser().get(sp + "metadata").body.getBytes("UTF-8");
		for (String t : new String[] { "sp_federation", "sp_grp_permit", "sp_vgrp_permit", "sp_info" }) {
			GsbTestServer.update("DELETE FROM " + t + " WHERE sp_id IN (91, 92, 93)");
		}
		// 91: open to every group, gsbt01 federated; 92: no federation row; 93: group 2 only
		for (int id = 91; id <= 93; id++) {
			GsbTestServer.update("INSERT INTO sp_info (sp_id, sp_name, sp_kind, access_path, sp_summary, sp_metadata,"
					+ " sp_metadata_regist_date, sp_metadata_filename, saml_assertion_term, invalid_flag)"
					+ " VALUES (?, 'test', 1, ?, ?, ?, now(), 'metadata.xml', 5, '0')",
					id, "/tsp" + id + "/", "Attribute:Role=staff,Dept=sales", metadata);
		}
		GsbTestServer.update("INSERT INTO sp_federation (sp_federation_no, sp_id, user_id, group_id, federation_type,"
				+ " federation_value) VALUES (91, 91, 'gsbt01', 100, '0', 'gsbt01@example.com')");
		GsbTestServer.update("INSERT INTO sp_federation (sp_federation_no, sp_id, user_id, group_id, federation_type,"
				+ " federation_value) VALUES (93, 93, 'gsbt01', 100, '0', 'gsbt01@example.com')");
		GsbTestServer.update("INSERT INTO sp_grp_permit (sp_id, group_id) VALUES (93, 2)");
		assertTrue(new Browser().get("/servlet/ReflectAPI?METHOD=getSP").body.startsWith("success"));
	}

	/** The test's SP rows go again (their metadata names the stand-in's port of this run). */
	@AfterClass
	public static void rowsOut() throws Exception {
		for (String t : new String[] { "sp_federation", "sp_grp_permit", "sp_vgrp_permit", "sp_info" }) {
			GsbTestServer.update("DELETE FROM " + t + " WHERE sp_id IN (91, 92, 93)");
		}
	}

	/** Posts one login step to SPServlet with the page's REF. */
	static Browser report(Browser b, String proc, String report) throws Exception {
		return b.post("/servlet/SPServlet", "PROC=" + proc + "&REPORT=" + URLEncoder.encode(report, "UTF-8")
				+ "&REF=" + b.find("name=\"REF\" value=\"([^\"]*)\""));
	}

	/** Opens the SP path and follows the gateway to its login page. */
	static Browser open(String path) throws Exception {
		Browser b = new Browser().get(path);
		assertEquals(302, b.status);
		// the login page of SPServlet, on the gateway's own port (the first answer has no cookie
		// back yet, so the session id is in the URL too)
		assertTrue(b.location, b.location.startsWith(GsbTestServer.gsb + "/servlet/SPServlet")
				&& b.location.contains("?PROC=doLoginID&EDITION=Hybrid"));
		// the cookie carries the session from here on; the URL's ;jsessionid= is left out (under
		// Jetty getRequestURI keeps it, and the filter would not know the path: reported)
		b.get(b.location.replaceFirst(";jsessionid=[^?]*", ""));
		b.get(b.location);
		assertEquals(200, b.status);
		return b;
	}

	/** The fields of the script that SPServlet answers to PROC=doSAMLResponse. */
	static Map<String, String> samlScript(Browser b) throws Exception {
		b.post("/servlet/SPServlet", "PROC=doSAMLResponse");
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String k : new String[] { "sploginurl", "samlparamname", "samlvalue" }) {
			String v = b.find("\"" + k + "\" : \"([^\"]*)\"");
			if (v != null) m.put(k, v);
		}
		return m;
	}

	@Test
	public void samlLoginReachesTheServiceProviderSigned() throws Exception {
		Browser b = open("/sp/tsp91/");
		report(b, "doChallengeCode", "gsbt01\tLOGIN");
		report(b, "doPasswordCheck", "userpass1\tfalse");
		// the finish page: the Next button runs client/SPScript.js
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("/client/SPScript.js") && b.body.contains("loadSAML()"));
		assertEquals(200, new Browser().get("/client/SPScript.js").status);

		Map<String, String> s = samlScript(b);
		assertEquals(sp + "acs", s.get("sploginurl"));
		assertEquals("SAMLResponse", s.get("samlparamname"));
		long before = System.currentTimeMillis();
		Browser acs = new Browser().post(sp + "acs", "SAMLResponse=" + URLEncoder.encode(s.get("samlvalue"), "UTF-8"));
		assertEquals(acs.body, 200, acs.status);
		Map<String, String> got = last();
		assertEquals("true", got.get("verified"));
		assertEquals("gsbt01@example.com", got.get("nameId"));
		assertEquals("gsbt01@example.com", got.get("attr.FederationID"));
		assertEquals("staff", got.get("attr.Role"));
		assertEquals("sales", got.get("attr.Dept"));
		// the window: the SP's term of 5 minutes from the login, in UTC
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SX");
		long nb = f.parse(got.get("notBefore")).getTime();
		assertEquals(5 * 60 * 1000L, f.parse(got.get("notOnOrAfter")).getTime() - nb);
		assertTrue(got.get("notBefore"), got.get("notBefore").endsWith("Z") && Math.abs(before - nb) < 120000L);

		// one response per login: a second request gets the NG script
		assertNull(samlScript(b).get("samlvalue"));
		assertTrue(b.body, b.body.contains("tagObj.innerHTML"));
		// the response changed on its way fails at the SP
		String tampered = new String(java.util.Base64.getDecoder().decode(s.get("samlvalue")), "EUC-JP")
				.replace(">gsbt01@example.com<", ">admin@example.com<");
		acs = new Browser().post(sp + "acs", "SAMLResponse=" + URLEncoder.encode(
				java.util.Base64.getEncoder().encodeToString(tampered.getBytes("EUC-JP")), "UTF-8"));
		assertEquals(403, acs.status);
		assertEquals("false", last().get("verified"));
	}

	@Test
	public void noFederationRowOrNoPermissionGetsNoResponse() throws Exception {
		// no sp_federation row for the user: the finish page offers the SP, the response fails
		Browser b = open("/sp/tsp92/");
		report(b, "doChallengeCode", "gsbt01\tLOGIN");
		report(b, "doPasswordCheck", "userpass1\tfalse");
		assertTrue(b.body.contains("loadSAML()"));
		Map<String, String> s = samlScript(b);
		assertNull(s.get("samlvalue"));
		assertTrue(b.body, b.body.contains("There is no SAML assertion."));

		// the SP is for group 2 only: no Next button, the NG message
		b = open("/sp/tsp93/");
		report(b, "doChallengeCode", "gsbt01\tLOGIN");
		report(b, "doPasswordCheck", "userpass1\tfalse");
		assertEquals(200, b.status);
		assertFalse(b.body, b.body.contains("loadSAML()"));
		assertTrue(b.body, b.body.contains("Login to the service provider failed."));

		// an SP path with no sp_info row: 404
		assertEquals(404, new Browser().get("/sp/tsp99/").status);
	}

	@Test
	public void finishWithoutThePasswordIsRefused() throws Exception {
		Browser b = open("/sp/tsp91/");
		report(b, "doChallengeCode", "gsbt01\tLOGIN");
		// straight to doFinish with the matrix page's REF, no password
		b.post("/servlet/SPServlet", "PROC=doFinish&REF=" + b.find("name=\"REF\" value=\"([^\"]*)\""));
		assertFalse(b.body, b.body.contains("loadSAML()"));
		assertNull(samlScript(b).get("samlvalue"));
	}

	/** What the SP stand-in took from the last response it received. */
	static Map<String, String> last() throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : new Browser().get(sp + "last").body.split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) m.put(line.substring(0, i), line.substring(i + 1));
		}
		assertNotNull(m.get("verified"));
		return m;
	}
}
