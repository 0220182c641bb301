/*
 * Prepares the form for editing or adding one access-control entry, using the inherited
 * urlParameters map that this controller reads after the superclass call. For OPERATION "update"
 * it loads the entry with number ACL_NO and that entry's group and virtual-group permit rows. For
 * "insert" it builds the permit beans from queries with no matching rows, so the form starts with
 * no permits. It then makes sure the shared GROUP, VGROUP and ACCESS_LEVEL lists are in the
 * servlet context and works out whether the user may see the virtual-group section. Finally it
 * puts all of this on the request and forwards to the input JSP.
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
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.GrpPermit;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * The "AccessCtlInput" Controller
 *
 */
public class AccessCtlInput extends CommonController {

  static Logger logger = Logger.getLogger(AccessCtlInput.class.getName());


  /**
   * constructor
   */
  public AccessCtlInput() throws Exception {
    super("AccessCtlInput");
  }


  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
    
    // Runs before every read of urlParameters below.
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + " :Start!");
    
    // getSession(false) does not create a session, so this method needs an existing session
    // holding a LOGIN attribute. login is dereferenced later for the privilege lookup and the
    // final log line.
    HttpSession session   = req.getSession(false);
    LoginUser   login     = (LoginUser)session.getAttribute("LOGIN");

    // The value is compared inside the try block below. A missing OPERATION therefore fails there
    // and comes out as SYS020. Any value other than "update" or "insert" leaves all three beans
    // null, and nulls are what the JSP receives.
    String strOperation   = (String)urlParameters.get("OPERATION");
    /*** 
     * If you set variable "access_ctl" as object, you can't reference when use after "try" region.
     * ***/
    AccessControl access_ctl = null;
    // ACL_NO is read for both operations and passed back to the JSP. Only "update" parses it, so a
    // non-numeric value fails there and is reported as SYS020.
    String strAcl_NO = (String)urlParameters.get("ACL_NO");
    GrpPermit grpPermit = null;
    VgrpPermit vgrpPermit = null;
    try {
      if ( strOperation.equals("update") ) {        // Edit
        access_ctl = new AccessControl(strAcl_NO,"dummy");
        logger.debug("ACL_NO:"+strAcl_NO);
        logger.debug("ACCESS_CTL.size():"+access_ctl.size());
        // The one-element array limits both permit beans to the edited entry's number. For
        // example, ACL_NO "7" becomes new int[]{7}.
        grpPermit = new GrpPermit(new int[]{ Integer.parseInt(strAcl_NO) });
        vgrpPermit = new VgrpPermit(new int[]{ Integer.parseInt(strAcl_NO) });
      } else if ( strOperation.equals("insert") ) { // New
        // Under standard SQL, "ACL_NO = null" is never true, so these queries return no rows. The
        // beans still exist for the JSP to render an empty permit list.
        grpPermit = new GrpPermit("select ACL_NO,GROUP_ID from grp_permit where ACL_NO = null;");
        vgrpPermit = new VgrpPermit("select ACL_NO,VGROUP_ID from vgrp_permit where ACL_NO = null;");
      }
      
    }
	catch(SQLException ex) {
      // Database failures are logged with client address, message and SQL state, then wrapped as
      // RDB022. Any other failure becomes SYS020.
      logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      throw new CommonException("RDB022", ex);
    } 
	catch(Exception ex) {
      ex.printStackTrace();
      throw new CommonException("SYS020", ex);
    }

    // These lists are cached application-wide in the servlet context and loaded only when absent,
    // so whichever screen runs first fills them for later requests.
    Group   group    = (Group)config.getServletContext().getAttribute("GROUP");
    Vgroup  vgroup = (Vgroup)config.getServletContext().getAttribute("VGROUP");
    AccessLevel access_level = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
    
    
    try {
      if ( group == null ) {
        // Deleted groups and GROUP_ID values below 100 are excluded. Group 100 gets an empty
        // SORT_GROUP_NAME, so it sorts ahead of every named group.
        group            = new Group("select "+
        		"GROUP_ID"+","+
        		"GROUP_NAME"+","+
        		"REALM"+","+
             	"CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from "+
             	"groupmaster"+
             	" where ("+"DELETE_FLAG"+"!='1') and ("+"GROUP_ID"+">="+"100"+")"+
             " order by SORT_GROUP_NAME");
        config.getServletContext().setAttribute("GROUP", group);
      }

      if ( vgroup == null ) {
        vgroup  = new Vgroup((byte) 1);
        config.getServletContext().setAttribute("VGROUP", vgroup);
      }

      if ( access_level == null ) {
        access_level  = new AccessLevel();
        config.getServletContext().setAttribute("ACCESS_LEVEL", access_level);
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

    // GET PRIVILEGE
	  String strWhere = Utils.makeWhereString(login.getGroupID());
	  // The user's privilege bits come from the user ID plus a where clause built from the login's
	  // group ID. getValid tests the "admin_menu.vgroup" entry against these bits to decide
	  // blnVgroupView.
	  BitSet privilegeBitset = new Privilege(login.getUserID(),strWhere).getBitset();
	  Hashtable DPtable = new Hashtable();
	  DisplayPrivilege display_privilege = new DisplayPrivilege();
	  Boolean blnVgroupView = display_privilege.getValid("admin_menu.vgroup",privilegeBitset);
	  
	  logger.debug("display_privilege:"+display_privilege.getBitset("admin_menu.vgroup"));
	  logger.debug("loginUser_privilege"+privilegeBitset);
      logger.debug("blnVgroupView:"+blnVgroupView.booleanValue());
    
    // access_ctl stays null for "insert", so the JSP receives no entry in that case.
    req.setAttribute("ACCESS_CTL",        access_ctl);
    req.setAttribute("GRP_PERMIT",        grpPermit);
    req.setAttribute("VGRP_PERMIT",       vgrpPermit);
    req.setAttribute("VGROUP_VIEW", 	new BeanBoolean(blnVgroupView));
	req.setAttribute("ACL_NO", strAcl_NO);  // A parameter to link to update or inserter
    req.setAttribute("OPERATION", strOperation);  // A parameter to link to update or inserter
    ServletContext sc = config.getServletContext();
    // The JSP path is looked up by the key "JSP.ACCESS_CTL_INPUT". The info log is written only
    // after the forward returns normally.
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ACCESS_CTL_INPUT")).forward(req, res);
    logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
  }
}
