package jp.co.caldabex.framework.servlet;

import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.RequestHandler;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Cp932;
import jp.co.caldabex.util.MultipartForm;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * Front controller: reads the HANDLER parameter, builds that handler class and passes it the
 * collected parameters; any failure forwards to an error JSP.
 */
public class RequestHandleServlet extends HttpServlet {
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(RequestHandleServlet.class.getName());

	protected ServletContext sc;

	/**
	 * Default constructor. This classes can extend to use for customisation.
	 */
	public RequestHandleServlet() {}

	/**
	 * Called when the servlet is destroyed.
	 */
	public void destroy() {
		super.destroy();
		logger.debug("Destroy Servlet");
	}

	/**
	 * Forwards to the JSP configured for jspName.
	 */
	public void displayErrorMessage(HttpServletRequest req,
			HttpServletResponse res, String messageCode, String jspName)
			throws ServletException, java.io.IOException, CommonException {
		displayErrorMessage(req, res, messageCode, jspName, null, null, null);
	}

	/**
	 * Forwards to the JSP configured for jspName.
	 */
	public void displayErrorMessage(HttpServletRequest req,
			HttpServletResponse res, String messageCode, String jspName,
			String SQLMessage) throws ServletException, java.io.IOException,
			CommonException {
		displayErrorMessage(req, res, messageCode, jspName, SQLMessage, null,
				null);
	}

	/**
	 * Forwards to the JSP configured for jspName; the message arguments are
	 * not used.
	 */
	public void displayErrorMessage(HttpServletRequest req,
			HttpServletResponse res, String messageCode, String jspName,
			String SQLMessage, String applName, String applDate)
			throws ServletException, java.io.IOException, CommonException {
		// Only jspName is used; the message code and other arguments have no effect here.
		sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(req, res);
	}

	/**
	 * Stores the exception as request attribute "EXP" and forwards to the JSP
	 * configured for jspName.
	 */
	public void displayErrorMessage(HttpServletRequest req,
			HttpServletResponse res, CommonException comex, String jspName)
			throws ServletException, java.io.IOException, CommonException {
		// The error JSP reads the exception from attribute "EXP".
		req.setAttribute("EXP", comex);
		sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(req, res);
	}

	/**
	 * Stores the exception as request attribute "EXP" and forwards to the JSP
	 * configured for jspName.
	 */
	public void displayErrorMessage(HttpServletRequest req,
			HttpServletResponse res, ValidationException validex, String jspName)
			throws ServletException, java.io.IOException, CommonException {
		req.setAttribute("EXP", validex);
		sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(req, res);
	}

