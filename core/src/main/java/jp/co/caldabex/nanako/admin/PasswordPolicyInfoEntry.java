/*
 * Saves the password policy submitted from the confirmation form for the logged-in user's group,
 * then forwards to the policy result page. Form values are read from urlParameters and set on a
 * PwpModel, which is checked for validation errors before anything is written. If there are none,
 * the accessor Pwp writes the model, refreshes the policy and returns a list of refresh errors;
 * the accessor is released in a finally block. After that, the four button-visibility flags are
 * computed from the user's privilege bits. The session attribute PASSWORD_INFO_PARAM, which the
 * input controller uses to refill the form, is cleared only after the update succeeds.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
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
import jp.co.caldabex.nanako.admin.model.PwpModel;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <b>パスワードポリシー入力画面(確認)コントローラークラス</b> <hr>
 * <B>処理概要</B><BR>
 * パスワードポリシー入力画面(確認)を表示し、パスワードポリシー情報の更新を行う。
 * 
 */
public class PasswordPolicyInfoEntry extends CommonController {

	/**
	 * log4jインスタンス生成
	 */
	private static Logger logger = Logger.getLogger( PasswordPolicyInfoEntry.class
			.getName () );

	public PasswordPolicyInfoEntry () throws Exception {
		super ( "PasswordPolicyInfoEntry" );
	}

