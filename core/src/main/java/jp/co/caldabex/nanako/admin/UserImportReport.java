/*
 * Copies the import summary passed as URL parameters (error flag, line, success, failure and
 * update counts) into request attributes and forwards to the import result JSP, then writes an
 * operation log entry. The values pass through as unchecked strings, and a missing parameter
 * becomes a null attribute.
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

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * インポートレポータコントローラ
 */
public class UserImportReport extends CommonController {

	static Logger logger = Logger.getLogger(UserImportReport.class.getName());

public UserImportReport()throws Exception {
		super("UserImportReport");


	}

public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)throws ServletException, IOException,SQLException,CommonException,Exception {

		// ベースアクションの実行
		super.processRequest(params, req, res, config);
		logger.debug(getClass().toString() + " :Start!");

		// セッションの再生
		req.getSession(false);

		// 必要な情報の取得とセット
		req.setAttribute("ERROR_FLAG", (String) urlParameters.get("ERROR_FLAG"));
		// These are read from urlParameters, inherited from the base controller, after
		// super.processRequest has run.
		req.setAttribute("LINENUM", (String) urlParameters.get("LINENUM"));
		req.setAttribute("SUCCESSNUM", (String) urlParameters.get("SUCCESSNUM"));
		req.setAttribute("FAILEDNUM", (String) urlParameters.get("FAILEDNUM"));
		req.setAttribute("UPDATENUM", (String) urlParameters.get("UPDATENUM"));

		//別ページに遷移
		ServletContext sc = config.getServletContext();
		// The forward comes before logging, so both log entries are written only if the forward
		// returns without throwing.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_IMPORT_RESULT")).forward(req, res);

		// ログファイルの出力
		logger.info( req.getRemoteAddr() +"," + login.getOrgLoginID());
		// The login object inherited from the base controller supplies the login ID and group for
		// the entry.
		LogManager.writeOperationLog( 2, new Timestamp(System.currentTimeMillis()),
		        "web", super.login.getOrgLoginID(), super.login.getGroupID(),
		        req.getRemoteAddr(), "OA0401", "OS0301", "ImportEnd");

	}
}
