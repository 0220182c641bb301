/*
 * Shows the auto-cancel settings for attack locks. The stored settings are put on the request as
 * ALAC. The login user's privilege bits decide whether the accounting-mail button is shown, and
 * that result goes in the DISPLAY table. The request is then forwarded to the input JSP, and the
 * access line is logged only after the forward returns.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class AttackLockAutoCancellInput extends CommonController {
    private static Logger	logger = Logger.getLogger(AttackLockAutoCancellInput.class.getName());
    
    public void processRequest(	Hashtable params,
    		HttpServletRequest req, HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
        
        // The shared controller handling runs before anything else, because the inherited login
        // and mLoginUserEntity fields are read below.
        super.processRequest(params, req, res, config);
        logger.debug("AttackLockAutoCancellInput enter.");
        
        //自動解除設定を取得
        AttackLockAutoCancell mdlAlac
        						   =	jp.co.caldabex.nanako.admin.accessor.AttackLockAutoCancell.get();
        
   		//取得結果をセット
    	req.setAttribute("ALAC", mdlAlac);
    	
    	//ログインユーザー
    	String strLogin_User_ID = login.getUserID();
    	// The where string built from the login group ID is passed to Privilege together with the
    	// user ID, and that pair decides which privilege bits are loaded.
    	String strWhere = Utils.makeWhereString(login.getGroupID());
    	
		//権限
		Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();	
		
		//権限チェック。権限が無い場合は権限チェック結果を値としてセット
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();
		// ACCOUNTING_MAIL is the only key in this table, so the JSP can read just this one display
		// flag from the DISPLAY attribute.
		htBitset.put("ACCOUNTING_MAIL", display_privilege.getValid("accounting_mail_btn", privilegeBitset));
		req.setAttribute("DISPLAY", htBitset);

        ServletContext sc = config.getServletContext();
        // Every attribute has to be set before this forward, because the JSP reads them while the
        // forward runs.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ATTACKLOCK_AUTO_CANCELL_INPUT")).forward(req,res);
        
        //アクセスログ出力
        logger.info(req.getRemoteAddr() + "," + mLoginUserEntity.getLoginIDWithRealm());
        
        // The access log line above is written only when the forward returns without throwing.
        logger.debug("AttackLockAutoCancellInput exit.");
    }
    
    
}
