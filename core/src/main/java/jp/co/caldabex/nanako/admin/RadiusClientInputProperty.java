/*
 * Prepares the property form for the VPN settings of an existing client. It requires CLIENT_ID,
 * loads the client, and makes sure a group list is cached in the servlet context. It then reads
 * the client's VPN_ID and looks up VPN info for that client and VPN; an empty result selects
 * insert mode, otherwise update mode with the VPN info attached. It also loads the VPN list for
 * that VPN ID and the client-use groups, then forwards everything to the property JSP. A missing
 * or empty CLIENT_ID gives SYS019, and load failures become RDB022 or SYS020.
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

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.ClientUseGroup;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.admin.bean.VpnInfo;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class RadiusClientInputProperty extends CommonController {

  /** ロガーを生成する */
  private static Logger logger = Logger.getLogger(RadiusClientInputProperty.class
      .getName());

  /**
   * コンストラクタ
   * 
   * @throws Exception
   */
  public RadiusClientInputProperty() throws Exception {
    super("RadiusClientInputProperty");
  }

  @Override
  @SuppressWarnings("unchecked")
  public void processRequest(Hashtable params, HttpServletRequest request,
      HttpServletResponse response, ServletConfig config)
        throws ServletException, IOException, SQLException, CommonException,
        Exception {
    super.processRequest(params, request, response, config);
    logger.debug(this.getClass().toString() + ":Start!");

    request.getSession(false);

    String client_id = (String) urlParameters.get("CLIENT_ID");
    logger.debug("client_id=" + client_id);
    if (client_id != null && !client_id.equals("")) {
      RadiusClient radiusclient = null;
      try {
        // A non-numeric CLIENT_ID fails inside this try and is wrapped as SYS020.
        radiusclient = new RadiusClient(Integer.parseInt(client_id));
      } catch (SQLException se) {
        logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
        se.printStackTrace();
        throw new CommonException("RDB022", se);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS020", ex);
      }
      // The group list is held application-wide under "GROUP". Only the first request that finds
      // it absent runs the query and stores the result, so later requests reuse that same object.
      Group groupmaster = (Group) (config.getServletContext()
          .getAttribute("GROUP"));
      if (groupmaster == null) {
        try {
          // The query keeps groups that are not deleted and whose GROUP_ID is at least '100',
          // compared as text. The sort key is blank for group '100', so that group sorts ahead of
          // all others, which follow in name order.
          String sqlGroup = "select "
              + "GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,MAX_USER,REALM,"
              + "CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END "
              + "AS SORT_GROUP_NAME from groupmaster where DELETE_FLAG!='1' and "
              + "GROUP_ID >= '100' order by SORT_GROUP_NAME;";
          groupmaster = new Group(sqlGroup);
          logger.debug("groupmaster.size()=" + groupmaster.size());
          config.getServletContext().setAttribute("GROUP", groupmaster);
        } catch (SQLException se) {
          logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
          se.printStackTrace();
          throw new CommonException("RDB022", se);
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new CommonException("SYS020", ex);
        }
      }
      // The cursor must be on the first row before VPN_ID is read; this step is outside any try,
      // so failures here are not wrapped.
      radiusclient.first();
      String vpn_id = radiusclient.getString("VPN_ID");
      logger.debug("vpn_id=" + vpn_id);
      VpnInfo vpninfo = null;
      try {
        // Both IDs are parsed inside the try, so a null or non-numeric VPN_ID ends as SYS020.
        vpninfo = new VpnInfo(Integer.parseInt(client_id), Integer
            .parseInt(vpn_id));
        logger.debug("vpninfo.size()=" + vpninfo.size());
      } catch (SQLException se) {
        logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
        se.printStackTrace();
        throw new CommonException("RDB022", se);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS020", ex);
      }
      String operation = "";
      // The row count picks the mode: 0 rows give "insert" with no VPN_INFO attribute, and 1 or
      // more rows give "update" with the rows attached for the form.
      if (vpninfo.size() == 0) {
        operation = "insert";
      } else {
        operation = "update";
        request.setAttribute("VPN_INFO", vpninfo);
      }
      logger.debug("operation=" + operation);
      VpnList vpnlist = null;
      try {
        // This list is looked up by the client's own VPN_ID, unlike the no-argument list used by
        // the client input form.
        vpnlist = new VpnList(Integer.parseInt(vpn_id));
      } catch (SQLException se) {
        logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
        se.printStackTrace();
        throw new CommonException("RDB022", se);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS020", ex);
      }
      ClientUseGroup clientusegroup = null;
      try {
        clientusegroup = new ClientUseGroup();
        logger.debug("clientusegroup.size()=" + clientusegroup.size());
      } catch (SQLException se) {
        logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
        se.printStackTrace();
        throw new CommonException("RDB022", se);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS020", ex);
      }
      // The ID is passed on as the original request string, not the parsed number.
      request.setAttribute("CLIENT_ID", client_id);
      request.setAttribute("RADIUS_CLIENT", radiusclient);
      request.setAttribute("OPERATION", operation);
      request.setAttribute("CLIENT_USE_GROUP", clientusegroup);
      request.setAttribute("VPN_LIST", vpnlist);
      ServletContext sc = config.getServletContext();
      sc.getRequestDispatcher("/"
          + Utilities.getJSPName("JSP.RADIUS_CLIENT_INPUT_PROPERTY")).forward(
          request, response);
    } else {
      logger.error("client_idError!!");
      throw new CommonException("SYS019");
    }
  }
}
