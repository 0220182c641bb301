/*
 * Shows one user's details: it loads the user named by the USER_ID and GROUP_ID URL parameters,
 * that user's virtual-group memberships and privilege row, and forwards them to the
 * user-information JSP. Group, virtual group, access level and service group beans are kept as
 * servlet-context attributes and built the first time they are missing, so later requests reuse
 * them. Which buttons and sections the page shows comes from the logged-in user's own privilege
 * bitset. Failures inside the wrapped steps become CommonException with code RDB022 for
 * SQLException and SYS020 for anything else. After the forward returns, an operation log entry is
 * written.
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
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class User control
 */
public class UserInformation extends CommonController {

    static Logger logger = Logger.getLogger(UserInformation.class.getName());

    /**
     * Constructor
     */
    public UserInformation() throws Exception {
        super("UserInformation");
    }

    /**
     * Controller main process
     *
     * @param params parameters
     * @param req Servlet Request
     * @param res Servlet Response
     */
    @Override
    @SuppressWarnings("unchecked")
	public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException,SQLException,CommonException, Exception {

        // Runs the framework's common request handling before any inherited field such as
        // urlParameters or mLoginUserEntity is read below.
        super.processRequest(params,req, res, config);
        logger.debug(this.getClass().toString() + " :Start!");

        //User log
        String strForLogAction = "OA0103";
        // The action and status codes are passed unchanged to writeOperationLog at the end of the
        // method.
        String strForLogStatus = "OS0103";
        logger.debug("□□□" + super.mLoginUserEntity.getLoginID());

        //---Get parameters
        //Get User ID
        String usrID = (String)urlParameters.get("USER_ID");

        //Get Group ID
        int grID = Integer.parseInt((String)urlParameters.get("GROUP_ID"));

        //Create user bean
        User usrMdl = new User(usrID, grID);
        // The accessor's result replaces usrMdl. The instance built from only the user ID and
        // group ID serves as the lookup key.
        usrMdl = jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity, usrMdl);

        //Create virtual group belong bean
        VgrpBelong vgrpBelong = null;

        //Create user privilege bean
        jp.co.caldabex.nanako.admin.bean.Privilege privilege = null;

        // Create virtual group belong bean
        try {
        	// Memberships are looked up by the user ID plus a condition string built from the
        	// group ID; the privilege row below is looked up the same way. An SQLException is
        	// logged with the client address and SQL state before it is wrapped.
        	vgrpBelong = new VgrpBelong(usrID, jp.co.caldabex.nanako.util.Utils.makeWhereString(grID));
            logger.debug("VgrpBelong.size():" + vgrpBelong.size());
        }catch (java.sql.SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
		}catch (Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
		}