	/**
	 * リクエストの処理を行う。
	 * 確認画面のフォームパラメータから内部パスワードディレクティブへインタンスを生成し、
	 * 内部パスワードディレクティブの更新を行い、再生を行う。<br>
	 */
	public void processRequest ( Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config ) throws ServletException,
			IOException, SQLException, CommonException, Exception {
		// Runs before any inherited field such as urlParameters or mLoginUserEntity is read.
		super.processRequest ( params, req, res, config );
		logger.debug ( this.getClass ().toString () + ":Start!" );

		// getSession(false) never creates a session, so one must already exist when
		// removeAttribute is reached near the end.
		HttpSession session = req.getSession ( false );
		
		//共通情報取得
		String executor_login_id = mLoginUserEntity.getLoginID();
		// The group id comes from the logged-in user, not the form; it sets the policy's group and
		// also builds the privilege filter.
		int executor_group_id = mLoginUserEntity.getGroupID(); 
		String executor_user_id = mLoginUserEntity.getUserID(); 
		// The login id with realm identifies the executor to the accessor and in the closing info
		// log.
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm(); 		

		//空白チェック
		String strHistory_save_num = (String) urlParameters.get("HISTORY_SAVE_NUM");
		String strChar_check = (String) urlParameters.get("CHAR_CHECK");
		// Flag parameters fall back to "0" when isNullOrEmpty is true for them, so an absent flag
		// is stored as "0" rather than null.
		if ( isNullOrEmpty(strChar_check) ){ strChar_check = "0"; }
		String strFixpw_impossible = (String) urlParameters.get("FIXPW_IMPOSSIBLE");
		if ( isNullOrEmpty(strFixpw_impossible) ){ strFixpw_impossible = "0"; }
		String strMouse = (String) urlParameters.get("MOUSE");
		if ( isNullOrEmpty(strMouse) ){ strMouse = "0"; }

		// PASSWORD_TYPE and DEFAULT_PASSWORD get no fallback and reach the model as sent, possibly
		// null.
		String strPassword_type = (String) urlParameters.get("PASSWORD_TYPE");
		String strDefault_password = (String) urlParameters.get("DEFAULT_PASSWORD");
		String strDefpw_prohibition = (String) urlParameters.get("DEFPW_PROHIBITION");
		if ( isNullOrEmpty(strDefpw_prohibition) ){ strDefpw_prohibition = "0"; }
		String strMinimun_password = (String) urlParameters.get("MINIMUM_PASSWORD");
		String strFixpw_valid = (String) urlParameters.get("FIXPW_VALID");
		String strFixpw_alarm = (String) urlParameters.get("FIXPW_ALARM");
		String strMinimun_password_sm = (String) urlParameters.get("MINIMUM_PASSWORD_SM");
		String strImagepw_valid_flag = (String) urlParameters.get("IMAGEPW_VALID_FLAG");
		if ( isNullOrEmpty(strImagepw_valid_flag) ){ strImagepw_valid_flag = "0"; }
		String strImagepw_valid_tran = (String) urlParameters.get("IMAGEPW_VALID_TRAN");
		if ( isNullOrEmpty(strImagepw_valid_tran) ){ strImagepw_valid_tran = "0"; }
		String strImagepw_valid = (String) urlParameters.get("IMAGEPW_VALID");
		String strImagepw_alarm = (String) urlParameters.get("IMAGEPW_ALARM");
		String strRepetition_flag = (String) urlParameters.get("REPETITION_FLAG");
		if ( isNullOrEmpty(strRepetition_flag) ){ strRepetition_flag = "0"; }
		String strAll_matrix_flag = (String) urlParameters.get("ALL_MATRIX_FLAG");
		if ( isNullOrEmpty(strAll_matrix_flag) ){ strAll_matrix_flag = "0"; }
		String strSame_position_flag = (String) urlParameters.get("SAME_POSITION_FLAG");
		if ( isNullOrEmpty(strSame_position_flag) ){ strSame_position_flag = "0"; }
		String strPwpol_prohibition = (String) urlParameters.get("PWPOL_PROHIBITION");
		if ( isNullOrEmpty(strPwpol_prohibition) ){ strPwpol_prohibition = "0"; }
		String strMinimum_fixpw_num = (String) urlParameters.get("MINIMUM_FIXPW_NUM");
		String strMinimum_imagepw_num = (String) urlParameters.get("MINIMUM_IMAGEPW_NUM");

		Pwp m_pwp = new PwpModel ();
		// Integer.parseInt throws NumberFormatException for null or non-numeric text such as "" or
		// "8a", so bad numeric fields fail here, before the model's ValidationException check
		// runs.
		m_pwp.setMinimum_password ( Integer.parseInt(strMinimun_password) );
		m_pwp.setMinimum_password_sm ( Integer.parseInt(strMinimun_password_sm) );
		m_pwp.setHistory_save_num ( Integer.parseInt(strHistory_save_num) );
		m_pwp.setPassword_type ( strPassword_type );
		m_pwp.setDefault_password ( strDefault_password );
		m_pwp.setChar_check ( strChar_check );
		m_pwp.setFixpw_valid ( Integer.parseInt( strFixpw_valid) );
		m_pwp.setFixpw_alarm ( Integer.parseInt( strFixpw_alarm) );
		m_pwp.setMouse ( strMouse );
		m_pwp.setFixpw_impossible ( strFixpw_impossible );
		m_pwp.setDefpw_prohibition ( strDefpw_prohibition );
		m_pwp.setImagepw_valid_flag ( strImagepw_valid_flag );
		m_pwp.setImagepw_valid ( Integer.parseInt(strImagepw_valid) );
		m_pwp.setImagepw_alarm ( Integer.parseInt(strImagepw_alarm) );
		m_pwp.setImagepw_valid_tran ( strImagepw_valid_tran );
		m_pwp.setRepetition_flag ( strRepetition_flag );
		m_pwp.setAll_matrix_flag ( strAll_matrix_flag );
		m_pwp.setSame_position_flag ( strSame_position_flag );
		m_pwp.setPwpol_prohibition ( strPwpol_prohibition );
		m_pwp.setMinimum_fixpw_num ( Integer.parseInt(strMinimum_fixpw_num) );
		m_pwp.setMinimum_imagepw_num ( Integer.parseInt(strMinimum_imagepw_num) );
		// The group is taken from the session user, so the form cannot target another group's
		// policy.
		m_pwp.setGroup_id(executor_group_id);

		// validation
		ValidationException vException = new ValidationException();

		// if Business validation does not have any exceptions,
		// then process should be continued.
		vException = m_pwp.getValidationException ();
		// Any recorded error is thrown before the database is touched, and PASSWORD_INFO_PARAM
		// stays in the session.
		if ( vException.getErrorSize () != 0 ) {
			logger.debug ( "vException.getErrorSize()=" + vException.getErrorSize() );
			throw vException;
		}

		// send request to DB
		jp.co.caldabex.nanako.admin.accessor.Pwp a_pwp = null;
		// Assigned only inside the try block; if the constructor, update or refreshPwp throws, the
		// exception propagates and errList is never read.
		ArrayList errList;

		try {
			// The accessor is given the executor's realm login id, group id, client address and
			// the channel label "web".
			a_pwp = new jp.co.caldabex.nanako.admin.accessor.Pwp ( executor_login_id_realm,
					executor_group_id, req.getRemoteAddr () , "web" );
	
			// Update runs before refreshPwp, so the refresh works on the saved values; the finally
			// block destroys the accessor whether or not either call throws.
			a_pwp.update ( mLoginUserEntity,m_pwp );
	
			errList = a_pwp.refreshPwp ();	// 再生し、err情報を受取る

		} finally {
			// resource free
			a_pwp.destroy ();
			a_pwp = null;
		}

		//err情報を受け渡し
		req.setAttribute( "REFRESH_ERR_LIST", errList );


		//ボタン表示可否情報を取得
		String strWhere = Utils.makeWhereString( executor_group_id ); 
		// The Privilege's bits are filtered by the where string that Utils.makeWhereString builds
		// from the group id; DisplayPrivilege.getValid tests each button key against those bits.
		Privilege login_Privilege = new Privilege (
		executor_user_id, strWhere );
		BitSet privilegeBitset = login_Privilege.getBitset();
		// htBitset maps INFO_BTN, IMPOSSIBLE_BTN, FIXPWINFO_BTN and ANALYZER_BTN to getValid
		// results and is exposed as DISPLAY; unlike the input controller, ANALYZER_BTN is not
		// forced off for sub-administrators here.
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();

		//各ボタンの表示可否を設定
		htBitset.put("INFO_BTN", display_privilege.getValid("password_policy_info_btn" , privilegeBitset) );
		htBitset.put("IMPOSSIBLE_BTN", display_privilege.getValid("password_policy_impossible_btn" , privilegeBitset) );
		htBitset.put("FIXPWINFO_BTN", display_privilege.getValid("password_policy_fixpwinfo_btn" , privilegeBitset) );
		htBitset.put("ANALYZER_BTN", display_privilege.getValid("password_policy_analyzer_btn" , privilegeBitset) );
		req.setAttribute ( "DISPLAY", htBitset );


		// パラメータ情報の削除
		session.removeAttribute ( "PASSWORD_INFO_PARAM" );

		// The JSP path is resolved from the property key JSP.PASSWORD_POLICY_INFO_ENTRY and
		// prefixed with "/".
		ServletContext sc = config.getServletContext ();
		sc.getRequestDispatcher (
				"/" + Utilities.getJSPName ( "JSP.PASSWORD_POLICY_INFO_ENTRY" ) ).forward (
				req, res );

		// Written after the forward returns, recording client address, realm login id and group
		// id.
		logger.info ( req.getRemoteAddr () + "," + executor_login_id_realm + ","
				+ executor_group_id );
	}
}
