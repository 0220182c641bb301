/*
 * Handles an admin request on one user's single sign-on entries, chosen by the OPERATION
 * parameter; any value other than "list" or "clear" does nothing. For "list" it builds
 * access-control, access-level and SSO-control beans for the user and group, puts them and the ids
 * in request attributes, and forwards to the SsoUser page. For "clear" it gathers the selected SSO
 * control numbers, clears each one through SsoClear, forwards to the clear-result page and then
 * writes an operation log. Both branches need an existing session that holds a LOGIN attribute.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.SsoClear;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SsoUser extends CommonController {
    static Logger logger = Logger.getLogger(SetupInfoEntry.class.getName());
    public SsoUser() throws Exception {
        super("SsoUser");
    }

    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws javax.servlet.ServletException, java.io.IOException,SQLException,jp.co.caldabex.util.CommonException,java.lang.Exception {

        // Runs the shared controller handling first, before this class reads the inherited
        // urlParameters.
        super.processRequest(params, req, res, config);

        logger.debug(this.getClass().toString()+":Start!");

        // getSession(false) never creates a session, so this handler expects the login session to
        // exist already.
        HttpSession session = req.getSession(false);
        LoginUser login=(LoginUser)session.getAttribute("LOGIN");

        String strOperation  = (String)urlParameters.get("OPERATION");
        if (strOperation.equals("list")){
            String strUserId = (String)urlParameters.get("USER_ID");
            String strGroupId = (String)urlParameters.get("GROUP_ID");

            // Loads every access-control row whose DELETE_FLAG is not 1, so the page can pair each
            // SSO entry with its access-control entry.
            AccessControl acl=new AccessControl("select ACL_NO,ACL_NAME,VIRTUAL_PATH,LEVEL_ID,INVALID_FLAG from access_ctl where DELETE_FLAG!=1");
            AccessLevel aclLevel=new AccessLevel();
            // Joins sso_ctl with sso_info for this user id. The id is escaped with
            // Utilities.SQLEscape, and Utils.makeWhereString appends the group condition. Rows are
            // ordered by ACL_NO, then SSO_AUTH, so entries for one access-control number arrive
            // together.
            SsoControl ssoCtl=new SsoControl("select sso_ctl.SSO_CTL_NO,sso_ctl.ACL_NO,sso_ctl.SSO_NAME,sso_ctl.SSO_AUTH,sso_ctl.SSO_LOGIN,sso_ctl.ACTION_PAGE,sso_ctl.POST_ENTITY,sso_Ctl.INVALID_FLAG from sso_ctl,sso_info where sso_ctl.SSO_CTL_NO = sso_info.SSO_CTL_NO and sso_ctl.DELETE_FLAG!=1 and USER_ID='" + Utilities.SQLEscape(strUserId) + "'" + Utils.makeWhereString(strGroupId) + " ORDER BY sso_ctl.ACL_NO,sso_ctl.SSO_AUTH");

            req.setAttribute("ACL",acl);
            req.setAttribute("ACL_LEVEL",aclLevel);
            req.setAttribute("SSO_CTL",ssoCtl);
            req.setAttribute("USER_ID",strUserId);
            req.setAttribute("GROUP_ID",strGroupId);

            //Forward page
            ServletContext sc = config.getServletContext();
            // The forward runs before the info log, so the log is written only if the page renders
            // without throwing.
            sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SsoUser")).forward(req, res);

            logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

        }else if(strOperation.equals("clear")){
            String strForLogAction = "OA0106";
            String strForLogStatus = "OS0309";
            String strForLogOther = "";
            String strUserId = (String)urlParameters.get("USER_ID");
            String strGroupId = (String)urlParameters.get("GROUP_ID");
            String strAclNum = (String)urlParameters.get("ACL_NUM");
            String strSclNum = (String)urlParameters.get("SCL_NUM");

            //SSO CTL
            Vector vecSsoCtlNo = new Vector();
            // SCL_NUM is the number of SSO_CTLn slots in the form, and absent slots are skipped.
            // For example, SCL_NUM=3 with only SSO_CTL0 and SSO_CTL2 present gives a vector of
            // those two values.
            for (int i = 0; i < Integer.parseInt(strSclNum); i++) {
                String ssoCtlNoTmp   =(String)urlParameters.get("SSO_CTL" + i);
                if(ssoCtlNoTmp != null) vecSsoCtlNo.add(ssoCtlNoTmp);
            }
            // If nothing was selected, the request fails with SYS020 before any entry is cleared.
            if(vecSsoCtlNo.size() == 0){
                throw new CommonException("SYS020");
            }

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < vecSsoCtlNo.size(); i++) {
                String strTmp = (String)vecSsoCtlNo.get(i);
                // Each selected value must parse as an int, and entries are cleared one at a time
                // in form order.
                SsoClear.clearSsoInfo(strUserId,strGroupId,Integer.parseInt(strTmp));
                sb.append(strTmp+",");
            }
            // Builds the log detail as user id + realm + ":" + the joined numbers. The substring
            // drops the trailing comma; for example, "5,7," becomes "5,7". The vector is never
            // empty here, so the buffer is never empty.
            strForLogOther = strUserId + Utils.getRealm(strGroupId) + ":" + sb.substring(0,sb.length()-1);
            
            // Tells the shared clear-result page which clear operation produced it.
            req.setAttribute("OPERATION",	"user_sso_clear");
 
            ServletContext sc = config.getServletContext();
            sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SsoClear")).forward(req, res);

            logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

            // The operation log is written last, after the forward, with the fixed action and
            // status codes set at the top of this branch.
            LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,strForLogOther);
        }
    }
}
