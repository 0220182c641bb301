/*
 * A servlet that treats GET and POST alike and runs one administrative action chosen by the METHOD
 * request parameter. The actions switch the primary stop flag on the data manager singleton on or
 * off, or reload the login panel design. The response is always a short plain-text body. Its first
 * line is "success" or "failed", followed by a line pairing the RESULT parameter with the METHOD
 * value. A TimeStamp records a start mark and an end mark around the whole request, and both are
 * written out after the response is sent.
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
 * サーバロジック再読み込みAPI
 */
public class SMXBridgeReflectAPI extends HttpServlet {
	private static Logger logger = Logger.getLogger(SMXBridgeReflectAPI.class
			.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	/**
	 * Like LOGGER_DEBUG, read once at class load, so the info banner follows the level in force at
	 * that moment.
	 */
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	/**
	 * APIのパラメータで使用する識別子。<br>
	 */
	private static final String PARAM_METHOD = "METHOD";
	private static final String PARAM_RESULT = "RESULT";
	private static final String METHOD_PRIMARY_STOP_FLAG_ON = "primaryStopFlagON";
	private static final String METHOD_PRIMARY_STOP_FLAG_OFF = "primaryStopFlagOFF";
	private static final String METHOD_GET_DESIGN = "getDESIGN";
	private static final String RESPONSE_FORMAT = "%s\r\n%s=%s\r\n";
	private static final String RESPONSE_CONTENT_TYPE = "text/plain";
	private static final String HTTPS_SUCCESS = "success";
	private static final String HTTPS_FAILED = "failed";
	private static final String FAILED_MESSAGE = "Failed Unknown Method";

	/**
	 * Kept so logDebug can report the servlet name.
	 */
	protected ServletConfig config;
	protected ServletContext context;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init must run so the inherited HttpServlet config methods keep working alongside
		// these fields.
		super.init(config);
		this.config = config;
		this.context = config.getServletContext();
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// doGetPost() へ委譲。
		doGetPost(req, res);
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// doGetPost() へ委譲。
		doGetPost(req, res);
	}

	/**
	 * 受け取ったパラメータに従い、平常時停止フラグのON／OFF制御または
	 * ログインデザインの再読み込みを行う
	 */
	protected void doGetPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Used only to timestamp the info banner; the timing itself comes from ts.
		long startTime = System.currentTimeMillis();
		TimeStamp ts = new TimeStamp(Level.WARN, 8);
		ts.add("#### SMXBridgeReflectAPI Process Start");

		if (LOGGER_INFO) {
			logger.info("******** " + (new Date(startTime).toString())
					+ " ********");
		}

		logDebug(req);
		String msg = HTTPS_SUCCESS;
		// Missing parameters become "", so the equals checks below never see null and an absent
		// METHOD falls through to the failure branch.
		String method = (req.getParameter(PARAM_METHOD) == null) ? "" : req
				.getParameter(PARAM_METHOD);
		String result = (req.getParameter(PARAM_RESULT) == null) ? "" : req
				.getParameter(PARAM_RESULT);

		if (LOGGER_DEBUG) {
			logger.debug("<" + PARAM_METHOD + ">: " + method);
			logger.debug("<" + PARAM_RESULT + ">: " + result);
		}

		// Method names match exactly and case-sensitively, so "primarystopflagon" is treated as
		// unknown.
		if (method.equals(METHOD_PRIMARY_STOP_FLAG_ON)) {
			NWAPI_DataManager.getInstance().primaryStopFlagON();
		} else if (method.equals(METHOD_PRIMARY_STOP_FLAG_OFF)) {
			NWAPI_DataManager.getInstance().primaryStopFlagOFF();
		} else if (method.equals(METHOD_GET_DESIGN)) {
			// ログインデザイン設定
			LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
			loginPanelDesign.reload();
		} else {
			logger.error(FAILED_MESSAGE);
			// An unknown method only changes the body text; no error status is set, so the HTTP
			// status stays at the container default.
			msg = HTTPS_FAILED;
		}

		// RESULT becomes the key and METHOD the value. METHOD=getDESIGN with RESULT=r1 gives
		// "success\r\nr1=getDESIGN\r\n"; with no parameters it gives "failed\r\n=\r\n".
		String data = String.format(RESPONSE_FORMAT, msg, result, method);

		// getBytes uses the platform default charset, and Content-Length is set from the byte
		// count, not the character count, so the two stay consistent.
		byte[] buff = data.getBytes();
		res.setContentType(RESPONSE_CONTENT_TYPE);
		res.setContentLength(buff.length);

		ServletOutputStream out = res.getOutputStream();

		out.write(buff);
		out.flush();
		out.close();

		// The end mark is taken after the body is written and closed, so the logged time includes
		// sending the response.
		ts.add("#### " + method + "() SMXBridgeReflectAPI Process End Time[ms]");
		ts.out();
	}

	/**
	 * リクエスト内容のデバッグログ。
	 */
	protected void logDebug(HttpServletRequest req) {
		// Returns at once unless debug was enabled at class load, so the per-header loop below
		// costs nothing otherwise.
		if (!LOGGER_DEBUG) {
			return;
		}

		logger.debug("<Method>     : " + req.getMethod());
		logger.debug("<RequestURI> : " + req.getRequestURI());
		logger.debug("<Protocol>   : " + req.getProtocol());
		// Counts headers so each debug line carries its position, starting at 0.
		int i = 0;
		Enumeration<?> enume = req.getHeaderNames();
		while (enume.hasMoreElements()) {
			String name = (String) enume.nextElement();
			String value = req.getHeader(name);
			String data = name + ": " + value;
			logger.debug("<Header[" + i + "]>  : " + data);
			++i;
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
		logger.debug("<ServletName>: " + this.config.getServletName());
		logger.debug("<Secure>     : " + req.isSecure());
	}
}
