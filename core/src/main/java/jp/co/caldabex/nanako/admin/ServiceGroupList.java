/*
 * Lists every service group together with each group's control information and forwards both to
 * the service group list JSP. The group rows are walked once to fill a Hashtable keyed by the
 * SCL_GROUP value. They are then rewound to the first row so the JSP reads them from the start.
 * After the forward, an info line and an operation log entry are written. Any failure while
 * loading a group or its control data aborts the whole request with RDB022 or SYS020.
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
import jp.co.caldabex.nanako.admin.bean.ServiceControlInfo;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>Title:ServiceGroupList</p>
 */
public class ServiceGroupList extends CommonController {

	// Logger
	static Logger logger = Logger.getLogger(ServiceGroupList.class.getName());

	/**
	* コンストラクタ
	* @exception Exception INSTANCE化に失敗した
	*/
	public ServiceGroupList() throws Exception {
		super("ServiceGroupList");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		// Fixed codes for the operation log at the end, which is written only when the page
		// completes, since every failure path throws first.
		String strForLogAction = "OA1501";
		String strForLogStatus = "OS0103";

		//セッション変数の取得
		HttpSession session = req.getSession(false);

		//ログインユーザ
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		ServiceGroup service_group = null;

		try {
			// SELECT the service_group list data from the service_group table
			service_group = new ServiceGroup();
			logger.debug("SERVICE_GROUP.size():" + service_group.size());
		} catch(SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}

		Hashtable ctl_info = new Hashtable();

		// 各サービスグループの制御情報を取得
		if (service_group != null) {
			// Rewinds before iterating so the loop starts at the first row wherever the
			// constructor left the cursor.
			service_group.beforeFirst();
			while (service_group.next()) {
				String strScl_Group = service_group.getString("SCL_GROUP");
				logger.debug("scl_group------>>>" + strScl_Group);
				ServiceControlInfo service_ctl_info = null;

				try {
					// One ServiceControlInfo is built per group; a repeated SCL_GROUP value
					// replaces the earlier entry, because Hashtable.put keeps only the last value
					// for a key.
					service_ctl_info = new ServiceControlInfo(strScl_Group, "dummy");
					logger.debug("SERVICE_CONTROL_INFO.size():" + service_ctl_info.size());
					// Positioned on its first row before being stored, so the JSP can read it
					// without moving the cursor itself.
					service_ctl_info.first();
					ctl_info.put(strScl_Group, service_ctl_info);
				} catch(SQLException ex) {
					logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +ex.getSQLState());
					ex.printStackTrace();
					throw new CommonException("RDB022", ex);
				} catch(Exception ex) {
					ex.printStackTrace();
					throw new CommonException("SYS020", ex);
				}
			}
			// The loop leaves the cursor past the last row; this puts it back on the first row for
			// the JSP.
			service_group.first();
		}

		req.setAttribute("SERVICE_GROUP", service_group);
		req.setAttribute("CONTROL_INFO", ctl_info);

		// Get ServletContext
		ServletContext sc = config.getServletContext();
		// Do dispatch
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_GROUP_LIST")).forward(req, res);

		logger.info(
			req.getRemoteAddr() + "," +
			login.getOrgLoginID() + "," + login.getGroupID()
		);

		// Facility 2 and service "web" match the other admin pages; the information field is empty
		// because no single record is involved.
		LogManager.writeOperationLog(
			2,								// Facility
			new Timestamp(System.currentTimeMillis()),	// Time
			"web",							// Service(LogService)
			login.getOrgLoginID(),				// User
			login.getGroupID(),				// Group
			req.getRemoteAddr(),			// Remote Address
			strForLogAction,				// Log Action
			strForLogStatus,				// Process Status
			""								// Information
		);
	}
}
