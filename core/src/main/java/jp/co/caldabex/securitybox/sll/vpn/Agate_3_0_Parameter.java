/*
 * Holds one Agate3.0 login form submission. checkAll copies the first value of the LOGINID,
 * PASSWORD, fail_url and success_url entries of a request parameter map into fields.
 * getParametersString turns those fields into four comma-separated, double-quoted,
 * JavaScript-escaped string literals. A key absent from the map leaves the field's earlier value
 * in place, so a fresh instance from the factory starts with all four null.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Agate_3_0;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * VPN装置 Agate3.0のフォーム入力値を解析する。<br />
 * <dl>
 * <dt>KEY=LOGINID</dt>
 * ユーザー名
 * </dl>
 * <dl>
 * <dt>KEY=PASSWORD</dt>
 * パスワード
 * </dl>
 * @sll-dependent-file
 * @version $Revision: 1.3 $
 */
public final class Agate_3_0_Parameter extends VariableInputParameter {
	public static final String revision    = "$Revision: 1.3 $";
	/**
	 * KEY=LOGINID<br />
	 * Agate3.0に送信するユーザー名
	 */
	private String username = null;
	/**
	 * KEY=PASSWORD<br />
	 * Agate3.0に送信するパスワード
	 */
	private String password = null;
	/**
	 * Agate失敗時遷移URL
	 */
	private String fail_url = null;
	/**
	 * Agate成功時遷移URL
	 */
	private String success_url = null;

	public void checkAll(Map paramMap){
		// 値を取り出す。
		String temp[];
		temp = (String[])paramMap.get("LOGINID");
		// temp[0] relies on each present entry holding at least one value; an empty array throws
		// ArrayIndexOutOfBoundsException.
		if(temp != null) username = temp[0];
		temp = (String[])paramMap.get("PASSWORD");
		if(temp != null) password = temp[0];
		temp = (String[])paramMap.get("fail_url");
		if(temp != null) fail_url = temp[0];
		temp = (String[])paramMap.get("success_url");
		if(temp != null) success_url = temp[0];
	}
	// parameter の内容を SOCKETへ渡せるよう設定して返す。
	public Object getSendObject() {
		SO_sllConfirm_Agate_3_0 so_confirm = new SO_sllConfirm_Agate_3_0();
		return so_confirm;
	}
	// 各パラメータについての入力値チェック
	private void checkFail_url() {}
	private void checkSuccess_url() {}
	private void checkUsername() {}
	private void checkPassword() {}

	public String getFail_url()     { return fail_url; }
	public String getSuccess_url()  { return success_url; }
	public String getUsername()     { return username; }
	public String getPassword()     { return password; }

	public String getParametersString() {
		CharArray ca = new CharArray();
		// A null field becomes an empty literal, so the output always carries exactly four
		// arguments; for example username abc with the rest null gives "abc","","","".
		if(username == null){
			ca.append("\"\"");
		} else {
			ca.append("\"").append(Escape.JavaScript.convert(username)).append("\"");
		}
		if(password == null){
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(password)).append("\"");
		}
		if(fail_url == null){
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(fail_url)).append("\"");
		}
		if(success_url == null){
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(success_url)).append("\"");
		}
		return ca.toString();
	}
}
