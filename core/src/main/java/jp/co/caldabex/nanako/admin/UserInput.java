/*
 * Prepares the user add or edit form. The inherited strOperation value chooses the path. "insert"
 * loads the login user's template and an empty membership bean; "update" loads the user named by
 * USER_ID and GROUP_ID together with that user's memberships. Both paths then read the
 * password-policy record, reuse or build the same four servlet-context beans as UserInformation,
 * and compute display flags from the login user's privilege bitset. The results go to the
 * user-input JSP. The template is stored in the session and everything else in the request.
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
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class User control
 */
public class UserInput extends CommonController {

    static Logger logger = Logger.getLogger(UserInput.class.getName());

    /**
     * Constructor
     */
    public UserInput()  throws Exception  {
        super("UserInput");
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

        // Must run first; the method reads inherited fields such as urlParameters, strOperation
        // and mLoginUserEntity afterwards.
        super.processRequest(params,req, res, config);
        logger.debug(this.getClass().toString() + " :Start!");
        // With false, no session is created. The session is written to further down, so one must
        // already exist for this request.
        HttpSession session = req.getSession(false);
        logger.debug(this.getClass().toString() + "@@" + " :Start!");

        //Mode flag ('1' under an APE license, otherwise '0')
        String modeFlag = "0";
        if(ServerLicense.isAPE()){
            modeFlag = "1";
        }

        /** パスワードポリシー設定情報用インスタンス*/
        Pwp mPwp = null;

        //Create PWP information
        try{
            // A CommonException is rethrown as it is, so its own code is kept. Any other failure
            // is wrapped as SYS020 after the client address is logged.
            mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(0);
        } catch (CommonException comEx) {
            logger.error(req.getRemoteAddr() + "," + comEx.getMessage() );
            comEx.printStackTrace();
            throw comEx;
        } catch (Exception ex){
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() );
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        //Create user bean
        User mUser = null;

        //Create virtual group belong bean
        VgrpBelong vgrpBelong = null;

        //Create Template bean
        Template mTemplate = null;

        //Maximum number of virtual group memberships
        String strVgrpBelongMax = Utilities.getUserProperty("vgrpBelongMax");
        //Check insert or update
        if (strOperation.equals("insert")){
        	//Create Template information
            try{
            	// Insert path: mUser stays null, so the USER request attribute is null for a new
            	// user. A non-SQL failure here is reported as TMP901 rather than SYS020.
            	logger.debug("TEMPLATE ACCESSOR create");
            	mTemplate = jp.co.caldabex.nanako.admin.accessor.Template.get(super.mLoginUserEntity);
                logger.debug("TEMPLATE MODEL:" + mTemplate);

                //Create virtual group belong bean
                vgrpBelong = new VgrpBelong();
                logger.debug("vgrpBelong.size():" + vgrpBelong.size());

            }catch (java.sql.SQLException ex) {
                logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
                ex.printStackTrace();
                throw new CommonException("RDB022",ex);
            }catch (Exception ex){
                ex.printStackTrace();
                throw new CommonException("TMP901",ex);
            }
        }else if(strOperation.equals("update")) {

             //Get User ID parameters
            String strUser_ID = (String)urlParameters.get("USER_ID"); //user ID
            logger.debug("strUser_ID:" + strUser_ID);
            String strGroup_ID = (String)urlParameters.get("GROUP_ID"); //group ID
            logger.debug("strGroup_ID:" + strGroup_ID);
            // This parse sits outside the try block, so a missing or non-numeric GROUP_ID surfaces
            // as an unwrapped NumberFormatException.
            int iGroup_ID = Integer.parseInt(strGroup_ID);
            logger.debug("iGroup_ID:" + iGroup_ID);
            //Create user bean
            try{
            	logger.debug("mUser create");
                mUser = new User(strUser_ID, iGroup_ID);
            	logger.debug("aUser create");
                // The accessor returns the loaded user, which replaces the key-only instance built
                // on the previous line.
                mUser = jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity, mUser);
                //Create virtual group belong bean
                String strWhere = jp.co.caldabex.nanako.util.Utils.makeWhereString(iGroup_ID);
                // This strWhere is local to the update block. A different variable with the same
                // name is declared later for the login user's group.
                vgrpBelong = new VgrpBelong(strUser_ID, strWhere);
                logger.debug("vgrpBelong.size():" + vgrpBelong.size());
            }catch (java.sql.SQLException ex) {
                logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
                ex.printStackTrace();
                throw new CommonException("RDB022",ex);
            }catch (Exception ex){
                ex.printStackTrace();
                throw new CommonException("SYS020",ex);
            }
        }
        logger.debug("GROUP BEAN create");
        //Create group bean
        Group bGroup = null;
        Vgroup vgroup = null;
        AccessLevel access_level = null;
        ServiceGroup service_group = null;
        bGroup = (Group)config.getServletContext().getAttribute("GROUP");
        vgroup = (Vgroup)config.getServletContext().getAttribute("VGROUP");
        access_level = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
        service_group = (ServiceGroup)config.getServletContext().getAttribute("SERVICE_GROUP");
        // Each bean is built and stored only when its attribute is absent. A failure while
        // building one leaves the beans already stored in the context.
        try{
            if(bGroup == null){
                // The query is the same one UserInformation uses for the GROUP attribute: it drops
                // deleted groups and IDs below 100 and gives group 100 a separate sort key.
                bGroup = new Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
                config.getServletContext().setAttribute("GROUP",bGroup);
            }
            if(vgroup == null){
                logger.debug("vgroup null");
                vgroup = new Vgroup((byte)1);
                logger.debug("vgroup null 1");
                config.getServletContext().setAttribute("VGROUP",vgroup);
            }
            logger.debug("access_level:" + access_level);
            if(access_level == null){
                logger.debug("access_level null");
                access_level = new AccessLevel();
                logger.debug("access_level null 1");
                config.getServletContext().setAttribute("ACCESS_LEVEL",access_level);
            }
            logger.debug("service_group:" + service_group);
            if(service_group == null){
                logger.debug("service_group null");
                service_group = new ServiceGroup();
                logger.debug("service_group null 1");
                config.getServletContext().setAttribute("SERVICE_GROUP",service_group);
            }
        } catch (java.sql.SQLException ex) {
                logger.error(req.getRemoteAddr() + ",@@@" + ex.getMessage() + "," + ex.getSQLState() );
                ex.printStackTrace();
                throw new CommonException("RDB022",ex);
        } catch (Exception ex){
                ex.printStackTrace();
                throw new CommonException("SYS020",ex);
        }

