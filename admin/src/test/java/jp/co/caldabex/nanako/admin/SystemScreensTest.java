/*
 * Drives the console's system screens through one logged-in browser against the embedded servers
 * that AdminWar starts, then checks the answer page, the database rows and the files the sandbox
 * scripts write under each server folder. The class set-up starts the servers once, saves the
 * setup_info values the tests change, logs in as admin and keeps the CRED field of the page after
 * login. Every test passes that credential with a handler name to the front controller through
 * Browser.handler, on the same session. After the class, the saved setup_info values are written
 * back and the mirroring row that mirroringServersSaved adds is deleted.
 */
package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldabex.util.Utilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system screens of the console: basic settings, alert and accounting mail, processes, cluster
 * status, capacity, mirroring, backups, licence. The servers are folders of the sandbox (ADMIN_SANDBOX) that the
 * scripts of stubs/admin-sandbox work on; the settings rows changed are put back afterwards.
 */
public class SystemScreensTest {

	/**
	 * One browser for the whole class: its session cookie carries the login made in start, so no
	 * test logs in again.
	 */
	private static AdminWar.Browser b;
	/**
	 * The CRED value of the page after login; every handler call sends it with HANDLER to the
	 * front controller.
	 */
	private static String cred;
	/**
	 * The setup_info row read before any test: failed_num, date_lock_alarm_start and the three
	 * session times as text, then realm_separator. restore writes the first five back, and the
	 * settings tests post the sixth unchanged.
	 */
	private static String[] setupInfo;

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// Read before login, so the values are those from before any screen of this class changes
		// them; the casts to text let row return every column as a string.
		setupInfo = row("SELECT failed_num::text, date_lock_alarm_start::text, gsb_session_time::text, sll_session_time::text,"
				+ " auth_session_time::text, realm_separator FROM setup_info");
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		// field reads the CRED hidden input of the last page, the one login ended on; null means
		// the login did not reach a page with the credential, and the assertion then prints that
		// page.
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void restore() throws Exception {
		// Integer.parseInt keeps the restored values numeric before they are joined into the
		// statement; realm_separator needs no restoring, since both settings tests post it back as
		// it was read.
		AdminWar.sql("UPDATE setup_info SET failed_num = " + Integer.parseInt(setupInfo[0]) + ", date_lock_alarm_start = "
				+ Integer.parseInt(setupInfo[1]) + ", gsb_session_time = " + Integer.parseInt(setupInfo[2]) + ", sll_session_time = "
				+ Integer.parseInt(setupInfo[3]) + ", auth_session_time = " + Integer.parseInt(setupInfo[4]));
		AdminWar.sql("DELETE FROM mirroring WHERE server = '192.0.2.10'");
	}

	@Test
	public void basicSettingsWrittenAndSentToTheServers() throws Exception {
		// Opens the input page first, as the console does, and checks it has the auth server log
		// size field the entry posts.
		assertTrue(b.handler("SetupInfoInput", cred), b.last.contains("name=\"AUTH1_LOG_SIZE\""));
		// SET_LANG 2 is expected to give LANGUAGE=english in the gateway's settings; the
		// authentication time of 26 is longer than the gateway and SLL times of 25, where
		// basicSettingsRules posts three equal times of 30.
		b.handler("SetupInfoEntry", cred, "SET_LANG", "2", "MODE_PANEL", "1", "MATRIX_GEN", "1", "ACTIVEX_CON", "1",
				"KEYPROTECT_DOWNLOAD_LNK", "1", "KEYPROTECT_DOWNLOAD_METHOD", "1", "FAILED_NUM", "4", "GSB_SESSION", "25",
				"SLL_SESSION", "25", "AUTH_SESSION", "26", "DATE_LOCK_ALARM_START", "7", "REALM_SEPARATOR", setupInfo[5],
				"AUTH1_LOG_LEVEL", "WARN", "AUTH1_LOG_FILE", "nanako.log", "AUTH1_LOG_SIZE", "2048", "AUTH1_LOG_BACKUP", "3",
				"GSB1_LOG_LEVEL", "INFO", "GSB1_LOG_FILE", "nanako.log", "GSB1_LOG_SIZE", "1024", "GSB1_LOG_BACKUP", "5");
		assertTrue(b.last, b.last.contains("The basic settings have been updated."));
		// The database row and the files in the sandbox folders gsb1 and auth1 are all checked, as
		// the entry both stores the settings and sends them to the servers.
		assertEquals("4", row("SELECT failed_num::text FROM setup_info")[0]);
		// The gateway and SLL session times share one SESSION_TIMEOUT line, here 25 and 25.
		assertTrue(read("gsb1/settings.properties").contains("SESSION_TIMEOUT=25 25"));
		assertTrue(read("gsb1/settings.properties").contains("LANGUAGE=english"));
		String log4j = read("auth1/log4j.properties");
		// A log size of 2048 is written as MaxFileSize=2048KB, and the level WARN as the root
		// logger's level.
		assertTrue(log4j, log4j.contains("MaxFileSize=2048KB") && log4j.contains("rootLogger=WARN"));
	}

