/*
 * Saves a default image password into the group's password policy and then calls refreshPwp. It
 * takes IMAGE_TEXT and IMAGE_POINT from the request and the minimum length from the
 * PASSWORD_INFO_PARAM session table stored by PasswordPolicyImageInput. It prepares the
 * '*'-stripped text, a click-point tokenizer and the combined text from
 * PasswordImpossibleCheck.passwordConstruction, and passes all of them to
 * Pwp.defaultImagePasswordUpdate. No checks are made in this class itself. The errors returned by
 * refreshPwp are forwarded to the result JSP as REFRESH_ERR_LIST.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.Pwp;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>画像パスワード更新処理クラス</p>
 * 概要：画像パスワードの登録/更新を行う。
 */
public class PasswordPolicyImageEntry extends CommonController {
	/**ロガー*/
	private static Logger logger = Logger.getLogger(PasswordPolicyImageEntry.class.getName());

	public PasswordPolicyImageEntry() throws Exception{
		super("PasswordPolicyImageEntry");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Inherited handling runs first; the session read below comes from getSession(false),
		// which does not create a session when none exists.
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

		//---------------------------------------------
		// read_params
		//---------------------------------------------
		// IMAGE_TEXT（文字列）
		String strImage_text = (String)urlParameters.get("IMAGE_TEXT");
		// IMAGE_POINT（文字列）
		String strImage_point = (String)urlParameters.get("IMAGE_POINT");

    	//Sessionのオブジェクト取得
		Hashtable passInfoParam = (Hashtable)session.getAttribute("PASSWORD_INFO_PARAM");
		// 画像パスワード：最小文字数
		int minSize = Integer.parseInt((String)passInfoParam.get("MINIMUM_PASSWORD_SM"));
		// 入力値解析（クリック位置の入力値解析）
		StringTokenizer tknImag =
			new StringTokenizer(strImage_point,"C");
		//*変換処理
		String strFixPass = Utilities.substitute(strImage_text,"*","");

		// 共通部
		// ProhibitionImageと比べるパステキスト作成
		String imgPw = PasswordImpossibleCheck.passwordConstruction(strImage_text,strImage_point);

		//---------------------------------------------
		// データ処理
		//---------------------------------------------
		// 画像パスワード更新処理
		Pwp a_pwp = null;
		// Stays null if the update or refresh throws, but then the exception propagates and
		// nothing is forwarded.
		ArrayList errList = null;
		try{
			// The accessor is bound to the realm-qualified login ID, group ID, client address and
			// the application type "web", and it is created inside the try so that finally can
			// release it.
			a_pwp = new Pwp(
				executor_login_id_realm,
				executor_group_id,
				req.getRemoteAddr(),
				"web");
			// DB更新
			a_pwp.defaultImagePasswordUpdate(
					mLoginUserEntity,strImage_text,strImage_point,minSize,strFixPass,tknImag,imgPw);

			// プロセス連携処理
			errList = a_pwp.refreshPwp();
		} finally {
			// Runs after both the update and the refresh, including when either throws.
			a_pwp.destroy();
			a_pwp = null;
		}

		// 個別転送処理
		req.setAttribute("REFRESH_ERR_LIST", errList);

		// 選択画面へ遷移
		ServletContext sc = config.getServletContext();
		// Reached only when both the update and refreshPwp returned normally.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_POLICY_IMAGE_ENTRY")).forward(req, res);

		// Access line with the client address, realm-qualified login ID and group ID, written
		// after the forward.
		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," +
			executor_group_id
		);
	}
}
