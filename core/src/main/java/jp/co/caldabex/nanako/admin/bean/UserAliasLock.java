/*
 * Builds and runs a single query over lock_info, alias and usermaster for one login ID and group.
 * The constructor formats three SQL fragments and places them into SQL_BASE. The
 * UserAliasLockWhere value picks an extra filter for the lock_info subquery and one for the
 * usermaster subquery. The finished SQL goes to CachedBean together with the database name.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
* ユーザ情報を保持するユーザ情報Beanです。
* 
*/
public class UserAliasLock extends CachedBean {
	/**
	 * um.ATTACK_LOCK is renamed ATTACK_LOCK_USER because li.ATTACK_LOCK is also selected, so the
	 * ATTACK_LOCK constant refers to the lock_info column. The placeholders {0}, {1} and {2} take
	 * the lock_info subquery, the alias join and the usermaster join. MessageFormat inserts these
	 * fragments verbatim, so their quoting must already be in final SQL form.
	 */
	private static final String SQL_BASE =
		"select " +
		    "um.USER_ID" + "," +
		    "um.GROUP_ID" + "," + 
		    "um.KIND" + "," +
		    "um.NAME" + "," + 
		    "um.MAIL" + "," + 
		    "um.POST" + "," + 
		    "um.BELONG" + "," + 
		    "um.GSB_LEVEL" + "," + 
		    "um.ISB_GROUP" + "," +
		    "um.ADMIN" + "," +
		    "um.SUB_ADMIN" + "," +
		    "um.FILE_EXCHANGE" + "," +
		    "um.GROUP_MANAGER" + "," +
		    "um.ATTACK_LOCK as ATTACK_LOCK_USER" + "," +
		    "um.DATE_LOCK" + "," +
		    "um.TEMPLATE" + "," +
		    "um.SHOW_INFO" + "," +
		    "um.SHOW_LOG" + "," +
		    "um.AUDIT" + "," +
		    "um.SUB_AUDIT" + "," +
            "al.LOGIN_ID" + "," +
            "al.LAST_LOGIN_DATE" + "," +
            "al.METHOD" + "," +
            "al.IMAGE" + "," +
            "al.SETUP_DATE" + "," +
            "al.VALID_TERM" + "," +
            "al.ATTACK_COUNT" + "," +
            "al.IMAGE_FLAG" + "," +
            "al.PW_CHANGE" + "," +
		    "li.USER_ID" + "," +
		    "li.FORCED" + "," +
		    "li.TIME_LOCK_START" + "," +
		    "li.TIME_LOCK_END" + "," +
		    "li.DATE_LOCK_START" + "," +
		    "li.DATE_LOCK_END" + "," +
		    "li.WDAY_LOCK_SUN" + "," +
		    "li.WDAY_LOCK_MON" + "," +
		    "li.WDAY_LOCK_TUE" + "," +
		    "li.WDAY_LOCK_WED" + "," +
		    "li.WDAY_LOCK_THU" + "," +
		    "li.WDAY_LOCK_FRI" + "," +
		    "li.WDAY_LOCK_SAT" + "," + 
		    "li.ATTACK_FLAG" + "," +
		    "li.ATTACK_NUM" + "," +
		    "li.ATTACK_LOCK" + "," +
		    "li.ALERT" + "," +
		    "li.ACCESS_FLAG" +"," +
		    "li.ACCESS_NUM" + "," +
		    "li.CONFIRMATION_TIMES" + "," +
		    "li.INVALID_FLAG" + "," +
		    "li.GROUP_ID" + " " +
		    "from ({0} {1}) {2}";

	/**
	 * Formatting turns each doubled quote into a single quote, giving '1'. {0} receives a
	 * LOCK_INFO_WHERES entry, which must begin with " and".
	 */
	private static final String TABLE_LOCKINFO =
		" (select * from lock_info where " + 
			"DELETE_FLAG != ''1''" + " and " +
			"INVALID_FLAG != ''1''" + " {0}" +
		") as li";
	/**
	 * Entries are looked up by UserAliasLockWhere.getValue(). Each entry is passed as a format
	 * argument, not as a pattern, so its two quote characters reach the SQL unchanged.
	 */
	private static final String[] LOCK_INFO_WHERES = new String[] {
		" and ALERT != ''"
	};
	
