/*
 * Loads the non-deleted lock_info rows of one user from nanakodb through CachedBean and positions
 * on the first row in the constructor. Each is* check then reads that current row. Every check
 * answers false when no row matched, because each one first passes through isFlag or a size()
 * test.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * ユーザのロック情報（lock_info表）を保持するBeanです。
 * A LockInfo Bean.
 */
public class LockInfo extends CachedBean {
    /**
     * Deleted rows are excluded here, so the WHERE fragments below must start with "and".
     */
    private static final String SQL_BASE =
            "select USER_ID,GROUP_ID,FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END," +
                   "WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT," +
                   "ATTACK_FLAG,ATTACK_NUM,ALERT,ATTACK_LOCK,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG " +
            "from lock_info where DELETE_FLAG != '1'";
    /**
     * In MessageFormat doubled single quotes give one literal quote around the user ID.
     */
    private static final String WHERE_USERID = " and USER_ID = ''{0}''";

    public final static String USER_ID = "USER_ID";
    public final static String GROUP_ID = "GROUP_ID";
    public final static String FORCED = "FORCED";
    public final static String TIME_LOCK_START = "TIME_LOCK_START";
    public final static String TIME_LOCK_END = "TIME_LOCK_END";
    public final static String DATE_LOCK_START = "DATE_LOCK_START";
    public final static String DATE_LOCK_END = "DATE_LOCK_END";
    public final static String WDAY_LOCK_SUN = "WDAY_LOCK_SUN";
    public final static String WDAY_LOCK_MON = "WDAY_LOCK_MON";
    public final static String WDAY_LOCK_TUE = "WDAY_LOCK_TUE";
    public final static String WDAY_LOCK_WED = "WDAY_LOCK_WED";
    public final static String WDAY_LOCK_THU = "WDAY_LOCK_THU";
    public final static String WDAY_LOCK_FRI = "WDAY_LOCK_FRI";
    public final static String WDAY_LOCK_SAT = "WDAY_LOCK_SAT";
    public final static String ATTACK_FLAG = "ATTACK_FLAG";
    public final static String ATTACK_NUM = "ATTACK_NUM";
    public final static String ALERT = "ALERT";
    public final static String ATTACK_LOCK = "ATTACK_LOCK";
    public final static String ACCESS_FLAG = "ACCESS_FLAG";
    public final static String ACCESS_NUM = "ACCESS_NUM";
    public final static String CONFIRMATION_TIMES = "CONFIRMATION_TIMES";
    public final static String INVALID_FLAG = "INVALID_FLAG";

    /** Calendar.DAY_OF_WEEK (1 = Sunday) の順の曜日ロック列 */
    private static final String[] WDAY_LOCK = {
        WDAY_LOCK_SUN, WDAY_LOCK_MON, WDAY_LOCK_TUE, WDAY_LOCK_WED, WDAY_LOCK_THU, WDAY_LOCK_FRI, WDAY_LOCK_SAT
    };

    private static final String NANAKODB = "nanakodb";

    /**
     * コンストラクタ。
     * ユーザIDによるロック情報の検索（全グループ）
     * @param userId ユーザID
     */
    public LockInfo(String userId) throws Exception {
        // An empty extra clause leaves only the user filter, so rows of every group match.
        this(userId, "");
    }

    /**
     * コンストラクタ。
     * ユーザIDによるロック情報の検索
     * @param userId ユーザID
     * @param strWhere Where句（Utils.makeWhereString の形、"and" で始まる）
     */
    public LockInfo(String userId, String strWhere) throws Exception {
        // The user ID goes through Utilities.SQLEscape and then between quotes. strWhere is
        // appended verbatim after a space, and null counts as empty. Example: userId "u01" with
        // "and GROUP_ID = '100'" ends the query with "DELETE_FLAG != '1' and USER_ID = 'u01' and
        // GROUP_ID = '100'".
        super(NANAKODB, SQL_BASE +
            MessageFormat.format(WHERE_USERID, new Object[]{ Utilities.SQLEscape(userId) }) +
            " " + (strWhere == null ? "" : strWhere));
        // When several groups match, every check sees only the row this positions on.
        first();
    }

    /**
     * 無効化されているか
     * @return true:無効ユーザ
     */
    public boolean isInvalid() throws SQLException {
        return isFlag(INVALID_FLAG);
    }

    /**
     * 強制ロックされているか
     * @return true:強制ロック
     */
    public boolean isForce() throws SQLException {
        return isFlag(FORCED);
    }

    /**
     * 攻撃ロック（試行錯誤検知によるアカウントロック）されているか
     * @return true:攻撃ロック
     */
    public boolean isAttack() throws SQLException {
        // A leftover ATTACK_LOCK of '1' does not lock while ATTACK_FLAG is not '1'.
        return isFlag(ATTACK_FLAG) && isFlag(ATTACK_LOCK);
    }

    /**
     * 認証回数ロックされているか（認証回数が上限に達している）
     * @return true:回数ロック
     */
    public boolean isNum() throws SQLException {
        // Example: ACCESS_NUM 5 with CONFIRMATION_TIMES 5 is locked, while CONFIRMATION_TIMES 4 is
        // not.
        return isFlag(ACCESS_FLAG) && getInt(ACCESS_NUM) <= getInt(CONFIRMATION_TIMES);
    }

    /**
     * 期間ロック中か（今日が有効期間の外）
     * @return true:期間ロック
     */
    public boolean isDate() throws SQLException {
        // With no row, getDate would have nothing to read, so the absence of a row means no lock.
        if (size() == 0) {
            return false;
        }
        // Round-tripping through the string drops the time of day, leaving today's midnight in the
        // JVM's default zone. A start of today is then not after today and an end of today is not
        // before it, so both bounds are inclusive. A null bound leaves that side open.
        java.sql.Date today = java.sql.Date.valueOf(new java.sql.Date(System.currentTimeMillis()).toString());
        java.sql.Date start = getDate(DATE_LOCK_START);
        java.sql.Date end = getDate(DATE_LOCK_END);
        return (start != null && start.after(today)) || (end != null && end.before(today));
    }

    /**
     * 曜日ロック中か（今日の曜日がロック指定）
     * @return true:曜日ロック
     */
    public boolean isWday() throws SQLException {
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes WDAY_LOCK; for
        // example, Monday gives 2, index 1, WDAY_LOCK_MON.
        return isFlag(WDAY_LOCK[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
    }

    /**
     * 時間ロック中か（現在時刻が利用時間の外）
     * @return true:時間ロック
     */
    public boolean isTime() throws SQLException {
        if (size() == 0) {
            return false;
        }
        // The string round trip keeps only hours, minutes and seconds, so now compares with the
        // stored times by time of day alone. Example: with 09:00:00 to 18:00:00, 08:59:59 is
        // locked because the start is after now, while 18:00:00 is allowed.
        java.sql.Time now = java.sql.Time.valueOf(new java.sql.Time(System.currentTimeMillis()).toString());
        java.sql.Time start = getTime(TIME_LOCK_START);
        java.sql.Time end = getTime(TIME_LOCK_END);
        return (start != null && start.after(now)) || (end != null && end.before(now));
    }

    /**
     * フラグ列が '1' か。行が無い場合は false。
     */
    private boolean isFlag(String columnName) throws SQLException {
        // Only the exact string "1" sets a flag; null or any other value reads as off.
        return size() != 0 && "1".equals(getString(columnName));
    }
}
