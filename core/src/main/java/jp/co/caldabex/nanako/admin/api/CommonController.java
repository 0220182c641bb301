/*
 * Base for admin controllers. The constructor loads the logged-in user's entity and records the
 * local host address. It then reads the handler's privilege bits and rejects the user unless those
 * bits share at least one set bit with the user's, and finally lets the subclass create its
 * accessor. That accessor field is shared with setAutoCommit, commit and rollback, which cast it
 * to CommonAccessor, so subclasses must assign one of that kind before those calls. The three
 * register helpers act only under an APE license, open a ControlMaximumRegister for a single call,
 * report any failure as CMR001 and close the register in finally once it was opened.
 */
package jp.co.caldabex.nanako.admin.api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;

import jp.co.caldabex.nanako.admin.accessor.Accessor;
import jp.co.caldabex.nanako.admin.accessor.CommonAccessor;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.ape.ControlMaximumRegister;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 *
 * <p>
 * 説明	Nanakoのコントローラクラスはこのクラスを基底クラスとして利用します。<br>
 * このクラスでは、ハンドラの実行時に必ず必要となる初期セットアップ(Privilegeのチェック等)を行います。
 * </p>
 */
public abstract class CommonController {

	/** LogClass */
	protected static Logger logger = null;

	protected String strLoginID = null;
	protected LoginUserEntity mLoginUserEntity = null;
	/**
	 * Address of the server host, not of the client; stays null when the lookup in setIpAddress
	 * fails.
	 */
	protected String strIPAddress = null;
	// 自動・スケジュール・API動作時のOperation_Data_Origin
	protected String strInfoOrigin = "api";

	/** BitSet */
	private BitSet handlerBitset = null;

	/** Accessor */
	protected Accessor accessor = null;

	/**
	 * The order is fixed: init must run first because the privilege check needs mLoginUserEntity,
	 * and getAccessor overrides read strLoginID, mLoginUserEntity and strIPAddress. getAccessor
	 * runs before the subclass constructor body, so overrides may rely only on fields set here.
	 * Any failure aborts construction with a CommonException.
	 */
	public CommonController(String strClassName,String strHandlerName,String strLoginID) throws CommonException {
		// logger is static, so each construction replaces the logger seen by every controller
		// instance with one named after strClassName.
		logger = Logger.getLogger(strClassName);
		init(strLoginID);
		getHandlerPrivilege(strHandlerName);
		isPrivilege();
		getAccessor();
	}

	/**
	 * コントローラのセットアップを行う。
	 * ログインユーザーエンティティを取得します。
	 *
	 * @throws CommonException
	 */
	private void init(String strLoginID) throws CommonException {
		this.strLoginID = strLoginID;
		jp.co.caldabex.nanako.admin.accessor.LoginUserEntity aLoginUserEntity = null;
		try {
			mLoginUserEntity = jp.co.caldabex.nanako.admin.accessor.LoginUserEntity.get(strLoginID);
			// An entity whose login ID is null counts as an unknown user and yields ALS043, which
			// the catch below logs and rethrows unchanged.
			if (mLoginUserEntity.getLoginID() == null) {
				throw new CommonException("ALS043");
			}
		} catch (CommonException comex) {
			logger.error("Failed to accessing LoginUserEntity!! [ "+ this.strLoginID + " ] : " + comex.getErrorCode() + " : "
					+ comex.getErrorMessage());
			throw comex;
		} catch (Exception ex) {
			logger.error("Failed to accessing LoginUserEntity!! [ "+ this.strLoginID + " ] : " + ex.getMessage());
			ex.printStackTrace();
			// Failures other than CommonException are logged and replaced by RDB022, so callers
			// only ever see CommonException.
			throw new CommonException("RDB022");
		}
		// ローカルホストのipaddressをセットする
		setIpAddress();
	}

