/*
 * Servlet that refreshes one server-side cache, chosen by the METHOD request parameter, and
 * answers in plain text. GET and POST are handled alike: doPost dispatches through drive, then
 * writes either success or the exception text, followed by the method name, with caching disabled.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.server.manager.RadiusClientManager;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RefreshAPIServer extends HttpServlet {
	protected static Logger logger = Logger.getLogger(RefreshAPIServer.class.getName());

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest arg0, HttpServletResponse arg1) throws ServletException, IOException {
		logger.info("doGet() start");
		doPost(arg0, arg1);
		logger.info("doGet() end");
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		logger.info("doPoet() start");
		long elapsed = System.currentTimeMillis();

		// Collects timed marks that ts.out() logs at the end of the request.
		TimeStamp ts = new TimeStamp(Level.WARN, 8);
		ts.add("#### RefreshAPIServer Process Start");

		String method = req.getParameter("METHOD");
		StringBuffer msg = new StringBuffer();
		// Any failure from drive, including an unknown or missing METHOD, is caught so the client
		// still gets a response body describing it.
		try {
			drive(method);
			msg.append("success");
		} catch (Exception e) {
			logger.error(method + " refresh error!");
			msg.append(e.toString());
			e.printStackTrace();
		}
		// For example, METHOD=refreshRC that succeeds yields the body success, CRLF,
		// method=refreshRC, CRLF.
		msg.append("\r\nmethod=" + method + "\r\n");

		String data = msg.toString() + "\r\nmethod=" + method + "\r\n";
		// Content-Length is taken from these same bytes, encoded in the platform default charset,
		// so the header matches what is written.
		byte[] buff = msg.toString().getBytes();
		res.setContentType("text/plain");
		res.setContentLength(buff.length);
		setCacheControl(res);
		ServletOutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
		ts.add("#### " + method + "() ReflectAPI Process End Time[ms]");
		ts.out();
		logger.info("doPoet() end");
	}

	private void drive(String method) throws Exception {
		// Putting the constant first keeps a null method from throwing NullPointerException; null
		// falls through to NoSuchMethodException like any other unmatched name.
		if ("refreshRC".equals(method)) {
			RadiusClientManager.refresh();
		} else if ("refreshPWP".equals(method)) {
			Pwp.refreshPwp();
		} else {
			throw new NoSuchMethodException();
		}

	}

	/**
	 * Sets three headers so that HTTP/1.1 clients, HTTP/1.0 clients and proxies do not reuse the
	 * response; Expires 0 marks it as already expired.
	 */
	protected void setCacheControl(HttpServletResponse res) {
		// HTTP 1.1
		res.setHeader("Cache-Control", "no-cache");
		// HTTP 1.0
		res.setHeader("Pragma", "no-cache");
		// Proxies
		res.setDateHeader("Expires", 0);
	}

	/**
	 * Logs the request line, every header numbered from 0, and the URL, path, host and security
	 * details at debug level.
	 */
	protected void logDebug(HttpServletRequest req) {
		logger.debug("<Method>     : " + req.getMethod());
		logger.debug("<RequestURI> : " + req.getRequestURI());
		logger.debug("<Protocol>   : " + req.getProtocol());

		int i = 0;
		for (Enumeration enume = req.getHeaderNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = req.getHeader(name);
			String data = name + ": " + value;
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
		logger.debug("<Secure>     : " + req.isSecure());
	}
}
