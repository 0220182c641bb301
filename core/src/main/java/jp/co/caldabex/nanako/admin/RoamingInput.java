/*
 * Builds the roaming settings input page. It loads the Roaming bean, reuses the AccessLevel and
 * ServiceGroup beans kept in the servlet context (creating them on first use), and loads SetupInfo
 * and the first RoamingAccess row. From the allowed separator characters it builds an HTML option
 * list with the current separator marked selected, and picks a restart notice from the GSB/ISB
 * session flags. Everything goes into request attributes before forwarding to the JSP. Each bean
 * creation wraps SQL failures as CommonException "RDB022" and any other failure as "SYS020".
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Roaming;
import jp.co.caldabex.nanako.admin.bean.RoamingAccess;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class RoamingInput extends CommonController

{
  static Logger logger=Logger.getLogger(RoamingInput.class.getName());
  /**
   * Loaded once for the class with the admin locale; only the restart-notice keys are read from
   * it.
   */
  static ResourceBundle rbSS=ResourceBundle.getBundle("systemSetting", Utilities.getAdminLocale());

  public RoamingInput()

  throws Exception{
    super("RoamingInput");
  }

  public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res,ServletConfig config)

  throws ServletException, IOException, SQLException, CommonException, Exception{

    super.processRequest(params,req,res,config);
    logger.debug(this.getClass().toString()+":Start!");

    // Expects an existing session holding LOGIN, GSB_SERVER, ISB_SERVER and ROAMING_SEPARETOR;
    // login is used only for the closing info log.
    HttpSession session = req.getSession(false);
    LoginUser login=(LoginUser)session.getAttribute("LOGIN");

    Roaming roam = null;
    try{
      roam = new Roaming();
    }catch(SQLException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022",ex);
    }catch(Exception ex){
      ex.printStackTrace();
      throw new CommonException("SYS020",ex);
    }

    // These two beans live in the servlet context, so they are built by the first request that
    // finds them missing and then shared by every later request.
    AccessLevel access_level = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
    ServiceGroup service_group = (ServiceGroup)config.getServletContext().getAttribute("SERVICE_GROUP");
    try{
       if(access_level==null){
         access_level = new AccessLevel();
         config.getServletContext().setAttribute("ACCESS_LEVEL",access_level);
       }

       if(service_group==null){
         service_group = new ServiceGroup();
         config.getServletContext().setAttribute("SERVICE_GROUP",service_group);
       }

    }catch(SQLException ex){
       logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
       ex.printStackTrace();
       throw new CommonException("RDB022",ex);
    }catch(Exception ex){
       ex.printStackTrace();
       throw new CommonException("SYS020",ex);
    }

    SetupInfo setup_info = null;

    try{
      setup_info = new SetupInfo();
      logger.debug("SETUP_INFO.size():"+setup_info.size());
    }catch(SQLException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022",ex);
    }catch(Exception ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage());
      ex.printStackTrace();
      throw new CommonException("SYS020",ex);
    }

    RoamingAccess ra=null;
    try{
      ra = new RoamingAccess();
      // Moves to the first row so that the getString call below reads its ROAMING_SEPARATOR
      // column.
      ra.first();
    }catch(SQLException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022",ex);
    }catch(Exception ex){
      ex.printStackTrace();
      throw new CommonException("SYS020",ex);
    }

    StringBuffer sbOption = new StringBuffer();
    String strCurrentRS = ra.getString("ROAMING_SEPARATOR");			// current ROAMING_SEPARATOR
    byte[] currentRSBytes = strCurrentRS.getBytes();
    // Only the first byte of the default-charset encoding is kept, so separators are handled as
    // single-byte characters.
    char  currentRS = (char)currentRSBytes[0];

    String strRoamingSeparetor = (String)session.getAttribute("ROAMING_SEPARETOR");	// Separators where you can use
    byte[] RoamingSeparetorBytes = strRoamingSeparetor.getBytes();
    int iLen = RoamingSeparetorBytes.length;
    // Each byte of the allowed-separator string becomes one option, with the same escaped
    // character as value and text. For example, "@%" with current separator "%" yields two
    // options, and only "%" is selected.
    for (int i=0; i < iLen; i++) {
      String str = Utilities.HTMLEscape(String.valueOf((char)RoamingSeparetorBytes[i]));
      sbOption.append("<option value=\"");
      sbOption.append(str);
      sbOption.append("\"");
      if (RoamingSeparetorBytes[i] == currentRSBytes[0]) {
        sbOption.append(" selected");
      }
      sbOption.append(">");
      sbOption.append(str);
      sbOption.append("</option>\n");
    }

    BeanBoolean gsb_server =(BeanBoolean)session.getAttribute("GSB_SERVER");
    BeanBoolean isb_server =(BeanBoolean)session.getAttribute("ISB_SERVER");
    String reboot_msg;

    // Both flags set selects the combined notice, one flag selects that server's notice, and
    // neither gives an empty string, so the JSP can always print REBOOT_MSG.
    if(gsb_server.bln && isb_server.bln){
      reboot_msg = rbSS.getString("im.gsbisbRestart");
    }else if(gsb_server.bln){
      reboot_msg = rbSS.getString("im.gsbRestart");
    }else if(isb_server.bln){
      reboot_msg = rbSS.getString("im.isbRestart");
    }else{
      reboot_msg = "";
    }

    req.setAttribute("ROAMING_ACCESS",ra);
    req.setAttribute("ROAM", roam);
    req.setAttribute("SEPARETOR_OPTION",new String(sbOption));
    req.setAttribute("SETUP_INFO",setup_info);
    req.setAttribute("REBOOT_MSG",reboot_msg);
    ServletContext sc = config.getServletContext();
    // The page is forwarded before the info log line, so the access is logged only after rendering
    // returns without an exception.
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.RoamingInput")).forward(req, res);

    logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

    return;
  }
}
