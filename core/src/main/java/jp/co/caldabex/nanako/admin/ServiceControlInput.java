/*
 * Prepares the input form for adding or editing one service control row. It chooses "insert" or
 * "update" from the SERVICE_NO and HOST_NAME parameters, loads the full ServiceInfo list and the
 * display name of the SCL group, and places them with the incoming values in request attributes.
 * It then forwards to the input page, which receives the chosen OPERATION.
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
import jp.co.caldabex.nanako.admin.bean.ServiceInfo;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class ServiceControlInput extends CommonController {
  /**
   * A static logger, shared by every instance of this controller.
   */
  static Logger logger = Logger.getLogger(ServiceControlInput.class.getName());

  public ServiceControlInput() throws Exception {
    super("ServiceControlInput");
  }

  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + ":Start!");

    HttpSession session = req.getSession(false);
    LoginUser login = (LoginUser) session.getAttribute("LOGIN");

    String strScl_Group = (String) urlParameters.get("SCL_GROUP");
    String strService_No = (String) urlParameters.get("SERVICE_NO");
    String strHost_Name = (String) urlParameters.get("HOST_NAME");

    String strOperation = null;
    // SERVICE_NOとHOST_NAMEが空文字ならOpreationはinsert、それ以外はupdate
    if ((strService_No.equals("")) && (strHost_Name.equals(""))) {
      strOperation = "insert";
    } else {
      strOperation = "update";
    } 
    ServiceInfo service_info = null;
    ServiceGroup service_group = null;
    String strScl_Name = null;

    // A database failure while loading service info becomes RDB022, and any other failure becomes
    // SYS020; the request then goes no further.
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

    try {
      // Only the first row's SCL_NAME is used. If the group has no row, strScl_Name stays null and
      // is still set as the SCL_NAME attribute.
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

    req.setAttribute("SCL_GROUP", strScl_Group);
    req.setAttribute("SERVICE_NO", strService_No);
    req.setAttribute("HOST_NAME", strHost_Name);
    req.setAttribute("SCL_NAME", strScl_Name);
    req.setAttribute("SERVICE_INFO", service_info);
    req.setAttribute("OPERATION", strOperation);

    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_CONTROL_INPUT")).forward(req, res);

    // The access is logged only after the forward returns, so a failed load or forward leaves no
    // info line.
    logger.info(req.getRemoteAddr() + "," + login.getLoginID());
  }
}
