/*
 * Builds the HTML for one table row of column headers on the user list screen, from a search
 * condition, a map of display switches, three option flags and a group label given to the
 * constructor. The label text comes from a resource bundle named "user", loaded once in the static
 * block using the admin locale. createHTML decides which columns appear using three inputs: the
 * display map, the option flags and its kindFlg argument, and whether the search condition carries
 * a value for that column group. Most headers are links that call the page's launch script with
 * the column key and 'sort'. The header whose key equals the current sort key gets a darker
 * background.
 */
package jp.co.caldabex.nanako.admin.tag.util;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;

import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.util.Utilities;

/**
*   ユーザリスト画面タイトルバー（一覧の項目名表示部）を出力します。
*<P>
*<BR>
*/
public class UserListTitleBarWriter{

    // ユーザーリソースバンドル取得(グローバル想定)
    static ResourceBundle rbUsr;

    // 読込み
    static {
		// ユーザーリソースバンドル取得(グローバル想定)
        rbUsr = ResourceBundle.getBundle("user",Utilities.getAdminLocale());
    }

	/**
	 * Search condition read by createHTML; it supplies the sort key and the values that decide
	 * whether the optional column groups appear.
	 */
	private UserSearchCondition userSearchCondition;
	/**
	 * Display switches keyed by names such as "ALIAS_BTN", "LOCK_BTN", "DOMAIN_CLEAR_BTN",
	 * "SSO_BTN" and "GROUP_COLUMN". Each value is cast to Boolean and unboxed, so each key must be
	 * present with a non-null Boolean.
	 */
	private Hashtable disp;
	/**
	 * When true, allows the SSO column (together with its display switch) and the GSB access level
	 * column (unless kindFlg is set).
	 */
	private boolean gsbFlg;
	/**
	 * When true, allows the ISB access group column, unless createHTML is called with kindFlg set.
	 */
	private boolean isbFlg;
	/**
	 * Required, together with the "DOMAIN_CLEAR_BTN" switch, for the domain info column to appear.
	 */
	private boolean winFlg;
	/**
	 * Text placed before the bundle's "lb.lstbarName" label in the group column header.
	 */
	private String modeGrName;

	/**
	 * Cell background used only for the header whose column key equals the current sort key,
	 * marking the sorted column.
	 */
	private static final String CLR_CELL_KEY = "#003366";
	/**
	 * Background of the row and of every sortable header that is not the sort column; headers
	 * without their own bgcolor show this colour through the row.
	 */
	private static final String CLR_CELL = "#336699";

	/**
	 * コンストラクタ
	 * @param usrSrchCon ユーザ検索条件
	 * @param disp 表示項目
	 * @param gsbFlg GSBオプション所有フラグ
	 * @param isbFlg ISBオプション所有フラグ
	 * @param winFlg Windowsオプション所有フラグ
	 * @param modeGrName グループ名
	 */
	public UserListTitleBarWriter(UserSearchCondition usrSrchCon,Hashtable disp,boolean gsbFlg,boolean isbFlg,boolean winFlg,String modeGrName) {

		// Only references are kept, so changes made later to the condition or the map before
		// createHTML runs affect the output.
		userSearchCondition = usrSrchCon;
		this.disp = disp;
		this.gsbFlg = gsbFlg;
		this.isbFlg = isbFlg;
		this.winFlg = winFlg;
		this.modeGrName = modeGrName;
	}

