/*
 * Shows the completion screen for applying settings. It reads the error flag, message key,
 * configure flag, IP, host and domain from hidden form fields. The message key is cleared when
 * there is no error. All values are put on the request for the JSP named by
 * JSP.SMX_REFLECT_COMPLETE, and the request is forwarded there.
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
 * SmxReflectResultCheck
 * SMX設定反映完了画面用Controler
 * 
 */
public class SmxReflectResultCheck extends CommonController{
	private Logger			logger		=	Logger.getLogger(this.getClass().getName());	// logger
	
	/***
	 * コンストラクタ
	 * @exception  Exception
	 */
	public SmxReflectResultCheck() throws Exception {
		// Registers "SmxReflectResultCheck" as the controller name.
		super(SmxReflectResultCheck.class.getSimpleName()); //コントローラ名
	}
	
	public void finalize() throws Throwable
	{
		// Only delegates to the superclass finalizer.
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
		
		// Base processing runs before the hidden fields are read.
		super.processRequest(params,req,res,config);
		logger.info("SmxReflectResultCheck start");

		boolean			errFlag			= false;		//弊社設定実行結果(エラーの有無)
		boolean configure = false;				// Configure有無
		//弊社設定のメッセージキー
		String	strResultMsgKey	= "";
		String strIp = "";
		String strHost = "";
		String strDomain = "";

		// Error-Flag(Hidden項目より取得)
		errFlag = !"false".equals((String) params.get("ERROR_FLAG"));	// a page cut short has none: not applied
		// 設定後メッセージ表示(Hidden項目より取得)
		strResultMsgKey = (String) params.get("ERROR_CODE");
		//Configure有無(Hidden項目より取得)
		configure = Boolean.parseBoolean((String) params.get("CONFIGURE"));
		// IP情報(Hidden項目より取得)
		strIp = (String) params.get("IP");
		// Host情報(Hidden項目より取得)
		strHost = (String) params.get("HOST");
		// Domain情報(Hidden項目より取得)
		strDomain = (String) params.get("DOMAIN");

		// エラーではない時は、エラーコードを初期化する
		if(errFlag == false) {
			strResultMsgKey = "";
		}
		logger.debug("[DATA]ERROR_FLAG=" + Boolean.toString(errFlag));
		logger.debug("[DATA]CONFIGURE=" + Boolean.toString(configure));
		logger.debug("[DATA]ERROR_CODE=" + strResultMsgKey);
		
		//弊社設定の戻り値をリクエストオブジェクトにセット
		req.setAttribute("ERROR_FLAG", new BeanBoolean(errFlag));
		// The view reads both flags as BeanBoolean objects.
		req.setAttribute("CONFIGURE", new BeanBoolean(configure));
		//オブジェクトのセット
		req.setAttribute("RESULTMSG", strResultMsgKey);
		req.setAttribute("IP", strIp);
		req.setAttribute("HOST", strHost);
		req.setAttribute("DOMAIN", strDomain);

		//コントローラクラスから次画面のviewへのルーティング
		ServletContext sc = config.getServletContext();
		// The JSP name is prefixed with "/" for the ServletContext dispatcher.
		sc.getRequestDispatcher("/" +
				Utilities.getJSPName("JSP.SMX_REFLECT_COMPLETE")).forward(req, res);
		// This runs after the forwarded JSP has finished rendering.
		logger.info("SmxReflectResultCheck end");

	}
}
