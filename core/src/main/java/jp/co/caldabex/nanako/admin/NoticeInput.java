/*
 * Prepares the notice input page for a logged-in administrator. The OPERATION URL parameter picks
 * both the notice kind and the view. "process" builds Notice(1) and forwards to the JSP configured
 * as JSP.NOTICE_INPUT, while "log" builds Notice(2) and forwards to JSP.NOTICE_LOG_INPUT. Along
 * with the notice, a SetupInfo and a table of display flags derived from the user's privilege bits
 * are put on the request for the page to render.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Notice;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class NoticeInput extends CommonController {
	static Logger logger = Logger.getLogger(NoticeInput.class.getName());
	public NoticeInput() throws Exception{
		super("NoticeInput");
	}
	public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException ,Exception {
		super.processRequest(params,req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		// The LOGIN session attribute must already hold a LoginUser, because getSession(false)
		// returns an existing session and never creates one.
		HttpSession      session   = req.getSession(false);
		LoginUser        login     = (LoginUser)session.getAttribute("LOGIN");

		String strOperation        = (String)urlParameters.get("OPERATION");
		logger.debug("OPERATION:" + strOperation);
		Notice notice = null;
		SetupInfo setup = null;
		// A database error while loading the notice or setup data becomes CommonException RDB022,
		// and any other failure becomes SYS020; both are logged with the client address first.
		try{
			if (strOperation.equals("process")){
				notice     = new Notice(1);
			} else if (strOperation.equals("log")){
				notice     = new Notice(2);
			}
			setup =  new SetupInfo();
		} catch (SQLException ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException ("SYS020",ex);
		}
		String strLogin_User_ID = login.getUserID();
		// Privilege bits are read for this user with a where clause built from the user's group,
		// and DisplayPrivilege checks them to decide whether the accounting mail button is shown.
		String strWhere = Utils.makeWhereString(login.getGroupID());
		Privilege login_Privilege = new Privilege(strLogin_User_ID,strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();

		htBitset.put("ACCOUNTING_MAIL", display_privilege.getValid("accounting_mail_btn", privilegeBitset));

		req.setAttribute("NOTICE", notice);
		req.setAttribute("SETUP_INFO", setup);
		req.setAttribute("DISPLAY", htBitset);
		ServletContext sc = config.getServletContext();
		// For an operation other than these two, NOTICE is null and no forward is made.
		if (strOperation.equals("process")){
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.NOTICE_INPUT")).forward(req, res);
		} else if (strOperation.equals("log")){
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.NOTICE_LOG_INPUT")).forward(req, res);
		}
		logger.info(req.getRemoteAddr() + "," + login.getLoginID());
	}
}
