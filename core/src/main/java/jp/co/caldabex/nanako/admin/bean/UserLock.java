/*
 * Builds one query that joins account-lock settings from lock_info with the matching usermaster
 * rows and loads the result through CachedBean. The rows are limited to the given group IDs and to
 * one extra user condition. The constructor assembles the SQL from fixed fragments: SQL_BASE
 * supplies the column list, TABLE_LOCKINFO and TABLE_USER are MessageFormat patterns filled with
 * the group list and the chosen condition, and ORDER_BY sorts by user and then group. The public
 * constants are the column labels callers read from the loaded rows.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * アカウントロック、試行錯誤ロックユーザ情報の取得を行う
 *
 **/
public class UserLock extends CachedBean {


    /**
     * 固定部分のＳＱＬ（アカウントロック、試行錯誤ロック）
     */
    private static final String SQL_BASE = 
        "select um.USER_ID,um.GROUP_ID,um.KIND,um.NAME,um.MAIL,um.POST,um.BELONG,um.GSB_LEVEL,um.ISB_GROUP" +
        ",um.ADMIN,um.SUB_ADMIN,um.FILE_EXCHANGE,um.GROUP_MANAGER,um.ATTACK_LOCK as ATTACK_LOCK_USER,um.DATE_LOCK,um.TEMPLATE,um.SHOW_INFO,um.SHOW_LOG,um.AUDIT,um.SUB_AUDIT" +
        ",li.USER_ID,li.FORCED,li.TIME_LOCK_START,li.TIME_LOCK_END,li.DATE_LOCK_START,li.DATE_LOCK_END" +
        ",li.WDAY_LOCK_SUN,li.WDAY_LOCK_MON,li.WDAY_LOCK_TUE,li.WDAY_LOCK_WED,li.WDAY_LOCK_THU,li.WDAY_LOCK_FRI,li.WDAY_LOCK_SAT" +
        ",li.ATTACK_FLAG,li.ATTACK_NUM,li.ATTACK_LOCK,li.ALERT,li.ACCESS_FLAG,li.ACCESS_NUM,li.CONFIRMATION_TIMES,li.INVALID_FLAG,li.GROUP_ID from";

    /**
     * アカウントロックテーブル情報のＳＱＬ
     */
    private static final String TABLE_LOCKINFO = 
        " (select * from lock_info where " +
        "DELETE_FLAG != ''1'' and " +
        "INVALID_FLAG != ''1''  and " +
        "coalesce(GROUP_ID,0) in ({0})" +
        ") as li";

    /**
     * ユーザマスタのＳＱＬ
     */
    private static final String TABLE_USER = 
            " inner join (select * from usermaster where DELETE_FLAG != ''1'' {0}) as um " +
            "on li.USER_ID = um.USER_ID and li.GROUP_ID = um.GROUP_ID";

    /**
     * ソートのＳＱＬ
     */
    private static final String ORDER_BY = " order by um.USER_ID,um.GROUP_ID";

    /**
     * Extra usermaster conditions, indexed by UserLockWhere.getValue(). Entry 0 keeps only users
     * whose MAIL is neither null nor empty, because coalesce turns null into the empty string
     * before the comparison. This text reaches MessageFormat as an argument, not as the pattern,
     * so its '' stays an empty SQL string literal. The doubled quotes inside TABLE_LOCKINFO and
     * TABLE_USER are patterns, so they collapse to single quotes.
     */
    private static final String[] WHERES = new String[] {
        " and coalesce(MAIL,'') != ''",
    };
    
    /**
     * 抽出条件用特殊クラス
     * <p>値はWHERESの添字として抽出条件を選択します。
     *
     */
    public enum UserLockWhere {
        /**
         * Each constant's value must be a valid index into WHERES; a constant added without a
         * matching WHERES entry makes makeWhere throw ArrayIndexOutOfBoundsException.
         */
        ENABLE_MAIL(0);

        private int      value;

