/*
 * Shows the result screen after an import. It sets the session timeout back from SESSION_TIMEOUT
 * and copies the counts in the inherited urlParameters into request attributes. It then forwards
 * to the JSP.SPFED_IMPORT_RESULT page and, once the forward returns, writes an "ImportEnd"
 * operation log entry. session, urlParameters and login come from the CommonController state that
 * super.processRequest sets up.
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

public class SpFedImportReport extends CommonController {
	static Logger logger = Logger.getLogger(SpFedImportReport.class.getName());
	public SpFedImportReport() throws Exception{
		super("SpFedImportReport");
	}
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, java.sql.SQLException, CommonException, Exception {
    	//パラメータ解析
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		//セッションの設定時間を変更する（セッションのアクセス最大間隔<sec>）。
		logger.debug("session MaxInactiveInterval:" + session.getMaxInactiveInterval());
		// Sets back the stored timeout in seconds; if SESSION_TIMEOUT is absent, unboxing the null
		// Integer throws a NullPointerException.
		session.setMaxInactiveInterval((Integer)session.getAttribute("SESSION_TIMEOUT"));
		logger.debug("session MaxInactiveInterval:" + session.getMaxInactiveInterval());

		 //ＪＳＰにパラメータを設定する
	    req.setAttribute("ERROR_MSG",  urlParameters.get("ERROR_MSG"));
	    // The counts stay as the parameter values were received, with no parsing, so the JSP gets
	    // them as given.
	    req.setAttribute("LINENUM", urlParameters.get("LINENUM"));
	    req.setAttribute("SUCCESSNUM",urlParameters.get("SUCCESSNUM"));
	    req.setAttribute("FAILEDNUM", urlParameters.get("FAILEDNUM"));
	    // UPDATENUM is passed here but not on the update-only result screen.
	    req.setAttribute("UPDATENUM", urlParameters.get("UPDATENUM"));

		//サーブレットコンテキストオブジェクトを取得する
	    ServletContext sc = config.getServletContext();
		//ＪＳＰ画面の出力
	    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SPFED_IMPORT_RESULT")).forward(req,res);

	    //リクエスト情報をログに保存する
	    LogManager.writeOperationLog(
	    		(short)2,
	    		new Timestamp(System.currentTimeMillis()),
	    		"web",
	    		login.getOrgLoginID(),
	    		login.getGroupID(),
	    		req.getRemoteAddr(),
	    		"OA3805",
	    		"OS0301",
	    		"ImportEnd"
	    );
	}
}
