/*
 * Collects tz_offset, login ID, password and authserver from the posted login form and passes them
 * on. checkAll stores the first value of each parameter. getSendObject copies only authserver into
 * the confirmation object. getParametersString lists the four values as JavaScript literals in the
 * order tz_offset, username, password, authserver.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Neoteris_3_2_S;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * 【クラスの説明】
 * Neoteris_3_2_Sログインによって、ポストされる値をもつクラス
 *
 */
public final class Neoteris_3_2_S_Parameter extends VariableInputParameter
{
	public static final String revision = "$Revision: 1.1 $";

	private String tz_offset = null;
	private String username = null;
	private String password = null;
	private String authserver = null;

	public Neoteris_3_2_S_Parameter()
	{
	}

	public void checkAll(Map paramMap)
	{
		String[] temp = null;

		temp = (String[]) paramMap.get("tz_offset");
		if (temp != null)
			tz_offset = temp[0];

		temp = (String[]) paramMap.get("LOGINID");
		if (temp != null)
			username = temp[0];

		temp = (String[]) paramMap.get("PASSWORD");
		if (temp != null)
			password = temp[0];

		// authserver is kept as posted with no charset conversion, and it is the only field
		// getSendObject copies.
		temp = (String[]) paramMap.get("authserver");
		if (temp != null)
			authserver = temp[0];
	}

	public Object getSendObject()
	{
		SO_sllConfirm_Neoteris_3_2_S so = new SO_sllConfirm_Neoteris_3_2_S();
		so.authserver = this.authserver;

		return so;
	}

	private void checkTz_offset()
	{
	}

	private void checkUsername()
	{
	}

	private void checkPassword()
	{
	}

	private void checkAuthServer()
	{
	}

	public String getTz_offset()
	{
		return tz_offset;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public String getAuthServer()
	{
		return authserver;
	}

	public String getParametersString()
	{
		CharArray ca = new CharArray();

		// tz_offset and authserver become the bare literal null when unset, while username and
		// password become "". Example: with only password "p" set the result is null,"","p",null.
		if (tz_offset == null)
			ca.append("null");
		else
			ca.append("\"").append(Escape.JavaScript.convert(tz_offset)).append("\"");

		if (username == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(username)).append("\"");

		if (password == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(password)).append("\"");

		if (authserver == null)
			ca.append(",null");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(authserver)).append("\"");

		return ca.toString();
	}
}
