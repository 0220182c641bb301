/*
 * Shows the result of a bulk user update. It copies the ERROR_FLAG, LINENUM, SUCCESSNUM and
 * FAILEDNUM URL parameters into request attributes and forwards to the result JSP. It then writes
 * an operation-log entry whose status code depends on whether any line failed.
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
 * 個人情報複数更新：実行結果を出力する。
 */
public class UserPluralReport extends CommonController {

	/**
	 * ロガーです。
	 */
	static Logger logger = Logger.getLogger(UserPluralReport.class.getName());
	
	/**
	 * コンストラクター。
	 */
	public UserPluralReport() throws Exception {
		super("UserPluralReport");
	}

	/**
	 *　個人情報複数更新の結果をJSPで出力する。
	 */
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)				
	throws ServletException, IOException, SQLException, CommonException, Exception{
		//リクエストを処理する。
		super.processRequest(params, req, res, config);		
		logger.debug(this.getClass().toString() + " :Start!");
		
		//ログ用変数を宣言
		String strForLogAction = "OA0701";
		String strForLogStatus="";
		
		req.getSession(false);

		//登録結果を取得し、結果画面へ引き渡す
		req.setAttribute("ERROR_FLAG", (String)urlParameters.get("ERROR_FLAG" ));
		req.setAttribute("LINENUM", (String)urlParameters.get("LINENUM" ));
		req.setAttribute("SUCCESSNUM", (String)urlParameters.get("SUCCESSNUM" ));
		req.setAttribute("FAILEDNUM", (String)urlParameters.get("FAILEDNUM" ));
		
		//ログ用変数を設定
		int iFailednum = Integer.parseInt((String)urlParameters.get("FAILEDNUM" ));
		if(iFailednum == 0 ){
			strForLogStatus="OS0302";
		}else{
			strForLogStatus="OE0501";
		}
		
		//結果を出力する。
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_PLURAL_RESULT")).forward(req, res);
		
		logger.info(req.getRemoteAddr() + "," + super.login.getOrgLoginID() + "," + login.getGroupID());

		//オペレーションログへの書き込み
		Timestamp datetime = new Timestamp(System.currentTimeMillis());
		// Uses the same fixed leading arguments (2 and "web") as the search screen. The entry is
		// written after the JSP has been forwarded to.
		LogManager.writeOperationLog(2,datetime,"web",super.login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,"");		
	}

}
