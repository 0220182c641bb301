/*
 * Shows the image password input screen and keeps this request's parameters for the following
 * steps. The whole urlParameters table is stored in the session as PASSWORD_INFO_PARAM.
 * PasswordPolicyImageCheck and PasswordPolicyImageEntry later read MINIMUM_PASSWORD_SM from that
 * table, so this screen must be opened before either of them in the same session.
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
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>画像パスワード画面表示クラス</p>
 * 概要：画像認証パスワードを画面を表示する。
 */
public class PasswordPolicyImageInput extends CommonController {
	/**ロガー*/
	private static Logger logger = Logger.getLogger(PasswordPolicyImageInput.class.getName());

	public PasswordPolicyImageInput() throws Exception{
		super("PasswordPolicyImageInput");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Inherited handling runs first, before urlParameters is stored; the session comes from
		// getSession(false), which returns null instead of creating one.
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + ":Start!");

		//---------------------------------------------
		// セッションを取得
		//---------------------------------------------
		HttpSession session = req.getSession(false);

		//---------------------------------------------
		// 以下は共通変数
		//---------------------------------------------
		// ユーザーIDを取得
		String executor_login_id = mLoginUserEntity.getLoginID();
		// グループIDを取得
		int executor_group_id = mLoginUserEntity.getGroupID();
		// ユーザーID
		String executor_user_id = mLoginUserEntity.getUserID();
		// 管理者ログインID（管理者ログインID＋"@"＋realm）
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();

		//-----------------------------------------------
		// 入力パラメータをセッションに保存
		//-----------------------------------------------
		session.setAttribute("PASSWORD_INFO_PARAM", urlParameters);

		// 個別転送処理
		ServletContext sc = config.getServletContext();
		// The session entry is set before forwarding, and each visit replaces any table stored by
		// an earlier one.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_POLICY_IMAGE_INPUT")).forward(req, res);

		// Written after the forward, with the client address, realm-qualified login ID and group
		// ID.
		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," +
			executor_group_id
		);
	}
}
