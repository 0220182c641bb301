/*
 * Shows the list of access-control entries that are not marked deleted, sorted by a column and
 * direction taken from the request. It also loads SSO settings, the group and virtual-group
 * permits, and the shared GROUP, VGROUP and ACCESS_LEVEL lists, caching the shared lists in the
 * servlet context when absent. A flag records whether the entry count is still below the
 * GSB_MAX_REGIST property, which decides whether a new entry may be added. After forwarding to the
 * list JSP it stores the sort choice in the session and writes an operation log record.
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
import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.GrpPermit;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * The "AccessCtlList" Controller
 *
 */
public class AccessCtlList extends CommonController {
	
  static Logger logger = Logger.getLogger(AccessCtlList.class.getName());

  /**
   * constructor
   */
  public AccessCtlList() throws Exception {
    super("AccessCtlList");
  }

  
  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
    
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + ":Start!");
    
    
	// Action and status codes passed unchanged to writeOperationLog at the end.
	String strForLogAction = "OA1401";
	String strForLogStatus = "OS0103";

    HttpSession session   = req.getSession(false);
    LoginUser   login     = (LoginUser)session.getAttribute("LOGIN");
    // The sort column comes from the ACL_NO parameter and the direction from OPERATION.
    String strSortkey  = (String)urlParameters.get("ACL_NO");
    String strSorttype = (String)urlParameters.get("OPERATION");
    // Only a plain column name may be used as the sort key
    if(isNullOrEmpty(strSortkey) || !strSortkey.matches("\\w+"))  {
      // The key is pasted straight into the SQL text, so only letters, digits and underscores
      // pass. For example, "LEVEL_ID" is kept, while "ACL_NO desc" contains a space and falls back
      // to ACL_NO. A word that is not a real column still fails in the database and surfaces as
      // RDB022.
      strSortkey  = "ACL_NO";
    }
    if(isNullOrEmpty(strSorttype)) {
      strSorttype = "ASC";
    } 
    else {
      // The match is exact and case-sensitive, so "desc" in lower case becomes "ASC".
      if(strSorttype.equals("ASC") == false && strSorttype.equals("DESC") == false) {
        strSorttype = "ASC";
      }
    }

    // With key LEVEL_ID and type DESC, the query ends "where (DELETE_FLAG != '1') order by
    // LEVEL_ID DESC". Only rows not flagged deleted are counted toward the registration limit
    // below.
    StringBuffer sbQuery = new StringBuffer();
    sbQuery.append(  "select ACL_NO,ACL_NAME,VIRTUAL_PATH,REAL_PATH,LEVEL_ID,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from access_ctl")
      .append(" where (DELETE_FLAG != '1')")
      .append(" order by ")
      .append(strSortkey)
      .append(" ")
      .append(strSorttype);

    AccessControl access_Ctl = null;
    SsoControl ssoCtl = null;
    try {
      access_Ctl = new AccessControl(new String(sbQuery));
      logger.debug("ACCESS_CTL.size():"+access_Ctl.size());
      ssoCtl = new SsoControl();
      logger.debug("ssoCtl.size():"+ssoCtl.size());
    }
	  catch(SQLException ex) {
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    }
	  catch(Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    GrpPermit grpPermit = null;
    VgrpPermit vgrpPermit = null;
    try {
      // Built with their no-argument constructors, unlike the input screen, which limits the
      // permit beans to one ACL number.
      grpPermit = new GrpPermit();
      vgrpPermit = new VgrpPermit();
    }
	  catch(SQLException ex) {
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    }
	  catch(Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    // This is the same context cache that the input screen fills. Each list is built only when
    // missing, and its size is logged once at load time.
    Group   group    = (Group)config.getServletContext().getAttribute("GROUP");
    Vgroup  vgroup   = (Vgroup)config.getServletContext().getAttribute("VGROUP");
    AccessLevel access_level = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
    try {
      if ( group == null ) {
        // Excludes deleted groups and IDs below 100. The empty sort name puts group 100 first.
        group            = new Group("select "+
        		"GROUP_ID"+","+
        		"GROUP_NAME"+","+
        		"REALM"+","+
        		" CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from "+
        		"groupmaster"+
        		" where ("+"DELETE_FLAG"+"!='1') and ("+"GROUP_ID"+">="+"100"+") order by SORT_GROUP_NAME");
        config.getServletContext().setAttribute("GROUP", group);
        logger.debug("GROUP.size():"+group.size());
      }
      if ( vgroup == null ) {
        vgroup  = new Vgroup((byte) 1);
        config.getServletContext().setAttribute("VGROUP", vgroup);
        logger.debug("VGROUP.size():"+vgroup.size());
      }
      if ( access_level == null ) {
        access_level  = new AccessLevel();
        config.getServletContext().setAttribute("ACCESS_LEVEL", access_level);
        logger.debug("ACCESS_LEVEL.size():"+access_level.size());
      }
    }
    catch(SQLException ex) {
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    } 
    catch(Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    // The property is parsed outside any try block. A missing or non-numeric value throws straight
    // out of this method instead of being wrapped as RDB022/SYS020.
    String strGsbMax = Utilities.getUserProperty("GSB_MAX_REGIST");
    Boolean newRegist;
    // Example: with a limit of 50, 50 listed entries set NEW_REGIST false, while 49 set it true.
    if ( access_Ctl.size() >= Integer.parseInt(strGsbMax) ) {
      newRegist  = new Boolean(false);
    }
	  else {
      newRegist  = new Boolean(true);
    }

    req.setAttribute("ACCESS_CTL",        access_Ctl);
    req.setAttribute("SSO_CTL",           ssoCtl);
    req.setAttribute("GRP_PERMIT",        grpPermit);
    req.setAttribute("VGRP_PERMIT",       vgrpPermit);
    req.setAttribute("NEW_REGIST",        new BeanBoolean(newRegist));
    // The raw property string is passed as well, so the JSP can show the limit.
    req.setAttribute("GSB_MAX_REGIST",    strGsbMax);

    // Keep the current sort key and sort order in the session
    session.setAttribute("GSBACL_CRT_SORTKEY", strSortkey);
    session.setAttribute("GSBACL_CRT_SORTTYPE", strSorttype);
    
    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ACCESS_CTL_LIST")).forward(req, res);
    // The info log, the session update above and the operation log below all run after the
    // forward. They happen only if the forward returns without an exception.
    logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
    
    // Write log
    LogManager.writeOperationLog(2,
  		  new Timestamp(System.currentTimeMillis()),
  		  "web",
  		  login.getOrgLoginID(),
  		  login.getGroupID(), 
  		  req.getRemoteAddr(),
  		  strForLogAction,
  		  strForLogStatus,
  		  "");
  }
  
}
