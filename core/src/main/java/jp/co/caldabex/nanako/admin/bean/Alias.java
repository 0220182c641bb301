/*
 * Reads undeleted rows of the alias table, the per-login records that hold a user ID, a group ID,
 * an image, validity dates, an attack count and related flags. Each constructor formats one where
 * clause and passes login and user IDs through Utilities.SQLEscape. It then passes the select to
 * CachedBean, on the nanakodb database or on a given connection, and moves to the first row.
 * isValid then judges the row the cursor is on.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

public class Alias extends CachedBean
{
    private static final String SQL_BASE = "select LOGIN_ID,USER_ID,LAST_LOGIN_DATE,METHOD,IMAGE,SETUP_DATE,VALID_TERM,ATTACK_COUNT,IMAGE_FLAG,PW_CHANGE,GROUP_ID from alias where DELETE_FLAG != '1'";
	/**
	 * In these patterns doubled quotes become literal quotes around the value. coalesce maps a
	 * null GROUP_ID to 0, so group 0 also matches rows that have no group.
	 */
	private static final String WHERE_LOGINID_GROUPID  = " and LOGIN_ID = ''{0}'' and coalesce(GROUP_ID,0) = {1,number,#}";
	private static final String WHERE_GROUPID_USERID = " and coalesce(GROUP_ID,0) = {0,number,#} and USER_ID = ''{1}''";
	private static final String WHERE_LOGINID_GROUPIDLIST = " and LOGIN_ID = ''{0}'' and coalesce(GROUP_ID,0) in ({1})";
	private static final String WHERE_GROUPIDLIST_USERID = " and coalesce(GROUP_ID,0) in ({0}) and USER_ID = ''{1}''";
    private static final String WHERE_GROUPIDLIST = " and coalesce(GROUP_ID,0) in ({0}) ";
	private static final String ORDER_BY = " order by LOGIN_ID";

    /** error */
    private static final int ERROR_GROUPID = -1;

	private static final String NANAKODB = "nanakodb";

	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String USER_ID = "USER_ID";
	public static final String LAST_LOGIN_DATE = "LAST_LOGIN_DATE";
	public static final String METHOD = "METHOD";
	public static final String IMAGE = "IMAGE";
	public static final String SETUP_DATE = "SETUP_DATE";
	public static final String VALID_TERM = "VALID_TERM";
	public static final String ATTACK_COUNT = "ATTACK_COUNT";
	public static final String IMAGE_FLAG = "IMAGE_FLAG";
	public static final String PW_CHANGE = "PW_CHANGE";
    public static final String GROUP_ID = "GROUP_ID";

	/**
	 * [全件]コンストラクタ
	 * 全グループの削除されていないエイリアスを検索する
	 * 
	 * @throws Exception
	 */
	public Alias() throws Exception
	{
        super(NANAKODB, SQL_BASE + ORDER_BY);
        first();
	}

	/**
	 * [ログインIDを指定]コンストラクタ
	 * 
	 * @param loginId ログインID
	 * @param groupId グループID
	 * @throws Exception
	 */
	public Alias(String loginId, int groupId) throws Exception
	{
        // This form and the connection form below add no order by, so row order is left to the
        // database.
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_LOGINID_GROUPID, Utilities.SQLEscape(loginId), groupId));
        first();
	}

	/**
	 * [ユーザIDを指定]コンストラクタ
	 * 
	 * @param groupId グループID
	 * @param userId ユーザID
	 * @throws Exception
	 */
	public Alias(int groupId, String userId) throws Exception
	{
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_GROUPID_USERID, groupId, Utilities.SQLEscape(userId)) + ORDER_BY);
        first();
	}

	/**
	 * [ログインIDを指定]コンストラクタ
	 * 
	 * @param loginId ログインID
	 * @param groupIdList グループIDのリスト
	 * @throws Exception
	 */
	public Alias(String loginId, int[] groupIdList) throws Exception
	{
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_LOGINID_GROUPIDLIST, Utilities.SQLEscape(loginId), Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)));
        first();
	}

	/**
	 * [ユーザIDを指定]コンストラクタ
	 * 
	 * @param groupIdList グループIDのリスト
	 * @param userId ユーザID
	 * @throws Exception
	 */
	public Alias(int[] groupIdList, String userId) throws Exception
	{
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_GROUPIDLIST_USERID, Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID), Utilities.SQLEscape(userId)) + ORDER_BY);
        first();
	}

	public Alias(Connection conn, String loginId, int groupId) throws SQLException
	{
        // Runs on the caller's connection instead of the named database, and declares only
        // SQLException.
        super(conn, SQL_BASE + MessageFormat.format(WHERE_LOGINID_GROUPID, Utilities.SQLEscape(loginId), groupId));
        first();
	}

    /**
	 * [グループIDのリストを指定]コンストラクタ
	 * strWhereを指定
	 * 
	 * @param groupIdList グループIDのリスト
	 * @param strWhere Where句
     * @param dummy 未使用（コンストラクタの区別用）
	 * @throws Exception
	 */
	public Alias(int[] groupIdList, String strWhere, String dummy) throws Exception
	{
        // strWhere is appended verbatim after the group filter and before the order by, so it must
        // begin with its own " and".
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_GROUPIDLIST, Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)) + strWhere + ORDER_BY);
        first();
	}

	/**
	 * 有効性チェック
	 * @return true:有効 false:無効
	 * @throws Exception 
	 */
	public boolean isValid() throws Exception
	{
		Timestamp setup_date = getTimestamp(SETUP_DATE);
		Timestamp valid_term = getTimestamp(VALID_TERM);

		// Equal setup and term timestamps mean no expiry, so the alias is valid at any time.
		if( setup_date.equals(valid_term))
		{
			return true;
		}

		Timestamp now = new Timestamp(System.currentTimeMillis());

		// Otherwise the alias is valid only strictly before the term. At the term or after it, the
		// method returns false.
		return now.before(valid_term);
	}

	/**
	 * コンストラクタ.
	 * ログインIDとWHERE句の断片（Utils.makeWhereStringが作る"and (GROUP_ID ...)"）から検索する
	 */
	public Alias(String loginId, String strWhere) throws Exception
	{
        // Unlike the login-and-group form, the group condition here comes wholly from strWhere,
        // and no order by is added.
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_LOGINID, Utilities.SQLEscape(loginId)) + strWhere);
        first();
	}

	/**
	 * コンストラクタ.
	 * ログインIDから全グループを対象に検索する
	 */
	public Alias(String loginId) throws Exception
	{
        // With no group filter, one login ID can return a row for each group that uses it.
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_LOGINID, Utilities.SQLEscape(loginId)) + ORDER_BY);
        first();
	}

	/**
	 * コンストラクタ.
	 * 指定されたコネクションで、ログインIDから全グループを対象に検索する
	 */
	public Alias(Connection conn, String loginId) throws SQLException
	{
        super(conn, SQL_BASE + MessageFormat.format(WHERE_LOGINID, Utilities.SQLEscape(loginId)) + ORDER_BY);
        first();
	}

	/**
	 * コンストラクタ.
	 * ユーザIDとWHERE句の断片から、そのユーザのエイリアスを検索する
	 * @param userId ユーザID
	 * @param strWhere 追加の条件
	 * @param dummy 他のコンストラクタとの区別用（使用しない）
	 */
	public Alias(String userId, String strWhere, String dummy) throws Exception
	{
        // strWhere sits between the user filter and the order by, with no separator added around
        // it.
        super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_USERID, Utilities.SQLEscape(userId)) + strWhere + ORDER_BY);
        first();
	}

	/**
	 * Static fields are set before any constructor runs, so their place at the end of the class
	 * does not matter.
	 */
	private static final String WHERE_LOGINID = " and LOGIN_ID = ''{0}'' ";
	private static final String WHERE_USERID = " and USER_ID = ''{0}'' ";
}
