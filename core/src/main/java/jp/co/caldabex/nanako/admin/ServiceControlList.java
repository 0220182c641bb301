/*
 * Shows the service control entries of one SCL group. It loads ServiceControlInfo and the group's
 * SCL_NAME for the SCL_GROUP parameter, stores them in request attributes and forwards to the list
 * page. It then writes an operation log with fixed action and status codes.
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

public class ServiceControlList extends CommonController {
  static Logger logger = Logger.getLogger(ServiceControlList.class.getName());

  public ServiceControlList() throws Exception {
    super("ServiceControlList");
  }

  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + ":Start!");

    // Both codes are fixed: any failure throws before the log call, so an operation log is written
    // only after a successful forward.
    String strForLogAction = "OA1701";
    String strForLogStatus = "OS0103";

    HttpSession session = req.getSession(false);
    LoginUser login = (LoginUser) session.getAttribute("LOGIN");

    String strScl_Group = (String) urlParameters.get("SCL_GROUP");
    logger.debug("scl_group------>>>" + strScl_Group);

    ServiceControlInfo service_ctl_info = null;
    ServiceGroup service_group = null;
    String strScl_Name = null;

    try {
      // The max-registration value is read here only for the debug line; the page gets it through
      // the SERVICE_CONTROL_INFO object.
      service_ctl_info = new ServiceControlInfo(strScl_Group, "dummy");
      logger.debug("SERVICE_CONTROL_INFO.size():" + service_ctl_info.size());
      // A SQLException from loading or from these calls becomes RDB022, and any other exception
      // becomes SYS020.
      logger.debug("SERVICE_CONTROL_MAX_SIZE:" + service_ctl_info.getIsbMaxRegist());
    } catch (SQLException ex) {
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    try {
      // Only the first row's SCL_NAME is used; if the group has no row, the attribute is null.
      service_group = new ServiceGroup(strScl_Group, "dummy");
      logger.debug("SERVICE_GROUP.size():" + service_group.size());

      if (service_group.size() != 0) {
        service_group.first();
        strScl_Name = service_group.getStringForHtml("SCL_NAME");
      }
    } catch (SQLException ex) {
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    // The page receives the loaded entries, the group value exactly as given and its display name.
    req.setAttribute("SERVICE_CONTROL_INFO", service_ctl_info);
    req.setAttribute("SCL_GROUP", strScl_Group);
    req.setAttribute("SCL_NAME", strScl_Name);

    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_CONTROL_LIST")).forward(req, res);

    // The logs use the login from getOrgLoginID and its group ID, taken from the session's LOGIN
    // object; the targetID is the group value alone.
    logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID());

    // ログ登録
    LogManager.writeOperationLog(
      2,                                                    // logVersion,
      new Timestamp(System.currentTimeMillis()),            // logTimestamp
      "web",                                                // deviceID
      login.getOrgLoginID(),                                // executorID_login_id
      login.getGroupID(),                                   // executorID_user_group_id
      req.getRemoteAddr(),                                  // executorID_address_from
      strForLogAction,                                      // actionID
      strForLogStatus,                                      // resultStatus
      strScl_Group                                          // targetID
    );
  }
}
