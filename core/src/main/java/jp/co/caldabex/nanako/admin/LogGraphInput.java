/*
 * Shows the input screen for log statistics graphs. OPERATION new starts a fresh Graph. Any other
 * value, including none, reuses the Graph stored in the session as GRAPH and marks the screen as
 * result; either way the Graph is put back into the session. The user's privilege bitset decides
 * whether the archive button is shown, and that flag reaches the JSP in DISPLAY.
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
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Graph;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>ログの統計グラフの条件を入力する画面。</p>
 */
public class LogGraphInput extends CommonController
{
    static Logger logger=Logger.getLogger(AccessLogSearchInput.class.getName());

    /**
     * コンストラクタ
     * @throws Exception 例外が発生します
     */
    public LogGraphInput() throws Exception
    {
        super("LogGraphInput");
    }

    /*-----------------------------------------------------------------*/
    /**
     * 実装部
     * @param params URLパラメータ
     * @param req HTTPリクエスト
     * @param res HTTPレスポンス
     * @param config サーブレットコンフィグ
     * @throws ServletException サーブレット例外が発生します
     * @throws IOException I/O例外が発生します
     * @throws SQLException SQL例外が発生します
     * @throws CommonException 例外が発生します
     * @throws Exception エラーが発生します。
     */
    public void processRequest (Hashtable params, HttpServletRequest req,
                      HttpServletResponse res, ServletConfig config)
                      throws ServletException, IOException, SQLException, CommonException, Exception
    {
        super.processRequest(params,req,res,config);

		logger.debug(this.getClass().toString()+":Start!");

        //セッションからログインユーザ情報を取得する
        HttpSession session = req.getSession(false);
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		//パラメータからデータを取得する
		String strOperation=(String)urlParameters.get("OPERATION");
		Graph graph=null;

		// 画面の表示状態を取得する。
		if(strOperation!=null && strOperation.equals("new")){//操作の種類が"new"の場合
			strOperation ="new";
			graph=new Graph();
		}else{
			strOperation="result";
			// Whatever Graph an earlier request stored under GRAPH is picked up here.
			graph = (Graph) session.getAttribute("GRAPH");
		}
		//サーブレットからJSPへログイン情報といっしょに表示権限を渡す
		String strLogin_User_ID = login.getUserID();
		// Privilege is looked up for this user ID with a WHERE condition built from the login
		// group ID; its bitset is what DisplayPrivilege checks below.
		String strWhere = Utils.makeWhereString(login.getGroupID());
		Privilege login_Privilege = new Privilege(strLogin_User_ID,strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();
		// ARCHIVE_BTN holds the result of checking the log.archive_btn privilege against the
		// user's bitset.
		htBitset.put("ARCHIVE_BTN",display_privilege.getValid("log.archive_btn",privilegeBitset));
		// JSPへ表示権限の渡し
	 	req.setAttribute("DISPLAY",htBitset);

		req.setAttribute("OPERATION",strOperation);
		// Storing the Graph back keeps it for the next request, and a new request replaces any
		// earlier one.
		session.setAttribute("GRAPH",graph);

		//ディスパッチャ
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.LogGraphInput")).forward(req,res);
		logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());

    }
}
