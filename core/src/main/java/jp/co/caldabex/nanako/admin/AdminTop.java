/*
 * Builds the administrator top page from counts, licence data and the login user's password state.
 * After the inherited session check it loads the login user's privilege bits; if none are set it
 * forwards to an alert page instead. Otherwise it counts users of KIND 1 and 2, plus locked and
 * attack-locked users of the caller's own KIND, limited to the caller's group when its group ID is
 * 100 or above. It then reads the licence serial code, user limit and expiry date and derives days
 * left and free user slots. In ASP mode a group administrator gets the group's limit and counts
 * instead, and every value is passed as request attributes to the forwarded JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccountingMail;
import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class AdminTop extends CommonController
{
	//Loggerオブジェクトのインスタンス取得
	static Logger logger = Logger.getLogger(AdminTop.class.getName());

	public AdminTop() throws Exception {}

	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config)
		throws ServletException, IOException, java.sql.SQLException, CommonException, Exception
	{
		//session_check呼び出し
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + ":Start!");

		HttpSession session = req.getSession(false);
		// The LOGIN attribute is used without a null check, so this code needs a session holding a
		// logged-in user; the inherited processRequest call above runs first.
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		/* ログインユーザーの所属グループIDが100以上の場合と100未満の場合とがある */
		String strLogin_User_ID = login.getUserID();
		// The same where-clause string, built from the login group ID, scopes both the Privilege
		// lookup here and the Alias lookup further down.
		String strWhere = Utils.makeWhereString(login.getGroupID());

		/* ユーザーの権限の検査*/
		Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);

		BitSet privilegeBitset = login_Privilege.getBitset();

		// BitSet.toString() yields "{}" only when no bit is set, so a user with no privileges at
		// all gets the alert page and none of the counting below runs.
		if (privilegeBitset.toString().equals("{}")){

			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ADMIN_TOP_ALERT")).forward(req, res);
		}else {

			String login_GroupID = login.getGroupID();	//ログインユーザーが所属するグループID(100～)文字列,
			String login_Kind = login.getKind();

			String strKind1Count = null;		//[KIND=1]ユーザー数
			// The KIND 1 and KIND 2 counts leave out deleted rows and any user flagged ADMIN or
			// AUDIT, and they are not limited by group.
			String strKind1CountQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG!='1') and (KIND=1) and (ADMIN!='1' and AUDIT!='1')";
			String strKind2Count = null;		//[KIND=2]ユーザー数
			String strKind2CountQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG!='1') and (KIND=2) and (ADMIN!='1' and AUDIT!='1')";
			String strInvalidCount = null;		//ロックしているユーザーの人数

			StringBuffer sbInvalid = new StringBuffer();
			/* ロックしているユーザーの人数取得用のSQL文作成 */
			sbInvalid.append("select count(U.USER_ID) as CNT from USERMASTER U,LOCK_INFO L");
			sbInvalid.append(" where (U.DELETE_FLAG!='1' and L.DELETE_FLAG!='1')");
			sbInvalid.append(" and (U.USER_ID=L.USER_ID)");
			sbInvalid.append(" and L.INVALID_FLAG='1'");
			sbInvalid.append(" and (U.KIND=" + login_Kind +")");
			sbInvalid.append(" and (U.GROUP_ID=L.GROUP_ID)");
			sbInvalid.append(" and (U.GROUP_ID is not null)");

			/* ログインユーザーがシステム管理者の場合は 条件で省略し、グループ管理者の場合は、自分が管理するグループだけ対象にする */
			if (( login_GroupID != null) && ( Integer.parseInt(login_GroupID) >= 100)) {
				sbInvalid.append(" and (U.GROUP_ID=" + login_GroupID + ")");
			}

			String strInvalidCountQuery = sbInvalid.toString();

			String strAttack = null;
			StringBuffer sbAttack = new StringBuffer();
			sbAttack.append("select count(um.USER_ID) as CNT from usermaster um,lock_info li where (um.DELETE_FLAG!='1' and li.DELETE_FLAG!='1') and (um.USER_ID=li.USER_ID)");
			sbAttack.append(" and (li.ATTACK_LOCK='1')");
			sbAttack.append(" and (um.GROUP_ID=li.GROUP_ID)");
			sbAttack.append(" and (um.KIND=" + login_Kind +")");
			sbAttack.append(" and (um.GROUP_ID is not null)");
			if(( login_GroupID != null) && ( Integer.parseInt(login_GroupID) >= 100)){
				sbAttack.append(" and (um.GROUP_ID=" + login_GroupID + ")");
			}
			String strAttackQuery = sbAttack.toString();

			// Each User is built from one count query; first() moves to its single row, and CNT is
			// read as a string. Any SQLException is logged with the client address and rethrown as
			// RDB022, and any other failure becomes SYS020.
			try {
				User user = null;

				user = new User(strKind1CountQuery);
				user.first();
				strKind1Count = user.getString("CNT");

				user = null;
				user = new User(strKind2CountQuery);
				user.first();
				strKind2Count = user.getString("CNT");

				user = null;
				user = new User(strInvalidCountQuery);
				user.first();
				strInvalidCount = user.getString("CNT");

				user = null;
				user = new User(strAttackQuery);
				user.first();
				strAttack = user.getString("CNT");

				user = null;
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}

			String strSerialCode = ServerLicense.getSerialCode();
			//シリアルコード認可コードからセットする。
			int iUserMax = ServerLicense.getAuthenticationCode();
			//認証コードから有効期限をセット
			String strValid_date = ServerLicense.getActivationCode();

			// No licence entered: ServerLicense gives no activation code; the y/m/d check below refuses it (SYS019).
			StringTokenizer tknValid = new StringTokenizer(strValid_date == null ? "" : strValid_date, "/");
			// The activation code must split on "/" into exactly three parts, year, month and day;
			// a missing code becomes "" and gives zero tokens, so it fails here too.
			if (tknValid.countTokens() != 3) {
				throw new CommonException("SYS019");
			} else {
				int iValid_year = Integer.parseInt(tknValid.nextToken());
				int iValid_month = Integer.parseInt(tknValid.nextToken());
				int iValid_day = Integer.parseInt(tknValid.nextToken());
	
				Calendar cal = Calendar.getInstance();
				cal.clear(Calendar.MILLISECOND);
				// Calendar months are zero-based, so the month from the code is reduced by one;
				// both calendars are set to midnight with milliseconds cleared, so the two times
				// differ by whole days.
				cal.set(iValid_year, (iValid_month - 1), iValid_day, 0, 0, 0);

				long valid_date = cal.getTime().getTime();
				cal = Calendar.getInstance();
				cal.clear(Calendar.MILLISECOND);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);

				long now_date = cal.getTime().getTime();

				//有効期限までの日を計算
				long rest_date = (valid_date - now_date) / (86400* 1000);		//秒、日数(86400sec*day)
				String strRest_date = String.valueOf(rest_date);

				//残りユーザー人数(authentication code kind=1,2ユーザーを足して引く)
				int iRestUserNum = (iUserMax - Integer.parseInt(strKind1Count) - Integer.parseInt(strKind2Count));
				String strRestUserNum = String.valueOf(iRestUserNum);
				//お知らせAPI呼び出し
				NWAPI2 nwapi2 = new NWAPI2();
				RO_NEWS ro_news = nwapi2.getNews(login.getOrgLoginID());
				// "0" stays when the alias lookup is not valid; an empty string means either the
				// password has expired or it is not yet inside the alarm window.
				String strRemainDay = "0";
				/* パスワードの有効期限切れが近い場合にメッセージ表示 */
				try {
					int group_id=0;
					// Only a group ID above 100 selects that group's password settings; any other
					// value, including null, uses group 0.
					if( (login_GroupID!=null) && (Integer.parseInt(login_GroupID) > 100) ) {
						group_id=Integer.parseInt(login_GroupID);	//グループ管理者でログイン
					}
					//pwp_managerから期限切れアラームの値取得
					Pwp m_pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(group_id);
					int iFixpw_alarm = m_pwp.getFixpw_alarm();
					int iImageAlarm = m_pwp.getImagepw_alarm(); 
					Alias alias = new Alias(login.getLoginID(), strWhere);
					if(alias.isValid()) {
						Timestamp tsValid_term = alias.getTimestamp("VALID_TERM");
						String strImageFlag = alias.getString("IMAGE_FLAG");
						if( tsValid_term.getTime() > System.currentTimeMillis() ) {
							/* 残り日数の計算 */
							long remainday = (tsValid_term.getTime() - System.currentTimeMillis()) / (1000*60*60*24);
							// When IMAGE_FLAG is "0" the image-password alarm threshold applies,
							// otherwise the fixed-password one. Example: 5 days left with a
							// threshold of 7 shows "5", while 10 days left shows "".
							if( remainday <= ( (strImageFlag.equals("0")) ? iImageAlarm:iFixpw_alarm ) ) {
								strRemainDay = String.valueOf(remainday);
							} else {
								strRemainDay = "";
							}
						} else {
							strRemainDay = "";
						}
					}
				} catch (SQLException ex) {
					logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
					ex.printStackTrace();
					throw new CommonException("RDB022", ex);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new CommonException("SYS020", ex);
				}
	
				//アプライアンスがＡＳＰ仕様かつ管理者がグループ管理者の場合、
				//管理者が管理するグループの使用可能ユーザー数を取得する
				if (("ON".equals(ServerLicense.isSerialCodeASPMode())) &&
					(login_GroupID != null) && (Integer.parseInt(login_GroupID) >= 100)) {

					try {

						// For an ASP group administrator the group's MAX_USER replaces the licence
						// limit, and USER_COUNT becomes all non-deleted users in the group,
						// whatever their KIND. Free slots are recomputed from these numbers, and
						// AUDIT_COUNT keeps the earlier value.
						Group group = new Group(login_GroupID, "dmy");
						group.first();
						iUserMax = group.getInt("MAX_USER");

						String strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG!='1') and (GROUP_ID = '"+ login_GroupID +"')";
						User user = new User(strQuery);
						user.first();

						strKind1Count = Integer.toString(user.getInt("CNT"));
						strRestUserNum = Integer.toString(group.getInt("MAX_USER") - user.getInt("CNT"));

					} catch(SQLException ex) {
						logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
						ex.printStackTrace();
						throw new CommonException("RDB022", ex);
					} catch(Exception ex) {
						ex.printStackTrace();
						throw new CommonException("SYS020", ex);
					}
				}

				String relmeSP;
				/**・sslvpnのrelmeセパレータparameter追加 start*/
				relmeSP = Utils.getRelmeSeparator();
				/**・sslvpnのrelmeセパレータparameter追加 end*/

				Hashtable htBitset = new Hashtable();
				/**・sslvpn・ライセンス表示項目 start*/
				DisplayPrivilege display_privilege = new DisplayPrivilege();
				// Whether the licence block is shown depends on the "admin_top.license" item
				// checked against the same privilege bits tested above.
				htBitset.put("LICENSE", display_privilege.getValid("admin_top.license", privilegeBitset));
				/**・sslvpn・ライセンス表示項目 END*/
				req.setAttribute("DISPLAY", htBitset);

				AccountingMail accountingMail;
				if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					/** ASP課金メール */
					accountingMail = new AccountingMail();
					// In ASP mode an AccountingMail with no entries stops the page with SYS019.
					if (accountingMail == null || accountingMail.size() == 0) {
						logger.error("accountingMail=null!!");
						throw new CommonException("SYS019");
					}
					req.setAttribute("ACCOUNTING_MAIL", accountingMail);
				}

				req.setAttribute("SERIAL_CODE", strSerialCode);
				req.setAttribute("USER_COUNT", strKind1Count);
				req.setAttribute("AUDIT_COUNT", strKind2Count);
				req.setAttribute("INVALID_COUNT", strInvalidCount);
				req.setAttribute("USERMAX", String.valueOf(iUserMax));
				req.setAttribute("REST_COUNT", strRestUserNum);
				req.setAttribute("VALID_DATE", strValid_date);
				req.setAttribute("REST_DATE", strRest_date);
				req.setAttribute("ATTACK_COUNT", strAttack);
				req.setAttribute("NEWS", ro_news);
				req.setAttribute("REMAIN_DAY", strRemainDay);
				/**・sslvpnのrelmeセパレータparameter追加 start*/
				req.setAttribute("RELME_SP", relmeSP);
				/**・sslvpnのrelmeセパレータparameter追加 end*/

				//管理トップ画面へ遷移
				ServletContext sc = config.getServletContext();
				sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ADMIN_TOP")).forward(req, res);
			}
		}
		// This log line runs after either forward, the alert page or the normal top page.
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}
}
