package jp.co.caldabex.securitybox.login;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 *<p>
 * デバッグ用ログ出力クラス。
 *</p>
 *<p>
 * デバッグ時に使えるログ出力メソッドが入っている。
 *</p>
 *
 */
@SuppressWarnings("rawtypes")
public class DebugLog {

	/**
	 * All methods log at DEBUG but do not check whether it is enabled, so the strings are still
	 * built when DEBUG is off.
	 */
	private static Logger logger = Logger.getLogger(DebugLog.class.getName());

	/**
	 * <p>
	 * サーブレットフィルターREQ_ConfigのinitParameterログ出力メソッド。
	 * </p>
	 * <p>
	 * サーブレットフィルターREQ_ConfigのinitParameterログ出力する。
	 * </p>
	 * <p>
	 * フィルタ設定クラスの ConfigName と ConfigValue を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param config
	 * @see FilterConfig
	 * @see FilterConfig#getInitParameterNames()
	 * @see FilterConfig#getInitParameter(String)
	 */
	public static void configInitParameters(final FilterConfig config) {

		if (config == null) {
			return;
		}

		int i = 0;

		Enumeration enume = null;
		// Entries are numbered from 0 in enumeration order, which the container decides.
		for (enume = config.getInitParameterNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			// toString throws if a listed name has no value, which ends the loop with an
			// exception.
			String value = config.getInitParameter(name).toString();
			String data = name + " = " + value;
			logger.debug("<configInitParameter[" + i + "]>: " + data);
			++i;
		}

	}

	/**
	 * <p>
	 * サーブレット設定クラスServletConfigのinitParameterログ出力メソッド。
	 * </p>
	 * <p>
	 * サーブレット設定クラスServletConfigのinitParameterログ出力する。
	 * </p>
	 * <p>
	 * サーブレット設定クラスの ConfigName と ConfigValue を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param config
	 * @see ServletConfig
	 * @see ServletConfig#getInitParameterNames()
	 * @see ServletConfig#getInitParameter(String)
	 */
	public static void configInitParameters(final ServletConfig config) {

		if (config == null) {
			return;
		}

		int i = 0;

		Enumeration enume = null;
		for (enume = config.getInitParameterNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = config.getInitParameter(name).toString();
			String data = name + " = " + value;
			logger.debug("<configInitParameter[" + i + "]>: " + data);
			++i;
		}
	}

	/**
	 * <p>
	 * サーブレットコンテキストServletContextのinitParameterログ出力メソッド。
	 * </p>
	 * <p>
	 * サーブレットコンテキストServletContextのinitParameterログ出力する。
	 * </p>
	 * <p>
	 * サーブレットコンテキストの ConfigName と ConfigValue を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param context
	 * @see ServletContext
	 * @see ServletContext#getInitParameterNames()
	 * @see ServletContext#getInitParameter(String)
	 */
	public static void contextInitParameters(final ServletContext context) {

		if (context == null) {
			return;
		}

		int i = 0;

		Enumeration enume = null;
		for (enume = context.getInitParameterNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = context.getInitParameter(name).toString();
			String data = name + " = " + value;
			logger.debug("<ContextInitParameter[" + i + "]>: " + data);
			++i;
		}
	}

	/**
	 * <p>
	 * ServletContextのAttributesログ出力するメソッド。
	 * </p>
	 * <p>
	 * ServletContextのAttributesログ出力する。
	 * </p>
	 * <p>
	 * ServletContextの AttributeName と Attribute を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param context
	 * @see ServletContext
	 * @see ServletContext#getAttributeNames()
	 * @see ServletContext#getAttribute(String)
	 */
	public static void contextAttributes(final ServletContext context) {

		if (context == null) {
			return;
		}

		int i = 0;

		Enumeration enume = null;
		for (enume = context.getAttributeNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			// Attribute values are logged through toString, so the output for each value depends
			// on its class.
			String value = context.getAttribute(name).toString();
			String data = name + " = " + value;
			logger.debug("<ContextAttribute[" + i + "]>: " + data);
			++i;
		}
	}

	/**
	 * <p>
	 * リクエストのセッションのAttributesログ出力メソッド。
	 * </p>
	 * <p>
	 * リクエストのセッションのAttributesログ出力する。
	 * </p>
	 * <p>
	 * リクエストのセッションの AttributeName と Attribute を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param req
	 * @see HttpServletRequest
	 * @see HttpSession
	 * @see HttpSession#getAttributeNames()
	 * @see HttpSession#getAttribute(String)
	 */
	public static void sessionAttributes(final HttpServletRequest req) {

		if (req == null) {
			return;
		}

		// Passes false so that logging never creates a session; with no session the method logs
		// nothing.
		HttpSession session = req.getSession(false);

		if (session == null) {
			return;
		}

		int i = 0;

		Enumeration enume = null;
		for (enume = session.getAttributeNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = session.getAttribute(name).toString();
			String data = name + " = " + value;
			logger.debug("<SessionAttribute[" + i + "]>: " + data);
			++i;
		}
	}