	/**
	 * loginId arrives already passed through Utilities.SQLEscape. {1,number,#} prints the group ID
	 * without grouping separators, so 12345 becomes 12345 and not 12,345. Inside the subquery
	 * coalesce(GROUP_ID,0) is used, so a group ID of 0 also matches alias rows whose GROUP_ID is
	 * null.
	 */
	private static final String TABLE_ALIAS = 
		"inner join (select * from alias where " +
			"DELETE_FLAG != ''1''" + " and " +
			"LOGIN_ID = ''{0}''" + " And " +
			"coalesce(GROUP_ID,0) = {1,number,#}" + 
		") as al on li.USER_ID = al.USER_ID and li.GROUP_ID = al.GROUP_ID";
	
	/**
	 * {0} receives a USER_WHERES entry. That entry must supply its own leading " and".
	 */
	private static final String TABLE_USER = 
		"inner join (select * from usermaster where " + 
		    "DELETE_FLAG != ''1''" + " " +
		    "{0}" +
		    ") as um on li.USER_ID = um.USER_ID and li.GROUP_ID = um.GROUP_ID";
	/**
	 * Uses the same index as LOCK_INFO_WHERES. Entry 0 keeps only users whose MAIL is neither null
	 * nor empty, because coalesce maps null to ''.
	 */
	private static final String[] USER_WHERES = new String[] {
		" and  coalesce(MAIL,'') != ''"
	};	

	/**
	 * Each constant's value indexes both LOCK_INFO_WHERES and USER_WHERES. A new constant needs an
	 * entry at its index in both arrays, or construction throws ArrayIndexOutOfBoundsException.
	 */
	public static enum UserAliasLockWhere {
		/**
		 * Index 0 keeps lock_info rows with a non-empty ALERT and users with a mail address.
		 */
		ENABLE_ALERT_MAIL(0);

		private int value;

		private UserAliasLockWhere(int val) {
			this.value = val;
		}

		public int getValue() {
			return value;
		}		
	}
	
    /**
     * ユーザ情報: ユーザID カラム名定義 
     */
    public static final String USER_ID = "USER_ID";
    /**
     *  ユーザ情報: グループID カラム名定義 
     */
    public static final String GROUP_ID = "GROUP_ID";
    /**
     *  ユーザ情報: 区分 カラム名定義 
     */
    public static final String KIND = "KIND"; 
    /**
     *  ユーザ情報: 氏名 カラム名定義 
     */
    public static final String NAME = "NAME";   
    /**
     *  ユーザ情報: Eメール アカラム名定義 
     */
    public static final String MAIL = "MAIL";
    /**
     *  ユーザ情報: システム管理者 カラム名定義 
     */
    public static final String POST = "POST";
    /**
     *  ユーザ情報: 部署 カラム名定義 
     */
    public static final String BELONG = "BELONG";
    /**
     *  ユーザ情報: サスペンド レベル カラム名定義 
     */
    public static final String GSB_LEVEL = "GSB_LEVEL";
    /**
     *  ユーザ情報: 所属組合せコード カラム名定義 
     */
    public static final String ISB_GROUP = "ISB_GROUP";
    /**
     *  ユーザ情報: システム管理者 カラム名定義 
     */
    public static final String ADMIN = "ADMIN";
    /**
     *  ユーザ情報: アカウント管理者 カラム名定義 
     */
    public static final String SUB_ADMIN = "SUB_ADMIN";
    /**
     *  ユーザ情報: ファイル交換 カラム名定義 
     */
    public static final String FILE_EXCHANGE = "FILE_EXCHANGE";    
    /**
     *  ユーザ情報: グループ管理者 カラム名定義 
     */
    public static final String GROUP_MANAGER = "GROUP_MANAGER";
    /**
     *  ユーザ情報: ユーザ利用制限 カラム名定義 
     */
    public static final String ATTACK_LOCK_USER = "ATTACK_LOCK_USER";
    /**
     *  ユーザ情報: 利用制限期間(有効期限) カラム名定義 
     */
    public static final String DATE_LOCK = "DATE_LOCK";
    /**
     *  ユーザ情報: アカウントテンプレート カラム名定義 
     */
    public static final String TEMPLATE = "TEMPLATE";
    /**
     *  ユーザ情報: 接続情報の閲覧 カラム名定義 
     */
    public static final String SHOW_INFO = "SHOW_INFO";
    /**
     *  ユーザ情報: 各種ログの閲覧 カラム名定義 
     */
    public static final String SHOW_LOG = "SHOW_LOG";
    /**
     *  ユーザ情報: 監査人 カラム名定義 
     */
    public static final String AUDIT = "AUDIT";
    /**
     *  ユーザ情報: 副監査人 カラム名定義 
     */
    public static final String SUB_AUDIT = "SUB_AUDIT";
    
