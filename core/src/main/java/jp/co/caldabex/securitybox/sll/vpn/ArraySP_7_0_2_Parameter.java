/*
 * Holds one valuegate login form submission. checkAll copies the first LOGINID and PASSWORD values
 * from a request parameter map. getParametersString renders them as two comma-separated,
 * double-quoted, JavaScript-escaped string literals. A key absent from the map leaves that field
 * unchanged.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_ArraySP_7_0_2;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * valuegateのフォーム入力値を解析する。<br />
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
public final class ArraySP_7_0_2_Parameter extends VariableInputParameter {
	public static final String revision    = "$Revision: 1.3 $";
	/**
	 * KEY=LOGINID<br />
	 * valuegateに送信するユーザー名
	 */
	private String username = null;
	/**
	 * KEY=PASSWORD<br />
	 * valuegateに送信するパスワード
	 */
	private String password = null;

	public void checkAll(Map paramMap){
		// 値を取り出す。
		String temp[];
		temp = (String[])paramMap.get("LOGINID");
		// temp[0] relies on each present entry holding at least one value; an empty array throws
		// ArrayIndexOutOfBoundsException.
		if(temp != null) username = temp[0];
		temp = (String[])paramMap.get("PASSWORD");
		if(temp != null) password = temp[0];
	}
	// parameter の内容を SOCKETへ渡せるよう設定して返す。
	public Object getSendObject() {
		SO_sllConfirm_ArraySP_7_0_2 so_confirm = new SO_sllConfirm_ArraySP_7_0_2();
		return so_confirm;
	}
	// 各パラメータについての入力値チェック
	private void checkFail_url() {}
	private void checkSuccess_url() {}
	private void checkUsername() {}
	private void checkPassword() {}

	public String getUsername()     { return username; }
	public String getPassword()     { return password; }

	public String getParametersString() {
		CharArray ca = new CharArray();
		// A null field is written as an empty literal, so the result always has two arguments; for
		// example a null username with password pw gives "","pw".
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
		return ca.toString();
	}
}
