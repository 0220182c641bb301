/*
 * Registers a new image that image passwords may not use, for the logged-in administrator's group.
 * The trimmed IMAGE_NAME, IMAGE_TEXT, IMAGE_POINT and INVALID_FLAG parameters are read, and the
 * name, invalid flag and group ID go into a model ProhibitionImage whose own validation runs
 * before any database work. Only when that validation reports no errors is an accessor created,
 * bound to the realm-qualified login ID, group, client address and "web". The accessor adds the
 * record with the raw text and click-point strings and is destroyed in a finally block. The
 * request is then forwarded to the entry result JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.ProhibitionImage;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <p>画像パスワード更新処理クラス</p>
 * 概要：画像パスワードの登録/更新を行う。
 */
public class PasswordImpossibleEntry extends CommonController {
	/**ロガー*/
	private static Logger logger = Logger.getLogger(PasswordImpossibleEntry.class.getName());

	public PasswordImpossibleEntry() throws Exception{
		super("PasswordImpossibleEntry");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Must stay first, because the reads of mLoginUserEntity and urlParameters below come from
		// the inherited state.
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + ":Start!");

		//---------------------------------------------
		// セッションを取得
		//---------------------------------------------
		req.getSession(false);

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
		// read_params（見出し画像）
		//---------------------------------------------
		// IMAGE_NAME（文字列）：トリム
		String strImage_name = ((String)urlParameters.get("IMAGE_NAME")).trim();

		// IMAGE_TEXT（文字列）：トリム
		String strImage_text = ((String)urlParameters.get("IMAGE_TEXT")).trim();

		// IMAGE_POINT（文字列）：トリム
		String strImage_point = ((String)urlParameters.get("IMAGE_POINT")).trim();

		// 無効（文字列）：トリム
		String strInvalid_check = ((String)urlParameters.get("INVALID_FLAG")).trim();

		// 無効フラグ未指定時は"0"
		if(isNullOrEmpty(strInvalid_check)) {
			// A flag that isNullOrEmpty reports as empty becomes "0" before it reaches the model.
			// Trimming happens first, so a value of only spaces is also treated this way if
			// isNullOrEmpty counts "" as empty.
			strInvalid_check = "0";
		}

		// 入力値解析（数値・文字列）
    	//クリック位置の入力値解析
		StringTokenizer tknImag =
			new StringTokenizer(strImage_point,"C");

		//*変換処理
		String strFixPass = Utilities.substitute(strImage_text,"*","");

		String imgPw = "";

		// 入力値チェック
		ProhibitionImage m_prohibition_image = new ProhibitionImage();
		// 見出し画像：画像名
		m_prohibition_image.setImage_name(strImage_name);
		// 見出し画像：無効
		m_prohibition_image.setInvalid_flag(strInvalid_check);
		// グループID設定
		m_prohibition_image.setGroup_id(executor_group_id);

		// エラーメッセージ格納クラスの作成
		ValidationException vException = new ValidationException();
		// validateメソッド呼び出し
		vException = m_prohibition_image.getValidationException();
		// エラーメッセージが存在していたらValidationExceptionをスローする。
		if (vException.getErrorSize() != 0) {
			// Only the number of errors is logged here; the error codes themselves travel in the
			// thrown exception.
			logger.error("vException.getErrorSize()=" + vException.getErrorSize());
			// Thrown before the accessor is created, so input that fails model validation never
			// reaches the database.
			throw vException;
		}

		// ---------------------------------------------
		// データ処理
		// ---------------------------------------------

		jp.co.caldabex.nanako.admin.accessor.ProhibitionImage a_prohibition_image = null;
		try{
			// Created inside the try so that, once construction succeeds, the finally block
			// releases the accessor even when add throws.
			a_prohibition_image = new jp.co.caldabex.nanako.admin.accessor.ProhibitionImage(
				executor_login_id_realm,
				executor_group_id,
				req.getRemoteAddr(),
				"web");
			// DB更新
			a_prohibition_image.add(mLoginUserEntity, m_prohibition_image, strImage_text, strImage_point);
		} finally {
			// Runs on both the normal and the exceptional exit from add; an exception from add
			// still propagates after this cleanup.
			a_prohibition_image.destroy();
			a_prohibition_image = null;
		}

		// 選択画面へ遷移
		ServletContext sc = config.getServletContext();
		// Reached only after add returns normally, since any exception from it skips the forward
		// and the log line.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_INPUT_ENTRY")).forward(req, res);


		// Comma-separated client address, realm-qualified login ID and group ID, written only
		// after the forward has returned.
		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," +
			executor_group_id
		);
	}
}
