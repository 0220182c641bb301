/*
 * Accepts the counts posted by the update progress page's form (ERROR_FLAG, LINENUM, SUCCESSNUM,
 * FAILEDNUM), puts them on the request, and forwards to the update result JSP while IMPORT_LOG is
 * still in the session. After the forward returns, it removes IMPORT_LOG from the session and
 * writes the operation log entries. Unlike UserImportReport, this class copies no UPDATENUM value.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * レポートコントローラ
 *
 */
public class UserImportUpdateReport extends CommonController {

	static Logger logger = Logger.getLogger(UserImportUpdateReport.class.getName());

public UserImportUpdateReport()throws Exception {
		super("UserImportUpdateReport");


	}


public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)throws ServletException, IOException,SQLException,CommonException,Exception {

		// ベースアクションの実行
		super.processRequest(params, req, res, config);
		logger.debug(getClass().toString() + " :Start!");

		// セッションの再生
		HttpSession session = req.getSession(false);

		// 必要な情報の取得とセット
		req.setAttribute("ERROR_FLAG", (String)urlParameters.get("ERROR_FLAG"));
		// The values come from the inherited urlParameters as unchecked strings, and a missing
		// field becomes a null attribute.
		req.setAttribute("LINENUM", (String)urlParameters.get("LINENUM"));
		req.setAttribute("SUCCESSNUM", (String)urlParameters.get("SUCCESSNUM"));
		req.setAttribute("FAILEDNUM", (String)urlParameters.get("FAILEDNUM"));

		//別ページに遷移
		ServletContext sc = config.getServletContext();
		// The forward runs before the removal below, so the IMPORT_LOG list is still in the
		// session while the result page renders.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_IMPORT_UPDATE_RESULT")).forward(req, res);

		// An existing session is needed here, because getSession(false) returns null when there is
		// none.
		session.removeAttribute("IMPORT_LOG");

		logger.info( req.getRemoteAddr() +"," + login.getOrgLoginID() + ","+ login.getGroupID());
		// These log entries are written only after the forward and the session cleanup have
		// finished without throwing.
		LogManager.writeOperationLog( 2, new Timestamp(System.currentTimeMillis()),
		        "web", super.login.getOrgLoginID(), super.login.getGroupID(),
		        req.getRemoteAddr(), "OA0401", "OS0304", "ImportEnd");
	}
}
