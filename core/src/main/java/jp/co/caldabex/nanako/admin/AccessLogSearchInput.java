/*
 * Prepares the access log search screen before or between searches, then forwards to the same JSP
 * as AccessLogSearchExecute. The operations extract, next, previous, LOG_NOD and Change keep the
 * criteria and mode saved in the session. Any other operation becomes "new", which clears the
 * stored results and criteria. The group list is loaded once into the servlet context, and button
 * flags come from the user's privilege bitset. Change also toggles between Simple and Advanced
 * mode.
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
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.Log;
import jp.co.caldabex.nanako.admin.bean.LogSearch;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class AccessLogSearchInput extends CommonController {

	static Logger logger = Logger.getLogger(AccessLogSearchInput.class.getName());

	public AccessLogSearchInput() throws Exception {
		super("AccessLogSearchInput");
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
		logger.debug(this.getClass().toString() +":" + "Start!");

		//ログインID取得
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		//ネットワーク履歴画面をはじめて開く場合=====operation "new"
		//次へが押された場合
		//前へが押された場合
		//表示数を変更した場合
		String search_status = "default";
		String strOperation = (String)urlParameters.get("OPERATION");

		if(strOperation.equals("extract") || strOperation.equals("next")
		   || strOperation.equals("previous") || strOperation.equals("LOG_NOD")
		   || strOperation.equals("Change")){
		   	search_status = "result";
		}else{
			strOperation = "new";
            // 以前の検索履歴をクリア
			Log log = null;
			// Setting a session attribute to null removes it, so old results from a previous
			// search are no longer shown.
			session.setAttribute("LOGS",log);
		}



 		// 前の検索データを取得
 		LogSearch search = null;
 		String mode = "Simple";
		// For "new", search stays null, so LSEARCH is cleared at the end and mode returns to
		// "Simple". Otherwise, if the session has no criteria, a new LogSearch showing 100 rows
		// stands in.
		if(!strOperation.equals("new")){

			search = (LogSearch)session.getAttribute("LSEARCH");
 			mode = (String)session.getAttribute("MODE");

			if(search == null){
				search = new LogSearch();
				search.setDisp_cnt("100");
			}

		}

 		//groupmasterから、グループデータを作成
		Group group = (Group) config.getServletContext().getAttribute("GROUP");
 		// The group list is cached in the servlet context and shared by every user. Its query
 		// skips deleted groups and IDs below 100, and sorts group 100 first by giving it an empty
 		// sort name.
 		if (group == null) {
	        try {
	            group = new Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
        	 	config.getServletContext().setAttribute("GROUP", group);
        	} catch(SQLException ex) {
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
	            ex.printStackTrace();
    	        throw new CommonException("RDB022", ex);
	        } catch(Exception ex){
        	    ex.printStackTrace();
    	        throw new CommonException("SYS020", ex);
	        }
	    }
		//ログインユーザのログインIDから、ユーザ権限ビットセットを取得する
		String strLogin_User_ID = login.getUserID();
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

 		//１ページに表示させるレコード数をURLパラメータから取得
		String NOD=null;
 		// The session's page size is replaced only when the URL carries LOG_NOD;
 		// AccessLogSearchExecute reads the session value before the URL.
 		NOD = (String)urlParameters.get("LOG_NOD");
		if(NOD!=null){
			session.setAttribute("LOG_NOD",NOD);
		}

        //モードを切り替える
        if(strOperation.equals("Change")){
			// Simple and Advanced swap; any other stored mode is kept, but the status still
			// becomes mode_change.
			if(mode.equals("Simple")){
            	mode = "Advanced";
			}else if(mode.equals("Advanced")){
            	mode = "Simple";

           	}
           	search_status = "mode_change";
        }

		req.setAttribute("SEARCH_STATUS",search_status);
		req.setAttribute("DISPLAY",htBitset);
		req.setAttribute("OPERATION",strOperation);
		// Stored in the session so that a refresh in AccessLogSearchExecute and the next call here
		// see the same criteria and mode.
		session.setAttribute("LSEARCH",search);
        session.setAttribute("MODE",mode);

		ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/"+ Utilities.getJSPName("JSP.ACCESS_LOG_SEARCH")).forward(req,res);
		logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

	}

}
