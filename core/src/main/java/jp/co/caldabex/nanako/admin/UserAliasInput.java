/*
 * Shows the alias input page for one user: it loads the user by USER_ID and GROUP_ID, stores the
 * record as the USER attribute, forwards to the input page, then logs the remote address and login
 * ID.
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

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * @(#) UserAliasInput.java
 * <p>
 * ユーザー登録のview。
 * <p>
 */
public class UserAliasInput extends CommonController {
    static Logger logger = Logger.getLogger(UserAliasInput.class.getName());
    public UserAliasInput() throws Exception {
        super("UserAliasInput");
    }


    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws javax.servlet.ServletException, java.io.IOException,SQLException,jp.co.caldabex.util.CommonException,java.lang.Exception {

        super.processRequest(params, req, res, config);

        logger.debug(this.getClass().toString()+" :Start!");

        req.getSession(false);

        String   strUser_ID=(String)urlParameters.get("USER_ID");
        String   strGroup_ID=(String)urlParameters.get("GROUP_ID");
        
        // GROUP_ID must parse as an int before the lookup runs.
        User mUser = new User(strUser_ID, Integer.parseInt(strGroup_ID));
        try {
            // SQL errors become RDB022 and other errors become SYS020, so the page is reached only
            // when the user loads.
            mUser = jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity,mUser);
        }catch(SQLException ex){
            logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        } catch (Exception ex) {
            logger.error(req.getRemoteAddr()+","+ex.getMessage());
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }


        req.setAttribute("USER",mUser);

        //Forward page
        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_ALIAS_INPUT")).forward(req, res);

        // Logged after the forward, so only requests whose page rendered without throwing are
        // recorded.
        logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
    }
}