    /**
    *  タイトルバーＨＴＭＬを生成します。
    *<P>
    *  @exception  JspException JSPでの例外
    *<BR>
    *  @return     String
    */
    public String createHTML(boolean kindFlg) throws JspException {
		// Declared outside the try so the return after the catch can reach it.
		StringBuffer wBuf = null;

		try {
			wBuf = new StringBuffer();

			// Starts empty so that, with no sort key, none of the equals checks below match and no
			// header is highlighted.
			String sKey = "";
			String sLockTime = "";
			String sLockInfoTime = "";
			String sLockDate = "";
			String sLockInfoDate = "";
			String sLockWday = "";
			String sLockInfoWday = "";
			String sLockAttack = "";
			String sLockInfoAttack = "";
			String sLockAccess = "";
			String sLockInfoAccess = "";
			String sRuby = "";
			String sOther1 = "";
			String sOther2 = "";
			String sOther3 = "";
			String sOther4 = "";

			if ( userSearchCondition.getSortkey() != null) {
				sKey = userSearchCondition.getSortkey();
			}

			// For each lock setting, 0 counts as unset and leaves the string empty; any other
			// value becomes its decimal text. Only the emptiness of these strings is used later.
			// Example: lockTime 0 and lockInfoTime 5 give "" and "5", and the time lock columns
			// are shown.
			if ( userSearchCondition.getLockTime() != 0) {
				sLockTime = Integer.toString(userSearchCondition.getLockTime());
			}

			if ( userSearchCondition.getLockInfoTime() != 0) {
				sLockInfoTime = Integer.toString(userSearchCondition.getLockInfoTime());
			}

			if ( userSearchCondition.getLockDate() != 0) {
				sLockDate = Integer.toString(userSearchCondition.getLockDate());
			}

			if ( userSearchCondition.getLockInfoDate() != 0) {
				sLockInfoDate = Integer.toString(userSearchCondition.getLockInfoDate());
			}

			if ( userSearchCondition.getLockWday() != 0) {
				sLockWday = Integer.toString(userSearchCondition.getLockWday());
			}

			if ( userSearchCondition.getLockInfoWday() != 0) {
				sLockInfoWday = Integer.toString(userSearchCondition.getLockInfoWday());
			}

			if ( userSearchCondition.getLockAttack() != 0) {
				sLockAttack = Integer.toString(userSearchCondition.getLockAttack());
			}

			if ( userSearchCondition.getLockInfoAttack() != 0) {
				sLockInfoAttack = Integer.toString(userSearchCondition.getLockInfoAttack());
			}

			if ( userSearchCondition.getLockAccess() != 0) {
				sLockAccess = Integer.toString(userSearchCondition.getLockAccess());
			}

			if ( userSearchCondition.getLockInfoAccess() != 0) {
				sLockInfoAccess = Integer.toString(userSearchCondition.getLockInfoAccess());
			}

			// A null ruby or other value is turned into "", so the later equals checks cannot fail
			// on null. An empty string from the condition hides its columns just as null does.
			if ( userSearchCondition.getRuby() != null) {
				sRuby = userSearchCondition.getRuby();
			}

			if ( userSearchCondition.getOther1() != null) {
				sOther1 = userSearchCondition.getOther1();
			}

			if ( userSearchCondition.getOther2() != null) {
				sOther2 = userSearchCondition.getOther2();
			}

			if ( userSearchCondition.getOther3() != null) {
				sOther3 = userSearchCondition.getOther3();
			}

			if ( userSearchCondition.getOther4() != null) {
				sOther4 = userSearchCondition.getOther4();
			}


			// The whole row shares the normal header colour; individual cells override it only
			// where a bgcolor is written.
			wBuf.append(
				"<tr valign=\"bottom\" bgcolor=\"" + CLR_CELL + "\">");

			// エイリアス表示
			if((Boolean)disp.get("ALIAS_BTN")){
				wBuf.append(
					"<td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarAlias") + "</font></b></td>");
			}

			// アクセス制御表示
			if((Boolean)disp.get("LOCK_BTN")){
				wBuf.append(
					"<td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarAccessCtl") + "</font></b></td>");
			}

