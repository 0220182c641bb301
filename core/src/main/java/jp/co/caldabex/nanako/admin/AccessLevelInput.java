/*
 * Loads the current access-level list straight from the database on every request, rather than
 * reading the servlet-context copy. It puts that list on the request as ACCESS_LEVEL and forwards
 * to the access-level input JSP. Load failures are wrapped as RDB022 for SQL errors and SYS020 for
 * others.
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
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * The "AccessLevelInput" Controller
 *
 */
public class AccessLevelInput extends CommonController {

  static Logger logger = Logger.getLogger(AccessLevelInput.class.getName());

  
  /**
   * constructor
   */
  public AccessLevelInput() throws Exception {
	  
    super("AccessLevelInput");
    
  }

  
  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
    
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + " :Start!");
    
    HttpSession session   = req.getSession(false);
    // getSession(false) creates no session, so the request must already have one with a LOGIN
    // attribute for the final log line.
    LoginUser   login     = (LoginUser)session.getAttribute("LOGIN");

    AccessLevel access_level = null;
    try 
    {
		// A fresh load means the form shows what the database holds now, even if the context copy
		// is out of date.
		access_level = new AccessLevel();
		logger.debug("ACCESS_LEVEL.size():"+access_level.size());
    }
    catch(SQLException ex) 
    {
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    } 
    catch(Exception ex) 
    {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    req.setAttribute( "ACCESS_LEVEL", access_level);
    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ACCESS_LEVEL_INPUT")).forward(req, res);
    logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
  }

}
