/*
 * Loads the whole user list through the bean-package User, not the admin model User, and forwards
 * it as the USER request attribute to the user-list JSP. The session's LOGIN entry is read only
 * for the final log line. An SQLException while loading becomes RDB022 and any other failure
 * SYS020.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class User control
 */
public class UserList extends CommonController {

    static Logger logger = Logger.getLogger(UserList.class.getName());

    /**
     * Constructor
     */
    public UserList()  throws Exception  {
        super("UserList");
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
    public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

        super.processRequest(params,req, res, config);
        logger.debug(this.getClass().toString() + ":Start!");

        HttpSession session = req.getSession(false);
        // The session must already exist, because getSession(false) returns null otherwise. The
        // LOGIN entry is used only in the log line at the end.
        LoginUser login = (LoginUser)session.getAttribute("LOGIN");

        //Create user bean
        User user = null;

        //Get user list
        try{
            // The no-argument constructor performs the load; size() is only logged.
            user = new User();
            logger.debug("USER.size():" + user.size());

        } catch (java.sql.SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

        //Set attribute
        req.setAttribute("USER", user);

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_LIST") ).forward(req, res);

        // Runs after the forward returns and records the client address with the original login
        // ID.
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() );

    }
}
