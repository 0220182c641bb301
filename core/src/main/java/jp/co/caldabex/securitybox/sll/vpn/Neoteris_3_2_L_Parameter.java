/*
 * Collects tz_offset, login ID, password and group from the posted login form and passes them on.
 * checkAll stores the first value of each parameter. getSendObject copies only group into the
 * confirmation object. getParametersString lists the four values as JavaScript literals in the
 * order tz_offset, username, password, group.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Neoteris_3_2_L;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * 【クラスの説明】
 * Neoteris_3_2_Lログインによって、ポストされる値をもつクラス
 *
 */
public final class Neoteris_3_2_L_Parameter extends VariableInputParameter
{
	public static final String revision = "$Revision: 1.1 $";

	private String tz_offset = null;
	private String username = null;
	private String password = null;
	private String group = null;

	public Neoteris_3_2_L_Parameter()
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

		// The group value's characters are turned back into bytes as ISO-8859-1 and decoded as
		// UTF-8, so UTF-8 bytes that were read as ISO-8859-1 characters become the intended text.
		// If an encoding is not supported, the stack trace is printed and group keeps its previous
		// value.
		temp = (String[]) paramMap.get("group");
		try {
			if (temp != null)
				group = new String(temp[0].getBytes("ISO-8859-1"),"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	public Object getSendObject()
	{
		SO_sllConfirm_Neoteris_3_2_L so = new SO_sllConfirm_Neoteris_3_2_L();
		// group is the only posted value carried in the confirmation object.
		so.group = this.group;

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

	private void checkGroup()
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

	public String getGroup()
	{
		return group;
	}

	public String getParametersString()
	{
		CharArray ca = new CharArray();

		// Unlike username and password, tz_offset and group become the bare literal null when
		// unset, not an empty string. Example: with only username "u" set the result is
		// null,"u","",null.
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

		if (group == null)
			ca.append(",null");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(group)).append("\"");

		return ca.toString();
	}
}
