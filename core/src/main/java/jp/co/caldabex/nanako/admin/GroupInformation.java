/*
 * Shows one group's details: it parses GROUP_ID from the request, loads the group through the
 * accessor's static get using the inherited login entity, puts it on the request as GROUP and
 * forwards to the info JSP. After the forward it writes an operation log entry whose target is the
 * group ID.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

// ユーザグループ詳細表示
//
//[引数]
//   Hashtable p           : 入力条件の保持
//   HttpServletRequest req   : リクエスト
//   HttpServletResponse res  : レスポンス
//   ServletConfig config : サーブレットの初期化パラメータ
//
// ［機能説明］
//   ユーザグループ情報を詳細表示する。

public class GroupInformation extends CommonController {


    static Logger logger = Logger.getLogger(GroupInformation.class.getName());

    public GroupInformation() throws Exception {
		// ハンドラ名を渡す
        super("GroupInformation");
    }

    @Override
    public void processRequest(Hashtable p, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

		// 【MSG】共通処理
        super.processRequest(p, req, res, config);

		// 【MSG】ＪＳＰ名を取得しログに出力する
		logger.debug(this.getClass().toString() + ":Start!");

		//---------------- <ログ追記> ---------------------------------------------
    	String strForLogAction =  "OA0903";
    	String strForLogStatus =  "OS0103";
    	
    	// ASP serial-code mode appends R, giving OA0903R; the status stays OS0103.
    	if ("ON".equals(ServerLicense.isSerialCodeASPMode())) strForLogAction += "R";

		req.getSession(false);
		//---------------- <ログ追記> ---------------------------------------------

		 /* >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		  *  >  メイン処理
		  * <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
		  */
		Group gr = null;
		int grID;
		// Parsed outside the try, so a missing or non-numeric GROUP_ID propagates as
		// NumberFormatException instead of being wrapped as SYS020.
		grID = Integer.parseInt((String)urlParameters.get("GROUP_ID"));		// グループID

		try
		{
			gr = new Group(grID);
			// The model holding only the ID is the lookup key; get's result replaces it, and that
			// result is what the JSP receives.
			gr = jp.co.caldabex.nanako.admin.accessor.Group.get(super.mLoginUserEntity,gr);
			logger.debug("GROUP_ID:"+grID);
		}
		catch(SQLException exSQL)
		{
			// SQL例外をコンソールに表示
			logger.error(req.getRemoteAddr() + "," + exSQL.getMessage() + "," + exSQL.getSQLState());
			exSQL.printStackTrace();
			// SQL failures map to RDB025 after logging the address, message and SQL state; any
			// other failure maps to SYS020.
			throw new CommonException("RDB025",exSQL);
		}
		catch(Exception ex)
		{
			// 例外をコンソールに表示
			ex.printStackTrace();
            throw new CommonException("SYS020",ex);
		}

		//リクエストに取得した値をセットする。

		req.setAttribute("GROUP", gr);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.GROUP_INFO")).forward(req,res);

		logger.debug(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID());

		//オペレーションログの出力
		LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction, strForLogStatus,Integer.toString(grID));

	}
}
