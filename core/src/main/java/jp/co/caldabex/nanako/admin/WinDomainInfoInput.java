/*
 * Prepares the Windows domain input screen for one user. It loads the user through the User
 * accessor and copies the user's aliases, stamped with the request's group ID, onto a new User. It
 * then asks the WinAccount accessor for that user's account list and forwards to the input JSP
 * with the result and a flag saying whether it was null.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.WinAccount;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/*
 * Windowsドメイン情報入力
 */
public class WinDomainInfoInput extends CommonController {

	static Logger logger = Logger.getLogger(WinDomainInfoInput.class.getName());
	
	public WinDomainInfoInput() throws Exception {
		super("WinDomainInfoInput");
	}

	@SuppressWarnings("unchecked")
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res,
			ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString()+":Start!");
		
		String user_id = (String)urlParameters.get("USER_ID");
		int group_id = 0;
		if(!isNullOrEmpty((String)urlParameters.get("GROUP_ID"))){
			group_id = Integer.parseInt((String)urlParameters.get("GROUP_ID"));
		}
		
		logger.debug("user_id="+user_id);
		logger.debug("group_id="+group_id);

		User mUser = new User(user_id, group_id);
		// The lookup uses the logged-in user entity, and its result replaces the key-only User
		// built above.
		mUser = jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity, mUser);

		List aliasList = mUser.getAlias();
		User mmUser = new User();
		mmUser.setGroupID(group_id);
		
		// Each fetched Alias is changed in place to carry the request's group ID and is then added
		// to mmUser, which serves as the argument to getList.
		for(int i=0;i<aliasList.size();i++){
			Alias mAlias = (Alias)aliasList.get(i);
			mAlias.setGroup_id(group_id);
			mmUser.setAlias(mAlias);
		}
		
		mmUser = WinAccount.getList(mmUser);
		
		// The JSP receives this flag as the string "null" or "not_null" rather than as a boolean.
		String domain_info = "not_null";
		if(mmUser == null){
			domain_info = "null";
		}
		
		logger.debug("domain_info="+domain_info);
		
		req.setAttribute("USER_ID", user_id);
		// GROUP_ID is echoed as the raw request string, so an absent value is returned as null
		// instead of the 0 used above.
		req.setAttribute("GROUP_ID", (String)urlParameters.get("GROUP_ID"));
		req.setAttribute("WIN_ACCOUNT_LIST", mmUser);
		req.setAttribute("DOMAIN_INFO", domain_info);
		ServletContext sc  = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.WIN_DOMAIN_INFO_INPUT")).forward(req, res);

	}
    
}
