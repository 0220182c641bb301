/*
 * Shows the detail screen for one image registered as not usable for image passwords, found by the
 * TARGET_ID URL parameter within the logged-in administrator's group. After the inherited request
 * handling runs, the image is fetched through the accessor and placed on the request with the
 * trimmed KOBAN value. The request is then forwarded to the detail JSP, and an access line and an
 * operation log entry are written. When no image matches, nothing is forwarded or logged and a
 * ValidationException is raised instead.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.ProhibitionImage;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <p>パスワード認証不可画像表示画面呼び出しクラス</p>
 * 概要：画像コレクションの画像詳細画面を表示する。
 */
public class PasswordImpossibleDetails extends CommonController {
	/**ロガー*/
	private static Logger logger = Logger.getLogger(PasswordImpossibleDetails.class.getName());

	/**ログ（操作履歴・ユーザー操作）：OA2706照会*/
	private String strForLogAction = "OA2706";
	/**ログ（操作履歴・結果状態）：OS0103成功*/
	private String strForLogStatus = "OS0103";

	public PasswordImpossibleDetails() throws Exception{
		super("PasswordImpossibleDetails");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Inherited handling runs before any read of the inherited fields mLoginUserEntity and
		// urlParameters below.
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
		// read_params（プロパティー：画像データ）
		//---------------------------------------------
		// TARGET_ID（文字列）：トリム
		String strTarget_id = ((String)urlParameters.get("TARGET_ID")).trim();

		// 候補（文字列）：トリム
		String strKoban = ((String)urlParameters.get("KOBAN")).trim();

		// 認証不可画像を取得
		ProhibitionImage m_prohibition_image = jp.co.caldabex.nanako.admin.accessor.ProhibitionImage.get(executor_group_id, Integer.parseInt(strTarget_id));

		// The lookup takes both the group ID and the parsed TARGET_ID, so an image from another
		// group returns null here just like a missing one. A TARGET_ID that is not a decimal
		// integer fails earlier in Integer.parseInt with NumberFormatException.
		if(m_prohibition_image != null) {
			// KOBAN plays no part in the lookup; it is only trimmed and handed to the JSP.
			req.setAttribute("KOBAN", strKoban);
			req.setAttribute("PROHIBITION_IMAGE", m_prohibition_image);

			ServletContext sc = config.getServletContext();
			// The JSP path comes from the JSP.PASSWORD_IMPOSSIBLE_DETAILS key, and the leading "/"
			// is needed because ServletContext.getRequestDispatcher only accepts context-relative
			// paths starting with a slash.
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_DETAILS")).forward(req, res);

			// Written after forward returns, so a view is logged only when the forward did not
			// throw.
			logger.info(
				req.getRemoteAddr() + "," +
				executor_login_id_realm + "," +
				executor_group_id
			);

			//-----------------------------------------
			// 操作ログ出力
			//-----------------------------------------
			LogManager.writeOperationLog(
					2,											//[1-1]操作ID
					new Timestamp(System.currentTimeMillis()),	//[1-2]操作日時
					"web",										//[1-3]APP種別
					executor_login_id_realm,					//[1-4]ユーザーID
					Integer.toString(executor_group_id),		//[1-5]グループID
					req.getRemoteAddr(),						//[1-6]クライアントIPアドレス
					strForLogAction,							//[1-7]ユーザー操作ログID
					strForLogStatus,							//[1-8]結果状態
					""											//[1-9]エラーコード
				);

		} else {
			// Thrown without forwarding, so neither the access line nor the operation log is
			// written for an unmatched ID.
			throw new ValidationException("IPP052");
		}
	}
}
