/*
 * Prepares the import start page for the logged-in user. It loads that user's template and stores
 * it in the session under TEMPLATE, where the update import step reads it back. It then turns the
 * user's privilege bits into a map of display flags, one per lock type plus the import item
 * option, which the JSP receives as the DISPLAY request attribute. A failed template load is
 * logged and rethrown as CommonException RDB022 for SQL errors or TMP901 for any other exception.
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
import jp.co.caldabex.nanako.admin.accessor.Template;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * インポートTOPコントローラ
 */
public class UserImportTop extends CommonController {

	static Logger logger = Logger.getLogger(UserImportTop.class.getName());

public UserImportTop()throws Exception{
		super("UserImportTop");

	}

public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)throws ServletException, IOException,SQLException,CommonException,Exception {

		// ベースアクションの実行
		super.processRequest(params, req, res, config);
		logger.debug(getClass().toString() + ":Start!");

		// セッションの再生
		HttpSession session = req.getSession(false);

		// This login ID is used only in the closing info log line.
		String strUser_ID = super.mLoginUserEntity.getLoginID();
		String strGroupID = String.valueOf(super.mLoginUserEntity.getGroupID());

		Template aTemplate = null;
		jp.co.caldabex.nanako.admin.model.Template mTemplate = null;
		// SQLException is caught before Exception, so database failures get RDB022 and log their
		// SQL state, while every other failure gets TMP901.
		try {
			// テンプレートを作成
			mTemplate = Template.get(super.mLoginUserEntity);
		} catch(SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch(Exception ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("TMP901", ex);
		}

		// 権限取得
		String strLoginUser_ID = super.mLoginUserEntity.getUserID();
		// The privilege lookup uses the user ID together with a WHERE string built from the user's
		// group ID.
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());
		Privilege login_Privilege = new Privilege(strLoginUser_ID, strWhere);
		// 権限ビットセットを取得する
		BitSet privilegeBitset = login_Privilege.getBitset();
		// Each key stores getValid's result for one privilege name tested against the same bitset,
		// so the JSP can check a key such as FORCED without knowing the privilege names.
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();
		htBitset.put("FORCED", display_privilege.getValid("user_lock.forced", privilegeBitset));
		htBitset.put("TIME_LOCK", display_privilege.getValid("user_lock.time_lock", privilegeBitset));
		htBitset.put("DATE_LOCK", display_privilege.getValid("user_lock.date_lock", privilegeBitset));
		htBitset.put("WDAY_LOCK", display_privilege.getValid("user_lock.wday_lock", privilegeBitset));
		htBitset.put("ACCESS", display_privilege.getValid("user_lock.access", privilegeBitset));
		htBitset.put("ATTACK", display_privilege.getValid("user_lock.attack", privilegeBitset));
		htBitset.put("INVALID_FLAG", display_privilege.getValid("user_lock.invalid", privilegeBitset));
		htBitset.put("ITEM", display_privilege.getValid("user_list.import_item", privilegeBitset));

		// 必要な情報の取得とセット
		session.setAttribute("TEMPLATE", mTemplate);
		// The template is kept in the session so it outlives this request, while the display map
		// exists only for this forward; getSession(false) must have returned an existing session
		// for the setAttribute above.
		req.setAttribute("DISPLAY", htBitset);
		//別ページに遷移
		ServletContext sc = config.getServletContext();
		// The forward comes before the info log line, so that line is written only if the forward
		// returns normally.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_IMPORT_TOP")).forward(req, res);
		// ログファイルの出力
		logger.info( req.getRemoteAddr() +"," + super.login.getLoginID() + "," + strUser_ID );

	}
}
