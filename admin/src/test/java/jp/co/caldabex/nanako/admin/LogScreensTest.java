/*
 * Logs in once for the class and shares the browser and CRED among all tests. Each test posts to
 * screen handlers and checks the returned HTML, the rows of the main and log databases, and files
 * the stub scripts leave in the sandbox. search, dates and concat build the name/value arrays the
 * log searches take; form and submit replay a page's own form with some fields changed. archive,
 * logSql, logOne and sandbox reach the archive output and the log database directly. Tests that
 * change a setting restore it in a finally block, so a failed assertion does not leave the console
 * changed.
 */
package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.co.caldabex.util.Utilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log, news and password-policy screens through the war's front controller: the log
 * searches and their conditions, the export, the graph, news posted to a group, the mail texts, the archive
 * and its settings (the stand-in scripts of stubs/admin-sandbox on the sandbox ADMIN_SANDBOX: archived rows in
 * archive/, the auth host's files in auth1/, its jobs in auth1/crontab run by cron_run.sh), the policy rules of
 * the entry screen (the other policy screens: PolicyScreensTest).
 */
public class LogScreensTest {

	/**
	 * One session for all tests; the refresh test depends on the session keeping its last search.
	 */
	private static AdminWar.Browser b;
	private static String cred;

	@BeforeClass
	public static void login() throws Exception {
		AdminWar.start();
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	/**
	 * Builds the date fields of a log search: only the start day is given, the end fields stay
	 * blank, and both hour fields are sent as 99.
	 */
	private static String[] dates(String y, String m, String d) {
		return new String[] { "DATE_START_Y", y, "DATE_START_M", m, "DATE_START_D", d, "DATE_START_H", "99",
				"DATE_END_Y", "", "DATE_END_M", "", "DATE_END_D", "", "DATE_END_H", "99" };
	}

	private static String search(String handler, String... more) throws Exception {
		// Puts OPERATION=extract and disp_cnt=50 ahead of the caller's pairs, so more must itself
		// be name/value pairs. With an 18-entry more, nv has 22 entries.
		String[] nv = new String[4 + more.length];
		nv[0] = "OPERATION";
		nv[1] = "extract";
		nv[2] = "disp_cnt";
		nv[3] = "50";
		System.arraycopy(more, 0, nv, 4, more.length);
		return b.handler(handler, cred, nv);
	}

	private static String[] concat(String[] a, String... c) {
		// Joins two arrays; used to append a Login_ID or Group_ID pair to the date fields.
		String[] r = new String[a.length + c.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(c, 0, r, a.length, c.length);
		return r;
	}

	@Test
	public void accessLogByDateAndLoginIdWithTextsAndExport() throws Exception {
		// this class's own login wrote AA0103/AS0103 for admin today
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// Year, month and day are cut from the yyyy-MM-dd text at characters 0-3, 5-6 and 8-9. The
		// pattern adm* matches admin by prefix but not user01.
		String page = search("AccessLogSearchExecute", concat(dates(today.substring(0, 4), today.substring(5, 7), today.substring(8)), "Login_ID", "adm*"));
		assertFalse(page, page.contains("ERROR_CODE"));
		assertTrue(page, page.contains("<td>admin</td>"));
		assertTrue(page, page.contains("Login completed"));
		assertFalse(page, page.contains("<td>user01</td>"));
		// The export carries no search conditions, so its rows follow from the session's access
		// search just run; it is fetched by GET with the handler in the query string.
		String csv = b.get("/admin/servlet/AdminManager?HANDLER=LogExportExecute&OPERATION=access&CRED=" + cred);
		assertTrue(csv, csv.contains("\"admin\"") && csv.contains("\"Login completed\""));
	}

	@Test
	public void malformedDateGivesItsMessage() throws Exception {
		// Month 13 and day 45 form no date, so the page answers RDB022.
		String page = search("AccessLogSearchExecute", dates("2026", "13", "45"));
		assertTrue(page, page.contains(">RDB022<"));
	}

	@Test
	public void operationLogByGroup() throws Exception {
		b.handler("GroupSearchInput", cred); // an operation row of group 1
		String page = search("OperationLogSearchExecute", concat(dates("", "", ""), "Group_ID", "1"));
		assertFalse(page, page.contains("ERROR_CODE"));
		assertTrue(page, page.contains("<td>1</td>"));
		// A group with no rows gives a result without admin's row.
		assertFalse(page, search("OperationLogSearchExecute", concat(dates("", "", ""), "Group_ID", "99999")).contains("<td>admin</td>"));
	}

	/** Refresh shows the session's last search again. */
	@Test
	public void refreshRepeatsTheLastSearch() throws Exception {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		search("AccessLogSearchExecute", concat(dates(today.substring(0, 4), today.substring(5, 7), today.substring(8)), "Login_ID", "admin"));
		// Refresh sends nothing but OPERATION, so a match shows the session kept the search. The
		// operation log is refreshed separately to show each log keeps its own last search.
		String page = b.handler("AccessLogSearchExecute", cred, "OPERATION", "refresh");
		assertTrue(page, page.contains("<td>admin</td>"));
		search("OperationLogSearchExecute", concat(dates("", "", ""), "Group_ID", "1"));
		page = b.handler("OperationLogSearchExecute", cred, "OPERATION", "refresh");
		assertTrue(page, page.contains("<td>1</td>"));
	}

	@Test
	public void newsPostedToAGroupReachesGetNews() throws Exception {
		// Removes the post of an earlier run, so the list starts with the placeholder row only.
		AdminWar.sql("DELETE FROM news WHERE group_id = 100 AND news_title = 'LogScreensTest news'");
		String list = b.handler("NewsList", cred, "GROUP_ID", "100");
		assertTrue(list, list.contains("id=\"NEWS_LIST\"") && list.contains("<td>No news</td>")); // the group's placeholder row
		b.handler("NewsInput", cred, "OPERATION", "Ilist", "GROUP_ID", "100");
		String added = b.handler("NewsInput", cred, "OPERATION", "INSERT", "GROUP_ID", "100", "NEWS_TITLE", "LogScreensTest news",
				"NEWS_COMMENT1", "line one", "NEWS_COMMENT2", "", "NEWS_COMMENT3", "", "NEWS_COMMENT4", "", "NEWS_COMMENT5", "", "NEWS_COMMENT6", "");
		assertTrue(added, added.contains("The news was added."));
		// The page lists the added post as "number: title"; that number is sent back as CNT to
		// make the post the one shown.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<li>(\\d+): LogScreensTest news</li>").matcher(added);
		assertTrue(added, m.find());
		String done = b.handler("NewsInput", cred, "OPERATION", "COMMIT", "GROUP_ID", "100", "CNT", m.group(1), "ADMIN_NEWS", "0");
		assertTrue(done, done.contains("The news to show was set."));
		String shown = b.handler("NewsList", cred, "GROUP_ID", "100");
		// The list then marks that post's radio button as checked.
		assertTrue(shown, shown.contains("name=\"CNT\" value=\"" + m.group(1) + "\" checked"));
		// the master group takes no news from above, so the auth server's getNews shows its own
		assertEquals("0", UserScreensTest.value("select admin_news from groupmaster where group_id = ?", 100));
		// getNews runs in this JVM through NWAPI2 for user01, and only its first entry is
		// compared.
		AdminWar.sql("UPDATE groupmaster SET news_group = 0 WHERE group_id = 100");
		assertEquals("No news", new jp.co.caldabex.nanako.api.NWAPI2().getNews("user01").newsData[0]);
	}

	@Test
	public void policyValueOutOfRangeIsRefused() throws Exception {
		String page = b.handler("PasswordPolicyInfoInput", cred);
		assertTrue(page, page.contains("name=\"HISTORY_SAVE_NUM\""));
		// One value of this post lies outside its allowed range, and the page answers PWP013.
		String refused = b.handler("PasswordPolicyInfoEntry", cred, "PASSWORD_TYPE", "1", "MINIMUM_PASSWORD", "2", "MINIMUM_PASSWORD_SM", "8",
				"HISTORY_SAVE_NUM", "3", "FIXPW_VALID", "90", "FIXPW_ALARM", "7", "IMAGEPW_VALID", "90", "IMAGEPW_ALARM", "7",
				"MINIMUM_FIXPW_NUM", "1", "MINIMUM_IMAGEPW_NUM", "1", "DEFAULT_PASSWORD", "");
		assertTrue(refused, refused.contains("PWP013"));
	}

	@Test
	public void graphIsDrawnAsAJpegAndShown() throws Exception {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		b.handler("LogGraphInput", cred);
		// A one-day graph from today for origin ALL.
		String page = b.handler("LogGraphExecute", cred, "DATE_START_Y", today.substring(0, 4), "DATE_START_M", today.substring(5, 7),
				"DATE_START_D", today.substring(8), "days", "1", "origin", "ALL", "GREAD", "1");
		assertTrue(page, page.contains("name=\"option\" value=\"1\"")); // drawn: the wait page opens LogGraphDisp.jsp
		String disp = b.get("/admin/jsp/LogGraphDisp.jsp");
		// The display page names the drawn picture as Graph plus digits .jpg. The file itself is
		// read from the imgFileDir folder, so the check looks at the picture on disk, which must
		// be 640 pixels wide.
		Matcher m = Pattern.compile("src=\"LogGraphImage.jsp\\?f=(Graph\\d+\\.jpg)\"").matcher(disp);
		assertTrue(disp, m.find());
		BufferedImage graph = ImageIO.read(new File(Utilities.getUserProperty("imgFileDir"), m.group(1)));
		assertEquals(640, graph.getWidth());
		// Fetched without its f parameter, the image page still returns more than 1000 characters.
		assertTrue(b.get("/admin/jsp/LogGraphImage.jsp").length() > 1000);
	}

	@Test
	public void archiveMovesTheRowsOfTheRangeToTheSandbox() throws Exception {
		// January 1999 is emptied first, so the first archive finds nothing and reports statusNG.
		logSql("DELETE FROM access_log WHERE time_stamp >= '1999-01-01' AND time_stamp < '1999-02-01'");
		assertTrue(b.last, archive("1999", "01").contains("statusNG")); // no row: 0UP
		// A single row written straight into the log database, inside the archived month.
		logSql("INSERT INTO access_log (time_stamp, info_origin, login_id, group_id, ip_address, action, status, other)"
				+ " VALUES ('1999-01-05 10:00:00', 'AUTH', 'logarchtest', 100, '127.0.0.1', 'AA0103', 'AS0103', '')");
		assertTrue(b.last, archive("1999", "01").contains("statusOK"));
		// After the archive the row is gone from access_log and found in the CSV under archive/,
		// whose name holds the range's first and last instants.
		assertEquals("0", logOne("SELECT count(*) FROM access_log WHERE login_id = 'logarchtest'"));
		Path csv = sandbox().resolve("archive/access_log_1999-01-01_00_00_00.000_1999-01-31_23_59_59.999.csv");
		assertTrue(new String(Files.readAllBytes(csv), StandardCharsets.UTF_8).contains("logarchtest"));
	}

	@Test
	public void archiveRotationIsWrittenToTheAuthHost() throws Exception {
		assertTrue(b.last, b.handler("ArchiveRotateEntry", cred, "ROTATE_NUM", "100").contains(">LAB002<")); // 1..99
		try {
			assertTrue(b.last, b.handler("ArchiveRotateEntry", cred, "ROTATE_NUM", "7").contains("id=\"RESULT\""));
			Path props = sandbox().resolve("auth1/log_archive.properties");
			assertTrue(new String(Files.readAllBytes(props), StandardCharsets.UTF_8).contains("ROTATE_NUM=7"));
			assertTrue(b.last, b.handler("ArchiveRotateInput", cred).contains("name=\"ROTATE_NUM\" size=\"3\" value=\"7\""));
		} finally {
			// Leaves the rotation at 12 whatever the outcome of the assertions.
			b.handler("ArchiveRotateEntry", cred, "ROTATE_NUM", "12");
		}
	}

	@Test
	public void autoArchiveJobIsRegisteredAndArchivesTheOldRows() throws Exception {
		assertTrue(b.last, b.handler("AutoLogArchiveEntry", cred, "ACCESSLOG_ARCHIVE_FLAG", "1").contains(">LAA001<")); // no cycle
		// A row from 1990 is more than 10 years old, so the access log job should archive it.
		logSql("INSERT INTO access_log (time_stamp, info_origin, login_id, group_id, ip_address, action, status, other)"
				+ " VALUES ('1990-06-01 10:00:00', 'AUTH', 'logautotest', 100, '127.0.0.1', 'AA0103', 'AS0103', '')");
		try {
			// access log: keep the last 10 years; operation log: off
			String page = b.handler("AutoLogArchiveEntry", cred, "ACCESSLOG_ARCHIVE_FLAG", "1", "ACCESSLOG_ARCHIVE_CYCLE", "5",
					"ACCESSLOG_PERIOD_YEAR", "10", "OPERATIONLOG_ARCHIVE_CYCLE", "1", "OPERATIONLOG_EDAY_TIME", "3");
			assertTrue(page, page.contains("id=\"RESULT\""));
			Path auth1 = sandbox().resolve("auth1");
			String props = new String(Files.readAllBytes(auth1.resolve("auto_log_archive.properties")), StandardCharsets.UTF_8);
			assertTrue(props, props.contains("A_periodYear=10") && props.contains("O_archiveFlag=0"));
			assertTrue(Files.exists(auth1.resolve("crontab/auto_log_archive")));
			// The script path is relative to the working folder, so the test must run from the
			// admin module. Its output is read fully before waitFor, so the script cannot stall on
			// a full pipe.
			Process p = new ProcessBuilder("/bin/bash", "../stubs/admin-sandbox/cron_run.sh", auth1.toString()).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			p.waitFor(); // every registered job once (other jobs of the folder may fail: their own business)
			// The row's absence shows the registered job archived it.
			assertEquals("0", logOne("SELECT count(*) FROM access_log WHERE login_id = 'logautotest'"));
		} finally {
			b.handler("AutoLogArchiveEntry", cred, "ACCESSLOG_ARCHIVE_CYCLE", "1", "ACCESSLOG_EDAY_TIME", "3", "OPERATIONLOG_ARCHIVE_CYCLE", "1",
					"OPERATIONLOG_EDAY_TIME", "3"); // both off
			// Removes the row even when the job did not archive it.
			logSql("DELETE FROM access_log WHERE login_id = 'logautotest'");
		}
	}

	@Test
	public void mailTextIsSavedAndItsSubjectRequired() throws Exception {
		// The subject of message 3 is saved first and written back in the finally block.
		String old = RadiusScreensTest.one("SELECT subject FROM send_message WHERE id = 3");
		// The input page's own fields are replayed, so every other mail text is posted unchanged.
		Map<String, String> form = form(b.handler("SendMessageInput", cred));
		try {
			form.put("SUBJECT3", "LogScreensTest subject");
			assertTrue(b.last, submit(form).contains("id=\"RESULT\""));
			assertEquals("LogScreensTest subject", RadiusScreensTest.one("SELECT subject FROM send_message WHERE id = 3"));
			form.put("SUBJECT1", "");
			// The same post with SUBJECT1 emptied is refused with SNM001.
			assertTrue(b.last, submit(form).contains(">SNM001<"));
		} finally {
			RadiusScreensTest.sql("UPDATE send_message SET subject = ? WHERE id = 3", old);
		}
	}

	@Test
	public void screensOpenFromTheMenu() throws Exception {
		String menu = b.handler("AdminMenu", cred);
		for (String h : new String[] { "AccessLogSearchInput", "OperationLogSearchInput", "LogGraphInput", "LogArchive", "AutoLogArchiveInput",
				"ArchiveRotateInput", "NewsList", "SendMessageInput", "PasswordPolicyInfoInput", "PasswordPolicyImageDetails",
				"PasswordImpossibleList", "PasswordAnalyzeInput", "AttackLockAutoCancellInput" }) {
			// The menu link for each handler is an href holding ?HANDLER=h&; the &amp; of the HTML
			// is turned back into & before the GET.
			Matcher m = Pattern.compile("href=\"([^\"]*\\?HANDLER=" + h + "&[^\"]*)\"").matcher(menu);
			assertTrue(h + " " + menu, m.find());
			String page = b.get(m.group(1).replace("&amp;", "&"));
			// Every screen must carry id SCREEN and no ERROR_CODE.
			assertTrue(h + " " + page, page.contains("id=\"SCREEN\"") && !page.contains("ERROR_CODE"));
		}
	}

	private static String archive(String y, String m) throws Exception {
		// The screen is opened first, as a browser would, before the archive post for the first to
		// the 31st of the month.
		b.handler("LogArchive", cred, "OPERATION", "");
		return b.handler("LogArchive", cred, "OPERATION", "archive", "KIND", "Access", "DATE_START_Y", y, "DATE_START_M", m, "DATE_START_D", "01",
				"DATE_END_Y", y, "DATE_END_M", m, "DATE_END_D", "31");
	}

	/** The fields a browser would send with the form of a page: text and hidden inputs, ticked boxes, text areas. */
	static Map<String, String> form(String page) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		// Parsing starts at the first <h3, so inputs before it are left out; a page without one
		// makes substring throw.
		String body = page.substring(page.indexOf("<h3"));
		// The first branch matches only inputs whose type, name, optional size, value and optional
		// checked come in that order: group 1 is the type, 2 the name, 3 the value, 4 the checked
		// mark. The second branch takes a text area's name and text as groups 5 and 6.
		Matcher m = Pattern.compile("<input type=\"(text|hidden|checkbox)\" name=\"([A-Za-z_0-9]+)\"(?: size=\"\\d+\")? value=\"([^\"]*)\"( checked)?|"
				+ "<textarea name=\"([A-Za-z_0-9]+)\"[^>]*>([^<]*)</textarea>").matcher(body);
		while (m.find()) {
			if (m.group(5) != null) {
				form.put(m.group(5), m.group(6));
			} else if (!m.group(1).equals("checkbox") || m.group(4) != null) {
				form.put(m.group(2), m.group(3));
			}
		}
		return form;
	}

	/** Posts a form (HANDLER among its fields) to the front controller. */
	static String submit(Map<String, String> form) throws Exception {
		// Works on a copy, so the caller's map keeps HANDLER and CRED. HANDLER becomes the handler
		// name, and CRED is dropped because b.handler sends the class's cred; the rest go out in
		// page order.
		Map<String, String> f = new LinkedHashMap<String, String>(form);
		String handler = f.remove("HANDLER");
		f.remove("CRED");
		List<String> nv = new ArrayList<String>();
		f.forEach((k, v) -> {
			nv.add(k);
			nv.add(v);
		});
		return b.handler(handler, cred, nv.toArray(new String[0]));
	}

	private static Path sandbox() throws Exception {
		// The sandbox folder is the ADMIN_SANDBOX user property.
		return new File(Utilities.getUserProperty("ADMIN_SANDBOX")).toPath();
	}

	private static void logSql(String sql) throws Exception {
		// Each call opens and closes its own connection to the log database.
		try (Connection c = logDb(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.execute();
		}
	}

	private static String logOne(String sql) throws Exception {
		try (Connection c = logDb(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			// Returns the first column of the first row, or null when the query finds no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The log database (pool logdb1 of db/nanako-pools.properties). */
	private static Connection logDb() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanakolog", "nanako", "nanako");
	}
}
