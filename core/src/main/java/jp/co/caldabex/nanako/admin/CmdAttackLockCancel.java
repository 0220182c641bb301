/*
 * Runs as a command-line tool that lifts the attack lock on one user, or on all users, optionally
 * resetting that user's alias passwords. The constructor's init loads the administrator's
 * LoginUserEntity from system properties, and isPrivilege then checks it against this handler's
 * privilege bits. main first rejects a login_id that contains a space, then calls doExecute, which
 * builds an accessor User, lifts the lock and always releases the accessor. Exit codes are 0 on
 * success, 1 on errors, 2 when privilege is denied (MNG300) and 3 when the password reset fails.
 */
package jp.co.caldabex.nanako.admin;

import java.util.BitSet;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * 攻撃遮断解除処理を行うクラスです
 * 
 */
public class CmdAttackLockCancel extends CommonController implements
		CmdAdminInterface {

	/**
	 * This code is shared between doPwReset, which throws it, and main, which maps it to exit code
	 * 3.
	 */
	private static final String ERROR_CODE_PW_RESET = "ALC021";

	private static Logger logger = Logger.getLogger(CmdUserDelete.class
			.getName());

	/** IPアドレス */
	private String IP_ADDRESS = "127.0.0.1";

	/** 全ユーザモード */
	private String ALL_MODE = "0";

	/** パスワードリセットモード */
	private String PW_RESET = "0";

	/** ユーザーログイン失敗パスワードリセットモード */
	private String PW_RESET_USER = "0";

	/** action　＋ status*/
	protected String strForLogOther = "";

	private String strLoginAdmin_ID;

	private String strLoginUser_ID;

	private String relmeSP;

	private String strCnvLoginID;

	private int intCnvGroupID;

	/**
	 * コンストラクタ
	 * 
	 * @throws CommonException
	 *             指定されたパーミッションに合っていないときにスローする
	 * @throws Exception
	 *             例外発生時
	 */
	public CmdAttackLockCancel() throws CommonException, Exception {
		// init must run first, because isPrivilege reads mLoginUserEntity, which init sets.
		try {
			this.init();
			this.isPrivilege("CmdAttackLockCancel");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch (Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}

	/**
	 * ユーザからのPrivilegeが適切かチェック
	 * 
	 * @param strClassName
	 *            これを呼び出しているクラスの名前
	 * @throws CommonException
	 *             指定されたパーミッションに合っていないときにスローする
	 * @throws Exception
	 *             init処理で例外が発生したときにスローする
	 */
	public void isPrivilege(String strClassName) throws CommonException,
			Exception {
		// The privilege lookup is narrowed by a WHERE clause built from the administrator's group
		// ID.
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity
				.getGroupID());
		Privilege privilege = new Privilege(super.mLoginUserEntity.getUserID(),
				strWhere);
		BitSet privilegeBitset = privilege.getBitset();
		HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();
		// and演算
		privilegeBitset.and(handlerBitset);
		// An empty intersection prints as "{}", meaning no overlap between the administrator's
		// bits and the handler's bits.
		if (privilegeBitset.toString().equals("{}")) {
			throw new CommonException("MNG300");
		}
	}

	/**
	 * 初期化処理
	 */
	private void init() throws Exception {

		// ログインユーザのログインIDを取得
		this.strLoginAdmin_ID = System.getProperty("administrator_loginid");
		// The login_id, all_mode and ip_address properties are stored as read, with no defaults.
		logger.info("strLogin_ID = " + strLoginAdmin_ID);

		// ログインするユーザのログインIDを取得
		this.strLoginUser_ID = System.getProperty("login_id");
		logger.info("strLoginUser_ID = " + strLoginUser_ID);

		// IPアドレスを取得
		this.IP_ADDRESS = System.getProperty("ip_address");
		logger.info("IP_ADDRESS = " + this.IP_ADDRESS);

		// 全ユーザモードを取得
		this.ALL_MODE = System.getProperty("all_mode");
		logger.info("ALL_MODE = " + this.ALL_MODE);

		// パスワードリセットモードを取得
		this.PW_RESET = System.getProperty("pw_reset");
		// pw_reset and user fall back to "0" when missing, so the later comparisons with "1" see a
		// non-null value.
		if (this.PW_RESET == null) {
			PW_RESET = "0";
		}
		logger.info("PW_RESET = " + this.PW_RESET);

		// パスワードRESETユーザを取得
		this.PW_RESET_USER = System.getProperty("user");
		if (this.PW_RESET_USER == null) {
			PW_RESET_USER = "0";
		}
		logger.info("PW_RESET_USER = " + this.PW_RESET_USER);

		// The administrator entity is stored in the inherited mLoginUserEntity field, which
		// isPrivilege and doExecute both use.
		mLoginUserEntity = LoginUserEntity.get(this.strLoginAdmin_ID);
		logger.debug("===== Initialize finish =====");
	}

	/**
	 * 終了処理
	 */
	protected void destroy() {

		logger.debug("===== Destroy finish =====");
	}

	/**
	 * ログインIDの正当性のチェック
	 */
	private void doLoginIDCheck() throws ValidationException {

		// login_id must be set, because indexOf is called on it; any space in the value is
		// rejected with ALS021.
		if (strLoginUser_ID.indexOf(' ') != -1) {
			logger.error("LoginID is illegal! : " + strLoginUser_ID);
			throw new ValidationException("ALS021");
		}
	}

	/**
	 * ユーザーログイン失敗パスワードリセット処理
	 */
	protected void doPwReset(User mUser, jp.co.caldabex.nanako.admin.accessor.User aUser)
			throws CommonException {
		logger.debug("doPwReset enter.");
		logger.debug("PW_RESET_USER:" + this.PW_RESET_USER);
		// When user is "1", the passed-in user is replaced with the copy returned by the accessor
		// lookup before its aliases are read.
		if (this.PW_RESET_USER.equals("1")) {
			try {
				mUser = jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity, mUser);
			} catch (Exception e) {
				throw new CommonException("SYS020", e);
			}
		}
		List lstAlias = mUser.getAlias();

		try {
			Alias mAlias = null;
			// Each alias of the user gets its own password reset; the first ValidationException
			// stops the loop and becomes ALC021.
			for (int i = 0; i < lstAlias.size(); i++) {
				mAlias = (Alias) lstAlias.get(i);
				logger.debug("pw reset:" + mAlias.getLoginID());
				aUser.resetPassword(super.mLoginUserEntity, mUser, mAlias);
			}

		}  catch (ValidationException e) {
			logger.error(mUser.getUserID() + " is password reset error: " + e.getErrorMessage());
			e.printStackTrace();
			throw new CommonException(ERROR_CODE_PW_RESET);
		}
	}

	/**
	 * 攻撃遮断解除処理
	 */
	private void doExecute() throws CommonException {

		jp.co.caldabex.nanako.admin.accessor.User aUser = null;
		try {
			String loginIDWithRealm = this.mLoginUserEntity
					.getLoginIDWithRealm();
			int groupID = this.mLoginUserEntity.getGroupID();
			String ipAddress = this.IP_ADDRESS;
			// Operations run from this tool are tagged with the change user "cmd".
			String change_user = "cmd";
			aUser = new jp.co.caldabex.nanako.admin.accessor.User(loginIDWithRealm,
					groupID, ipAddress, change_user);
			// 全ユーザモードでなければ指定ユーザのみ解除
			if (ALL_MODE.equals("0")) {
				// Single-user mode applies only when all_mode is exactly "0"; any other value
				// lifts the lock for all users.
				User mUser = jp.co.caldabex.nanako.admin.accessor.User.get(
						mLoginUserEntity, strLoginUser_ID);

				// An empty user ID means no user was found; a user whose kind is not 1 is rejected
				// with the same ALC001 code.
				if (ParameterCheck.isNullOrEmpty(mUser.getUserID())) {
					throw new ValidationException("ALC001");
				}
				if (mUser.getKind() != 1) {
					throw new ValidationException("ALC001");
				}
				aUser.cancelAttackLock(mLoginUserEntity, mUser);
				// Password reset runs only after the lock has been lifted, and only in single-user
				// mode.
				if ("1".equals(this.PW_RESET)) {
					this.doPwReset(mUser, aUser);
				}
			} else {
				aUser.cancelAttackLock(mLoginUserEntity);
			}
		} catch (ValidationException validex) {
			// The ValidationException's error code is carried over into the CommonException that
			// main inspects.
			throw new CommonException(validex.getErrorCode());
		} catch (CommonException ce) {
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019");
		} finally {
			// The accessor is destroyed on every path once it has been built, including on
			// failure.
			if (aUser != null) {
				aUser.destroy();
			}
		}
	}

	public static void main(java.lang.String[] args) {
		try {
			CmdAttackLockCancel calc = new CmdAttackLockCancel();
			try {
				calc.doLoginIDCheck();
			} catch (ValidationException validex) {
				// first() is called on the ValidationException before its message is printed to
				// standard output.
				validex.first();
				System.out.println(validex.getErrorMessage());
				logger
						.error(validex.getErrorCode() + " : "
								+ validex.getErrorMessage());
				System.exit(1);
			}
			calc.doExecute();

			calc.destroy();
			System.exit(0);
		} catch (java.lang.ArrayIndexOutOfBoundsException ex) {
			logger.error("Parameter error!");
			ex.printStackTrace();

			System.exit(1);
		} catch (CommonException ex) {
			if (ex.getErrorCode().equals("MNG300")) {
				System.exit(2);
			} else if (ERROR_CODE_PW_RESET.equals(ex.getErrorCode())) {
				// The password reset failure prints its message and exits with 3, which tells it
				// apart from other errors.
				System.out.println(ex.getErrorMessage());
				System.exit(3);
			} else {
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.out.println(ex.getErrorMessage());
				System.exit(1);
			}
		} catch (Exception ex) {
			logger.error("Unexpected error!");
			ex.printStackTrace();
			System.exit(1);

		}
	}
}