	/**
	 * ハンドラに与えられたPrivilegeを取得します。
	 *
	 * @param strClassName
	 */
	private void getHandlerPrivilege(String strClassName) throws CommonException {

		try {
			HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
			// The handler's bits are kept for isPrivilege; a CommonException from the lookup is
			// rethrown as is, and anything else becomes RDB022.
			this.handlerBitset = handler_privilege.getBitset();
		} catch (CommonException comex) {
			logger.error("Failed to extracting HandlerPrivilege! [ "+ strClassName + " ] : " + comex.getErrorCode());
			comex.printStackTrace();
			throw comex;
		} catch (Exception ex) {
			logger.error("Failed to extracting HandlerPrivilege! [ "+ strClassName + " ] : " + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}
	}

	/**
	 * 与えられたHandlerPrivilegeとUserPrivilegeとのBitsetを&&演算(AND)を行います。
	 *
	 * @throws CommonException
	 */
	private void isPrivilege() throws CommonException {

		try {
			Privilege privilege = new Privilege(mLoginUserEntity.getUserID());
			BitSet privilegeBitset = privilege.getBitset();
			// and() keeps only bits set in both sets. For example, user bits {1, 4} with handler
			// bits {4, 7} leave {4} and pass, while {1} with {4, 7} leaves an empty set.
			privilegeBitset.and(handlerBitset);
			// BitSet.toString() renders an empty set as {}, so this throws MNG300 when the user
			// holds none of the handler's privileges.
			if (privilegeBitset.toString().equals("{}")) {
				throw new CommonException("MNG300");
			}
		} catch(CommonException comex) {
			throw comex;
		} catch(Exception ex) {
			throw new CommonException();
		}

	}

	/**
	 * ipをセットする
	 *
	 */
	private void setIpAddress() {
		// ローカルホストのIPを取得
		try {
			strIPAddress = InetAddress.getLocalHost().getHostAddress();
			logger.debug("Host Information >>> " + java.net.InetAddress.getLocalHost().toString());
			logger.debug("IPAddress        >>> " + java.net.InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException uhex) {
			// The failure is only logged; construction continues with strIPAddress left null.
			logger.warn("Failed to getting HostInformation!!" + uhex.getMessage());
		}
	}

	/**
	 * 各コントローラ個別の処理
	 */
	protected abstract void getAccessor() throws CommonException;
	// -----------------------------------------------
	// [Control] destroy
	// -----------------------------------------------

	/**
	 * destroyを行う
	 */
	public abstract void destroy() throws CommonException;

	// -----------------------------------------------
	// [Accessor]Control
	// -----------------------------------------------

	/**
	 *
	 * 自動コミットの制御を行う
	 *
	 * @param boolsw boolean true:自動コミット有効 false:自動コミット無効
	 * @throws CommonException
	 */
	public void setAutoCommit(boolean boolsw) throws CommonException {
		((CommonAccessor)(Object)accessor).setAutoCommit(boolsw);
	}

	/**
	 *
	 * コミット処理を行う
	 *
	 */
	public void commit() throws CommonException {
		((CommonAccessor)(Object)accessor).commit();
	}

	/**
	 *
	 * ロールバック処理を行う
	 *
	 */
	public void rollback() throws CommonException {
		((CommonAccessor)(Object)accessor).rollback();
	}

	/**
	 * ユーザ登録/削除時の同時登録ユーザの人数カウント処理を行う
	 *
	 * @param logger Logger
	 * @param GroupID String
	 * @throws CommonException
	 */
	protected void countMaximunRegister(Logger logger, String GroupID) throws CommonException {
		// Without an APE license the method does nothing and returns normally.
		if (ServerLicense.isAPE()) {
			ControlMaximumRegister cmr = null;
			try {
				cmr = new ControlMaximumRegister();
				// A non-null GroupID counts that group only; null uses the overload that takes no
				// group argument.
				if (GroupID != null) {
					cmr.countMaximunRegister(GroupID);
				} else {
					cmr.countMaximunRegister();
				}
			} catch (CommonException comex) {
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : "
						+ comex.getErrorMessage());
				// Each CommonException is logged and replaced by CMR001, so the caller loses the
				// original code.
				throw new CommonException("CMR001");
			} finally {
				if (cmr != null) {
					cmr.close();
				}
			}
		}
	}

	/**
	 * グループ追加時の処理を行う
	 *
	 * @param logger Logger
	 * @param GroupID String
	 * @throws CommonException
	 */
	protected void addGroup2MaximumRegister(Logger logger, String GroupID) throws CommonException {
		if (ServerLicense.isAPE()) {
			ControlMaximumRegister cmr = null;
			try {
				cmr = new ControlMaximumRegister();
				// A null or non-numeric GroupID such as "12a" is rejected as CMR001, while "12"
				// becomes 12. These throws happen inside the outer try, so the catch below logs
				// them again before throwing a fresh CMR001.
				if (GroupID == null) {
					logger.error("Failed to counting MaximumRegister!! (groupID is null) ");
					throw new CommonException("CMR001");
				}
				int iGroupID = 0;
				try {
					iGroupID = Integer.parseInt(GroupID);
				} catch (NumberFormatException nfex) {
					logger.error("Failed to counting MaximumRegister!! (parseInt error!!) [ " +GroupID + " ]");
					throw new CommonException("CMR001");
				}
				cmr.addGroup2MaximumRegister(iGroupID);
			} catch (CommonException comex) {
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : "
						+ comex.getErrorMessage());
				throw new CommonException("CMR001");
			} finally {
				if (cmr != null) {
					cmr.close();
				}
			}
		}
	}

	/**
	 * グループ削除時の処理を行う
	 *
	 * @param logger Logger
	 * @param GroupID String
	 * @throws CommonException
	 */
	protected void deleteGroup2MaximumRegister(Logger logger, String GroupID) throws CommonException {
		// Same checks and error handling as addGroup2MaximumRegister, but removes the group from
		// the register.
		if (ServerLicense.isAPE()) {
			ControlMaximumRegister cmr = null;
			try {
				cmr = new ControlMaximumRegister();
				if (GroupID == null) {
					logger.error("Failed to counting MaximumRegister!! (groupID is null) ");
					throw new CommonException("CMR001");
				}
				int iGroupID = 0;
				try {
					iGroupID = Integer.parseInt(GroupID);
				} catch (NumberFormatException nfex) {
					logger.error("Failed to counting MaximumRegister!! (parseInt error!!) [ " +GroupID + " ]");
					throw new CommonException("CMR001");
				}
				cmr.deleteGroup2MaximumRegister(iGroupID);
			} catch (CommonException comex) {
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : "
						+ comex.getErrorMessage());
				throw new CommonException("CMR001");
			} finally {
				if (cmr != null) {
					cmr.close();
				}
			}
		}
	}

}
