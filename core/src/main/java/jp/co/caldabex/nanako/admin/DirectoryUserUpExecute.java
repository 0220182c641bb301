/*
 * Writes the values edited on the directory linkage screen into the session's Directory through
 * indexed update calls, then returns to the directory entry page. The op parameter sets the
 * next-screen code and is stored as REG_OPTION, which DirectoryDecision reads to choose its
 * branch. ERR_FLAG is reset to "0". Any exception, including a missing op or a non-numeric METHOD,
 * ends in CommonException SYS019 without forwarding.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ディレクトリ連携処理画面にてユーザ情報が書き換えられる場合使用する更新サーブレット
 *
 */

public class DirectoryUserUpExecute extends CommonController {

	/**
	 * log4j
	 */
	static Logger logger = Logger.getLogger(DirectoryUserUpExecute.class.getName());

	/**
	 * コンストラクタ
	 */
	public DirectoryUserUpExecute() throws Exception {
	}

	/**
	 * 実行処理
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException,IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);

		logger.debug( this.getClass().toString() + " :Start!" );


		// Requires an existing session holding "LOGIN" and "DIRECTORY".
		HttpSession session		= req.getSession(false);	// セッションのインスタンス
		LoginUser login			= (LoginUser)session.getAttribute("LOGIN");
		Directory dir			= (Directory)session.getAttribute("DIRECTORY");
		DirectorySearch dsearch = new DirectorySearch();
		int NumOfUpdated 		= 0;						// 更新件数

		try{
			// 画面からのパラメータの取得
			String strOperation = (String)urlParameters.get("op");
			logger.debug("strOperation -->" + strOperation);
			// 遷移先判定用
			if(strOperation.equals("1")){
				req.setAttribute("CODE","1");
			} else if(strOperation.equals("2")){
				req.setAttribute("CODE","2");
			} else if(strOperation.equals("3")){
				req.setAttribute("CODE","3");
			} else {
				req.setAttribute("CODE","0");
			}

			// Directoryからのデータ取得後、更新⇒再セット
			String strUp			= "";

			// 必須項目
			dir.updateString(1,dir.getStringForHtml("CONFIG_NAME"));		// CONFIG_NAME
			dir.updateString(2,dir.getStringForHtml("DN"));				// DN
			dir.updateString(3,dir.getStringForHtml("USER_ID"));			// USER_ID

			dir.updateString(4,(String)urlParameters.get("NAME"));		// NAME
			dir.updateString(5,(String)urlParameters.get("MAIL"));		// MAIL
			dir.updateString(6,(String)urlParameters.get("POST"));		// POST
			dir.updateString(7,(String)urlParameters.get("BELONG"));		// BELONG
			dir.updateString(8,(String)urlParameters.get("POST_CD"));		// POST_CD
			dir.updateString(9,(String)urlParameters.get("BIRTHDAY"));	// BIRTHDAY
			dir.updateString(10,(String)urlParameters.get("BLOOD"));		// BLOOD

			dir.updateString(11,dir.getStringForHtml("LOGIN_ID"));		// LOGIN_ID
			// REG_USER_ID and REG_LOGIN_ID take the request's USER_ID and LOGIN_ID, and the
			// directory's own LOGIN_ID column is kept.
			dir.updateString(12,(String)urlParameters.get("USER_ID"));	// REG_USER_ID
			dir.updateString(13,(String)urlParameters.get("LOGIN_ID"));	// REG_LOGIN_ID
			dir.updateString(14,(String)urlParameters.get("op"));			// REG_OPTION

			// Only op 2 sets LIST_NAME and LIMIT_DATE. Op 1 or 3 parses METHOD as an int.
			if(strOperation.equals("2")){
				dir.updateString(15,(String)urlParameters.get("LIST_NAME"));	// LIST_NAME
				dir.updateString(16,(String)urlParameters.get("LIMIT_DATE"));	// LIMIT_DATE
			} else if(strOperation.equals("1") || strOperation.equals("3")) {
				dir.updateInt(17,Integer.parseInt((String)urlParameters.get("METHOD")));	// METHOD
			}


			// Setting ERR_FLAG to "0" makes the row eligible for DirectoryDecision again.
			dir.updateString(18,"0");			// ERROR用フラグ
			// Reached only if every update above succeeded, so STATUS is "OK" whenever no
			// exception was thrown.
			NumOfUpdated++;

		} catch (Exception ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw (new CommonException("SYS019"));
		}

		// 完全処理終了時の処理
		String sarf = "";
		if(NumOfUpdated>0){
			sarf = "OK";
		} else {
			sarf = "NG";
		}
		session.setAttribute("DIRECTORY",dir);
		session.setAttribute("LOGIN",login);
		req.setAttribute("OPERATION","UPUSER");
		req.setAttribute("STATUS",sarf);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.DirectoryEntry")).forward(req, res);
		logger.info( req.getRemoteAddr() + "," + login.getOrgLoginID());
	}
}
