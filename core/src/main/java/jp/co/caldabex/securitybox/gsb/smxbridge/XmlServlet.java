package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * GSB・SMXからのXML電文に応答するサーブレットのベースクラス。
 *
 */
public abstract class XmlServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(XmlServlet.class.getName());
	/**
	 * Read once when the class loads, so changing the log level at runtime does not turn these
	 * debug lines on or off until the class is reloaded.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private static final String ERR_DOEXECUTE = "Failed doExecute";

	/**
	 * サーブレットを初期化する。
	 * @param config サーブレット設定
	 * @throws ServletException サーブレット例外を生成した
	 * @see javax.servlet.GenericServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		if (LOGGER_DEBUG) logger.debug("init");
		// super.init must still be called so that getServletConfig keeps working for subclasses.
		super.init(config);
	}

	/**
	 * GET要求を処理する
	 * @param req 要求
	 * @param res 応答
	 * @throws ServletException サーブレット例外を生成した
	 * @throws IOException 入出力例外を生成した
	 */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	if (LOGGER_DEBUG) logger.debug("doGet");
    	// GET and POST are handled the same way, so subclasses implement only doExecute and cannot
    	// tell which method was used.
    	doGetPost(req, res);
    }

	/**
	 * POST要求を処理する
	 * @param req 要求
	 * @param res 応答
	 * @throws ServletException サーブレット例外を生成した
	 * @throws IOException 入出力例外を生成した
	 */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	if (LOGGER_DEBUG) logger.debug("doPost");
    	doGetPost(req, res);
    }

	/**
	 * GETあるいはPOST要求を処理する。
	 * @param req 要求
	 * @param res 応答
	 * @throws ServletException サーブレット例外を生成した
	 * @throws IOException 入出力例外を生成した
	 */
    protected void doGetPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       	if (LOGGER_DEBUG) logger.debug("doGetPost");
    	// doExecute must return a message; null is treated as failure, logged as fatal and
    	// rethrown as a ServletException, so the client never gets an empty success reply.
    	XmlMsg msg = doExecute(req);
    	if (msg != null) {
    		msg.writeResponse(res);
    	}
    	else {
    		logger.fatal("failed doExecute");
    		throw new ServletException(ERR_DOEXECUTE);
    	}
    }

	/**
	 * XML要求を処理する。
	 * @param request HTTP要求
	 * @return XML応答
	 * @throws ServletException サーブレット例外を生成した
	 */
    protected abstract XmlMsg doExecute(HttpServletRequest request) throws ServletException;
	
}
