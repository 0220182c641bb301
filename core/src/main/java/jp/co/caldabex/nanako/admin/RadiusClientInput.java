/*
 * Prepares the add or edit form for a client. The OPERATION URL parameter must be "insert" or
 * "update", and anything else, null included, ends in CommonException SYS019. For update,
 * CLIENT_ID is required and the existing client row is loaded and attached. For both operations
 * the VPN list is loaded, and the form JSP is forwarded with the list and the operation name.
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
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class RadiusClientInput extends CommonController {

  /** ロガーを生成する */
  private static Logger logger = Logger.getLogger(RadiusClientInput.class
      .getName());

  /**
   * コンストラクタ
   * 
   * @throws Exception
   */
  public RadiusClientInput() throws Exception {
    super("RadiusClientInput");
  }

  @Override
  public void processRequest(Hashtable params, HttpServletRequest request,
      HttpServletResponse response, ServletConfig config)
        throws ServletException, IOException, SQLException, CommonException,
        Exception {
    super.processRequest(params, request, response, config);
    logger.debug(this.getClass().toString() + ":Start!");

    request.getSession(false);

    String operation = (String) urlParameters.get("OPERATION");
    logger.debug("operation=" + operation);
    // These two values are the only accepted ones; the else branch at the end handles every other
    // case.
    if (operation != null && (operation.equals("insert") || operation.equals("update"))) {

      String client_id = (String) urlParameters.get("CLIENT_ID");
      // Insert ignores CLIENT_ID entirely, while update rejects a null or empty value with SYS019
      // before any database work.
      if (operation.equals("update")) {
        logger.debug("client_id=" + client_id);
        if (client_id == null || client_id.equals(""))
          {
          logger.error("client_idError!!");
          throw new CommonException("SYS019");
        }
        request.setAttribute("CLIENT_ID", client_id);
      }
      // Because of the check just above, client_id is non-empty whenever this branch runs.
      if (operation.equals("update")) {
        RadiusClient radiusclient = null;
        try {
          // A non-numeric ID such as "abc" fails inside this try and is wrapped as SYS020 by the
          // generic catch.
          radiusclient = new RadiusClient(Integer.parseInt(client_id));
        } catch (SQLException se) {
          logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
          se.printStackTrace();
          throw new CommonException("RDB022", se);
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new CommonException("SYS020", ex);
        }
        request.setAttribute("RADIUS_CLIENT", radiusclient);
      }
      VpnList vpnlist = null;
      try {
        // The no-argument form is used for both operations, so the form gets the same list whether
        // inserting or updating.
        vpnlist = new VpnList();
      } catch (SQLException se) {
        logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
        se.printStackTrace();
        throw new CommonException("RDB022", se);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS020", ex);
      }
      request.setAttribute("VPN_LIST", vpnlist);
      request.setAttribute("OPERATION", operation);

      ServletContext sc = config.getServletContext();
      sc.getRequestDispatcher("/"
          + Utilities.getJSPName("JSP.RADIUS_CLIENT_INPUT")).forward(
          request, response);
    } else {
      logger.error("operationError!!");
      throw new CommonException("SYS019");
    }
  }
}