	@Test
	public void basicSettingsRules() throws Exception {
		b.handler("SetupInfoInput", cred);
		// failed logins 0-99; the authentication transaction outlasts the gateway session; a log file outside its folder
		b.handler("SetupInfoEntry", cred, "SET_LANG", "1", "MODE_PANEL", "1", "MATRIX_GEN", "1", "ACTIVEX_CON", "1",
				"KEYPROTECT_DOWNLOAD_LNK", "1", "KEYPROTECT_DOWNLOAD_METHOD", "1", "FAILED_NUM", "100", "GSB_SESSION", "30",
				"SLL_SESSION", "30", "AUTH_SESSION", "30", "DATE_LOCK_ALARM_START", "7", "REALM_SEPARATOR", setupInfo[5],
				"AUTH1_LOG_LEVEL", "INFO", "AUTH1_LOG_FILE", "../../etc/passwd", "AUTH1_LOG_SIZE", "10", "AUTH1_LOG_BACKUP", "1");
		// One answer must carry all three message codes, one for each broken rule named above, so
		// a single entry checks them together.
		assertTrue(b.last, b.last.contains(">SET011<") && b.last.contains(">SET015<") && b.last.contains(">SET017<"));
	}

	@Test
	public void alertAndAccountingMailRefuseAMalformedAddress() throws Exception {
		// NoticeInput with OPERATION process opens the process alert page; the entry posts the
		// same OPERATION so it saves that page.
		assertTrue(b.handler("NoticeInput", cred, "OPERATION", "process"), b.last.contains("name=\"MAIL_ADDRESS\""));
		b.handler("NoticeEntry", cred, "OPERATION", "process", "MAIL_FLAG", "1", "MAIL_SUBJECT", "s", "MAIL_CYCLE", "1",
				"HOUR3", "1", "CYCLE_WDAY", "0", "CYCLE_DAY", "1", "ALERT_SUBJECT", "a", "ALERT_TIME", "5",
				"MAIL_FROM", "nanako@example.com", "MAIL_ADDRESS", "not an address");
		// NTC019 is the code the alert mail page answers for the malformed MAIL_ADDRESS; the
		// accounting mail page answers CMR905 for the same value below.
		assertTrue(b.last, b.last.contains(">NTC019<"));
		b.handler("AccountingMailInput", cred);
		b.handler("AccountingMailEntry", cred, "MAIL_FLAG", "1", "SUBJECT", "Monthly", "MAIL_ADDRESS", "not an address");
		assertTrue(b.last, b.last.contains(">CMR905<"));
	}

