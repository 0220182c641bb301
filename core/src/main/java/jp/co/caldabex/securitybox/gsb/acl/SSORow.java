/*
 * Holds one SSO control row read from SsoControl, rejecting an ACL_NO below 1 and unknown SSO_AUTH
 * codes. The parameter strings come from the supplied SSOInfoRow. The login and action URLs are
 * split once, at construction, into a path and a query at the first '?'.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.securitybox.gsb.sso.AuthType;

final class SSORow {
	
	final int sso_ctl_no;
	final int acl_no;
	
	final AuthType sso_auth;
	final String sso_login;
	final String action_page;
	final String post_entity;
	
	final SSOInfoRow sso_info;
	
	// バッファー利用
	final String login_path;
	final String login_query;
	final String action_path;
	final String action_query;
	
	SSORow(int sso_ctl_no, SsoControl sso, SSOInfoRow rows)
		throws SQLException {
		
		this.sso_ctl_no = sso_ctl_no;
		
		acl_no = sso.getInt("ACL_NO");
		if (acl_no < 1) {
			throw new SQLException("ACL_NO is Out of Range: " + acl_no);
		}
		
		int auth = sso.getInt("SSO_AUTH");
		// A null from AuthType.get is treated as an unknown code and reported as SQLException.
		sso_auth = AuthType.get(auth);
		if (sso_auth == null) {
			throw new SQLException("SSO_AUTH is Out of Range: " + auth);
		}
		
		sso_login = sso.getString("SSO_LOGIN");
		
		action_page = sso.getString("ACTION_PAGE");
		
		// 空文字の場合はnullとする。
		{
			String temp = sso.getString("POST_ENTITY");
			post_entity = (temp != null && temp.length() == 0)? null : temp;
		}
		
		sso_info = rows;
		
		/********************
		 * サーブレットリクエスト生成用のバッファー確保
		 ********************/
		int ix = sso_login.indexOf('?');
		if (ix == -1) {
			login_path = sso_login;
			login_query = null;
		} else {
			login_path = sso_login.substring(0, ix);
			ix++;
			int len = sso_login.length();
			// Example: "/login.do?a=1" gives path "/login.do" and query "a=1". "/login.do?" gives
			// query null because nothing follows the '?'.
			login_query = (ix < len)? sso_login.substring(ix, len) : null;
		}
		ix = action_page.indexOf('?');
		if (ix == -1) {
			action_path = action_page;
			action_query = null;
		} else {
			action_path = action_page.substring(0, ix);
			ix++;
			int len = action_page.length();
			action_query = (ix < len)? action_page.substring(ix, len) : null;
		}
	}
	
	@Override
	public String toString() {
		return Integer.toString(sso_ctl_no);
	}
}
