/*
 * Renders the password-analysis input screen, with its buttons shown according to the logged-in
 * user's privileges. After the base controller loads the request, the code drops any analysis list
 * left in the session. It then builds a Privilege from the user ID and a where clause derived from
 * the group ID, and turns four privilege names into boolean flags through DisplayPrivilege. The
 * flags are stored as request attribute DISPLAY for the forwarded JSP. The access log line is
 * written only after the forward returns.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class PasswordAnalyzeInput extends CommonController {

/** ロガー */
	private static Logger logger = Logger.getLogger(PasswordAnalyzeInput.class.getName());

	/** コンストラクタ */
	public PasswordAnalyzeInput() throws Exception {

		super("PasswordAnalyzeInput");
	}

	/**
	 * The base implementation runs first, before anything here reads the inherited
	 * mLoginUserEntity.
	 */
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException, Exception {

		// パラメータのロード
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		// セッションオブジェクトの取得
		HttpSession session = req.getSession(false);

		// セッションからリスト関連を破棄
		session.removeAttribute("PASSWORD_ANALYZE_LIST");

		// ログインユーザ情報の取得
		mLoginUserEntity.getLoginID();
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		// The group ID both scopes the privilege lookup below and appears in the closing log line.
		int executor_group_id = mLoginUserEntity.getGroupID();	//非ルートユーザの時につかう
		String executor_user_id = mLoginUserEntity.getUserID();	//権限のために取得
		//権限チェック用にwhere文を作成する。
		String strWhere = Utils.makeWhereString(executor_group_id);
		// Every getValid call below tests a name against this one bitset.
		Privilege login_Privilege = new Privilege(executor_user_id,strWhere);
			/* 画面イメージフラグ取得 */
			BitSet privilegeBitset = login_Privilege.getBitset();

			Hashtable htBitset = new Hashtable();
			DisplayPrivilege display_privilege = new DisplayPrivilege();

			// 入力補助情報設定機能
			htBitset.put("INFO_BTN", display_privilege.getValid("password_policy_info_btn", privilegeBitset));

			// 利用不可パスワード条件設定機能
			htBitset.put("IMPOSSIBLE_BTN", display_privilege.getValid("password_policy_impossible_btn", privilegeBitset));

			// FIXパスワード情報設定機能
			htBitset.put("FIXPWINFO_BTN", display_privilege.getValid("password_policy_fixpwinfo_btn", privilegeBitset));

			//デバッグ用コード
			logger.debug("login_Privilege.isSubAdmin()="+login_Privilege.isSubAdmin());

			// 事前分析&アラート
			if (login_Privilege.isSubAdmin()){ //サブ管理者は事前分析&アラートを非表示にする
				// Sub-administrators get ANALYZER_BTN forced to false whatever their bitset holds;
				// the other three flags still come from the bitset.
				htBitset.put("ANALYZER_BTN", false);
			}else{
				htBitset.put("ANALYZER_BTN", display_privilege.getValid("password_policy_analyzer_btn", privilegeBitset));
			}

		// アトリビュートに値を持たせる
		req.setAttribute("DISPLAY", htBitset);

		// 解析現状画面へ遷移する
		ServletContext sc = config.getServletContext();
		// The JSP path is looked up under the key JSP.PASSWORD_ANALYZE_INPUT and given a leading
		// slash so it resolves from the context root.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_ANALYZE_INPUT")).forward(req, res);
		// ログ
		logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id );

	}
}