        private UserLockWhere(int val) {
            this.value = val;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * ユーザリスト表示フィールド定義
     */
    public static final String   USER_ID = "USER_ID";

    public static final String   GROUP_ID = "GROUP_ID";

    public static final String   KIND = "KIND";
    /**
     * 名前
     */
    public static final String   NAME = "NAME";
    /**
     * メールアドレス
     */
    public static final String   MAIL = "MAIL";

    /**
     * ユーザの肩書き
     */
    public static final String   POST = "POST";
    
    /**
     * ユーザの所属
     */
    public static final String   BELONG = "BELONG";

    /**
     * ユーザのセキュリティレベル
     */
    public static final String   GSB_LEVEL = "GSB_LEVEL";

    /**
     * ユーザのグループコード
     */
    public static final String   ISB_GROUP = "ISB_GROUP";

    /**
     * ヴァーチャルグループ管理者フラグ
     */
    public static final String   ADMIN = "ADMIN";

    /**
     * グループ管理者フラグ
     */
    public static final String   SUB_ADMIN = "SUB_ADMIN";

    /**
     * スキャナー権限フラグ
     */
    public static final String   FILE_EXCHANGE = "FILE_EXCHANGE";

    /**
     * グループ管理者が設定されているグループのグループID
     */
    public static final String   GROUP_MANAGER = "GROUP_MANAGER";

    /**
     * ユーザ単位、アカウントロック機能
     */
    public static final String   ATTACK_LOCK_USER = "ATTACK_LOCK_USER";

    /**
     * ユーザ単位、アカウント無効日機能
     */
    public static final String   DATE_LOCK = "DATE_LOCK";

    /**
     * テンプレート権限
     */
    public static final String   TEMPLATE = "TEMPLATE";

    /**
     * ユーザ情報参照権限
     */
    public static final String   SHOW_INFO = "SHOW_INFO";

    /**
     * ログ参照権限
     */
    public static final String   SHOW_LOG = "SHOW_LOG";

    /**
     * ヴァーチャルグループ監査者フラグ
     */
    public static final String   AUDIT = "AUDIT";

    /**
     * グループ監査者フラグ
     */
    public static final String   SUB_AUDIT = "SUB_AUDIT";

    /**
     * 　アカウントロック機能(0:使わない、1:使う)
     */
    public static final String   FORCED = "FORCED";

    /**
     * アカウントロック機能(曜日指定ロック時刻開始)
     */
    public static final String   TIME_LOCK_START = "TIME_LOCK_START";

    /**
     * アカウントロック機能(曜日指定ロック時刻終了)
     */
    public static final String   TIME_LOCK_END = "TIME_LOCK_END";

    /**
     * アカウントロック機能(無効日開始)
     */
    public static final String   DATE_LOCK_START = "DATE_LOCK_START";

    /**
     * アカウントロック機能(無効日終了)
     */
    public static final String   DATE_LOCK_END = "DATE_LOCK_END";

    /**
     * アカウントロック機能(日曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_SUN = "WDAY_LOCK_SUN";

    /**
     * アカウントロック機能(月曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_MON = "WDAY_LOCK_MON";

    /**
     * アカウントロック機能(火曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_TUE = "WDAY_LOCK_TUE";

    /**
     * アカウントロック機能(水曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_WED = "WDAY_LOCK_WED";

    /**
     * アカウントロック機能(木曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_THU = "WDAY_LOCK_THU";

    /**
     * アカウントロック機能(金曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_FRI = "WDAY_LOCK_FRI";

    /**
     * アカウントロック機能(土曜日：0(不許可)、1(許可))
     */
    public static final String   WDAY_LOCK_SAT = "WDAY_LOCK_SAT";

    /**
     * 試行錯誤検知機能の設定フラグ(0:使わない、1:使う)
     */
    public static final String   ATTACK_FLAG = "ATTACK_FLAG";

    /**
     * 試行錯誤検知機能(N回)のN回
     */
    public static final String   ATTACK_NUM = "ATTACK_NUM";

    /**
     * 試行錯誤検知機能(N回)における、アカウントロック機能
     */
    public static final String   ATTACK_LOCK = "ATTACK_LOCK";

    /**
     * 試行錯誤検知機能(N回)における、管理者メール通知機能
     */
    public static final String   ALERT = "ALERT";

    /**
     * ファイル取り込み(無通信)にて、アカウントロックする機能のフラグ(0:アカウントを使う、1:アカウントを使わない)
     */
    public static final String   ACCESS_FLAG = "ACCESS_FLAG";

    /**
     * ファイル取り込み(無通信)にて、アカウントロックする日数
     */
    public static final String   ACCESS_NUM = "ACCESS_NUM";

    /**
     * 承認WF：通知先/承認者への確認依頼手段設定(0:1回のみ、1:毎日、2:毎週、3:毎月) 
     */
    public static final String   CONFIRMATION_TIMES = "CONFIRMATION_TIMES";

    /**
     * アカウントロックにより無効日設定されたか。1:無効日設定された
     */
    public static final String   INVALID_FLAG = "INVALID_FLAG";
    
    /**
     * Passed to Utilities.getArrayInt2String together with the group list when the IN list for
     * lock_info is built.
     */
    private static final int ERROR_GROUPID = -1;
    
    private static final String NANAKODB = "nanakodb";
    /**
     * コンストラクタ
     * @param groupIdList filterされたリスト(グループIDのリスト)
     * @param where 抽出条件
     * @throws Exception
     */
    public UserLock(int[] groupIdList, UserLockWhere where) throws Exception {
        // lock_info rows flagged deleted or invalid ('1') are dropped and the rest are kept only
        // if their group is in the list built from groupIdList. They are then inner-joined on both
        // USER_ID and GROUP_ID to non-deleted users that meet the chosen condition. Because of
        // that join, the two USER_ID columns and the two GROUP_ID columns in SQL_BASE hold equal
        // values, so reading either one by label gives the same value. The usermaster ATTACK_LOCK
        // is renamed ATTACK_LOCK_USER so it does not clash with the lock_info column of the same
        // name.
        super(NANAKODB, 
                SQL_BASE + 
                MessageFormat.format(
                        TABLE_LOCKINFO, Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)) + 
                MessageFormat.format(
                        TABLE_USER, makeWhere(where)) + 
                ORDER_BY);
        
        // Moves to the first loaded row once the query has run, as the constructors of these beans
        // do.
        first();
    }
    
    /**
     * ユーザを抽出する条件を設定する。
     * @param where 抽出条件
     * @return 条件
     */
    private static String makeWhere(UserLockWhere where) {
        // A null where throws NullPointerException here; otherwise the enum's index picks the
        // fragment, e.g. ENABLE_MAIL (0) yields the non-empty-mail condition.
        return WHERES[where.getValue()];
    }

}
