/*
 * Shows the list of panel designs. After the common controller processing, it loads the designs
 * through the static accessor Customize.get, stores them on the request as PANEL_CUSTOMIZE_LIST,
 * forwards to the list JSP and then logs the client address, user and group.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.Customize;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class PanelCustomizeList extends CommonController{

    static Logger logger = Logger.getLogger(PanelCustomizeList.class.getName());

    String strForLogAction = "OA2702";        // ログ用アクション
    String strForLogStatus = ""; 				// ログ用ステータス

    /**
     * Registers this controller under the name "PanelCustomizeList".
     */
    public PanelCustomizeList() throws Exception {
        super("PanelCustomizeList");
    }

    public void processRequest(final Hashtable params, final HttpServletRequest req,
            final HttpServletResponse res, final ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
        // 基本クラス処理
        super.processRequest(params, req, res, config);

        // デバッグログ（開始）
        logger.debug(getClass().toString() + ":Start!");

        //リクエストスコープ以外の使用変数
        req.getSession(false);
        mLoginUserEntity.getLoginID();
        int executor_group_id = mLoginUserEntity.getGroupID();
        mLoginUserEntity.getUserID();
        String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();

        // ロジック処理

        ArrayList panelCustomizeList = Customize.get();

        // setAttributeする

        req.setAttribute("PANEL_CUSTOMIZE_LIST", panelCustomizeList);

        ServletContext sc = config.getServletContext();
        // The attribute must be set before this call, because the dispatcher renders the JSP
        // during the forward.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PANEL_CUSTOMIZE_LIST")).forward(req, res);
        // The info log is written only after the forward returns, so a failed forward leaves no
        // entry.
        logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id + "," + executor_group_id + "," + "list");

    }
}
