/*
 * Runs one action named by the METHOD request parameter and reports the outcome as plain text. The
 * actions are turning the primary stop flag on or off and reloading the login panel design. GET
 * and POST are handled alike. The reply echoes the RESULT parameter paired with the method name,
 * and a TimeStamp records start and end marks for the whole request.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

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
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Servletクラス
 * METHODパラメータで指定された処理を実行し、結果を返却する。
 *
 */
public class SMXBridgeReflectAPI extends HttpServlet {
	/** ロガー */
	private static Logger logger		 = Logger.getLogger(SMXBridgeReflectAPI.class.getName());
	/** ロガーdebug有効判定 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	/** ロガーinfo有効判定 */
	private static boolean LOGGER_INFO  = logger.isInfoEnabled();


	/** リクエストメソッド変数名 */
	private static final String PARAM_METHOD = "METHOD";
	/** リクエスト実行結果変数名 */
	private static final String PARAM_RESULT = "RESULT";

	/** プライマリー切替 切替実行 */
	private static final String METHOD_PRIMARY_STOP_FLAG_ON		 = "primaryStopFlagON";
	/** プライマリー切替 切替中断 */
	private static final String METHOD_PRIMARY_STOP_FLAG_OFF      = "primaryStopFlagOFF";
	/** LoginPanel のデザインの再取得 */
	private static final String METHOD_GET_DESIGN      = "getDESIGN";

	/** レスポンスメッセージ フォーマット */
	private static final String RESPONSE_FORMAT		  = "%s\r\n%s=%s\r\n";
	/** レスポンスメッセージ コンテントタイプ */
	private static final String RESPONSE_CONTENT_TYPE = "text/plain";
	/** HTTPS レスポンスメッセージ 成功時 */
	private static final String HTTPS_SUCCESS = "success";
	/** HTTPS レスポンスメッセージ 失敗時 */
	private static final String HTTPS_FAILED  = "failed";

	/**
	 * ログ出力用
	 */
	private static final String FAILED_MESSAGE  = "Failed Unknown Method";

	// FIELD
	/** サーブレットコンフィグ */
	protected   ServletConfig   config;
	/** サーブレットコンテキスト */
	protected   ServletContext  context;

	/**
	 * 初期化メソッド
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		this.config = config;
		this.context = config.getServletContext();
	}

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGetPost(req, res);
	}

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGetPost(req, res);
	}


	protected void doGetPost( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		long startTime = System.currentTimeMillis();
		// Collects timing marks that ts.out writes once the response has been sent.
		TimeStamp ts = new TimeStamp(Level.WARN,2*4);
		ts.add("#### SMXBridgeReflectAPI Process Start");

		if( LOGGER_INFO ) {
			logger.info("******** "
					+ new Date(startTime).toString()
					+ " ********");
		}

		// デバッグ時のみの処理
		logDebug(req); // リクエスト解析

		String msg = HTTPS_SUCCESS;
		// A missing parameter becomes "", so an absent METHOD falls into the unknown branch and is
		// answered with "failed".
		String method = (req.getParameter(PARAM_METHOD)) == null ? ""
				: req.getParameter(PARAM_METHOD);
		String result = (req.getParameter(PARAM_RESULT)) == null ? ""
				: req.getParameter(PARAM_RESULT);

		if (LOGGER_DEBUG) {
			logger.debug("<METHOD>: " + method);
			logger.debug("<RESULT>: " + result);
		}

		// Method names are compared exactly and case-sensitively.
		if (method.equals(METHOD_PRIMARY_STOP_FLAG_ON)) {
			// 通信停止フラグをONにする
			NWAPI_DataManager.getInstance().primaryStopFlagON();
		} else if (method.equals(METHOD_PRIMARY_STOP_FLAG_OFF)) {
			// 通信停止フラグをOFFにする
			NWAPI_DataManager.getInstance().primaryStopFlagOFF();

		} else if (method.equals(METHOD_GET_DESIGN)) {
			// LoginPanel のデザインの再取得
			LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
			loginPanelDesign.reload();

		} else {
			// 不明なメソッド
			logger.error(FAILED_MESSAGE);
			// An unknown method still gets a full body; only its first line changes.
			msg = HTTPS_FAILED;
		}

		// レスポンスを返す。
		String data = String.format(RESPONSE_FORMAT, msg, result, method);
		// This uses the platform default charset, and the content length below counts these same
		// bytes, so the declared length matches the body.
		byte[] buff = data.getBytes();

		res.setContentType(RESPONSE_CONTENT_TYPE);
		res.setContentLength(buff.length);

		ServletOutputStream out = res.getOutputStream();
		out.write(buff);

		out.flush();
		// The stream is closed before the end mark is taken, so the logged time covers writing the
		// reply.
		out.close();

		// 処理終了
		ts.add("#### " + method + "() SMXBridgeReflectAPI Process End Time[ms]");
		ts.out();
	}

	/**
	 * デバッグ用
	 * @param req HttpServletRequestオブジェクト
	 */
	protected void logDebug(HttpServletRequest req) {
		// Returning early skips the header enumeration entirely unless debug logging is on.
		if (!LOGGER_DEBUG) {
			return;
		}
		logger.debug("<Method>     : " + req.getMethod());
		logger.debug("<RequestURI> : " + req.getRequestURI());
		logger.debug("<Protocol>   : " + req.getProtocol());

		{ // Header
			// This counter only numbers the headers in the log labels.
			int i = 0;
			Enumeration<?> enume = req.getHeaderNames();
			while (enume.hasMoreElements()) {
				String name = (String) enume.nextElement();
				String value = req.getHeader(name);
				String data = name + ": " + value;
				logger.debug("<Header[" + i + "]>  : " + data);
				i++;
			}
		}
		logger.debug("<RequestURL> : " + req.getRequestURL());
		logger.debug("<Scheme>     : " + req.getScheme());
		logger.debug("<ServerName> : " + req.getServerName());
		logger.debug("<ServerPort> : " + req.getServerPort());
		logger.debug("<ContextPath>: " + req.getContextPath());
		logger.debug("<ServletPath>: " + req.getServletPath());
		logger.debug("<PathInfo>   : " + req.getPathInfo());
		logger.debug("<QueryString>: " + req.getQueryString());
		logger.debug("<RemoteHost> : " + req.getRemoteHost());
		// This reads the config stored by init, so init has to have run first.
		logger.debug("<ServletName>: " + this.config.getServletName());
		logger.debug("<Secure>     : " + req.isSecure());
	}
}
