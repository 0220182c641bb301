/*
 * Exercises the console's user screens through an AdminWar.Browser and checks their effect by
 * querying the PostgreSQL tables directly. The war is started once per class. Before each test,
 * the users ust1, ust2 and ust3 are rebuilt in group 100 and a new browser logs in as admin,
 * keeping its CRED token for every handler call. The helpers user, update and value write and read
 * the tables on separate connections, and entry posts the full UserEntry form. Several tests
 * depend on an order of calls: a search comes before export or plural update, and an import comes
 * before its report, error export and import-update.
 */
package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.caldabex.util.Utilities;

/**
 * The user screens of the console through RequestHandleServlet: list and search, add (its validation and
 * the licence's user limit), edit, locks and attack locks, login IDs, export / import / import-update, plural
 * update, delete; the login's user template, the password expiry counts, the alert for the last sub administrator,
 * the refusal of the user format. Each test works on its own users "ust*" of group 100, made here.
 */
public class UserScreensTest {

	/**
	 * A new browser and login for each test.
	 */
	private AdminWar.Browser admin;
	private String cred;

	@BeforeClass
	public static void startWar() throws Exception {
		AdminWar.start();
	}

	@Before
	public void login() throws Exception {
		// Rebuilding here undoes what earlier tests changed, such as renames, locks, soft deletes
		// and sub_admin.
		for (String id : new String[] {"ust1", "ust2", "ust3"}) {
			user(id);
		}
		// Also removes the extra login ID ust1b, by its login_id.
		update("delete from alias where login_id = ?", "ust1b");
		admin = new AdminWar.Browser();
		admin.login("admin", "adminpass1");
		cred = admin.field("CRED");
	}

	/** (Re)makes a user of group 100 as the admin side stores it: usermaster, user_info, lock_info, alias. */
	static void user(String id) throws Exception {
		// The deletes run before the inserts so the call can be repeated; vgrp_belong rows are
		// removed but not made again.
		for (String t : new String[] {"usermaster", "user_info", "lock_info", "vgrp_belong"}) {
			update("delete from " + t + " where user_id = ?", id);
		}
		update("delete from alias where user_id = ?", id);
		// Every role flag is '0', so these users are plain users that the list and search show.
		update("insert into usermaster (user_id, group_id, kind, name, mail, post, belong, gsb_level, isb_group, admin, sub_admin,"
				+ " file_exchange, group_manager, attack_lock, date_lock, template, show_info, show_log, audit, sub_audit,"
				+ " regist_date, update_date, update_id) values (?, 100, 1, ?, ?, 'Dev', 'Team', 1, 1,"
				+ " '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', now(), now(), 'test')", id, "Name " + id, id + "@example.com");
		update("insert into user_info (user_id, group_id, birthday, blood, employee_num, ext_num, ruby, other1, other2, other3, other4)"
				+ " values (?, 100, '', '', '', '', '', '', '', '', '')", id);
		// Attack lock on with a limit of 5 failures, the same values the lock tests send.
		update("insert into lock_info (user_id, group_id, attack_flag, attack_num, alert, access_flag, access_num, confirmation_times,"
				+ " regist_date, update_date, update_id) values (?, 100, '1', 5, '0', '0', 0, 0, now(), now(), 'test')", id);
		// The login ID equals the user ID, with method 4, the same image as the seeded user and a
		// valid term far ahead.
		update("insert into alias (login_id, user_id, group_id, last_login_date, method, image, setup_date, valid_term, attack_count,"
				+ " image_flag, pw_change, regist_date, update_date, update_id) values (?, ?, 100, '1970-01-01 00:00:00', 4,"
				+ " '3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230', now(), '2099-12-31 23:59:59.999', 0, '1', '0', now(), now(), 'test')",
				id, id);
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanako", "nanako", "nanako");
	}

