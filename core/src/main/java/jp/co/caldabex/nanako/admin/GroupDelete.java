/*
 * Deletes one group, optionally together with its users, on behalf of the logged-in administrator.
 * The group given by the GROUP_ID parameter is looked up, then deleted through an accessor that is
 * always destroyed afterwards. The application-wide GROUP list in the servlet context is rebuilt.
 * The request is forwarded to the GROUP_DELETE JSP, with any per-item errors from the delete
 * passed on as REFRESH_ERR_LIST.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class GroupDelete extends CommonController {
	static Logger logger = Logger.getLogger(GroupDelete.class.getName());

	public GroupDelete() throws Exception{
		super("GroupDelete");
	}

	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params,req,res,config);
		logger.debug(getClass().toString() + " :Start!");

		// ログファイルへの出力項目
		String strForLogAction = "OA0905";
		String strForLogStatus = "OS0307";
		// In ASP serial-code mode the action code becomes "OA0905R".
		if("ON".equals(ServerLicense.isSerialCodeASPMode())) {
			strForLogAction += "R";
		}
		
		req.getSession(false);	

		String strGroup_ID = (String)urlParameters.get("GROUP_ID");
		String strUserDeleteFlag = (String)urlParameters.get("USER_DELETE_FLAG");
		// ユーザーもろとも削除 フラグ
		Boolean userDeleteFlag = true;
		// Users are deleted along with the group whenever USER_DELETE_FLAG carries any value; only
		// a missing or empty value turns this off.
		if (isNullOrEmpty(strUserDeleteFlag)) {
			userDeleteFlag = false;
		}

		logger.debug("GROUP_ID=" + strGroup_ID);
		logger.debug("USER_DELETE_FLAG=" + userDeleteFlag);

		//Groupsテーブル
		Group mm_group = new Group ();
		// A non-numeric or missing GROUP_ID makes parseInt throw before anything is deleted.
		mm_group.setGroupID(Integer.parseInt(strGroup_ID));
		Group mgroup = jp.co.caldabex.nanako.admin.accessor.Group.get(super.mLoginUserEntity, mm_group) ;	//グループ情報取得

		ArrayList error_list = null;

		// Groupsテーブルの更新
		super.mLoginUserEntity = new LoginUserEntity(login.getLoginID());

		// The login entity is rebuilt from the current login ID just before this, so the accessor
		// and delete() see freshly loaded login data.
		jp.co.caldabex.nanako.admin.accessor.Group agroup = new jp.co.caldabex.nanako.admin.accessor.Group(
				super.mLoginUserEntity.getLoginID(),
				super.mLoginUserEntity.getGroupID(),
				req.getRemoteAddr(),
				"web"
		);
		// destroy() runs in finally, so the accessor is released even when delete() throws;
		// error_list then stays null.
		try {
			error_list = agroup.delete(super.mLoginUserEntity,mgroup,userDeleteFlag);
		} finally {
			if(agroup != null) {
				agroup.destroy();
			}
		}

		req.setAttribute("REFRESH_ERR_LIST", error_list);

		// グループ一覧を更新
		try {
			// The CASE gives group 100 an empty sort name, so it is listed before every other
			// group, and the rest follow by name.
			jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
			// GROUP is stored in the servlet context, so the refreshed list is shared by all
			// sessions, not just this one.
			config.getServletContext().setAttribute("GROUP",group);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS019",ex);
		}

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.GROUP_DELETE")).forward(req,res);

		// This runs after the response has been forwarded and uses the GROUP_ID parameter as it
		// was received.
		deleteGroup2MaximumRegister(logger,strGroup_ID);
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + strGroup_ID + "," + strOperation);

	}
}
