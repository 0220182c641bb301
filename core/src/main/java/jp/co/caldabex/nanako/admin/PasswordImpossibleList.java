/*
 * Shows the list of images that image passwords may not use for the administrator's group, along
 * with the configured maximum number of registrations and a table of which buttons the screen may
 * enable. Button flags come from the administrator's privilege bitset: Privilege is built from the
 * user ID and a group-specific WHERE string, and DisplayPrivilege.getValid checks each named
 * screen item against that bitset. The list, maximum and flag table go on the request as
 * PASSWORD_IMPOSSIBLE_LIST, IMAGE_MAX and DISPLAY before the forward to the list JSP. The access
 * line and an operation log entry are written afterwards.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.ProhibitionImage;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>パスワード認証不可画像一覧表示画面表示クラス</p>
 * 概要：画像コレクションの画像一覧表示を表示する。
 */
public class PasswordImpossibleList extends CommonController {

	/**ロガー*/
	static Logger logger = Logger.getLogger(PasswordImpossibleList.class.getName());

	/**ログ（操作履歴・ユーザー操作）：OA2702参照つき*/
	String strForLogAction = "OA2702";
	/**ログ（操作履歴・結果状態）：OS0103成功*/
	String strForLogStatus = "";

	public PasswordImpossibleList() throws Exception{
		super("PasswordImpossibleList");
	}

	@Override
	public void processRequest(
    	Hashtable				params,
    	HttpServletRequest		req,
		HttpServletResponse		res,
		ServletConfig			config
	) throws ServletException, IOException, SQLException, CommonException, Exception {

		// Inherited handling must run before mLoginUserEntity is read below.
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

		//-----------------------------------------------
		// 画像一覧を取得
		//-----------------------------------------------
		ArrayList password_impossible = ProhibitionImage.get(executor_group_id);

		// プロパティより、最大登録数を取得
		String strImgMax = Utilities.getUserProperty("PROHIBITION_IMAGE_MAX_REGIST");

		// プロパティ
		req.setAttribute("IMAGE_MAX", strImgMax);
		// 作成リスト
		req.setAttribute("PASSWORD_IMPOSSIBLE_LIST", password_impossible);

		// 権限制御ロジック用Where句を取得
		String strWhere = Utils.makeWhereString(executor_group_id);
		// 取得したWHERE句文字列を引数に、ロジッククラスPrivilege をインスタンス化
		Privilege login_Privilege = new Privilege(executor_user_id, strWhere);
		// 権限ビットを取得
		BitSet privilegeBitset = login_Privilege.getBitset();

		// 権限判定用ハッシュマップ生成
		Hashtable htBitset = new Hashtable();
		// 権限クラスのインスタンス化
		DisplayPrivilege	display_privilege = new DisplayPrivilege();

		// ---------------------------------------------
		// 照会権＋編集権以上がある場合に使用可能
		// ---------------------------------------------
		// 画像認証パスワード：照会権/編集権判定
		htBitset.put("INFO_BTN",					display_privilege.getValid("password_policy_info_btn", privilegeBitset));
		// 画像認証パスワード：編集権判定
		htBitset.put("IMPOSSIBLE_BTN",				display_privilege.getValid("password_policy_impossible_btn", privilegeBitset));
		// 初期画像認証パスワード：編集権判定
		htBitset.put("FIXPWINFO_BTN",				display_privilege.getValid("password_policy_fixpwinfo_btn", privilegeBitset));
		// [画像パスワード解析ツール]ボタン、[Back]ボタン：編集権判定
		logger.debug("login_Privilege.isSubAdmin()=" +  login_Privilege.isSubAdmin());
		//もしも、サブ管理者の場合は画像パスワード解析ボタンは表示されないようにする
		if(login_Privilege.isSubAdmin()){
			// Sub-administrators get false for the analyzer button whatever their bitset grants,
			// so getValid is not consulted for them.
			htBitset.put("ANALYZER_BTN",				false);
		}else{
			// For everyone else, the analyzer button follows the password_policy_analyzer_btn
			// check like the other three buttons.
			htBitset.put("ANALYZER_BTN",				display_privilege.getValid("password_policy_analyzer_btn", privilegeBitset));
		}

		// DISPLAY holds the keys INFO_BTN, IMPOSSIBLE_BTN, FIXPWINFO_BTN and ANALYZER_BTN; the
		// forwarded JSP is where these names are consumed, so they must stay in step with it.
		req.setAttribute("DISPLAY", htBitset);

		//画像表示
		ServletContext sc = config.getServletContext();
		// IMAGE_MAX is passed on as the raw property string; it is not parsed or compared with the
		// list size here.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_IMPOSSIBLE_LIST")).forward(req, res);

		// Written after the forward, with the client address, realm-qualified login ID and group
		// ID.
		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," +
			executor_group_id
		);

		//-----------------------------------------
		// 操作ログ出力
		//-----------------------------------------
		strForLogStatus = "OS0103";
		// strForLogStatus is set to "OS0103" just before this call, so this entry is only written
		// once the forward and everything before it have completed without an exception.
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
	}
}