	static void update(String sql, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			// Each statement runs on a fresh connection and, under default auto-commit, is
			// committed at once.
			ps.executeUpdate();
		}
	}

	static String value(String sql, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// First column of the first row, or null when no row matches.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The fields UserEntry reads (every text field must be sent). */
	private String entry(String op, String userId, String name, String mail, String... more) throws Exception {
		// Every text field UserEntry reads, with empty or fixed values, including SUB_ADMIN 0;
		// callers append LOGIN_ID, METHOD, group or FORCE_ENTRY pairs.
		String[] base = {"OPERATION", op, "USER_ID", userId, "NAME", name, "MAIL", mail, "GROUP_ID", "100", "RUBY", "", "BIRTHDAY", "",
				"BLOOD", "", "EMPLOYEE_NUM", "", "EXT_NUM", "", "POST", "Dev", "BELONG", "Team", "INPUT_DATE_Y", "", "INPUT_DATE_M", "",
				"INPUT_DATE_D", "", "OTHER1", "", "OTHER2", "", "OTHER3", "", "OTHER4", "", "GSB_LEVEL", "1", "ISB_GROUP", "1",
				"SUB_ADMIN", "0", "SUB_AUDIT", "0", "GROUP_MANAGER", "0"};
		// The extra pairs go after the base: the 48 base strings plus 4 extra make a 52-entry
		// name/value array.
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return admin.handler("UserEntry", cred, all);
	}

	@Test
	public void listAndSearch() throws Exception {
		assertTrue(admin.handler("UserList", cred).contains(">ust1</a>"));
		assertTrue(admin.handler("UserSearchInput", cred, "OPERATION", "new").contains("name=\"user_ID\""));
		// switch_User AND with only user_ID set narrows the result to ust2, one user.
		String page = admin.handler("UserSearchExecute", cred, "OPERATION", "search", "user_ID", "ust2", "switch_User", "AND");
		assertTrue(page, page.contains("<p id=\"COUNT\">1 users found."));
		assertTrue(page.contains("launch('UserInformation','ust2','100'"));
	}

	@Test
	public void addUsersMenuEntryOpensTheUserEntry() throws Exception {
		assertTrue(admin.last, admin.menu(cred, "Add users").contains("name=\"LOGIN_ID\""));
	}

	/** The list leaves out the administrators and auditors, as the search and the per-user screens do. */
	@Test
	public void listLeavesOutAdministrators() throws Exception {
		String list = admin.handler("UserList", cred);
		assertTrue(list, list.contains("USER_ID=ust1&amp;") && !list.contains("USER_ID=admin&amp;"));
	}

	/** Adding: a required field left empty gives its message; with no licence the user limit refuses the rest. */
	@Test
	public void addIsValidatedAndLimitedByTheLicence() throws Exception {
		assertTrue(admin.handler("UserInput", cred, "OPERATION", "insert").contains("name=\"LOGIN_ID\""));
		// Empty USER_ID and NAME give USR001, a bad mail gives USR023, and the otherwise valid
		// entry is stopped by the user limit with USR101.
		assertTrue(entry("insert", "", "", "ust9@example.com", "LOGIN_ID", "ust9", "METHOD", "4").contains("USR001"));
		assertTrue(entry("insert", "ust9", "Nine", "not-a-mail", "LOGIN_ID", "ust9", "METHOD", "4").contains("USR023"));
		assertTrue(entry("insert", "ust9", "Nine", "ust9@example.com", "LOGIN_ID", "ust9", "METHOD", "4").contains("USR101"));
		// The refused adds leave no usermaster row.
		assertEquals(null, value("select user_id from usermaster where user_id = ?", "ust9"));
	}

	@Test
	public void editAndInformation() throws Exception {
		assertTrue(admin.handler("UserInput", cred, "OPERATION", "update", "USER_ID", "ust1", "GROUP_ID", "100").contains("value=\"Name ust1\""));
		String page = entry("update", "ust1", "Renamed", "ust1@example.com", "USER_OLD_GROUP_ID", "100", "USER_GROUP_ID", "100");
		assertTrue(page, page.contains("The user was saved."));
		assertEquals("Renamed", value("select name from usermaster where user_id = ?", "ust1"));
		assertTrue(admin.handler("UserInformation", cred, "USER_ID", "ust1", "GROUP_ID", "100").contains("<td>Renamed</td>"));
	}

	@Test
	public void lockAndAttackLock() throws Exception {
		assertTrue(admin.handler("UserLockInfo", cred, "USER_ID", "ust2", "GROUP_ID", "100").contains("name=\"FORCED\""));
		// the seeded user too: its stored mail passes the screen's own check
		admin.handler("UserLockUpdate", cred, "USER_ID", "user01", "GROUP_ID", "100", "FORCED", "1", "ATTACK_FLAG", "1", "ATTACK_NUM", "5");
		// FORCED sent as 1 stores 1; the next update leaves FORCED out and the stored value
		// becomes 0, so an absent field clears the forced lock.
		assertEquals("1", value("select forced from lock_info where user_id = ?", "user01"));
		admin.handler("UserLockUpdate", cred, "USER_ID", "user01", "GROUP_ID", "100", "ATTACK_FLAG", "1", "ATTACK_NUM", "5");
		assertEquals("0", value("select forced from lock_info where user_id = ?", "user01"));

		// ust2 and ust3 are locked directly in the table; cancelling ust2 leaves ust3 for the
		// cancel-all step.
		update("update lock_info set attack_lock = '1' where user_id in (?, ?)", "ust2", "ust3");
		assertTrue(admin.handler("AttackLockCancel", cred, "CANCEL_LOGIN_ID", "ust2").contains("The attack lock of ust2 was cancelled."));
		assertEquals("0", value("select attack_lock from lock_info where user_id = ?", "ust2"));
		// A second cancel of the same login reports that it is not locked, and an unknown login
		// gets its own message.
		assertTrue(admin.handler("AttackLockCancel", cred, "CANCEL_LOGIN_ID", "ust2").contains("ust2 is not attack-locked."));
		assertTrue(admin.handler("AttackLockCancel", cred, "CANCEL_LOGIN_ID", "nosuchlogin").contains("No user has the login ID"));
		assertTrue(admin.handler("AttackLockCancelAll", cred).contains("Every attack lock was cancelled."));
		assertEquals("0", value("select attack_lock from lock_info where user_id = ?", "ust3"));
	}

	/** A mistake in the lock screen gives the text of its own check (msg_en), not a general one. */
	@Test
	public void lockMistakesGiveTheirOwnMessages() throws Exception {
		// Hour 25 is outside 0-23 and gives ACS002 with its msg_en text.
		String page = admin.handler("UserLockUpdate", cred, "USER_ID", "ust2", "GROUP_ID", "100", "TIME_LOCK_START_H", "25",
				"TIME_LOCK_START_M", "00", "TIME_LOCK_END_H", "23", "TIME_LOCK_END_M", "00", "ATTACK_FLAG", "1", "ATTACK_NUM", "5");
		assertTrue(page, page.contains("ACS002</span> The start of the time lock is not a valid time (hour 0-23, minute 0-59)."));
		// A non-numeric failure count gives ACS031.
		page = admin.handler("UserLockUpdate", cred, "USER_ID", "ust2", "GROUP_ID", "100", "ATTACK_FLAG", "1", "ATTACK_NUM", "abc");
		assertTrue(page, page.contains("ACS031</span> The number of failures of the attack lock must be a number from 0 to 99."));
	}

	@Test
	public void loginIdsAddResetDelete() throws Exception {
		// Adds a second login ID ust1b to ust1, which the next steps list, reset and delete.
		assertTrue(admin.handler("UserAliasEntry", cred, "USER_ID", "ust1", "GROUP_ID", "100", "LOGIN_ID", "ust1b", "METHOD", "4")
				.contains("was added"));
		assertTrue(admin.handler("UserAliasList", cred, "USER_ID", "ust1", "GROUP_ID", "100").contains("<td>ust1b</td>"));
		String page = admin.handler("UserAliasPasswordReset", cred, "USER_ID", "ust1", "GROUP_ID", "100", "LOGIN_ID", "ust1b", "DEF_PW_VIEW", "1");
		assertTrue(page, page.contains("was reset."));
		admin.handler("UserAliasDelete", cred, "USER_ID", "ust1", "GROUP_ID", "100", "LOGIN_ID", "ust1b");
		// The delete only sets delete_flag to 1, so the row stays.
		assertEquals("1", value("select delete_flag from alias where login_id = ?", "ust1b"));
	}

	/** Export the found users, change the CSV, import it (one bad line, one existing user), then import-update it. */
	@Test
	public void exportImportAndImportUpdate() throws Exception {
		// The export writes the users of the last search, so the search for ust3 must come first.
		admin.handler("UserSearchExecute", cred, "OPERATION", "search", "user_ID", "ust3", "switch_User", "AND");
		String csv = admin.handler("UserExport", cred);
		assertTrue(csv, csv.startsWith("\"ust3\",\"Name ust3\""));
		// The ust3 line is renamed and a line the import cannot use is added, giving one update
		// and one failure.
		String changed = csv.replace("Name ust3", "Imported") + "\"bad line\"\r\n";
		assertTrue(admin.handler("UserImportTop", cred).contains("name=\"CSVFILE\""));
		admin.upload("UserImport", cred, "CSVFILE", "users.csv", changed.getBytes(StandardCharsets.UTF_8));
		assertTrue(admin.last.contains("NAME=\"UPDATENUM\" VALUE=\"1\""));
		assertTrue(admin.last.contains("NAME=\"FAILEDNUM\" VALUE=\"1\""));
		assertTrue(admin.handler("UserImportReport", cred, "UPDATENUM", "1", "FAILEDNUM", "1").contains("UserImportUpdate"));
		assertTrue(admin.handler("UserImportErrorExport", cred).contains("\"bad line\""));
		// Import alone only counts; the name changes only after UserImportUpdate applies the
		// pending update.
		assertEquals("Name ust3", value("select name from usermaster where user_id = ?", "ust3"));
		admin.handler("UserImportUpdate", cred);
		assertEquals("Imported", value("select name from usermaster where user_id = ?", "ust3"));
	}

	@Test
	public void pluralUpdate() throws Exception {
		// The plural screens act on the last search result, here ust2.
		admin.handler("UserSearchExecute", cred, "OPERATION", "search", "user_ID", "ust2", "switch_User", "AND");
		assertTrue(admin.handler("UserPluralInput", cred).contains("name=\"SW_POST\""));
		// SW_POST 1 selects the post for change; only post is checked afterwards.
		admin.handler("UserPluralEntry", cred, "CHANGE_USER_NUM", "0", "SW_POST", "1", "POST", "Plural", "BELONG", "", "GROUP_ID", "100",
				"GSB_LEVEL", "1");
		assertEquals("Plural", value("select post from usermaster where user_id = ?", "ust2"));
	}

	@Test
	public void delete() throws Exception {
		assertTrue(admin.handler("UserDelete", cred, "USER_ID", "ust3", "GROUP_ID", "100").contains("The user ust3 was deleted."));
		// The delete only flags the row: delete_flag becomes 1.
		assertEquals("1", value("select delete_flag from usermaster where user_id = ?", "ust3"));
		// Deleting the administrator is refused with USR100.
		assertTrue(admin.handler("UserDelete", cred, "USER_ID", "admin", "GROUP_ID", "1").contains("USR100"));
	}

	/** The login's user template (the defaults of the users it adds): made, shown again, its validation, changed. */
	@Test
	public void userTemplate() throws Exception {
		// The admin's template is removed before the test and again in finally, so a failing
		// assertion leaves none behind.
		update("delete from template where user_id = ?", "admin");
		try {
			assertTrue(admin.handler("UserTemplateInput", cred).contains("You have no template yet."));
			String page = admin.handler("UserTemplateEntry", cred, "OPERATION", "insert", "POST", "TPost", "BELONG", "TBelong",
					"GSB_LEVEL", "2", "ISB_GROUP", "1", "SHOW_INFO", "1", "ATTACK_FLAG", "1", "ATTACK_NUM", "5", "INVALID_FLAG", "0");
			assertTrue(page, page.contains("The user template was saved."));
			// The concatenation compares post, gsb_level and show_info in one value, e.g.
			// TPost|2|1.
			assertEquals("TPost|2|1", value("select post || '|' || gsb_level || '|' || show_info from template where user_id = ?", "admin"));
			page = admin.handler("UserTemplateInput", cred);
			assertTrue(page, page.contains("name=\"OPERATION\" value=\"update\"") && page.contains("name=\"POST\" value=\"TPost\""));
			// An empty GSB_LEVEL gives USR006; the next update with 1 is stored as Changed|1.
			assertTrue(admin.handler("UserTemplateEntry", cred, "OPERATION", "update", "POST", "Changed", "BELONG", "", "GSB_LEVEL", "",
					"ISB_GROUP", "1", "INVALID_FLAG", "0").contains("USR006"));
			admin.handler("UserTemplateEntry", cred, "OPERATION", "update", "POST", "Changed", "BELONG", "", "GSB_LEVEL", "1",
					"ISB_GROUP", "1", "INVALID_FLAG", "0");
			assertEquals("Changed|1", value("select post || '|' || gsb_level from template where user_id = ?", "admin"));
		} finally {
			update("delete from template where user_id = ?", "admin");
		}
	}

	/** FixpwInfo counts the expired fixed passwords; its link (the user search fixpw + expire) finds them. */
	@Test
	public void passwordExpiryCounts() throws Exception {
		// A valid_term in the past makes ust3's fixed password expired.
		update("update alias set setup_date = '1999-01-01', valid_term = '2000-01-01' where user_id = ?", "ust3");
		String page = admin.handler("FixpwInfo", cred);
		// Takes the number in the fixpw_EXPIRE link; the test asks for at least 1, since other
		// users may be expired as well.
		Matcher m = Pattern.compile("id=\"fixpw_EXPIRE\"><a href=\"[^\"]*\">(\\d+)<").matcher(page);
		assertTrue(page, m.find() && Integer.parseInt(m.group(1)) >= 1);
		// The same search the link runs, narrowed to ust3 with group_ID 0, must find exactly one
		// user.
		page = admin.handler("UserSearchExecute", cred, "OPERATION", "search", "switch_User", "AND", "group_ID", "0", "user_ID", "ust3",
				"fixpw", "1", "expire", "1");
		assertTrue(page, page.contains("<p id=\"COUNT\">1 users found."));
	}

	/** Taking the role from the only sub administrator asks first; sent again with FORCE_ENTRY=1 it is saved. */
	@Test
	public void lastSubAdministratorIsAskedFor() throws Exception {
		update("update usermaster set sub_admin = '1' where user_id = ?", "ust2");
		// entry always sends SUB_ADMIN 0, so this update would take the role from ust2, the only
		// sub administrator.
		String page = entry("update", "ust2", "Name ust2", "ust2@example.com", "USER_OLD_GROUP_ID", "100", "USER_GROUP_ID", "100");
		assertTrue(page, page.contains("ust2 is the only sub administrator.") && page.contains("name=\"FORCE_ENTRY\" value=\"1\""));
		// The first post only asks; the role is still stored.
		assertEquals("1", value("select sub_admin from usermaster where user_id = ?", "ust2"));
		// Resent with FORCE_ENTRY 1, the change is saved.
		entry("update", "ust2", "Name ust2", "ust2@example.com", "USER_OLD_GROUP_ID", "100", "USER_GROUP_ID", "100", "FORCE_ENTRY", "1");
		assertEquals("0", value("select sub_admin from usermaster where user_id = ?", "ust2"));
	}

	/**
	 * UserFormat deletes every user but the administrators and auditors, so it is run only where its backup must fail:
	 * with POSTGRES_BACKUP a plain file the backup stand-in cannot make its folder, the format is refused (SYS019) and
	 * nothing is deleted. The stand-in itself (doPgdump) dumps a table.
	 */
	@Test
	public void formatRefusedWithoutItsBackup() throws Exception {
		// First checks the dump command itself: SudoUserFormat runs doPgdump, which must write
		// usermaster into a backup folder under a temp directory.
		File dir = Files.createTempDirectory("user-format").toFile();
		File dump = new File(dir, "backup/usermaster.dmp");
		// The dump options go as one argument string.
		Process p = new ProcessBuilder(Utilities.getUserProperty("SudoUserFormat"), Utilities.getUserProperty("doPgdump"),
				"-U nanako -f " + dump + " -t usermaster -p 5432 nanako").redirectErrorStream(true).start();
		// Exit code 0 and a COPY line for usermaster show that the dump ran.
		assertEquals(0, p.waitFor());
		assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("COPY public.usermaster"));

		// The real backup folder, if any, is moved aside to .kept and a plain file is put at its
		// path, so the format's backup cannot make its folder.
		File backup = new File(Utilities.getUserProperty("POSTGRES_BACKUP"));
		File kept = new File(backup.getPath() + ".kept");
		if (backup.isDirectory()) {
			assertTrue(backup.renameTo(kept));
		}
		try {
			backup.getParentFile().mkdirs();
			Files.write(backup.toPath(), "not a folder".getBytes(StandardCharsets.UTF_8));
			assertTrue(backup.isFile());
			// Refused with SYS019, and ust1 is still there, so nothing was deleted.
			assertTrue(admin.handler("UserFormat", cred).contains("SYS019"));
			assertEquals("1", value("select count(*) from usermaster where user_id = ?", "ust1"));
		} finally {
			// Removes the plain file and moves the kept folder back.
			backup.delete();
			kept.renameTo(backup);
		}
	}
}
