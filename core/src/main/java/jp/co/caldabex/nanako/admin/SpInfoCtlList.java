/*
 * Serves the registered SP list screen, refusing the request unless both the GSB server and SP
 * federation session flags are true. It validates the sort key and direction from the request and
 * turns them into an ORDER BY fragment. Non-admin users are limited to the SP IDs their group is
 * permitted, and an empty result for them is a permission error. The SP list, a flag saying
 * whether more SPs may be registered, and button and column visibility from the login privileges
 * are set as request attributes before forwarding to the list JSP. An operation log entry is
 * written on success or when the listing query fails.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * SP情報連係 登録済み一覧画面
 */
public class SpInfoCtlList extends CommonController {
	static Logger logger = Logger.getLogger(SpInfoCtlList.class.getName());

	/** POST/GETにて渡されるソート項目 */
	private static final String PARAM_SP_ID = "SP_ID";

	/** ソート項目(SP名) */
	private static final String SORT_KEY_SP_NAME = "SP_NAME";
	/** ソート項目(SP種別) */
	private static final String SORT_KEY_SP_KIND_NAME = "SP_KIND_NAME";
	/** ソート項目(アクセス経路) */
	private static final String SORT_KEY_ACCESS_PATH = "ACCESS_PATH";
	/** ソート項目(概要) */
	private static final String SORT_KEY_SP_SUMMARY = "SP_SUMMARY";
	/** ソート項目(有効/無効) */
	private static final String SORT_KEY_INVALID_FLAG = "INVALID_FLAG";
	/** デフォルトのソート項目 */
	private static final String DEFAULT_SORT_KEY = SORT_KEY_SP_NAME;
	/** ソート方向(昇順) */
	private static final String SORT_TYPE_ASC = "ASC";
	/** ソート方向(降順) */
	private static final String SORT_TYPE_DESC = "DESC";

	/** デフォルトのソート方向(昇順) */
	private static final String DEFAULT_SORT_TYPE = SORT_TYPE_ASC;
	/** ソート条件文字列 */
	private static final String SQL_ORDER = " {0} {1}";

	/** 操作ログ用アクションコード */
	private static final String ACTION = "OA3701";
	/** 操作ログ用ステータス(正常) */
	private static final String STATUS = "OS0103";
	/** 操作ログ用ステータス(エラー) */
	private static final String STATUS_ERROR = "OE0405";

	public SpInfoCtlList() throws Exception {
		super("SpInfoCtlList");
	}

