/*
 * Writes the contents of servlet configuration, context, session and request objects to the log4j
 * debug level, one line per entry, to trace the login flow. Each method returns silently on a null
 * argument, walks the names enumeration of its source, and logs "name = value" with a running
 * index that starts at 0. The methods share only the class logger and can be called in any order.
 * sessionAttributes and the parameter part of reqParameters log nothing unless
 * DevelopmentDebugFlag.DEBUG is true.
 */
package jp.co.caldabex.securitybox.login;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 * DebugLog
 */
public class DebugLog
{

	/**
	 * The logger is named by the fully qualified class name, so these lines are switched on
	 * through that category; every line here is written at debug level.
	 */
	private static Logger logger = 
		Logger.getLogger(jp.co.caldabex.securitybox.login.DebugLog.class.getName());


	/**
	 * FilterConfig InitParameter - Debug
	 * 
	 * @param	FilterConfig config
	 */
	public static void configInitParameters(FilterConfig config)
	{
		if (config == null) return;

		// Counts entries in enumeration order, so the first parameter logs as
		// <configInitParameter[0]> and the third as <configInitParameter[2]>.
		int i = 0;
		Enumeration enume = config.getInitParameterNames();
		while(enume.hasMoreElements()) {

			String name = (String)enume.nextElement();
			String value = config.getInitParameter(name).toString();
			String data = name + " = " + value;
			logger.debug("<configInitParameter[" + i + "]>: " + data);

			i++;
		}

	}


	/**
	 * ServletConfig InitParameter - Debug
	 * 
	 * @param	ServletConfig config
	 */
	public static void configInitParameters(ServletConfig config)
	{
		if (config == null) return;


		// Uses the same tag as the FilterConfig overload, so filter and servlet parameters cannot
		// be told apart by tag alone.
		int i = 0;
		Enumeration enume = config.getInitParameterNames();
		while(enume.hasMoreElements()) {

			String name = (String)enume.nextElement();
			String value = config.getInitParameter(name).toString();
			String data = name + " = " + value;
			logger.debug("<configInitParameter[" + i + "]>: " + data);

			i++;
		}

	}


	/**
	 * ServletContext InitParameter - Debug
	 * 
	 * @param	ServletContext context
	 */
	public static void contextInitParameters(ServletContext context)
	{
		if (context == null) return;


		int i = 0;
		Enumeration enume = context.getInitParameterNames();
		while(enume.hasMoreElements()) {

			String name = (String)enume.nextElement();
			String value = context.getInitParameter(name).toString();
			String data = name + " = " + value;
			logger.debug("<ContextInitParameter[" + i + "]>: " + data);

			i++;
		}

	}


	/**
	 * ServletContext Attribute - Debug
	 * 
	 * @param	ServletContext context
	 */
	public static void contextAttributes(ServletContext context)
	{
		if (context == null) return;


		int i = 0;
		Enumeration enume = context.getAttributeNames();
		while(enume.hasMoreElements()) {

			String name = (String)enume.nextElement();
			// Attribute values can be any object; toString gives the form that is logged.
			String value = context.getAttribute(name).toString();
			String data = name + " = " + value;
			logger.debug("<ContextAttribute[" + i + "]>: " + data);

			i++;
		}

	}


	/**
	 * HttpSession Attribute - Debug
	 * 
	 * @param	HttpServletRequest req
	 */
	public static void sessionAttributes(HttpServletRequest req)
	{
		// Session contents are logged only when DevelopmentDebugFlag.DEBUG is true; otherwise the
		// method returns without touching the request.
		if (DevelopmentDebugFlag.DEBUG) {

			if (req == null) 
				return;

			// Passing false keeps this debug call from creating a session as a side effect; with
			// no session, nothing is logged.
			HttpSession session = req.getSession(false);
			if (session == null) return;


			int i = 0;
			Enumeration enume = session.getAttributeNames();
			while(enume.hasMoreElements()) {

				String name = (String)enume.nextElement();
				String value = session.getAttribute(name).toString();
				String data = name + " = " + value;
				logger.debug("<SessionAttribute[" + i + "]>: " + data);

				i++;
			}

		}
	}


	/**
	 * HttpServletRequest Attribute - Debug
	 * 
	 * @param	HttpServletRequest req
	 */
	public static void reqAttributes(HttpServletRequest req)
	{
		if (req == null) return;

		int i = 0;
		Enumeration enume = req.getAttributeNames();
		while(enume.hasMoreElements()) {

			String name = (String)enume.nextElement();
			String value = req.getAttribute(name).toString();
			String data = name + " = " + value;
			logger.debug("<ReqAttribute[" + i + "]>: " + data);

			i++;
		}
	}


	/**
	 * HttpServletRequest HTTP - Debug
	 * 
	 * @param	HttpServletRequest req
	 */
	public static void reqHTTP(HttpServletRequest req)
	{
		if (req == null) return;

		// Logs the method, URI and protocol on three lines with fixed tags and no index.
		logger.debug("<ReqMethod>  : " + req.getMethod());
		logger.debug("<ReqURI>     : " + req.getRequestURI());
		logger.debug("<ReqProtocol>: " + req.getProtocol());
	}
	

	/**
	 * HTTP Request Header - Debug
	 * 
	 * @param	HttpServletRequest req
	 */
	public static void reqHeaders(HttpServletRequest req)
	{
		if (req == null) return;

		int i = 0;
		// One buffer serves all headers; it is emptied before each header name so that values from
		// the previous header do not carry over.
		StringBuffer sb = new StringBuffer(64);
		Enumeration enume = req.getHeaderNames();
		while(enume.hasMoreElements()) {

			String name = (String)enume.nextElement();

			sb.delete(0, sb.length());
			Enumeration heads = req.getHeaders(name);
        		while (heads.hasMoreElements()) {
				if (sb.length() > 0) sb.append(',');
	    			sb.append((String)heads.nextElement());
			}
			String value = sb.toString();
			String data = name + ": " + value;
			logger.debug("<ReqHeader[" + i + "]>: " + data);

			i++;
		}

	}


	/**
	 * HTTP Request Parameter - Debug
	 * 
	 * @param	HttpServletRequest req
	 */
	public static void reqParameters(HttpServletRequest req)
	{
		if (req == null) return;


		// Reading the parameters of a POST makes the container parse a form body, after which
		// later code could not read that body itself, so POST requests log only a notice.
		if (req.getMethod().equals("POST")) {
			logger.debug("<ReqParameter is Post most not Read>");
			return;
		}

		if (DevelopmentDebugFlag.DEBUG) {

			int i = 0;
			Enumeration enume = req.getParameterNames();
			while(enume.hasMoreElements()) {

				String name = (String)enume.nextElement();
				// getParameter returns only the first value of a multi-valued name, so a query
				// a=1&a=2 logs as a=1.
				String value = req.getParameter(name);
				String data = name + "=" + value;
				logger.debug("<ReqParameter[" + i + "]>: " + data);

				i++;
			}

		}

	}


}
