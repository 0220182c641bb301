/*
 * Prepares the RADIUS attribute input form for one client. It loads the attribute (ID "0" unless
 * OPERATION is update), the client record, the VPN list for the client's VPN_ID, and an attribute
 * map built from the admin locale and the GSB_SERVER and ISB_SERVER session flags. These and the
 * delimiter property are set as request attributes before forwarding to the input JSP. A
 * SQLException from any load becomes CommonException RDB022, and any other exception becomes
 * SYS020.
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
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.RadiusAttribute;
import jp.co.caldabex.nanako.admin.bean.RadiusAttributeMap;
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Radius属性情報の初期表示
 */
public class RadiusAttributeInput
    extends CommonController {

    private static Logger logger =
        Logger.getLogger(RadiusAttributeInput.class.getName());

    /**
     * オブジェクトを返す。
     *
     */
    public RadiusAttributeInput() throws Exception {
        super("RadiusAttributeInput");
    }

    /**
     * コントロール。
     *
     * @param   params セッション情報を含むデータ。
     * @param   req    HttpServletRequest
     * @param   res    HttpServletResponse
     * @exception ServletException  サーブレット例外
     * @exception IOException       入出力例外
     * @exception SQLException      データベース例外
     * @exception CommonException   入力値妥当性例外
     * @exception Exception         その他の例外
     */
    public void processRequest(Hashtable params, HttpServletRequest req,
                               HttpServletResponse res, ServletConfig config) throws
        ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString() + ":Start!");

        HttpSession session = req.getSession(false);

        String strOperation = (String)params.get("OPERATION");
        String clientID = (String)params.get("CLIENT_ID");
        logger.debug("Request ClientId is " + clientID);
        int iClientId = Integer.parseInt(clientID);
        // "0" stays the attribute ID for insert and for any operation other than update; only
        // update reads ATTRIBUTE_ID from the request.
        String strAttributeId = "0";

        if ("insert".equals(strOperation)){

        }else if ("update".equals(strOperation)) {
            strAttributeId = (String)params.get("ATTRIBUTE_ID");
        }

        // For update, the ATTRIBUTE_ID parameter must be an integer string, and CLIENT_ID must be
        // one for every operation.
        int iAttributeId = Integer.parseInt(strAttributeId);
        RadiusAttribute ra = null;
        try {

            // Built from both IDs; for insert it receives attribute ID 0.
            ra = new RadiusAttribute(iClientId, iAttributeId);
        } catch (SQLException se) {
            logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," +
                         se.getSQLState());
            se.printStackTrace();
            throw new CommonException("RDB022", se);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020", ex);
        }
        req.setAttribute("RADIUS_ATTRIBUTE", ra);

        RadiusClient rc = null;
        VpnList vpnList;
        try {
            rc = new RadiusClient(iClientId);
            vpnList = null;
        } catch (SQLException se) {
            logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," +
                         se.getSQLState());
            se.printStackTrace();
            throw new CommonException("RDB022", se);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020", ex);
        }

        try {
            // rc is moved to its first row so that VPN_ID can be read from it to build the VPN
            // list.
            rc.first();
            vpnList = new VpnList(rc.getInt("VPN_ID"));
        } catch (SQLException se) {
            logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," +
                         se.getSQLState());
            se.printStackTrace();
            throw new CommonException("RDB022", se);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020", ex);
        }

        // Both session attributes must hold BeanBoolean values, since their bln fields are read
        // directly for the attribute map.
        BeanBoolean gsbFlag = (BeanBoolean)session.getAttribute("GSB_SERVER");
        BeanBoolean isbFlag = (BeanBoolean)session.getAttribute("ISB_SERVER");

        RadiusAttributeMap rm = new
                                RadiusAttributeMap(Utilities.getAdminLocale()
            ,
            gsbFlag.bln,isbFlag.bln);

        // The delimiter is read from the user properties and handed to the JSP as is.
        String delimiter = Utilities.getUserProperty("radiusAttributeDelimiter");

        req.setAttribute("RADIUS_CLIENT", rc);
        req.setAttribute("VPN_LIST",vpnList);
        req.setAttribute("RADIUS_CLIENT_ID",clientID);
        req.setAttribute("ATTRIBUTE_MAP",rm);
        // The ID goes out as the same string used for the lookup, so it is "0" for insert.
        req.setAttribute("RADIUS_ATTRIBUTE_ID",strAttributeId);
        req.setAttribute("DELIMITER",delimiter);
        req.setAttribute("OPERATION",strOperation);

        // 画面遷移
        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher('/' + Utilities.getJSPName("JSP.RADIUS_ATTRIBUTE_INPUT")).
            forward(req, res);

        logger.debug(getClass().toString() + ":End!");

    }
}