	/** The alert mail pages (processes, logs, cluster) saved as first shown, with an address; sent to both servers. */
	@Test
	public void alertMailPagesSavedAsShown() throws Exception {
		try {
			// null stands for the cluster alert page, which has its own input handler and takes no
			// OPERATION.
			for (String op : new String[] { "process", "log", null }) {
				String page = op == null ? b.handler("ClusterNoticeInput", cred) : b.handler("NoticeInput", cred, "OPERATION", op);
				// asShown posts every field of the page as it was shown, changing only the
				// address, so the test checks that each page's own values pass the entry's rules.
				b.post("/admin/servlet/AdminManager", asShown(page, "MAIL_ADDRESS", "ops@example.com"));
				assertTrue(b.last, b.last.contains("alert mail settings have been updated."));
			}
			// The files are checked after all three saves; the values come from the pages as
			// shown, not from the test.
			assertTrue(read("gsb1/shared.properties").contains("mail_from=nanako@localhost.localdomain"));
			assertTrue(read("gsb1/notice_log.properties").contains("unit=%"));
		} finally {
			// Clears the address on every notice_info row, so later tests and runs start with no
			// alert address.
			AdminWar.sql("UPDATE notice_info SET mail_address = ''");
		}
	}

	/** Weekday, day and unused alert interval left blank (a daily report): saved; an alert sent once is still on. */
	@Test
	public void alertMailSavedWithTheUnusedFieldsBlank() throws Exception {
		try {
			// Blank weekday, day and alert interval replace the values of the page as shown; the
			// entry must accept them for a daily report.
			b.post("/admin/servlet/AdminManager", asShown(b.handler("NoticeInput", cred, "OPERATION", "process"),
					"MAIL_ADDRESS", "ops@example.com", "CYCLE_WDAY", "", "CYCLE_DAY", "", "ALERT_TIME", ""));
			assertTrue(b.last, b.last.contains("alert mail settings have been updated."));
			// The cluster page turns the alert on with interval 5 and rhythm 2 while weekday and
			// day stay blank; auth1's notice_cluster.properties must then hold alert=true.
			b.post("/admin/servlet/AdminManager", asShown(b.handler("ClusterNoticeInput", cred),
					"MAIL_ADDRESS", "ops@example.com", "CYCLE_WDAY", "", "CYCLE_DAY", "", "ALERT_FLAG", "1", "ALERT_TIME", "5",
					"ALERT_RHYTHM", "2"));
			assertTrue(b.last, b.last.contains("alert mail settings have been updated."));
			assertTrue(read("auth1/notice_cluster.properties").contains("alert=true"));
		} finally {
			// Puts back cycle_wday 0, cycle_day 1, the alert off and alert time 0 on every
			// notice_info row, besides the blank address.
			AdminWar.sql("UPDATE notice_info SET mail_address = '', cycle_wday = 0, cycle_day = 1, alert_flag = '0', alert_time = 0");
		}
	}

	@Test
	public void processesAreListedAndStopped() throws Exception {
		// The process list from the stubs must show a nanako-gsb line for the gateway.
		assertTrue(b.handler("ProcessList", cred), b.last.contains("nanako-gsb: "));
		try {
			// The stop goes through the sandbox scripts, which write it to gsb1/processes, read
			// back as nanako-gsb:off.
			b.handler("ProcessChange", cred, "SERVER", "gsb1", "OPERATION", "stop");
			assertTrue(b.last, b.last.contains("The processes have been told."));
			assertTrue(read("gsb1/processes").contains("nanako-gsb:off"));
			// only a server of the site
			b.handler("ProcessChange", cred, "SERVER", "other", "OPERATION", "stop");
			// SYS002 is the answer for a SERVER that is not one of the site's servers.
			assertTrue(b.last, b.last.contains(">SYS002<"));
		} finally {
			// Started again in finally, so a failed assertion does not leave the gateway off for
			// the other tests; the check after the block reads the restored state.
			b.handler("ProcessChange", cred, "SERVER", "gsb1", "OPERATION", "start");
		}
		assertTrue(read("gsb1/processes").contains("nanako-gsb:on"));
	}