        //Create user privilege bean
        try {
        	// This is the privilege row of the user being viewed, not of the logged-in user, whose
        	// row is read separately further down.
        	privilege = new jp.co.caldabex.nanako.admin.bean.Privilege(usrID, jp.co.caldabex.nanako.util.Utils.makeWhereString(grID));
            logger.debug("PRIVILEGE.size():" + privilege.size());
        }catch (java.sql.SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        Group gr = null;
        Vgroup vGr = null;
        AccessLevel acLv = null;
        ServiceGroup svcGr = null;
        // These context attributes are shared by every request and also by UserInput, which reads
        // and fills the same four keys, so whichever controller runs first builds them.
        gr = (Group)config.getServletContext().getAttribute("GROUP");
        vGr = (Vgroup)config.getServletContext().getAttribute("VGROUP");
        acLv = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
        svcGr = (ServiceGroup)config.getServletContext().getAttribute("SERVICE_GROUP");

        try{
            if(gr == null){
                // The query drops groups whose DELETE_FLAG is '1' and group IDs below 100. It
                // sorts on SORT_GROUP_NAME, which for group 100 is a constant instead of the
                // group's name.
                gr = new Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
                config.getServletContext().setAttribute("GROUP",gr);
            }
            if(vGr == null){
                vGr = new Vgroup((byte)1);
                config.getServletContext().setAttribute("VGROUP",vGr);
            }
            if(acLv == null){
                acLv = new AccessLevel();
                config.getServletContext().setAttribute("ACCESS_LEVEL",acLv);
            }
            if(svcGr == null){
                svcGr = new ServiceGroup();
                config.getServletContext().setAttribute("SERVICE_GROUP",svcGr);
            }
        }catch (java.sql.SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        //Get login user parameters
        String loginUsrID = super.mLoginUserEntity.getUserID();
        int loginGrID = super.mLoginUserEntity.getGroupID();
        String where = jp.co.caldabex.nanako.util.Utils.makeWhereString(loginGrID);
        // This privilege lookup is outside any try block, so its exceptions reach the caller
        // unwrapped rather than as RDB022 or SYS020.
        jp.co.caldabex.nanako.admin.bean.Privilege loginPriv = new jp.co.caldabex.nanako.admin.bean.Privilege(loginUsrID, where);
        BitSet privilegeBitset = loginPriv.getBitset();

        // Maps display keys to the getValid results for the login user's bitset; the JSP receives
        // it as the DISPLAY attribute.
        Hashtable htBitset = new Hashtable();
        DisplayPrivilege dispPriv = new DisplayPrivilege();

        //User square display control
        htBitset.put("UPDATE_BTN", dispPriv.getValid("user_info.update_btn",privilegeBitset) );
        htBitset.put("DELETE_BTN", dispPriv.getValid("user_info.delete_btn",privilegeBitset) );
        htBitset.put("VGROUP_VIEW", dispPriv.getValid("user_input.vgroup",privilegeBitset) );
        if(privilege != null)
        {
            // Moves to the first row before reading columns. If any of ADMIN, AUDIT, SUB_ADMIN or
            // SUB_AUDIT is "1", both flags become false. For example, ADMIN "0" and AUDIT "1"
            // gives GSB_LEVEL false.
            privilege.first();
            String strADM = privilege.getString("ADMIN" );
            String strAUD = privilege.getString("AUDIT" );
            String strSADM = privilege.getString("SUB_ADMIN" );
            String strSAUD = privilege.getString("SUB_AUDIT" );
            if (strADM.equals("1") || strAUD.equals("1") ||strSADM.equals("1") || strSAUD.equals("1"))
            {
                // Boolean.valueOf parses its string without regard to case, so "FALSE" yields
                // false and "TRUE" yields true.
                htBitset.put("GSB_LEVEL",Boolean.valueOf("FALSE"));
                htBitset.put("ISB_GROUP",Boolean.valueOf("FALSE"));
            }
            else
            {
                htBitset.put("GSB_LEVEL",Boolean.valueOf("TRUE"));
                htBitset.put("ISB_GROUP",Boolean.valueOf("TRUE"));
            }
        }
        else
        {
            htBitset.put("GSB_LEVEL",Boolean.valueOf("TRUE"));
            htBitset.put("ISB_GROUP",Boolean.valueOf("TRUE"));
        }

        // The JSP reads these four request attributes after the forward.
        req.setAttribute("USER", usrMdl);
        req.setAttribute("VGRP_BELONG", vgrpBelong);
        req.setAttribute("PRIVILEGE",privilege);
        req.setAttribute("DISPLAY",htBitset);

        ServletContext sc = config.getServletContext();
        // The JSP path is looked up from the JSP.USER_INFO key and prefixed with "/" for the
        // context's dispatcher.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_INFO")).forward(req, res);

        // This log line and the operation log below run only after forward returns, so an
        // exception during the forward skips both. The operation log records the viewed user's ID
        // joined to the realm of its group.
        logger.info(req.getRemoteAddr() + "," + super.mLoginUserEntity.getLoginIDWithRealm() );

        //Write operation log
        jp.co.caldabex.nanako.api.LogManager.writeOperationLog(2,new java.sql.Timestamp(System.currentTimeMillis()),"web",
            super.mLoginUserEntity.getLoginIDWithRealm(), Integer.toString(super.mLoginUserEntity.getGroupID()) ,
            req.getRemoteAddr(), strForLogAction, strForLogStatus, usrID + jp.co.caldabex.nanako.util.Utils.getRealm(Integer.toString(grID)));

    }
}
