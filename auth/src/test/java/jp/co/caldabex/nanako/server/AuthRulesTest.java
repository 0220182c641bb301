package jp.co.caldabex.nanako.server;

import static jp.co.caldabex.nanako.server.AuthTestServer.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on: attack lock counts, expiry, the password (pattern) policy. */
public class AuthRulesTest {

	/** lock_info.ATTACK_NUM failures are allowed; the next one locks (status 39) until unlocked. */
	@Test
	public void attackLockAfterTheSetNumberOfFailures() throws Exception {
		newUser("tlock");
		// With attack_num 2, CH reads 2 after the first failure and 1 after the second, and the
		// third failure locks.
		update("update lock_info set attack_num = 2 where user_id = 'tlock'");
		Map<String, String> first = login("tlock", "wrongpw1");
		assertEquals("22", first.get("ST"));
		assertEquals("2", first.get("CH"));
		assertEquals("1", login("tlock", "wrongpw1").get("CH"));
		Map<String, String> third = login("tlock", "wrongpw1");
		assertEquals("39", third.get("ST"));
		assertEquals("EM_LCK_ATC", third.get("EM"));
		// The lock is kept in lock_info, not only reported in the reply.
		assertEquals("1", query("nanakodb", "select attack_lock from lock_info where user_id = 'tlock'"));
		// locked: even the right password gets no challenge
		Map<String, String> chal = challenge("tlock");
		assertEquals("39", chal.get("ST"));
		assertEquals("0", chal.get("RC"));
		// Unlocking is done straight in the table, leaving the failure count as it was.
		update("update lock_info set attack_lock = '0' where user_id = 'tlock'");
		// a success starts the count again
		assertEquals("0", login("tlock", "userpass1").get("ST"));
		assertEquals("2", login("tlock", "wrongpw1").get("CH"));
	}

	/** With ATTACK_FLAG off failures are not counted and never lock. */
	@Test
	public void noAttackLockWhenSwitchedOff() throws Exception {
		newUser("tnolock");
		update("update lock_info set attack_flag = '0', attack_num = 1 where user_id = 'tnolock'");
		for (int i = 0; i < 3; i++) {
			Map<String, String> ro = login("tnolock", "wrongpw1");
			assertEquals("22", ro.get("ST"));
			// CH is -1 when failures are not counted.
			assertEquals("-1", ro.get("CH"));
		}
		assertEquals("0", login("tnolock", "userpass1").get("ST"));
	}

	/** A fixed password past alias.VALID_TERM gets no challenge (36 EM_PSWD_LMT). */
	@Test
	public void expiredPassword() throws Exception {
		newUser("texp");
		// One day in the past is enough to expire the fixed password.
		update("update alias set valid_term = now() - interval '1 day' where login_id = 'texp'");
		Map<String, String> chal = challenge("texp");
		assertEquals("36", chal.get("ST"));
		assertEquals("EM_PSWD_LMT", chal.get("EM"));
	}

	/** A challenge older than CTranTblSessionTimeout (30 minutes) can no longer be answered. */
	@Test
	public void expiredChallenge() throws Exception {
		newUser("ttran");
		challenge("ttran");
		// 31 minutes is one past the 30-minute timeout.
		update("update ctrantbl set registdate = registdate - interval '31 minutes' where loginid = 'ttran'");
		Map<String, String> ro = post("TokenConfirmation", "alias=ttran&hash=userpass1&cip=127.0.0.1");
		assertEquals("13", ro.get("ST"));
		assertEquals("EM_ILLEGAL_TRAN", ro.get("EM"));

		// the same for the last step of a pattern change
		String receipt = patternChallenge("ttran");
		assertEquals("0", newPattern("ttran", receipt, "newpass12", "newpass12").get("ST"));
		// Only this receipt's row is aged, so the earlier, already expired transaction plays no
		// part. receiptnum takes the receipt as a number.
		update("update ctrantbl set registdate = registdate - interval '31 minutes' where receiptnum = ?",
				Integer.parseInt(receipt));
		Map<String, String> fix = post("DecidePswdServer", "alias=ttran&newid=ttran&receipt=" + receipt + "&func=OK");
		assertEquals("13", fix.get("ST"));
		assertEquals("EM_AUTH_TIMEOUT", fix.get("EM"));
		// The refused fix leaves the old password in force.
		assertEquals("0", login("ttran", "userpass1").get("ST"));
	}

