/*
 * Runs one maintenance action named by the METHOD request parameter and answers with a short
 * plain-text status. GET is routed to doPost, which logs the request, passes METHOD to drive and
 * writes the outcome. drive maps getACL to an ACL database rebuild, primaryStopFlagON and
 * primaryStopFlagOFF to the data manager's stop flag, and getDESIGN to a reload of the login panel
 * design. init captures config, which logDebug later reads, so init must run before any request is
 * served.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.securitybox.gsb.acl.DBControl;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReflectAPI extends HttpServlet{


	protected static Logger logger
							= Logger.getLogger(ReflectAPI.class.getName());

	/**
	 * Both flags are read once when the class loads, so a later change of the logger level does
	 * not change what is logged here.
	 */
	protected static boolean LOGGER_DEBUG
							= logger.isDebugEnabled();
	protected static boolean LOGGER_INFO
							= logger.isInfoEnabled();



	//----------------------------------------------------------------
	//プロテクテッドメンバ
	//----------------------------------------------------------------

	protected ServletConfig	config;		// サーブレットコンフィグ
	protected ServletContext context;		// サーブレットコンテキスト



	//----------------------------------------------------------------
	//初期化メソッド
	//----------------------------------------------------------------
	public void init(final ServletConfig config) throws ServletException{

		// super.init runs first so that the inherited getServletConfig returns this same config.
		super.init(config);
		this.config = config;
		this.context = config.getServletContext();
	}



	//----------------------------------------------------------------
	//サーブレット共通
	//----------------------------------------------------------------
	public void doGet(final HttpServletRequest req
					, final HttpServletResponse res)
														throws ServletException
													 			, IOException{
		// GET and POST are handled the same way, so METHOD and RESULT may come from a query string
		// or from a form body.
		doPost( req, res);
	}

	public void doPost(final HttpServletRequest req
					, final HttpServletResponse res)
														throws ServletException
													 			, IOException{
		long startTime = System.currentTimeMillis();
		TimeStamp ts = new TimeStamp(Level.WARN,8);
		ts.add("#### ReflectAPI Process Start");
		// The stamp is stored under TIMESTMP so that it can be reached from the request while
		// drive runs; it is printed at the end of doPost.
		req.setAttribute("TIMESTMP", ts);
		if(LOGGER_INFO) logger.info(
			"******** " + new Date(startTime).toString() + " ********");
		logDebug(req);

		String method = req.getParameter("METHOD");
		// Arguments are never read from the request, so args is always empty and every echoed call
		// shows empty parentheses.
		String args = "";				//fixed
		String result = req.getParameter("RESULT");

		//Method , Arguments , RESULT が http の param に含まれていない場合
		if(method == null) method = "";
		if(args == null) args = "";
		if(result == null) result = "";

		if(LOGGER_DEBUG) {
			logger.debug("<METHOD>: "+ method);
			logger.debug("<ARGS>: " + args);
			logger.debug("<RESULT>: " + result);
		}

		// 各メソッドの事前処理
		Object obj = null;
		String msg = null;

		// Any exception from drive, including the NoSuchMethodException for an unknown METHOD,
		// becomes the first response line through toString instead of propagating, so the client
		// still receives the text reply.
		try {
			obj = this.drive(method, args, result);
			msg = "success";
		} catch(Exception e) {
			msg = e.toString();
			logger.error("データ取得失敗: " + req.getRemoteHost() + "; "
				+ result + " = " + method + "( " + args + " )");
			e.printStackTrace();
		}

		// レスポンスデータの整形
		String data = msg + "\r\n" + result + "=" + method + "(" + args + ")\r\n";
		byte[] buff = data.getBytes();

		res.setContentType("text/plain");
		// The length is taken from the same byte array that is written, so it matches the encoded
		// body.
		res.setContentLength(buff.length);
		this.setCacheControl(res);

		ServletOutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
		ts.add("#### "+ method +"() ReflectAPI Process End Time[ms]");
		ts.out();
	}

	/**
	 * 各リクエストの振り分け
	 */
	protected Object drive(String method, String args, String result)
															throws Exception{

		// obj is never assigned, so each known METHOD returns null right after its action, and any
		// other name, including the empty string, falls through to the NoSuchMethodException.
		Object obj = null;

		if(LOGGER_INFO) logger.info(result + " = " + method + "( "+ args + " )");

		if(
	 		method.equals("getACL")
	) {
			this.getACL();
			return null;

		} else if(method.equals("primaryStopFlagON")) {
			NWAPI_DataManager.getInstance().primaryStopFlagON();
	  		return null;
		} else if(method.equals("primaryStopFlagOFF")) {
			NWAPI_DataManager.getInstance().primaryStopFlagOFF();
	  		return null;
		} else if(method.equals("getDESIGN")) {
			   LoginPanelDesign loginPanelDesign
			     = LoginPanelDesign.GetInstance();
			   loginPanelDesign.reload();

	  		return null;
		}

		if(obj == null) {
			throw new NoSuchMethodException();
		}

		return obj;
	}



	/**
	 * Any exception from the rebuild propagates through drive to the handler in doPost.
	 */
	private void getACL() throws Exception{
		DBControl.buildACLDB();
	}



	/**
	 * キャッシュ制御を行う
	 * @param res 制御の結果を適用するエンティティ
	 */
	protected void setCacheControl(final HttpServletResponse res){
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		// Expires 0 is the epoch, a date already past, so together with the two no-cache headers
		// the reply is marked as already stale.
		res.setDateHeader("Expires", 0L);
	}



	/**
	 * 受け取ったリクエストをデバッグ・ログにダンプする
	 * @param req リクエスト
	 */
	protected void logDebug(final HttpServletRequest req){
		// The whole dump is skipped unless debug was enabled when the class loaded.
		if(! LOGGER_DEBUG){
			return;
		}

		logger.debug("<Method>     : "+ req.getMethod());
		logger.debug("<RequestURI> : "+ req.getRequestURI());
		logger.debug("<Protocol>   : "+ req.getProtocol());

		{
			// Headers are numbered from 0 in the order the container enumerates them.
			int i = 0;
			Enumeration enume = req.getHeaderNames();
			while(enume.hasMoreElements()){
				String name = (String)enume.nextElement();
				String value = req.getHeader(name);
				String data = name +": "+ value;
				logger.debug("<Header["+ i +"]>  : "+ data);
				++i;
			}
		}

		logger.debug("<RequestURL> : "+ req.getRequestURL());
		logger.debug("<Scheme>     : "+ req.getScheme());
		logger.debug("<ServerName> : "+ req.getServerName());
		logger.debug("<ServerPort> : "+ req.getServerPort());
		logger.debug("<ContextPath>: "+ req.getContextPath());
		logger.debug("<ServletPath>: "+ req.getServletPath());
		logger.debug("<PathInfo>   : "+ req.getPathInfo());
		logger.debug("<QueryString>: "+ req.getQueryString());
		logger.debug("<RemoteHost> : "+ req.getRemoteHost());
		// Reads the config saved in init.
		logger.debug("<ServletName>: "+ this.config.getServletName());
		logger.debug("<Secure>     : "+ req.isSecure());
	}



}
