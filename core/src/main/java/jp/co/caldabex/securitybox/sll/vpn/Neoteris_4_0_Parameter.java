/*
 * Reads the tz_offset, LOGINID, PASSWORD and realm entries of a request parameter map into fields.
 * It then exposes them through getters, through a send object that carries only realm, and through
 * getParametersString as a comma-separated literal list. checkAll has to run first, since every
 * field starts null.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Neoteris_4_0;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * <p>Title: Neoteris_4_0_Parameter.java</p>
 * <p>Description: Neoteris_4_0_Parameter parameter クラス</p>
 * @version $Revision: 1.2 $
 */
public final class Neoteris_4_0_Parameter extends VariableInputParameter {
	/** Revision情報を保持 */
	public static final String	revision	= "$Revision: 1.2 $";

	// 入力 Parameter
	private String tz_offset	= null;
	private String username		= null;
	private String password		= null;
	private String realm		= null;

	@Override
	public void checkAll(Map paramMap) {
		String [] temp = null;

		// Each map value is a String array and only its first element is kept; a key missing from
		// the map leaves the field as it was.
		temp = (String [])paramMap.get("tz_offset");
		if (temp != null) { this.tz_offset = temp[0]; }

		temp = (String [])paramMap.get("LOGINID");
		if (temp != null) { this.username = temp[0]; }

		temp = (String [])paramMap.get("PASSWORD");
		if (temp != null) { this.password = temp[0]; }

		temp = (String [])paramMap.get("realm");
		if (temp != null) { this.realm = temp[0]; }
	}

	@Override
	public Object getSendObject() {
		SO_sllConfirm_Neoteris_4_0 so = new SO_sllConfirm_Neoteris_4_0();
		so.realm = this.realm;
		return so;
	}

	private void checkTz_offset() {
	}

	private void checkUsername() {
	}

	private void checkPassword() {
	}

	private void checkRealm() {
	}

	public String getTz_offset() {
		return this.tz_offset;
	}
	public String getUsername() {
		return this.username;
	}
	public String getPassword() {
		return this.password;
	}
	public String getRealm() {
		return this.realm;
	}
	
	/**
	 * Joins the fields in the order tz_offset, username, password, realm, each quoted after
	 * Escape.JavaScript.convert. A null tz_offset or realm becomes a bare null, while a null
	 * username or password becomes an empty quoted string. For example, tz_offset null, username
	 * "a" and the rest null gives null,"a","",null.
	 */
	public String getParametersString() {
		CharArray ca = new CharArray();
		if (this.tz_offset == null) {
			ca.append("null");
		} else {
			ca.append("\"").append(Escape.JavaScript.convert(tz_offset)).append("\"");
		}
		if (this.username == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(username)).append("\"");
		}
		if (this.password == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(password)).append("\"");
		}
		if (this.realm == null) {
			ca.append(",null");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(realm)).append("\"");
		}
		return ca.toString();
	}
}
