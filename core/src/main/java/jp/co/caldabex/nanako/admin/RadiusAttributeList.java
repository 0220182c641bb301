/*
 * Shows the list of attribute values for one client. It reads CLIENT_ID from the request
 * parameters and loads that client's row, the VPN list for the client's VPN_ID, and the client's
 * attribute rows. It forwards these to a JSP together with a flag that says whether another
 * attribute may still be added. SQL failures while loading are wrapped as CommonException RDB022
 * and other failures as SYS020. After the forward it writes an info log line and an operation log
 * entry.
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
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.RadiusAttribute;
import jp.co.caldabex.nanako.admin.bean.RadiusAttributeMap;
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/*******************************************************************************
 *
 * 仮想ゲートウエイ属性値リスト表示のServlet
 *
 *******************************************************************************/
public class RadiusAttributeList extends CommonController {

  /**
   *ロガーを生成する
   * 
   */
  private static Logger logger = Logger.getLogger(RadiusAttributeList.class
      .getName());

  /**
   * コンストラクタ
   * 
   * @throws Exception
   */
  public RadiusAttributeList() throws Exception {
    super("RadiusAttributeList");
  }

  /** コントローラー */
  @Override
  @SuppressWarnings("unchecked")
  public void processRequest(Hashtable params, HttpServletRequest request,
      HttpServletResponse response, ServletConfig config) throws ServletException,
      IOException, SQLException, CommonException, Exception {
    super.processRequest(params, request, response, config);
    logger.debug(this.getClass().toString() + ":Start!");
    // ログアクション
    String strForLogAction = "OA2906";
    // ログステータス
    String strForLogStatus = "OS0103";

    // Passing false means no new session is created here, so the GSB_SERVER and ISB_SERVER reads
    // further down depend on a session that already exists.
    HttpSession session = request.getSession(false);
    String clientID = (String) params.get("CLIENT_ID");
    logger.debug("Request ClientId is " + clientID);
    // This parse is outside every try block, so a missing or non-numeric CLIENT_ID raises
    // NumberFormatException directly rather than a CommonException.
    int iClientId = Integer.parseInt(clientID);
    
    /** RadiusClientクラス */
    RadiusClient rc = null;
    try {
      rc = new RadiusClient(iClientId);
    } catch (SQLException se) {
      logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
      se.printStackTrace();
      throw new CommonException("RDB022", se);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }
    
    
    VpnList vpnList = null;
    try {
      // The cursor is moved to the first row before VPN_ID is read; the VPN list is then loaded
      // for that one ID.
      rc.first();
      vpnList = new VpnList(rc.getInt("VPN_ID"));
    } catch (SQLException se) {
      logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
      se.printStackTrace();
      throw new CommonException("RDB022", se);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }
   
    /** 制限を超えていないか判定したい */
    RadiusAttribute ra = null;
    try {
      ra = new RadiusAttribute(iClientId);
    } catch (SQLException se) {
      logger.error(request.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
      se.printStackTrace();
      throw new CommonException("RDB022", se);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    // マッピング情報を取得
    BeanBoolean gsbFlag = (BeanBoolean) session.getAttribute("GSB_SERVER");
    BeanBoolean isbFlag = (BeanBoolean) session.getAttribute("ISB_SERVER");
    // The map is built from the admin locale and the boolean values of the two server flags taken
    // from the session.
    RadiusAttributeMap rm = new RadiusAttributeMap(Utilities.getAdminLocale(),
        gsbFlag.bln, isbFlag.bln);
    
    String strMaxRegistNum = Utilities.getUserProperty("RADIUS_ATTRIBUTE_MAX_REGIST");
    /** 上限に達している場合、追加ボタンを押せないようにするフラグ、Falseの
     * 場合このグループに対して属性値を作成できない。　*/
    BeanBoolean newRegist;
    // The add button is allowed only while the row count is below the configured limit; for
    // example, with a limit of 5, four rows give true and five rows give false.
    if ( ra.size() >= Integer.parseInt(strMaxRegistNum) ) {
      newRegist = new BeanBoolean(false);
    } else {
      newRegist = new BeanBoolean(true);
    }
    request.setAttribute("RADIUS_CLIENT", rc);
    request.setAttribute("VPN_LIST",vpnList);
    request.setAttribute("RADIUS_ATTRIBUTE", ra);
    request.setAttribute("ATTRIBUTE_MAP", rm);
    request.setAttribute("RADIUS_CLIENT_ID", clientID);
    request.setAttribute("REGIST", newRegist);
    // The limit is passed on as the unparsed property string, so the JSP shows the same text that
    // was compared above.
    request.setAttribute("REGIST_NUM", strMaxRegistNum);
    
    ServletContext sc = config.getServletContext();
    // The forward happens before logging, so both log writes run only after the JSP has rendered;
    // if the forward throws, no operation log is written.
    sc.getRequestDispatcher("/"
        + Utilities.getJSPName("JSP.RADIUS_ATTRIBUTE_LIST")).forward(
        request, response);

    // ログ出力
    logger.info(request.getRemoteAddr() + ","
        + login.getOrgLoginID() + login.getGroupID());
    // The operation log records action OA2906 and status OS0103 from the locals above, tagged
    // "web", with the client ID as the final value.
    LogManager.writeOperationLog(2,
        new Timestamp(System.currentTimeMillis()), "web",
        login.getOrgLoginID(), login.getGroupID(), request.getRemoteAddr(),
        strForLogAction, strForLogStatus, clientID);

    logger.debug(this.getClass().toString() + ":End!");
  }
}
