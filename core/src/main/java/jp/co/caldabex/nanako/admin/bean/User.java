package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

public class User extends CachedBean {
	/** SQL */
	private static final String SQL_BASE = "select"
		+ " USER_ID,GROUP_ID,KIND,NAME,MAIL,POST,BELONG,GSB_LEVEL,ISB_GROUP,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK as ATTACK_LOCK_USER,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT"
		+ " from usermaster where DELETE_FLAG != '1'";

	private static final String WHERE_USERID_GROUPID = " and USER_ID = ''{0}'' and coalesce(GROUP_ID,0) = {1,number,#}";
	private static final String WHERE_USERID_GROUPIDLIST = " and USER_ID = ''{0}'' and coalesce(GROUP_ID,0) in ({1})";
	private static final String WHERE_GROUPID = " and coalesce(GROUP_ID,0) = {0,number,#}";
	private static final String WHERE_GROUPIDLIST = " and coalesce(GROUP_ID,0) in ({0})";
	
	private static final String ORDER_BY = " order by USER_ID";

	/** フィールド */
	public static final String USER_ID="USER_ID";
	public static final String GROUP_ID="GROUP_ID";
	public static final String KIND="KIND";
	public static final String NAME="NAME";
	public static final String MAIL="MAIL";
	public static final String POST="POST";
	public static final String BELONG="BELONG";
	public static final String GSB_LEVEL="GSB_LEVEL";
	public static final String ISB_GROUP="ISB_GROUP";
	public static final String ADMIN="ADMIN";
	public static final String SUB_ADMIN="SUB_ADMIN";
	public static final String FILE_EXCHANGE="FILE_EXCHANGE";
	public static final String GROUP_MANAGER="GROUP_MANAGER";
	public static final String ATTACK_LOCK_USER="ATTACK_LOCK_USER";
	public static final String DATE_LOCK="DATE_LOCK";
	public static final String TEMPLATE="TEMPLATE";
	public static final String SHOW_INFO="SHOW_INFO";
	public static final String SHOW_LOG="SHOW_LOG";
	public static final String AUDIT="AUDIT";
	public static final String SUB_AUDIT="SUB_AUDIT";
	
	/** 定数 */
	private static final int ERROR_GROUPID = -1;
	private static final String NANAKODB = "nanakodb";
	
	/**
	 * コンストラクタ.
	 * 削除されていない全ユーザー（管理者・監査者を除く。UserSearchListと同じ）を検索する
	 * 
	 * @exception java.lang.Exception
	 */
	public User() throws Exception {
		super(NANAKODB, SQL_BASE + " and ADMIN != '1' and AUDIT != '1'" + ORDER_BY);
		first();
	}

	/**
	 * コンストラクタ.
	 * ユーザーIDとグループNOから検索する
	 * 
	 * @param	userId ユーザID
	 * @param	groupId
	 * @exception java.lang.Exception
	 */
	public User(String userId, int groupId) throws Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_USERID_GROUPID, Utilities.SQLEscape(userId), new Integer(groupId)));
		first();
	}

	/**
	 * コンストラクタ
	 * グループNOから検索する
	 * @param groupId
	 * @throws Exception
	 */
	public User(int groupId) throws Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_GROUPID, new Integer(groupId)) + ORDER_BY);
		first();
	}
	
	
	/**
	 * コンストラクタ
	 * SQLをそのまま渡す.
	 * @param sql	SQL
	 * @exception java.lang.Exception
	 */
	public User(String sql) throws Exception {
		super(NANAKODB, sql);
	}	
	
	/**
	 * コンストラクタ.
	 * ユーザーIDと配列で渡されたグループNOのいずれかから検索する
	 * 
	 * @param	userId ユーザID
	 * @param	groupIdList グループNO(配列で渡す)
	 * @exception java.lang.Exception
	 */
	public User(String userId, int[] groupIdList) throws Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_USERID_GROUPIDLIST, Utilities.SQLEscape(userId), Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)));
		first();
	}

	/**
	 * コンストラクタ
	 * グループNOから検索する
	 * @param groupIdList
	 * @throws Exception
	 */
	public User(int[] groupIdList) throws Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_GROUPIDLIST, Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)));
		first();
	}
	
	
	/**
	 * コンストラクタ.
	 * ユーザーIDとグループNOから検索する
	 * 
	 * @param	userId ユーザID
	 * @param	groupId
	 * @exception java.sql.SQLException
	 */
	public User(Connection con, String userId, int groupId) throws java.sql.SQLException {
		super(con, SQL_BASE + MessageFormat.format(WHERE_USERID_GROUPID, Utilities.SQLEscape(userId), new Integer(groupId)));
		first();
	}
	
	/**
	 * コンストラクタ
	 * SQLをそのまま渡す.
	 * @param sql	SQL
	 * @exception java.lang.Exception
	 */
	public User(Connection con, String sql) throws Exception {
		super(con, sql);
	}

	/**
	 * コンストラクタ.
	 * ユーザーIDと配列で渡されたグループNOのいずれかから検索する
	 * 
	 * @param	con connection
	 * @param	userId ユーザID
	 * @param	groupIdList グループNO(配列で渡す)
	 * @exception java.lang.Exception
	 */
	public User(Connection con, String userId, int[] groupIdList) throws Exception {
		super(con, SQL_BASE + MessageFormat.format(WHERE_USERID_GROUPIDLIST, Utilities.SQLEscape(userId), Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)));
		first();
	}	

	/**
	 * コンストラクタ.
	 * ユーザーIDとWHERE句の断片（Utils.makeWhereStringが作る"and (GROUP_ID ...)"）から検索する
	 * @param	con connection
	 * @param	userId ユーザID
	 * @param	strWhere 追加の条件
	 * @param	dummy 他のコンストラクタとの区別用（使用しない）
	 */
	public User(Connection con, String userId, String strWhere, String dummy) throws SQLException {
		super(con, SQL_BASE + MessageFormat.format(WHERE_USERID, Utilities.SQLEscape(userId)) + strWhere);
		first();
	}

	/**
	 * コンストラクタ.
	 * ユーザーIDから全グループを対象に検索する
	 * @param	con connection
	 * @param	userId ユーザID
	 * @param	dummy 他のコンストラクタとの区別用（使用しない）
	 */
	public User(Connection con, String userId, String dummy) throws SQLException {
		super(con, SQL_BASE + MessageFormat.format(WHERE_USERID, Utilities.SQLEscape(userId)) + ORDER_BY);
		first();
	}

	/**
	 * コンストラクタ.
	 * ユーザーIDとWHERE句の断片から検索する
	 * @param	userId ユーザID
	 * @param	strWhere 追加の条件
	 * @param	dummy 他のコンストラクタとの区別用（使用しない）
	 * The cursor stays before the first row: the callers move it (first() or next()).
	 */
	public User(String userId, String strWhere, String dummy) throws Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_USERID, Utilities.SQLEscape(userId)) + strWhere);
	}

	/**
	 * コンストラクタ.
	 * ユーザーIDから全グループを対象に検索する
	 * @param	userId ユーザID
	 * @param	dummy 他のコンストラクタとの区別用（使用しない）
	 */
	public User(String userId, String dummy) throws Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(WHERE_USERID, Utilities.SQLEscape(userId)) + ORDER_BY);
		first();
	}

	private static final String WHERE_USERID = " and USER_ID = ''{0}'' ";
}
