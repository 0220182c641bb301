package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front controller at servlet/AdminManager (RequestHandleServlet, handler.properties,
 * CommonController): the credential of the session's login (SYS021), the handler's privilege
 * (handler_privilege against the user's usermaster flags: MNG300), unknown or missing handlers.
 */
public class FrontControllerTest {

	/** an administrator of the admin group who holds only the news privilege (SHOW_INFO) */
	private static final String NEWS_ONLY = "fctnews";

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// a copy of the seeded administrator (same password) with only SHOW_INFO
		AdminWar.sql(delete(),
				"INSERT INTO usermaster SELECT (jsonb_populate_record(NULL::usermaster, to_jsonb(u)"
						+ " || '{\"user_id\":\"" + NEWS_ONLY + "\",\"admin\":\"0\",\"show_info\":\"1\"}')).* FROM usermaster u WHERE user_id = 'admin'",
				"INSERT INTO alias SELECT (jsonb_populate_record(NULL::alias, to_jsonb(a)"
						+ " || '{\"login_id\":\"" + NEWS_ONLY + "\",\"user_id\":\"" + NEWS_ONLY + "\"}')).* FROM alias a WHERE login_id = 'admin'",
				"INSERT INTO lock_info SELECT (jsonb_populate_record(NULL::lock_info, to_jsonb(l)"
						+ " || '{\"user_id\":\"" + NEWS_ONLY + "\"}')).* FROM lock_info l WHERE user_id = 'admin'");
	}

	@AfterClass
	public static void removeUser() throws Exception {
		AdminWar.sql(delete());
	}

	private static String delete() {
		return "DELETE FROM lock_info WHERE user_id = '" + NEWS_ONLY + "'; DELETE FROM alias WHERE user_id = '" + NEWS_ONLY
				+ "'; DELETE FROM usermaster WHERE user_id = '" + NEWS_ONLY + "'";
	}

	private static String loggedIn(AdminWar.Browser b, String loginId) throws Exception {
		b.login(loginId, "adminpass1");
		String cred = b.field("CRED");
		assertTrue(b.last, cred != null);
		return cred;
	}

	@Test
	public void credentialMustBeTheLogins() throws Exception {
		AdminWar.Browser b = new AdminWar.Browser();
		String cred = loggedIn(b, "admin");
		String menu = b.handler("AdminMenu", cred);
		assertTrue(menu, menu.contains("HANDLER=UserList"));
		assertFalse(menu, menu.contains("ERROR_CODE"));

		String wrong = String.valueOf((Integer.parseInt(cred) + 1) % 100000);
		assertTrue(b.handler("AdminMenu", wrong).contains(">SYS021<"));
		assertTrue(b.handler("UserList", "").contains(">SYS021<"));
	}

	@Test
	public void noLoginGivesSys021() throws Exception {
		AdminWar.Browser b = new AdminWar.Browser();
		b.get("/admin/");
		assertTrue(b.handler("UserList", "12345").contains(">SYS021<"));
	}

	@Test
	public void unknownOrMissingHandler() throws Exception {
		AdminWar.Browser b = new AdminWar.Browser();
		assertTrue(b.handler("NoSuchHandler", "1").contains(">SYS004<"));
		// the base class of the service handlers is no handler of its own
		assertTrue(b.handler("ServiceRegist", "1").contains(">SYS004<"));
		assertTrue(b.post("/admin/servlet/AdminManager", "CRED", "1").contains(">SYS003<"));
	}

	@Test
	public void handlerOutsideTheUsersPrivilegeGivesMng300() throws Exception {
		AdminWar.Browser b = new AdminWar.Browser();
		String cred = loggedIn(b, NEWS_ONLY);
		// backup is for administrators only
		assertTrue(b.last = b.handler("BackupTop", cred), b.last.contains(">MNG300<"));
		// the menu shows the news only
		String menu = b.handler("AdminMenu", cred);
		assertTrue(menu, menu.contains("HANDLER=NewsList"));
		assertFalse(menu, menu.contains("HANDLER=BackupTop"));

		// the administrator may
		AdminWar.Browser a = new AdminWar.Browser();
		String adminCred = loggedIn(a, "admin");
		String backup = a.handler("BackupTop", adminCred);
		assertFalse(backup, backup.contains("ERROR_CODE"));
		assertTrue(backup, backup.contains("id=\"HANDLER\">Backup<"));
	}

	/** Every code of msg_en has its own text (none the general "could not be completed") and one in msg_ja. */
	@Test
	public void everyCodeHasItsOwnText() throws Exception {
		Properties en = new Properties();
		Properties ja = new Properties();
		en.load(FrontControllerTest.class.getResourceAsStream("/msg_en.properties"));
		ja.load(FrontControllerTest.class.getResourceAsStream("/msg_ja.properties"));
		assertEquals(en.keySet(), ja.keySet());
		for (String code : en.stringPropertyNames()) {
			assertFalse(code, en.getProperty(code).contains("could not be completed"));
		}
	}
}
