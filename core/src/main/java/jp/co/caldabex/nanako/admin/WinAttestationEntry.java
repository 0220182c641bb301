/*
 * Saves five offline-related settings submitted from the Windows settings form. The values are
 * copied into a WindowsInfo model, and if the model's ValidationException holds any error it is
 * thrown as-is, so nothing is saved for invalid input. Valid settings are written through the
 * accessor WindowsInfo, built with the operator's realm-qualified login ID, group ID, remote
 * address and "web". The accessor is destroyed in finally whether or not the update succeeds, and
 * then the entry JSP is shown.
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
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class WinAttestationEntry extends CommonController {
    static Logger logger = Logger.getLogger(WinAttestationEntry.class.getName());

    public WinAttestationEntry() throws Exception {
        super("WinAttestationEntry");
    }

    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(getClass().toString() + ":Start!");

        // 操作者の所属グループIDの取得
        int executor_group_id = super.mLoginUserEntity.getGroupID();
        // 操作者のログインIDを取得(realm付き)
        String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();


        // リクエスト情報の取り出し
        String offline_enable = (String) urlParameters.get("OFFLINE_ENABLE");
        String offline_resources_limi = (String) urlParameters.get("OFFLINE_RESOURCES_LIMI");
        String offline_resources_num = (String) urlParameters.get("OFFLINE_RESOURCES_NUM");
        String offline_attack = (String) urlParameters.get("OFFLINE_ATTACK");
        String offline_attack_count = (String) urlParameters.get("OFFLINE_ATTACK_COUNT");

        logger.debug("offline_enable=" + offline_enable);
        logger.debug("offline_resources_limi=" + offline_resources_limi);
        logger.debug("offline_resources_num=" + offline_resources_num);
        logger.debug("offline_attack=" + offline_attack);
        logger.debug("offline_attack_count=" + offline_attack_count);

        WindowsInfo mWindowsInfo = new WindowsInfo();
        mWindowsInfo.setOfflineEnable(offline_enable);
        mWindowsInfo.setOfflineResourcesLimi(offline_resources_limi);
        mWindowsInfo.setOfflineResourcesNum(offline_resources_num);
        mWindowsInfo.setOfflineAttack(offline_attack);
        mWindowsInfo.setOfflineAttackCount(offline_attack_count);
        // The setters accumulate errors in the model; this check runs before any accessor is
        // created, so a rejected request touches no stored data.
        ValidationException validex = mWindowsInfo.getValidationException();
        logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
        if (validex.getErrorSize() != 0) {
            throw validex;
        }

        jp.co.caldabex.nanako.admin.accessor.WindowsInfo aWindowsInfo = null;
        try {
            // The accessor is given the operator identity, source address and channel "web"
            // alongside the settings it updates.
            aWindowsInfo = new jp.co.caldabex.nanako.admin.accessor.WindowsInfo(executor_login_id_realm, executor_group_id, req.getRemoteAddr(), "web");
            aWindowsInfo.update(mWindowsInfo);
        } finally {
            // The null check covers a constructor that throws, in which case there is nothing to
            // destroy.
            if (aWindowsInfo != null) {
                aWindowsInfo.destroy();
            }
            aWindowsInfo = null;
        }

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.WIN_ATTESTATION_ENTRY")).forward(req, res);
    }
}
