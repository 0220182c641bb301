/*
 * Holds an SSO setting number with its two parameter strings, read from an SSOInfomation row where
 * empty strings become null, or created by number alone with both parameters null. The parameters
 * can later be copied from another row or cleared, while the number stays fixed.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.SSOInfomation;

final class SSOInfoRow {
	
	final int sso_ctl_no;
	private String param;
	private String param2;
	
	SSOInfoRow(int sso_ctl_no) {
		this.sso_ctl_no = sso_ctl_no;
		this.param = null;
		this.param2 = null;
	}
	
	SSOInfoRow(SSOInfomation ssoinfo)
		throws SQLException {
		
		sso_ctl_no = ssoinfo.getInt("SSO_CTL_NO");
		// Numbers below 1, including 0, raise SQLException.
		if (sso_ctl_no < 1) {
			throw new SQLException("SSO_CTL_NO is Out of Range: " + sso_ctl_no);
		}
		
		// 空文字の場合はnullとする。
		param = ssoinfo.getString("PARAM");
		if (param != null && param.length() == 0) {
			param = null;
		}
		
		// 空文字の場合はnullとする。
		param2 = ssoinfo.getString("PARAM2");
		if (param2 != null && param2.length() == 0) {
			param2 = null;
		}
	}
	
	/**
	 * 既存のオブジェクトからシングルサインオンのパラメーター値のみをコピーします。
	 * @param row シングルサインオンの設定行クラス
	 */
	void setParameters(SSOInfoRow row) {
		// Only the two string references are copied; sso_ctl_no keeps this row's own value.
		this.param = row.param;
		this.param2 = row.param2;
	}
	
	void clearParameters() {
		this.param = null;
		this.param2 = null;
	}
	
	String getParameter() { return param; }
	String getParameter2() { return param2; }
}
