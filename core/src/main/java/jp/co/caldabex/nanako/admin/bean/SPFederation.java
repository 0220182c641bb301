package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * The Class SPFederation.
 * 
 */
public class SPFederation extends CachedBean
{
  // SMX CIS属性
  public static final String SMX_ATTRIBUTE = "1";

  // SMX ExternalID
  public static final String SMX_EXTERNALID = "2";

	/**
	 * コンストラクタ（SQL文で指定）
	 *
	 * @param strSql SQL文
	 * @throws CommonException カスタム例外
	 * @throws SQLException JDBC例外
	 * @throws Exception Java例外
	 */
	public SPFederation(String strSql) throws CommonException, SQLException, Exception
	{
		// The SQL text is run as given against nanakodb. Every constructor here then calls
		// first(), which positions the bean on the first row.
		super("nanakodb", strSql);
		
		// 初期化
		first();
	}

	/**
	 * コンストラクタ（ユーザID、SP ID、グループID指定）
	 * @param user_id ユーザID
	 * @param sp_id SP ID
	 * @param group_id グループID
	 * @throws CommonException カスタム例外
	 * @throws SQLException JDBC例外
	 * @throws Exception Java例外
	 */
	public SPFederation(String user_id, int sp_id, int group_id) throws CommonException, SQLException, Exception
	{
		// Only the string user id is escaped and quoted. The int ids are appended as plain decimal
		// digits, so 12 becomes "SP_ID=12".
		super("nanakodb", "select SP_FEDERATION_NO,SP_ID,USER_ID,FEDERATION_TYPE,FEDERATION_VALUE,GROUP_ID from sp_federation where "
				+ "USER_ID='" + Utilities.SQLEscape(user_id) + "' and SP_ID=" + sp_id + " and GROUP_ID=" + group_id);
		
		// 初期化
		first();
	}

	/**
	 * コンストラクタ（ユーザID、グループID指定）
	 * @param user_id ユーザID
	 * @param group_id グループID
	 * @throws CommonException カスタム例外
	 * @throws SQLException JDBC例外
	 * @throws Exception Java例外
	 */
	public SPFederation(String user_id, int group_id) throws CommonException, SQLException, Exception
	{
		// Without an SP_ID condition, this can return several rows, one per SP_ID for this user
		// and group.
		super("nanakodb", "select SP_FEDERATION_NO,SP_ID,USER_ID,FEDERATION_TYPE,FEDERATION_VALUE,GROUP_ID from sp_federation where "
				+ "USER_ID='" + Utilities.SQLEscape(user_id) + "' and GROUP_ID=" + group_id);
		
		// 初期化
		first();
	}
	
}