	@Test
	public void processSurveillanceSentToTheServer() throws Exception {
		// The input page must list the auth server's interval field before the entry is posted.
		assertTrue(b.handler("ProcessSurveilInput", cred), b.last.contains("name=\"AUTH1_INTERVAL\""));
		// Only AUTH1 gets ENABLE, with interval 10, while GSB1 gets interval 61 and no enable; the
		// result page must hold both an OK and an NG mark.
		b.handler("ProcessSurveilEntry", cred, "AUTH1_ENABLE", "1", "AUTH1_INTERVAL", "10", "GSB1_INTERVAL", "61");
		assertTrue(b.last, b.last.contains("class=\"OK\"") && b.last.contains("class=\"NG\""));
		String p = read("auth1/process_surveil.properties");
		assertTrue(p, p.contains("enable=1") && p.contains("interval=10"));
		// The entry also puts a process_surveil file in auth1's crontab folder of the sandbox.
		assertTrue(Files.isRegularFile(sandbox().resolve("auth1/crontab/process_surveil")));
		// 1 is taken but changes no interval: what is sent must still load
		b.handler("ProcessSurveilEntry", cred, "AUTH1_ENABLE", "1", "AUTH1_INTERVAL", "1");
		assertTrue(b.handler("ProcessSurveilInput", cred), b.last.contains("name=\"AUTH1_INTERVAL\""));
	}

	@Test
	public void clusterStatusAndCapacityFromTheStubs() throws Exception {
		// The status page colours a server row #80ff80 for the state the stubs report.
		assertTrue(b.handler("ClusterStatus", cred), b.last.contains("bgcolor=\"#80ff80\""));
		b.handler("CapacityCheck", cred);
		// The capacity page must give a whole-number percentage in a USED_PCNT cell, for example
		// 42%.
		assertTrue(b.last, Pattern.compile("class=\"USED_PCNT\">\\d+%<").matcher(b.last).find());
	}

	@Test
	public void mirroringServersSaved() throws Exception {
		b.handler("MirroringInput", cred, "OPERATION", "new");
		// IP_ADDRESS1 is left blank, so only the first row is filled.
		b.handler("MirroringExecute", cred, "OPERATION", "entry", "IP_ADDRESS0", "192.0.2.10", "IP_ADDRESS1", "");
		assertTrue(b.last, b.last.contains("The mirroring servers have been saved."));
		// The address must now be a row of the mirroring table, which restore deletes after the
		// class.
		assertEquals("192.0.2.10", row("SELECT server FROM mirroring WHERE server = '192.0.2.10'")[0]);
	}

	@Test
	public void backupListedAndDownloaded() throws Exception {
		// The stub backup.sh, run with make and auth1's sandbox folder, writes a backup before the
		// list is read; a non-zero exit fails the test here.
		Process p = new ProcessBuilder("/bin/bash", stubs() + "/backup.sh", "make", sandbox() + "/auth1").inheritIO().start();
		assertEquals(0, p.waitFor());
		b.handler("BackupTop", cred);
		Matcher m = Pattern.compile("name=\"FILEPATH\" value=\"([^\"]*)\"").matcher(b.last);
		assertTrue(b.last, m.find());
		// The FILEPATH value can hold more than one line; only the first is used as the path.
		String path = m.group(1).split("\n")[0];
		b.handler("BackupList", cred, "SERVER", "auth1", "FILEPATH", path);
		assertTrue(b.last, b.last.contains("class=\"download\""));
		// The download answer is the backup file itself, read into last as text.
		b.handler("BackupDownload", cred, "SERVER", "auth1", "FILEPATH", path);
		assertTrue(b.last.startsWith("\u001f")); // gzip (the body read as text)
		// only a backup of the sandbox
		b.handler("BackupDownload", cred, "SERVER", "auth1", "FILEPATH", "/etc/passwd");
		// The refusal comes back as a page carrying SYS019.
		assertTrue(b.last, b.last.contains("SYS019"));
	}

