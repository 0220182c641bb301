/*
 * Reads the ERRORFLAG, REBOOTFLAG and RESTARTFLAG request parameters, stores them as BeanBoolean
 * request attributes together with a result message key, and forwards to the completion JSP.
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
 * システム設定共通設定
 *
 */
public class SystemNetworkReflectResultCheck extends CommonController{

	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * コンストラクタ
	 * 引数なし
	 *
	 */
	public SystemNetworkReflectResultCheck() throws Exception{
		super("SystemNetworkReflectResultCheck");
	}

	/**
	 * デストラクタ
	 */
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 *
	 * @param params Hashtable
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param config ServletConfig
	 */
	public void processRequest(Hashtable params,
		                       HttpServletRequest req, 
		                       HttpServletResponse res, 
		                       ServletConfig config)
	                                                throws ServletException,
				                                           IOException,
				                                           CommonException,
				                                           Exception {

		super.processRequest(params, req, res, config);
	
		logger.info("SystemNetworkReflectCheck start");

	    boolean errFlag = false;
	    boolean rebootFlag = false;
	    boolean restartFlag = false;
	    String strResultMsgKey = "";
	
	    // Boolean.parseBoolean yields false for a missing parameter or any text other than "true"
	    // in any letter case.
	    errFlag = Boolean.parseBoolean((String) params.get("ERRORFLAG"));
	    rebootFlag = Boolean.parseBoolean((String) params.get("REBOOTFLAG"));
	    restartFlag = Boolean.parseBoolean((String) params.get("RESTARTFLAG"));
	
	    logger.debug("[DATA]ERRORFLAG="+Boolean.toString(errFlag));
	    logger.debug("[DATA]REBOOTFLAG="+Boolean.toString(rebootFlag));
	    logger.debug("[DATA]RESTARTFLAG="+Boolean.toString(restartFlag));

	    // ERRKEY is used only when the error flag is set; otherwise the fixed key em.error is
	    // passed on as RESULTMSG.
	    if( errFlag == true ){
	    	strResultMsgKey = (String) params.get("ERRKEY");
	    }else{
	    	strResultMsgKey = "em.error";
	    }

		req.setAttribute("REBOOT_FLAG",new BeanBoolean(rebootFlag) );
		req.setAttribute("RESTART_FLAG",new BeanBoolean(restartFlag) );
		req.setAttribute("ERROR_FLAG",new BeanBoolean(errFlag) );
		
		req.setAttribute("RESULTMSG",strResultMsgKey);

		ServletContext sc = config.getServletContext();
		// The page name comes from the JSP.SYSTEM_NETWORK_REFLECT_COMPLETE setting and is given a
		// leading slash, because the context's dispatcher needs a context-relative path.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SYSTEM_NETWORK_REFLECT_COMPLETE")).forward(req,res);

		// Logged only after the forwarded page has returned.
		logger.info("SystemNetworkReflectCheck end");
       
	}	// END_PROCESSREQUEST
	
}	// END_CLASS
