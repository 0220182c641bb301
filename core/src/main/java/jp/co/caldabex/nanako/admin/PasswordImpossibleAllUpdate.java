/*
 * Saves a whole set of prohibited image-password entries in one request. IMPOSSBLE_SIZE must first
 * parse as an integer. The full urlParameters table and the login user are then handed to an
 * accessor ProhibitionImage, built for the executor's realm login ID, group, client address and
 * the "web" channel. A finally block destroys the accessor, so its database connection is closed
 * whether update succeeds or throws. Only after a successful update is the result page forwarded
 * and the action logged.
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

public class PasswordImpossibleAllUpdate extends CommonController {

/** ロガー */
	private static Logger logger = Logger.getLogger(PasswordImpossibleAllUpdate.class.getName());

	/** コンストラクタ */
	public PasswordImpossibleAllUpdate() throws Exception {

		super("PasswordImpossibleAllUpdate");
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
		String strImpoSize = (String)urlParameters.get("IMPOSSBLE_SIZE");
		// 件数が数値であることを確認する
		Integer.parseInt(strImpoSize);

		Hashtable url_parameters = urlParameters;

		ProhibitionImage a_prohibition_image = null;

		try{
			a_prohibition_image = new ProhibitionImage(executor_login_id_realm, executor_group_id, req.getRemoteAddr(), "web");
			// update receives every request parameter, not just the count, so the accessor decides
			// which keys it reads.
			a_prohibition_image.update(mLoginUserEntity, url_parameters);

		} finally {

			// データベースの切断
			a_prohibition_image.destroy();

			a_prohibition_image = null;
		}

		// 実行した処理に応じて画面遷移する
		ServletContext sc = config.getServletContext();
		// The page under JSP.PASSWORD_IMPOSSIBLE_UPDATE is reached only if update returned
		// normally.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_UPDATE")).forward(req, res);
		// ログ
		logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id + "," + "AllUpDate");
	}
}
