/*
 * Drives the console's Windows logon screens through one logged-in browser and checks their effect
 * through the auth server's Windows servlets and the database, using the static helpers of
 * RadiusScreensTest to call those servlets and run SQL. Set-up saves the five windows_info offline
 * values as one comma-joined string, logs in and keeps CRED; clean-up writes those values back and
 * deletes the test user wintest01 from the tables the tests write. The tests that need the user
 * create it with newUser.
 */
package jp.co.caldabex.nanako.admin;

import static jp.co.caldabex.nanako.admin.RadiusScreensTest.auth;
import static jp.co.caldabex.nanako.admin.RadiusScreensTest.newUser;
import static jp.co.caldabex.nanako.admin.RadiusScreensTest.one;
import static jp.co.caldabex.nanako.admin.RadiusScreensTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Windows logon screens of the console: the offline settings the auth server hands the
 * Windows logon client (WinOffResourceChargeServer), a user's stored Windows domain accounts and their
 * clearing, the client download.
 */
public class WinScreensTest {

	/**
	 * The User-Agent passed to auth, the one the auth server takes as the Windows client.
	 */
	private static final String WIN = "SMX for Win";
	private static final String USER = "wintest01";

	private static AdminWar.Browser b;
	private static String cred;
	/**
	 * The five offline settings from before any test, in the order the restoring UPDATE binds
	 * them.
	 */
	private static String[] old;

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		old = one("SELECT concat_ws(',', offline_enable, offline_resources_limi, offline_resources_num, offline_attack,"
				+ " offline_attack_count) FROM windows_info").split(",");
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Null when start failed before reading them; nothing is restored then.
		if (old != null) {
			sql("UPDATE windows_info SET offline_enable = ?, offline_resources_limi = ?, offline_resources_num = ?, offline_attack = ?,"
					+ " offline_attack_count = ?", (Object[]) old);
		}
		// The user's rows in these four tables, its domain accounts and its transactions are
		// deleted so the next run starts without it.
		for (String t : new String[] { "alias", "lock_info", "user_info", "usermaster" }) {
			sql("DELETE FROM " + t + " WHERE user_id = ?", USER);
		}
		sql("DELETE FROM win_account WHERE login_id = ?", USER);
		sql("DELETE FROM ctrantbl WHERE loginid = ?", USER);
	}

	@Test
	public void offlineSettingsReachTheWindowsClient() throws Exception {
		assertTrue(b.handler("WinAttestationInput", cred), b.last.contains("name=\"OFFLINE_RESOURCES_NUM\""));
		// Limit 9, count 4 and the lock on with 2 attempts; the auth server's reply must carry
		// them as TLM=9, NM=4, LK=1 and LKN=2.
		b.handler("WinAttestationEntry", cred, "OFFLINE_ENABLE", "1", "OFFLINE_RESOURCES_LIMI", "9", "OFFLINE_RESOURCES_NUM", "4",
				"OFFLINE_ATTACK", "1", "OFFLINE_ATTACK_COUNT", "2");
		assertTrue(b.last, b.last.contains("The Windows logon settings have been saved."));
		assertTrue(b.handler("WinAttestationInput", cred), b.last.contains("name=\"OFFLINE_RESOURCES_NUM\" value=\"4\""));

		newUser(USER, "wintest01@example.test");
		// The second line of the challenge reply, after its first three characters, is the receipt
		// used for the confirmation and the offline resources.
		String receipt = auth("ChallengeServer", "alias=" + USER + "&from=WIN", WIN).get(1).substring(3);
		assertEquals("0", auth("WinConfirmationServer", "alias=" + USER + "&receipt=" + receipt
				+ "&hash=userpass1&domain=CORP&conftype=4&hashflg=0", WIN).get(0));
		List<String> res = auth("WinOffResourceChargeServer", "alias=" + USER + "&receipt=" + receipt, WIN);
		assertEquals(res.toString(), "0", res.get(0));
		assertTrue(res.toString(), res.contains("TLM=9") && res.contains("NM=4") && res.contains("LK=1") && res.contains("LKN=2"));
		// With NM=4 the reply must hold a PNO4 line and no PNO5.
		assertTrue(res.toString(), res.stream().anyMatch(l -> l.startsWith("PNO4=")) && res.stream().noneMatch(l -> l.startsWith("PNO5=")));
	}

	@Test
	public void offlineSettingRules() throws Exception {
		// One entry breaks three rules at once: limit 0, a count that is not a number and a blank
		// attack count; all three codes must come back together.
		b.handler("WinAttestationEntry", cred, "OFFLINE_ENABLE", "1", "OFFLINE_RESOURCES_LIMI", "0", "OFFLINE_RESOURCES_NUM", "abc",
				"OFFLINE_ATTACK_COUNT", "");
		assertTrue(b.last, b.last.contains(">WIN011<") && b.last.contains(">WIN022<") && b.last.contains(">WIN003<"));
		// A second entry: a blank limit, a count of 1001 and an attack count of 100, again
		// answered with three codes at once.
		b.handler("WinAttestationEntry", cred, "OFFLINE_RESOURCES_LIMI", "", "OFFLINE_RESOURCES_NUM", "1001", "OFFLINE_ATTACK_COUNT", "100");
		assertTrue(b.last, b.last.contains(">WIN001<") && b.last.contains(">WIN012<") && b.last.contains(">WIN013<"));
	}

	@Test
	public void domainAccountsCleared() throws Exception {
		newUser(USER, "wintest01@example.test");
		String receipt = auth("ChallengeServer", "alias=" + USER + "&from=WIN", WIN).get(1).substring(3);
		auth("WinConfirmationServer", "alias=" + USER + "&receipt=" + receipt + "&hash=userpass1&domain=CORP&conftype=4&hashflg=0", WIN);
		// The domain logon with update=1 stores the CORP account, which the console then lists as
		// DOMAIN_INFO0 with the value user&CORP, escaped as &amp; in the page.
		assertEquals("0", auth("WinDomainAuthServer", "alias=" + USER + "&receipt=" + receipt
				+ "&update=1&winDomain=CORP&winUser=alice&winPW=secret&offinfo=0", WIN).get(0));
		b.handler("WinDomainInfoInput", cred, "USER_ID", USER, "GROUP_ID", "100");
		assertTrue(b.last, b.last.contains("name=\"DOMAIN_INFO0\" value=\"" + USER + "&amp;CORP\""));
		// Asking to clear one account without naming it in DOMAIN_INFO0 is refused with DOM013.
		b.handler("WinDomainInfoEntry", cred, "USER_ID", USER, "GROUP_ID", "100", "DOMAIN_INFO_NO", "1");
		assertTrue(b.last, b.last.contains(">DOM013<"));
		b.handler("WinDomainInfoEntry", cred, "USER_ID", USER, "GROUP_ID", "100", "DOMAIN_INFO_NO", "1", "DOMAIN_INFO0", USER + "&CORP");
		assertTrue(b.last, b.last.contains("The stored Windows domain accounts have been cleared."));
		// The user's win_account rows must be gone, and the input page then shows its no-accounts
		// mark.
		assertEquals("0", one("SELECT count(*)::text FROM win_account WHERE login_id = ?", USER));
		assertTrue(b.handler("WinDomainInfoInput", cred, "USER_ID", USER, "GROUP_ID", "100"), b.last.contains("id=\"NO_DOMAIN_INFO\""));
	}

	@Test
	public void clientDownload() throws Exception {
		assertTrue(b.handler("WinDownloadList", cred), b.last.contains("SecureMatrix for Windows (XP)"));
		// WIN_FLAG 1 answers with that client's file as the body, checked by its opening text.
		b.handler("WinDownload", cred, "WIN_FLAG", "1");
		assertTrue(b.last, b.last.startsWith("Stand-in for the SecureMatrix for Windows client installer (vista)"));
	}

	@Test
	public void failedDownloadKeepsTheSessionTimeout() throws Exception {
		// The console session's max inactive interval, read on the server side before and after a
		// download that fails with SYS019 for WIN_FLAG 2, must not change.
		int timeout = b.sessionTimeout();
		b.handler("WinDownload", cred, "WIN_FLAG", "2");
		assertTrue(b.last, b.last.contains("SYS019"));
		assertEquals(timeout, b.sessionTimeout());
	}
}