    /**
     *  ログインID情報: ログインID カラム名定義 
     */
    public static final String LOGIN_ID = "LOGIN_ID";
    /**
     *  ログインID情報: 最終ログイン日時 カラム名定義 
     */
    public static final String LAST_LOGIN_DATE = "LAST_LOGIN_DATE";  
    /**
     *  ログインID情報: 認証方法 カラム名定義 
     */
    public static final String METHOD = "METHOD";
    /**
     *  ログインID情報: 固定パスワード カラム名定義 
     */
    public static final String IMAGE = "IMAGE";
    /**
     *  ログインID情報: 発行日 カラム名定義 
     */
    public static final String SETUP_DATE = "SETUP_DATE";
    /**
     *  ログインID情報: 有効期限 カラム名定義 
     */
    public static final String VALID_TERM = "VALID_TERM"; 
    /**
     *  ログインID情報: 認証失敗回数 カラム名定義 
     */
    public static final String ATTACK_COUNT = "ATTACK_COUNT";    
    /**
     *  ログインID情報: 固定パスワードタイプ カラム名定義 
     */
    public static final String IMAGE_FLAG = "IMAGE_FLAG";
    /**
     *  ログインID情報: 次回起動時パスワード変更 カラム名定義 
     */
    public static final String PW_CHANGE = "PW_CHANGE";

	/**
	 * Column names for the lock_info fields selected with the li. prefix. Here ATTACK_LOCK names
	 * li.ATTACK_LOCK, not the usermaster column.
	 */
	public static final String FORCED = "FORCED";
	public static final String TIME_LOCK_START = "TIME_LOCK_START";
	public static final String TIME_LOCK_END = "TIME_LOCK_END";
	public static final String DATE_LOCK_START = "DATE_LOCK_START";
	public static final String DATE_LOCK_END = "DATE_LOCK_END";
	public static final String WDAY_LOCK_SUN = "WDAY_LOCK_SUN";
	public static final String WDAY_LOCK_MON = "WDAY_LOCK_MON";
	public static final String WDAY_LOCK_TUE = "WDAY_LOCK_TUE";
	public static final String WDAY_LOCK_WED = "WDAY_LOCK_WED";
	public static final String WDAY_LOCK_THU = "WDAY_LOCK_THU";
	public static final String WDAY_LOCK_FRI = "WDAY_LOCK_FRI";
	public static final String WDAY_LOCK_SAT = "WDAY_LOCK_SAT";
    public static final String ATTACK_FLAG = "ATTACK_FLAG";
    public static final String ATTACK_NUM = "ATTACK_NUM";
    public static final String ATTACK_LOCK = "ATTACK_LOCK";
    public static final String ALERT = "ALERT";
    public static final String ACCESS_FLAG = "ACCESS_FLAG";
    public static final String ACCESS_NUM = "ACCESS_NUM";
    public static final String CONFIRMATION_TIMES = "CONFIRMATION_TIMES";
    public static final String INVALID_FLAG = "INVALID_FLAG";

	/**
	 * Database name handed to CachedBean with the built SQL.
	 */
	private static final String NANAKODB = "nanakodb";

	/**
	 * コンストラクタ
	 * @param loginId ログインID
	 * @param groupId グループID
	 * @param where アラートメールか無いか等 ロックを的しぼるフィルタ  
	 * @throws Exception
	 */
	public UserAliasLock(String loginId, int groupId, UserAliasLockWhere where) throws Exception {
		// The inner fragments are formatted first and then placed into SQL_BASE as arguments. A
		// null where causes a NullPointerException in makeLockInfoWhere before any query runs.
		super(NANAKODB, MessageFormat.format(SQL_BASE, MessageFormat.format(TABLE_LOCKINFO, makeLockInfoWhere(where)), MessageFormat.format(TABLE_ALIAS, Utilities.SQLEscape(loginId), Integer.valueOf(groupId)), MessageFormat.format(TABLE_USER, makeUserWhere(where))));
		first();
	}
	
	/**
	 * Returns the raw fragment for TABLE_LOCKINFO's {0} and adds no quoting of its own.
	 */
	private static String makeLockInfoWhere(UserAliasLockWhere where) {
		return LOCK_INFO_WHERES[where.getValue()];
	}
	private static String makeUserWhere(UserAliasLockWhere where) {
		return USER_WHERES[where.getValue()];
	}
}
