package jp.co.caldabex.framework.servlet;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles servlet exceptions and facilitates selection of the error
 * message page.
 */
public class ErrorHandleServlet extends HttpServlet {
	/** Revision number. */
	public static final String revision = "$Revision: 1.8 $";

	/** ロガー。 */
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(ErrorHandleServlet.class.getName());

	/**
	 * デバッグログを出力するかどうかのフラグ。true：出力する、false：出力しない。
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private ServletContext context;

	/**
	 * Called when the servlet is created.
	 * 
	 * @param config
	 *            contains the ServletConfig that defines servlet
	 *            initialization parameters.
	 */
	public void init(final ServletConfig config) 
			throws ServletException {
		super.init(config);
		context = config.getServletContext();
	}

	/**
	 * Called when the servlet is destroyed.
	 */
	public void destroy() {
		super.destroy();
		logger.debug("Destroy Servlet of ErrorHandleServlet");
	}

	/**
	 * Called when the servlet is initialized.
	 */
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * Called when a GET page request is received.
	 * 
	 * @param req
	 *            contains the request information.
	 * @param res
	 *            contains methods for sending information to the browser
	 *            client.
	 */
	public void doGet(final HttpServletRequest req,
			final HttpServletResponse res) throws ServletException,
			java.io.IOException {
		if (LOGGER_DEBUG) {
			Enumeration<?> enume = req.getAttributeNames();
			while (enume.hasMoreElements()) {
				logger.debug(enume.nextElement());
			}
		}
		// Logged only when an earlier stage stored the "error.stream" attribute; the cast fails if
		// the attribute holds another type.
		java.io.ByteArrayOutputStream err = (java.io.ByteArrayOutputStream) req
				.getAttribute("error.stream");
		// print error stream to log file
		if (err != null) {
			Integer status = (Integer) req
					.getAttribute("javax.servlet.error.status_code");
			// The status attribute is read unchecked; if it is missing, toString() throws.
			logger.error("error.stream is not null!! [err = " + err.toString()
					+ " ]");
			logger.error("                           [status = "
					+ status.toString() + " ]");
		}
		// Exception details are logged only with debug on; the status and message branch also
		// assumes the status code attribute is present.
		if (LOGGER_DEBUG) {
			// print exception code number and message to log file
			// try get exception
			Throwable ex = (Throwable) req
					.getAttribute("javax.servlet.error.exception");
			if (ex == null) {
				Integer status = (Integer) req
						.getAttribute("javax.servlet.error.status_code");
				String msg = (String) req
						.getAttribute("javax.servlet.error.message");
				logger.error("ServletException happened [ status="
						+ status.toString() + ", msg=" + msg + " ]");
			} else if (ex instanceof javax.servlet.ServletException) {
				ex.printStackTrace();
				logger.error( "ServletException happened [ " + ex.getMessage()
						+ " ]");
			} else if (ex instanceof java.io.IOException) {
				ex.printStackTrace();
				logger.error( "IOException happened [ " + ex.getMessage()
						+ " ]");
			} else if (ex instanceof RuntimeException) {
				ex.printStackTrace();
				logger.error( "RuntimeException happened [ " + ex.getMessage()
						+ " ]");
			} else {
				ex.printStackTrace();
				logger.error( "OtherException happened [ " + ex.getMessage()
						+ " ]");
			}
		}
		// The page comes from a request parameter, so it is accepted only after
		// isForwardablePath(); anything else falls back to the default page.
		String errorJsp = req.getParameter("PAGE");
		logger.debug("errorJsp : " + errorJsp);
		if ((errorJsp == null) || (errorJsp.length() == 0)
				|| !isForwardablePath(errorJsp)) {
			errorJsp = "/smx_exception.jsp";
		}
		context.getRequestDispatcher( errorJsp).forward(req, res);
	}

	/**
	 * Returns whether the given context-relative path may be used as an error
	 * page, i.e. it is absolute, does not leave its folder and does not point
	 * into WEB-INF or META-INF.
	 */
	private static boolean isForwardablePath(final String path) {
		// Only the part before '?' is checked; the query string stays in what is forwarded.
		int q = path.indexOf('?');
		String p = (q >= 0) ? path.substring(0, q) : path;
		// Rejects relative paths, backslashes, ';' path parameters, '%' escapes, "//" and any "/."
		// segment, so "/../" and hidden names are refused.
		if (!p.startsWith("/") || p.indexOf('\\') >= 0 || p.indexOf(';') >= 0
				|| p.indexOf('%') >= 0 || p.indexOf("//") >= 0
				|| p.indexOf("/.") >= 0) {
			return false;
		}
		// Case-insensitive, so "/web-inf/x.jsp" is refused as well.
		String upper = p.toUpperCase(java.util.Locale.ENGLISH);
		return !(upper.startsWith("/WEB-INF") || upper.startsWith("/META-INF"));
	}
}
