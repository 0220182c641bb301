/*
 * Shows the completion screen for a recording-server restart. It reads the error flag and the GSB
 * fields that SmxGsbRestartExecute wrote as hidden inputs, and rebuilds a GsbModel from them. The
 * flag and model are put on the request as ERROR_FLAG and GSB, and the request is forwarded to the
 * JSP named by JSP.SMX_GSB_RESTART_COMPLETE. No session check is made here.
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
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 記録サーバ再起動完了画面用ControlerClass
 */
public class SmxGsbRestartResultCheck extends CommonController {
	private Logger			logger		=	Logger.getLogger(this.getClass().getName());	// logger
	
	/**
	 * ********************
	 * クラスのコンストラクタ
	 * ********************
	 * @exception  Exception
	 */
	public SmxGsbRestartResultCheck() throws Exception {
		// Registers "SmxGsbRestartResultCheck" as the controller name.
		super(SmxGsbRestartResultCheck.class.getSimpleName()); 	// コントローラー名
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
		logger.info("SmxGsbRestartResultCheck start");
		// セッション引き継ぎはチェックしない
		boolean			errFlag			= false;		//弊社設定実行結果(エラーの有無)
		
		// Error-Flag(Hidden項目より取得)
		errFlag = Boolean.parseBoolean((String) params.get("ERROR_FLAG"));

		// GSBNUM must be numeric here too; a missing value throws NumberFormatException before the
		// forward.
		int gsbNum = (Integer.valueOf((String) params.get("GSBNUM"))).intValue();	// GsbNumber
		GsbModel g_model = new GsbModel(false, gsbNum);				// インスタンス化(GsbNum必要)
		g_model.setIp((String) params.get("GSBIP"));				// GSBIP
		g_model.setFqdn((String) params.get("GSBFQDN"));			// GSBFQDN
		g_model.setHostname((String) params.get("GSBHOST"));		// GSBHOST
		g_model.setDomainName((String) params.get("GSBDOMAIN"));	// GSBDOMAIN
		
		logger.debug("[DATA]ERROR_FLAG=" + Boolean.toString(errFlag));

		//弊社設定の戻り値をリクエストオブジェクトにセット
		req.setAttribute("ERROR_FLAG", new BeanBoolean(errFlag));
		//オブジェクトのセット
		req.setAttribute("GSB", g_model );
		// for check error
		logger.debug("ERRORFLAG = " + Boolean.toString(errFlag));
		
		//コントローラクラスから次画面のviewへのルーティング
		ServletContext sc = config.getServletContext();
		// A ServletContext request dispatcher needs a path starting with "/", so the JSP name from
		// the properties is prefixed with it.
		sc.getRequestDispatcher("/" +
				Utilities.getJSPName("JSP.SMX_GSB_RESTART_COMPLETE")).forward(req, res);
		// This runs after the forwarded JSP has finished rendering.
		logger.info("SmxGsbRestartResultCheck end");

	}
}
