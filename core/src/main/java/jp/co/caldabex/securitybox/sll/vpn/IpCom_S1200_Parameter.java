/*
 * Holds the login ID, password and login_key posted from the login screen and renders them as
 * three JavaScript string literals. checkAll fills the fields from the first value of each request
 * parameter and leaves absent ones untouched. getParametersString then emits them in the order
 * username, password, login_key, writing a null field as "". getSendObject returns a new object
 * that does not carry these values.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_IpCom_S1200;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * 【クラスの説明】
 * IpCom_S1200ログインによって、ポストされる値をもつクラス
 */
public final class IpCom_S1200_Parameter extends VariableInputParameter {
	public static final String revision = "$Revision: 1.1 $";

	private String username = null;
	private String password = null;
	private String login_key = null;

	public IpCom_S1200_Parameter() {
	}

	public void checkAll(Map paramMap) {
		// Values are expected as String arrays; only index 0 is read, so repeats of a field are
		// ignored.
		String[] temp = null;

		temp = (String[]) paramMap.get("LOGINID");
		if( temp != null ) username = temp[0];

		temp = (String[]) paramMap.get("PASSWORD");
		if( temp != null ) password = temp[0];

		temp = (String[]) paramMap.get("login_key");
		if( temp != null ) login_key = temp[0];
	}

	public Object getSendObject() {
		SO_sllConfirm_IpCom_S1200 so = new SO_sllConfirm_IpCom_S1200();
		return so;
	}

	private void checkUsername() {
	}

	private void checkPassword() {
	}

	private void checkLogin_key() {
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getLogin_key() {
		return login_key;
	}

	public String getParametersString() {
		CharArray ca = new CharArray();

		// Every field is always written, so the output has three entries. Example: with only
		// username "u" set the result is "u","","".
		if( username == null )
			ca.append("\"\"");
		else
			ca.append("\"").append( Escape.JavaScript.convert(username) ).append("\"");

		if( password == null )
			ca.append(",\"\"");
		else
			ca.append(",\"").append( Escape.JavaScript.convert(password) ).append("\"");

		if( login_key == null )
			ca.append(",\"\"");
		else
			ca.append(",\"").append( Escape.JavaScript.convert(login_key) ).append("\"");

		return ca.toString();
	}
}
