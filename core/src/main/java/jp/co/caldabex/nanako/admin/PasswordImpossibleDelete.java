/*
 * Deletes one prohibited image-password entry chosen by TARGET_ID. An accessor ProhibitionImage is
 * created for the executor's realm login ID, group, client address and the "web" channel. delete
 * receives the login user and the ID parsed as an int, so a non-numeric ID throws
 * NumberFormatException inside the try. The finally block destroys the accessor on both paths.
 * Only after a successful delete is the result page forwarded and the action logged with the
 * target ID.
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
import jp.co.caldabex.nanako.admin.accessor.ProhibitionImage;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class PasswordImpossibleDelete extends CommonController {

/** ロガー */
	private static Logger logger = Logger.getLogger(PasswordImpossibleDelete.class.getName());

	/** コンストラクタ */
	public PasswordImpossibleDelete() throws Exception {

		super("PasswordImpossibleDelete");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException, Exception {

		// パラメータのロード
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		// セッションオブジェクトの取得
		req.getSession(false);

		// ログインユーザ情報の取得
		mLoginUserEntity.getLoginID();
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		int executor_group_id = mLoginUserEntity.getGroupID();	//非ルートユーザの時につかう
		mLoginUserEntity.getUserID();

		// パラメーター取得
		String targetId = (String)urlParameters.get("TARGET_ID");
		ProhibitionImage a_prohibition_image = null;

		try{
			a_prohibition_image = new ProhibitionImage(executor_login_id_realm, executor_group_id, req.getRemoteAddr(), "web");
			a_prohibition_image.delete(mLoginUserEntity, Integer.parseInt(targetId));

		} finally {

			// データベースの切断
			a_prohibition_image.destroy();

			a_prohibition_image = null;
		}

		// 実行した処理に応じて画面遷移する
		ServletContext sc = config.getServletContext();
		// This page is reached only when delete returned normally; any exception propagates after
		// the accessor is destroyed.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_DELETE")).forward(req, res);
		// ログ
		logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id + "," + targetId + "," + "delete");
	}
}
