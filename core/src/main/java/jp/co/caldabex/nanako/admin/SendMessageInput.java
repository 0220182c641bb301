/*
 * Prepares the send-message edit page. It loads a SendMessage bean for author flag 1 (login kind
 * "1") or 2 (any other kind), then turns the user's menu privilege bitset into show/hide flags for
 * four menu items and buttons. Both go into the request before forwarding to the JSP.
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
import jp.co.caldabex.nanako.admin.bean.SendMessage;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SendMessageInput extends CommonController
{
  /**
   * Log lines from this class appear under SetupInfoInput's logger name.
   */
  static Logger logger=Logger.getLogger(SetupInfoInput.class.getName());
  public SendMessageInput()

  throws Exception{
    super("SendMessageInput");
  }

  public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res,ServletConfig config)

  throws ServletException, IOException, SQLException, CommonException, Exception{

    super.processRequest(params,req,res,config);

    logger.debug(this.getClass().toString()+":Start!");

    req.getSession(false);

    SendMessage sendMessage = null;
    try{
      int iAuthorFlag;
      // login is not declared here, so it is a field inherited from CommonController.
      if (login.getKind().equals("1")) {
        iAuthorFlag = 1;
      } else {
        iAuthorFlag = 2;
      }
      sendMessage = new SendMessage(iAuthorFlag);
    }catch(SQLException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022",ex);
    }catch(Exception ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("SYS020",ex);
    }

        //メニュー権限テーブル取得
        String strLogin_User_ID = login.getUserID();
        String strWhere = Utils.makeWhereString(login.getGroupID());
        // The privilege lookup is outside the try block, so its exceptions propagate as thrown
        // instead of being wrapped in RDB022/SYS020.
        Privilege login_Privilege = new Privilege(strLogin_User_ID,strWhere);
        BitSet privilegeBitset = login_Privilege.getBitset();

        Hashtable htBitset = new Hashtable();
        DisplayPrivilege display_privilege = new DisplayPrivilege();
        // Each DISPLAY key holds getValid's result for one named menu item checked against the
        // bitset; the JSP reads these keys.
        htBitset.put("OPERATE",display_privilege.getValid("admin_menu.operate",privilegeBitset));
        htBitset.put("OPERATE_LOG",display_privilege.getValid("admin_menu.operate_log",privilegeBitset));
        htBitset.put("ATTACK_LOCK_AUTO_CANCELL",display_privilege.getValid("attack_lock_auto_cancell_btn",privilegeBitset));
        htBitset.put("ACCOUNTING_MAIL",display_privilege.getValid("accounting_mail_btn",privilegeBitset));

    req.setAttribute("sendMessage",sendMessage);
    req.setAttribute("DISPLAY",htBitset );
    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SendMessageInput")).forward(req, res);

    logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
    return;
}
}
