/*
 * Prepares the screen for updating several users at once, using the user list that
 * UserSearchExecute stored in the session under USER_SEARCH_LIST. It first makes sure the group,
 * access-level and service-group lists are cached in the servlet context, building any that are
 * missing. It then turns the logged-in user's privilege bitset into a DISPLAY table for the JSP
 * and decides whether the group control is disabled. Finally it forwards to the bulk-update JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;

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
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 個人情報複数更新：個人情報更新画面出力をおこなう。
 */
public class UserPluralInput extends CommonController {

	/**
	 * ロガーです。
	 */
	static Logger logger = Logger.getLogger(UserPluralInput. class .getName());
	
	/**
	 * コンストラクター。
	 */
	public UserPluralInput() throws Exception {
		super("UserPluralInput");
	}

	/**
	 * リクエストを処理する。
	 */
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)				
	throws ServletException, IOException, SQLException, CommonException, Exception {
		//リクエストを処理する。
		super.processRequest(params, req, res, config);		
		logger.debug(this.getClass().toString() + " :Start!");
		
		HttpSession session = req.getSession(false);

		//アプリケーションスコープからグループ名リスト、アクセスレベルリスト、サービスグループ名リストを取得する。
		Group group = (Group)config.getServletContext().getAttribute("GROUP");
		AccessLevel access_level = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
		ServiceGroup service_group = (ServiceGroup)config.getServletContext().getAttribute("SERVICE_GROUP");

		//アプリケーションスコープから取得できないときに、グループ名リスト、アクセスレベルリスト、サービスグループ名リストを作成する。
		try {
			// Each list is built only when the context lacks it and is stored back, so later
			// requests from any controller reuse the same object.
			if( group == null ){
				// グループID 100 を先頭に、以降はグループ名順で取得する
				group = new Group("select GROUP_ID,GROUP_NAME, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
				config.getServletContext().setAttribute("GROUP", group);
			}
			if( access_level == null ){
				access_level = new AccessLevel();
				config.getServletContext().setAttribute("ACCESS_LEVEL", access_level);
			}
			if( service_group == null ){
				service_group = new ServiceGroup();
				config.getServletContext().setAttribute("SERVICE_GROUP", service_group);
			}
		}catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			// SQL failures are logged with the client address and SQL state, then wrapped under
			// code RDB022. Any other failure is wrapped under SYS020 with no log line.
			throw new CommonException("RDB022", ex);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		
		//ログインユーザーの権限を取得する。
		String strLogin_User_ID = super.mLoginUserEntity.getUserID();
		// The login group becomes a WHERE fragment, and Privilege loads this user's rights as a
		// BitSet under that condition.
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());
		Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();
		
		//権限不足処理
		Hashtable htBitset = new Hashtable();
		
		DisplayPrivilege display_privilege = new DisplayPrivilege();
		// The JSP reads DISPLAY's GROUP entry to decide how the group control is shown.
		htBitset.put("GROUP", display_privilege.getValid( "user_plural_input.group", privilegeBitset ));
		
		List userList = (List)session.getAttribute("USER_SEARCH_LIST");
		String strDisabled = "";
		// APEライセンスの場合、異なるドメインのユーザーが混在するときはグループ変更を無効にする
		if(ServerLicense.isAPE()){
			// Zero means no group seen yet, which works because only IDs of 100 or more are
			// compared. For example, groups 100, 3, 100, 205 give first = 100; group 3 is skipped,
			// and 205 differs, so the control is disabled and the loop stops.
			int iFirstGroupID = 0;
			for(int i=0; i<userList.size(); i++){
					User mUser = (User)userList.get(i);
					// ドメインデータのみ
					if(mUser.getGroupID()>=100){
						if(iFirstGroupID==0){
							iFirstGroupID=mUser.getGroupID();
						}
						if(iFirstGroupID != mUser.getGroupID()){
							strDisabled = "disabled";
							break;
						}
					}
			}
		}
		
		// Stays an empty string when the license check is false or all selected users share one
		// group.
		req.setAttribute("DISABLED", strDisabled);
		req.setAttribute("DISPLAY", htBitset);
		
		logger.debug("UserPluralEnd!!!");
		
		//ユーザ情報一括更新画面へ転送する。
		ServletContext sc = config.getServletContext();
		// The access log line is written only after the forward returns.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_PLURAL_INPUT")).forward(req, res);

		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}
}
