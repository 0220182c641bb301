/*
 * Queries sso_info in nanakodb through CachedBean for USER_ID, SSO_CTL_NO, PARAM and PARAM2,
 * either all rows ordered by SSO_CTL_NO or rows filtered by user, by user and control number, or
 * by user plus a caller-written tail.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

public class SSOInfomation extends CachedBean {
	/**
	 * コンストラクタ
	 * @throws 	:	Exception
	 */
	public SSOInfomation() throws Exception 
	{
		super("nanakodb", "select USER_ID, SSO_CTL_NO, PARAM, PARAM2 from sso_info order by SSO_CTL_NO"); 
		}
	
	/**
	 * コンストラクタ
	 * @param	:	user_id
	 * @throws 	:	Exception
	 */
	public SSOInfomation(String user_id) throws Exception 
	{ 
		// user_id goes through Utilities.SQLEscape before it is quoted into the WHERE clause.
		super("nanakodb", "select USER_ID, SSO_CTL_NO, PARAM, PARAM2 from sso_info where (USER_ID='" + Utilities.SQLEscape(user_id) + "')"); 
		}
	
	/**
	 * コンストラクタ
	 * @param	:	user_id,sso_ctl_no
	 * @throws 	:	Exception
	 */
	public SSOInfomation(String user_id, String sso_ctl_no) throws Exception 
	{ 
		// Both values are escaped, quoted and joined with AND, so only rows matching both are
		// read.
		super("nanakodb", "select USER_ID, SSO_CTL_NO, PARAM, PARAM2 from sso_info where (USER_ID='" + Utilities.SQLEscape(user_id) + "' AND SSO_CTL_NO='" + Utilities.SQLEscape(sso_ctl_no) + "')"); 
		}
	
	public SSOInfomation(String user_id, String strWhere,String dummy) throws Exception 
	{
		// This form also selects GROUP_ID, and strWhere is appended as given after the closing
		// parenthesis, so it has to begin with AND, OR or ORDER BY.
		super("nanakodb", "select USER_ID, SSO_CTL_NO, PARAM, PARAM2,GROUP_ID from sso_info where (USER_ID='" + Utilities.SQLEscape(user_id) + "') "+strWhere);
	}
	
}