	/** password_info of group 0: at least 8 characters, not the current password. */
	@Test
	public void patternPolicy() throws Exception {
		newUser("tpol");
		String receipt = patternChallenge("tpol");
		Map<String, String> shortPw = newPattern("tpol", receipt, "short1", "short1");
		assertEquals("43", shortPw.get("ST"));
		assertEquals("EM_PSWD_LEN", shortPw.get("EM"));
		// the two entries must have the same length
		assertEquals("12", newPattern("tpol", receipt, "newpass12", "newpass123").get("ST"));
		Map<String, String> same = newPattern("tpol", receipt, "userpass1", "userpass1");
		assertEquals("42", same.get("ST"));
		assertEquals("EM_OLD_PSWD", same.get("EM"));
		// The same receipt stays usable after refused entries until one is accepted.
		assertEquals("0", newPattern("tpol", receipt, "goodpass9", "goodpass9").get("ST"));
	}

	/** No fix without a new password that PasswordServer accepted: the old password stays. */
	@Test
	public void noFixAfterRefusedPassword() throws Exception {
		newUser("tref");
		String receipt = patternChallenge("tref");
		assertEquals("42", newPattern("tref", receipt, "userpass1", "userpass1").get("ST"));
		Map<String, String> fix = post("DecidePswdServer", "alias=tref&newid=tref&receipt=" + receipt + "&func=OK");
		assertEquals("91", fix.get("ST"));
		assertEquals("EM_ILLEGAL_TRAN", fix.get("EM"));
		// The stored image is still the one for userpass1, so nothing was written by the refused
		// fix.
		assertEquals(USERPASS1, query("nanakodb", "select image from alias where login_id = 'tref'"));
		assertEquals("0", login("tref", "userpass1").get("ST"));
	}

	/**
	 * history_save_num (3) rows are kept; trimming the oldest flags that row alone, also when a
	 * kept row holds the same stored pattern (one reused after a change of method).
	 */
	@Test
	public void historyTrimWithRepeatedPattern() throws Exception {
		newUser("thist");
		for (int days = 1; days <= 3; days++) {
			// Three rows, 1 to 3 days old, fill history_save_num. The 1- and 3-day rows share
			// USERPASS1, and the 2-day row holds another pattern, so the oldest row's pattern also
			// appears in a kept row.
			update("insert into history (login_id, old_password, invalid_reason, group_id, regist_date, update_date,"
					+ " update_id, delete_flag) values ('thist', ?, '', 100, now() - ? * interval '1 day', now(), 'thist', '0')",
					days == 2 ? "097A2E15C893E4BD64E0EF459C93D208AB290352CDCD6230" : USERPASS1, days);
		}
		String receipt = patternChallenge("thist");
		assertEquals("0", newPattern("thist", receipt, "newpass12", "newpass12").get("ST"));
		assertEquals("0", post("DecidePswdServer", "alias=thist&newid=thist&receipt=" + receipt + "&func=OK").get("ST"));
		// Trimming by pattern instead of by row would flag both USERPASS1 rows and give 2.
		assertEquals("1", query("nanakodb", "select count(*) from history where login_id = 'thist' and delete_flag = '1'"));
		assertEquals("0", login("thist", "newpass12").get("ST"));
	}

	/** Challenge and PatternServer with the right answer: the receipt of the pattern change. */
	private static String patternChallenge(String id) throws Exception {
		Map<String, String> chal = challenge(id);
		Map<String, String> pat = post("PatternServer", "alias=" + id + "&challenge=" + chal.get("CC")
				+ "&charcheck=" + chal.get("CHA") + "&mouse=" + chal.get("MO")
				+ "&hashflg=0&hash=userpass1&newid=" + id + "&newtype=4&fdom=&authMethod=&matrixGenMode=");
		assertEquals("0", pat.get("ST"));
		// This receipt is the one PasswordServer and DecidePswdServer must be given.
		return pat.get("RC");
	}

	private static Map<String, String> newPattern(String id, String receipt, String pw0, String pw1) throws Exception {
		return post("PasswordServer", "alias=" + id + "&newid=" + id + "&receipt=" + receipt
				+ "&password0=" + pw0 + "&password1=" + pw1 + "&fdom=&authMethod=&matrixGenMode=");
	}
}
