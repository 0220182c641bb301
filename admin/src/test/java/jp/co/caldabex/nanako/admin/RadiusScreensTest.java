/*
 * Drives the console's RADIUS client, attribute and VPN device screens through one logged-in
 * AdminWar.Browser. It checks the results in the PostgreSQL tables, in the sandbox clients.conf
 * and in the answers of the embedded auth server. The @BeforeClass hook starts the war, removes
 * leftovers, points the loaded AUTH_URL at the war's own servlets and logs in once; the browser b
 * and its token cred are then shared by every test and helper. The helpers client and attribute
 * post the entry forms, sql and one run statements on their own connections, and auth posts a form
 * and returns the answer lines. cleanUp puts AUTH_URL back and deletes every radtest client and
 * user.
 */
package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.caldabex.util.Utilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RADIUS screens of the console: RADIUS clients (clients.conf of the RADIUS server rewritten by
 * the stub commands in the sandbox), the settings of a client that is a VPN device, and the RADIUS attributes
 * the auth server returns to the RADIUS front end (TokenConfirmation) after the console had it reload its
 * RADIUS clients (RefreshAPIServer refreshRC; AUTH_URL names the embedded auth server here).
 */
public class RadiusScreensTest {

	/**
	 * Every client made here has a name starting with radtest, the LIKE pattern cleanUp deletes
	 * by; the tests add the suffixes r and v to keep their clients apart.
	 */
	private static final String NAME = "radtest";
	/**
	 * TokenConfirmation sends this address as cip and expects this client's attributes back, so
	 * the address ties the login to the client.
	 */
	private static final String IP = "192.0.2.10";
	private static final String USER = "radtest01";
	/** userpass1 as db/seed.sql stores it (the DES key of the seed) */
	private static final String USERPASS1 = "3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230";

