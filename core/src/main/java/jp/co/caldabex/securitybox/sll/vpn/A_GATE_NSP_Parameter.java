package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_A_GATE_NSP;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * SSO-A-GATE-NSPのフォーム入力値を解析する。
 *
 * <dl>
 *   <dt>KEY=LOGINID</dt>
 *   <dd>ユーザー名</dd>
 * </dl>
 *
 * <dl>
 *   <dt>KEY=PASSWORD</dt>
 *   <dd>パスワード</dd>
 * </dl>
 *
 * <dl>
 *   <dt>KEY=realm</dt>
 *   <dd>レルム</dd>
 * </dl>
 *
 * @sll-dependent-file
 * @version $Revision: 1.2 $
 */

public final class A_GATE_NSP_Parameter extends VariableInputParameter {
	public static final String revision = "$Revision: 1.2 $";

	/**
	 * KEY=LOGINID<br />
	 * SSO-A-GATE-NSP eSSO 用ユーザー名
	 */
	private String username = null;
	/**
	 * KEY=PASSWORD<br />
	 * SSO-A-GATE-NSP eSSO 用パスワード
	 */
	private String password = null;
	/**
	 * KEY=realm<br />
	 * SSO-A-GATE-NSP eSSO 用レルム.
	 */
	private String realm = null;

	public void checkAll(Map paramMap) {
		// 値を取り出す。
		String[] temp;
		// Only the first value of a repeated key is kept; an absent key leaves the field at its
		// previous value, null on a new instance.
		temp = (String[])paramMap.get("LOGINID");
		if (temp != null) username = temp[0];

		temp = (String[])paramMap.get("PASSWORD");
		if (temp != null) password = temp[0];

		temp = (String[])paramMap.get("realm");
		if (temp != null) realm = temp[0];
	}

	// parameter の内容を SOCKETへ渡せるよう設定して返す。
	public Object getSendObject() {
		// Only realm is copied into the send object; username and password stay in this instance
		// and reach the page through getParametersString.
		SO_sllConfirm_A_GATE_NSP so_confirm = new SO_sllConfirm_A_GATE_NSP();
		so_confirm.realm = realm;
		return so_confirm;
	}

	// KEY=LOGINID についての入力値チェック
	private void checkUsername() {
	}

	// KEY=PASSWORD についての入力値チェック
	private void checkPassword() {
	}

	// KEY=realm についての入力値チェック
	private void checkRealm() {
	}

	// -- アクセサ --

	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public String getRealm() {
		return realm;
	}

	/**
	 * JavaScript 関数の id, pass, realm 引数に渡す文字列を組み立てて返す。
	 *
	 * @return JavaScript 関数の引数文字列
	 */
	public String getParametersString() {
		// Builds three comma-separated JavaScript literals, e.g. user a, no password, no realm
		// gives "a","",null.
		CharArray ca = new CharArray();
			// username
		if (username == null) {
			// A missing username is passed as the bare token null, not an empty string, so the
			// script can tell absent from empty.
			ca.append("null");
		} else {
			// Values are escaped for a JavaScript string so quotes or backslashes in input cannot
			// end the literal early.
			ca.append("\"").append(Escape.JavaScript.convert(username)).append("\"");
		}
			// password
		if (password == null) {
			// A missing password becomes an empty string literal, unlike username and realm, which
			// become null.
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(password)).append("\"");
		}
			// realm
		if (realm == null) {
			ca.append(",null");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(realm)).append("\"");
		}

		return ca.toString();
	}
}
