/*
 * Shows the password policy input form for the logged-in user's group. The current policy is
 * loaded through the accessor's static get and, when the session holds PASSWORD_INFO_PARAM,
 * overlaid with those saved parameter values. The result is exposed to the JSP as PASSWORD_INFO
 * together with a DISPLAY table of button-visibility flags.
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
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <b>パスワードポリシー入力画面(入力)コントローラークラス</b> <hr>
 * <B>処理概要</B><BR>
 * パスワードポリシー入力画面(入力)を表示する。
 * 
 */
public class PasswordPolicyInfoInput extends CommonController {

	/**
	 * log4jインスタンス生成
	 */
	private static Logger logger = Logger.getLogger( PasswordPolicyInfoInput.class
			.getName () );

	public PasswordPolicyInfoInput () throws Exception {
		super ( "PasswordPolicyInfoInput" );
	}

	/**
	 * リクエストの処理を行う。
	 * 内部パスワードディレクティブインスタンス生成し、リクエスト属性へ格納する。<br>
	 */
	public void processRequest ( Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config ) throws ServletException,
			IOException, SQLException, CommonException, Exception {
		// Must run before mLoginUserEntity is read.
		super.processRequest ( params, req, res, config );
		logger.debug ( this.getClass ().toString () + ":Start!" );

		// No session is created here; the code needs one to exist, since getAttribute is called on
		// it directly.
		HttpSession session = req.getSession ( false );
		
		//共通情報取得
		String executor_login_id = mLoginUserEntity.getLoginID();
		// The group id selects which policy is loaded and filters the privilege bits.
		int executor_group_id = mLoginUserEntity.getGroupID(); 
		String executor_user_id = mLoginUserEntity.getUserID(); 
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm(); 		

		// パスワードポリシー情報を取得し、セッション属性にパラメータ情報があれば反映する
		Pwp m_pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(executor_group_id);
		// Saved parameters override the stored values for a single display only: the attribute is
		// removed right after it is applied, so a later request shows the stored policy again.
		if ( session.getAttribute ( "PASSWORD_INFO_PARAM" ) != null ) {
			m_pwp.setUrlParameters ( (Hashtable)session.getAttribute ( "PASSWORD_INFO_PARAM" ) );

			// パラメータ情報の削除
			session.removeAttribute ( "PASSWORD_INFO_PARAM" );
		}

		// リクエスト属性にパスワードディレクティブを格納する
		req.setAttribute ( "PASSWORD_INFO", m_pwp);



		//ボタン表示可否情報を取得
		String strWhere = Utils.makeWhereString( executor_group_id ); 
		// Privilege bits for the user, filtered by the group's where string, decide each button
		// through DisplayPrivilege.getValid.
		Privilege login_Privilege = new Privilege (
		executor_user_id, strWhere );
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();

		//各ボタンの表示可否を設定
		htBitset.put("INFO_BTN", display_privilege.getValid("password_policy_info_btn" , privilegeBitset) );
		htBitset.put("IMPOSSIBLE_BTN", display_privilege.getValid("password_policy_impossible_btn" , privilegeBitset) );
		htBitset.put("FIXPWINFO_BTN", display_privilege.getValid("password_policy_fixpwinfo_btn" , privilegeBitset) );
		logger.debug("login_Privilege.isSubAdmin()=" + login_Privilege.isSubAdmin());
		// For a sub-administrator, ANALYZER_BTN is false whatever the privilege bits say; the
		// other three buttons follow the bits as usual.
		if(login_Privilege.isSubAdmin()) {	// サブ管理者の場合はいかなる場合も表示されない
			htBitset.put("ANALYZER_BTN", false );
		}
		else {
			htBitset.put("ANALYZER_BTN", display_privilege.getValid("password_policy_analyzer_btn" , privilegeBitset) );
		}

		req.setAttribute ( "DISPLAY", htBitset );


		// Forwards to the page named by JSP.PASSWORD_POLICY_INFO_INPUT; the info log is written
		// after the forward returns.
		ServletContext sc = config.getServletContext ();
		sc.getRequestDispatcher (
				"/" + Utilities.getJSPName ( "JSP.PASSWORD_POLICY_INFO_INPUT" ) ).forward (
				req, res );

		logger.info ( req.getRemoteAddr () + "," + executor_login_id_realm + ","
				+ executor_group_id );
	}
}