	private static AdminWar.Browser b;
	/**
	 * CRED token read from the login page and sent with every handler call.
	 */
	private static String cred;
	/**
	 * AUTH_URL as loaded before start changed it; it is null until then, so the first cleanUp call
	 * leaves the property alone.
	 */
	private static String oldAuthUrl;

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// Removes rows from an earlier run before anything is added; oldAuthUrl is still null
		// here, so only the deletes run.
		cleanUp();
		Properties p = userProperties();
		oldAuthUrl = p.getProperty("AUTH_URL");
		// Changes the Properties object Utilities holds, so the console sends its auth requests to
		// the servlets of this same war.
		p.setProperty("AUTH_URL", AdminWar.url("/servlet/"));
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		cred = b.field("CRED");
		// The page text is the failure message, so a failed login shows what came back.
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		if (oldAuthUrl != null) {
			userProperties().setProperty("AUTH_URL", oldAuthUrl);
		}
		// Subquery shared by the first three deletes; the dependent rows go before the
		// radius_client rows, because once those are gone the subquery finds no ids.
		String ids = "(SELECT client_id FROM radius_client WHERE client_name LIKE 'radtest%')";
		sql("DELETE FROM radius_attribute WHERE client_id IN " + ids);
		sql("DELETE FROM vpn_info WHERE client_id IN " + ids);
		sql("DELETE FROM client_use_group WHERE client_id IN " + ids);
		sql("DELETE FROM radius_client WHERE client_name LIKE 'radtest%'");
		// The token test's user; newUser fills the same four tables.
		for (String t : new String[] { "alias", "lock_info", "user_info", "usermaster" }) {
			sql("DELETE FROM " + t + " WHERE user_id = ?", USER);
		}
		sql("DELETE FROM ctrantbl WHERE loginid = ?", USER);
	}

	@Test
	public void clientWithAttributesReachesTheAuthServer() throws Exception {
		// Each step asserts on b.last, the page the previous handler call returned.
		assertTrue(b.handler("RadiusClientList", cred), b.last.contains("id=\"new\""));
		assertTrue(b.handler("RadiusClientInput", cred, "OPERATION", "insert"), b.last.contains("name=\"IP_ADDRESS\""));
		// An octet over 255 is refused with RCL013 and adds nothing.
		client("insert", null, NAME, "192.0.2.300", "0");
		assertTrue(b.last, b.last.contains(">RCL013<"));
		// The valid add rewrites clients.conf through the sandbox commands and the page shows no
		// refresh error list.
		client("insert", null, NAME, IP, "0");
		assertTrue(b.last, b.last.contains("The RADIUS client has been added.") && b.last.contains("has been rewritten"));
		assertFalse(b.last, b.last.contains("REFRESH_ERR_LIST"));
		// delete_flag '0' picks the live row, since deletes here only flag rows.
		String id = one("SELECT client_id::text FROM radius_client WHERE client_name = ? AND delete_flag = '0'", NAME);
		Path conf = sandbox().resolve("auth1/raddb/clients.conf");
		// The rewritten block starts with the address and holds the secret in the file's tab
		// layout.
		assertTrue(new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).contains("client " + IP + " {\n\tsecret\t\t= sec-ret_1"));

		assertTrue(b.handler("RadiusAttributeList", cred, "CLIENT_ID", id), b.last.contains("id=\"new\""));
		assertTrue(b.handler("RadiusAttributeInput", cred, "OPERATION", "insert", "CLIENT_ID", id), b.last.contains(">Mail address<"));
		// Filter-Id mapped to MAIL takes its value from the user's mail address; the later Class
		// attribute with INPUT sends its fixed text.
		attribute("insert", id, "0", "mail", "Filter-Id", "MAIL", "");
		assertTrue(b.last, b.last.contains("The RADIUS attribute has been added."));
		attribute("insert", id, "0", "class", "Class", "INPUT", "vpn-users");
		assertTrue(b.handler("RadiusAttributeList", cred, "CLIENT_ID", id), b.last.contains(">Filter-Id<") && b.last.contains("vpn-users"));

		// a login through this RADIUS client gets the attributes back
		newUser(USER, "radtest01@example.test");
		// The challenge is asked first, as a login does, and must answer status 0 once auth has
		// stripped the ST= prefix.
		assertEquals("0", auth("ChallengeServer", "alias=" + USER + "&from=GSB&fdom=&authMethod=&matrixGenMode=").get(0));
		// hash=userpass1 matches the password image newUser copies from user01; cip picks the
		// RADIUS client by its address.
		List<String> token = auth("TokenConfirmation", "alias=" + USER + "&hash=userpass1&cip=" + IP);
		assertEquals(token.toString(), "0", token.get(0));
		assertTrue(token.toString(), token.contains("AT=Filter-Id=radtest01@example.test") && token.contains("AT=Class=vpn-users"));

		// Deleting the client rewrites clients.conf without its block and flags its attributes; a
		// min(delete_flag) of 1 means no attribute row was left at 0.
		client("delete", id, null, null, null);
		assertTrue(b.last, b.last.contains("The RADIUS client has been deleted."));
		assertFalse(new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).contains("client " + IP + " "));
		assertEquals("1", one("SELECT min(delete_flag) FROM radius_attribute WHERE client_id = ?::int", id));
	}

	@Test
	public void clientAndAttributeRules() throws Exception {
		// A leading zero, the broadcast address, three parts and a non-digit part are each refused
		// with RCL013.
		for (String ip : new String[] { "10.0.0.01", "255.255.255.255", "10.0.0", "10.0.0.a" }) {
			client("insert", null, NAME + "r", ip, "0");
			assertTrue(ip + b.last, b.last.contains(">RCL013<"));
		}
		// A name with a space and a secret with a space and "!" give both RCL016 and RCL015 on one
		// page.
		b.handler("RadiusClientInputEntry", cred, "OPERATION", "insert", "CLIENT_NAME", "rad test", "IP_ADDRESS", "192.0.2.11",
				"SECRET_KEY", "bad secret!", "VPN_ID", "0");
		assertTrue(b.last, b.last.contains(">RCL016<") && b.last.contains(">RCL015<"));
		// The first add succeeds; the second, with the same name and another address, is refused
		// with RCL017, so one finds a single live row.
		client("insert", null, NAME + "r", "192.0.2.11", "0");
		client("insert", null, NAME + "r", "192.0.2.12", "0");
		assertTrue(b.last, b.last.contains(">RCL017<"));
		String id = one("SELECT client_id::text FROM radius_client WHERE client_name = ? AND delete_flag = '0'", NAME + "r");
		// A blank name, an empty key and INPUT with empty input text each give their own message.
		b.handler("RadiusAttributeEntry", cred, "OPERATION", "insert", "CLIENT_ID", id, "ATTRIBUTE_ID", "0", "ATTRIBUTE_NAME", " ",
				"ATTRIBUTE_KEY", "", "MAP_VALUE", "INPUT", "MAP_VALUE_INPUT", "");
		assertTrue(b.last, b.last.contains(">RCA001<") && b.last.contains(">RCA002<") && b.last.contains(">RCA004<"));
		// an update of an attribute (ATTRIBUTE_ID is an integer column)
		attribute("insert", id, "0", "a", "Class", "USERID", "");
		// The client has one attribute at this point, so one returns its id.
		String attr = one("SELECT attribute_id::text FROM radius_attribute WHERE client_id = ?::int", id);
		// Switching the mapping from USERID to INPUT with the text fixed is stored in
		// map_value_input.
		attribute("update", id, attr, "a", "Class", "INPUT", "fixed");
		assertTrue(b.last, b.last.contains("The RADIUS attribute has been updated."));
		assertEquals("fixed", one("SELECT map_value_input FROM radius_attribute WHERE attribute_id = ?::int", attr));
	}

	@Test
	public void vpnDeviceSettings() throws Exception {
		// This client is added with VPN_ID 15, and the list is then expected to show a property
		// link for it.
		client("insert", null, NAME + "v", "192.0.2.13", "15");
		String id = one("SELECT client_id::text FROM radius_client WHERE client_name = ? AND delete_flag = '0'", NAME + "v");
		assertTrue(b.handler("RadiusClientList", cred), b.last.contains("HANDLER=RadiusClientInputProperty&amp;CRED=" + cred + "&amp;CLIENT_ID=" + id));
		b.handler("RadiusClientInputProperty", cred, "CLIENT_ID", id);
		// With no device settings yet, the form offers the group box GROUP_ID100 and the operation
		// insert.
		assertTrue(b.last, b.last.contains("name=\"GROUP_ID100\"") && b.last.contains("value=\"insert\""));
		// A path without leading and trailing slashes and no group chosen give RCL022 and RCL001.
		b.handler("RadiusClientInputPropertyEntry", cred, "OPERATION", "insert", "CLIENT_ID", id, "ACCESS_PATH", "sll/radtest",
				"CLIENT_INFO", "");
		assertTrue(b.last, b.last.contains(">RCL022<") && b.last.contains(">RCL001<"));
		// With /sll/radtest/, group 100 and the client info, the save writes radius_client,
		// client_use_group and vpn_info; reopening the screen then turns the form to update.
		b.handler("RadiusClientInputPropertyEntry", cred, "OPERATION", "insert", "CLIENT_ID", id, "ACCESS_PATH", "/sll/radtest/",
				"GROUP_ID100", "100", "CLIENT_INFO", "sll.form.action.base=http://localhost:9/");
		assertTrue(b.last, b.last.contains("The device settings have been saved."));
		assertEquals("/sll/radtest/", one("SELECT access_path FROM radius_client WHERE client_id = ?::int", id));
		assertEquals("100", one("SELECT group_id::text FROM client_use_group WHERE client_id = ?::int", id));
		assertEquals("sll.form.action.base=http://localhost:9/", one("SELECT client_info FROM vpn_info WHERE client_id = ?::int", id));
		assertTrue(b.handler("RadiusClientInputProperty", cred, "CLIENT_ID", id), b.last.contains("value=\"update\""));
	}

	/**
	 * A delete sends only the id; an add or update sends every field with the fixed secret
	 * sec-ret_1 that the clients.conf check looks for.
	 */
	private static void client(String op, String id, String name, String ip, String vpnId) throws Exception {
		if ("delete".equals(op)) {
			b.handler("RadiusClientInputEntry", cred, "OPERATION", op, "CLIENT_ID", id);
		} else {
			b.handler("RadiusClientInputEntry", cred, "OPERATION", op, "CLIENT_NAME", name, "IP_ADDRESS", ip, "SECRET_KEY", "sec-ret_1",
					"VPN_ID", vpnId);
		}
	}

	/**
	 * id goes as ATTRIBUTE_ID: 0 for an insert, the stored id for an update.
	 */
	private static void attribute(String op, String clientId, String id, String name, String key, String map, String input)
			throws Exception {
		b.handler("RadiusAttributeEntry", cred, "OPERATION", op, "CLIENT_ID", clientId, "ATTRIBUTE_ID", id, "ATTRIBUTE_NAME", name,
				"ATTRIBUTE_KEY", key, "MAP_VALUE", map, "MAP_VALUE_INPUT", input);
	}

	/** The console's loaded user.properties (Utilities reads them once). */
	private static Properties userProperties() throws Exception {
		// Reading one property first makes Utilities load the file, so the field is filled before
		// reflection reads it.
		Utilities.getUserProperty("AUTH_URL");
		Field f = Utilities.class.getDeclaredField("userProperties");
		f.setAccessible(true);
		// The returned object is the one the static field refers to, so setProperty on it changes
		// what the console reads afterwards.
		return (Properties) f.get(null);
	}

	static Path sandbox() throws Exception {
		// ADMIN_SANDBOX may be relative; it is resolved against the working directory.
		return Paths.get(Utilities.getUserProperty("ADMIN_SANDBOX")).toAbsolutePath();
	}

	/** A post to a servlet of the embedded auth server: its answer lines (ST=... first). */
	static List<String> auth(String servlet, String form) throws Exception {
		return auth(servlet, form, null);
	}

	static List<String> auth(String servlet, String form, String userAgent) throws Exception {
		// Posts to the same war's servlets, the address start gave AUTH_URL.
		HttpURLConnection c = (HttpURLConnection) new URL(AdminWar.url("/servlet/" + servlet)).openConnection();
		c.setDoOutput(true);
		if (userAgent != null) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		try (OutputStream out = c.getOutputStream()) {
			// The form string is written as given; no URL encoding is applied here.
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		List<String> lines = new ArrayList<String>();
		// Answers are decoded as EUC-JP.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "EUC-JP"))) {
			for (String line; (line = in.readLine()) != null;) {
				lines.add(line);
			}
		}
		// Strips the ST= prefix of the first line, so ST=0 becomes 0 and get(0) is the status.
		if (!lines.isEmpty() && lines.get(0).startsWith("ST=")) {
			lines.set(0, lines.get(0).substring(3));
		}
		return lines;
	}

	/** A user like the seeded user01 (fixed password userpass1, group 100), with its own mail address. */
	static void newUser(String id, String mail) throws Exception {
		// Removes any earlier copy of the user first, so the inserts do not clash.
		for (String t : new String[] { "alias", "lock_info", "user_info", "usermaster" }) {
			sql("DELETE FROM " + t + " WHERE user_id = ?", id);
		}
		sql("DELETE FROM win_account WHERE login_id = ?", id);
		sql("DELETE FROM ctrantbl WHERE loginid = ?", id);
		for (String t : new String[] { "usermaster", "user_info", "lock_info", "alias" }) {
			// alias also gets its own login_id, the stored userpass1 image, an attack count of
			// zero and a far valid term; lock_info is written with attack_lock '0'.
			String extra = t.equals("alias") ? ", 'login_id', ?::text, 'image', '" + USERPASS1 + "', 'attack_count', 0, 'pw_change', '0', 'valid_term', '2099-12-31 23:59:59.999'"
					: t.equals("lock_info") ? ", 'attack_lock', '0'" : "";
			// alias takes two parameters, user_id and login_id, both the new id;
			// newUser("radtest01", ...) gives the login radtest01.
			Object[] args = t.equals("alias") ? new Object[] { id, id } : new Object[] { id };
			// Each row is user01's row turned to jsonb, merged with the overrides and turned back
			// into a row of the same table, so every other column is copied.
			sql("INSERT INTO " + t + " SELECT (jsonb_populate_record(null::" + t + ", to_jsonb(x) || jsonb_build_object('user_id', ?::text"
					+ extra + "))).* FROM " + t + " x WHERE user_id = 'user01'", args);
		}
		// Set last, since the copy took user01's mail.
		sql("UPDATE usermaster SET mail = ? WHERE user_id = ?", mail, id);
	}

	static void sql(String sql, Object... params) throws Exception {
		// Each call opens its own connection; under JDBC's default auto-commit the change is
		// visible to the console at once.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	static String one(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// First column of the first row, or null when the query finds nothing.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanako", "nanako", "nanako");
	}
}
