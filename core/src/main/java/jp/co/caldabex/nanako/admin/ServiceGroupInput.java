/*
 * Loads the service group data and forwards it to the service group input JSP. After the page
 * returns, it logs the caller's address and login ID. If building the group data fails, the
 * request is aborted with a CommonException: RDB022 for SQL errors and SYS020 for anything else.
 * The JSP is never reached in that case.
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
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>Title:ServiceGroupInput</p>
 */
public class ServiceGroupInput extends CommonController {

	// Logger
	static Logger logger = Logger.getLogger(ServiceGroupInput.class.getName());

	/**
	* コンストラクタ
	* @exception Exception INSTANCE化に失敗した
	*/
	public ServiceGroupInput() throws Exception {
		super("ServiceGroupInput");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		//セッション変数の取得
		HttpSession session = req.getSession(false);

		//ログインユーザ
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		// Stays null only if construction throws, and both catch blocks then rethrow, so
		// SERVICE_GROUP is always set to a built object.
		ServiceGroup service_group = null;

		try {
			// SELECT the service_group list data from the service_group table
			service_group = new ServiceGroup();
			logger.debug("SERVICE_GROUP.size():" + service_group.size());
		} catch(SQLException ex) {
			// SQL failures record the client address, message and SQLState before being wrapped,
			// so the log line can be tied to the request.
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}

		req.setAttribute("SERVICE_GROUP", service_group);

		// Get ServletContext
		ServletContext sc = config.getServletContext();
		// Do dispatch
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_GROUP_INPUT")).forward(req, res);

		// Runs only after forward returns, so an exception raised while rendering the JSP skips
		// this log line.
		logger.info(
			req.getRemoteAddr() + "," +
			login.getLoginID()
		);
	}
}
