/*
 * Shows the completion screen for a settings import. It reads an error flag and an error code from
 * hidden form fields and stores them on the request as ERROR_FLAG and ERROR_CODE. It then forwards
 * to the JSP named by JSP.SMX_IMPORT_COMPLETE, and no session check is made.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.bean.BeanBoolean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * SmxImportResultCheck クラス
 * SMX設定取込完了画面用ControlerClass
 * 
 */
public class SmxImportResultCheck extends CommonController {
	private Logger			logger		=	Logger.getLogger(this.getClass().getName());	// logger

	/**
	 * ********************
	 * クラスのコンストラクタ
	 * ********************
	 * @exception  Exception
	 */
	public SmxImportResultCheck() throws Exception {
		// Registers "SmxImportResultCheck" as the controller name.
		super(SmxImportResultCheck.class.getSimpleName());
	}
	
	/**
	 * Only delegates to the superclass finalizer.
	 */
	public void finalize() throws Throwable {
		super.finalize();
	}
	/***
	 * プロセス処理
	 * @param params Parameterの情報
	 * @param req    Servletリクエスト
	 * @param res    Servletレスポンス
	 * @param config ServletConfig
	 * @exception  CommonException
	 * @exception  Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, CommonException, Exception {
		
		// Base processing runs first.
		super.processRequest(params,req,res,config);
		logger.info("SmxImportResultCheck start");
		// セッション引き継ぎはチェックしない
		boolean			errFlag			= false;		//弊社設定実行結果(エラーの有無)
		String errMsg = "";								// Error Message格納

		// Error-Flag(Hidden項目より取得)
		errFlag = Boolean.parseBoolean((String) params.get("ERRORFLAG"));

		// Error Message(Hidden項目より取得)
		errMsg = (String) params.get("ERRORCODE");

		logger.debug("[DATA]ERRORFLAG=" + Boolean.toString(errFlag));

		//弊社設定の戻り値をリクエストオブジェクトにセット
		req.setAttribute("ERROR_FLAG", new BeanBoolean(errFlag));
		// The view reads the code from ERROR_CODE.
		req.setAttribute("ERROR_CODE", errMsg);
		
		//コントローラクラスから次画面のviewへのルーティング
		ServletContext sc = config.getServletContext();
		// The JSP path gets a leading "/", as a ServletContext dispatcher needs.
		sc.getRequestDispatcher("/" +
				Utilities.getJSPName("JSP.SMX_IMPORT_COMPLETE")).forward(req, res);
		logger.info("SmxImportResultCheck end");

	}
}
