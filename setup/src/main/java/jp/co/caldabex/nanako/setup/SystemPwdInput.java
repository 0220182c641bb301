/*
 * Prepares the administrator password input form. It requires a LOGIN attribute in the existing
 * session, sets the five password fields to empty strings and clears the error object, then
 * forwards to the input page.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 管理者パスワード設定
 */
public class SystemPwdInput extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass().getName());

// ContorollerLayer
	/**
	 * コンストラクタ
	 */
	public SystemPwdInput() throws Exception {
		super("SystemPwdInput");
	}

	/**
	 * デストラクタ
	 */
    public void finalize() throws Throwable{
        super.finalize();
    }

	/**
	 * このクラスのプロセス処理:SystemPwdInput(OverRide)
	 *
	 * @param	Hashtable params ：リクエストオブジェクト(プロセス処理で必要なオブジェクトのみ)
	 * @param	HttpServletRequest req ：リクエストオブジェクト
	 * @param	HttpServletResponse res ：レスポンスオブジェクト
	 * @param	ServletConfig config ：サーブレット設定オブジェクト
	 *
	 * @throws CommonException ：業務例外
	 *
	 * @return なし
	 */
	public void processRequest( Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config ) throws ServletException, IOException, CommonException, Exception {

		//コントローラの初期処理
		super.processRequest(params, req, res, config);

		//ログ
		logger.info("SystemPwdInput start");

		//セッションからオブジェクトを取得
		HttpSession session = req.getSession(false);

		//ログイン判定
		String loginStr = (String) session.getAttribute("LOGIN");
		// Without LOGIN in the session the request ends with SYS005; getSession(false) is assumed
		// to return an existing session.
		if(loginStr == null) {
			//ログイン情報無し
			throw new CommonException("SYS005");
		}

		// One empty string fills every field, so each field the page reads starts blank.
		String test = "";

		//ROOTパスワード
		req.setAttribute("ROOT_PW1", test);
		req.setAttribute("ROOT_PW2", test);
		//システム管理者パスワード
		req.setAttribute("SMXD_PW1", test);
		req.setAttribute("SMXD_PW2", test);
		//現在の管理者パスワード
		req.setAttribute("EXIST_ROOT_PWD", test);

		//エラーオブジェクトを初期化
		req.setAttribute("EXP", null);

		//遷移
		ServletContext sc = config.getServletContext();		// サーブレットコンテキストを読み出す
		// EXP was set to null above, which under the servlet API removes that attribute, so no
		// error object reaches the page.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SYSTEM_PWD_INPUT")).forward( req, res );

		// Logged after forward returns, once the target page has been processed.
		logger.info("SystemPwdInput end");
	}
}
