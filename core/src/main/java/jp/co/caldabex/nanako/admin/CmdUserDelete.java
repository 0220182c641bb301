/*
 * Deletes one user from the command line on behalf of an administrator named in system properties.
 * The constructor reads administrator_loginid, user_id, group_id and ip_address, then checks the
 * administrator's privilege for this command. main validates the user ID and then the group ID,
 * and doGroupIDCheck may fill in the user's own group when none was given. doExecute then loads
 * the user and deletes it through the user accessor. Validation failures print a message and exit
 * 1, a privilege rejection exits 2, and success exits 0.
 */
package jp.co.caldabex.nanako.admin;

import java.util.BitSet;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/*******************************************************************************
 * 概 要：コマンドラインでのユーザー削除実行
 *******************************************************************************/

public class CmdUserDelete extends CommonController implements CmdAdminInterface {

	/** クラスメンバー */
	/* ログ用オブジェクト */
	private static Logger logger = Logger.getLogger(CmdUserDelete.class.getName());

	/* IPアドレス */
	private String ipAddr = "127.0.0.1";

	/* 管理者ログインID文字列 */
	private String adminLoginID = "";

	/* ユーザーID */
	private String usrID;

	/* グループID */
	private String grID;

	/* 定数用プロパティ */
	private static final String APE_OFF = "";
	private static final int PROC_COMPLETE = 0; // プロセス終了フラグ 0:正常
	private static final int PROC_ERROR_1 = 1; // プロセス終了フラグ 1:エラー
	private static final int PROC_ERROR_2 = 2; // プロセス終了フラグ 2:権限エラー

