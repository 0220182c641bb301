package jp.co.caldabex.nanako.admin;

import static jp.co.caldabex.tools.Tools.read;
import static jp.co.caldabex.tools.Tools.run;
import static jp.co.caldabex.tools.Tools.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.caldabex.tools.Tools;
import jp.co.caldabex.tools.Tools.Result;
import jp.co.caldabex.util.CSVTokenizer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin command-line tools (Cmd*) through their main, as the README starts them, against the
 * seeded database: exit 0 ok, 1 error, 2 no privilege.
 */
public class CmdToolsTest {

    /**
     * Package prefix of the tool classes started by run.
     */
    private static final String A = "jp.co.caldabex.nanako.admin.";
    private static final String ADMIN = "-Dadministrator_loginid=admin";
    private static final String IP = "-Dip_address=127.0.0.1";
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        // One directory is shared by all tests, so every test uses its own file names.
        dir = Tools.tempDir("cmd");
    }

    private static String f(String name) {
        return new File(dir, name).getPath();
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- privilege

    /** The seeded administrator may list users; user01 holds no privilege: exit 2 (MNG300). */
    @Test
    public void userListNeedsPrivilege() throws Exception {
        Tools.copyUser("tcmdlist");
        // csv_encode matches the UTF-8 used by read below.
        Result ok = run(null, A + "CmdUserList", ADMIN, "-Dadministrator_groupid=1", IP, "-Dcsv_encode=UTF-8",
                "-Dlist_file=" + f("users.csv"));
        assertEquals(ok.toString(), 0, ok.exit);
        String csv = read(new File(f("users.csv")), "UTF-8");
        assertTrue(csv, csv.startsWith("UserID,権限,LoginID,"));
        assertTrue(csv, csv.contains("\"tcmdlist\""));

        // Group 100 has no listing privilege, so the tool must exit 2 before it writes the list.
        Result refused = run(null, A + "CmdUserList", "-Dadministrator_loginid=user01", "-Dadministrator_groupid=100",
                IP, "-Dlist_file=" + f("none.csv"));
        assertEquals(refused.toString(), 2, refused.exit);
    }

    /** With the lock columns, a user with a time lock start and no end (no upper bound) is listed. */
    @Test
    public void userListTimeLockWithoutEnd() throws Exception {
        Tools.copyUser("tcmdtime");
        // A start with a NULL end is the case of a lock range with no upper bound.
        Tools.sql("UPDATE lock_info SET time_lock_start = '00:00:00', time_lock_end = NULL WHERE user_id = 'tcmdtime'");
        Result r = run(null, A + "CmdUserList", ADMIN, "-Dadministrator_groupid=1", IP, "-Dcsv_encode=UTF-8",
                "-Doption_lock=1", "-Dlist_file=" + f("timelock.csv"));
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(read(new File(f("timelock.csv")), "UTF-8").contains("\"tcmdtime\""));
    }

    // ---------------------------------------------------------------- users

    @Test
    public void userExport() throws Exception {
        Tools.copyUser("tcmdexp");
        // After the -D options, the output file and its encoding are given as positional
        // arguments.
        Result r = run(null, A + "CmdUserExport", ADMIN, "-Dadmin_option=1", "-Dinvalid_option=1", IP,
                f("export.csv"), "UTF-8");
        assertEquals(r.toString(), 0, r.exit);
        String line = null;
        // Rows end with CRLF. The last row starting with "tcmdexp" is kept.
        for (String l : read(new File(f("export.csv")), "UTF-8").split("\r\n")) {
            if (l.startsWith("\"tcmdexp\"")) {
                line = l;
            }
        }
        // 18 user columns and the two empty ones the import reads as login ID and method
        assertEquals(20, new CSVTokenizer(line).countTokens());
    }

    /**
     * Import: a bad user ID and mail are refused per row; without a licence no user is licensed, so
     * the good row is refused with USR101. Report and error CSV are written.
     */
    @Test
    public void userImportWritesReportAndErrors() throws Exception {
        // The user is dropped first, so a count of 0 below can only come from the import refusing
        // the row.
        Tools.dropUser("tcmdimp");
        // Each row has 20 columns, with login ID and method last. Row 2 has a space in the ID and
        // mail "x" (USR021). Row 3 has level "x" in column 12 (USR026). Row 1 is valid but has no
        // licence (USR101).
        write("import.csv", "\"tcmdimp\",\"Imp\",\"\",\"imp@example.com\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"1\",\"\",\"\",\"\",\"\",\"\",\"tcmdimp\",\"4\"\r\n"
                + "\"bad user\",\"Bad\",\"\",\"x\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"1\",\"\",\"\",\"\",\"\",\"\",\"bad user\",\"4\"\r\n"
                + "\"tcmdlvl\",\"Lvl\",\"\",\"lvl@example.com\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"x\",\"1\",\"\",\"\",\"\",\"\",\"\",\"tcmdlvl\",\"4\"\r\n");
        Result r = run(null, A + "CmdUserImport", ADMIN, IP, "-Dcsv_encode=UTF-8", "-Dsw_error_code=1",
                "-Dcsv_file=" + f("import.csv"), "-Dreport_file=" + f("import.txt"),
                "-Dupdate_csv_file=" + f("import-upd.csv"), "-Derror_csv_file=" + f("import-err.csv"));
        assertEquals(r.toString(), 0, r.exit);
        String report = read(new File(f("import.txt")), "UTF-8");
        assertTrue(report, report.contains("USR101"));
        assertTrue(report, report.contains("USR021"));
        // All three rows fail, including the well-formed one.
        assertTrue(report, report.contains("インポート失敗数 : 3"));
        String errors = read(new File(f("import-err.csv")), "UTF-8");
        assertTrue(errors, errors.contains("\"bad user\"") && errors.contains(",USR021"));
        assertTrue(errors, errors.contains("\"tcmdlvl\"") && errors.contains(",USR026"));
        assertEquals("0", value("SELECT count(*) FROM usermaster WHERE user_id = 'tcmdimp'"));
    }

    /** Import-update changes an existing user; an unknown one is reported (USR201). */
    @Test
    public void userImportUpdate() throws Exception {
        Tools.copyUser("tcmdupd");
        // The last two columns are empty here, unlike the import file. Row 2 names a user that
        // does not exist.
        write("update.csv", "\"tcmdupd\",\"Updated Name\",\"\",\"upd@example.com\",\"\",\"\",\"\",\"Sales\",\"\",\"\",\"\",\"1\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"\r\n"
                + "\"tcmdnone\",\"X\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"\r\n");
        Result r = run(null, A + "CmdUserImportUpdate", ADMIN, IP, "-Dcsv_encode=UTF-8", "-Dsw_error_code=1",
                "-Dcsv_file=" + f("update.csv"), "-Dreport_file=" + f("update.txt"),
                "-Dupdate_csv_file=" + f("update-upd.csv"), "-Derror_csv_file=" + f("update-err.csv"));
        assertEquals(r.toString(), 0, r.exit);
        assertEquals("Updated Name", value("SELECT name FROM usermaster WHERE user_id = 'tcmdupd'"));
        assertTrue(read(new File(f("update-err.csv")), "UTF-8").contains(",USR201"));
    }

    @Test
    public void userDelete() throws Exception {
        Tools.copyUser("tcmddel");
        // An empty group_id is passed as an empty value.
        Result r = run(null, A + "CmdUserDelete", ADMIN, IP, "-Duser_id=tcmddel", "-Dgroup_id=");
        assertEquals(r.toString(), 0, r.exit);
        // Deletion only sets delete_flag. The row stays.
        assertEquals("1", value("SELECT delete_flag FROM usermaster WHERE user_id = 'tcmddel'"));
    }

    @Test
    public void attackLockCancel() throws Exception {
        Tools.copyUser("tcmdlock");
        // The lock is set first, so the cancel has something to clear.
        Tools.sql("UPDATE lock_info SET attack_lock = '1' WHERE user_id = 'tcmdlock'");
        Result r = run(null, A + "CmdAttackLockCancel", ADMIN, IP, "-Dall_mode=0", "-Dlogin_id=tcmdlock");
        assertEquals(r.toString(), 0, r.exit);
        assertEquals("0", value("SELECT attack_lock FROM lock_info WHERE user_id = 'tcmdlock'"));
    }

    @Test
    public void winAccountImport() throws Exception {
        Tools.copyUser("tcmdwin");
        // Tab-separated values: login ID, domain, domain user, password. The second login ID has
        // no user and must go to the error file.
        write("win.tsv", "tcmdwin\tCORP\tbob\tsecret\ntcmdnowin\tCORP\tx\ty\n");
        Result r = run(null, A + "CmdWinAccount", ADMIN, IP, "-Dcsv_encode=UTF-8", "-Dcsv_file=" + f("win.tsv"),
                "-Dreport_file=" + f("win.txt"), "-Derror_csv_file=" + f("win-err.tsv"), "-Dlog_mode=1",
                "-Dlist_user=", "-Dwin_account_log=" + f("win.log"));
        assertEquals(r.toString(), 0, r.exit);
        assertEquals("bob", value("SELECT domain_user FROM win_account WHERE login_id = 'tcmdwin'"));
        assertTrue(read(new File(f("win-err.tsv")), "UTF-8").startsWith("tcmdnowin"));
    }

    // ---------------------------------------------------------------- groups

    /** Add a group, see it in the list, delete it. */
    @Test
    public void groupEntryListDelete() throws Exception {
        // Live rows from earlier runs are marked deleted, so the name is free and the SELECT on
        // delete_flag = '0' below finds one row.
        Tools.sql("UPDATE groupmaster SET delete_flag = '1' WHERE group_name = 'tcmdgroup'");
        // Positional arguments follow the options. The first is empty, then the group name and the
        // realm.
        Result add = run(null, A + "CmdGroupEntry", ADMIN, IP, "-Doperation=insert", "-Dmax_count=0",
                "-Dadmin_flag=0", "", "tcmdgroup", "tcmdrealm");
        assertEquals(add.toString(), 0, add.exit);
        String id = value("SELECT group_id FROM groupmaster WHERE group_name = 'tcmdgroup' AND delete_flag = '0'");

        Result list = run(null, A + "CmdGroupList", ADMIN, IP, "-Dcsv_encode=UTF-8", "-Doutput_mode=simple",
                "-Dlist_file=" + f("groups.csv"));
        assertEquals(list.toString(), 0, list.exit);
        assertTrue(read(new File(f("groups.csv")), "UTF-8").contains("\"" + id + "\",\"tcmdgroup\""));

        Result del = run(null, A + "CmdGroupDelete", ADMIN, IP, "-Dgroup_id=" + id, "-Duser_delete_flag=0");
        assertEquals(del.toString(), 0, del.exit);
        // Group deletion is logical too.
        assertEquals("1", value("SELECT delete_flag FROM groupmaster WHERE group_id = " + id));
    }

    /** One group per line; an empty name is refused (GRP001), a name in use too, with its text. */
    @Test
    public void groupImport() throws Exception {
        Tools.sql("UPDATE groupmaster SET delete_flag = '1' WHERE group_name = 'tcmdimpgroup'");
        // Row 1 is inserted. The empty name is refused with GRP001. The repeated name is refused
        // with GRP021 because row 1 already holds it.
        write("groups-in.csv", "\"tcmdimpgroup\"\r\n\"\"\r\n\"tcmdimpgroup\"\r\n");
        Result r = run(null, A + "CmdGroupImport", ADMIN, IP, "-Dcsv_encode=UTF-8", "-Dsw_error_code=1",
                "-Dcsv_file=" + f("groups-in.csv"), "-Dreport_file=" + f("groups.txt"),
                "-Derror_csv_file=" + f("groups-err.csv"));
        assertEquals(r.toString(), 0, r.exit);
        // Exactly one live group shows that the duplicate was not inserted.
        assertEquals("1", value("SELECT count(*) FROM groupmaster WHERE group_name = 'tcmdimpgroup' AND delete_flag = '0'"));
        assertTrue(read(new File(f("groups-err.csv")), "UTF-8").contains("GRP001"));
        assertTrue(read(new File(f("groups.txt")), "UTF-8").contains("GRP021\tAnother group already has this name."));
    }

    /** A refused request prints the text of its code, not "null". */
    @Test
    public void refusalsPrintTheirTexts() throws Exception {
        // Group 99999 is expected not to exist, so the tool exits 1 and prints the text for
        // GRP112.
        Result group = run(null, A + "CmdGroupDelete", ADMIN, IP, "-Dgroup_id=99999", "-Duser_delete_flag=0");
        assertEquals(group.toString(), 1, group.exit);
        assertTrue(group.out, group.out.contains("GRP112 : The group ID must be the number of an existing group"));
        Tools.copyUser("tcmdnolock");
        Result lock = run(null, A + "CmdAttackLockCancel", ADMIN, IP, "-Dall_mode=0", "-Dlogin_id=tcmdnolock");
        assertEquals(lock.toString(), 1, lock.exit);
        assertTrue(lock.out, lock.out.contains("ALC011 : The user is not attack-locked."));
    }

    // ---------------------------------------------------------------- logs

    @Test
    public void accessLogSearch() throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(
                "jdbc:postgresql://localhost:5432/nanakolog?stringtype=unspecified", "nanako", "nanako");
                java.sql.Statement st = c.createStatement()) {
            // The timestamp falls inside the 2001-02-01 to 2001-02-28 range searched below.
            st.execute("INSERT INTO access_log (time_stamp, info_origin, login_id, group_id, ip_address, action, status, other) "
                    + "VALUES ('2001-02-03 04:05:06', 'AUTH', 'tcmdlog', 100, '127.0.0.1', 'AA0101', 'AS0101', '')");
        }
        Result r = run(null, A + "CmdAccessLogSearchExecute", ADMIN, IP, "-Dcsv_encode=UTF-8",
                "-Dlist_file=" + f("log.csv"), "-Dstart_date_y=2001", "-Dstart_date_m=02", "-Dstart_date_d=01",
                "-Dend_date_y=2001", "-Dend_date_m=02", "-Dend_date_d=28", "-Dserver1=server1", "-Dserver2=",
                "-Dserver3=", "-Dserver_admin=", "-Dgroup_id=", "-Ddisp_cnt=100");
        assertEquals(r.toString(), 0, r.exit);
        String csv = read(new File(f("log.csv")), "UTF-8");
        // The listed timestamp carries milliseconds (".000").
        assertTrue(csv, csv.contains("\"2001-02-03 04:05:06.000\",\"AUTH\",\"tcmdlog\""));
    }

    // ---------------------------------------------------------------- CSV rule

    /** countTokens is the column count of the whole line, also after fields were read. */
    @Test
    public void csvColumnCountIsOfTheWholeLine() {
        CSVTokenizer t = new CSVTokenizer("\"a\",\"b,c\",,d");
        // Two reads consume "a" and "b,c". The quoted comma does not split a field.
        t.nextToken();
        t.nextToken();
        // The line has four fields: a, "b,c", an empty field, d. The count stays 4 after reads.
        assertEquals(4, t.countTokens());
        // The empty field between the two commas is read as "".
        assertEquals("", t.nextToken());
    }
}
