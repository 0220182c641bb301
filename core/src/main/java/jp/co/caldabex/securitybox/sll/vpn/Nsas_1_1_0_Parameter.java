/*
 * Holds a login ID and security code from the LOGINID and PASSWORD request entries, plus a cookie
 * and form action URL that getSession fetches through Nsas_1_1_0_AutoLogin. getParametersString
 * emits all four as quoted literals. Call getSession before getParametersString, or cookie and
 * action URL stay null and render as empty strings.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Nsas_1_1_0;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * <p>Title: Nsas_1_1_0_Parameter.java</p>
 * <p>Description: Nsas_1_1_0_Parameter parameter クラス</p>
 * @version $Revision: 1.4 $ 
 */
public final class Nsas_1_1_0_Parameter extends VariableInputParameter {
	/** Revision情報を保持 */
	public static final String	revision	= "$Revision: 1.4 $";

	// 入力 Parameter
	private String	username	= null;		//ログインID	
	private String seccode  	= null;		//セキュリティコード
	private String cookie    	= null;		//クッキー
	private String actionUrl 	= null;		//アクションURL
	
	@Override
	public void checkAll(Map paramMap) {
		String [] temp = null;

		temp = (String [])paramMap.get("LOGINID");
		if (temp != null) { this.username = temp[0]; }

		// The PASSWORD entry is stored as seccode, which getPassword returns.
		temp = (String [])paramMap.get("PASSWORD");
		if (temp != null) { this.seccode = temp[0]; }
	}
	
	@Override
	public Object getSendObject() {
		SO_sllConfirm_Nsas_1_1_0 so = new SO_sllConfirm_Nsas_1_1_0();
		return so;
	}
	
	private void checkUsername() {
	}

	private void checkPassword() {
	}
	
	private void checkCookie() {
		
	}
	
	private void checkActionUrl() {
		
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.seccode;
	}
	
	public String getCookie() {
		return this.cookie;
	}
	
	public String getActionUrl() {
		return this.actionUrl;
	}
	
	/**
	 * Returns true on failure, not success: any exception from building the auto-login helper or
	 * reading its values sets the flag and is swallowed. If the cookie read succeeds but the
	 * action URL read fails, cookie keeps its new value.
	 */
	public boolean getSession(String ip, int port){

		// NSASへログインする為に必要なCookieとフォームのアクションURLを取得する。
		// 取得に失敗した場合は true を返す。
		boolean errFlag = false;
		try{
			Nsas_1_1_0_AutoLogin nsasAutoLogin = new Nsas_1_1_0_AutoLogin(ip,port);
			this.cookie    = nsasAutoLogin.getCookie();
			this.actionUrl = nsasAutoLogin.getFormActionValue();
		} catch (Exception e) {
			errFlag = true;
		}
		return errFlag;
	}
	
	
	/**
	 * The order is cookie, username, seccode, actionUrl, and null fields render as "", so with
	 * only username "u" set the result is "","u","","".
	 */
	public String getParametersString() {
		CharArray ca = new CharArray();
		if (this.cookie == null) {
			ca.append("\"\"");
		} else {
			ca.append("\"").append(Escape.JavaScript.convert(cookie)).append("\"");
		}
		if (this.username == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(username)).append("\"");
		}
		if (this.seccode == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(seccode)).append("\"");
		}
		if (this.actionUrl == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(actionUrl)).append("\"");
		}
		return ca.toString();
	}
}