	/**
	 * <p>
	 * Requestのreqのログ出力メソッド。
	 * </p>
	 * <p>
	 * Requestのreqのログ出力する。
	 * </p>
	 * <p>
	 * Requestのreqの AttributeName と Attribute を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param req
	 * @see HttpServletRequest
	 * @see HttpServletRequest#getAttributeNames()
	 * @see HttpServletRequest#getAttribute(String)
	 */
	public static void reqAttributes(final HttpServletRequest req) {

		if (req == null) {
			return;
		}

		int i = 0;

		Enumeration enume = null;
		for (enume = req.getAttributeNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = req.getAttribute(name).toString();
			String data = name + " = " + value;
			logger.debug("<ReqAttribute[" + i + "]>: " + data);
			++i;
		}
	}

	/*
	  例:
	  <ReqMethod>   : GET
	  <ReqProtocol> : HTTP/1.1
	*/
	/**
	 * <p>
	 * Request のHTTPのログ出力メソッド。
	 * </p>
	 * <p>
	 * Request のHTTPのログ出力する。
	 * </p>
	 * <p>
	 * リクエストから、HTTPリクエストの Method ,RequestURI ,Protocol , を取り出しつつ、 <ReqMethod>,
	 * <ReqURI>, <ReqProtocol> を、DEBUG log として出力する。
	 * </p>
	 *
	 * @param req
	 * @see HttpServletRequest
	 * @see HttpServletRequest#getMethod()
	 * @see HttpServletRequest#getRequestURI()
	 * @see HttpServletRequest#getProtocol()
	 */
	public static void reqHTTP(final HttpServletRequest req) {

		if (req == null) {
			return;
		}

		logger.debug("<ReqMethod>  : " + req.getMethod());
		logger.debug("<ReqURI>     : " + req.getRequestURI());
		logger.debug("<ReqProtocol>: " + req.getProtocol());
	}

	/*
	  例：
	  <ReqHeader[0]>: Accept: image/gif,image/x-xbitmap,image,jpeg,image/pjpeg
	  <ReqHeader[1]>: Accept-Language: ja
	  <ReqHeader[2]>: Accept-Encoding: gzip, deflate
	  <ReqHeader[3]>: User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)
	  <ReqHeader[4]>: Connection: Keep-Alive
	*/
	/**
	 * <p>
	 * Request のHeaderのログ出力メソッド。
	 * </p>
	 * <p>
	 * Request のHeaderのログ出力する。
	 * </p>
	 * <p>
	 * リクエストから、HTTPリクエストの HeaderName ,HeaderValue を取り出しつつ、 <ReqHeader[x]>:
	 * を、DEBUG log として出力する。
	 * </p>
	 *
	 * @param req
	 * @see HttpServletRequest
	 * @see HttpServletRequest#getHeaderNames()
	 * @see HttpServletRequest#getHeaders(String)
	 */
	public static void reqHeaders(final HttpServletRequest req) {

		if (req == null) {
			return;
		}

		int i = 0;

		StringBuffer sb = new StringBuffer(64);

		Enumeration enume = null;
		for (enume = req.getHeaderNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			// One buffer is reused for every header and cleared before each name, so values from
			// one header do not carry into the next.
			sb.delete(0, sb.length());
			Enumeration heads = req.getHeaders(name);
			for (; heads.hasMoreElements();) {
				// Repeated headers are joined with commas, for example two Accept values "a" and
				// "b" give "a,b".
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append((String) heads.nextElement());
			}
			String value = sb.toString();
			String data = name + ": " + value;
			logger.debug("<ReqHeader[" + i + "]>: " + data);
			++i;
		}
	}

	/**
	 * <p>
	 * Request のParamatorのログ出力メソッド。
	 * </p>
	 * <p>
	 * Request のParamatorのログ出力する。
	 * </p>
	 * <p>
	 * リクエストから、HTTPリクエストの Parameter を取り出しつつ、 <ReqParameter[x]>: を、DEBUG log として出力する。
	 * POST の場合は読み込まない。
	 * </p>
	 *
	 * @param req
	 * @see HttpServletRequest
	 * @see HttpServletRequest#getParameterNames()
	 * @see HttpServletRequest#getParameter(String)
	 */
	public static void reqParameters(final HttpServletRequest req) {

		if (req == null) {
			return;
		}

		// POST requests are skipped so the parameters are not read from the body here; getMethod
		// must not return null.
		if (req.getMethod().equals("POST")) {
			logger.debug("<ReqParameter is Post most not Read>");
			return;
		}

		int i = 0;

		Enumeration enume = null;
		for (enume = req.getParameterNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = req.getParameter(name);
			String data = name + "=" + value;
			logger.debug("<ReqParameter[" + i + "]>: " + data);
			++i;
		}
	}
}
