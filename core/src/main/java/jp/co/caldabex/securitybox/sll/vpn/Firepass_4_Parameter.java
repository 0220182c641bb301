/*
 * Collects the login-form fields posted from the SLL screen into private strings and hands them on
 * to the page shown after login. checkAll copies the first value of each known request parameter
 * into its field. The getters expose the fields one by one, and getParametersString joins all
 * thirteen into one comma-separated list of JavaScript string literals in a fixed order. checkAll
 * has to run before getParametersString for the list to carry any posted data; fields that were
 * never posted stay null and come out as empty strings. getSendObject builds a fresh confirmation
 * object that carries none of these values.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Firepass_4;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * 【Firepass_4_Parameterクラスの説明】 Firepass_4系のログイン押下時のSLL画面から、 ログイン後ページに送るパラメータを管理する。
 */
public final class Firepass_4_Parameter extends VariableInputParameter
{
	/**
	 * Revision marker string; nothing in this class reads it.
	 */
	public static final String revision = "$Revision: 1.3 $";

	/** 利用者ID */
	private String username = null;

	/** パスワード */
	private String password = null;

	/** 処理状態 */
	private String state = null;

	/** ログインフォーム */
	private String mrhlogonform = null;

	/** UIオプション */
	private String miniui = null;

	/** タイムゾーンオフセット(分) */
	private String tzoffsetmin = null;

	/** セッションコンテントタイプ */
	private String sessContentType = null;

	/**
	 * Holds the posted "overpass" value, which is passed through unchanged like the other fields.
	 */
	private String overpass = null;

	/** 言語 */
	private String lang = null;

	/** 文字セット */
	private String charset = null;

	/** UI言語 */
	private String uilang = null;

	/** UI文字セット */
	private String uicharset = null;

	/** UI言語文字セット */
	private String uilangchar = null;

	public Firepass_4_Parameter()
	{
	}

	/**
	 * 配列のリクエストもこの中で値保持する
	 */
	public void checkAll(Map paramMap)
	{
		// Each lookup below expects the map to hold String arrays, as a servlet request parameter
		// map does. Only index 0 is kept, so a repeated field keeps just its first value. An
		// absent key leaves its field as it was, so a second call only overwrites the fields it
		// finds.
		String[] temp = null;

		// The login ID and password arrive under the upper-case keys LOGINID and PASSWORD, while
		// every other field is looked up under its own name.
		temp = (String[]) paramMap.get("LOGINID");
		if (temp != null)
			username = temp[0];

		temp = (String[]) paramMap.get("PASSWORD");
		if (temp != null)
			password = temp[0];

		temp = (String[]) paramMap.get("state");
		if (temp != null)
			state = temp[0];

		temp = (String[]) paramMap.get("mrhlogonform");
		if (temp != null)
			mrhlogonform = temp[0];

		temp = (String[]) paramMap.get("miniui");
		if (temp != null)
			miniui = temp[0];

		temp = (String[]) paramMap.get("tzoffsetmin");
		if (temp != null)
			tzoffsetmin = temp[0];

		temp = (String[]) paramMap.get("sessContentType");
		if (temp != null)
			sessContentType = temp[0];

		temp = (String[]) paramMap.get("overpass");
		if (temp != null)
			overpass = temp[0];

		temp = (String[]) paramMap.get("lang");
		if (temp != null)
			lang = temp[0];

		temp = (String[]) paramMap.get("charset");
		if (temp != null)
			charset = temp[0];

		temp = (String[]) paramMap.get("uilang");
		if (temp != null)
			uilang = temp[0];

		temp = (String[]) paramMap.get("uicharset");
		if (temp != null)
			uicharset = temp[0];

		temp = (String[]) paramMap.get("uilangchar");
		if (temp != null)
			uilangchar = temp[0];
	}

	/**
	 * ログイン後にJSにて送るオブジェクトを生成しかえす。
	 *
	 * @return ログイン後送信用のオブジェクトを返す。
	 */
	public Object getSendObject()
	{
		// The object is returned as constructed; none of the collected fields are copied into it.
		SO_sllConfirm_Firepass_4 so = new SO_sllConfirm_Firepass_4();

		return so;
	}

	private void checkState()
	{
	}

	private void checkMrhlogonform()
	{
	}

	private void checkMiniui()
	{
	}

	private void checkTzoffsetmin()
	{
	}

	private void checkSessContentType()
	{
	}

	private void checkOverpass()
	{
	}

	private void checkLang()
	{
	}

	private void checkCharset()
	{
	}

	private void checkUilang()
	{
	}

	private void checkUicharset()
	{
	}

	private void checkUsername()
	{
	}

	private void checkPassword()
	{
	}

	public String getCharset()
	{
		return charset;
	}

	public String getLang()
	{
		return lang;
	}

	public String getMiniui()
	{
		return miniui;
	}

	public String getMrhlogonform()
	{
		return mrhlogonform;
	}

	public String getOverpass()
	{
		return overpass;
	}

	public String getSessContentType()
	{
		return sessContentType;
	}

	public String getState()
	{
		return state;
	}

	public String getTzoffsetmin()
	{
		return tzoffsetmin;
	}

	public String getUicharset()
	{
		return uicharset;
	}

	public String getUilang()
	{
		return uilang;
	}

	public String getUilangchar()
	{
		return uilangchar;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * 【メソッドの説明】
	 * 画面からポストされてきたリクエストパラメータをJavaScript(JavaScriptの文字列に変換済み)の変数として返す。
	 */
	public String getParametersString()
	{
		// Positions are fixed: username, password, state, mrhlogonform, miniui, tzoffsetmin,
		// sessContentType, overpass, lang, charset, uilang, uicharset, uilangchar. A reader of the
		// list therefore identifies each value by its place. Each set value is passed through
		// Escape.JavaScript and wrapped in double quotes, and a null value becomes "". For
		// example, if only username "u1" was posted, the result is "u1" followed by twelve ,""
		// entries.
		CharArray ca = new CharArray();

		// Only this first entry has no leading comma, and every later branch starts with ",". As a
		// result the output always has thirteen entries, whichever values are set.
		if (username == null)
			ca.append("\"\"");
		else
			ca.append("\"").append(Escape.JavaScript.convert(username)).append("\"");

		if (password == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(password)).append("\"");

		if (state == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(state)).append("\"");

		if (mrhlogonform == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(mrhlogonform)).append("\"");

		if (miniui == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(miniui)).append("\"");

		if (tzoffsetmin == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(tzoffsetmin)).append("\"");

		if (sessContentType == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(sessContentType)).append("\"");

		if (overpass == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(overpass)).append("\"");

		if (lang == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(lang)).append("\"");

		if (charset == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(charset)).append("\"");

		if (uilang == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(uilang)).append("\"");

		if (uicharset == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(uicharset)).append("\"");

		// Last entry; adding a field means adding a branch here at the position the page reads it
		// from.
		if (uilangchar == null)
			ca.append(",\"\"");
		else
			ca.append(",\"").append(Escape.JavaScript.convert(uilangchar)).append("\"");

		return ca.toString();
	}
}