	/**
	 * 初期化と操作権限のチェックを行う。
	 *
	 * @throws CommonException
	 */
	public CmdUserDelete() throws CommonException, Exception {
		try {
			/* 初期化処理 */
			init();
			// The privilege check runs before any parameter is examined, so a rejected
			// administrator gets status 2 even for invalid input.
			isPrivilege("CmdUserDelete");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch (Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}

	public static void main(String[] args) {
		try {
			CmdUserDelete cud = new CmdUserDelete();
			// Order matters: doGroupIDCheck may set grID, which doExecute parses.
			try {
				/* ユーザーIDチェック */
				cud.doUserIDCheck();
				/* グループIDチェック */
				cud.doGroupIDCheck();
			} catch (ValidationException validex) {
				validex.first();
				System.out.println(validex.getErrorMessage());
				System.exit(PROC_ERROR_1);
			}
			/* メイン処理 */
			cud.doExecute();
			/* 終了処理 */
			cud.destroy();
			System.exit(PROC_COMPLETE);
		} catch (ArrayIndexOutOfBoundsException ex) {
			logger.error("Parameter error!");
			ex.printStackTrace();
			System.exit(PROC_ERROR_1);
		} catch (CommonException ex) {
			// A privilege rejection exits with status 2 silently; other errors print their message
			// and exit with 1.
			if (ex.getErrorCode().equals("MNG300")) {
				System.exit(PROC_ERROR_2);
			} else {
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.out.println(ex.getErrorMessage());
				System.exit(PROC_ERROR_1);
			}
		} catch (Exception ex) {
			logger.error("Unexpected error!");
			ex.printStackTrace();
			System.exit(PROC_ERROR_1);
		}
	}

	/**
	 * 初期化処理。システムプロパティからパラメータを読み込む。
	 */
	private void init() throws Exception {
		/* log4jの初期化 */
		logger = Logger.getLogger(CmdUserDelete.class.getName());

		/* 管理者ログインID文字列をシステムプロパティから読み込む */
		adminLoginID = System.getProperty("administrator_loginid");
		logger.info("adminLoginID = " + adminLoginID);

		/* 削除対象のユーザID取得 */
		usrID = System.getProperty("user_id");
		logger.info("usrID = " + usrID);

		/* 所属グループID取得 */
		grID = System.getProperty("group_id");
		logger.info("grID = " + grID);

		/* 共通設定ＩＰアドレス */
		this.ipAddr = System.getProperty("ip_address");
		logger.info("ipAddr = " + ipAddr);

		/* 操作権限のチェック用ログイン情報の設定 */
		super.mLoginUserEntity = LoginUserEntity.get(adminLoginID);

		logger.debug("===== Initialize finish =====");
	}

	private void doExecute() throws CommonException, Exception {
		User mUser = null;
		jp.co.caldabex.nanako.admin.accessor.User aUser = null;
		try {
			// grID is numeric here: doGroupIDCheck either verified it or replaced it with the
			// user's stored GROUP_ID.
			mUser = new User(usrID, Integer.parseInt(grID));
			mUser = jp.co.caldabex.nanako.admin.accessor.User.get(
					mLoginUserEntity, mUser);
			// The accessor records the administrator's realm-qualified login, group, IP address
			// and the "cmd" channel for the deletion.
			aUser = new jp.co.caldabex.nanako.admin.accessor.User(
					mLoginUserEntity.getLoginIDWithRealm(),
					mLoginUserEntity.getGroupID(), this.ipAddr,
					"cmd");
			aUser.delete(mLoginUserEntity, mUser);
		} catch (ValidationException validex) {
			validex.first();
			// Turned into a CommonException with the same code, so main prints the message and
			// exits with 1.
			throw new CommonException(validex.getErrorCode());
		} catch (CommonException comex) {
			throw comex;
		} finally {
			// Release the accessor even when loading or deleting fails.
			if (aUser != null) {
				aUser.destroy();
			}
		}
	}

	private void destroy() {
		logger.debug("===== Destroy finish =====");
	}

	/**
	 * ユーザーIDのチェック<br />
	 * 1) 空白を含まない<br />
	 * 2) このユーザーIDがadmin、auditのいずれでもない<br />
	 * 3) 存在するか？<br />
	 *
	 * @throws ValidationException
	 */
	private void doUserIDCheck() throws ValidationException {
		/* 使用不可文字をチェックする */
		if (usrID.indexOf(' ') != -1) {
			logger.error("UserID is illegal! : " + usrID);
			throw new ValidationException("USR021");
		}

		/* このユーザーIDがadmin、auditのいずれでもない */
		try {
			// Looks up the target user's privileges; admin and audit accounts are refused with
			// USR041.
			Privilege pr = new Privilege(usrID);
			if (pr.isAdmin() || pr.isAudit()) {
				logger.error("UserID cannot delete! (admin or audit) : "
						+ usrID);
				throw new ValidationException("USR041");
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// これがエラーになるって事は存在しないユーザと判断
			logger.error("UserID not exist! : " + usrID);
			throw new ValidationException("USR021");
		} catch (ValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error("Exception occuerd! : " + ex.getMessage());
			throw new ValidationException("SYS020"); // システムエラー
		}
	}

	/**
	 * グループIDにこのユーザーIDが所属しているか
	 *
	 * @throws ValidationException
	 */
	private void doGroupIDCheck() throws ValidationException {

		jp.co.caldabex.nanako.admin.bean.User bUser = null;
		/* 指定しないのは別にかまわない。ただ指定がある所属IDがあり得るチェックだけする */
		if (!ParameterCheck.isNullOrEmpty(grID)) {
			// A given group ID must be numeric, otherwise GRP013.
			if (ParameterCheck.checkNumber(grID)) {
				// 間違ったユーザー指定をした場合これが発生する予想
				try {
					bUser = new jp.co.caldabex.nanako.admin.bean.User(usrID,
							Utils.makeWhereString(grID), "dmy");
					// No row for this user in the given group means the pair does not match:
					// GRP101R.
					if (bUser.size() == 0) {
						throw new ValidationException("GRP101R");
					}

				} catch (ValidationException validex) {
					throw validex;
				} catch (Exception e) {
					e.printStackTrace();
					throw new ValidationException("SYS020");
				}
			} else {
				throw new ValidationException("GRP013");
			}
		} else {
			/* 未指定の場合はユーザーの所属グループIDを取得する */
			try {
				// For example, with group_id unset and a stored GROUP_ID of 3, grID becomes "3".
				bUser = new jp.co.caldabex.nanako.admin.bean.User(usrID, "dmy");
				bUser.first();
				int iGroupID = bUser.getInt("GROUP_ID");
				grID = String.valueOf(iGroupID);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ValidationException("SYS020");
			}
		}
	}

	public void isPrivilege(String strClassName) throws CommonException,
			Exception {
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity
				.getGroupID());
		Privilege privilege = new Privilege(super.mLoginUserEntity.getUserID(),
				strWhere);
		BitSet privilegeBitset = privilege.getBitset();
		HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();
		privilegeBitset.and(handlerBitset);

		// An empty intersection prints as "{}", meaning the administrator lacks this command's
		// privilege.
		if (privilegeBitset.toString().equals("{}")) {
			throw new CommonException("MNG300");
		}
	}
}
