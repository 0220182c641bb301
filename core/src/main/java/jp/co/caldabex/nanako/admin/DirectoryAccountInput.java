/*
 * Prepares the directory entry and edit screen. OPERATION decides whether to reuse the Directory
 * stored in the session or to start a new empty one. The method then loads the selectable
 * non-system groups. It puts the directory, search criteria, groups and DIR_NOD into the session
 * and forwards to the JSP named by JSP.DirectoryAccountInput. The result-browsing operations
 * expect the DIRECTORY and DSEARCH attributes that DirectoryAccountSearch stores.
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
import jp.co.caldabex.nanako.admin.bean.Directory;
import jp.co.caldabex.nanako.admin.bean.DirectorySearch;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * このクラスは、NANAKOディレクトリ登録・修正入力用のJSPを呼び出す為の画面制御に特化したものです。
 * 
 */
public class DirectoryAccountInput extends CommonController {

	/**
	 * ログを出力する為のインスタンス
	 */
	static Logger logger  = Logger.getLogger(DirectoryAccountInput.class.getName());

	/**
	 * コンストラクタ
	 */
	public DirectoryAccountInput() throws Exception {
		
		super();
	}

	/**
	 * NANAKOディレクトリ登録・修正入力用のJSPを呼び出す為の画面制御に特化したメソッド
	 * @param params リクエストパラメータ
	 * @param req HttpServletRequestオブジェクト
	 * @param res HttpServletResponseオブジェクト
	 * @param config ServletConfigオブジェクト
	 * @throws ServletException Servlet例外
	 * @throws IOException 入出力例外
	 * @throws SQLException SQLException
	 * @throws CommonException 共通例外
	 * @throws Exception 一般例外
	 */
 	@Override
 	public void processRequest(Hashtable params
									,HttpServletRequest req
   								,HttpServletResponse res
   								,ServletConfig config)
   					throws ServletException
   									,IOException
   									,SQLException
   									,CommonException
   									,Exception {

 		// Base controller handling runs first. urlParameters, read below, is a field inherited
 		// from CommonController.
 		super.processRequest(params, req, res, config);
	    
	    logger.debug(this.getClass().toString() + ":Start!");
		
 		// getSession(false) returns null when no session exists, so this request requires an
 		// existing session that holds LOGIN.
 		HttpSession session = req.getSession(false);
 		
 		// セッションからログイン情報を取得
 		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		DirectorySearch dsearch = null;
		Directory dir = null;
		String strOperation = (String) urlParameters.get("OPERATION");
		String search_status = "default";
		
		// OPERATION must be present. extract, next, previous, DIR_NOD and result reuse the session
		// DIRECTORY. Any other value is rewritten to "new" with an empty Directory, so "edit", for
		// example, ends up as "new".
		if (strOperation.equals("extract") 
							|| strOperation.equals("next") 
							|| strOperation.equals("previous")
							|| strOperation.equals("DIR_NOD") 
							|| strOperation.equals("result")) {
			
			// 抽出結果表示
			search_status = "result";

			// セッション情報からCANDIDATEを取得
			dir = (Directory) session.getAttribute("DIRECTORY");

		} else {
			// 新規登録
			strOperation = "new";
			// 新規にCANDIDATEの作成
			dir = new Directory();
		}
		
		// In the reuse branch, a missing DIRECTORY attribute fails here with a
		// NullPointerException.
		logger.debug("dir.size() -->" + dir.size());
		
		// 抽出時・新規時は先頭の行へ移動する
		if (strOperation.equals("extract") || strOperation.equals("new")) {
			// Only extract and new rewind to the first row. next, previous, DIR_NOD and result
			// leave the stored object's position untouched.
			dir.first();

		}
		
		session.setAttribute("DIRECTORY", dir);
					
		// A new entry gets empty criteria. Every other operation reuses the session DSEARCH, which
		// is null if nothing stored one.
		if (strOperation.equals("new")) {
			dsearch = new DirectorySearch();
		} else {
			dsearch = (DirectorySearch) session.getAttribute("DSEARCH");
		}
		
		Group group = null;
		
		// Group IDs below 100 and rows with DELETE_FLAG '1' are excluded, and the list is ordered
		// by name, then by ID. SQL errors map to RDB022 and anything else to SYS020.
		try	{
			
			// グループIDが100未満のシステムグループは対象外とし、
			// システムグループ以外のグループを取得する
			group = new Group("select GROUP_ID,GROUP_NAME from groupmaster "
					+ "where (DELETE_FLAG!='1') and (GROUP_ID>=100"
					+ ") order by GROUP_NAME,GROUP_ID");
			
			logger.debug("GROUP.size():" + group.size());
		
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr()+ ","
										+ ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch( Exception ex ) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		
		String NOD = null;
		
		NOD = (String) urlParameters.get("DIR_NOD");
		
		// DIR_NOD defaults to "20" when absent or empty and is kept as a string in the session.
		if ((NOD == null) || (NOD.equals(""))) {
			NOD = "20";
		}
		
		session.setAttribute("LOGIN",login); 
		req.setAttribute("OPERATION",strOperation);
		
		session.setAttribute("DSEARCH",dsearch);
		
		session.setAttribute("GROUP",group);
		
		session.setAttribute("DIR_NOD",NOD);
		
		ServletContext sc=config.getServletContext();
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.DirectoryAccountInput")).forward(req,res);
        // Logged only after forward returns, so an exception from the JSP skips this access line.
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}
}
