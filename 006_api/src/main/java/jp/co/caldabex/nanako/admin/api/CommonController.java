/*
 * Base class for the API controllers: it checks the caller and prepares a data accessor before any
 * request method runs. The constructor looks up the login user, records the host address,
 * intersects the handler's privilege bits with the user's, and then asks the subclass for its
 * accessor. The transaction methods pass straight through to that accessor as a CommonAccessor.
 * The three license-count helpers do nothing unless ServerLicense.isAPE() is true, always close
 * their ControlMaximumRegister, and report any failure as CMR001.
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
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public abstract class CommonController {

	protected static Logger logger;
	
	protected String strLoginID    = null;
	/**
	 * Group ID worked out from the login ID and the realm separator in init; subclasses may use it
	 * alongside the group ID held on mLoginUserEntity.
	 */
	protected int iGroupID = 0;
	protected LoginUserEntity mLoginUserEntity    = null; 
	protected String strIPAddress  = null;
	/**
	 * Origin tag passed to accessors and operation logs.
	 */
	protected String strInfoOrigin = "api";

	private BitSet handlerBitset    = null;

	protected Accessor accessor;

	public CommonController(String strClassName, String strHandlerName, String strLoginID)
		throws CommonException
	{
		// The order of the calls below matters: init sets mLoginUserEntity and strIPAddress,
		// getHandlerPrivilege sets handlerBitset, and isPrivilege needs both. getAccessor runs
		// last so subclasses can build their accessor from the loaded user; subclass field
		// initializers have not run yet at this point.
		accessor = null;
		logger = Logger.getLogger(strClassName);

		init(strLoginID);
		getHandlerPrivilege(strHandlerName);
		isPrivilege();
		getAccessor();
	}

	//通信開始時共通処理
	private void init(String login_id)
		throws CommonException
	{
		strLoginID = login_id;
		String relmeSeparator = Utils.getRelmeSeparator();
		// Group ID comes from the login ID and the realm separator that Utils supplies.
		iGroupID = Utils.convGroupID(strLoginID, relmeSeparator);
		
		try {
			mLoginUserEntity = jp.co.caldabex.nanako.admin.accessor.LoginUserEntity.get(iGroupID, strLoginID);
			// The lookup returns an entity with a null login ID, not null, when no user matches,
			// so that case is turned into error ALS043.
			if (mLoginUserEntity.getLoginID() == null) {
				// ユーザが存在しない場合は、認証処理でエラーを返す
				throw new CommonException("ALS043");
			}

			logger.debug("LoginUser UserID  : " + mLoginUserEntity.getUserID());
			logger.debug("LoginUser GroupID : " + mLoginUserEntity.getGroupID());

		} catch (CommonException comex) {
			logger.error("Failed to accessing LoginUserEntity!! [ " + strLoginID + " ] : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			// A CommonException keeps its own error code; any other failure becomes RDB022.
			throw comex;
		} catch (Exception ex) {
			logger.error("Failed to accessing LoginUserEntity!! [ " + strLoginID + " ] : " + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}

		// Runs only after the user lookup has succeeded.
		setIpAddress();
	}

	//機能の最大権限チェック
	private void getHandlerPrivilege(String strClassName)
		throws CommonException
	{
		try {
			HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
			handlerBitset = handler_privilege.getBitset();
		} catch (CommonException comex) {
			logger.error("Failed to extracting HandlerPrivilege! [ " + strClassName + " ] : " + comex.getErrorCode());
			comex.printStackTrace();
			throw comex;
		} catch (Exception ex) {
			logger.error("Failed to extracting HandlerPrivilege! [ " + strClassName + " ] : " + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("RDB022");
		}

	}
	//各ユーザの権限チェック
	private void isPrivilege()
		throws CommonException
	{
		try {
			Privilege privilege = new Privilege(mLoginUserEntity.getUserID());
			BitSet privilegeBitset = privilege.getBitset();
			// Intersects the user's bits with the handler's. For example, user {1,3} and handler
			// {2,3} give {3}, which passes; user {1} and handler {2} give an empty set, which
			// BitSet prints as "{}", and the check fails with MNG300.
			privilegeBitset.and(handlerBitset);
			if(privilegeBitset.toString().equals("{}")) {
				throw new CommonException("MNG300");
			}
		} catch (CommonException comex) {
			throw comex;
		} catch (Exception ex) {
			// Unexpected failures become a CommonException with no error code.
			throw new CommonException();
		}
	}
	private void setIpAddress() {
		try {
			// This is the local machine's address, not the client's. If the host cannot be
			// resolved, strIPAddress stays null and only a warning is logged.
			strIPAddress = InetAddress.getLocalHost().getHostAddress();
			logger.debug("Host Information >>> " + InetAddress.getLocalHost().toString());
			logger.debug("IPAddress        >>> " + InetAddress.getLocalHost().getHostAddress());
		}
		catch (UnknownHostException uhex) {
			logger.warn("Failed to getting HostInformation!!" + uhex.getMessage());
		}	
	}

	protected abstract void getAccessor() throws CommonException;

	public abstract void destroy() throws CommonException;

	/**
	 * These three methods throw ClassCastException if the subclass's accessor is not a
	 * CommonAccessor.
	 */
	public void setAutoCommit(boolean boolsw) throws CommonException
	{
		((CommonAccessor)accessor).setAutoCommit(boolsw);
	}

	public void commit() throws CommonException
	{
		((CommonAccessor)accessor).commit();
	}

	public void rollback() throws CommonException
	{
		((CommonAccessor)accessor).rollback();
	}

	
	/**
	 * ライセンス登録数の集計を行う。
	 * 
	 * @param logger
	 * @throws CommonException
	 */
	protected void countMaximunRegister(Logger logger, String groupID) throws CommonException
	{
		if (ServerLicense.isAPE() == true) {
			
			ControlMaximumRegister cmr = null;
			try {
				cmr = new ControlMaximumRegister();
				if (groupID != null) {
					cmr.countMaximunRegister(groupID);
				} else {
					cmr.countMaximunRegister();
				}
			} catch (CommonException comex) {
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
				// The original code is logged, then replaced by CMR001.
				throw new CommonException("CMR001");
			} finally {
				// cmr stays null when its constructor throws, so close is skipped then.
				if (cmr != null) {
					cmr.close();
				}
			}
		}
	}

	/**
	 * ライセンス登録数の集計を行う。
	 * 
	 * @param logger
	 * @throws CommonException
	 */
	protected void addGroup2MaximumRegister(Logger logger, String groupID) throws CommonException
	{
		if (ServerLicense.isAPE() == true) {
			ControlMaximumRegister cmr = null;
			try {
				cmr = new ControlMaximumRegister();
				// The register is opened before the checks, so the finally block closes it even
				// when the group ID is rejected.
				if (groupID == null) {
					logger.error("Failed to counting MaximumRegister!! (groupID is null) ");
					throw new CommonException("CMR001");
				}
				int iGroupID = 0;
				try {
					// A non-numeric ID such as "12a" fails here and becomes CMR001. That exception
					// is then caught again below, logged a second time and rethrown as a new
					// CMR001.
					iGroupID = Integer.parseInt(groupID);
				} catch (NumberFormatException nfex) {
					logger.error("Failed to counting MaximumRegister!! (parseInt error!!) [ " + groupID + " ]" );
					throw new CommonException("CMR001");
				}
				cmr.addGroup2MaximumRegister(iGroupID);
			} catch (CommonException comex) {
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
				throw new CommonException("CMR001");
			} finally {
				if (cmr != null) {
					cmr.close();
				}
			}
		}
	}

	/**
	 * ライセンス登録数の集計を行う。
	 * 
	 * @param logger
	 * @throws CommonException
	 */
	protected void deleteGroup2MaximumRegister(Logger logger, String groupID) throws CommonException
	{
		if (ServerLicense.isAPE() == true) {
			ControlMaximumRegister cmr = null;
			try {
				cmr = new ControlMaximumRegister();
				if (groupID == null) {
					logger.error("Failed to counting MaximumRegister!! (groupID is null) ");
					throw new CommonException("CMR001");
				}
				int iGroupID = 0;
				try {
					iGroupID = Integer.parseInt(groupID);
				} catch (NumberFormatException nfex) {
					logger.error("Failed to counting MaximumRegister!! (parseInt error!!) [ " + groupID + " ]" );
					throw new CommonException("CMR001");
				}				
				
				cmr.deleteGroup2MaximumRegister(iGroupID);
			} catch (CommonException comex) {
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
				throw new CommonException("CMR001");
			} finally {
				if (cmr != null) {
					cmr.close();
				}
			}
		}
	}
}
