package jp.co.caldabex.securitybox.gsb;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML login bridge (smxbridge) as an outside client program uses it, through the gateway's
 * web.xml (GsbTestServer: the gsb war and the auth war embedded): PROC=doStart, doChallengeCode,
 * doConfirm, doPutPassword, doFixPassword on /smxbridge/servlet/SMXBridgeServlet, the news of the
 * login, and the bridge's ReflectAPI. Users smxbt01..03 (password userpass1, copies of the seeded
 * user01) are in group 190, whose news the bridge shows.
 */
public class SmxBridgeJobsTest {
	static final String BRIDGE = "/smxbridge/servlet/SMXBridgeServlet";
	/**
	 * Written into the news row and expected back verbatim in <nmsg>.
	 */
	static final String NEWS_TEXT = "Maintenance on Sunday 02:00-04:00.";

	@BeforeClass
	public static void start() throws Exception {
		GsbTestServer.start();
		rows();
	}

	/** Group 190 with news (news_group 1), its users, made afresh; the auth server re-reads its policies. */
	static void rows() throws Exception {
		for (String id : new String[] { "smxbt01", "smxbt02", "smxbt03" }) {
			// Each entry is completed by " = ?", e.g. "DELETE FROM alias WHERE user_id = ?". This
			// lets a rerun insert the same IDs again.
			for (String t : new String[] { "history WHERE login_id", "alias WHERE user_id", "lock_info WHERE user_id",
					"user_info WHERE user_id", "usermaster WHERE user_id", "ctrantbl WHERE loginid" }) {
				GsbTestServer.update("DELETE FROM " + t + " = ?", id);
			}
		}
		// The news rows of group 190 go before the group row itself.
		GsbTestServer.update("DELETE FROM news WHERE group_id = 190");
		GsbTestServer.update("DELETE FROM groupmaster WHERE group_id = 190");
		GsbTestServer.update("INSERT INTO groupmaster (group_id, group_name, max_user, news_group, admin_news, old_admin_news,"
				+ " realm, policy_flag, parent_group_id, regist_date, update_date, update_id) VALUES (190, 'smxbridge test',"
				+ " 0, 1, '0', '0', '', '1', 100, now(), now(), 'test')");
		GsbTestServer.update("INSERT INTO news (news_group, group_id, news_title, news_comment1, news_comment2,"
				+ " news_comment3, news_comment4, news_comment5, news_comment6, regist_date) VALUES (1, 190, 'Bridge news',"
				+ " ?, '', '', '', '', '', now())", NEWS_TEXT);
		for (String id : new String[] { "smxbt01", "smxbt02", "smxbt03" }) {
			// Copies user01's row; if user01 is not seeded, nothing is inserted and every login
			// below fails.
			GsbTestServer.update("INSERT INTO usermaster (user_id, group_id, kind, name, mail, post, belong, gsb_level,"
					+ " isb_group, admin, sub_admin, file_exchange, group_manager, attack_lock, date_lock, template, show_info,"
					+ " show_log, audit, sub_audit, regist_date, update_date, update_id) SELECT ?, 190, kind, name, mail,"
					+ " post, belong, gsb_level, isb_group, admin, sub_admin, file_exchange, group_manager, attack_lock,"
					+ " date_lock, template, show_info, show_log, audit, sub_audit, now(), now(), 'test' FROM usermaster"
					+ " WHERE user_id = 'user01'", id);
			GsbTestServer.update("INSERT INTO user_info (user_id, group_id, birthday, blood, employee_num, ext_num, ruby,"
					+ " other1, other2, other3, other4) SELECT ?, 190, birthday, blood, employee_num, ext_num, ruby, other1,"
					+ " other2, other3, other4 FROM user_info WHERE user_id = 'user01'", id);
			GsbTestServer.update("INSERT INTO lock_info (user_id, group_id, attack_flag, attack_num, alert, access_flag,"
					+ " access_num, confirmation_times, regist_date, update_date, update_id) VALUES (?, 190, '1', 5, '0',"
					+ " '0', 0, 0, now(), now(), 'test')", id);
			// The image value is used as it stands.
			GsbTestServer.update("INSERT INTO alias (login_id, user_id, group_id, last_login_date, method, image,"
					+ " setup_date, valid_term, attack_count, image_flag, pw_change, regist_date, update_date, update_id)"
					+ " VALUES (?, ?, 190, '1970-01-01 00:00:00', 4, '3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230',"
					+ " now(), '2099-12-31 23:59:59.999', 0, '1', '0', now(), now(), 'test')", id, id);
		}
		// Clears earlier runs' access_log rows, because log() answers only the first matching row.
		log("DELETE FROM access_log WHERE login_id LIKE 'smxbt%'");
		Properties api = new Properties();
		// nanako.param must end with a file separator, since the file name is appended directly.
		try (FileInputStream in = new FileInputStream(System.getProperty("nanako.param") + "nanakoapi.props")) {
			api.load(in);
		}
		// The auth server re-reads its policies after the rows change; the test needs status 200
		// here.
		HttpURLConnection c = (HttpURLConnection) new URL(api.getProperty("MY_SERVER_URL1")
				+ "RefreshAPIServer?METHOD=refreshPWP").openConnection();
		assertEquals(200, c.getResponseCode());
	}

