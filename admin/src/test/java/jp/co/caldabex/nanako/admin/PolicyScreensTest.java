/*
 * Checks that the admin screens for password policy, prohibited patterns, the default image
 * password, analysis and attack-lock cancelling take effect on the embedded auth server. Setup
 * starts an SMTP process on a free port and points the AUTH_URL and smtp settings at it and at the
 * embedded server. It saves the values the tests overwrite and logs one shared browser in, keeping
 * its CRED token for every handler post. Tests drive screens through that browser and check
 * results through auth servlet answers, SQL reads, the mail folder or the crontab file. cleanUp
 * runs both before and after the class, so rows left by an earlier run are removed first.
 */
package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.util.Utilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The password policy, prohibited pattern, default image password, analysis and attack-lock screens
 * and what they change on the auth server: the policy reloaded (RefreshAPIServer; AUTH_URL names the embedded
 * auth server), prohibited patterns refused at a pattern change (PasswordServer), the analysis mail (SMTP
 * stand-in stubs/smtp/SmtpSink.java on a free port: the "smtp" setting host:port), a locked user freed by the
 * registered auto-cancel job (stubs/admin-sandbox/cron_run.sh). The policy of group 0 is put back afterwards.
 */
public class PolicyScreensTest {

	/**
	 * Every user, image and alias row a test makes starts with this prefix, so cleanUp can delete
	 * them all with LIKE PREFIX%.
	 */
	private static final String PREFIX = "tpolscr";
	private static AdminWar.Browser b;
	private static String cred;
	private static Process smtp;
	private static Path mailbox;
	/**
	 * Values replaced in setup and written back in cleanUp, under keys AUTH_URL, smtp, image and
	 * flag4.
	 */
	private static final Map<String, String> saved = new HashMap<String, String>();

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// Called here while b is still null, so only the prefix deletes run and nothing is
		// restored yet.
		cleanUp();
		mailbox = Files.createTempDirectory("policy-mail");
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed before the SMTP
		// process binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "../stubs/smtp/SmtpSink.java",
				String.valueOf(port), mailbox.toString()).redirectErrorStream(true).start();
		// Reading the process's first output line blocks until it has started, so no mail is sent
		// before it listens.
		new BufferedReader(new InputStreamReader(smtp.getInputStream(), StandardCharsets.UTF_8)).readLine(); // "SMTP stand-in on ..."
		Properties p = userProperties();
		for (String k : new String[] { "AUTH_URL", "smtp" }) {
			saved.put(k, p.getProperty(k));
		}
		p.setProperty("AUTH_URL", AdminWar.url("/servlet/"));
		p.setProperty("smtp", "localhost:" + port);
		// The cached SendMail instance is dropped so the next mail uses the new smtp host.
		newMailHost();
		saved.put("image", RadiusScreensTest.one("SELECT default_image_password FROM password_info WHERE group_id = 0"));
		saved.put("flag4", RadiusScreensTest.one("SELECT send_flag FROM send_message WHERE id = 4"));
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		if (b != null) {
			// The policy is put back through the screen while AUTH_URL still names the embedded
			// server, so its refresh reaches that server.
			policy("MINIMUM_PASSWORD", "8", "DEFAULT_PASSWORD", "changeme1");
			b.handler("AttackLockAutoCancellEntry", cred, "INTERVAL", "M5");
			RadiusScreensTest.sql("UPDATE password_info SET default_image_password = ? WHERE group_id = 0", saved.get("image"));
			RadiusScreensTest.sql("UPDATE send_message SET send_flag = ? WHERE id = 4", saved.get("flag4"));
			userProperties().setProperty("AUTH_URL", saved.get("AUTH_URL"));
			userProperties().setProperty("smtp", saved.get("smtp"));
			newMailHost();
		}
		if (smtp != null) {
			smtp.destroy();
		}
		// These deletes run even when setup failed before logging in, since they depend only on
		// the prefix.
		RadiusScreensTest.sql("DELETE FROM prohibition_image WHERE image_name LIKE ?", PREFIX + "%");
		for (String t : new String[] { "alias", "lock_info", "user_info", "usermaster" }) {
			RadiusScreensTest.sql("DELETE FROM " + t + " WHERE user_id LIKE ?", PREFIX + "%");
		}
		RadiusScreensTest.sql("DELETE FROM ctrantbl WHERE loginid LIKE ?", PREFIX + "%");
		RadiusScreensTest.sql("DELETE FROM history WHERE login_id LIKE ?", PREFIX + "%");
	}

	@Test
	public void policyIsInForceOnTheAuthServerAfterTheEntry() throws Exception {
		String user = PREFIX + "1";
		RadiusScreensTest.newUser(user, "");
		// The receipt from the pattern change is reused for both new-password attempts below.
		String receipt = patternChange(user).get("RC");
		try {
			String page = policy("MINIMUM_PASSWORD", "10", "DEFAULT_PASSWORD", "changeme10");
			assertTrue(page, page.contains("id=\"REFRESHED\""));
			// A nine-character password is refused with status 43 once the minimum is 10; the
			// ten-character one is accepted.
			assertEquals("43", newPassword(user, receipt, "goodpass9", "goodpass9").get("ST")); // EM_PSWD_LEN
			assertEquals("0", newPassword(user, receipt, "goodpass10", "goodpass10").get("ST"));
		} finally {
			policy("MINIMUM_PASSWORD", "8", "DEFAULT_PASSWORD", "changeme1");
		}
	}

	@Test
	public void policyRules() throws Exception {
		// the default password must be as long as the minimum; the history 1..99; nothing is stored then
		String before = RadiusScreensTest.one("SELECT minimum_password FROM password_info WHERE group_id = 0");
		// The default password changeme1 has 9 characters, shorter than the minimum 10, so the
		// form is refused and nothing is saved.
		assertTrue(b.last, policy("MINIMUM_PASSWORD", "10", "DEFAULT_PASSWORD", "changeme1").contains(">PWP012<"));
		assertTrue(b.last, policy("HISTORY_SAVE_NUM", "0").contains(">PWP011<"));
		assertEquals(before, RadiusScreensTest.one("SELECT minimum_password FROM password_info WHERE group_id = 0"));
	}

	@Test
	public void prohibitedPatternIsRefusedAtAPatternChangeUntilDeleted() throws Exception {
		String user = PREFIX + "2";
		RadiusScreensTest.newUser(user, "");
		Map<String, String> pat = patternChange(user);
		// The image position must be unambiguous, or the two password entries could match the
		// prohibited pattern at another cell too.
		int pos = uniquePosition(pat.get("CC"));
		// An empty IMAGE_POINT is refused with IPP012.
		assertTrue(b.handler("PasswordImpossibleCheck", cred, "IMAGE_NAME", PREFIX + "pat", "IMAGE_TEXT", "tprohib", "IMAGE_POINT", "")
				.contains(">IPP012<")); // at least one image
		// Reopening the input form before the second check starts the entry afresh.
		b.handler("PasswordImpossibleInput", cred);
		b.handler("PasswordImpossibleCheck", cred, "IMAGE_NAME", PREFIX + "pat", "IMAGE_TEXT", "tprohib*", "IMAGE_POINT", "C" + pos);
		// The entry posts the values the confirmation page echoes back, not the test's own
		// strings.
		String done = b.handler("PasswordImpossibleEntry", cred, "IMAGE_NAME", b.field("IMAGE_NAME"), "IMAGE_TEXT", b.field("IMAGE_TEXT"),
				"IMAGE_POINT", b.field("IMAGE_POINT"), "INVALID_FLAG", b.field("INVALID_FLAG"));
		assertTrue(done, done.contains("id=\"RESULT\""));
		assertTrue(b.last, b.handler("PasswordImpossibleList", cred).contains("<td>tprohib* C" + pos + "</td>"));
		String[] pw = imagePassword(pat.get("CC"), "tprohib", pos);
		Map<String, String> refused = newPassword(user, pat.get("RC"), pw[0], pw[1]);
		assertEquals("44", refused.get("ST"));
		assertEquals("EM_PW_PROHIBIT", refused.get("EM"));
		String id = RadiusScreensTest.one("SELECT image_id FROM prohibition_image WHERE image_name = ? AND delete_flag = '0'", PREFIX + "pat");
		assertTrue(b.handler("PasswordImpossibleDelete", cred, "TARGET_ID", id).contains("id=\"RESULT\""));
		// With the pattern deleted, the same receipt and the same two entries now succeed.
		assertEquals("0", newPassword(user, pat.get("RC"), pw[0], pw[1]).get("ST"));
	}

	@Test
	public void defaultImagePasswordIsSetUnlessProhibited() throws Exception {
		// The next free image_id is max + 1, or 1 on an empty table; the row is a live prohibited
		// image of group 0.
		RadiusScreensTest.sql("INSERT INTO prohibition_image (image_id, image_name, image, group_id, invalid_flag, regist_date, update_date,"
				+ " update_id, delete_flag) SELECT coalesce(max(image_id), 0) + 1, ?, ?, 0, '0', now(), now(), 'test', '0' FROM prohibition_image",
				PREFIX + "img", ComServ.enCrypt("FtFpFrFoFhFiFbP03"));
		policy("HANDLER", "PasswordPolicyImageInput"); // the policy form's values go with the image
		// The image at C3 matches the row inserted above and is refused with PWP031; C9 does not.
		assertTrue(b.last, b.handler("PasswordPolicyImageCheck", cred, "IMAGE_TEXT", "tprohib*", "IMAGE_POINT", "C3").contains(">PWP031<"));
		b.handler("PasswordPolicyImageCheck", cred, "IMAGE_TEXT", "tdefimg*", "IMAGE_POINT", "C9");
		assertTrue(b.last, b.last.contains("\"PasswordPolicyImageEntry\""));
		assertTrue(b.last, b.handler("PasswordPolicyImageEntry", cred, "IMAGE_TEXT", "tdefimg*", "IMAGE_POINT", "C9").contains("id=\"REFRESHED\""));
		assertEquals(ComServ.enCrypt("FtFdFeFfFiFmFgP09"),
				RadiusScreensTest.one("SELECT default_image_password FROM password_info WHERE group_id = 0"));
		assertTrue(b.last, b.handler("PasswordPolicyImageDetails", cred).contains("tdefimg* C9"));
	}

	@Test
	public void analysisForcesAChangeAndMailsItsResult() throws Exception {
		String image = ComServ.enCrypt("FaFnFaFlP00P01P02P03"); // a pattern no other user has: the first 4 cells
		for (String u : new String[] { PREFIX + "3", PREFIX + "4" }) {
			RadiusScreensTest.newUser(u, "");
			RadiusScreensTest.sql("UPDATE alias SET image = ? WHERE user_id = ?", image, u);
		}
		RadiusScreensTest.sql("UPDATE send_message SET send_flag = '1' WHERE id = 4");
		// Two users share the image, so a duplication number of 1 is refused with PWA022 while 2
		// lists them.
		assertTrue(b.handler("PasswordAnalyzeList", cred, "ANALYZE_TYPE", "2", "DUPLICATION_NUMBER", "1", "OUTSIDE_USER", "").contains(">PWA022<"));
		String list = b.handler("PasswordAnalyzeList", cred, "ANALYZE_TYPE", "2", "DUPLICATION_NUMBER", "2", "OUTSIDE_USER", "");
		// The regex takes the checkbox name from the row whose pattern cell starts with four ■
		// marks, the test users' shared image.
		Matcher m = Pattern.compile("name=\"(ANALYZE_CHECK\\d+)\"[^\\n]*<td>■■■■&").matcher(list);
		assertTrue(list, m.find());
		String done = b.handler("PasswordAnalyzeExecute", cred, m.group(1), "1");
		assertTrue(done, done.contains("id=\"RESULT\""));
		// After the execute, pw_change of 9 is what the forced change leaves on the second user.
		assertEquals("9", RadiusScreensTest.one("SELECT pw_change FROM alias WHERE user_id = ?", PREFIX + "4"));
		String subject = RadiusScreensTest.one("SELECT subject FROM send_message WHERE id = 4");
		String mail = "";
		// Polls the mail folder up to 50 times, 100 ms apart, about 5 s in all, until a file is
		// read.
		for (int i = 0; i < 50 && mail.isEmpty(); i++, Thread.sleep(100)) {
			for (File f : mailbox.toFile().listFiles()) {
				mail = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
			}
		}
		assertTrue(mail, mail.contains("Subject: " + subject) && mail.contains("LoginID : admin"));
	}

	@Test
	public void attackLockedUserIsFreedByTheRegisteredJob() throws Exception {
		String user = PREFIX + "5";
		RadiusScreensTest.newUser(user, "");
		// Six wrong logins in a row put the user into attack lock, which the next challenge
		// reports as status 39.
		for (int i = 0; i < 6; i++) {
			login(user, "wrong");
		}
		assertEquals("39", challenge(user).get("ST")); // EM_LCK_ATC
		// A bare 10 is refused with ALC013; the accepted form M10 is written as a crontab line
		// firing every ten minutes.
		assertTrue(b.handler("AttackLockAutoCancellEntry", cred, "ATTACK_LOCK_AUTO_CANCELL", "1", "INTERVAL", "10").contains(">ALC013<"));
		String page = b.handler("AttackLockAutoCancellEntry", cred, "ATTACK_LOCK_AUTO_CANCELL", "1", "INTERVAL", "M10");
		assertTrue(page, page.contains("id=\"RESULT\""));
		Path auth1 = RadiusScreensTest.sandbox().resolve("auth1");
		String cron = new String(Files.readAllBytes(auth1.resolve("crontab/attacklock_auto_cancel")), StandardCharsets.UTF_8);
		assertTrue(cron, cron.startsWith("0,10,20,30,40,50 * * * * "));
		Process p = new ProcessBuilder("/bin/bash", "../stubs/admin-sandbox/cron_run.sh", auth1.toString()).redirectErrorStream(true).start();
		// The output is drained before waitFor so the script cannot block on a full pipe.
		p.getInputStream().readAllBytes();
		p.waitFor(); // every registered job once (other jobs of the folder may fail: their own business)
		// The correct password now logs in, so the cancel job freed the lock.
		assertEquals("0", login(user, "userpass1").get("ST"));
	}

	/** Posts the policy form as shown, with the given fields changed. */
	private static String policy(String... changes) throws Exception {
		// Reads the form as the screen currently shows it, so fields a test does not name keep
		// their stored values.
		String page = b.handler("PasswordPolicyInfoInput", cred);
		Map<String, String> form = new LinkedHashMap<String, String>();
		// Only inputs after the first h3 count; checkboxes are kept only when checked, like a
		// browser submit, and LinkedHashMap keeps page order.
		Matcher m = Pattern.compile("<input type=\"(text|hidden|checkbox)\" name=\"([A-Z_]+)\"(?: size=\"\\d+\")? value=\"([^\"]*)\"( checked)?")
				.matcher(page.substring(page.indexOf("<h3")));
		while (m.find()) {
			if (!m.group(1).equals("checkbox") || m.group(4) != null) {
				form.put(m.group(2), m.group(3));
			}
		}
		// Changes come as name, value pairs; a name given twice keeps its last value.
		for (int i = 0; i < changes.length; i += 2) {
			form.put(changes[i], changes[i + 1]);
		}
		// HANDLER picks the servlet to post to, so passing HANDLER in changes sends the same form
		// to another screen; CRED goes separately.
		String handler = form.remove("HANDLER");
		form.remove("CRED");
		List<String> nv = new java.util.ArrayList<String>();
		form.forEach((k, v) -> nv.addAll(Arrays.asList(k, v)));
		return b.handler(handler, cred, nv.toArray(new String[0]));
	}

	/** A matrix position whose two digits of the pattern challenge differ and are found nowhere else. */
	private static int uniquePosition(String cc) {
		// The first half of cc holds one digit per position and the second half the other; for cc
		// 12132324, n is 4 and the pairs are 12, 23, 12 and 34. Position 0 has pair 12, which
		// occurs twice, so it is skipped; position 1 has pair 23, once and with differing digits,
		// so 1 is returned.
		int n = cc.length() / 2;
		for (int j = 0; j < n; j++) {
			String pair = "" + cc.charAt(j) + cc.charAt(n + j);
			int same = 0;
			for (int k = 0; k < n; k++) {
				same += pair.equals("" + cc.charAt(k) + cc.charAt(n + k)) ? 1 : 0;
			}
			if (pair.charAt(0) != pair.charAt(1) && same == 1) {
				return j;
			}
		}
		throw new AssertionError("no unique position in " + cc);
	}

	/** The two entries of a new password: fixed characters, then the image at pos (PasswordServer). */
	private static String[] imagePassword(String cc, String fixed, int pos) {
		// The two entries take the digit at pos from each half; with cc 12132324, fixed tprohib
		// and pos 1, they are tprohib2 and tprohib3.
		return new String[] { fixed + cc.charAt(pos), fixed + cc.charAt(cc.length() / 2 + pos) };
	}

	private static Map<String, String> patternChange(String user) throws Exception {
		Map<String, String> c = challenge(user);
		// Answers the challenge with the current password userpass1 and asks for a new type-4
		// pattern; the answer's RC is the receipt and CC the new challenge.
		Map<String, String> p = auth("PatternServer", "alias=" + user + "&challenge=" + c.get("CC") + "&charcheck=" + c.get("CHA") + "&mouse="
				+ c.get("MO") + "&hashflg=0&hash=userpass1&newid=" + user + "&newtype=4&fdom=&authMethod=&matrixGenMode=");
		assertEquals("0", p.get("ST"));
		return p;
	}

	private static Map<String, String> newPassword(String user, String receipt, String pw0, String pw1) throws Exception {
		return auth("PasswordServer", "alias=" + user + "&newid=" + user + "&receipt=" + receipt + "&password0=" + pw0 + "&password1=" + pw1
				+ "&fdom=&authMethod=&matrixGenMode=");
	}

	private static Map<String, String> challenge(String user) throws Exception {
		return auth("ChallengeServer", "alias=" + user + "&from=GSB&fdom=&authMethod=&matrixGenMode=");
	}

	private static Map<String, String> login(String user, String password) throws Exception {
		// Each login needs a fresh challenge receipt, so every wrong try in the lock test calls
		// the challenge servlet again.
		String receipt = challenge(user).get("RC");
		return auth("ConfirmationServer", "alias=" + user + "&receipt=" + receipt + "&conftype=4&hashflg=0&hash=" + password
				+ "&from=GSB&fdom=&authMethod=&matrixGenMode=");
	}

	/** The answer lines of the embedded auth server as a map (ST first). */
	private static Map<String, String> auth(String servlet, String form) throws Exception {
		List<String> lines = RadiusScreensTest.auth(servlet, form);
		// The first line is the status, stored as ST; later key=value lines become entries, the
		// first occurrence of a key wins, and lines with no key before '=' are skipped.
		Map<String, String> m = new HashMap<String, String>(Collections.singletonMap("ST", lines.get(0)));
		for (String l : lines.subList(1, lines.size())) {
			if (l.indexOf('=') > 0) {
				m.putIfAbsent(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
			}
		}
		return m;
	}

	/** SendMail keeps the mail host it was made with. */
	private static void newMailHost() throws Exception {
		// Clearing the private static instance makes the next SendMail use build a new one from
		// the current settings.
		Field f = SendMail.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static Properties userProperties() throws Exception {
		// A lookup runs before the private static field is read; the Properties object returned is
		// the one Utilities holds, so setProperty on it changes the live settings.
		Utilities.getUserProperty("AUTH_URL");
		Field f = Utilities.class.getDeclaredField("userProperties");
		f.setAccessible(true);
		return (Properties) f.get(null);
	}
}
