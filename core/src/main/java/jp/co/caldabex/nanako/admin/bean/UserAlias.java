package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.framework.entity.MethodManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
* ユーザの認証情報等を保持するユーザ情報Beanです。
* 
*/
public class UserAlias extends CachedBean {
	/**
	 * The select list ends with "from" and no trailing space, so every fragment appended after it
	 * must begin with a space.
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
            "al.PW_CHANGE" + " " +			
		"from";
	
	/**
	 * This goes through MessageFormat, so each doubled quote becomes one quote in the SQL. The "#"
	 * pattern prints the group id with no grouping separators, e.g. 12345 becomes "12345" rather
	 * than "12,345".
	 */
	private static final String TABLE_ALIAS = 
		" (select * from alias where " +
			"DELETE_FLAG != ''1''" + " and " +
			"LOGIN_ID = ''{0}''" + " and " +
			"coalesce(GROUP_ID,0) = {1,number,#}" + 
		") as al ";
	
	/**
	 * Both sides of the join are coalesced, so alias and usermaster rows whose GROUP_ID is null
	 * join as group 0.
	 */
	private static final String TABLE_USER = 
		" inner join usermaster as um on al.USER_ID = um.USER_ID and " +
			"coalesce(al.GROUP_ID,0) = coalesce(um.GROUP_ID,0)";
	
	/**
	 * This is appended without MessageFormat, so its quotes are written single. Doubling them here
	 * would put two quotes into the SQL.
	 */
	private static final String DEFAULT_TABLE = 
		" (select * from usermaster where " + 
			"DELETE_FLAG != '1'" + " and " +
			"(ADMIN = '1' or AUDIT = '1')" + 
		") as um inner join alias al on al.USER_ID = um.USER_ID and " +
			"coalesce(al.GROUP_ID,0) = coalesce(um.GROUP_ID,0)";
	

    // UsermasterFields
    /** ユーザ情報: ユーザID カラム名定義 */
    public static final String USER_ID="USER_ID";    
    /** ユーザ情報: グループID カラム名定義 */
    public static final String GROUP_ID="GROUP_ID";
    /** ユーザ情報: 区分 カラム名定義 */
    public static final String KIND="KIND"; 
    /** ユーザ情報: 氏名 カラム名定義 */
    public static final String NAME="NAME";   
    /** ユーザ情報: Eメール アカラム名定義 */
    public static final String MAIL="MAIL";
    /** ユーザ情報: システム管路者 カラム名定義 */
    public static final String POST="POST";
    /** ユーザ情報: 部署 カラム名定義 */
    public static final String BELONG="BELONG";
    /** ユーザ情報: サスペンド レベル カラム名定義 */
    public static final String GSB_LEVEL="GSB_LEVEL";
    /** ユーザ情報: 所属組合せコード カラム名定義 */
    public static final String ISB_GROUP="ISB_GROUP";
    /** ユーザ情報: システム管路者 カラム名定義 */
    public static final String ADMIN="ADMIN";
    /** ユーザ情報: アカウント管理者 カラム名定義 */
    public static final String SUB_ADMIN="SUB_ADMIN";
    /** ユーザ情報: ファイル交換 カラム名定義 */
    public static final String FILE_EXCHANGE="FILE_EXCHANGE";    
    /** ユーザ情報: グループ管理者 カラム名定義 */
    public static final String GROUP_MANAGER="GROUP_MANAGER";
    /** ユーザ情報: ユーザ利用制限 カラム名定義 */
    public static final String ATTACK_LOCK_USER="ATTACK_LOCK_USER";
    /** ユーザ情報: 利用制限期間(有効期限) カラム名定義 */
    public static final String DATE_LOCK="DATE_LOCK";
    /** ユーザ情報: アカウントテンプレート カラム名定義 */
    public static final String TEMPLATE="TEMPLATE";
    /** ユーザ情報: 接続情報の閲覧 カラム名定義 */
    public static final String SHOW_INFO="SHOW_INFO";
    /** ユーザ情報: 各種ログの閲覧 カラム名定義 */
    public static final String SHOW_LOG="SHOW_LOG";
    /** ユーザ情報: 監査人 カラム名定義 */
    public static final String AUDIT="AUDIT";
    /** ユーザ情報: 副監査人 カラム名定義 */
    public static final String SUB_AUDIT="SUB_AUDIT";
    