	/** Runs SQL on the log database (pool logdb1); a query answers its first column, else null. */
	static String log(String sql, Object... args) throws Exception {
		Properties p = new Properties();
		p.load(SmxBridgeJobsTest.class.getResourceAsStream("/nanako.properties"));
		try (Connection c = DriverManager.getConnection(p.getProperty("logdb1.url"), p.getProperty("logdb1.user"),
				p.getProperty("logdb1.password")); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			// An update answers no result set, so null.
			if (!ps.execute()) return null;
			try (ResultSet rs = ps.getResultSet()) {
				// First column of the first row only; null when there are no rows.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** An outside client of the bridge: one session (its cookie), the last XML answer. */
	static class Client {
		final Browser b = new Browser();
		final String base;

		/**
		 * An empty base means the path is used as it stands; otherwise the full URL of another
		 * gateway goes in front.
		 */
		Client(String base) {
			this.base = base;
		}

		Client() {
			this("");
		}

		Client proc(String form, String... header) throws Exception {
			b.post(base + BRIDGE, form, header);
			assertEquals(b.body, 200, b.status);
			return this;
		}

		String tag(String name) {
			// Matches <name> with or without attributes, but only text without nested tags. For
			// example <ch>2</ch> gives "2", <name/> gives "", and no tag at all gives null.
			Matcher m = Pattern.compile("<" + name + "(?: [^>]*)?>([^<]*)</" + name + ">").matcher(b.body);
			return m.find() ? m.group(1) : b.body.contains("<" + name + "/>") ? "" : null;
		}

		/** doStart and doChallengeCode; the matrix seed. */
		String challenge(String id, String change) throws Exception {
			assertEquals("0", proc("PROC=doStart").tag("st"));
			assertEquals(b.body, "0", proc("PROC=doChallengeCode&LOGINID=" + id + "&CHANGEPASSWORD=" + change).tag("st"));
			return tag("sd");
		}

		Client confirm(String sd, String password) throws Exception {
			return proc("PROC=doConfirm&HASHPASSWORD=" + otp(sd, password));
		}
	}

	/**
	 * The one-time password of a fixed pattern (the 'F' entries, db/seed.sql): the password itself,
	 * upper-cased when the last digit of the matrix seed is even (hashFlg=false: sent as it is).
	 */
	static String otp(String sd, String password) {
		// sd is all digits. A seed ending in 4 gives "USERPASS1"; one ending in 7 gives
		// "userpass1".
		return (sd.charAt(sd.length() - 1) - '0') % 2 == 0 ? password.toUpperCase() : password;
	}

	@Test
	public void startThenChallenge() throws Exception {
		Client c = new Client();
		// GET as well as POST
		c.b.get(BRIDGE + "?PROC=doStart");
		// endsWith, since a declaration may come before <smx>.
		assertTrue(c.b.body, c.b.body.endsWith("<smx><st>0</st><msg/></smx>"));
		assertTrue(c.b.headers.get("Content-Type").get(0).startsWith("text/xml"));
		assertNotNull(c.b.cookies.get("JSESSIONID"));
		c.proc("PROC=doChallengeCode&LOGINID=smxbt01&CHANGEPASSWORD=0");
		assertEquals("0", c.tag("st"));
		assertTrue(c.tag("sd"), c.tag("sd").matches("[0-9]{256}"));
		assertEquals("4", c.tag("conf"));
		assertEquals("0", c.tag("cchk"));
		// without doStart, no state: EM_SESSION; a missing CHANGEPASSWORD: EM_PARAM
		Client other = new Client().proc("PROC=doChallengeCode&LOGINID=smxbt01&CHANGEPASSWORD=0");
		assertEquals("100", other.tag("st"));
		other.proc("PROC=doStart").proc("PROC=doChallengeCode&LOGINID=smxbt01");
		assertEquals("2", other.tag("st"));
		assertEquals("A value of the request is missing.", other.tag("msg"));
		// An unknown PROC answers 2, even without doStart.
		assertEquals("2", new Client().proc("PROC=doNothing").tag("st"));
	}

	@Test
	public void confirmWrongThenRightGivesTheNews() throws Exception {
		Client c = new Client();
		String sd = c.challenge("smxbt01", "0");
		c.confirm(sd, "wrongpass");
		assertEquals("22", c.tag("st"));
		// The tries-left count in the text must equal the <ch> tag.
		assertEquals("The password is wrong. Tries left: " + c.tag("ch") + ".", c.tag("msg"));
		assertTrue(Integer.parseInt(c.tag("ch")) > 0);
		// a new seed comes with the refusal; the answer to it logs in
		String sd2 = c.tag("sd");
		assertTrue(sd2.matches("[0-9]{256}") && !sd2.equals(sd));
		c.confirm(sd2, "userpass1");
		assertEquals(c.b.body, "0", c.tag("st"));
		assertEquals("Bridge news", c.tag("titl"));
		assertTrue(c.b.body, c.b.body.contains("<nmsg order=\"0\">" + NEWS_TEXT + "</nmsg>"));
		// the login ends the sequence
		assertEquals("100", c.confirm(sd2, "userpass1").tag("st"));
		assertEquals("SMXBridge,LOGIN", log("SELECT other FROM access_log WHERE login_id = 'smxbt01' AND"
				+ " info_origin = 'GSB' AND action = 'AA0101'"));
		assertEquals("AS0103", log("SELECT status FROM access_log WHERE login_id = 'smxbt01' AND info_origin = 'GSB'"
				+ " AND action = 'AA0103'"));
	}

	@Test
	public void changeThePattern() throws Exception {
		Client c = new Client();
		String sd = c.challenge("smxbt02", "1");
		c.confirm(sd, "userpass1");
		assertEquals(c.b.body, "7", c.tag("st"));
		assertTrue(c.tag("chsd"), c.tag("chsd").matches("[0-9]{128}"));
		assertEquals("4", c.tag("conf"));
		// 9 characters against 8 gives 49.
		c.proc("PROC=doPutPassword&NEWPASSWORD1=newpass12&NEWPASSWORD2=newpass1");
		assertEquals("49", c.tag("st"));
		assertEquals("The two new passwords differ in length.", c.tag("msg"));
		c.proc("PROC=doPutPassword&NEWPASSWORD1=newpass12&NEWPASSWORD2=newpass12");
		assertEquals(c.b.body, "0", c.tag("st"));
		// Each character of the new password follows an F, e.g. "newpass12" gives
		// "FnFeFwFpFaFsFsF1F2".
		assertEquals("FnFeFwFpFaFsFsF1F2", c.tag("pass"));
		c.proc("PROC=doFixPassword&FIX=1");
		assertEquals(c.b.body, "0", c.tag("st"));
		assertEquals("Bridge news", c.tag("titl"));
		// the new password logs in, the old one no longer
		Client d = new Client();
		// challenge() runs inside the argument, before confirm, on the same client.
		assertEquals("0", d.confirm(d.challenge("smxbt02", "0"), "newpass12").tag("st"));
		assertEquals("22", d.confirm(d.challenge("smxbt02", "0"), "userpass1").tag("st"));
	}

	@Test
	public void refusedOrCancelledChangeKeepsThePassword() throws Exception {
		Client c = new Client();
		c.confirm(c.challenge("smxbt03", "1"), "userpass1");
		assertEquals("7", c.tag("st"));
		// the current password again is refused; there is nothing to fix then
		assertEquals("42", c.proc("PROC=doPutPassword&NEWPASSWORD1=userpass1&NEWPASSWORD2=userpass1").tag("st"));
		assertNull(c.tag("pass"));
		// With no pattern pending, doFixPassword is a parameter error (2).
		assertEquals("2", c.proc("PROC=doFixPassword&FIX=1").tag("st"));
		// a new pattern, then cancelled
		c = new Client();
		c.confirm(c.challenge("smxbt03", "1"), "userpass1");
		c.proc("PROC=doPutPassword&NEWPASSWORD1=other1234&NEWPASSWORD2=other1234");
		assertEquals("FoFtFhFeFrF1F2F3F4", c.tag("pass"));
		c.proc("PROC=doFixPassword&FIX=0");
		assertEquals("9", c.tag("st"));
		assertEquals("The password change was cancelled.", c.tag("msg"));
		// After the cancel the sequence is over, so it answers 100.
		assertEquals("100", c.proc("PROC=doFixPassword&FIX=1").tag("st"));
		Client d = new Client();
		assertEquals("0", d.confirm(d.challenge("smxbt03", "0"), "userpass1").tag("st"));
	}

	@Test
	public void reflectApi() throws Exception {
		Browser b = new Browser();
		// primaryStopFlagOFF comes last, so later tests find the flag off.
		for (String m : new String[] { "getDESIGN", "primaryStopFlagON", "primaryStopFlagOFF" }) {
			// The answer names the RESULT key and the method, with CRLF line ends.
			assertEquals("success\r\nr=" + m + "\r\n", b.get("/smxbridge/servlet/ReflectAPI?METHOD=" + m + "&RESULT=r").body);
		}
		assertTrue(b.get("/smxbridge/servlet/ReflectAPI?METHOD=nothing").body.startsWith("failed"));
		// the bridge still reaches its (single) auth server
		Client c = new Client();
		assertEquals("0", c.confirm(c.challenge("smxbt01", "0"), "userpass1").tag("st"));
	}
}
