/*
 * Shows the result screen after the federation update run. It sets the session timeout back from
 * SESSION_TIMEOUT, ending the unlimited interval that SpFedImportUpdate set. It copies ERROR_MSG,
 * LINENUM, SUCCESSNUM and FAILEDNUM from the inherited urlParameters, which come from the
 * auto-submitted form, into request attributes, and forwards to the JSP.SPFED_IMPORT_UPDATE_RESULT
 * page. It then drops IMPORT_LOG and writes an "ImportEnd" operation log entry.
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

public class SpFedImportUpdateReport extends CommonController {
	static Logger logger = Logger.getLogger(SpFedImportUpdateReport.class.getName());
	public SpFedImportUpdateReport() throws Exception{
		super("SpFedImportUpdateReport");
	}
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, java.sql.SQLException, CommonException, Exception {
    	//パラメータ解析
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");
		//セッションの設定時間を変更する（セッションのアクセス最大間隔<sec>）。
		//iMaxInactiveInterval取得
		logger.debug("iMaxInactiveInterval:" + session.getMaxInactiveInterval());
		// SESSION_TIMEOUT must be an Integer in seconds; if it is missing, unboxing throws a
		// NullPointerException and the timeout stays unlimited.
		session.setMaxInactiveInterval((Integer)session.getAttribute("SESSION_TIMEOUT"));
		logger.debug("iMaxInactiveInterval:" + session.getMaxInactiveInterval());

		 //ＪＳＰにパラメータを設定する
	    req.setAttribute("ERROR_MSG",  urlParameters.get("ERROR_MSG"));
	    req.setAttribute("LINENUM", urlParameters.get("LINENUM"));
	    req.setAttribute("SUCCESSNUM",urlParameters.get("SUCCESSNUM"));
	    // UPDATENUM is not passed, because the update form sends no such field.
	    req.setAttribute("FAILEDNUM",urlParameters.get("FAILEDNUM"));
		//サーブレットコンテキストオブジェクトを取得する
	    ServletContext sc = config.getServletContext();
		//ＪＳＰ画面の出力
	    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SPFED_IMPORT_UPDATE_RESULT")).forward(req,res);

	    // IMPORT_LOG is removed only after the forward returns, so it is still in the session
	    // while the result page renders.
	    session.removeAttribute("IMPORT_LOG");

	    //リクエスト情報をログに保存する
	    LogManager.writeOperationLog(
	    		(short)2,
	    		new Timestamp(System.currentTimeMillis()),
	    		"web",
	    		login.getOrgLoginID(),
	    		login.getGroupID(),
	    		req.getRemoteAddr(),
	    		"OA3805",
	    		"OS0304",
	    		"ImportEnd"
	    );
	}
}
