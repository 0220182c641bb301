/*
 * Holds one login account's display data: login ID, authentication method number, last login date,
 * validity term, setup date and an image flag, plus current and previous group IDs and a list for
 * Windows account entries. The view methods turn the stored strings into screen text.
 * getValidTermYMD and getLoginIDForHtml both treat a validity term equal to the setup date as
 * unlimited. getLoginIDForHtml also parses the term to decide whether to wrap the escaped ID in an
 * expired or fixed-password font tag. getAuthTypeName resolves the method number to a name through
 * the MethodManager instance.
 */
package jp.co.caldabex.nanako.admin.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.MethodManager;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

public class Alias extends Model {
	// リソースバンドル
	static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

	private final int ZERO = 0;

	// モデルにおけるプロパティをすべて賄います
	private String login_id = null;
	/**
	 * Both constructors assign method, so this initial 4 is replaced by 0 or by the passed value
	 * before any caller can read it.
	 */
	private int method = 4;
	private String last_login_date = null;
	private String valid_term;
	private String setUpDate;
	private int imageFlag = 0;

	//Windows認証ユーザー情報の格納
	private ArrayList win_account_model;
	//グループID
	private int group_id;

	//変更前のグループID
	private int old_group_id;

	/**
	 * @return group_id
	 */
	public int getGroup_id() {
		return group_id;
	}

	/**
	 * @param group_id セットする group_id
	 */
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public int getOld_group_id() {
		return old_group_id;
	}

	public void setOld_group_id(int old_group_id) {
		this.old_group_id = old_group_id;
	}

	/**
	 * @return win_account_model
	 */
	public ArrayList getWin_account_model() {
		return win_account_model;
	}

	/**
	 * @param win_account_model セットする win_account_model
	 */
	public void setWin_account_model(ArrayList win_account_model) {
		this.win_account_model = win_account_model;
	}

	/**
	 * コンストラクタ<br>
	 * ログインIDをnull、認証方式を0で初期化します。<br>
	 */
	public Alias(){
		login_id = null;
		method = 0;
	}

	public Alias(String login_id,int method) {
		this.login_id = login_id;
		this.method = method;
	}

	public void setLoginID(String login_id) {
		this.login_id = login_id;
	}

	public String getLoginID() {
		return this.login_id;
	}

	public void setMethod(int method){
		this.method = method;
	}

	public int getMethod(){
		return this.method;
	}

	public void setLastLoginDate(String last_login_date){
		this.last_login_date = last_login_date;
	}

	public String getLastLoginDate(){
		return this.last_login_date;
	}

	public void setValidTerm(String valid_term) {
		this.valid_term = valid_term;
	}

	public String getValidTerm() {
		return this.valid_term;
	}

	/**
	 * <li>機能：画面表示用有効期限を取得する。</li>
	 * 時間を取り除く。
	 * @return String 編集後有効期限
	 */
	public String getValidTermYMD() {

		// A term equal to the setup date marks no expiry; valid_term must be non-null here because
		// equals is called on it.
		if (valid_term.equals(setUpDate)) {
			return "Unlimited";
		}
		// Keeps the first 10 characters, which are the date part when the term reads
		// year/month/day with four, two and two digits before the time.
		return valid_term.substring(0,10);

	}

	public void setSetUpDate(String setUpDate) {
		this.setUpDate = setUpDate;
	}

	public String getSetUpDate() {
		return this.setUpDate;
	}

	public void setImageFlag(int imageFlag) {
		this.imageFlag = imageFlag;
	}

	public int getImageFlag() {
		return this.imageFlag;
	}

	/**
	 * <li>機能：画面表示用login_idを返却する。</li>
	 * HTMLエスケープをし、有効期限切れ、固定パスワードが利用中の場合は
	 * フォントタグを付加してreturnする。
	 * @return String html表現に適したログインID
	 */
	public String getLoginIDForHtml() {
		String strLoginID = Utilities.HTMLEscape(this.login_id);
		int iImage_flag = imageFlag;
		String strValid_term = valid_term;
		String strSetupDate = setUpDate ;
		Calendar valCal = Calendar.getInstance();
		Calendar nowCal = Calendar.getInstance();

		// 日付の設定
		String strDate = "";
		String strTime = "";
		// The term must be a date with '/' separators, a space, then a time with ':' separators; a
		// missing part throws NoSuchElementException and a non-numeric part throws
		// NumberFormatException.
		if (!ParameterCheck.isNullOrEmpty(strValid_term)) {
			StringTokenizer tokenValid = new StringTokenizer(strValid_term," ");
			strDate = tokenValid.nextToken();
			strTime = tokenValid.nextToken();

			StringTokenizer tokenDate = new StringTokenizer(strDate,"/");
			int iYear = Integer.parseInt(tokenDate.nextToken());
			int iMonth = Integer.parseInt(tokenDate.nextToken());
			int iDay = Integer.parseInt(tokenDate.nextToken());

			StringTokenizer tokenTime = new StringTokenizer(strTime,":");
			int iHH = Integer.parseInt(tokenTime.nextToken());
			int iMM = Integer.parseInt(tokenTime.nextToken());

			String strSS = tokenTime.nextToken();

			// 秒の少数点以下切捨て処理
			int index = strSS.indexOf(".");
			// Fractional seconds are dropped, e.g. "07.250" becomes "07" and parses as 7.
			if ( index != -1 ) {
				strSS = strSS.substring(0,index);
			}
			int iSS = Integer.parseInt(strSS);

			// Calendar months start at 0, so the parsed month is reduced by one.
			valCal.set(iYear, iMonth - 1 , iDay, iHH, iMM, iSS);
		}

		// 無制限
		if (strValid_term == null || strValid_term.equals(strSetupDate)) {
			return strLoginID;
		// 有効期限切れ
		} else if(valCal.before(nowCal)) {
			StringBuffer sbTemp = new StringBuffer();
			// The tooltip text is read from key lb.pwdInvalid in the user bundle loaded for the
			// admin locale.
			sbTemp.append("<font class=\"PassInvalid\" title=\"" + rbUsr.getString("lb.pwdInvalid") + "\">");
			sbTemp.append(strLoginID);
			sbTemp.append("</font>");
			return sbTemp.toString();
		// 固定パスワード利用中
		} else if (iImage_flag == 1){
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append("<font class=\"PassFixed\" title=\"" + rbUsr.getString("lb.fixPwdUsed") + "\">");
			sbTemp.append(strLoginID);
			sbTemp.append("</font>");
			return sbTemp.toString();
		}
		return strLoginID;
	}

	/**
	 * <li>機能：認証方式名を画面表示用に取得する。</li>
     * @return 認証方式名
     * @throws SQLException
     * @throws CommonException
     */
	 public String getAuthTypeName() throws SQLException, CommonException {
		 MethodManager methodManager = MethodManager.getInstance();
		 // The method number is passed as its decimal string, e.g. 4 becomes "4".
		 return methodManager.getMethodName(String.valueOf(this.method));
	 }
}
