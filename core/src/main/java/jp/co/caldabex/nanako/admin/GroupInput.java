/*
 * Prepares the group entry form: for update it loads the existing group by GROUP_ID through the
 * accessor, and for insert it leaves the group null. It also loads the per-group user list. When a
 * GROUP_ID was sent, that group's current user count goes on the request next to the group, the ID
 * and the operation, before the forward to the input JSP.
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
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

// ユーザグループ登録／更新用入力画面出力
//
//[引数]
//   Hashtable p           : 入力条件の保持
//   HttpServletRequest req   : リクエスト
//   HttpServletResponse res  : レスポンス
//   ServletConfig config : サーブレットの初期化パラメータ
//
// ［機能説明］
//   ユーザグループの登録／更新するための画面を表示するための情報を設定する。

public class GroupInput extends CommonController {

    static Logger logger = Logger.getLogger(GroupInput.class.getName());

    public GroupInput() throws Exception {
		// ハンドラ名を渡す
        super("GroupInput");
    }

    @Override
    public void processRequest(Hashtable p, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

		// 【MSG】共通処理
        super.processRequest(p, req, res, config);

		// 【MSG】ＪＳＰ名を取得しログに出力する
		logger.debug(this.getClass().toString() + " :Start!");

		req.getSession(false);

		 /* >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		  *  >  メイン処理
		  * <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
		  */
		//GROUP_IDの取得
		String strGroup_ID = (String) urlParameters.get("GROUP_ID");
		
		Group mgroup = null;

		 try
		 {

			// The insert branch is empty, so mgroup stays null and the JSP receives a null GROUP
			// for insert or any other operation.
			if (strOperation.equals("insert"))				// 【登録の場合】
			{

			} 
			else if (strOperation.equals("update")) 	// 【更新の場合】
			{ 

				mgroup = new Group(Integer.parseInt(strGroup_ID));
				logger.debug("GROUP_ID:"+mgroup.getGroupID());

				// A fresh LoginUserEntity for the current login is placed in the inherited field
				// before the lookup that uses it.
				super.mLoginUserEntity = new LoginUserEntity(login.getLoginID());

				mgroup = jp.co.caldabex.nanako.admin.accessor.Group.get(super.mLoginUserEntity,mgroup);
			}
		}
		catch(SQLException exSQL)
		{
			// SQL例外をコンソールに表示
			logger.error(req.getRemoteAddr() + "," + exSQL.getMessage() + "," + exSQL.getSQLState());
			exSQL.printStackTrace();
			// Both lookups in this handler map SQL failures to RDB022 and any other failure to
			// SYS020.
			throw new CommonException("RDB022",exSQL);
		}
		catch(Exception ex)
		{
			// 例外をコンソールに表示
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}


		//Group Entry 画面に現在のユーザー数を表示する
		jp.co.caldabex.nanako.admin.bean.UserGroupList user_gl = null;
		
		try {
			// Loaded on every operation, including insert, although the count is read only when
			// GROUP_ID is present.
			user_gl = new jp.co.caldabex.nanako.admin.bean.UserGroupList();

			logger.debug("User_GL.size():" + user_gl.size());
		} catch (SQLException exSQL) {
			// SQL例外をコンソールに表示
			logger.error(req.getRemoteAddr() + "," + exSQL.getMessage() + "," + exSQL.getSQLState());
			exSQL.printStackTrace();
			throw new CommonException("RDB022",exSQL);			
		} catch (Exception ex) {
			// 例外をコンソールに表示
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
		// GROUP_ID may be absent on insert; a group without an ID has no users yet.
		String strGroupUsCount = "0";
		if (strGroup_ID != null) {
			// The parsed ID selects the group, so GROUP_ID 105 yields that group's count as a
			// string such as "3"; a non-numeric ID throws NumberFormatException here.
			strGroupUsCount = String.valueOf(user_gl.getGroup_Num(Integer.parseInt(strGroup_ID) ));
		}

		//リクエストに取得した値をセットする。
		req.setAttribute("GROUP", mgroup);
		req.setAttribute("GROUP_US_COUNT", strGroupUsCount);	//グループのユーザー数を設定
		// GROUP_ID goes back as received, possibly null, so the form can echo it.
		req.setAttribute("GROUP_ID", strGroup_ID);
		


		req.setAttribute("OPERATION", strOperation);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.GROUP_INPUT")).forward(req,res);

		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

	}
}
