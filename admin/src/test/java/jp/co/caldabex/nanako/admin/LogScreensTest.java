package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log, news and password-policy screens (issues 8, 9) through the war's front controller: the log
 * searches and their conditions, the export, news posted to a group, the policy rules of the entry screen.
 * Settings that need the stand-in scripts (archive, rotation, auto cancel) are left to the running war.
 */
public class LogScreensTest {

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

	private static String[] dates(String y, String m, String d) {
		return new String[] { "DATE_START_Y", y, "DATE_START_M", m, "DATE_START_D", d, "DATE_START_H", "99",
				"DATE_END_Y", "", "DATE_END_M", "", "DATE_END_D", "", "DATE_END_H", "99" };
	}

	private static String search(String handler, String... more) throws Exception {
		String[] nv = new String[4 + more.length];
		nv[0] = "OPERATION";
		nv[1] = "extract";
		nv[2] = "disp_cnt";
		nv[3] = "50";
		System.arraycopy(more, 0, nv, 4, more.length);
		return b.handler(handler, cred, nv);
	}

	private static String[] concat(String[] a, String... c) {
		String[] r = new String[a.length + c.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(c, 0, r, a.length, c.length);
		return r;
	}

	@Test
	public void accessLogByDateAndLoginIdWithTextsAndExport() throws Exception {
		// this class's own login wrote AA0103/AS0103 for admin today
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		String page = search("AccessLogSearchExecute", concat(dates(today.substring(0, 4), today.substring(5, 7), today.substring(8)), "Login_ID", "adm*"));
		assertFalse(page, page.contains("ERROR_CODE"));
		assertTrue(page, page.contains("<td>admin</td>"));
		assertTrue(page, page.contains("Login completed"));
		assertFalse(page, page.contains("<td>user01</td>"));
		String csv = b.get("/admin/servlet/AdminManager?HANDLER=LogExportExecute&OPERATION=access&CRED=" + cred);
		assertTrue(csv, csv.contains("\"admin\"") && csv.contains("\"Login completed\""));
	}

	@Test
	public void malformedDateGivesItsMessage() throws Exception {
		String page = search("AccessLogSearchExecute", dates("2026", "13", "45"));
		assertTrue(page, page.contains(">RDB022<"));
	}

	@Test
	public void operationLogByGroup() throws Exception {
		b.handler("GroupSearchInput", cred); // an operation row of group 1
		String page = search("OperationLogSearchExecute", concat(dates("", "", ""), "Group_ID", "1"));
		assertFalse(page, page.contains("ERROR_CODE"));
		assertTrue(page, page.contains("<td>1</td>"));
		assertFalse(page, search("OperationLogSearchExecute", concat(dates("", "", ""), "Group_ID", "99999")).contains("<td>admin</td>"));
	}

	@Test
	public void newsPostedToAGroupReachesGetNews() throws Exception {
		AdminWar.sql("DELETE FROM news WHERE group_id = 100 AND news_title = 'LogScreensTest news'");
		String list = b.handler("NewsList", cred, "GROUP_ID", "100");
		assertTrue(list, list.contains("id=\"NEWS_LIST\""));
		b.handler("NewsInput", cred, "OPERATION", "Ilist", "GROUP_ID", "100");
		String added = b.handler("NewsInput", cred, "OPERATION", "INSERT", "GROUP_ID", "100", "NEWS_TITLE", "LogScreensTest news",
				"NEWS_COMMENT1", "line one", "NEWS_COMMENT2", "", "NEWS_COMMENT3", "", "NEWS_COMMENT4", "", "NEWS_COMMENT5", "", "NEWS_COMMENT6", "");
		assertTrue(added, added.contains("The news was added."));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<li>(\\d+): LogScreensTest news</li>").matcher(added);
		assertTrue(added, m.find());
		String done = b.handler("NewsInput", cred, "OPERATION", "COMMIT", "GROUP_ID", "100", "CNT", m.group(1), "ADMIN_NEWS", "0");
		assertTrue(done, done.contains("The news to show was set."));
		String shown = b.handler("NewsList", cred, "GROUP_ID", "100");
		assertTrue(shown, shown.contains("name=\"CNT\" value=\"" + m.group(1) + "\" checked"));
	}

	@Test
	public void policyValueOutOfRangeIsRefused() throws Exception {
		String page = b.handler("PasswordPolicyInfoInput", cred);
		assertTrue(page, page.contains("name=\"HISTORY_SAVE_NUM\""));
		String refused = b.handler("PasswordPolicyInfoEntry", cred, "PASSWORD_TYPE", "1", "MINIMUM_PASSWORD", "2", "MINIMUM_PASSWORD_SM", "8",
				"HISTORY_SAVE_NUM", "3", "FIXPW_VALID", "90", "FIXPW_ALARM", "7", "IMAGEPW_VALID", "90", "IMAGEPW_ALARM", "7",
				"MINIMUM_FIXPW_NUM", "1", "MINIMUM_IMAGEPW_NUM", "1", "DEFAULT_PASSWORD", "");
		assertTrue(refused, refused.contains("PWP013"));
	}
}
