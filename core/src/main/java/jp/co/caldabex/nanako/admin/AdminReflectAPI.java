/*
 * Runs one administrative operation named by the METHOD request parameter and answers in plain
 * text that is never cached. GET and POST share one path: doPost reads the parameters, logs the
 * request, calls drive, then writes a two-line reply. drive knows only getDESIGN, which reloads
 * the login panel design; every other name ends in an exception whose text becomes the first reply
 * line.
 */
package jp.co.caldabex.nanako.admin;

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

import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AdminReflectAPI extends HttpServlet
{
	protected static Logger logger = Logger.getLogger(AdminReflectAPI.class.getName());
	/**
	 * Both flags are read once when the class loads, so a log level changed at run time does not
	 * change these guards.
	 */
	protected static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	protected static boolean LOGGER_INFO = logger.isInfoEnabled();

	protected ServletConfig config;
	protected ServletContext context;


	public AdminReflectAPI()
	{
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// The saved config is read later by logDebug for the servlet name.
		super.init(config);
		this.config = config;
		context = config.getServletContext();
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Start Timer
		long startTime = System.currentTimeMillis();

		TimeStamp ts = new TimeStamp(Level.WARN, 8);
		ts.add("#### AdminReflectAPI Process Start");
		req.setAttribute("TIMESTMP", ts);	// Set TimeStamp

		if (LOGGER_INFO) {
			logger.info("******** " + new Date(startTime).toString() + " ********");
		}

		// デバッグログ出力
		logDebug(req);

		// パラメータ取得
		String method = req.getParameter("METHOD");
		// ARGS is not read from the request, so the argument text is always empty and the null
		// check below leaves it alone.
		String args = "";
		String result = req.getParameter("RESULT");

		// null チェック
		if (method == null) { method = ""; }
		if (args == null) { args = ""; }
		if (result == null) { result = ""; }

		// パラメータ出力
		if (LOGGER_DEBUG) {
			logger.debug("<METHOD>: " + method);
			logger.debug("<ARGS>: " + args);
			logger.debug("<RESULT>: " + result);
		}

		// method() 実行
		Object obj = null;
		String msg = null;
		try {
			// A normal return counts as success whatever drive returns; an exception puts its
			// toString, such as java.lang.NoSuchMethodException, in the first reply line instead.
			obj = drive(method, args, result);
			msg = "success";
		} catch (Exception ex) {
			msg = ex.toString();
			logger.error("データ取得失敗: " + req.getRemoteHost() + "; " + result + " = " + method + "( " + args + " )");
			ex.printStackTrace();
		}

		// 実行結果出力
		String data = msg + "\r\n" + result + "=" + method + "(" + args + ")\r\n";

		// Example: METHOD=getDESIGN with no RESULT gives success CRLF =getDESIGN() CRLF. The
		// length header is counted from these bytes, so it stays right when the platform charset
		// uses several bytes for one character.
		byte[] buff = data.getBytes();

		res.setContentType("text/plain");
		res.setContentLength(buff.length);
		setCacheControl(res);

		ServletOutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();

		ts.add("#### " + method + "() AdminReflectAPI Process End Time[ms]");
		ts.out();
	}

	protected Object drive(String method, String args, String result) throws Exception
	{
		Object obj = null;

		// method名とパラメータを出力
		if (LOGGER_INFO) {
			logger.info(result + " = " + method + "( " + args + " )");
		}

		// getDESIGN is the only name handled; it returns at once, so the check below is never
		// reached for it.
		if (method.equals("getDESIGN")) {
    		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
    		loginPanelDesign.reload();
			return null;
		}

		// Reached for every other name, including the empty string a missing METHOD becomes.
		if (obj == null) { throw new NoSuchMethodException(); }
		return obj;
	}

	protected void setCacheControl(HttpServletResponse res)
	{
		// Cache Disable
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		// An Expires date of 0 is the epoch, so HTTP/1.0 caches that ignore Cache-Control still
		// treat the reply as stale.
		res.setDateHeader("Expires", 0);
	}

    // デバッグログ出力
	protected void logDebug(HttpServletRequest req)
	{
		// Everything below runs only at debug level, and init must have run because the servlet
		// name is read from config.
		if (!LOGGER_DEBUG) { return; }
		logger.debug("<Method>     : " + req.getMethod());
		logger.debug("<RequestURI> : " + req.getRequestURI());
		logger.debug("<Protocol>   : " + req.getProtocol());

        String data;
        String name;
        String value;
        int i = 0;
        Enumeration enume = req.getHeaderNames();

        while (enume.hasMoreElements()) {
        	name = (String)enume.nextElement();
            value = req.getHeader(name);
            data = name + ": " + value;
            logger.debug("<Header[" + i + "]>  : " + data);
            i++;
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
		logger.debug("<ServletName>: " + config.getServletName());
		logger.debug("<Secure>     : " + req.isSecure());
	}
}
