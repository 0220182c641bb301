/*
 * Serves the service information list screen. It loads a ServiceInfo bean, stores it in the
 * request as SERVICE_INFO and forwards to the JSP named by the JSP.SERVICE_INFO_LIST property. The
 * logged-in user from the session attribute LOGIN is used only afterwards, for an info log line
 * and an operation log entry.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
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
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * サービス情報一覧画面
 * Controller
 */
public class ServiceInfoList extends CommonController {

	static Logger logger = Logger.getLogger(ServiceInfoList.class.getName());

	public ServiceInfoList() throws Exception {
		super("ServiceInfoList");
	}

	@Override
	public void processRequest(
		Hashtable hParameters,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		super.processRequest(hParameters, req, res, config);

		logger.debug(this.getClass().toString() + ":Start!");
		// Action and status codes passed to the operation log written at the end of the request.
		String strForLogAction = "OA1601";
		String strForLogStatus = "OS0103";

		// getSession(false) returns an existing session without creating one, and its LOGIN
		// attribute is expected to hold the user.
		HttpSession session = req.getSession(false);

		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		ServiceInfo service_info = null;
		try {
			service_info = new ServiceInfo();
			logger.debug("SERVICE_INFO.size():" + service_info.size());
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
  			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		req.setAttribute("SERVICE_INFO", service_info);

		// サービス情報リストページを表示
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_INFO_LIST")).forward(req, res);

		// Runs only after the forward returns, so nothing is logged when loading or forwarding
		// throws.
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID());
	    LogManager.writeOperationLog(
	    	2,
	    	new Timestamp(System.currentTimeMillis()),
	    	"web",
	    	login.getOrgLoginID(),
	    	login.getGroupID(),
			req.getRemoteAddr(),
			strForLogAction,
			strForLogStatus,
	    	""
		);
	}
}
