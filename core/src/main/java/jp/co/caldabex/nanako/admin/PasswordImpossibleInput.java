/*
 * Displays the input screen for registering an image that image passwords may not use. It runs the
 * inherited request handling and reads only the group ID and realm-qualified login ID, which it
 * uses for the access log line. The request is then forwarded to the input JSP without reading
 * parameters or setting request attributes.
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
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>認証不可画像入力画面表示クラス</p>
 * 概要：認証不可画像の入力画面を表示する。
 */
public class PasswordImpossibleInput extends CommonController {
	/**ロガー*/
	private static Logger logger = Logger.getLogger(PasswordImpossibleInput.class.getName());

	public PasswordImpossibleInput() throws Exception{
		super("PasswordImpossibleInput");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Inherited handling runs first, before mLoginUserEntity is read.
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + ":Start!");

		//---------------------------------------------
		// セッションを取得
		//---------------------------------------------
		req.getSession(false);

		//---------------------------------------------
		// 以下は共通変数
		//---------------------------------------------
		// グループIDを取得
		int executor_group_id = mLoginUserEntity.getGroupID();
		// 管理者ログインID（管理者ログインID＋"@"＋realm）
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();

		// 画像表示処理
		ServletContext sc = config.getServletContext();
		// No attributes are added here, so the JSP sees only what the incoming request and earlier
		// processing already carry.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_INPUT")).forward(req, res);

		// Same address, login-with-realm and group ID format as the other screens in this set,
		// written after the forward returns.
		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," +
			executor_group_id
		);
	}
}