			// ドメイン情報設定クリア表示
			if((Boolean)disp.get("DOMAIN_CLEAR_BTN") && winFlg){
				wBuf.append(
					"<td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarDomainInfo") + "</font></b></td>");
			}

			// SSO解除・設定表示
			if((Boolean)disp.get("SSO_BTN") && gsbFlg){
				wBuf.append(
					"<td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarSsoClear") + "</font></b></td>");
			}

			// 権限
			wBuf.append(
				"<td nowrap class=\"text01\" bgcolor=\"");
			// Chooses this header's background: the key colour when sorting by "PRIVILEGE",
			// otherwise the normal colour. The same pattern repeats for every sortable column
			// below with its own key.
			wBuf.append(
				sKey.equals("PRIVILEGE")? CLR_CELL_KEY : CLR_CELL);
			wBuf.append(
				"\">");
			wBuf.append(
				"<b>");
			// The link passes the column key as the second argument and 'sort' as the fourth to
			// launch, targeting the main frame. Clicking a header re-runs the user search sorted
			// by that key.
			wBuf.append(
				"<a href=\"Javascript:launch('UserSearchExecute','PRIVILEGE','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarAuth") + "</font>");
			wBuf.append(
				"</a>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// ユーザID
			wBuf.append(
				"<td nowrap class=\"text01\" bgcolor=\"");
			wBuf.append(
				sKey.equals("USER_ID")? CLR_CELL_KEY : CLR_CELL);
			wBuf.append(
				"\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<a href=\"Javascript:launch('UserSearchExecute','USER_ID','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.userId") + "</font>");
			wBuf.append(
				"</a>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// ログインID
			wBuf.append(
				"<td nowrap class=\"text01\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.loginId") + "</font>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// 最終ログイン
			wBuf.append(
				"<td nowrap class=\"text01\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarFinalLoginDate") + "</font>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// グループ
			if((Boolean)disp.get("GROUP_COLUMN")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("GROUP_ID")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','GROUP_ID','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				// Java string concatenation turns a null modeGrName into the text "null", so the
				// label would read "null" followed by the bundle text.
				wBuf.append(
					"<font color=\"#FFFFFF\">" + modeGrName );

				wBuf.append(rbUsr.getString("lb.lstbarName") +"</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// 氏名
			wBuf.append(
				"<td nowrap class=\"text01\" bgcolor=\"");
			wBuf.append(
				sKey.equals("NAME")? CLR_CELL_KEY : CLR_CELL);
			wBuf.append(
				"\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<a href=\"Javascript:launch('UserSearchExecute','NAME','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.name") + "</font>");
			wBuf.append(
				"</a>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// フリガナ
			if(!sRuby.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("RUBY")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','RUBY','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.furigana") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// 社員番号
			wBuf.append(
				"<td nowrap class=\"text01\" bgcolor=\"");
			wBuf.append(
				sKey.equals("EMPLOYEE_NUM")? CLR_CELL_KEY : CLR_CELL);
			wBuf.append(
				"\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<a href=\"Javascript:launch('UserSearchExecute','EMPLOYEE_NUM','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.empno") + "</font>");
			wBuf.append(
				"</a>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// 部署
			wBuf.append(
				"<td nowrap class=\"text01\" bgcolor=\"");
			wBuf.append(
				sKey.equals("POST")? CLR_CELL_KEY : CLR_CELL);
			wBuf.append(
				"\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<a href=\"Javascript:launch('UserSearchExecute','POST','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.dept") + "</font>");
			wBuf.append(
				"</a>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// 所属
			wBuf.append(
				"<td nowrap class=\"text01\" bgcolor=\"");
			wBuf.append(
				sKey.equals("BELONG")? CLR_CELL_KEY : CLR_CELL);
			wBuf.append(
				"\">");
			wBuf.append(
				"<b>");
			wBuf.append(
				"<a href=\"Javascript:launch('UserSearchExecute','BELONG','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
			wBuf.append(
				"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.section") + "</font>");
			wBuf.append(
				"</a>");
			wBuf.append(
				"</b>");
			wBuf.append(
				"</td>");

			// その他
			if(!sOther1.equals("") || !sOther2.equals("") || !sOther3.equals("") || !sOther4.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("OTHER1")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','OTHER1','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" +rbUsr.getString("lb.note1")+ "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("OTHER2")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','OTHER2','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.note2") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("OTHER3")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','OTHER3','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.note3") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("OTHER4")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','OTHER4','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.note4") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// アクセスレベル
			if( gsbFlg && (! kindFlg) ) {
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("GSB_LEVEL")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','GSB_LEVEL','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.gsbAccessLevel") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// Same rule as the GSB column, but gated on the ISB option flag.
			if( isbFlg && (! kindFlg) ) {
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
						sKey.equals("ISB_GROUP")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','ISB_GROUP','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.isbAccessGrp") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// 時間ロック開始
			if(!sLockTime.equals("") || !sLockInfoTime.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("TIME_LOCK_START")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','TIME_LOCK_START','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarTimeLockStart") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				// 時間ロック終了
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("TIME_LOCK_END")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','TIME_LOCK_END','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarTimeLockEnd") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// 期限ロック開始
			if(!sLockDate.equals("") || !sLockInfoDate.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("DATE_LOCK_START")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','DATE_LOCK_START','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarDateLockStart") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				// 期限ロック終了
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("DATE_LOCK_END")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','DATE_LOCK_END','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarDateLockEnd") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// 曜日ロック
			if(!sLockWday.equals("") || !sLockInfoWday.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("WDAY")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','WDAY','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lockDayOfTheWeek") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// アタックロック
			if(!sLockAttack.equals("") || !sLockInfoAttack.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("ATTACK_LOCK")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','ATTACK_LOCK','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarAtcLock") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				// アタックロック回数
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("ATTACK_NUM")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','ATTACK_NUM','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarAtcLockNum") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				// アタックロックアラート
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("ALERT")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','ALERT','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarAtcLockAlert") + "</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// 使用回数
			if(!sLockAccess.equals("") || !sLockInfoAccess.equals("")){
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("ACCESS_NUM")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','ACCESS_NUM','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarNumLockPsbl")+"</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");

				// 表示間隔
				wBuf.append(
					"<td nowrap class=\"text01\" bgcolor=\"");
				wBuf.append(
					sKey.equals("CONFIRMATION_TIMES")? CLR_CELL_KEY : CLR_CELL);
				wBuf.append(
					"\">");
				wBuf.append(
					"<b>");
				wBuf.append(
					"<a href=\"Javascript:launch('UserSearchExecute','CONFIRMATION_TIMES','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
				wBuf.append(
					"<font color=\"#FFFFFF\">" + rbUsr.getString("lb.lstbarNumLockPres")+"</font>");
				wBuf.append(
					"</a>");
				wBuf.append(
					"</b>");
				wBuf.append(
					"</td>");
			}

			// Only reached when no exception occurred; otherwise the returned HTML lacks this
			// closing tag.
			wBuf.append(
				"</tr>");
		}
		catch (Exception e) {
			// Any exception, including a missing or null display switch, is printed and swallowed.
			// The method then returns whatever HTML had been appended before the failure.
			e.printStackTrace();
		}
        // Returns the finished header row (or the part built before an exception) as a single
        // string.
        return wBuf.toString();
    }

}
