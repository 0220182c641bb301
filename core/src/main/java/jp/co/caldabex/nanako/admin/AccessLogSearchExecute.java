/*
 * Runs an access log search and forwards the result to the access log search JSP. It gets the
 * criteria in one of three ways: from the session, as a fresh LogSearch with defaults, or from the
 * request parameters. A group-limited admin has the criteria forced to their own group. The
 * criteria are turned into an Access_Log query and loaded into a Log. Criteria and results are
 * kept in the session as LSEARCH and LOGS so that a later "refresh" reruns the same search. Button
 * flags come from the login user's privilege bitset.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Log;
import jp.co.caldabex.nanako.admin.bean.LogSearch;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 *	ネットワーク履歴
 */
public class AccessLogSearchExecute extends CommonController {

	static Logger logger = Logger.getLogger(AccessLogSearchExecute.class.getName());

	public AccessLogSearchExecute() throws Exception {
		super("AccessLogSearchExecute");
	}

	/** 処理の実装
	 *	@param params	パラメータ
	 */
	@Override
	public void processRequest(Hashtable params
							 , HttpServletRequest req
							 , HttpServletResponse res
							 , ServletConfig config)
									  throws ServletException
										   , IOException
								   , SQLException
										   , CommonException
								   , Exception {

		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() +" :" + "Start!");

		//ログインID取得
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");


		// OPERATION is read from the inherited urlParameters, not from params, and must be present
		// because equals is called on it directly.
		String strOperation = (String)urlParameters.get("OPERATION");
		//SQL文を格納
		String strQueryUser = "";
		String strQueryAlias = "";

		LogSearch lsearch = null;

		// "refresh" reuses the LogSearch stored by an earlier call of this method, "all" keeps a
		// new LogSearch with its own defaults, and any other value copies every criterion from the
		// request parameters.
		if(strOperation.equals("refresh")){
			lsearch = (LogSearch)session.getAttribute("LSEARCH");
		}else{
			//検索ののUIビーンズを作成
			lsearch = new LogSearch();
			if(strOperation.equals("all")){
				//すべてのログの取得
			}else{
				lsearch.setStart_date_y((String)params.get("DATE_START_Y"));
				lsearch.setStart_date_m((String)params.get("DATE_START_M"));
				lsearch.setStart_date_d((String)params.get("DATE_START_D"));
				lsearch.setStart_hour((String)params.get("DATE_START_H"));
				lsearch.setEnd_date_y((String)params.get("DATE_END_Y"));
				lsearch.setEnd_date_m((String)params.get("DATE_END_M"));
				lsearch.setEnd_date_d((String)params.get("DATE_END_D"));
				lsearch.setEnd_hour((String)params.get("DATE_END_H"));
				lsearch.setServer1((String)params.get("server1"));
				lsearch.setServer2((String)params.get("server2"));
				lsearch.setServer3((String)params.get("server3"));
				lsearch.setAdmin((String)params.get("admin"));
				lsearch.setWin((String)params.get("win"));
				lsearch.setLoginID((String)params.get("Login_ID"));
				lsearch.setGroupID((String)params.get("Group_ID"));
				lsearch.setIp_address((String)params.get("IP_Address"));
				lsearch.setDisp_cnt((String)params.get("disp_cnt"));

				// One flag per slot of strAxsAction, read from parameters named action0, action1
				// and so on; with three slots it reads action0 to action2 and passes the index as
				// "0" to "2".
				for (int i=0;i<lsearch.strAxsAction.length;i++){
					lsearch.setAxsAction((String)params.get("action"+String.valueOf(i)),String.valueOf(i));
				}

				for (int n=0;n<lsearch.strAxsStatus.length;n++){
					lsearch.setAxsStatus((String)params.get("status"+String.valueOf(n)),String.valueOf(n));
				}
			}
		}

		//グループのログをさがす限定管理者の場合の処理
		if(!isNullOrEmpty(login.getGroupID())){
			// parseInt throws NumberFormatException on a non-numeric group ID. For a group ID of
			// "105" the form's Group_ID is replaced by "105", while "100" leaves the form's value
			// as sent.
			int iloginGroupId = Integer.parseInt(login.getGroupID());
			if(iloginGroupId > 100){ // グループでの限定管理者
						lsearch.setGroupID(login.getGroupID());
			}
		}
		strQueryUser = lsearch.getSearchQuery("Access_Log");

		Log logList = null;
		try{
			logList = new Log(strQueryUser);
			// Failures are mapped to error codes: SQLException to RDB022, with address, message
			// and SQL state logged; any other Exception to SYS020; OutOfMemoryError to SYS024,
			// which carries no cause.
			logList.first();
		}catch(SQLException ex){
			logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}catch(OutOfMemoryError om){
			om.printStackTrace();
			throw new CommonException("SYS024");
		}

		//ログインユーザのログインIDから、ユーザ権限ビットセットを取得する
		String strLogin_User_ID = login.getUserID();
		// The privilege lookup is narrowed by a where string built from the login user's group ID,
		// and each button flag below is then read from the resulting bitset by its property key.
		String strWhere = Utils.makeWhereString(login.getGroupID());
		Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();

		// 表示させるボタンのフラグを格納するHashtableを準備
		Hashtable htBitset = new Hashtable();

		DisplayPrivilege display_privilege = new DisplayPrivilege();

		//ページ遷移ボタンのの権限取得
 		htBitset.put("OPERATION_BTN",display_privilege.getValid("log.operation_btn",privilegeBitset));

 		//ページ遷移以外のボタンの権限取得
		//表示一覧
 		htBitset.put("EXPORT_BTN",display_privilege.getValid("log.export_btn",privilegeBitset));
		//アーカイブ
 		htBitset.put("ARCHIVE_BTN",display_privilege.getValid("log.archive_btn",privilegeBitset));


 		//１ページに表示させるレコード数をセッションまたはURLパラメータから取得
		String NOD=null;
 		// A page size already in the session wins. Otherwise the LOG_NOD URL parameter is used, or
 		// "20" if it is absent or empty, and that value is saved, so a later URL value is ignored
 		// here once the session holds one.
 		NOD = (String)session.getAttribute("LOG_NOD");
 		if(NOD==null || NOD.equals("")){
 			if( urlParameters.get("LOG_NOD") != null && !"".equals(urlParameters.get("LOG_NOD"))) {
	 			NOD = (String)urlParameters.get("LOG_NOD");
	 		} else {
	 			NOD ="20";
	 		}
			session.setAttribute("LOG_NOD",NOD);
		}

		req.setAttribute("LOGIN",login);
  		req.setAttribute("SEARCH_STATUS","result");
		// These go in the session rather than the request so that a later refresh and the paging
		// on the input screen can reach them.
		session.setAttribute("LOGS",logList);
		session.setAttribute("LSEARCH",lsearch);
		req.setAttribute("DISPLAY",htBitset);
		req.setAttribute("OPERATION",strOperation);

		ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/"+ Utilities.getJSPName("JSP.ACCESS_LOG_SEARCH")).forward(req,res);
		// Written after forward returns, so it records the address and login ID only once the JSP
		// has been rendered.
		logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

	}

 }
