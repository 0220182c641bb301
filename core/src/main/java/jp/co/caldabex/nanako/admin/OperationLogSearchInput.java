/*
 * Shows the operation log search form, either fresh or carrying state from an earlier search. The
 * OPERATION values extract, next, previous, LOG_NOD and Change keep the session's LSEARCH criteria
 * and MODE and mark the page as a result view. Any other value is treated as "new", which clears
 * LOGS and leaves LSEARCH null. The group list for the form is cached for the whole application,
 * and display flags come from the user's privileges. The criteria and mode are written back to the
 * session before forwarding to the same JSP that OperationLogSearchExecute uses.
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

public class OperationLogSearchInput extends CommonController {
	static Logger logger = Logger.getLogger(OperationLogSearchInput.class.getName());

	public OperationLogSearchInput() throws Exception{
		super("OperationLogSearchInput");
	}

	public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException,Exception {
		super.processRequest(params,req, res, config);

		logger.debug(this.getClass().toString() +":Start!");

		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		Log log = null;
		String search_status = "default";
		String strOperation = (String)urlParameters.get("OPERATION");

		if (strOperation.equals("extract") || strOperation.equals("next") || strOperation.equals("previous")
			|| strOperation.equals("LOG_NOD") || strOperation.equals("Change")){
			search_status = "result";
		}else{
			strOperation  = "new";
			log     = null;
			// Clearing LOGS drops any earlier result list, so a new form carries no results.
			session.setAttribute("LOGS",log);
		}

		LogSearch search = null;
		String mode = "Simple";
		if (!strOperation.equals("new")){
			search     = (LogSearch)session.getAttribute("LSEARCH");
			mode       = (String)session.getAttribute("MODE");

			// When the session holds no earlier search, a blank LogSearch is created with a
			// display count of "100".
			if (search == null){
				search     = new LogSearch();
				search.setDisp_cnt("100");
			}
		}

		Group group = (Group)config.getServletContext().getAttribute("GROUP");
		try {
			// The group list is queried once and stored in the servlet context under GROUP, so all
			// later requests share it while that attribute stays set. It holds groups not flagged
			// as deleted with an ID of 100 or above, and group 100 gets an empty sort name.
			if (group == null){
				group     = new Group(
					"select GROUP_ID,GROUP_NAME,REALM, " +
					"CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME " +
					"from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME"
				);
				config.getServletContext().setAttribute("GROUP",group);
			}
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}

		String strLogin_User_ID = login.getUserID();
		String strWhere = Utils.makeWhereString(login.getGroupID());
		Privilege login_Privilege = new Privilege(strLogin_User_ID,strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();

		htBitset.put("EXPORT_BTN", display_privilege.getValid("log.export_btn", privilegeBitset));
		htBitset.put("ARCHIVE_BTN", display_privilege.getValid("log.archive_btn", privilegeBitset));
		htBitset.put("CLUSTERING", display_privilege.getValid("log.cluster", privilegeBitset));

		if(display_privilege.getBitset("admin_menu.vgroup").get(0)) {
			htBitset.put("VGROUP_MENU",new Boolean(true));
		} else {
			htBitset.put("VGROUP_MENU",new Boolean(false));
		}

		String NOD = null;
		NOD = (String)urlParameters.get("LOG_NOD");
		// When a LOG_NOD URL parameter is present, it replaces the page size kept in the session.
		if(NOD!=null){
			session.setAttribute("LOG_NOD", NOD);
		}

		// Change flips MODE between Simple and Advanced and reports mode_change instead of result;
		// a new search keeps the default mode, Simple.
		if(strOperation.equals("Change")){
			if(mode.equals("Simple")){
				mode = "Advanced";
			}else if(mode.equals("Advanced")){
				mode = "Simple";
			}
			search_status = "mode_change";
		}

		req.setAttribute("SEARCH_STATUS",search_status);

		req.setAttribute("DISPLAY", htBitset);
		req.setAttribute("OPERATION", strOperation);

		session.setAttribute("LSEARCH", search);
		session.setAttribute("MODE", mode);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.OPERATION_LOG_SEARCH")).forward(req, res);
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}
}
