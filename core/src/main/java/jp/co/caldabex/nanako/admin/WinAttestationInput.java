/*
 * Fetches the current Windows settings through the static accessor WindowsInfo.get() and exposes
 * them to the input JSP as WINDOWS_INFO_MODEL; only the object returned by get() reaches the page.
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
import jp.co.caldabex.nanako.admin.model.WindowsInfo;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class WinAttestationInput extends CommonController {
    static Logger logger = Logger.getLogger(WinAttestationInput.class.getName());

    public WinAttestationInput() throws Exception {
        super("WinAttestationInput");
    }

    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(getClass().toString() + ":Start!");

        // 情報取得
        WindowsInfo mWindowsInfo = new WindowsInfo();
        mWindowsInfo = jp.co.caldabex.nanako.admin.accessor.WindowsInfo.get();

        // The input JSP reads the current settings from this request attribute.
        req.setAttribute("WINDOWS_INFO_MODEL", mWindowsInfo);

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.WIN_ATTESTATION_INPUT")).forward(req, res);
    }
}
