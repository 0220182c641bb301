/*
 * Logs the current user out: it reads the login ID from the session if one exists, forwards the
 * request to the index page, then invalidates the session and writes the client address and that
 * ID to the info log.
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
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 *<pre>
 *<br>ログアウト実行処理。
 *</pre>
 */
public class Logout extends CommonController {
    /**
     * <br>Log4j.
     */
    static Logger logger = Logger.getLogger(Logout.class.getName());

    /**
     * <br>この画面のmodelを読み込みます。
     * @return 無し。
     * @throws ServletException,IOException.
     */
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        logger.debug(this.getClass().toString() + ":Start!");
        HttpSession session = req.getSession(false);
        String loginid = null;
        // request.getSession(false) でセッションオブジェクトを取得できたら、loginidをセットします。
        LoginUser login = session != null ? (LoginUser) session.getAttribute("LOGIN") : null;
        // A missing session or a missing LOGIN attribute leaves login null, so the call below
        // throws and the catch records the ID as SESSION TIMEOUT instead.
        try {
            loginid = login.getOrgLoginID().toString();
        } catch (Exception ex) {
            loginid = "SESSION TIMEOUT";
        }

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.INDEX")).forward(req, res);
        // The forward has already run the index page by this point, so the session ends only after
        // that page could still use it.
        if (session != null) {
            session.invalidate();
        }
        logger.info(req.getRemoteAddr() + "," + loginid);
    }
}