        //Get login user parameters
        String usrID = super.mLoginUserEntity.getUserID();
        //Get Group ID parameters
        int grpID = super.mLoginUserEntity.getGroupID();
        String strWhere = jp.co.caldabex.nanako.util.Utils.makeWhereString(grpID);
        // The display flags depend on the login user's privileges, not on those of the user being
        // edited. This lookup is outside any try block, so its exceptions are not wrapped.
        jp.co.caldabex.nanako.admin.bean.Privilege login_Privilege = new jp.co.caldabex.nanako.admin.bean.Privilege(usrID, strWhere);
        BitSet privilegeBitset = login_Privilege.getBitset();
        Hashtable htBitset = new Hashtable();
        DisplayPrivilege display_privilege = new DisplayPrivilege();
        //User square display control
        htBitset.put("GROUP", display_privilege.getValid("user_input.group",privilegeBitset) );
        htBitset.put("VGROUP", display_privilege.getValid("user_input.vgroup",privilegeBitset) );
        htBitset.put("VGROUP_MENU", display_privilege.getValid("admin_menu.vgroup",privilegeBitset) );
        htBitset.put("SUB_ADMIN", display_privilege.getValid("user_input.sub_admin",privilegeBitset) );
        htBitset.put("FILE_EXCHANGE", display_privilege.getValid("user_input.file_exchange",privilegeBitset) );
        htBitset.put("GROUP_MANAGER", display_privilege.getValid("user_input.group_manager",privilegeBitset) );
        htBitset.put("ATTACK_LOCK", display_privilege.getValid("user_input.attack_lock",privilegeBitset) );
        htBitset.put("DATE_LOCK", display_privilege.getValid("user_input.date_lock",privilegeBitset) );
        htBitset.put("TEMPLATE", display_privilege.getValid("user_input.template",privilegeBitset) );
        htBitset.put("SHOW_INFO", display_privilege.getValid("user_input.show_info",privilegeBitset) );
        htBitset.put("SHOW_LOG", display_privilege.getValid("user_input.show_log",privilegeBitset) );
        htBitset.put("SUB_AUDIT", display_privilege.getValid("user_input.sub_audit",privilegeBitset) );

        // For an update, the edited user decides the flags: a value of 1 for admin, sub-admin,
        // audit or sub-audit sets both to false. For any other operation, including insert, only
        // the login user's audit or sub-audit status does. For example, an admin login adding a
        // user still gets true.
        if(strOperation.equals("update")) {
            // mUser is set on the update path, because that branch either assigns it or throws.
            if (mUser.getPrivilegeAdmin() == 1 || mUser.getPrivilegeSubAdmin() == 1 || mUser.getPrivilegeAudit() == 1 || mUser.getPrivilegeSubAudit() == 1)
            {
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
            if (login_Privilege.isAudit() || login_Privilege.isSubAudit())
            {
                htBitset.put("GSB_LEVEL",Boolean.valueOf("FALSE"));
                htBitset.put("ISB_GROUP",Boolean.valueOf("FALSE"));
            }
            else
            {
                htBitset.put("GSB_LEVEL",Boolean.valueOf("TRUE"));
                htBitset.put("ISB_GROUP",Boolean.valueOf("TRUE"));
            }
        }
        //Set attribute
        req.setAttribute("USER", mUser);
        req.setAttribute("VGRP_BELONG", vgrpBelong);
        // The raw property string is passed on unparsed; it may be null if the property is absent.
        req.setAttribute("VGRP_BELONG_MAX", strVgrpBelongMax);
        session.setAttribute("TEMPLATE", mTemplate);
        req.setAttribute("OPERATION", strOperation);
        req.setAttribute("DISPLAY",htBitset);
        req.setAttribute("PWP",mPwp);
        // "1" under an APE license, otherwise "0", as set at the start of the method.
        req.setAttribute("MODE",modeFlag);

        ServletContext sc = config.getServletContext();
        logger.debug("/Utilities.getJSPName(JSP.USER_INPUT):/" + Utilities.getJSPName("JSP.USER_INPUT"));
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_INPUT")).forward(req, res);

        // Here login is an inherited field, not a local variable as in UserList. This line runs
        // only after the forward returns.
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() );
    }
}