	@Test
	public void licenceRefusesAMadeUpCodeAndTheTopPageWantsOne() throws Exception {
		// With no licence entered the input page says so.
		assertTrue(b.handler("LicenseInput", cred), b.last.contains("(no licence entered)"));
		// Six rows of three codes fill 36 name/value slots: row i starts at 6*i with
		// ACTIVATION_CODE i, AUTHENTICATION_CODE i and SERIAL_CODE i, each followed by its value,
		// e.g. row 1 fills slots 6 to 11.
		String[] nv = new String[36];
		for (int i = 0; i < 6; i++) {
			nv[6 * i] = "ACTIVATION_CODE" + i;
			nv[6 * i + 1] = "ABCDE";
			nv[6 * i + 2] = "AUTHENTICATION_CODE" + i;
			nv[6 * i + 3] = "FGHIJ";
			nv[6 * i + 4] = "SERIAL_CODE" + i;
			nv[6 * i + 5] = "KLMNO";
		}
		b.handler("LicenseEntry", cred, nv);
		// Well-formed but made-up codes are refused with LIC001.
		assertTrue(b.last, b.last.contains(">LIC001<"));
		b.handler("LicenseEntry", cred, "ACTIVATION_CODE0", "A");
		// A single one-letter field with the rest missing must give all three codes LIC011, LIC012
		// and LIC013 on one page.
		assertTrue(b.last, b.last.contains(">LIC011<") && b.last.contains(">LIC012<") && b.last.contains(">LIC013<"));
		// without a licence the top page's date check refuses (no activation date)
		b.handler("AdminTop", cred);
		assertTrue(b.last, b.last.contains("SYS019"));
	}

	private static Path sandbox() throws Exception {
		// ADMIN_SANDBOX and ADMIN_STUBS are read from the user properties through Utilities at
		// each call.
		return Paths.get(Utilities.getUserProperty("ADMIN_SANDBOX"));
	}

	private static String stubs() throws Exception {
		return Utilities.getUserProperty("ADMIN_STUBS");
	}

	private static String read(String file) throws Exception {
		// Read as ISO-8859-1, the encoding of properties files, so every byte becomes one char.
		return new String(Files.readAllBytes(sandbox().resolve(file)), "ISO-8859-1");
	}

	/** The fields of a page's form as a browser sends them (text, hidden, ticked boxes, chosen options, text), some changed. */
	private static String[] asShown(String page, String... changes) {
		// LinkedHashMap keeps the page's field order and lets a later field or change of the same
		// name replace an earlier one.
		java.util.Map<String, String> form = new java.util.LinkedHashMap<String, String>();
		// Three alternatives: an input (group 1 type, 2 name, 3 value, 4 checked), a select (5
		// name, 6 first option's value, 7 the rest) and a textarea (8 name, 9 text). Attributes
		// must come in exactly this order and quoting for a field to be found.
		Matcher m = Pattern.compile("<input type=\"(text|hidden|checkbox)\" name=\"(\\w+)\" value=\"([^\"]*)\"( checked)?"
				+ "|<select name=\"(\\w+)\"><option value=\"([^\"]*)\"(.*?)</select>|<textarea name=\"(\\w+)\"[^>]*>([^<]*)<").matcher(page);
		while (m.find()) {
			if (m.group(5) != null) {
				// A select sends the option marked selected, else its first option, as a browser
				// does: options a and b with b selected post b.
				Matcher o = Pattern.compile("value=\"([^\"]*)\" selected").matcher(m.group(0));
				form.put(m.group(5), o.find() ? o.group(1) : m.group(6));
			} else if (m.group(8) != null) {
				form.put(m.group(8), m.group(9));
			} else if (!m.group(1).equals("checkbox") || m.group(4) != null) {
				form.put(m.group(2), m.group(3));
			}
		}
		// Changes are applied after parsing, so they replace the page's value or add a field the
		// page does not have, such as ALERT_FLAG.
		for (int i = 0; i < changes.length; i += 2) {
			form.put(changes[i], changes[i + 1]);
		}
		// Flattened back into name, value, name, value, the form Browser.post takes.
		String[] nv = new String[form.size() * 2];
		int i = 0;
		for (java.util.Map.Entry<String, String> e : form.entrySet()) {
			nv[i++] = e.getKey();
			nv[i++] = e.getValue();
		}
		return nv;
	}

	private static String[] row(String query) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanako", "nanako", "nanako");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
			// The query must return a row; only the first is read.
			assertTrue(query, rs.next());
			// Every column is read as a string in order, which is why callers cast to text in the
			// SQL.
			String[] r = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < r.length; i++) {
				r[i] = rs.getString(i + 1);
			}
			return r;
		}
	}
}
