/*
 * Builds the group list page: it loads the group bean, then walks its cursor and, for each group,
 * runs two user queries. One finds non-manager members and one finds managers; both skip deleted
 * users and order by USER_ID. The results go into two Hashtables keyed by the GROUP_ID string,
 * which the JSP receives along with the group bean. Any SQL failure becomes RDB022 and any other
 * failure SYS020, ending the request.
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
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

// ユーザグループ一覧表示
//
//[引数]
//   Hashtable p           : 入力条件の保持
//   HttpServletRequest req   : リクエスト
//   HttpServletResponse res  : レスポンス
//   ServletConfig config : サーブレットの初期化パラメータ
//
// ［機能説明］
//   管理グループの一覧表示
//

public class GroupList extends CommonController {
    static Logger logger = Logger.getLogger(GroupList.class.getName());

    public GroupList() throws Exception {
		// ハンドラ名を渡す
        super("GroupList");
    }

    @Override
    public void processRequest(Hashtable p, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
                                   throws ServletException, IOException, SQLException,
                                          CommonException, Exception {
		// 【MSG】共通処理
        super.processRequest(p, req, res, config);

		// 【MSG】ＪＳＰ名を取得しログに出力する
		logger.debug(this.getClass().toString() + ":Start!");

		/* >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		 *  >  メイン処理
		 * <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
		 */
		 
		// ログイン情報取得
		HttpSession session = req.getSession(false);
		// This local hides the inherited login; the session's LOGIN object is used only for the
		// final log line.
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		Group group        = null;
		try
		{
			group = new Group();
		logger.debug("GROUP.size():"+group.size());
		}
		catch(SQLException exSQL)
		{
			// SQL例外をコンソールに表示
			logger.error(req.getRemoteAddr() + "," + exSQL.getMessage() + "," + exSQL.getSQLState());
			exSQL.printStackTrace();
			throw new CommonException("RDB022",exSQL);
		}
		catch(Exception ex)
		{
			// 例外をコンソールに表示
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}


		//グループに属するユーザ、グループの管理者の一覧表示
		String strGroup_ID = null;
		Hashtable g_member	= new Hashtable();	//Group_memberを入れるHashtable。
		Hashtable g_manager	= new Hashtable();	//Group_managerを入れるHashtable。

		
		if(group!=null){
			// Rewinds the cursor to before the first row so the loop visits every group from the
			// start.
			group.beforeFirst();//リザルトをFirstの前に
			
			while(group.next()){
				strGroup_ID = group.getString("GROUP_ID");
	
				//「QUERY」は、取得した「Group_ID」から
				//User_IDを取得し、なおかつ、そのユーザーがManagerか否かを確認する。
				String strQuery_member 	= "select um.USER_ID,um.GROUP_ID,um.NAME,um.MAIL from usermaster um where (um.GROUP_MANAGER!='1') and (um.DELETE_FLAG!='1') and um.GROUP_ID="+strGroup_ID+" order by um.USER_ID";
				// The group ID is concatenated into both queries, so GROUP_ID 101 ends the where
				// clause with um.GROUP_ID=101; the two differ only in GROUP_MANAGER being or not
				// being '1'.
				String strQuery_manager = "select um.USER_ID,um.GROUP_ID,um.NAME,um.MAIL from usermaster um where (um.GROUP_MANAGER='1') and (um.DELETE_FLAG!='1') and um.GROUP_ID="+strGroup_ID+" order by um.USER_ID";

				//ユーザーインスタンス
				User user_member 	= null;
				User user_manager	= null;

				try{
					user_member 	= new User(strQuery_member);
					user_manager	= new User(strQuery_manager);
					// Both maps are filled only after both queries succeed, so no group gets a
					// member entry without a manager entry; a repeated GROUP_ID overwrites its
					// earlier entries.
					g_member.put(strGroup_ID,user_member);
					g_manager.put(strGroup_ID,user_manager);
				logger.debug("USER_MEMBER.size():"+user_member.size());
				logger.debug("USER_MANAGER.size():"+user_manager.size());
				}
				catch(SQLException exSQL)
				{
					// SQL例外をコンソールに表示
					logger.error(req.getRemoteAddr() + "," + exSQL.getMessage() + "," + exSQL.getSQLState());
					exSQL.printStackTrace();
					throw new CommonException("RDB022",exSQL);
				}
				catch(Exception ex)
				{
					// 例外をコンソールに表示
					ex.printStackTrace();
					throw new CommonException("SYS020",ex);
				}
			} // while
		}

		req.setAttribute("GROUP"	, group);
		req.setAttribute("G_MEMBER"	, g_member);
		req.setAttribute("G_MANAGER", g_manager);

		ServletContext sc = config.getServletContext();
		// Forwards to the same list JSP that GroupSearchExecute uses.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.GROUP_LIST")).forward(req,res);

		// 【MSG】ログイン情報に追加() ---------------- ここから
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
		// 【MSG】ログイン情報に追加() ---------------- ここまで
	}
}
