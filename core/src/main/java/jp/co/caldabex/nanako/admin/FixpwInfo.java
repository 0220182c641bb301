/*
 * Builds the password status summary page for the logged-in administrator's group and user kind.
 * It reads the group's alarm periods from the password policy. It then runs two sets of three
 * count queries against usermaster joined with alias, one set per IMAGE_FLAG value: all matching
 * users, those expiring within the alarm window, and those already expired. The counts and the
 * buttons allowed by the caller's privileges are put on the request, and the request is forwarded
 * to the FIXPW_INFO JSP. An operation log entry follows, written only when no exception occurred.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanStrings;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * FIXPW_INFO画面を表示します。
 *
 * Title:FixpwInfo.java
 * Description: Servletクラス
 */

public class FixpwInfo extends CommonController {
	private static Logger logger = Logger.getLogger(FixpwInfo.class.getName());

	public FixpwInfo() throws Exception{
		super("FixpwInfo");
	}

	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params,req,res,config);
		logger.debug(getClass().toString() + ":Start!");

		// ログファイルへの出力項目
		String strForLogAction = "OA2301";
		// These action and status codes are used only by the operation log written at the end.
		String strForLogStatus = "OS0103";

		req.getSession(false);

		String executor_login_id = mLoginUserEntity.getLoginID();
		int executor_group_id = mLoginUserEntity.getGroupID();
		String executor_user_id = mLoginUserEntity.getUserID();
		int executor_kind = mLoginUserEntity.getKind();
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();

		try {
			// イメージなしパスワード有効フラグと有効対象概念の取得する。
			if (executor_group_id<=100){
				// Group IDs up to and including 100 fold into 0, which makes the policy lookup use
				// group 0. Afterwards executor_group_id is either 0 or greater than 100, so the
				// checks below need to handle only those two cases.
				executor_group_id = 0;
			}
			// fixpw_alarm and imagepw_alarm are numbers of days ahead used to build the warning
			// windows below.
			Pwp mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(executor_group_id);
			int fixpw_alarm = mPwp.getFixpw_alarm();
			int imagepw_alarm = mPwp.getImagepw_alarm();
			String strImagepw_valid_flag = mPwp.getImagepw_valid_flag();

			// Each slot holds one count string, used as index 0 for all users, 1 for expiring soon
			// and 2 for expired; the "0" defaults are all replaced by the query loops.
			String[] strCount = {"0","0","0"};
			String[] strImageCount = {"0","0","0"};
			String strGroupIDCondition = "";
			// A real group above 100 restricts users to that group. Under an APE license, group 0
			// covers groups 100 and below. Otherwise no group filter is applied.
			if (executor_group_id>=100) {
				strGroupIDCondition = " and (um.GROUP_ID=" + executor_group_id + ")";
			} else if (ServerLicense.isAPE()) {
				strGroupIDCondition = " and (um.GROUP_ID<='100')";
			}
			String strKindCondition = " and (um.KIND=" + executor_kind + ")";

			long nowTime = System.currentTimeMillis();
			String strNowTime = (new Timestamp(nowTime)).toString();

			Calendar calAlarm = Calendar.getInstance();
			// The millisecond is set first because the six-argument set() leaves milliseconds
			// untouched. The cutoff therefore becomes 23:59:59.999 of the alarm day.
			calAlarm.set(Calendar.MILLISECOND,999);
			// Adding days to DATE relies on Calendar's lenient rollover. For example, the 28th
			// plus 7 days in a 30-day month becomes the 5th of the next month.
			calAlarm.set(calAlarm.get(Calendar.YEAR),calAlarm.get(Calendar.MONTH),calAlarm.get(Calendar.DATE)+fixpw_alarm,23,59,59);
			long longFixpw_alarm = calAlarm.getTime().getTime();
			String strLongFixpw_alarm = (new Timestamp(longFixpw_alarm)).toString();

			calAlarm = Calendar.getInstance();
			calAlarm.set(Calendar.MILLISECOND,999);
			calAlarm.set(calAlarm.get(Calendar.YEAR),calAlarm.get(Calendar.MONTH),calAlarm.get(Calendar.DATE)+imagepw_alarm,23,59,59);
			long longImagepw_alarm = calAlarm.getTime().getTime();
			String strLongImagepw_alarm = (new Timestamp(longImagepw_alarm)).toString();

			// The times are compared as Timestamp.toString() text, formatted yyyy-mm-dd
			// hh:mm:ss.f. The alarm window excludes now and includes the cutoff, while expired
			// means a VALID_TERM strictly earlier than now.
			String[] strAlias = {
				"(IMAGE_FLAG='1')",
				"(IMAGE_FLAG='1') and ((VALID_TERM>'" + strNowTime + "') and (VALID_TERM<='" + strLongFixpw_alarm + "'))",
				"(IMAGE_FLAG='1') and (VALID_TERM<'" + strNowTime + "')"
			};
			// These conditions mirror strAlias for IMAGE_FLAG='0' rows, but the window runs to the
			// imagepw_alarm cutoff instead of the fixpw one.
			String[] strImageAlias = {
				"(IMAGE_FLAG='0')",
				"(IMAGE_FLAG='0') and ((VALID_TERM>'" + strNowTime + "') and (VALID_TERM<='" + strLongImagepw_alarm + "'))",
				"(IMAGE_FLAG='0') and (VALID_TERM<'" + strNowTime + "')"
			};

			// Each pass counts users that have at least one matching alias row. The alias subquery
			// groups by USER_ID and GROUP_ID, so a user with several matching aliases is counted
			// once.
			for(int i = 0; i < 3; i++) {
				StringBuffer sbQuery = new StringBuffer();
				sbQuery.append("select count(ta.USER_ID) as CNT");
				sbQuery.append(" from (");
					sbQuery.append("select um.USER_ID,GROUP_ID from usermaster um");
					sbQuery.append(" where ((um.DELETE_FLAG!='1') and (um.GROUP_ID is not null)");
					sbQuery.append(strGroupIDCondition);
					sbQuery.append(strKindCondition);
					sbQuery.append(")) as ta,(");
					sbQuery.append("select USER_ID,GROUP_ID from alias where (");
					sbQuery.append(strAlias[i]);
					sbQuery.append(") and (DELETE_FLAG!='1') group by USER_ID,GROUP_ID) as tb");
				sbQuery.append(" where ta.USER_ID = tb.USER_ID");
				sbQuery.append(" and ta.GROUP_ID = tb.GROUP_ID");
				// Under APE the joined group is restricted again: group 0 keeps IDs up to 100, and
				// any other caller keeps only their own group.
				if (ServerLicense.isAPE()) {
					if (executor_group_id<=100) {
						sbQuery.append(" and (ta.GROUP_ID<=100)");
					} else {
						sbQuery.append(" and (ta.GROUP_ID='" + executor_group_id + "')");
					}
				}
				// A count query returns one row; first() positions on it before CNT is read as a
				// string.
				User user = new User(sbQuery.toString());
				user.first();
				strCount[i] = user.getString("CNT");
			}
			req.setAttribute("FIXPW",strCount[0]);
			req.setAttribute("ALARM",strCount[1]);
			req.setAttribute("EXPIRE",strCount[2]);

			// This loop repeats the query above with strImageAlias, and its results go into a
			// BeanStrings rather than three separate attributes.
			for(int i = 0; i < 3; i++) {
				StringBuffer sbQuery = new StringBuffer();
				sbQuery.append("select count(ta.USER_ID) as CNT");
				sbQuery.append(" from (");
					sbQuery.append("select um.USER_ID,GROUP_ID from usermaster um");
					sbQuery.append(" where ((um.DELETE_FLAG!='1') and (um.GROUP_ID is not null)");
					sbQuery.append(strGroupIDCondition);
					sbQuery.append(strKindCondition);
					sbQuery.append(")) as ta,(");
					sbQuery.append("select USER_ID,GROUP_ID from alias where (");
					sbQuery.append(strImageAlias[i]);
					sbQuery.append(") and (DELETE_FLAG!='1') group by USER_ID,GROUP_ID) as tb");
				sbQuery.append(" where ta.USER_ID = tb.USER_ID");
				sbQuery.append(" and ta.GROUP_ID = tb.GROUP_ID");
				if (ServerLicense.isAPE()) {
					if (executor_group_id<=100) {
						sbQuery.append(" and (ta.GROUP_ID<=100)");
					} else {
						sbQuery.append(" and (ta.GROUP_ID='" + executor_group_id + "')");
					}
				}
				User user = new User(sbQuery.toString());
				user.first();
				strImageCount[i] = user.getString("CNT");
			}
			req.setAttribute("IMAGEPW_INFO",new BeanStrings(strImageCount));
			req.setAttribute("IMAGEPW_VALID_FLAG",strImagepw_valid_flag);

			// SEARCH_GROUP_ID is "0" unless an APE license is present, in which case it is the
			// folded executor group ID (0 or above 100).
			String search_group_id = "0";
			if(ServerLicense.isAPE()){
				search_group_id = Integer.toString(executor_group_id);
			}
			req.setAttribute("SEARCH_GROUP_ID",search_group_id);

			//-----------------------------------------
			//どのボタンを表示するかの設定
			//-----------------------------------------
			String strWhere = Utils.makeWhereString(executor_group_id);
			// The privilege bitset is looked up for the caller within the WHERE scope derived from
			// the folded group ID, and each display flag is tested against it.
			Privilege login_Privilege = new Privilege(executor_user_id,strWhere);
			BitSet privilegeBitset = login_Privilege.getBitset();
			Hashtable htBitset = new Hashtable();
			DisplayPrivilege display_privilege = new DisplayPrivilege();
			htBitset.put("INFO_BTN",display_privilege.getValid("password_policy_info_btn",privilegeBitset));	//パスワード運用状況情報
			htBitset.put("IMPOSSIBLE_BTN",display_privilege.getValid("password_policy_impossible_btn",privilegeBitset));	//猶予無制限ユーザ
			htBitset.put("FIXPWINFO_BTN",display_privilege.getValid("password_policy_fixpwinfo_btn",privilegeBitset));	//変更パスワード情報
			logger.debug("login_Privilege.isSubAdmin()=" + login_Privilege.isSubAdmin());
			// A sub-admin never gets the analyzer button, whatever their bitset says.
			if (login_Privilege.isSubAdmin()) {
				htBitset.put("ANALYZER_BTN",false);	//解析
			} else {
				htBitset.put("ANALYZER_BTN",display_privilege.getValid("password_policy_analyzer_btn",privilegeBitset));	//解析
			}
			req.setAttribute("DISPLAY",htBitset);

			//送信先をもとめる
			ServletContext sc = config.getServletContext(); 
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.FIXPW_INFO")).forward(req,res);
		} catch(SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch(NumberFormatException nfex) {
			logger.error(req.getRemoteAddr() + "," + nfex.getMessage());
			nfex.printStackTrace();
			throw new CommonException("SYS019",nfex);
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
        logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id);
		// The operation log is written with channel "web" and the client address; an exception
		// thrown earlier skips it.
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", executor_login_id_realm, Integer.toString(executor_group_id),
					req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
	}
}