	@Override
	public void processRequest(Hashtable dataArg, HttpServletRequest reqArg,
			HttpServletResponse resArg, ServletConfig configArg)
			throws ServletException, IOException, SQLException, CommonException,
			Exception {

		// Called before the inherited session, URL parameters, operation string and login fields
		// are read below.
		super.processRequest(dataArg, reqArg, resArg, configArg);
		logger.debug(this.getClass().toString() + ":Start!");

		// GSB連携・SP連携が共に使用可能サーバであるか判定
		// 属性からのみ値を取得
		BeanBoolean gsbServer = (BeanBoolean) session
				.getAttribute("GSB_SERVER");
		BeanBoolean spFederation = (BeanBoolean) session
				.getAttribute("SP_FEDERATION");
		if (!gsbServer.bln || !spFederation.bln) {
			// GSB連携・SP連携のいずれかがfalseの場合
			logger.error(reqArg.getRemoteAddr()
					+ ",GSB Server none or Sp federation not used");
			throw new CommonException("SYS004");
		}

		// 操作ログ用、実施されたアクションを格納
		String action = ACTION;
		// ソート条件
		String sortKey = (String) super.urlParameters.get(PARAM_SP_ID);
		if (isNullOrEmpty(sortKey)) {
			sortKey = DEFAULT_SORT_KEY;
		}

		// Anything other than these five fixed keys falls back to SP_NAME, so only known column
		// names reach the formatted ORDER BY text.
		if (!(sortKey.equals(SORT_KEY_SP_NAME)
				|| sortKey.equals(SORT_KEY_SP_KIND_NAME)
				|| sortKey.equals(SORT_KEY_ACCESS_PATH)
				|| sortKey.equals(SORT_KEY_SP_SUMMARY) || sortKey
					.equals(SORT_KEY_INVALID_FLAG))) {
			// 不正な入力値の場合はSP名で昇順に制御
			sortKey = DEFAULT_SORT_KEY;
		}

		// The sort direction comes from the operation parameter, and anything but ASC or DESC
		// becomes ASC.
		String sortType = super.strOperation;
		if (isNullOrEmpty(sortType)) {
			sortType = DEFAULT_SORT_TYPE;
		}
		if (!(sortType.equals(SORT_TYPE_ASC) || sortType.equals(SORT_TYPE_DESC))) {
			// 不正な入力値の場合は昇順に制御
			sortType = DEFAULT_SORT_TYPE;
		}

		// 取得するSPIDのリスト
		int group_id = mLoginUserEntity.getGroupID();
		int[] spIdList = null;

		// Admins and sub-admins skip the group permission lookup, so spIdList stays null when it
		// is passed to the listing query.
		if (mLoginUserEntity.getPrivilegeAdmin() == 1
				|| mLoginUserEntity.getPrivilegeSubAdmin() == 1) {
			group_id = 100;
		} else {
			try {
				SPGrpPermit grpPermitUser = new SPGrpPermit(group_id);
				spIdList = grpPermitUser.getSpIdList();

				if (spIdList == null || spIdList.length == 0) {
					logger.error(reqArg.getRemoteAddr() + ",permission error");
					throw new CommonException("MNG300");
				}
			} catch (SQLException ex) {
				logger.error(reqArg.getRemoteAddr() + "," + ex.getMessage()
						+ "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (CommonException e) {
				throw e;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}
		}

		// 取得対象SPの情報一覧
		SPInfo sp_info_all = null;
		try {
			// The fragment is built with MessageFormat, for example key SP_KIND_NAME and type DESC
			// give " SP_KIND_NAME DESC".
			sp_info_all = new SPInfo(spIdList, MessageFormat.format(
					SQL_ORDER, sortKey, sortType));
			logger.debug("SPINFO list number:" + sp_info_all.size());

			// Admins may see an empty list, but for other users zero rows means nothing is visible
			// to them and is treated as a permission error.
			if (mLoginUserEntity.getPrivilegeAdmin() != 1
					&& mLoginUserEntity.getPrivilegeSubAdmin() != 1
					&& sp_info_all.size() == 0) {
				logger.error(reqArg.getRemoteAddr() + ",permission error");
				throw new CommonException("MNG300");
			}
		} catch (SQLException ex) {
			logger.error(reqArg.getRemoteAddr() + "," + ex.getMessage()
					+ "," + ex.getSQLState());
			logger.error("throw new CommonException(RDB022");
			// Only listing failures are logged with the error status here, before the exception is
			// rethrown.
			this.OutputLog(action, STATUS_ERROR);
			throw new CommonException("RDB022", ex);
		} catch (CommonException e) {
			throw e;
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr() + ","
					+ ex.getMessage());
			logger.error("throw new CommonException(SYS020");
			this.OutputLog(action, STATUS_ERROR);
			throw new CommonException("SYS020", ex);
		}

		String strSPMax = null;
		Boolean newRegist;
		try {
			strSPMax = Utilities
					.getUserProperty("SP_MAX_REGIST");

			// With SP_MAX_REGIST set to "10", 10 listed SPs give false (registration hidden) and 9
			// give true; a null or non-numeric value makes parseInt throw NumberFormatException,
			// handled below.
			if (sp_info_all.size() >= Integer.parseInt(strSPMax)) {
				newRegist = Boolean.valueOf("false");
			} else {
				newRegist = Boolean.valueOf("true");
			}
		} catch (CommonException ce) {
			logger.error(req.getRemoteAddr() + ","
					+ ce.getErrorMessage());
			// If the maximum can't be read, registration stays allowed instead of failing the
			// screen.
			newRegist = Boolean.valueOf("true");
		} catch (NumberFormatException nfe) {
			logger.error(req.getRemoteAddr() + ","
					+ nfe.getMessage());
			newRegist = Boolean.valueOf("true");
		}

		// 権限表示制御用
		String usrID = super.login.getUserID();
		String grID = super.login.getGroupID();
		Privilege loginPriv = new Privilege(usrID,
				Utils.makeWhereString(grID));
		BitSet privBitset = loginPriv.getBitset();
		Hashtable<String, Boolean> htBitset = new Hashtable<String, Boolean>();
		DisplayPrivilege dispPriv = new DisplayPrivilege();
		// Each key holds the Boolean that DisplayPrivilege.getValid returns for that screen
		// element's setting name and the login bitset; the JSP receives the table as DISPLAY.
		htBitset.put("INSERT_BTN", dispPriv.getValid("sp_list.insert_btn",
				privBitset));
		htBitset.put("ID_MAPPING_BTN",
				dispPriv.getValid("sp_list.id_mapping_btn", privBitset));
		htBitset.put("DELETE_COL", dispPriv.getValid("sp_list.delete_col",
				privBitset));
		htBitset.put("UPDATE_COL", dispPriv.getValid("sp_list.update_col",
				privBitset));
		htBitset.put("ENABLE_COL", dispPriv.getValid("sp_list.enable_col",
				privBitset));

		// JSP関連処理
		// 一覧画面への遷移にてSQL実行結果をを設定
		reqArg.setAttribute("SP_CTL", sp_info_all);
		reqArg.setAttribute("NEW_SP_REGIST", new BeanBoolean(newRegist));
		reqArg.setAttribute("SP_MAX_REGIST", strSPMax);
		reqArg.setAttribute("DISPLAY", htBitset);

		// SP情報一覧のソート順パラメータをセッションに格納
		session.setAttribute("SPCTL_CRT_SORTKEY", sortKey);
		// Only the validated key and direction are stored, never the raw request values.
		session.setAttribute("SPCTL_CRT_SORTTYPE", sortType);

		// 画面へ遷移
		ServletContext sc = configArg.getServletContext();
		// The JSP name is looked up through the JSP.SP_INFO_CTL_LIST setting, and the success log
		// is written only after the forward returns.
		sc.getRequestDispatcher(
				"/" + Utilities.getJSPName("JSP.SP_INFO_CTL_LIST")).forward(
				reqArg, resArg);

		this.OutputLog(action, STATUS);
	}

	/**
	 * Any exception from the log writer is caught and only logged, so a logging failure never
	 * replaces the caller's result or its rethrown error; the finally block writes the End debug
	 * line on every call.
	 */
	private void OutputLog(String action, String status) {
		try {
			LogManager.writeOperationLog(2,
					new Timestamp(System.currentTimeMillis()),
					"web", super.login.getOrgLoginID(),
					super.login.getGroupID(), req.getRemoteAddr(), action,
					status, "");
		} catch (Exception e){
			logger.error("ERROR!! output OPERATION_LOG");
		} finally {
			logger.debug(this.getClass().toString() + " :End!");
		}
	}
}