	/**
	 * Called by the server (via the service method) to allow a servlet to
	 * handle a GET request.
	 * 
	 * @param req
	 *            contains the request information.
	 * @param res
	 *            contains methods for sending information to the browser
	 *            client.
	 * 
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, java.io.IOException {
		Hashtable params;
		String handlerName;
		RequestHandler handler = null;
		HttpSession session;

		// Parameters are read before the session, so a multipart body is consumed here first.
		params = getParameters(req);
		handlerName = (String) params.get("HANDLER");

		session = req.getSession(true);
		// getSession(true) creates a session when none exists, so this branch is reached only if
		// the container returns null.
		if (session == null) {
			try {
				logger.error(req.getRemoteAddr() + "," + "SYS001" + ","
						+ Utilities.getMsg("SYS001"));

				displayErrorMessage(req, res, new CommonException("SYS001"),
						"JSP.ERROR");
			} catch (CommonException ex) {
				// A CommonException here means the message or JSP lookup failed, and since the
				// forward happens after the log call, the user may get no page.
				System.err.println("Can not output log-file.");
			}
			return;
		}

		if (handlerName == null) {
			try {
				logger.error("SYS003");
				displayErrorMessage(req, res, new CommonException("SYS003"),
						"JSP.ERROR");
			} catch (CommonException ex) {
				System.err.println("Can not output log-file.");
			}
			return;
		} else {
			logger.debug("POST.HANDLER=" + handlerName);
		}

		try {
			// Each request gets a new handler instance, so handlers may keep per-request state in
			// fields.
			handler = getRequestHandler(handlerName);
		} catch (CommonException ex) {
			try {
				String exceptionMessage = new String();
				if (ex.getOriginalException() != null) {
					exceptionMessage = ex.getOriginalException().getMessage();
				}
				logger.info(req.getRemoteAddr() + ","
						+ ex.getErrorCode() + "," + exceptionMessage);
				displayErrorMessage(req, res, ex, "JSP.ERROR");
			} catch (CommonException comex) {
				System.err.println("Can not output log-file.");
			}
			return;
		}

		try {
			handler.processRequest(params, req, res, this.getServletConfig());
		} catch (CommonException comex) {
			String exceptionMessage = new String();
			if (comex.getOriginalException() != null) {
				exceptionMessage = comex.getOriginalException().getMessage();
			}
			try {
				logger.error(req.getRemoteAddr() + ","
						+ comex.getErrorCode() + "," + exceptionMessage);
				displayErrorMessage(req, res, comex, "JSP.ERROR");
			} catch (CommonException ex) {
				System.err.println("Can not output log-file.");
			}
			return;
		} catch (ValidationException validex) {
			String exceptionMessage = new String();
			// Moves the cursor to the start so every stored error is logged; each entry keeps the
			// last non-null original message seen.
			validex.beforeFirst();
			while (validex.next()) {
				if (validex.getOriginalException() != null) {
					exceptionMessage = validex.getOriginalException()
							.getMessage();
				}
				logger.error(req.getRemoteAddr() + ","
						+ validex.getErrorCode() + ","
						+ exceptionMessage);

			}
	logger.debug("SIZE=======>>>"+validex.getErrorSize());			
			try {
				displayErrorMessage(req, res, validex, "JSP.VALID_ERROR");
			} catch (CommonException ex) {
				System.err.println("Can not output log-file.");
			}
			return;

		} catch (Exception ex) {
			try {
				ex.printStackTrace();
				logger.error(req.getRemoteAddr() + "," + "SYS019"
						+ "," + ex.getMessage());
				displayErrorMessage(req, res, new CommonException("SYS019"),
						"JSP.ERROR");
			} catch (CommonException ex2) {
				System.err.println("Can not output log-file.");
			}
			return;
		}
	}

	/**
	 * Called by the server (via the service method) to allow a servlet to
	 * handle a POST request.
	 * 
	 * @param req
	 *            contains the request information.
	 * @param res
	 *            contains methods for sending information to the browser
	 *            client.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, java.io.IOException {
		doGet(req, res);
	}

	/**
	 * Collects the request parameters (first value of each), converted with
	 * Cp932.toJIS; multipart forms are read through MultipartForm.
	 */
	private Hashtable getParameters(HttpServletRequest req)
			throws java.io.IOException {

		// Keys map to the first value only; other values of a repeated parameter are dropped.
		Hashtable params = new Hashtable();

		String contType = req.getContentType();

		if (contType != null) {
			// Compared in lower case so a capitalised content type still selects the multipart
			// reader.
			if (req.getContentType().toLowerCase().startsWith(
					"multipart/form-data")) {

				MultipartForm mf = new MultipartForm(req);
				params = mf.getParametersMulti();
			} else {

				java.util.Enumeration e = req.getParameterNames();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String[] values = req.getParameterValues(key);
					// Re-reads the container's ISO-8859-1 decoded string with the platform default
					// charset to undo the wrong decoding, then maps it through Cp932.toJIS. This
					// depends on the container decoding as ISO-8859-1.
					String value = new String(values[0].getBytes("8859_1"));
					params.put(key, Cp932.toJIS(value));
				}
			}

		} else {

			java.util.Enumeration e = req.getParameterNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String[] values = req.getParameterValues(key);

				String value = new String(values[0].getBytes("8859_1"));

				params.put(key, Cp932.toJIS(value));
			}

		}
		return params;
	}

	/**
	 * Create a new instance of the programHandler object
	 * 
	 * @param name
	 *            the name or alias of the programHandler; the class name is
	 *            looked up with Utilities.getHandlerName() under the key
	 *            "HANDLER." + name.
	 * 
	 * @throws jp.co.caldabex.util.CommonException
	 *             , wrapped a exception if an error occurs during the creation
	 *             of the object.
	 * 
	 * @return requestHandler the programHandler object; an object of the class
	 *         returned by Utilities.getHandlerName()
	 * 
	 */
	private RequestHandler getRequestHandler(String name)
			throws CommonException {
		RequestHandler handler = null;
		String className;

		try {
			// Handler names are aliases: for example "ORDER" is resolved through the key
			// "HANDLER.ORDER".
			className = Utilities.getHandlerName("HANDLER." + name);
			handler = (RequestHandler) Class.forName(className).newInstance();
		} catch (CommonException ex) {
			// Rethrown as is, so a lookup failure keeps its own error code instead of becoming
			// SYS004.
			throw ex;
		} catch (Exception ex) {
			// Class not found, no public no-argument constructor, or a class that is not a
			// RequestHandler all map to SYS004.
			throw new CommonException("SYS004", ex);
		}

		return handler;
	}

	/**
	 * Called when the servlet is initialized. Try to register the JDBC driver
	 * for use in the application.
	 * 
	 * @param config
	 *            contains the ServletConfig that defines servlet
	 *            initialization parameters.
	 */
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		sc = getServletContext();

		String str = new String();
		try {
			// Loading the class runs the driver's static registration with DriverManager, which
			// SmxDbConnection relies on.
			str = Utilities.getApplProperty("drivers");
			Class.forName(str);
		} catch (ClassNotFoundException ex) {
			// Any failure stops the servlet from starting, so requests are never served without a
			// driver.
			throw new ServletException(
					"Driver class not found. Please check parameter DB.JDBC_DRIVE in Rproperty-file ");
		} catch (CommonException ex) {
			throw new ServletException(
					"Parameter DB.JDBC_DRIVE not found in property-file");
		} catch (Exception ex) {
			throw new ServletException("ERR- NO Driver");
		}
	}
}
