/*
 * Validates the analysis settings from the request, runs the password analysis and shows the
 * result list or sends the user back to the input page. ANALYZE_TYPE picks which number is
 * checked: DISPLAY_NUMBER for type 1, DUPLICATION_NUMBER otherwise. All errors are collected and
 * thrown as one ValidationException before any query runs. AnalyzeSearch builds a data query and a
 * count query for the executor's group, two Analyze objects run them, and the count is copied onto
 * the data result. If some row reaches the duplication threshold, the result goes into the session
 * as PASSWORD_ANALYZE_LIST, the list page is shown and an operation log is written. Otherwise the
 * input page is shown again with the entered values and NO_DATA set.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Analyze;
import jp.co.caldabex.nanako.admin.bean.AnalyzeSearch;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class PasswordAnalyzeList extends CommonController {

/** ロガー */
	private static Logger logger = Logger.getLogger(PasswordAnalyzeList.class.getName());

	/**
	 * Fixed action code passed to writeOperationLog; strForLogStatus stays empty until the success
	 * path sets it just before that call.
	 */
	private String strForLogAction = "OA2709";
	private String strForLogStatus = "";

	/** コンストラクタ */
	public PasswordAnalyzeList() throws Exception {

		super("PasswordAnalyzeList");
	}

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
		int executor_group_id = mLoginUserEntity.getGroupID();	//非ルートユーザの時につかう
		String executor_user_id = mLoginUserEntity.getUserID();	//権限のために取得
		// リクエストの取得
		String strAnalyze_type = (String)urlParameters.get("ANALYZE_TYPE");
		String strDisplay_number = (String)urlParameters.get("DISPLAY_NUMBER");
		String strDuplication_number = (String)urlParameters.get("DUPLICATION_NUMBER");
		String strUser_Analyze_type = (String)urlParameters.get("USER_ANALYZE_TYPE");
		// A missing USER_ANALYZE_TYPE becomes "0", so both AnalyzeSearch and the re-shown input
		// page receive a value.
		if (isNullOrEmpty(strUser_Analyze_type)){ //未指定の場合は０にする。
			strUser_Analyze_type = "0";
		}
		String strOutside_user = (String)urlParameters.get("OUTSIDE_USER");

		// 入力チェックモデルオブジェクト生成
		ValidationException validex = new ValidationException();

		// 入力チェック
		if (strAnalyze_type.equals("1")) {
			// For type 1, a missing DISPLAY_NUMBER gives PWA001, a non-numeric one PWA011, and one
			// outside 1 to 9999 PWA021, so at most one error is recorded for the field; for
			// example 10000 gives PWA021.
			if (!isNullOrEmpty(strDisplay_number)) {
				if (checkNumber(strDisplay_number)) {
					int displayNumber = Integer.valueOf(strDisplay_number);
					if (displayNumber < 1 || 9999 < displayNumber) {
						validex.setErrorList("PWA021");
					}
				} else {
					validex.setErrorList("PWA011");
				}
			} else {
				validex.setErrorList("PWA001");
			}
		} else {
			// Any type other than 1 checks DUPLICATION_NUMBER the same way but with a range of 2
			// to 9999, so a value of 1 gives PWA022.
			if (!isNullOrEmpty(strDuplication_number)) {
				if (checkNumber(strDuplication_number)) {
					int duplicationNumber = Integer.valueOf(strDuplication_number);
					if (duplicationNumber < 2 || 9999 < duplicationNumber) {
						validex.setErrorList("PWA022");
					}
				} else {
					validex.setErrorList("PWA012");
				}
			} else {
				validex.setErrorList("PWA002");
			}
		}

		// Throwing here ends the request before either query is built or run.
		if (validex.getErrorSize() != 0) {
			throw validex;
		}

		// モデルオブジェクトの生成
		AnalyzeSearch anaSarObj = new AnalyzeSearch();
		anaSarObj.setAnalyzeType(strAnalyze_type);
		anaSarObj.setDisplayNumber(strDisplay_number);
		anaSarObj.setDuplicationNumber(strDuplication_number);
		anaSarObj.setUserAnalyzeType(strUser_Analyze_type);
		anaSarObj.setOutsideUser(strOutside_user);

		// Both queries come from the same AnalyzeSearch settings and the same group ID.
		String strSql = anaSarObj.getAnalyzeQuery(executor_group_id);
		String strCuntSql = anaSarObj.getCountQuery(executor_group_id);

		Analyze anaObj = null;
		Analyze anaCouObj = null;
		try{
			//解析クラス呼び出し
			anaObj = new Analyze(strSql);
			anaCouObj = new Analyze(strCuntSql);
			// The cursor is moved onto the count query's first row before its COUNT column is
			// read.
			anaCouObj.next();
			anaObj.setAnalizeCount(anaCouObj.getInt("COUNT"));
			logger.debug("PASSWORD_IMPOSSIBLE_LIST.size():" + anaObj.size());
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState() );
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		anaCouObj = null;

		// The search settings travel inside the result object, so they reach the session together
		// with the rows.
		anaObj.setAnalyzeSearchObj(anaSarObj);	//AnalyzeSearchを持たせる。

		boolean data_flag = false;
		int duplication_number=0;

		// For type 2 the threshold is the requested DUPLICATION_NUMBER; for every other type it is
		// a fixed 2. For example, a type 1 result is shown only if some row has COUNT of 2 or
		// more.
		if (anaObj.size() != 0) {
			if (strAnalyze_type.equals("2")) {
				duplication_number=Integer.parseInt(strDuplication_number);
			} else {
				duplication_number=2;
			}

			// Rewinds to before the first row so the scan below starts at the top; it stops at the
			// first row that meets the threshold.
			anaObj.beforeFirst();
			while (anaObj.next()) {
				// 重複数が閾値以上の行が1件でもあれば表示対象とする
				if (anaObj.getInt("COUNT") >= duplication_number) {
					data_flag = true;
					break;
				}
			}
		}

		if (data_flag && anaObj.size() != 0) {
			// セッションに保持
			session.setAttribute("PASSWORD_ANALYZE_LIST", anaObj);

			// 解析リストへ遷移する
			ServletContext sc = config.getServletContext();
			// The log lines run only after the forward returns, so an exception from the page
			// leaves no operation log.
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_ANALYZE_LIST")).forward(req, res);
			// ログ
			logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id );
			// Only this path sets a status and writes an operation log; the no-data path writes
			// neither.
			strForLogStatus = "OS0103";
			LogManager.writeOperationLog( 2,
					new Timestamp( System.currentTimeMillis()),
					"web",
					executor_login_id_realm,
					Integer.toString(executor_group_id),
					req.getRemoteAddr(),
					strForLogAction ,
					strForLogStatus,
					"");

		} else {
			// データがなかった場合、解析入力画面へ戻す
			/* 権限制御 start */
			//権限チェック用にwhere文を作成する。
			String strWhere = Utils.makeWhereString(executor_group_id);
			// The no-data path rebuilds the four button flags from the bitset. Here ANALYZER_BTN
			// is also taken from the bitset for sub-administrators, unlike PasswordAnalyzeInput.
			Privilege login_Privilege = new Privilege(executor_user_id,strWhere);
			// 画面イメージフラグ取得
			BitSet privilegeBitset = login_Privilege.getBitset();

			Hashtable htBitset = new Hashtable();
			DisplayPrivilege display_privilege = new DisplayPrivilege();

			// 入力補助情報設定機能
			htBitset.put("INFO_BTN", display_privilege.getValid("password_policy_info_btn", privilegeBitset));

			// 利用不可パスワード条件設定機能
			htBitset.put("IMPOSSIBLE_BTN", display_privilege.getValid("password_policy_impossible_btn", privilegeBitset));

			// FIXパスワード情報設定機能
			htBitset.put("FIXPWINFO_BTN", display_privilege.getValid("password_policy_fixpwinfo_btn", privilegeBitset));

			// 事前分析&アラート
			htBitset.put("ANALYZER_BTN", display_privilege.getValid("password_policy_analyzer_btn", privilegeBitset));
			req.setAttribute("DISPLAY", htBitset);
			/* 権限制御 end */
			req.setAttribute("NO_DATA", "ON");
			// The entered values are passed back as request attributes for the re-shown input
			// page.
			req.setAttribute("ANALYZE_TYPE", strAnalyze_type);
			req.setAttribute("DISPLAY_NUMBER", strDisplay_number);
			req.setAttribute("DUPLICATION_NUMBER", strDuplication_number);
			req.setAttribute("USER_ANALYZE_TYPE", strUser_Analyze_type);
			req.setAttribute("OUTSIDE_USER", strOutside_user);
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PASSWORD_ANALYZE_INPUT")).forward(req, res);
		}
	}
}
