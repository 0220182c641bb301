/*
 * Shows the user template input screen for the logged-in administrator. It loads the template
 * entries for the login through its user ID and a group-based where clause, and makes sure the
 * access level and service group lists are cached in the servlet context. It picks "update" or
 * "insert" depending on whether any template entry exists. Privilege bits decide which user_input
 * and user_lock items are enabled, and the template, operation and flag table go to the template
 * JSP as request attributes.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.bean.Template;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ユーザテンプレート一覧表示処理
 *
 */
public class UserTemplateInput extends CommonController {

	static Logger logger = Logger.getLogger( UserTemplateInput.class.getName() );

	/**
	 * コンストラクタ
	 */
	public UserTemplateInput() throws Exception {
		super( "UserTemplateInput" );
	}

	/**
	 * メイン処理
	 *
	 * テンプレート一覧表示画面を表示します。
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString()+":Start!");

		HttpSession session = req.getSession(false);
		// The session is fetched with create set to false and LOGIN is read from it, so the
		// request depends on an existing logged-in session.
		LoginUser login		= (LoginUser)session.getAttribute( "LOGIN" );
		String strUser_ID	= login.getUserID();
		String strGroup_ID	= login.getGroupID();
		Template template	= null;

		try
		{
			// Template loading errors map to RDB022 for SQL failures and to SYS020 otherwise,
			// logged with the client address.
			String strWhere = Utils.makeWhereString( strGroup_ID );
			template		= new Template( strUser_ID, strWhere );

			logger.debug( "UserID:" + strUser_ID );
			logger.debug( "GROUP_ID:" + strGroup_ID );
			logger.debug( "TEMPLATE.size():" + template.size() );

		}
		catch (java.sql.SQLException ex)
		{
			logger.error( req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState() );
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		}
		catch (Exception ex)
		{
			logger.error( req.getRemoteAddr()+","+ex.getMessage() );
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}

		// These context attributes are shared with other screens. Each is built only when absent
		// and then reused by later requests.
		AccessLevel access_level	= (AccessLevel)config.getServletContext().getAttribute( "ACCESS_LEVEL" );
		ServiceGroup service_group	= (ServiceGroup)config.getServletContext().getAttribute( "SERVICE_GROUP" );
		try {
			//アクセスレベル、サービスグループを取得
			if ( access_level == null ) {
				access_level = new AccessLevel();
				config.getServletContext().setAttribute( "ACCESS_LEVEL", access_level );
			}
			if ( service_group == null ) {
				service_group = new ServiceGroup();
				config.getServletContext().setAttribute( "SERVICE_GROUP", service_group );
			}
		}
		catch ( SQLException ex ) {
			logger.error( "" + req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
			ex.printStackTrace();
			throw new CommonException( "RDB022", ex );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
			throw new CommonException( "SYS020", ex );
		}

		String strOperation = null;

		// An existing template makes the form an edit: size 3 gives "update", while size 0 gives
		// "insert".
		if( template != null && template.size() != 0 )
			strOperation = "update";
		else
			strOperation = "insert";

		String strLogin_User_ID	= login.getUserID();
		String strLogin_GroupID	= login.getGroupID();
		Privilege login_Privilege = null;

		//権限を取得
		String strWhere			= Utils.makeWhereString( login.getGroupID() );
		Privilege privilege		= new Privilege( strLogin_User_ID, strWhere );
		BitSet privilegeBitset	= privilege.getBitset();

		//利用可な画面をセット
		Hashtable htBitset			= new Hashtable();
		DisplayPrivilege display_privilege	= new DisplayPrivilege();
		
		// These entries come from user_input screen keys and the next block from user_lock keys,
		// and the JSP finds both in the same DISPLAY table.
		htBitset.put( "GROUP", 			 	display_privilege.getValid( "user_input.group", 	privilegeBitset ) );
		htBitset.put( "SUB_ADMIN",		 	display_privilege.getValid( "user_input.sub_admin", privilegeBitset ) );
		htBitset.put( "FILE_EXCHANGE", 	 	display_privilege.getValid( "user_input.file_exchange", privilegeBitset ) );
		htBitset.put( "GROUP_MANAGER", 	 	display_privilege.getValid( "user_input.group_manager", privilegeBitset ) );
		htBitset.put( "ATTACK_LOCK", 	 	display_privilege.getValid( "user_input.attack_lock", privilegeBitset ) );
		htBitset.put( "DATE_LOCK_PRIVILEGE",display_privilege.getValid( "user_input.date_lock",	privilegeBitset ) );
		htBitset.put( "TEMPLATE", 		 	display_privilege.getValid( "user_input.template", 	privilegeBitset ) );
		htBitset.put( "SHOW_INFO", 		 	display_privilege.getValid( "user_input.show_info", privilegeBitset ) );
		htBitset.put( "SHOW_LOG", 		 	display_privilege.getValid( "user_input.show_log", 	privilegeBitset ) );
		htBitset.put( "SUB_AUDIT", 		 	display_privilege.getValid( "user_input.sub_audit", privilegeBitset ) );

		// DATE_LOCK_PRIVILEGE above and DATE_LOCK here are separate entries checked against
		// different key groups.
		htBitset.put( "FORCED",	   	 		display_privilege.getValid( "user_lock.forced", 	privilegeBitset ) );
		htBitset.put( "TIME_LOCK", 		 	display_privilege.getValid( "user_lock.time_lock", 	privilegeBitset ) );
		htBitset.put( "DATE_LOCK",	 		display_privilege.getValid( "user_lock.date_lock", 	privilegeBitset ) );
		htBitset.put( "WDAY_LOCK",			display_privilege.getValid( "user_lock.wday_lock", 	privilegeBitset ) );
		htBitset.put( "ACCESS",		 		display_privilege.getValid( "user_lock.access", 	privilegeBitset ) );
		htBitset.put( "ATTACK",		 		display_privilege.getValid( "user_lock.attack", 	privilegeBitset ) );
		htBitset.put( "INVALID_FLAG",		display_privilege.getValid( "user_lock.invalid", 	privilegeBitset ) );

		// TEMPLATE is passed even when it holds no entries, together with the OPERATION chosen
		// above.
		req.setAttribute("TEMPLATE", template);
		req.setAttribute("OPERATION", strOperation);
		req.setAttribute("DISPLAY", htBitset);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.USER_TEMPLATE_INPUT" ) ).forward( req, res );
        // Written after the forward returns, with the client address, login ID and user ID.
        logger.info(req.getRemoteAddr()+","+login.getLoginID()+","+strUser_ID);
	}

}
