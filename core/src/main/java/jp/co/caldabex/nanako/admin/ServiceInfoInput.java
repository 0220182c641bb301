/*
 * Prepares the service input form. For an "update" operation it loads the existing service
 * identified by SERVICE_NO; for any other operation the service data stays null. The operation,
 * service number and loaded data are passed to the input JSP as request attributes. After the
 * forward returns, the caller's address, login ID and service number are logged. Load failures
 * abort the request with RDB022 for SQL errors and SYS020 for anything else.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.ServiceInfo;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>Title:ServiceInfoInput</p>
 */
public class ServiceInfoInput extends CommonController {

	// Logger
	static Logger logger = Logger.getLogger(ServiceInfoInput.class.getName());

	public ServiceInfoInput() throws Exception {
		super("ServiceInfoInput");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		//http session
		HttpSession session = req.getSession(false);

		//ログインユーザ
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		//操作
		String strOperation;
		//サービス番号
		String strService_No;

		strOperation = (String) urlParameters.get("OPERATION");
		strService_No = (String) urlParameters.get("SERVICE_NO");
		ServiceInfo service_info = null;
		// Only an update needs existing data; otherwise the JSP receives a null SERVICE_INFO and
		// the posted number is passed through unchanged.
		if (strOperation.equals("update")) {
			try {
				// SELECT the service_info data from the service_info table
				service_info = new ServiceInfo(strService_No, "dummy");
				logger.debug("SERVICE_NO:" + strService_No);
			} catch(SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}
		}
		req.setAttribute("SERVICE_INFO", service_info);
		// Echoed back so the JSP sees the same operation and service number that were requested.
		req.setAttribute("SERVICE_NO", strService_No);
		req.setAttribute("OPERATION", strOperation);
		// Get ServletContext
		ServletContext sc = config.getServletContext();
		// Do dispatch
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_INFO_INPUT")).forward(req, res);

		// Written only after forward returns, so an exception during rendering skips it.
		logger.info(
			req.getRemoteAddr() + "," +
			login.getLoginID() + "," +
			strService_No
		);
	}
}
