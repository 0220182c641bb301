/*
 * Resets the password of one user alias. It loads the user and creates an accessor bound to the
 * admin, the remote address and the "web" channel, then calls resetPassword. When DEF_PW_VIEW is
 * "1", it also fetches the value from getDeCryptImage for the alias. It loads the password policy
 * for the user's group and forwards with USER, PWP, DEF_PW_RAND and ADD_TRANS_ERR set. The
 * accessor is destroyed in finally once created.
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
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * @(#) UserAliasPasswordReset.java
 * <p>
 * ユーザーのエイリアスのパスワードリセットを行う
 * <p>
 */
public class UserAliasPasswordReset extends CommonController {
	static Logger logger = Logger.getLogger(UserAliasEntry.class.getName());
	public UserAliasPasswordReset() throws Exception {
		super("UserAliasPasswordReset");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req,HttpServletResponse res, ServletConfig config)
		throws javax.servlet.ServletException, java.io.IOException,java.sql.SQLException,jp.co.caldabex.util.CommonException,java.lang.Exception {

		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString()+" :Start!");

		String   strUser_ID		 = (String)urlParameters.get("USER_ID");
		String   strGroup_ID	 = (String)urlParameters.get("GROUP_ID");
		String   strLogin_ID	 = (String)urlParameters.get("LOGIN_ID");
		String   strDefPwView	 = (String)urlParameters.get("DEF_PW_VIEW");

		User mUser = new User(strUser_ID, Integer.parseInt(strGroup_ID));
		
		try {
			// SQL errors map to RDB022 and other errors to SYS020, before any reset is attempted.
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

		//Alias
		Alias mAlias = new Alias(strLogin_ID,0);

		jp.co.caldabex.nanako.admin.accessor.User aUser = null;

		try {
			aUser = new jp.co.caldabex.nanako.admin.accessor.User(super.mLoginUserEntity.getLoginIDWithRealm(), super.mLoginUserEntity.getGroupID(), req.getRemoteAddr(),"web");
			// Runs before the optional read below, so that read happens after the reset.
			aUser.resetPassword(super.mLoginUserEntity,mUser, mAlias);

			// Defaults to empty, so DEF_PW_RAND is always set even when the value is not
			// requested.
			String strPw = "";

			//Default password input
			if (!ParameterCheck.isNullOrEmpty(strDefPwView) && strDefPwView.equals("1")){

				// Called only when DEF_PW_VIEW is exactly "1", with LOGIN_ID and the raw GROUP_ID
				// string.
				strPw = aUser.getDeCryptImage(strLogin_ID,strGroup_ID);
			}
			Pwp mPwp = null;
			//Access password pulicy table
			try {
				// Uses the group ID from the loaded user record rather than the GROUP_ID
				// parameter.
				mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(mUser.getGroupID());
			}catch(CommonException comEx){
				logger.error(req.getRemoteAddr()+","+comEx.getMessage());
				comEx.printStackTrace();
				// CommonException is rethrown with its own code, and other errors become SYS020;
				// either way finally still destroys the accessor.
				throw comEx;
			}catch(Exception ex){
				logger.error(req.getRemoteAddr()+","+ex.getMessage());
				ex.printStackTrace();
				throw new CommonException("SYS020",ex);
			}
			req.setAttribute("USER",mUser);
			req.setAttribute("PWP",mPwp);
			req.setAttribute("DEF_PW_RAND",strPw);
			req.setAttribute("ADD_TRANS_ERR",new BeanBoolean(new Boolean(aUser.blnAddTransErr)));

			//Forward page
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_ALIAS_PASSWORD_RESET")).forward(req, res);

		} catch ( ValidationException vEx) {
			logger.debug("ERR:"+vEx.getErrorCode());
			// Logs the validation error code and rethrows it unchanged.
			throw vEx;
		} finally {
			//destroying object
			if (aUser != null) {
				// Runs on success and on every exception thrown after the accessor was built.
				aUser.destroy();
			}
		}
	}
}