    // AliasFields
    /** ログインID情報: ログインID カラム名定義 */
    public static final String LOGIN_ID="LOGIN_ID";    
    /** ログインID情報: 最終ログイン日時 カラム名定義 */
    public static final String LAST_LOGIN_DATE="LAST_LOGIN_DATE";    
    /** ログインID情報: 認証方法 カラム名定義 */
    public static final String METHOD="METHOD";    
    /** ログインID情報: 固定パスワード カラム名定義 */
    public static final String IMAGE="IMAGE";    
    /** ログインID情報: 発行日 カラム名定義 */
    public static final String SETUP_DATE="SETUP_DATE";
    /** ログインID情報: 有効期限 カラム名定義 */
    public static final String VALID_TERM="VALID_TERM"; 
    /** ログインID情報: 認証失敗回数 カラム名定義 */
    public static final String ATTACK_COUNT="ATTACK_COUNT";    
    /** ログインID情報: 固定パスワードタイプ カラム名定義 */
    public static final String IMAGE_FLAG="IMAGE_FLAG";
    /** ログインID情報: 次回起動時パスワード変更 カラム名定義 */
    public static final String PW_CHANGE="PW_CHANGE";

	
	private static final String NANAKODB = "nanakodb";

	/**
	 * コンストラクタ
	 * @param loginId ログインID
	 * @param groupId グループID
	 * @throws Exception
	 */
    public UserAlias(String loginId, int groupId) throws Exception {
        // The login id goes through Utilities.SQLEscape before it is placed between quotes in the
        // alias subquery. groupId is boxed so the number format above applies.
        super(NANAKODB, SQL_BASE + MessageFormat.format(TABLE_ALIAS, Utilities.SQLEscape(loginId), Integer.valueOf(groupId)) + TABLE_USER);
        first();
    }
    
	/**
	 * コンストラクタ
	 * @throws Exception
	 */
    public UserAlias() throws Exception {
        // With no login id, the query selects the undeleted users flagged ADMIN or AUDIT, together
        // with their alias rows.
        super(NANAKODB, SQL_BASE + DEFAULT_TABLE);
        first();
    }
    
    /**
     * アカウントタイプをログインID情報から取得します
     * @return アカウントタイプ
     * @throws SQLException
     * @throws CommonException
     */
    public String getAuthTypeName() throws SQLException, CommonException {
    	MethodManager methodManager = MethodManager.getInstance();
    	// The METHOD column value is handed to MethodManager to turn it into a display name.
    	return methodManager.getMethodName(getString(METHOD));
    }
    
    /**
     * ログインIDを取得します。(HTMLエスケープ済)
     * 
     * @return ログインID
     * @throws SQLException
     */
    public String getLoginIDForHtml() throws SQLException {
		// The login id is HTML-escaped before any markup is wrapped around it, so only the font
		// tags below reach the page unescaped.
		String strLoginID = Utilities.HTMLEscape(getString(LOGIN_ID));
		String strImage_flag = getString(IMAGE_FLAG);
		java.sql.Timestamp tsValid_term = getTimestamp(VALID_TERM);
		java.sql.Timestamp tsSetupDate = getTimestamp(SETUP_DATE);
		
		// Both timestamps must be non-null. A null SETUP_DATE throws here, and a null VALID_TERM
		// throws at the expiry check below. An equal setup date and valid term returns the plain
		// id with no expiry or fixed-password marking.
		if(tsSetupDate.equals(tsValid_term)){
			return strLoginID;
		}
		// 有効期限チェック
		if(tsValid_term.before(new java.sql.Timestamp(System.currentTimeMillis()))){
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append("<font class=\"PassInvalid\" title=\"パスワード有効期限切れ\">");
			sbTemp.append(strLoginID);
			sbTemp.append("</font>");
			
			return new String(sbTemp);
		}
		// 固定パスワード使用中
		if(strImage_flag != null && strImage_flag.equals("1")){
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append("<font class=\"PassFixed\" title=\"固定パスワード使用中\">");
			sbTemp.append(strLoginID);
			sbTemp.append("</font>");
			
			return new String(sbTemp);
		}
		
		return strLoginID;
	}

	/**
	 * コンストラクタ
	 * SQLをそのまま渡す.
	 * @param sql SQL
	 * @throws Exception
	 */
    public UserAlias(String sql) throws Exception {
        super(NANAKODB, sql);
    }

	/**
	 * コンストラクタ
	 * 指定されたコネクションでSQLをそのまま実行する.
	 * @param con connection
	 * @param sql SQL
	 * @throws SQLException
	 */
    public UserAlias(Connection con, String sql) throws SQLException {
        super(con, sql);
    }
}
