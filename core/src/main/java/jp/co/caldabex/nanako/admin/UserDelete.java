/*
 * Deletes one user chosen by USER_ID and GROUP_ID after the inherited UserRegist handling has set
 * up the login entity and URL parameters. The stored user is loaded through the accessor and
 * checked for validation errors. It is then deleted through an accessor bound to the operator's
 * login, the delete result page is shown, and the operation is logged.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class UserDelete extends UserRegist{
    

    public UserDelete() throws Exception{
        super("UserDelete");
        logger =Logger.getLogger(UserDelete.class.getName()); 
    }

    public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config)
        throws ServletException, IOException,CommonException,ValidationException,Exception {

        super.processRequest(params,req,res,config);
        logger.debug(this.getClass().toString()+" :Start!");

        req.getSession(false);
        
        String usrID = (String) urlParameters.get("USER_ID");
        String grID = (String) urlParameters.get("GROUP_ID");
        // Operators may not delete the account they are logged in with. A match on both user ID
        // and group ID aborts with USR100 before anything is loaded.
        if (usrID.equals(mLoginUserEntity.getUserID()) && grID.equals(String.valueOf(super.mLoginUserEntity.getGroupID()))) {
            throw new CommonException("USR100");
        }
        // A missing group falls back to "0" so that parseInt below gets a number.
        if(grID==null){
        	grID="0";
        }
        User mUser = new User(usrID,Integer.parseInt(grID));
        // The stored record replaces the key-only model, and the user ID is set back onto it
        // afterwards.
        mUser=jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity,mUser);
        
        mUser.setUserID(usrID);

        jp.co.caldabex.nanako.admin.accessor.User aUser = null;

        try{
        	ValidationException validex = new ValidationException();
	        validex=mUser.getErrList();
	        if ( validex.getErrorSize() > 0) { throw(validex); }
            
            String userId	= mLoginUserEntity.getLoginIDWithRealm();
            int groupId 	= mLoginUserEntity.getGroupID();
            String accessType = "web";
            String addr		= req.getRemoteAddr();
            // The accessor is built from the operator's realm-qualified login ID, group and client
            // address, plus the fixed access type web.
            aUser = new jp.co.caldabex.nanako.admin.accessor.User ( userId,groupId, addr,  accessType);

	        aUser.delete(super.mLoginUserEntity,mUser);
        }catch(ValidationException vEx){
	        throw vEx;
        }finally{
            // This runs whether the delete succeeds or throws, so the accessor is released either
            // way.
            if (aUser!=null) aUser.destroy();
        }

        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.USER_DELETE")).forward(req,res);

        // The info line holds the client address, the operator's original login ID, the deleted
        // user ID and the operation name.
        logger.info(req.getRemoteAddr()+","+super.login.getOrgLoginID()+","+usrID+","+super.strOperation);

   }
}
