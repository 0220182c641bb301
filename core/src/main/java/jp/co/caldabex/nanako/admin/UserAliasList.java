/*
 * Prepares the alias list page for one user. It loads the user, reads the password policy for
 * GROUP_ID and derives two flags from the policy type and the user's birthday. It reads the
 * aliasMax property with a fallback of 10, and forwards these with the user as request attributes.
 * Lookup failures are logged and rethrown as CommonException.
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
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.UserAlias;
import jp.co.caldabex.nanako.admin.bean.UserInfo;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * @(#) UserAliasList.java
 * <p>
 * ユーザーのエイリアス情報表示を行う
 * <p>
 */
public class UserAliasList extends CommonController {
	static Logger logger = Logger.getLogger(UserAliasList.class.getName());
	public UserAliasList() throws Exception {
		super("UserAliasList");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req,HttpServletResponse res, ServletConfig config)
		throws javax.servlet.ServletException, java.io.IOException,SQLException,jp.co.caldabex.util.CommonException,java.lang.Exception {

		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString()+":Start!");

		req.getSession(false);

		String strInvalid_flag	= "";
		String   strUser_ID		= (String)urlParameters.get("USER_ID");
		String   strGroup_ID	= (String)urlParameters.get("GROUP_ID");

		User mUser = new User(strUser_ID, Integer.parseInt(strGroup_ID));
		UserAlias alias = null;
		UserInfo user_info = null;
		SetupInfo setup_info = null;


		String strBirthday = "";

		try {
			// SQL errors become RDB022 and other errors become SYS020; the SQLException clause
			// must precede the general one.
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
		//Initial Registration Screen Switching Q&A
		boolean IRSW = true;
		//Initial password input q&a
		Boolean blnDefPwRandom = new Boolean(false);

		try{
			Pwp mPwp = null;

			// The policy is keyed by the GROUP_ID parameter parsed as an int.
			mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(Integer.parseInt(strGroup_ID));

			String strPW_type = mPwp.getPassword_type();

			// IRSW starts true and is cleared only for policy type "1" when the user has no
			// birthday. For example, type "1" with an empty birthday gives false, type "1" with a
			// birthday stays true, and an empty type leaves it true.
			if (!ParameterCheck.isNullOrEmpty(strPW_type)){
				if (strPW_type.equals("1") && ParameterCheck.isNullOrEmpty(mUser.getBirthday())){
					//Birth and date does not exist
					IRSW = false;
				}
			}
			if (!ParameterCheck.isNullOrEmpty(strPW_type)){
				// Only policy type "4" sets DEFPW_RANDOM to true; every other type leaves it
				// false.
				if (strPW_type.equals("4")){
					//Initial password input q&a
					blnDefPwRandom = new Boolean(true);
				}
			}
		}catch(CommonException comEx){
			logger.error(req.getRemoteAddr()+","+comEx.getMessage());
			comEx.printStackTrace();
			// CommonException keeps its own code when rethrown, while any other failure is wrapped
			// as SYS020.
			throw comEx;
		}catch(Exception ex){
			logger.error(req.getRemoteAddr()+","+ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
		String strAliasMax = Utilities.getUserProperty("aliasMax");
		logger.debug("strAliasMax:" + strAliasMax);
		// A missing or empty aliasMax falls back to "10", and so does a value that
		// ParameterCheck.checkNumber rejects. For example, "abc" becomes "10" and "25" stays "25".
		// The value stays a string.
		if(strAliasMax == null || strAliasMax.equals("")){
			strAliasMax = "10";
		}else{
			if(!ParameterCheck.checkNumber(strAliasMax)){
				strAliasMax = "10";
			}
		}
		logger.debug("aliasMax--->>>" + strAliasMax);
		req.setAttribute("USER",mUser);
		req.setAttribute("ALIASMAX",strAliasMax);
		// Both flags are wrapped in BeanBoolean for the page.
		req.setAttribute("IRSW",		new BeanBoolean(new Boolean(IRSW)));
		req.setAttribute("DEFPW_RANDOM",new BeanBoolean(blnDefPwRandom));

		//Forward page
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_ALIAS")).forward(req, res);

		// This log also records the target user ID, after the forward has returned.
		logger.info(req.getRemoteAddr()+","+login.getLoginID()+","+strUser_ID);
	}
}
