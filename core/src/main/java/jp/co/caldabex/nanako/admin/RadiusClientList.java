/*
 * Shows the RADIUS client list screen. It loads the client list and the VPN list, hands both to
 * the list JSP, and then writes an OA2901/OS0103 operation log for the view. The acting user comes
 * from the LOGIN object in the existing session.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * RADIUSクライアント一覧画面
 */

public class RadiusClientList extends CommonController {
   private static Logger logger = Logger.getLogger(RadiusClientList.class.getName());
   
   //ｺﾝｽﾄﾗｸﾀ
   public RadiusClientList() throws Exception {
      super("RadiusClientList");
   }
   
   /**
    * Loading errors stop the request before the forward: SQL errors become RDB022 and anything
    * else becomes SYS020.
    */
   public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
      super.processRequest(params,req,res,config);
      logger.debug(this.getClass().toString()+":Start!");
      String strForLogAction = "OA2901";		// ログアクション（RadiusClient一覧表示）
      String strForLogStatus = "OS0103";		// ログステータス（一覧表示・成功）
      
      
      
      // getSession(false) does not create a session, so this code relies on an existing one that
      // holds LOGIN for the final logs.
      HttpSession session = req.getSession(false);
      LoginUser    login  = (LoginUser)session.getAttribute("LOGIN");
      
      
      RadiusClient radiusclient = null;
      try{
         // No client ID is passed here, unlike the detail screen, which loads a single client by
         // ID.
         radiusclient = new RadiusClient();
      }catch(SQLException se){
         logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
         se.printStackTrace();
         throw new CommonException("RDB022",se);
   	}catch(Exception ex){
         ex.printStackTrace();
         throw new CommonException("SYS020",ex);
     }
   	
      VpnList vpnlist = null;
      try{
         vpnlist = new VpnList();
      }catch(SQLException se){
         logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
         se.printStackTrace();
         throw new CommonException("RDB022",se);
   	}catch(Exception ex){
         ex.printStackTrace();
         throw new CommonException("SYS020",ex);
     }
      
//RADIUS一覧データを画面へ渡し
      req.setAttribute("RADIU_CLIENT",radiusclient);
      // Pages reading this request must use the exact keys RADIU_CLIENT and VPN_LIST.
      req.setAttribute("VPN_LIST",vpnlist);
      ServletContext sc = config.getServletContext();
      // The JSP path is looked up under JSP.RADIUS_CLIENT_LIST.
      sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP."+"RADIUS_CLIENT_LIST")).forward(req, res);
      logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + login.getGroupID());
      // The view is logged only after the forward returns, with the session user's original login
      // ID and group and an empty supplement.
      LogManager.writeOperationLog(
            2,				// プログラム種別
            new Timestamp(System.currentTimeMillis()),	// 動作日時
            "web",							// 動作コンピュータ
            login.getOrgLoginID(),							// 動作ログインID
            login.getGroupID(),								// 動作グループID
            req.getRemoteAddr(),							// 動作クライアントIPアドレス
            strForLogAction,								// ログアクション
            strForLogStatus,								// ログステータス
            "");			// 補足情報
   }
}
