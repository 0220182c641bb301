/*
 * Validates administrator input for user accounts and writes it across the usermaster, user_info,
 * lock_info, alias, template, history, sso_info, vgrp_belong and win_account tables, through the
 * inherited connection connNanakoDB and the shared prepared-statement field stmtP. Most write
 * methods follow one pattern: a private create*Query helper prepares stmtP, the caller executes
 * and closes it, and the method ends with autoCommitNanakoDB4Success on success or
 * rollbackNanakoDB4Failed on failure, then calls writeLog and autoCommitLogDB4Success in finally.
 * The inherited fields logAction, logStatus and logOther build the audit record for each call.
 * When autoCommitFlag is false, mail is queued in the sendMail lists instead of being sent, and
 * tracsactionStatus is set once a call ends without an exception. CSV import runs
 * convertCSV2Model, then importAdd or importUpdate, which call add or update and turn the outcome
 * into a ReportLog stored in a result map.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import jp.co.caldabex.nanako.admin.bean.PasswordImpossible;
import jp.co.caldabex.nanako.admin.bean.UserAlias;
import jp.co.caldabex.nanako.admin.bean.UserSearchList;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;
import java.sql.Timestamp;
import jp.co.caldabex.nanako.admin.bean.LockInfo;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SSOInfomation;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.common.SsoClear;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import jp.co.caldabex.framework.entity.MethodManager;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.util.CSVTokenizer;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import jp.co.caldabex.nanako.admin.model.UserPlural;

/**
 * Builds on CommonAccessor, which supplies everything this class uses without declaring it: the
 * two connections, stmtP, NumOfUpdated, the log fields, the password-policy fields,
 * generatePassword, generateValidTerm and doSendMail.
 */
public class User extends CommonAccessor {
	/**
	 * Report-row colours chosen by index: 0 marks a successful import or update, 1 a CSV row that
	 * may update an existing user instead of adding one, and 2 any failed row.
	 */
	private String[] strColors = {"#adbdd1", "#ffff20", "#F16D71"};

	/**
	 * Set to true by importAdd and importUpdate, and no method in this class sets it back to
	 * false. While it is true, add and update record the import action codes, skip writeLog for
	 * failed rows, and let update keep CSV lock values.
	 */
	private boolean importFlag = false;

	/**
	 * Set to true when an import call receives the flag string "1", and no method here clears it.
	 * It adds the lock columns to convertCSV2Model, routes importAdd to the two-argument add, and
	 * makes update write the imported lock values.
	 */
	private boolean lockCsvFlag = false;

	/**
	 * Loaded once for the class, using the admin locale. convertCSV2Model compares CSV cells
	 * against these labels exactly, so a CSV written for another locale will not match the forced,
	 * weekday, alert or status labels.
	 */
	static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

	/**
	 * Does no setup of its own, unlike the other constructors, which give CommonAccessor the
	 * acting login and client details used in the audit log.
	 */
	public User() throws CommonException{
	}

	/**
	 * Records under this class name the acting login ID, group, client IP and infoOrigin.
	 * importUpdate later compares infoOrigin with "cmd" to stop command-line updates of admin or
	 * auditor accounts.
	 */
	public User(String registedLoginID, int registGroupID, String clientIP, String infoOrigin) throws CommonException {
		super(User.class.getName(), registedLoginID, registGroupID, clientIP, infoOrigin);
	}

	/**
	 * Variant for callers that already hold both open connections; it hands them to CommonAccessor
	 * instead of letting it obtain its own.
	 */
	protected User(Connection connNanakoDB, Connection connLogDB, String strClassName, String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException {
		super(connNanakoDB, connLogDB, Template.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	/**
	 * Runs the search inside UserSearchList, built from the login user's scope and the condition.
	 * No connection from this accessor is passed in, so this static form does not take part in an
	 * open transaction here.
	 */
	public static List getList(LoginUserEntity loginUser, UserSearchCondition userSearchCond) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, userSearchCond);
		List userList = userSearchList.getList();
		return userList;
	}


	/**
	 * Same search as the static getList, but on this accessor's connNanakoDB, so it can see rows
	 * this accessor has written but not yet committed.
	 */
	public List getListBySelfConn(LoginUserEntity loginUser, UserSearchCondition userSearchCond) throws Exception {
		UserSearchList userSearchList = new UserSearchList(connNanakoDB, loginUser, userSearchCond);
		List userList = userSearchList.getList();
		return userList;
	}

	public List getUserBySelfConn(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser) throws Exception {
		UserSearchList userSearchList = null;
		logger.debug("do make query for api ... get UserModel.");
		// The literal fourth argument only makes Java pick a different UserSearchList constructor,
		// the one that matches on the fields of a user model for the API path.
		userSearchList = new UserSearchList(connNanakoDB, loginUser, mUser, "dummy");
		List userList = userSearchList.getList();		
		return userList;
	}
	
	/**
	 * Same as the two-argument getList, with the extra pwp string passed through to UserSearchList
	 * unchanged.
	 */
	public static List getList(LoginUserEntity loginUser, UserSearchCondition userSearchCond, String pwp) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, userSearchCond, pwp);
		List userList = userSearchList.getList();
		return userList;
	}

	/**
	 * Returns a single user model through UserSearchList.get, matched on the given model.
	 * importUpdate uses this to reload the stored user and its aliases.
	 */
	public static jp.co.caldabex.nanako.admin.model.User get(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, user);
		jp.co.caldabex.nanako.admin.model.User mUser = userSearchList.get();
		return mUser;
	}


	/**
	 * Single-user lookup on this accessor's own connection, so rows written earlier in the same
	 * open transaction are visible.
	 */
	public jp.co.caldabex.nanako.admin.model.User getBySelfConn(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws Exception {
		UserSearchList userSearchList = new UserSearchList(connNanakoDB, loginUser, user);
		jp.co.caldabex.nanako.admin.model.User mUser = userSearchList.get();
		return mUser;
	}

	/**
	 * Single-user lookup keyed by a login ID, again through a UserSearchList without this
	 * accessor's connection.
	 */
	public static jp.co.caldabex.nanako.admin.model.User get(LoginUserEntity loginUser, String loginID) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, loginID);
		jp.co.caldabex.nanako.admin.model.User mUser = userSearchList.get();
		return mUser;
	}



	/** accsess lock */
	public void updateLockInfo(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser) throws ValidationException {
		// Action and status codes for the audit log. The catch blocks overwrite logStatus with
		// OE0401 for validation failures and OE0405 for other failures before writeLog runs in
		// finally.
		logAction = "OA0301";
		logStatus = "OS0303";
		// Gathers every lock-field error, so one ValidationException reports all problems at once
		// rather than only the first.
		ValidationException validex = new ValidationException();
		try {
			// The user is looked up under getOldGroupID because the stored row still carries the
			// group from before the edit. A missing user throws USR201, which the catch below
			// turns into a rollback.
			jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()),"dummy");
			if (bUser.size() == 0) {
				throw new ValidationException("USR201");
			}
			// Loads the group's password policy into the inherited fields, such as strDefPwType.
			// doPwdTypeCheck and doAliasReset read these fields, so this call must come before
			// them.
			doPasswordPolicy(mUser);
			super.setPeculiarInfo(mUser.getUserID(), mUser.getGroupID());
			// Start and end time must both be set or both be empty; exactly one of them set gives
			// ACS001. isTimeVarious checks the pair only when both are present, and a failure
			// there gives ACS004.
			if (!ParameterCheck.isNullOrEmpty( mUser.getTimeLockStart() ) && ParameterCheck.isNullOrEmpty( mUser.getTimeLockEnd() ) ||
					ParameterCheck.isNullOrEmpty( mUser.getTimeLockStart() ) && !ParameterCheck.isNullOrEmpty( mUser.getTimeLockEnd() ) ) {
				validex.setErrorList("ACS001");
			} else if (!ParameterCheck.isNullOrEmpty( mUser.getTimeLockStart() ) && !ParameterCheck.isNullOrEmpty( mUser.getTimeLockEnd() ) &&
					!ParameterCheck.isTimeVarious( mUser.getTimeLockStart(), mUser.getTimeLockEnd() ) ) {
				validex.setErrorList("ACS004");	// invalid time lock range
			}

			// The date range is checked only when both ends are present; a single date end passes
			// here, unlike a single lock time.
			if ( !ParameterCheck.isNullOrEmpty( mUser.getDateLockStart() ) && !ParameterCheck.isNullOrEmpty( mUser.getDateLockEnd() ) &&
					!ParameterCheck.isDateVarious( mUser.getDateLockStart(), mUser.getDateLockEnd() ) ) {
				validex.setErrorList("ACS014");	// invalid date lock range
			}
			// Limits on the counters. For example, an attack number of 100 gives ACS031 and an
			// access number of 10000 gives ACS021; 99 and 9999 are accepted.
			if (mUser.getAttackNum() > 99) {
				validex.setErrorList("ACS031");	// Number of failed login attempts is not between 0 - 99!
			}
			if (mUser.getAccessNum() > 9999) {
				validex.setErrorList("ACS021");	// Number of logins is not between 0 - 9999!!
			}
			// This condition, the inherited strInvalid_flag equal to "1" while the model's invalid
			// flag is 0, is the same one that triggers the password resets below, so the birthday
			// rule for default passwords is enforced only when those resets will happen.
			if (strInvalid_flag.equals("1") && mUser.getInvalidFlag() == 0) {
				validex =doPwdTypeCheck(mUser, validex);
			}
			if (validex.getErrorSize() > 0) {
				throw validex;
			}
			
			// Prepares a lock_info update that matches the user ID and old group and writes every
			// lock field, including the new GROUP_ID.
			createLockInfoUpdateQuery(loginUser, mUser);

			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			// strInvalid_flag is cleared before the loop, so calling again on this accessor does
			// not repeat the resets unless the field becomes "1" again.
			if (strInvalid_flag.equals("1") && mUser.getInvalidFlag() == 0) {
				strInvalid_flag = "0";
				List aList = mUser.getAlias();
				// For each alias, the stored password is replaced with a freshly generated one,
				// with PW_CHANGE "1", and the new password mail (type 1) goes to that login.
				for(int i=0; i<aList.size(); i++) {
					Alias mAlias = (Alias)aList.get(i);
					String aliasLoginID = mAlias.getLoginID();
					// The alias row is matched under the old group ID, while the history rows are
					// matched under the new one.
					doAliasReset(loginUser, aliasLoginID, mUser.getOldGroupID(), mUser.getGroupID(), "1");
					logger.debug("history end");

					// Each send happens inside the transaction. A failure becomes a
					// ValidationException, which the outer catch turns into a rollback of the lock
					// update and every reset done so far.
					try {
						super.doSendMail(aliasLoginID, mUser.getGroupID(), 1);	// forcing reset password
					} catch (CommonException cx) {
						// With the inherited blnTransErr set, the failure is reported as SNM101
						// with its cause. Otherwise the mail layer's own error code is passed on.
						if (blnTransErr) {
							//Error to send mail for sending the temporary password to: %s
							throw new ValidationException( "SNM101", cx );
						} else {
							cx.printStackTrace();
							throw new ValidationException( cx.getErrorCode() );
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new ValidationException( "SYS019" );
					}
				}
			}
			// The commit comes only after every mail has gone out, so a mail error never leaves a
			// half-reset account committed.
			autoCommitNanakoDB4Success();
			// The audit detail is the user ID followed by the realm text for the new group.
			logOther = mUser.getUserID() + Utils.getRealm(Integer.toString(mUser.getGroupID())) ;
		} catch ( ValidationException validEx ) {
			logStatus = "OE0401";
			rollbackNanakoDB4Failed();
			validEx.printStackTrace();
			throw validEx;
		} catch ( Exception ex ) {
			//Unknown error occured
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			ex.printStackTrace();
			throw new ValidationException("SYS019");
		} finally {
			//-- 1.Write logs into whole logs (content of log flag)
			writeLog();
			//-- 2.No need for further SQL operation
			autoCommitLogDB4Success();
		}
		// Every catch rethrows, so this line runs only after success. Without auto-commit it tells
		// the caller that this step finished cleanly.
		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/** addAlias */
	public void addAlias(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser, Alias mAlias) throws ValidationException {
		// Audit codes for adding a login alias to an existing user.
		logAction = "OA0201";
		logStatus = "OS0301";
		try {
			// Loads the target group's password policy; createAliasInsertQuery needs strDefPwType
			// and the password settings it fills in.
			doPasswordPolicy(mUser);
			super.setPeculiarInfo(mUser.getUserID(), mUser.getGroupID());
			// Unlike doErrCheck, the login ID checks below are not nested, so the length and
			// format checks also run on an empty ID.
			ValidationException validex = new ValidationException();
			if (ParameterCheck.isNullOrEmpty(mAlias.getLoginID())) {
				validex.setErrorList("ALS001");
			}
			// The limit counts bytes, not characters, so an ID of multibyte characters reaches it
			// sooner than its character count suggests.
			if ( !ParameterCheck.checkBytesLenString( mAlias.getLoginID(), 64 ) ) {
				validex.setErrorList( "ALS011" );
			}
			if (!ParameterCheck.checkUserID(mAlias.getLoginID())) {
				validex.setErrorList( "ALS021" );
			}
			// A method of 0 means no authentication method was chosen.
			if (mAlias.getMethod() == 0) {
				validex.setErrorList("ALS002");
			}
			// The per-user alias limit comes from the aliasMax property. A missing, empty or
			// non-numeric value falls back to 10. For example, if aliasMax is "abc", the limit is
			// 10, and a user with 10 live aliases gets ALS101.
			String strAliasMax = Utilities.getUserProperty("aliasMax");
			if (strAliasMax==null || strAliasMax.equals("")) {
				strAliasMax = "10";
			} else {
				if (!ParameterCheck.checkNumber(strAliasMax)) {
					strAliasMax = "10";
				}
			}
			logger.debug("aliasMax--->>>" + strAliasMax);
			// Failures in these lookups are rethrown as CommonException and leave through the
			// outer catch blocks, which roll back and rethrow.
			try {
				jp.co.caldabex.nanako.admin.bean.Alias bAlias = null;
				// In ASP mode a login ID only has to be unique within the user's group; otherwise
				// the lookup is across all groups.
				if ("ON".equals(ServerLicense.isSerialCodeASPMode())){
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(mAlias.getLoginID(), Utils.makeWhereString(mUser.getGroupID()));
				}else{
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(mAlias.getLoginID());
				}
				if (bAlias.size() != 0) {
					validex.setErrorList("ALS031");
				}
				// Counts the user's live aliases; the user ID is escaped with SQLEscape because it
				// is concatenated into the SQL.
				String strQuery = "select count(LOGIN_ID) as CNT from alias where (DELETE_FLAG!='1') and "
							+ "(USER_ID='" + Utilities.SQLEscape(mUser.getUserID()) + "') " + Utils.makeWhereString(mUser.getGroupID());
				UserAlias userAlias = new UserAlias(strQuery);
				userAlias.first();
				// The check uses greater-or-equal, so with a limit of 10 the eleventh alias is
				// refused while the count still reads 10.
				if (userAlias.getInt("CNT") >= Integer.parseInt(strAliasMax)) {
					validex.setErrorList("ALS101");
				}
			} catch ( SQLException ex ) {
				ex.printStackTrace();
				throw new CommonException( "RDB022", ex );
			} catch ( Exception ex ) {
				ex.printStackTrace();
				throw new CommonException( "SYS020", ex );
			}
			// Adds USR008 when the policy builds default passwords from the birthday and the user
			// has none.
			validex =doPwdTypeCheck(mUser, validex);
			if (validex.getErrorSize() > 0) {
				throw validex;
			}
			// The model's alias list is reduced to just the new alias, because
			// createAliasInsertQuery always reads index 0. As a result, the caller's mUser is left
			// holding only that alias.
			mUser.doAliasClear();
			mUser.setAlias(mAlias);
			// Generates the password and its expiry date and prepares the insert; PW_CHANGE is
			// always stored as '1'.
			createAliasInsertQuery(loginUser, mUser);

			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			// Sends the new password mail (type 1) before the commit; a failure rolls back the new
			// alias.
			try {
				super.doSendMail(mAlias.getLoginID(), mUser.getGroupID(), 1);

			} catch (CommonException cx) {
				if (blnTransErr) {
					//Error to send mail for sending the temporary password to: %s
					throw new ValidationException( "SNM101", cx );
				} else {
					cx.printStackTrace();
					throw new ValidationException( cx.getErrorCode() );
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ValidationException( "SYS019" );
			}

			// Commits only after the mail step, so an alias is never committed without its mail
			// having been attempted.
			autoCommitNanakoDB4Success();
			logOther = mAlias.getLoginID() + Utils.getRealm(Integer.toString(mUser.getGroupID())) ;
		} catch ( ValidationException validEx ) {
			logStatus = "OE0401";
			rollbackNanakoDB4Failed();
			validEx.printStackTrace();
			throw validEx;
		} catch ( Exception ex ) {
			//Unknown error occured
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			ex.printStackTrace();
			throw new ValidationException("SYS019");
		} finally {
			//-- 1.Write logs into whole logs (content of log flag)
			writeLog();
			//-- 2.No need for further SQL operation
			autoCommitLogDB4Success();
		}
		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/** deleteAlias */
	public void deleteAlias(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser, Alias mAlias) throws ValidationException {
		// Audit codes for removing a single alias.
		logAction = "OA0202";
		logStatus = "OS0307";
		List aliasList = new ArrayList();
		aliasList = mUser.getAlias();
		// This throw is outside the try, so an empty alias list leaves no rollback and no writeLog
		// call.
		if(aliasList.size() == 0) {
			throw new ValidationException("ALS100");
		}
		try {
			// Reduces the model's alias list to the one being deleted, so the loop in
			// createAliasDeleteQuery flags only that login.
			mUser.doAliasClear();
			mUser.setAlias(mAlias);
			// createAliasDeleteQuery runs its own updates, so here the statement only needs
			// closing.
			createAliasDeleteQuery(loginUser, mUser);
			stmtP.close();
			// The history rows are flagged by the login ID from mUser.getLoginID() under the
			// user's current group.
			createHistoryDeleteQuery4deleteAlias(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			// Outside APE licensing, the Windows account of the removed login is also deleted.
			// mmAlias is the same object as mAlias, so setting its group also changes the caller's
			// alias.
			if(!ServerLicense.isAPE()){
				Alias mmAlias = mAlias;
				mmAlias.setGroup_id(mUser.getGroupID());
				createWinAccountDeleteQuery(mmAlias);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
			}
		
			autoCommitNanakoDB4Success();
			logOther = mAlias.getLoginID() + Utils.getRealm(Integer.toString(mUser.getGroupID())) ;

		} catch (CommonException comex) {
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			throw new ValidationException(comex.getErrorCode() );
		} catch ( SQLException sqlex ) {
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			throw new ValidationException( "RDB024" );
		} catch ( Exception e ) {
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			throw new ValidationException( "SYS019" );
		} finally {
			//-- 1.Write logs into whole logs (content of log flag)
			writeLog();
			//-- 2.No need for further SQL operation
			autoCommitLogDB4Success();
		}
		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/**
	 * Returns the decrypted stored password of a live alias, after PasswordImpossible.getFixInfo
	 * has processed it. Any failure returns the text "ERROR_TO_RETURN_PW" instead of throwing, so
	 * callers must compare against that value.
	 */
	public String getDeCryptImage(String loginID, String groupID) {
		String strPw = null;
		StringBuffer sbQuery = new StringBuffer();
		// The login ID is escaped and the group condition comes from Utils.makeWhereString,
		// because this query is built as text rather than bound.
		sbQuery.append("select IMAGE from alias");
		sbQuery.append(" where DELETE_FLAG!='1' and LOGIN_ID='");
		sbQuery.append(Utilities.SQLEscape(loginID));
		sbQuery.append("'");
		sbQuery.append(Utils.makeWhereString(groupID));
		try {
			UserAlias userAlias = new UserAlias(connNanakoDB, sbQuery.toString());
			userAlias.first();
			strPw = userAlias.getString("IMAGE");
			// The IMAGE column holds the encrypted form; ComServ.deCrypt turns it back before the
			// result is processed.
			strPw = ComServ.deCrypt(strPw);
			userAlias.close();
			strPw = PasswordImpossible.getFixInfo(strPw);
			return strPw;
		} catch (Exception ex) {
			return "ERROR_TO_RETURN_PW";
		}
	}
	
	/** resetPassword */
	public void resetPassword(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser, Alias mAlias) throws ValidationException {
		// Audit codes for an administrator-triggered password reset of one alias.
		logAction = "OA0203";
		logStatus = "OS0308";
		try {
			// Unlike updateLockInfo, existence is checked under the current group ID, not the old
			// one.
			jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()),"dummy");
			if (bUser.size() == 0) {
				throw new ValidationException( "USR201" );
			}
			doPasswordPolicy(mUser);
			super.setPeculiarInfo(mUser.getUserID(), mUser.getGroupID());
			ValidationException validex = new ValidationException();

			// Enforces the birthday rule, since the reset below builds a new default password
			// under the loaded policy.
			validex =doPwdTypeCheck(mUser, validex);
			if (validex.getErrorSize() > 0) {
				throw validex;
			}
			logger.debug("dpAliasReset start!!!");
			// PW_CHANGE "2" marks this as an administrator reset, while "1" is used for new or
			// re-enabled accounts. The alias row is matched under the old group and the history
			// rows under the new group.
			doAliasReset(loginUser, mAlias.getLoginID(), mUser.getOldGroupID(), mUser.getGroupID(), "2");
			logger.debug("dpAliasReset end!!!");

			// With auto-commit on, the mail goes out now. Otherwise the model, holding only this
			// alias, is queued in sendMailPwdResetList for the caller to send later.
			if (autoCommitFlag) {
				try {
					super.doSendMail(mAlias.getLoginID(), mUser.getGroupID(), 2);	// password reset mail
					sendMailPwdResetFlg = true;
				} catch (CommonException cx) {
					if (blnTransErr) {
						throw new ValidationException( "SNM101", cx );	//Error to send mail for sending the temporary password to: %s
					} else {
						cx.printStackTrace();
						throw new ValidationException( cx.getErrorCode() );
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An unexpected mail failure becomes CommonException SYS019, which the catch
					// below converts into a ValidationException with that code.
					throw new CommonException( "SYS019" );
				}
			} else {
				// The queued model carries just the reset alias, so sending later mails only that
				// login.
				mUser.doAliasClear();
				mUser.setAlias(mAlias);
				if(sendMailPwdResetList==null) {
					sendMailPwdResetList = new ArrayList();
				}
				sendMailPwdResetList.add(mUser);
				sendMailPwdResetFlg = false;
			}
			autoCommitNanakoDB4Success();
			// APE logs the login with its realm; trim removes the trailing space that the builder
			// appends.
			if(ServerLicense.isAPE()) {
				StringBuilder loginBldr = new StringBuilder();
				loginBldr.append(mAlias.getLoginID() ).append( Utils.getRealm(Integer.toString(mUser.getGroupID())) )
						 .append(" ");
				logOther = loginBldr.toString().trim();
			}else {
				logOther = mAlias.getLoginID() ;
			}

		} catch ( ValidationException vEx ) {
			// Every handled failure is logged as OE0405 here, including validation errors, unlike
			// add and update, which use OE0401 for those.
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			vEx.printStackTrace();
			throw vEx;
		} catch ( CommonException comex ) {
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			comex.printStackTrace();
			throw new ValidationException( comex.getErrorCode() );
		} catch ( SQLException ex ) {
			logStatus = "OE0405";
			rollbackNanakoDB4Failed();
			ex.printStackTrace();
			throw new ValidationException( "SYS019" );
		} finally {
			//-- 1.Write logs into whole logs (content of log flag)
			writeLog();
			//-- 2.No need for further SQL operation
			autoCommitLogDB4Success();
		}
		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/**
	 * Runs two statements on the open transaction: it resets the alias password, then flags
	 * history rows that hold the same password. On failure it rolls back itself and throws a
	 * ValidationException; the caller's catch then rolls back again.
	 */
	private void doAliasReset(LoginUserEntity loginUser, String loginID, int groupOldID, int groupNewID, String strPwChange) throws ValidationException {
		try {
			// Writes a newly generated password, a new setup date and expiry, and a zero attack
			// count. The alias is matched by login ID under groupOldID.
			createAliasResetUpdateQuery(loginUser, loginID, groupOldID, strPwChange);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			// Must follow the alias reset, because it binds strDefault_password, the password that
			// reset just generated. Any history entry equal to it is flagged deleted under
			// groupNewID.
			createHistoryResetUpdateQuery(loginUser, loginID, groupNewID);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
		} catch (CommonException comex) {
			rollbackNanakoDB4Failed();
			throw new ValidationException(comex.getErrorCode() );
		} catch ( SQLException sqlex ) {
			rollbackNanakoDB4Failed();
			throw new ValidationException( "RDB024" );
		} catch ( Exception e ) {
			rollbackNanakoDB4Failed();
			throw new ValidationException( "SYS019" );
		}
	}
	/**
	 * Turns a sub-admin into a fully privileged account in group 1: GSB level 5, ISB group 1, and
	 * the group-manager, attack-lock, date-lock and show-info flags all on. Other users are left
	 * unchanged.
	 */
	private void setSubadminTune(jp.co.caldabex.nanako.admin.model.User user) {
		int iPrivilegeOn = 1;
		if ( user.getPrivilegeSubAdmin() == iPrivilegeOn ) {
			user.setGroupID( 1 );
			user.setGsbLevel( 5 );
			user.setIsbGroup( 1 );
			user.setPrivilegeGroupManager( iPrivilegeOn );
			user.setPrivilegeAttackLock( iPrivilegeOn );
			user.setPrivilegeDateLock( iPrivilegeOn );
			user.setPrivilegeShowInfo( iPrivilegeOn );
		}
	}
	/**
	 * Gives a group manager who is not a sub-admin the attack-lock, date-lock and show-info
	 * privileges.
	 */
	private void setGroupManagerTune(jp.co.caldabex.nanako.admin.model.User user) {
		int iPrivilegeOn = 1;
		int iPrivilegeOff = 0;
		if ( user.getPrivilegeSubAdmin() == iPrivilegeOff && user.getPrivilegeGroupManager() == iPrivilegeOn ) {
			user.setPrivilegeAttackLock( iPrivilegeOn );
			user.setPrivilegeDateLock( iPrivilegeOn );
			user.setPrivilegeShowInfo( iPrivilegeOn );
		}
	}

	/**
	 * ユーザー情報を操作（一覧取得／削除／ロック／アンロック／ＣＳＶ読み込み／更新）するためのデータアクセスクラス
	 */

	/**
	 * ユーザー情報を追加するメソッド
	 *
	 * @param loginUser  LoginUserEntity     ログインユーザー情報
	 * @param mUser      User                ユーザー情報
	 * @throws           ValidationException
	 */
	public void add(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.User mUser) throws ValidationException {
		// OA0401 is also the code that the template-based add uses during import; this overload is
		// the one importAdd calls for lock CSV rows.
		logAction = "OA0401";
		logStatus = "OS0301";

		List aliasList = new ArrayList();
		// true puts doErrCheck in registration mode, which runs the alias, duplicate and license
		// checks.
		boolean opeFlg = true;		// TRUE=登録 FALSE=更新

		// The group is forced in order, with later rules winning: sub-admin gives group 1,
		// sub-auditor gives 2, a kind-2 login user gives 2, and a login user in a group above 100
		// puts the new user in that group. For example, a sub-admin created by a group-105 login
		// ends up in group 105. The password policy is loaded only after this, so it belongs to
		// the final group.
		try {
			// グループ区分の特化処理
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGroupID(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGroupID(2);
			}
			if(loginUser.getKind() == 2) {
				mUser.setGroupID(2);
			}
			if(loginUser.getGroupID() > 100) {
				mUser.setGroupID(loginUser.getGroupID());
			}
			// ﾊﾟｽﾜｰﾄﾞﾎﾟﾘｼｰ処理
			doPasswordPolicy(mUser);

			// サブ管理者、サブ監査者に設定を強制する
			if(mUser.getPrivilegeSubAdmin() == 1) {
				// Sub-admins and sub-auditors always get GSB level 5 and ISB group 1, whatever the
				// input said.
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			// A group manager always gets the attack-lock, date-lock and show-info privileges.
			if(mUser.getPrivilegeGroupManager() == 1) {
				logger.debug("getPrivilegeGroupManager:ON");
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}
			// A sub-admin is also made a group manager with the same three privileges. This runs
			// after the group-manager block, so it sets all four itself.
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setPrivilegeGroupManager(1);
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}

			// ログインユーザー種別をセット
			mUser.setKind(loginUser.getKind());

			// Errors recorded on the model while it was filled (getErrList) end the call before
			// any database check.
			ValidationException validex = new ValidationException();
			ValidationException userEx = mUser.getErrList();
			if(userEx.getErrorSize() > 0) {
				throw userEx;
			}
			// ロックＣＳＶインポート時ロック情報エラーチェック
			if(lockCsvFlag) {
				// Only lock CSV rows carry their own lock values, so only they need the range
				// checks; the other add takes its values from a template.
				validex = doLockInfoCheck(mUser);
				if(validex.getErrorSize() > 0) {
					throw validex;
				}
			}
			// エラーチェック
			validex = doErrCheck(mUser, opeFlg);
			// All registration errors are thrown together; the catch marks OE0401 and rolls back.
			if(validex.getErrorSize() > 0) {
				throw validex;
			}

			// createUserInfoInsertQuery binds the inherited strBirthday, strBlood and
			// strInput_date fields, not the model getters. This call passes the matching model
			// values, so it must come before that insert.
			super.setPeculiarInfo(mUser.getBirthday(), mUser.getBlood(), mUser.getMail(), String.valueOf(mUser.getInvalidFlag()), mUser.getInputDate());

			// usermasterの挿入
			logger.debug("usermaster insert!! start");
			// stmtP is a single shared field, and each create*Query overwrites it. That is why
			// every statement is executed and closed before the next one is prepared.
			createUserMasterInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("usermaster insert!! end");

			// user_infoの挿入
			logger.debug("user_info insert!! start");
			// Inserts the profile row with DELETE_FLAG '0'; birthday, blood type and input date
			// come from the inherited fields set just above.
			createUserInfoInsertQuery(mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("user_info insert!! end");

			// lock_infoの挿入
			logger.debug("lock_info insert!! start");
			// Inserts the lock settings that are now on the model, as forced above or read from
			// the CSV.
			createLockInfoInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("lock_info insert!! end");

			// aliasの挿入
			logger.debug("alias insert!! start");
			// Inserts only the first alias and generates its initial password and expiry.
			createAliasInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("alias insert!! end");

			logger.debug("temlate insert!! start");
			// templateの追加
			Template aTemplate = new Template(connNanakoDB, connLogDB, loginUser.getLoginID(), loginUser.getGroupID(), clientIP,infoOrigin);
			logger.debug("temlate new end!!");
			aTemplate.add(loginUser, mUser);
			logger.debug("template insert!! end");

			// With auto-commit on, the first alias gets its new-user mail now. Otherwise the model
			// is queued in sendMailUserAddList for the caller.
			if(autoCommitFlag) {
				// ユーザー新規登録メール送信
				try {
					aliasList = mUser.getAlias();
					Alias mAlias = (Alias)aliasList.get(0);
					super.doSendMail(mAlias.getLoginID() , mUser.getGroupID(), 1);
					sendMailUserAddFlg = true;
				} catch(CommonException cx) {
					if(blnTransErr) {
						throw new ValidationException("SNM101", cx);
					} else {
						// 通常のエラーログ処理
						cx.printStackTrace();
						throw new ValidationException(cx.getErrorCode());
					}
				} catch(Exception e) {
					e.printStackTrace();
					// An unexpected mail failure becomes CommonException SYS019, which the catch
					// below reports with that code.
					throw new CommonException("SYS019");
				}
			} else {
				// ユーザー新規登録メール用リスト
				if(sendMailUserAddList == null) {
					sendMailUserAddList = new ArrayList();
				}
				sendMailUserAddList.add(mUser);
				sendMailUserAddFlg = false;
			}

			// 成功
			autoCommitNanakoDB4Success();

			// ログ用LOG_OTHERのセット
			logOther = mUser.getUserID() + Utils.getRealm(Integer.toString(mUser.getGroupID()));

		} catch(CommonException comex) {
			// Each exception type gets its own status and code: CommonException keeps its code,
			// ValidationException is rethrown as it is, SQL failures become RDB023, and anything
			// else becomes SYS019. All of them roll back.
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			rollbackNanakoDB4Failed();
			throw new ValidationException(comex.getErrorCode());
		} catch(ValidationException validEx) {
			logStatus = "OE0401";
			rollbackNanakoDB4Failed();
			throw validEx;
		} catch(SQLException sqlex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + sqlex.getMessage());
			sqlex.printStackTrace();
			rollbackNanakoDB4Failed();
			throw new ValidationException("RDB023");
		} catch(Exception e) {
			rollbackNanakoDB4Failed();
			throw new ValidationException("SYS019");
		} finally {
			// ログ書きこみ(一括インポートの場合個別ログ出力させない)
			if(!importFlag || (!logStatus.equals("OE0405") && !logStatus.equals("OE0401")) ) {
				writeLog();
			}
			// ログDBは常に成功
			autoCommitLogDB4Success();
		}
		if(!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}
	/**
	 * ユーザー情報を追加するメソッド
	 *
	 * @param loginUser  LoginUserEntity     ログインユーザー情報
	 * @param template   Template            テンプレート情報
	 * @param mUser      User                ユーザー情報
	 * @throws           ValidationException
	 */
	public void add(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Template template, jp.co.caldabex.nanako.admin.model.User mUser)
			throws ValidationException {
		// The import path and the interactive path use different action codes for the same insert.
		if(importFlag) {
			logAction = "OA0401";
		} else {
			logAction = "OA0102";
		}
		logStatus = "OS0301";

		List aliasList = new ArrayList();
		boolean opeFlg = true;		// TRUE=登録 FALSE=更新

		// Every lock setting is copied from the template, overwriting whatever was already on
		// mUser, before group forcing and validation run.
		try {
			// テンプレート情報をセット
			mUser.setForced(template.getForced());
			mUser.setTimeLockStart(template.getTimeLockStart());
			mUser.setTimeLockEnd(template.getTimeLockEnd());
			mUser.setDateLockStart(template.getDateLockStart());
			mUser.setDateLockEnd(template.getDateLockEnd());
			mUser.setWdayLockSun(template.getWdayLockSun());
			mUser.setWdayLockMon(template.getWdayLockMon());
			mUser.setWdayLockTue(template.getWdayLockTue());
			mUser.setWdayLockWed(template.getWdayLockWed());
			mUser.setWdayLockThu(template.getWdayLockThu());
			mUser.setWdayLockFri(template.getWdayLockFri());
			mUser.setWdayLockSat(template.getWdayLockSat());
			mUser.setAttackFlag(template.getAttackFlag());
			mUser.setAttackNum(template.getAttackNum());
			mUser.setAlert(template.getAlert());
			mUser.setAttackLock(template.getAttackLock());
			mUser.setAccessFlag(template.getAccessFlag());
			mUser.setAccessNum(template.getAccessNum());
			mUser.setConfirmationTimes(template.getConfirmationTimes());
			mUser.setInvalidFlag(template.getInvalidFlag());

			// グループ区分の特化処理
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGroupID(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGroupID(2);
			}
			// As in the other add, kind-2 login users and login groups above 100 override the
			// group chosen by the privilege flags above.
			if(loginUser.getKind() == 2) {
				mUser.setGroupID(2);
			}
			if(loginUser.getGroupID() > 100) {
				mUser.setGroupID(loginUser.getGroupID());
			}
			// ﾊﾟｽﾜｰﾄﾞﾎﾟﾘｼｰ処理
			doPasswordPolicy(mUser);

			// サブ管理者、サブ監査者に設定を強制する
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeGroupManager() == 1) {
				logger.debug("getPrivilegeGroupManager:ON");
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setPrivilegeGroupManager(1);
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}

			// ログインユーザー種別をセット
			mUser.setKind(loginUser.getKind());

			ValidationException validex = new ValidationException();
			// No lock-range check here, because the lock values have just come from the template.
			ValidationException userEx = mUser.getErrList();
			if(userEx.getErrorSize() > 0) {
				throw userEx;
			}
			// エラーチェック
			validex = doErrCheck(mUser, opeFlg);
			if(validex.getErrorSize() > 0) {
				throw validex;
			}

			// Must come before createUserInfoInsertQuery, which reads the inherited fields set
			// from these values.
			super.setPeculiarInfo(mUser.getBirthday(), mUser.getBlood(), mUser.getMail(), String.valueOf(mUser.getInvalidFlag()), mUser.getInputDate());

			// usermasterの挿入
			logger.debug("usermaster insert!! start");
			// The insert sequence below matches the two-argument add: usermaster, user_info,
			// lock_info, then alias, each executed and closed in turn.
			createUserMasterInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("usermaster insert!! end");

			// user_infoの挿入
			logger.debug("user_info insert!! start");
			createUserInfoInsertQuery(mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("user_info insert!! end");

			// lock_infoの挿入
			logger.debug("lock_info insert!! start");
			createLockInfoInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("lock_info insert!! end");

			// aliasの挿入
			logger.debug("alias insert!! start");
			createAliasInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("alias insert!! end");

			logger.debug("temlate insert!! start");
			// templateの追加
			Template aTemplate = new Template(connNanakoDB, connLogDB, loginUser.getLoginID(), loginUser.getGroupID(), clientIP,infoOrigin);
			logger.debug("temlate new end!!");
			aTemplate.add(loginUser, mUser);
			logger.debug("template insert!! end");

			if(autoCommitFlag) {
				// ユーザー新規登録メール送信
				try {
					aliasList = mUser.getAlias();
					Alias mAlias = (Alias)aliasList.get(0);
					super.doSendMail(mAlias.getLoginID() , mUser.getGroupID(), 1);
					sendMailUserAddFlg = true;
				} catch(CommonException cx) {
					if(blnTransErr) {
						throw new ValidationException("SNM101", cx);
					} else {
						// 通常のエラーログ処理
						cx.printStackTrace();
						throw new ValidationException(cx.getErrorCode());
					}
				} catch(Exception e) {
					e.printStackTrace();
					throw new CommonException("SYS019");
				}
			} else {
				// ユーザー新規登録メール用リスト
				if(sendMailUserAddList == null) {
					sendMailUserAddList = new ArrayList();
				}
				sendMailUserAddList.add(mUser);
				sendMailUserAddFlg = false;
			}

			// 成功
			autoCommitNanakoDB4Success();

			// ログ用LOG_OTHERのセット
			logOther = mUser.getUserID() + Utils.getRealm(Integer.toString(mUser.getGroupID()));

		} catch(CommonException comex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			rollbackNanakoDB4Failed();
			throw new ValidationException(comex.getErrorCode());
		} catch(ValidationException validEx) {
			logStatus = "OE0401";
			rollbackNanakoDB4Failed();
			throw validEx;
		} catch(SQLException sqlex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + sqlex.getMessage());
			sqlex.printStackTrace();
			rollbackNanakoDB4Failed();
			throw new ValidationException("RDB023");
		} catch(Exception e) {
			rollbackNanakoDB4Failed();
			throw new ValidationException("SYS019");
		} finally {
			// ログ書きこみ(一括インポートの場合個別ログ出力させない)
			if(!importFlag || (!logStatus.equals("OE0405") && !logStatus.equals("OE0401")) ) {
				writeLog();
			}
			// ログDBは常に成功
			autoCommitLogDB4Success();
		}
		if(!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/**
	 * ユーザー情報をエラーチェックするメソッド
	 *
	 * @param mUser    User                ユーザー情報
	 * @param opeFlg   boolean             TRUE=登録 FALSE=更新
	 * @return         ValidationException エラーリスト
	 */
	private ValidationException doErrCheck(jp.co.caldabex.nanako.admin.model.User mUser, boolean opeFlg) {
		// Returns a ValidationException holding every error code found. It does not throw for
		// validation problems, and a database failure only adds RDB022 or SYS020 to the list.
		logger.info("accessor.User.doErrorCheck():START!");

		ValidationException validex = new ValidationException();
		jp.co.caldabex.nanako.admin.bean.User bUser = null;
		jp.co.caldabex.nanako.admin.bean.Alias bAlias = null;
		jp.co.caldabex.nanako.admin.bean.Group bGroup = null;
		String strQuery = "";

		// エイリアスのメソッド対応
		String  loginID	= ((Alias)((ArrayList)mUser.getAlias()).get(0)).getLoginID();
		// Only the first alias is validated, and reading index 0 requires the model to carry at
		// least one alias.
		int		method	= ((Alias)((ArrayList)mUser.getAlias()).get(0)).getMethod();

		// strAspMode is a suffix appended to some codes, USR024, USR102 and USR051. pluralUpdate
		// uses "R" in ASP mode, which matches the USR102R code that importAdd looks for.
		logger.debug("エラーコード接続文字列 = 【" + strAspMode + "】 ---------------------->>");

		try {
			// メール入力チェック
			// 権限のあるユーザーの場合は必須
			if(mUser.getPrivilegeGroupManager() == 1 || mUser.getPrivilegeSubAdmin() == 1 || mUser.getPrivilegeSubAudit() == 1) {

				// A mail address is required only for group managers, sub-admins and sub-auditors.
				if(ParameterCheck.isNullOrEmpty(mUser.getMail())) {
					validex.setErrorList("USR003");
				}
			}
			// エイリアス入力チェック
			if(opeFlg) {
				// ログインIDエラーチェック
				if(ParameterCheck.isNullOrEmpty(loginID)) {
					validex.setErrorList("ALS001");
				} else {
					// The length and format checks only run for a non-empty ID, so an empty login
					// ID yields ALS001 alone.
					if(!ParameterCheck.checkBytesLenString(loginID, 64)) {
						validex.setErrorList("ALS011");
					}
					if(!ParameterCheck.checkUserID(loginID)) {
						validex.setErrorList("ALS021");
					}
				}
				// メソッドエラーチェック
				if(method == 0) {
					// 0 gives ALS002. A value not registered with ParameterCheck.checkMethod, such
					// as 999 from an unparsable CSV method, gives ALS022.
					validex.setErrorList("ALS002");
				} else {
					if(!ParameterCheck.checkMethod(String.valueOf(method))) {
						validex.setErrorList("ALS022");
					}
				}
			}

			// 認証方式エラーチェック
			validex = doPwdTypeCheck(mUser, validex);

			// Duplicate and license checks apply only when adding a user.
			if(opeFlg) {
				// ユーザーID・ログインIDの重複チェック（登録時）
				if("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// In ASP mode the user ID and login ID only have to be unique within the
					// target group.
					bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dummy");
					if(mUser.getGroupID() <= 100) {
						bUser.beforeFirst();
					}
					if(bUser.size() != 0) {
						validex.setErrorList("USR031");
					}
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(loginID, Utils.makeWhereString(mUser.getGroupID()));
					if(mUser.getGroupID() <= 100) {
						bUser.beforeFirst();
					}
					if(bAlias.size() != 0) {
						validex.setErrorList("ALS031");
					}

				} else {
					// Outside ASP mode the user ID and login ID must be unique across all groups.
					bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), "dmy");
					if(bUser.size() != 0) {
						validex.setErrorList("USR031");
					}
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(loginID);
					if(bAlias.size() != 0) {
						validex.setErrorList("ALS031");
					}
				}

				// サブ管理者・サブ監査者を除いた一般ユーザー登録許容数を得る
				int iUserMax = ServerLicense.getAuthenticationCode();

				// The license cap counts live rows whose ADMIN and AUDIT are both not '1' and
				// compares them with ServerLicense.getAuthenticationCode. For example, with a cap
				// of 50 and 50 such users, adding one more gives USR101.
				strQuery  = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG != '1') and (ADMIN != '1' and AUDIT != '1')";

				bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);
				bUser.first();
				// サブ管理者・サブ監査者を除いたユーザー数が登録許容数以上の場合エラー
				if(bUser.getInt("CNT") >= iUserMax) {
					validex.setErrorList("USR101");
				}

			}

			// 更新時のユーザー存在チェック・グループ変更時の重複チェック
			if(!opeFlg) {
				// 指定されたユーザーID・旧グループIDのユーザーが存在するかチェック
				bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()), "dummy");
				// When updating, the user must exist under the old group, or USR201 is added.
				if(bUser.size() == 0) {
					validex.setErrorList("USR201");
				}
				// In ASP mode, a move between different groups where either group is above 100
				// needs the target group to be free of the same user ID (USR044) and of each of
				// the user's login IDs (ALS044). For example, a move from 105 to 106 checks group
				// 106.
				if("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// グループの所属が変更されている場合に、新グループに所属するユーザーに重複したユーザーがいればエラー
					if((mUser.getOldGroupID() != mUser.getGroupID()) && (mUser.getGroupID() > 100 || mUser.getOldGroupID() > 100)) {
						bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dummy");
						if(bUser.size() != 0) {
							validex.setErrorList("USR044");
						}
						// Lists the user's aliases under the old group; the loop stops at the
						// first login ID already taken in the new group.
						bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()), "dummy");
						bAlias.beforeFirst();
						while(bAlias.next()) {
							String aliasLoginID = bAlias.getString("LOGIN_ID");
							jp.co.caldabex.nanako.admin.bean.Alias b2Alias = new jp.co.caldabex.nanako.admin.bean.Alias(aliasLoginID, Utils.makeWhereString(mUser.getGroupID()));
							if(b2Alias.size() != 0) {
								validex.setErrorList("ALS044");
								break;
							}
						}
					}
				}
			}

			// ライセンス数の確認
			if(mUser.getGroupID() > 100) {
				// ｸﾞﾙｰﾌﾟIDの存在確認
				bGroup = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, String.valueOf(mUser.getGroupID()),"dmy");
				// Groups above 100 must exist in groupmaster, otherwise USR024 is added with the
				// ASP suffix.
				if(bGroup.size() == 0) {
					validex.setErrorList("USR024" + strAspMode);
				} else {
					// 所属グループのユーザー拡張許容数を取得
					bGroup.first();
					// 所属グループのユーザ数を取得
					strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG != '1') and (GROUP_ID = " + mUser.getGroupID() +")";
					// Counts live users already in the target group, for the group's own user
					// limit.
					bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);
					bUser.first();
					int cnt = bUser.getInt("CNT");

					// MAX_USER 0 means no limit. A full group only blocks users moving into it.
					// For example, with MAX_USER 20 and 20 members, editing a member who stays
					// passes, while moving a user in from group 104 gives USR102.
					if(bGroup.getInt("MAX_USER") != 0) {
						// グループ内ユーザーが上限に達している場合エラー
						if(cnt >= bGroup.getInt("MAX_USER")) {
							if(mUser.getOldGroupID() != mUser.getGroupID()) {
								validex.setErrorList("USR102" + strAspMode);
							}
						}
					}
				}
			}
			// 管理者・監査者ユーザーのチェック（変更時のみ）
			if(!opeFlg) {
				// Accounts flagged ADMIN or AUDIT under the old group cannot be edited through
				// this path (USR041).
				strQuery  = "select USER_ID from usermaster where (DELETE_FLAG != '1')";
				strQuery += " and ((ADMIN = '1') or (AUDIT = '1')) and (USER_ID = '" + Utilities.SQLEscape(mUser.getUserID()) + "') " + Utils.makeWhereString(mUser.getOldGroupID());
				bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);
				if(bUser.size() != 0) {
					validex.setErrorList("USR041");
				}
			}

			// グループ管理者で「サブ管理者」にチェックが入っていないのにグループIDが100の場合エラー
			if(mUser.getPrivilegeGroupManager() == 1 && !(mUser.getPrivilegeSubAdmin() == 1)) {
				// A group manager who is not a sub-admin cannot be placed in group 100.
				if(mUser.getGroupID() == 100) {
					validex.setErrorList("USR051" + strAspMode);
				}
			}
		} catch(SQLException ex) {
			// A database failure is added to the same list, so the caller still sees every
			// validation code collected before it.
			ex.printStackTrace();
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			validex.setErrorList("RDB022");
		} catch(Exception ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			validex.setErrorList("SYS020");
		}
		return validex;
	}


	/**
	 * Manage 'usermaster' User
	 */



    /**
     * <b>Check Input parameters of Lock info</b>
     *
     * @param mUser jp.co.caldabex.nanako.admin.model.User
     * @return ValidationException
     */
    private ValidationException doLockInfoCheck(jp.co.caldabex.nanako.admin.model.User mUser) {
        // Applies the same lock-range rules as updateLockInfo, but returns the errors instead of
        // throwing. add and update use it only for lock CSV rows.
        logger.info("accessor.User.doLockInfoCheck():START!");

        ValidationException validex = new ValidationException();

        /*
         * (1) Lock interval check
         */
        //Item1: null check
        if ((!(ParameterCheck.isNullOrEmpty(mUser.getTimeLockStart())))
                && (ParameterCheck.isNullOrEmpty(mUser.getTimeLockEnd()))
                || (ParameterCheck.isNullOrEmpty(mUser.getTimeLockStart()))
                && (!(ParameterCheck.isNullOrEmpty(mUser.getTimeLockEnd())))) {
            // Exactly one of the two lock times filled in gives ACS001; when that happens the
            // time-order check is skipped.
            validex.setErrorList("ACS001");
        } else {//Item2: Various
            if ((!(ParameterCheck.isNullOrEmpty(mUser.getTimeLockStart())))
                    && (!(ParameterCheck.isNullOrEmpty(mUser.getTimeLockEnd())))) {
                if (!(ParameterCheck.isTimeVarious(mUser.getTimeLockStart(), mUser.getTimeLockEnd()))) {
                    // Both times are present, but isTimeVarious rejects the pair.
                    validex.setErrorList("ACS004");
                }
            }
        }

        /*
         * (2) Users period check
         */
        if ((!(ParameterCheck.isNullOrEmpty(mUser.getDateLockStart())))
                && (!(ParameterCheck.isNullOrEmpty(mUser.getDateLockEnd())))) {
            if (!(ParameterCheck.isDateVarious(mUser.getDateLockStart(), mUser.getDateLockEnd()))) {
                // The date range is checked only when both ends are given.
                validex.setErrorList("ACS014");
            }
        }

        /*
         * (3) ATTACK_NUM check
         */
        if (mUser.getAttackNum() > 99) {
            // More than 99 failed attempts is out of range; for example, 100 gives ACS031.
            validex.setErrorList("ACS031");
        }

        /*
         * (4) ACCESS_NUM check
         */
        if (mUser.getAccessNum() > 9999) {
            // More than 9999 logins is out of range; for example, 10000 gives ACS021.
            validex.setErrorList("ACS021");
        }

        return validex;
    }

    /**
     * <b>Check Input parameters of pw type User</b>
     *
     * @param mUser jp.co.caldabex.nanako.admin.model.User
     * @param validex ValidationException
     * @return ValidationException
     */
    private ValidationException doPwdTypeCheck(jp.co.caldabex.nanako.admin.model.User mUser,
                                               ValidationException validex) {
        //If the default password setting is Birthday,
        //the birthday must be entered.
        if (strDefPwType != null && strDefPwType.equals("1")) {
            // strDefPwType is loaded by doPasswordPolicy; before that call it can be null, and
            // then no code is added.
            if (ParameterCheck.isNullOrEmpty(mUser.getBirthday())) {
                validex.setErrorList("USR008");
            }
        }

        // Returns the same object it received, with USR008 appended when needed, so callers may
        // either reassign the result or ignore it.
        return validex;
    }

    /**
     * <b>Get the template model of login user</b>
     *
     * @param loginUser jp.co.caldabex.nanako.admin.model.LoginUserEntity
     * @return jp.co.caldabex.nanako.admin.model.Template
     */
    private jp.co.caldabex.nanako.admin.model.Template getTemplateOfLoginUser(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser) throws CommonException {

        // Returns the login user's stored template when the bean has rows, or else a new Template
        // model keyed by the login ID.
        jp.co.caldabex.nanako.admin.model.Template loginUserTemplate;

        try {

            // Bean errors keep their CommonException; any other failure becomes TMP901.
            jp.co.caldabex.nanako.admin.bean.Template templateBean = new jp.co.caldabex.nanako.admin.bean.Template(loginUser);

            logger.debug("templateBean.SIZE = " + templateBean.getRow());

            // getRow returns 0 when the login user has no stored template row.
            if (templateBean.getRow() == 0) {
                loginUserTemplate = new jp.co.caldabex.nanako.admin.model.Template(loginUser.getLoginID());
            } else {
                logger.debug("=== through exist template ===");
                loginUserTemplate = new jp.co.caldabex.nanako.admin.model.Template(templateBean);
            }

        } catch (CommonException comex) {
            comex.printStackTrace();
            logger.warn("Failed to accessing TemplateBean!! : " + comex.getErrorMessage());
            throw comex;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.warn("Failed to accessing TemplateBean!! : " + ex.getMessage());
            throw new CommonException("TMP901");
        }

        return loginUserTemplate;

    }

    /**
     * <b>Execute "update" operation of the user profile.</b>
     *
     * @param loginUser jp.co.caldabex.nanako.admin.model.LoginUserEnity
     * @param mUser jp.co.caldabex.nanako.admin.model.User
     * @param iOpe user operation type
     */
    public void update(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
                       jp.co.caldabex.nanako.admin.model.User mUser,
                       int iOpe) throws ValidationException {

        // These locals hold the stored lock_info values that are copied onto the model below.
        String wday_lock_sun;
        String wday_lock_mon;
        String wday_lock_tue;
        String wday_lock_wed;
        String wday_lock_thu;
        String wday_lock_fri;
        String wday_lock_sat;
        String attack_flag;
        int attack_num;
        String alert;
        String attack_lock;
        String access_flag;
        int access_num;
        int confirm_times;
        String time_lock_start;
        String time_lock_end;
        String date_lock_start;
        String date_lock_end;
        String invalid_flag;
        String forced;

        // Import updates and interactive updates log different action and status codes.
        if (importFlag == true) {
            logAction = "OA0401";
            logStatus = "OS0304";
        } else {
            logAction = "OA0104";
            logStatus = "OS0302";
        }

        try {

            // Unless lock info comes from an imported CSV, take it from the stored lock info
            if (!importFlag || !lockCsvFlag) {
                // Except in a lock CSV import, the lock settings on the request are replaced by
                // the stored lock_info row under the old group. As a result, this method only
                // changes lock rules in that import case.
                try {

                    // The lock row is looked up by user ID and old group.
                    LockInfo lockinfo = new LockInfo(mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()));

                    logger.debug("LOCKINFO.size():" + lockinfo.size());

                    forced = lockinfo.getString("FORCED");
                    wday_lock_sun = lockinfo.getString("WDAY_LOCK_SUN");
                    wday_lock_mon = lockinfo.getString("WDAY_LOCK_MON");
                    wday_lock_tue = lockinfo.getString("WDAY_LOCK_TUE");
                    wday_lock_wed = lockinfo.getString("WDAY_LOCK_WED");
                    wday_lock_thu = lockinfo.getString("WDAY_LOCK_THU");
                    wday_lock_fri = lockinfo.getString("WDAY_LOCK_FRI");
                    wday_lock_sat = lockinfo.getString("WDAY_LOCK_SAT");
                    attack_flag = lockinfo.getString("ATTACK_FLAG");
                    attack_num = lockinfo.getInt("ATTACK_NUM");
                    alert = lockinfo.getString("ALERT");
                    attack_lock = lockinfo.getString("ATTACK_LOCK");
                    access_flag = lockinfo.getString("ACCESS_FLAG");
                    access_num = lockinfo.getInt("ACCESS_NUM");
                    confirm_times = lockinfo.getInt("CONFIRMATION_TIMES");
                    time_lock_start = lockinfo.getString("TIME_LOCK_START");
                    time_lock_end = lockinfo.getString("TIME_LOCK_END");
                    // Dates come back as text through getTimestampString, so they can be set on
                    // the model unchanged.
                    date_lock_start = lockinfo.getTimestampString("DATE_LOCK_START");
                    date_lock_end = lockinfo.getTimestampString("DATE_LOCK_END");
                    invalid_flag = lockinfo.getString("INVALID_FLAG");
                    lockinfo.close();

                    // Flag columns are stored as text. A null or non-numeric value makes parseInt
                    // throw, which the catch below reports as SYS020.
                    mUser.setForced(Integer.parseInt(forced));

                    mUser.setWdayLockSun(Integer.parseInt(wday_lock_sun));
                    mUser.setWdayLockMon(Integer.parseInt(wday_lock_mon));
                    mUser.setWdayLockTue(Integer.parseInt(wday_lock_tue));
                    mUser.setWdayLockWed(Integer.parseInt(wday_lock_wed));
                    mUser.setWdayLockThu(Integer.parseInt(wday_lock_thu));
                    mUser.setWdayLockFri(Integer.parseInt(wday_lock_fri));
                    mUser.setWdayLockSat(Integer.parseInt(wday_lock_sat));
                    mUser.setAttackFlag(Integer.parseInt(attack_flag));
                    mUser.setAttackNum(attack_num);
                    mUser.setAlert(Integer.parseInt(alert));
                    mUser.setAttackLock(Integer.parseInt(attack_lock));
                    mUser.setAccessFlag(Integer.parseInt(access_flag));
                    mUser.setAccessNum(access_num);
                    mUser.setConfirmationTimes(confirm_times);
                    mUser.setTimeLockStart(time_lock_start);
                    mUser.setTimeLockEnd(time_lock_end);
                    mUser.setDateLockStart(date_lock_start);
                    mUser.setDateLockEnd(date_lock_end);
                    mUser.setInvalidFlag(Integer.parseInt(invalid_flag));
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new CommonException("RDB022", ex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new CommonException("SYS020", ex);
                }
            }

            // Same group forcing as add: sub-admins go to group 1, sub-auditors and kind-2 login
            // users go to group 2, and a login group above 100 wins over all of them.
            if (mUser.getPrivilegeSubAdmin() == 1) {
                mUser.setGroupID(1);
            }

            if (mUser.getPrivilegeSubAudit() == 1) {
                mUser.setGroupID(2);
            }

            if (loginUser.getKind() == 2) {
                mUser.setGroupID(2);
            }

            if (loginUser.getGroupID() > 100) {
                mUser.setGroupID(loginUser.getGroupID());
            }

            //Password Policy
            doPasswordPolicy(mUser);

            //Admin
            if (mUser.getPrivilegeSubAdmin() == 1) {
                // The privileges are forced after the policy load, as in add, so the stored row
                // always matches these rules.
                mUser.setGsbLevel(5);
                mUser.setIsbGroup(1);
            }

            if (mUser.getPrivilegeSubAudit() == 1) {
                mUser.setGsbLevel(5);
                mUser.setIsbGroup(1);
            }

            if (mUser.getPrivilegeGroupManager() == 1) {
                mUser.setPrivilegeAttackLock(1);
                mUser.setPrivilegeDateLock(1);
                mUser.setPrivilegeShowInfo(1);
            }

            if (mUser.getPrivilegeSubAdmin() == 1) {
                mUser.setPrivilegeGroupManager(1);
                mUser.setPrivilegeAttackLock(1);
                mUser.setPrivilegeDateLock(1);
                mUser.setPrivilegeShowInfo(1);
            }

            ValidationException validex = new ValidationException();
            // Errors recorded on the model end the update before any query runs.
            ValidationException userEx = mUser.getErrList();

            if (userEx.getErrorSize() > 0) {
                throw (userEx);
            }

            // false selects update mode in doErrCheck, which checks existence and group moves
            // instead of duplicates.
            boolean opeFlg = false;

            if (lockCsvFlag == true) {
                // Lock values from a CSV are range-checked only when they will actually be written
                // below.
                validex = doLockInfoCheck(mUser);
                if (validex.getErrorSize() > 0) {
                    throw (validex);
                }
            }

            validex = doErrCheck(mUser, opeFlg);

            if (validex.getErrorSize() > 0) {
                throw (validex);
            }

            // The user_info update binds the inherited birthday, blood type and input date fields
            // set here, so this must come first.
            super.setPeculiarInfo(mUser.getBirthday(),
                                  mUser.getBlood(),
                                  mUser.getMail(),
                                  String.valueOf(mUser.getInvalidFlag()),
                                  mUser.getInputDate());

            logger.debug("usermaster start");
            // iOpe 2, as used by importUpdate, leaves the six privilege columns untouched; any
            // other value writes them.
            createUserMasterUpdateQuery(loginUser, mUser, iOpe);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("usermaster end");

            logger.debug("user_info start");
            // Matches the row under the old group and writes the new group ID.
            createUserInfoUpdateQuery(loginUser, mUser);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("user_info end");

            logger.debug("template start");

            Template aTemplate = new Template(
                                 connNanakoDB,
                                 connLogDB,
                                 loginUser.getLoginID(),
                                 loginUser.getGroupID(),
                                 clientIP,
                                 infoOrigin);

            // Runs on every update, in the same transaction, through the shared connections.
            aTemplate.add(loginUser, mUser);

            logger.debug("template end");

            // Only a lock CSV import writes new lock values; otherwise lock_info is rewritten only
            // on a group change.
            if ((importFlag == true) && (lockCsvFlag == true)) {
                logger.debug("lock_info start");
                createLockInfoUpdateQuery(loginUser, mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("lock_info end");
            }

            // A group change moves every related row from the old group to the new one. If the
            // lock CSV block above has already moved lock_info, this lock_info statement finds no
            // row under the old group.
            if (mUser.getGroupID() != mUser.getOldGroupID()) {
                logger.debug("lock_info start");
                createLockInfoUpdateQuery(loginUser, mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("lock_info end");

                logger.debug("alias start");
                // Moves all of the user's live aliases to the new group.
                createAliasUpdateQuery(loginUser, mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("alias end");

                jp.co.caldabex.nanako.admin.bean.Template
                bTemplate = new jp.co.caldabex.nanako.admin.bean.Template(mUser.getUserID(),
                                                     Utils.makeWhereString(mUser.getOldGroupID()));
                // The template rows are moved only when the user has any under the old group.
                logger.debug("bTemplate.size()" + bTemplate.size());
                if (bTemplate != null && bTemplate.size() != 0) {
                    logger.debug("template start");
                    createTemplateUpdateQuery(loginUser, mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("template end");
                }

                SSOInfomation ssoinfo = new SSOInfomation(mUser.getUserID(),
                                                          Utils.makeWhereString(mUser.getOldGroupID()),
                                                          "dummy");

                // SSO rows are moved only when some exist under the old group.
                if (ssoinfo != null && ssoinfo.size() != 0) {
                    logger.debug("SSO start");
                    createSsoUpdateQuery(mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("SSO end");
                }

                // The password history is moved one login at a time, for each alias on the model.
                List aliasList = mUser.getAlias();

                for (int i = 0; i < aliasList.size(); i++) {
                    Alias mAlias = (Alias) aliasList.get(i);
                    String aliasLoginID = mAlias.getLoginID();
                    createHistoryUpdateQuery(aliasLoginID, mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("history end");
                }

                if (!ServerLicense.isAPE()) {
                    for (int j = 0; j < aliasList.size(); j++) {
                        Alias mAlias = (Alias) aliasList.get(j);
                        // Outside APE, a new group below 100 deletes the Windows accounts of the
                        // old group, and any other group moves them. For example, moving from 105
                        // to 2 deletes them, while moving from 105 to 100 updates them.
                        if (mUser.getGroupID() < 100) {
                            // New group below 100: delete the Windows account of the old group
                            mAlias.setGroup_id(mUser.getOldGroupID());
                            createWinAccountDeleteQuery(mAlias);
                        } else {
                            // Otherwise move the Windows account to the new group
                            mAlias.setGroup_id(mUser.getGroupID());
                            mAlias.setOld_group_id(mUser.getOldGroupID());
                            createWinAccountUpdateQuery(mAlias);
                        }
                        NumOfUpdated = stmtP.executeUpdate();
                        logger.debug("NumOfUpdated > " + NumOfUpdated);
                        stmtP.close();
                        logger.debug("win_account end");
                    }
                }
            }

            // SUB_ADMIN is read from the user's privilege row under the current group; it stays
            // empty when there is no row.
            Privilege privilege = new Privilege(mUser.getUserID(),
                                                Utils.makeWhereString(mUser.getGroupID()));
            String strEditUserSA = "";
            if (privilege.size() != 0) {
                privilege.first();
                strEditUserSA = privilege.getString("SUB_ADMIN");
                logger.debug("Edit_User_SubAdmin:" + strEditUserSA);
            }
            // A user newly promoted to sub-admin loses their vgrp_belong rows for the current
            // group. Otherwise those rows move when the group changes.
            if (!strEditUserSA.equals("1") && mUser.getPrivilegeSubAdmin() == 1) {
            	logger.debug("up to subadmin!");
                createVgrpBelongDeleteQuery(mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated----" + NumOfUpdated);
                stmtP.close();
            } else {
                VgrpBelong vgrpbelong = new VgrpBelong(
                        mUser.getUserID(), Utils.makeWhereString(
                        mUser.getOldGroupID()));
                if (mUser.getGroupID() != mUser.getOldGroupID()
                    && vgrpbelong != null && vgrpbelong.size() != 0) {
                    createVgrpBelongUpdateQuery(mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated----" + NumOfUpdated);
                    stmtP.close();
                }
            }

            // If administrators edit their own account, the in-memory login group follows the
            // change. Under APE this happens only when the old group matches the login user's
            // group.
            if (ServerLicense.isAPE()) {
            	if (mUser.getUserID().equals(
            			loginUser.getUserID()) &&
            			mUser.getOldGroupID() == loginUser.
            			getGroupID()) {
            		loginUser.setGroupID(mUser.getGroupID());
            	}
            } else {
            	if (mUser.getUserID().equals(loginUser.getUserID())) {
            		loginUser.setGroupID(mUser.getGroupID());
            	}
            }

            autoCommitNanakoDB4Success();
            logOther = mUser.getUserID() +
                       Utils.getRealm(Integer.toString(mUser.
                    		   getGroupID()));

        } catch (CommonException comex) {
            // Same mapping as add, except that SQL failures here become RDB025.
            logStatus = "OE0405";
            logger.error("Failed to update user!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            rollbackNanakoDB4Failed();
            throw new ValidationException(comex.getErrorCode());
        } catch (ValidationException validEx) {
            logStatus = "OE0401";
            rollbackNanakoDB4Failed();
            throw validEx;
        } catch (SQLException sqlex) {
            logStatus = "OE0405";
            logger.error("Failed to update user!! : " + sqlex.getMessage());
            rollbackNanakoDB4Failed();
            throw new ValidationException("RDB025");
        } catch (Exception e) {
            rollbackNanakoDB4Failed();
            throw new ValidationException("SYS019");
        } finally {
            // As in add, failed rows during import skip the per-row log.
            if (!importFlag || !logStatus.equals("OE0405") && !logStatus.equals("OE0401")) {
                writeLog();
            }
            autoCommitLogDB4Success();
        }

        if (autoCommitFlag == false) {
            tracsactionStatus = true;
        }
    }

    /**
     * <b>when move a selected group to "None" group,
     * Detach the group ID from users which belongs to the selected group.</b>
     * <br>Update the user information so that it belongs to the "None" group which ID is "100".
     *
     * @param loginUser jp.co.caldabex.nanako.admin.model.LoginUserEntity
     * @param mGroup jp.co.caldabex.nanako.admin.model.Group
     */
    public void update(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
                       jp.co.caldabex.nanako.admin.model.Group mGroup)
            throws CommonException, SQLException {


        // Moves every live row of the group to group 100 across the user tables, with win_account
        // included outside APE. There is no validation, commit, rollback or logging here, so the
        // caller owns the transaction, and failures propagate as CommonException or SQLException.
        createNoneGrpUserMasterDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createNoneGrpUserInfoDeleteQuery(mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createNoneGrpAliasDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createNoneGrpLockInfoDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createNoneGrpTemplateDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createNoneSsoInfoDeleteQuery(mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createNoneVgrpBelongDeleteQuery(mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        createHistoryDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // Windows login accounts exist only outside APE.
        if (!ServerLicense.isAPE()) {
            createNoneGrpWinAccountDeleteQuery(mGroup);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
        }
    }

    /**
     * <b>Move selected users to "None" group</b>
     *
     * @param loginUser jp.co.caldabex.nanako.admin.model.LoginUserEntity
     * @param mGroup jp.co.caldabex.nanako.admin.model.Group
     */
    private void createNoneGrpUserMasterDeleteQuery(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
                                             jp.co.caldabex.nanako.admin.model.Group mGroup)
            throws CommonException {

        // As well as moving users to group 100, this clears GROUP_MANAGER, because doErrCheck does
        // not allow a group manager in group 100 (USR051).
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update usermaster set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("GROUP_ID = 100, ");
        sqlBuilder.append("GROUP_MANAGER = '0' ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());

            logger.debug("stmtP.Query > " + stmtP.toString());

        } catch (SQLException sqlex) {
            // Any preparation failure is reported as SYS019, and callers see it as a
            // CommonException.
            throw new CommonException("SYS019");
        }
    }

    /**
     * <b>Move the user_info rows of the selected group to "None" group</b>
     *
     * @param mGroup jp.co.caldabex.nanako.admin.model.Group
     */
    private void createNoneGrpUserInfoDeleteQuery(jp.co.caldabex.nanako.admin.model.Group mGroup)
            throws CommonException {

        // user_info has no update-date or updater columns, so only GROUP_ID changes.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update user_info set ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }



    /**
     * グループ未所属への再割り当て
     */
    private void createNoneGrpAliasDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Moves the group's live aliases to group 100 and stamps them with the time and the acting
        // login.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update alias set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * グループ未所属への再割り当て
     */
    private void createNoneGrpLockInfoDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Moves the group's live lock rows to group 100.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update lock_info set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * グループ未所属への再割り当て
     */
    private void createNoneGrpTemplateDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Moves the group's live template rows to group 100.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update template set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * グループ未所属への再割り当て
     */
    private void createNoneSsoInfoDeleteQuery(Group mGroup) throws CommonException {
        // sso_info has no DELETE_FLAG filter, so every row of the group moves.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update sso_info set ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?)");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * グループ未所属への再割り当て
     */
    private void createNoneVgrpBelongDeleteQuery(Group mGroup) throws CommonException {
        // Every vgrp_belong row of the group moves to group 100, without any filter.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update vgrp_belong set ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?)");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * グループ未所属への再割り当て
     */
    private void createNoneGrpWinAccountDeleteQuery(Group mGroup) throws CommonException {
        // Every win_account row of the group moves to group 100.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update win_account set ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?)");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * ユーザーマスタの削除・更新クエリの生成を行います。
     * このメソッドで生成されるクエリでは、ユーザーマスタの削除フラグを立てることのみを行う。
     * @throws CommonException
     */
    private void createUserMasterDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Soft delete: live users of the group are flagged with DELETE_FLAG '1' and stamped with
        // the time and the acting login.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update usermaster set      ");
        sqlBuilder.append("       UPDATE_DATE  = ?  , ");
        sqlBuilder.append("       UPDATE_ID    = ?  , ");
        sqlBuilder.append("       DELETE_FLAG  = '1'  ");
        sqlBuilder.append("where  (GROUP_ID    = ?)   ");
        sqlBuilder.append("and    (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP.Query > " + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * ユーザー削除情報の更新クエリの生成を行います。
     * @throws CommonException
     */
    private void createUserInfoDeleteQuery(Group mGroup) throws CommonException {
        // Flags the group's live user_info rows as deleted.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update user_info set ");
        sqlBuilder.append("DELETE_FLAG = '1' ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * 関連付け情報の削除・更新クエリの生成を行います。
     * このメソッドで生成されるクエリでは、関連付けマスタの削除フラグを立てることのみを行う。
     * @throws CommonException
     */
    private void createAliasDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Flags the group's live aliases as deleted.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update alias set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("DELETE_FLAG = '1' ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * ロック情報の削除・更新クエリの生成を行います。
     * @throws CommonException
     */
    private void createLockInfoDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {

        // Flags the group's live lock rows as deleted.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update lock_info set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("DELETE_FLAG = '1' ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * テンプレートの削除・更新クエリの生成を行います。
     * @throws CommonException
     */
    private void createTemplateDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {

        // Flags the group's live template rows as deleted.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update template set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("DELETE_FLAG = '1' ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * SSO情報の削除クエリの生成を行います。
     * @throws CommonException
     */
    private void createSsoInfoDeleteQuery(Group mGroup) throws CommonException {
        // Unlike the tables above, SSO rows of the group are removed outright.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("delete from sso_info where GROUP_ID = ?");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * グループ-ユーザーID関連付け情報の削除クエリの生成を行います。
     * @throws CommonException
     */
    private void createVgrpBelongDeleteQuery(Group mGroup) throws CommonException {
        // Removes all vgrp_belong rows of the group.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("delete from vgrp_belong where GROUP_ID = ?");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * Winログイン用アカウント情報の削除クエリの生成を行います。
     * @throws CommonException
     */
    private void createWinAccountDeleteQuery(Group mGroup) throws CommonException {
        // Removes all win_account rows of the group.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("delete from win_account where GROUP_ID = ?");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setInt(1, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * 履歴情報をグループ未所属へ付け替える更新クエリの生成を行います。
     * @param loginUser
     * @param mGroup
     * @throws CommonException
     */
    private void createHistoryDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Used by both group operations, this moves history rows to group 100 rather than flagging
        // them, so deleting a group keeps its history rows live under group 100.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("update history set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        sqlBuilder.append("GROUP_ID = 100 ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());
            logger.debug("stmtP------" + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * ユーザーを削除します。（論理削除）
     * @param loginUser 実行ユーザ
     * @param user 削除ユーザー
     * @throws ValidationException 処理に失敗した場合にthrow
     */
    public void delete(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws ValidationException {

        // Audit codes for a single-user logical delete.
        logAction = "OA0105";
        logStatus = "OS0307";

        try {
            // The user must be live in the given group, otherwise USR201 ends the call with a
            // rollback.
            jp.co.caldabex.nanako.admin.bean.User bUser
                    = new jp.co.caldabex.nanako.admin.bean.User(
                            connNanakoDB,
                            user.getUserID(),
                            Utils.makeWhereString(user.getGroupID()),
                            "dummy");

            if (bUser.size() == 0) {
                // 削除(更新)対象ユーザーが存在しない場合
                throw new ValidationException("USR201");
            }

            // ユーザーマスタ更新
            createUserMasterDeleteQuery(loginUser, user);
            // Flags the usermaster row under the user's current group.
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // ユーザー情報更新
            createUserInfoDeleteQuery(loginUser, user);
            // Flags the profile row under the same user ID and group.
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // ロック情報更新
            createLockInfoDeleteQuery(loginUser, user);
            // Flags the lock row.
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // 履歴情報更新
            createHistoryDeleteQuery(loginUser, user);
            // History must be flagged while the aliases are still live: its subquery selects only
            // aliases with DELETE_FLAG != '1', so running it after the alias step would match
            // nothing.
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // Outside APE, each alias's Windows account in the user's group is removed;
            // setGroup_id also changes the caller's alias objects.
            if (!ServerLicense.isAPE()) {
                // APEでない場合はWinログイン用アカウント情報を削除

                // 関連付け情報
                List aliasList = user.getAlias();
                Alias mAlias = null;
                for (int i = 0; i < aliasList.size(); i++) {
                    mAlias = (Alias) aliasList.get(i);
                    mAlias.setGroup_id(user.getGroupID());
                    createWinAccountDeleteQuery(mAlias);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                }
            }
            // 関連付け情報更新
            createAliasDeleteQuery(loginUser, user);
            // createAliasDeleteQuery runs one update per alias itself, so only the close is left
            // here.
            stmtP.close();

            // テンプレート更新
            createTemplateDeleteQuery(loginUser, user);
            // Flags the user's template rows in the current group.
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // グループ-ユーザーID関連付け削除
            createVgrpBelongDeleteQuery(user);
            // Hard-deletes the user's vgrp_belong rows for the current group.
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // ユーザーが削除されるので、SSOレコードを削除する
            SsoClear.clearSsoInfo(user.getUserID(), String.valueOf(user.getGroupID()));

            // Commits only after every table has been updated, so a failure leaves the user
            // untouched.
            autoCommitNanakoDB4Success();
            logOther = user.getUserID() + Utils.getRealm(Integer.toString(user.getGroupID()));
        } catch (CommonException comex) {
            // Each path rolls back before rethrowing, as CommonException's code, the validation
            // exception itself, RDB024 for SQL failures, or SYS019.
            comex.printStackTrace();
            logStatus = "OE0405";
            logger.error("Failed to update user!! : "
                    + comex.getErrorCode()
                    + " : " + comex.getErrorMessage());
            rollbackNanakoDB4Failed();
            throw new ValidationException(comex.getErrorCode());

        } catch (ValidationException validEx) {
            logStatus = "OE0401";
            rollbackNanakoDB4Failed();
            throw validEx;

        } catch (SQLException sqlex) {
            logStatus = "OE0405";
            logger.error("Failed to update user!! : " + sqlex.getMessage());
            rollbackNanakoDB4Failed();
            throw new ValidationException("RDB024");
        } catch (Exception e) {
            logStatus = "OE0405";
            logger.error("Failed to update user!! : " + e.getMessage());
            rollbackNanakoDB4Failed();
            throw new ValidationException("SYS019");
        } finally {

            // Unlike add and update, the log is always written here, even during import.
            writeLog();
            autoCommitLogDB4Success();
        }

        if (!autoCommitFlag) {
            tracsactionStatus = true;
        }
    }

    /**
     * グループに属するユーザーと関連情報を削除します。
     * @param loginUser 実行ユーザー
     * @param mGroup 削除グループ
     * @throws CommonException 処理に失敗した場合にthrow
     */
    public void delete(LoginUserEntity loginUser, Group mGroup)
            throws CommonException, SQLException {

        // ユーザーマスタ更新処理
        createUserMasterDeleteQuery(loginUser, mGroup);
        // Soft-deletes the group's users, their profiles, aliases, locks and templates. It removes
        // SSO, vgrp_belong and, outside APE, win_account rows, and moves history to group 100.
        // There is no commit or rollback here, so the caller owns the transaction.
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // ユーザー情報更新処理
        createUserInfoDeleteQuery(mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // 関連付け情報更新処理
        createAliasDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // ロック情報更新処理
        createLockInfoDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // テンプレート更新処理
        createTemplateDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // SSO情報削除処理
        createSsoInfoDeleteQuery(mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // グループ-ユーザーID関連付け削除
        createVgrpBelongDeleteQuery(mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        // 履歴情報更新
        createHistoryDeleteQuery(loginUser, mGroup);
        NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
        stmtP.close();

        if (!ServerLicense.isAPE()) {
            // Winログイン用アカウント情報削除
            createWinAccountDeleteQuery(mGroup);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
        }
    }

    /**
     * グループ-ユーザーID関連付け情報の削除クエリの生成を行います。
     * @param user ユーザー情報
     * @throws CommonException
     */
    private void createVgrpBelongDeleteQuery(jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
        // Deletes the user's vgrp_belong rows under the group ID currently on the model.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("delete from vgrp_belong ");
        sqlBuilder.append("where USER_ID = ? ");
        sqlBuilder.append("and GROUP_ID = ?");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setString(1, user.getUserID());
            stmtP.setInt(2, user.getGroupID());
            logger.debug("stmtP.Query > " + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }

    /**
     * Winログイン用アカウント情報の削除クエリの生成を行います。
     * @param mAlias アカウント情報
     * @throws CommonException
     */
    private void createWinAccountDeleteQuery(Alias mAlias) throws CommonException {
        // The group comes from the alias's group_id, which every caller sets just before this
        // call.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("delete from win_account ");
        sqlBuilder.append("where LOGIN_ID = ? ");
        sqlBuilder.append("and GROUP_ID = ?");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setString(1, mAlias.getLoginID());
            stmtP.setInt(2, mAlias.getGroup_id());
            logger.debug("stmtP.Query > " + stmtP.toString());
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");
        }
    }



	/**
	 * Flags the user's live template rows in the given group.
	 */
	private void createTemplateDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update template set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (USER_ID = ?) ");
		sqlBuilder.append("and (GROUP_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Prepares once, then binds and executes one update per alias on the model, so the caller only
	 * closes stmtP. NumOfUpdated keeps the last alias's count, and an empty list runs nothing.
	 */
	private void createAliasDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update alias set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (USER_ID = ?) ");
		sqlBuilder.append("and (GROUP_ID = ?) ");
		sqlBuilder.append("and (LOGIN_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			List aliasList = mUser.getAlias();
			for (int i=0; i < aliasList.size(); i++){
				Alias mAlias = (Alias)aliasList.get(i);
				String userLoginID = mAlias.getLoginID();
				// A fresh timestamp is taken for each alias.
				stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				stmtP.setString(2,loginUser.getLoginID());
				stmtP.setString(3,mUser.getUserID());
				stmtP.setInt(4,mUser.getGroupID());
				stmtP.setString(5,userLoginID);
				logger.debug("stmtP.Query > " + stmtP.toString());
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated > " + NumOfUpdated);
			}
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Flags history rows whose login belongs to any live alias of the user ID, limited to the
	 * given group. It must run before the aliases are flagged deleted.
	 */
	private void createHistoryDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update history set ");
		sqlBuilder.append("DELETE_FLAG = '1', ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ? ");
		sqlBuilder.append("where (LOGIN_ID in (select LOGIN_ID from alias where USER_ID = ? and DELETE_FLAG != '1')) ");
		sqlBuilder.append("and GROUP_ID = ? ");
		sqlBuilder.append("and DELETE_FLAG != '1'");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Keys on mUser.getLoginID() and the user's group, for deleteAlias.
	 */
	private void createHistoryDeleteQuery4deleteAlias(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		logger.debug("Create HistoryDeleteQuery for deleteAlias.");
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update history set ");
		sqlBuilder.append("DELETE_FLAG = '1', ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ? ");
		sqlBuilder.append("where LOGIN_ID = ? ");
		sqlBuilder.append("and GROUP_ID = ? ");
		sqlBuilder.append("and DELETE_FLAG != '1'");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getLoginID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Flags the user's live lock row in the given group.
	 */
	private void createLockInfoDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update lock_info set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (USER_ID = ?) ");
		sqlBuilder.append("and (GROUP_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Flags the profile row; user_info has no audit columns.
	 */
	private void createUserInfoDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update user_info set ");
		sqlBuilder.append("       DELETE_FLAG    = '1'  ");
		sqlBuilder.append("where  (USER_ID       = ?)   ");
		sqlBuilder.append("and    (GROUP_ID      = ?)   ");
		sqlBuilder.append("and    (DELETE_FLAG   != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setString(1,user.getUserID());
			stmtP.setInt(2,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Flags the usermaster row under user ID and group, stamping the time and the acting login.
	 */
	private void createUserMasterDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update usermaster set ");
		sqlBuilder.append("       UPDATE_DATE  = ? ,  ");
		sqlBuilder.append("       UPDATE_ID    = ? ,  ");
		sqlBuilder.append("       DELETE_FLAG  = '1'  ");
		sqlBuilder.append("where  (USER_ID     = ?)   ");
		sqlBuilder.append("and    (GROUP_ID    = ?)   ");
		sqlBuilder.append("and    (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Uses 23 bound values plus a literal DELETE_FLAG '0'. ADMIN, FILE_EXCHANGE, TEMPLATE,
	 * SHOW_LOG and AUDIT are always written as "0", so this insert can never create a full admin
	 * or auditor.
	 */
	protected void createUserMasterInsertQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbUserMaster = new StringBuffer();
		sbUserMaster.append("insert into usermaster (");
		sbUserMaster.append("USER_ID, GROUP_ID, KIND,NAME, MAIL, POST, BELONG, GSB_LEVEL, ISB_GROUP, ");
		sbUserMaster.append("ADMIN, SUB_ADMIN, FILE_EXCHANGE, GROUP_MANAGER, ATTACK_LOCK, DATE_LOCK, TEMPLATE, SHOW_INFO, SHOW_LOG, AUDIT, SUB_AUDIT, ");
		sbUserMaster.append("REGIST_DATE, UPDATE_DATE, UPDATE_ID, DELETE_FLAG");
		sbUserMaster.append(") values (");
		sbUserMaster.append("?,?,?,?,?,?,?,?,?");
		sbUserMaster.append(",?,?,?,?,?,?,?,?,?,?,?");
		sbUserMaster.append(",?,?,?,'0'");
		sbUserMaster.append(")");

		try{
			stmtP = connNanakoDB.prepareStatement(sbUserMaster.toString());
			stmtP.setString(1,user.getUserID());	// USER_ID
			stmtP.setInt(2,user.getGroupID());		// GROUP_ID
			stmtP.setInt(3,user.getKind());			// KIND
			stmtP.setString(4,user.getName());		// NAME
			stmtP.setString(5,user.getMail());		// MAIL
			stmtP.setString(6,user.getPost());		// POST
			stmtP.setString(7,user.getBelong());	// BELONG
			stmtP.setInt(8,user.getGsbLevel());		// GSB_LEVEL
			stmtP.setInt(9,user.getIsbGroup());		// ISB_GROUP

			stmtP.setString(10,String.valueOf(0));	// ADMIN
			// Integer privilege flags are stored as text; for example, 1 becomes "1".
			stmtP.setString(11,String.valueOf(user.getPrivilegeSubAdmin())); 	// SUB_ADMIN
			stmtP.setString(12,String.valueOf(0)); 	// FILE_EXCHANGE
			stmtP.setString(13,String.valueOf(user.getPrivilegeGroupManager()));// GROUP_MANAGER
			stmtP.setString(14,String.valueOf(user.getPrivilegeAttackLock()));	// ATTACK_LOCK
			stmtP.setString(15,String.valueOf(user.getPrivilegeDateLock())); 	// DATE_LOCK
			stmtP.setString(16,String.valueOf(0));	// TEMPLATE
			stmtP.setString(17,String.valueOf(user.getPrivilegeShowInfo()));	// SHOW_INFO
			stmtP.setString(18,String.valueOf(0));	// SHOW_LOG
			stmtP.setString(19,String.valueOf(0)); 	// AUDIT
			stmtP.setString(20,String.valueOf(user.getPrivilegeSubAudit())); 	// SUB_AUDIT

			// Two separate clock reads, so REGIST_DATE and UPDATE_DATE can differ by a
			// millisecond.
			stmtP.setTimestamp(21,new Timestamp(System.currentTimeMillis()));	// REGIST_DATE
			stmtP.setTimestamp(22,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
			stmtP.setString(23,loginUser.getLoginID());	// UPDATE_ID

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Uses 12 bound values. Birthday, blood type and input date come from the inherited fields,
	 * not the model, so setPeculiarInfo must have run for this user first.
	 */
	protected void createUserInfoInsertQuery(jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbUserInfo = new StringBuffer();
		sbUserInfo.append( "insert into user_info");
		sbUserInfo.append(" (USER_ID, GROUP_ID, BIRTHDAY, BLOOD, DELETE_FLAG, EMPLOYEE_NUM, INPUT_DATE, EXT_NUM, RUBY, OTHER1, OTHER2, OTHER3, OTHER4)");
		sbUserInfo.append(" values (?,?,?,?,'0',?,?,?,?,?,?,?,?)");

		try{
			stmtP = connNanakoDB.prepareStatement(sbUserInfo.toString());
			stmtP.setString(1,user.getUserID());	// USER_ID
			stmtP.setInt(2,user.getGroupID());		// GROUP_ID
			stmtP.setString(3,strBirthday);	// BIRTHDAY
			stmtP.setString(4,strBlood);	// BLOOD
			stmtP.setString(5,user.getEmployeeNum());	// EMPLOYEE_NUM
			stmtP.setString(6,strInput_date);			// INPUT_DATE
			stmtP.setString(7,user.getExtNum());	// EXT_NUM
			stmtP.setString(8,user.getRuby());	// RUBY
			stmtP.setString(9,user.getOther1());	// OTHER1
			stmtP.setString(10,user.getOther2());	// OTHER2
			stmtP.setString(11,user.getOther3()); 	// OTHER3
			stmtP.setString(12,user.getOther4()); 	// OTHER4

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Uses 25 bound values plus a literal DELETE_FLAG '0'; the trailing comments give the column
	 * order that the bind indexes follow.
	 */
	protected void createLockInfoInsertQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbLockInfo = new StringBuffer();
		sbLockInfo.append( "insert into lock_info (");
		sbLockInfo.append( "USER_ID,GROUP_ID" );
		sbLockInfo.append( ",FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END" );
		sbLockInfo.append( ",WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT" );
		sbLockInfo.append( ",ATTACK_FLAG,ATTACK_NUM,ALERT,ATTACK_LOCK" );
		sbLockInfo.append( ",ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG" );
		sbLockInfo.append( ",REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG" );
		sbLockInfo.append( ") values (" );
		sbLockInfo.append( "?,?" ); 						// USER_ID, GROUP_ID
		sbLockInfo.append( ",?,?,?,?,?" ); 					// FORCED, TIME_LOCK_START, TIME_LOCK_END, DATE_LOCK_START, DATE_LOCK_END
		sbLockInfo.append( ",?,?,?,?,?,?,?" ); 				// WDAY_LOCK_SUN ... WDAY_LOCK_SAT
		sbLockInfo.append( ",?,?,?,?" ); 					// ATTACK_FLAG, ATTACK_NUM, ALERT, ATTACK_LOCK
		sbLockInfo.append( ",?,?,?,?" ); 					// ACCESS_FLAG, ACCESS_NUM, CONFIRMATION_TIMES, INVALID_FLAG
		sbLockInfo.append( ",?,?,?,'0'" ); 				// REGIST_DATE, UPDATE_DATE, UPDATE_ID, DELETE_FLAG
		sbLockInfo.append( ")" );

		try{
			stmtP = connNanakoDB.prepareStatement(sbLockInfo.toString());

			stmtP.setString(1,user.getUserID());	// USER_ID
			stmtP.setInt(2,user.getGroupID());		// GROUP_ID
			stmtP.setString(3, String.valueOf(user.getForced()));			// FORCED
			stmtP.setString(4, user.getTimeLockStart());	// TIME_LOCK_START
			stmtP.setString(5, user.getTimeLockEnd());		// TIME_LOCK_END
			stmtP.setString(6, user.getDateLockStart());	// DATE_LOCK_START
			stmtP.setString(7, user.getDateLockEnd());		// DATE_LOCK_END
			stmtP.setString(8, String.valueOf(user.getWdayLockSun())); // WDAY_LOCK_SUN
			stmtP.setString(9, String.valueOf(user.getWdayLockMon())); // WDAY_LOCK_MON
			stmtP.setString(10, String.valueOf(user.getWdayLockTue())); // WDAY_LOCK_TUE
			stmtP.setString(11, String.valueOf(user.getWdayLockWed())); // WDAY_LOCK_WED
			stmtP.setString(12, String.valueOf(user.getWdayLockThu())); // WDAY_LOCK_THU
			stmtP.setString(13, String.valueOf(user.getWdayLockFri())); // WDAY_LOCK_FRI
			stmtP.setString(14, String.valueOf(user.getWdayLockSat())); // WDAY_LOCK_SAT
			stmtP.setString(15, String.valueOf(user.getAttackFlag())); // ATTACK_FLAG
			stmtP.setInt(16, user.getAttackNum());					// ATTACK_NUM
			stmtP.setString(17, String.valueOf(user.getAlert())); 			// ALERT
			stmtP.setString(18, String.valueOf(user.getAttackLock())); 		// ATTACK_LOCK
			stmtP.setString(19, String.valueOf(user.getAccessFlag())); 		// ACCESS_FLAG
			stmtP.setInt(20, user.getAccessNum());					// ACCESS_NUM
			stmtP.setInt(21, user.getConfirmationTimes()); 			// CONFIRMATION_TIMES
			stmtP.setString(22, String.valueOf(user.getInvalidFlag())); 	// INVALID_FLAG
			stmtP.setTimestamp(23,new Timestamp(System.currentTimeMillis()));	// REGIST_DATE
			stmtP.setTimestamp(24,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
			stmtP.setString(25,loginUser.getLoginID());	// UPDATE_ID

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Inserts only the first alias on the model, with PW_CHANGE fixed at '1' and DELETE_FLAG at
	 * '0'. doPasswordPolicy must have run first, since the password type and settings come from
	 * it.
	 */
	protected void createAliasInsertQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbAlias = new StringBuffer();
		sbAlias.append( "insert into alias");
		sbAlias.append( " (LOGIN_ID,USER_ID,GROUP_ID,LAST_LOGIN_DATE,METHOD,IMAGE,SETUP_DATE,VALID_TERM,ATTACK_COUNT,IMAGE_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG,PW_CHANGE)");
		sbAlias.append( " values (?,?,?,?,?,?,?,?,?,?,?,?,?,'0','1')");

		try{
			ArrayList aliasList = (ArrayList)user.getAlias();
			Alias mAlias = (Alias) aliasList.get(0);

			String login_id = mAlias.getLoginID();		// LOGIN_ID
			logger.debug("loginID:" + login_id);
			int method = mAlias.getMethod();			// METHOD
			logger.debug("method:" + method);
			// One timestamp serves as SETUP_DATE and as the base from which generateValidTerm
			// computes validTerm.
			long lSetupDate = System.currentTimeMillis(); 		// SETUP_DATE
			logger.debug("lSetupDate:" + lSetupDate);

			super.generateValidTerm(lSetupDate);	// VALID_TERM
			// Fills the inherited strDefault_password, which is bound below as IMAGE.
			this.generatePassword();
			logger.debug("strDefault_password: generated");	// IMAGE
			logger.debug("strDefPwType:" + strDefPwType);

			stmtP = connNanakoDB.prepareStatement(sbAlias.toString());
			stmtP.setString(1,login_id);	// LOGIN_ID
			stmtP.setString(2,user.getUserID());	// USER_ID
			stmtP.setInt(3,user.getGroupID());		// GROUP_ID
			// A zero timestamp stands for "never logged in".
			stmtP.setTimestamp(4,new Timestamp(0)); 			// LAST_LOGIN_DATE
			stmtP.setInt(5,method);									// METHOD
			stmtP.setString(6,strDefault_password);	// IMAGE
			stmtP.setTimestamp(7,new Timestamp(lSetupDate));	// SETUP_DATE
			stmtP.setTimestamp(8,new Timestamp(validTerm));		// VALID_TERM
			stmtP.setInt(9,0);										// ATTACK_COUNT
			// IMAGE_FLAG is "0" for password type "3" and "1" for every other type.
			stmtP.setString(10,strDefPwType.equals("3")?"0":"1");			// IMAGE_FLAG
			stmtP.setTimestamp(11,new Timestamp(System.currentTimeMillis()));	// REGIST_DATE
			stmtP.setTimestamp(12,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
			stmtP.setString(13,loginUser.getLoginID());	// UPDATE_ID
			// パスワードを含むためバインド値は出力しない
			logger.debug("stmtP.Query > " + sbAlias.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}


    /**
     * ユーザマスタ更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @param iOpe 操作種別 1:ユーザ 2:管理者
     * @throws CommonException 自前例外
     */
    private void createUserMasterUpdateQuery(LoginUserEntity loginUser,  jp.co.caldabex.nanako.admin.model.User o_user, int iOpe) throws CommonException {

        // i_cnt keeps placeholders aligned when the privilege columns are left out. For example,
        // iOpe 1 binds 17 values, with user ID at 16 and old group at 17, while iOpe 2 binds 11.
        int i_cnt = 1;
        StringBuilder sb = new StringBuilder();
        sb.append("update usermaster set ");
        sb.append("UPDATE_DATE = ?, ");
        sb.append("UPDATE_ID = ?, ");
        sb.append("GROUP_ID = ?, ");
        sb.append("NAME = ?, ");                    // ユーザ名
        sb.append("MAIL = ?, ");                    // ユーザメールアドレス
        sb.append("POST = ?, ");                    // 階層ID(NULLは空文字)
        sb.append("BELONG = ?, ");                  // 協力会社名
        sb.append("GSB_LEVEL = ?, ");               // 暗号化ファイル閲覧可能階層
        sb.append("ISB_GROUP = ?, ");               // 暗号化ファイル閲覧可能組織
        sb.append("FILE_EXCHANGE = '0', ");         // ファイル交換権限
        // iOpe 2 leaves the six privilege columns as stored.
        if (iOpe != 2) {
            sb.append("SUB_ADMIN = ?, ");           // システム管理者権限
            sb.append("GROUP_MANAGER = ?, ");       // 組織管理者権限
            sb.append("ATTACK_LOCK = ?, ");         // 攻撃者ロック
            sb.append("DATE_LOCK = ?, ");           // 利用期間
            sb.append("SHOW_INFO = ?, ");           // 管理者：他方IPメールアドレス表示
            sb.append("SUB_AUDIT = ?, ");           // 監査者権限
        }
        sb.append("TEMPLATE = '0', ");              // テンプレート
        sb.append("SHOW_LOG = '0' ");               // ログ閲覧権限
        sb.append("where (USER_ID = ?) ");          // 変更前UserID
        sb.append("and (GROUP_ID = ?) ");           // 変更前GroupID
        sb.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setTimestamp(i_cnt++, new Timestamp(System.currentTimeMillis()));                     // 更新日時
            stmtP.setString(i_cnt++, loginUser.getLoginID());                                             // 更新者ID
            stmtP.setInt(i_cnt++, o_user.getGroupID());                                                 // 組織ID
            stmtP.setString(i_cnt++, o_user.getName());                                                 // ユーザ名
            stmtP.setString(i_cnt++, o_user.getMail());                                                 // ユーザメールアドレス
            stmtP.setString(i_cnt++, o_user.getPost());                                                 // 階層ID(NULLは空文字)
            stmtP.setString(i_cnt++, o_user.getBelong());                                               // 協力会社名
            stmtP.setInt(i_cnt++, o_user.getGsbLevel());                                                // 暗号化ファイル閲覧可能階層
            stmtP.setInt(i_cnt++, o_user.getIsbGroup());                                                // 暗号化ファイル閲覧可能組織
            if (iOpe != 2) {
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeSubAdmin()));                     // システム管理者権限
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeGroupManager()));                 // 組織管理者権限
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeAttackLock()));                   // 攻撃者ロック
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeDateLock()));                     // 利用期間
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeShowInfo()));                     // 管理者：他方IPメールアドレス表示
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeSubAudit()));                     // 監査者権限
            }
            // The row is matched by user ID and old group, while GROUP_ID above receives the new
            // group.
            stmtP.setString(i_cnt++, o_user.getUserID());                                               // UserID
            stmtP.setInt(i_cnt++, o_user.getOldGroupID());                                              // GroupID

            logger.debug("stmtP.Query > " + stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * ユーザ詳細更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createUserInfoUpdateQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Uses 13 bound values. Blood type, birthday and input date come from the inherited
        // fields, and the row moves from the old group to the new one.
        StringBuilder sb = new StringBuilder();
        sb.append("update user_info set ");
        sb.append("BLOOD = ?, ");                       // 血液型
        sb.append("BIRTHDAY = ?, ");                    // 誕生日
        sb.append("EMPLOYEE_NUM = ?, ");                // 社員番号
        sb.append("EXT_NUM = ?, ");                     // 内線番号
        sb.append("RUBY = ?, ");                        // フリガナ
        sb.append("INPUT_DATE = ?, ");                  // 利用開始期間
        sb.append("OTHER1 = ?, ");                      // その他1
        sb.append("OTHER2 = ?, ");                      // その他2
        sb.append("OTHER3 = ?, ");                      // その他3
        sb.append("OTHER4 = ?, ");                      // その他4
        sb.append("GROUP_ID = ? ");                     // グループID
        sb.append("where (USER_ID = ?) ");              // 変更前UserID
        sb.append("and (GROUP_ID = ?) ");               // 変更前GroupID
        sb.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setString(1, strBlood);                       // 血液型
            stmtP.setString(2, strBirthday);                    // 誕生日
            stmtP.setString(3, o_user.getEmployeeNum());        // 社員番号
            stmtP.setString(4, o_user.getExtNum());             // 内線番号
            stmtP.setString(5, o_user.getRuby());               // フリガナ
            stmtP.setString(6, strInput_date);                  // 利用開始期間
            stmtP.setString(7, o_user.getOther1());             // その他1
            stmtP.setString(8, o_user.getOther2());             // その他2
            stmtP.setString(9, o_user.getOther3());             // その他3
            stmtP.setString(10, o_user.getOther4());            // その他4
            stmtP.setInt(11, o_user.getGroupID());              // GroupID
            stmtP.setString(12, o_user.getUserID());            // UserID
            stmtP.setInt(13, o_user.getOldGroupID());           // GroupID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * ロック関連情報更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createLockInfoUpdateQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Uses 25 bound values. ATTACK_LOCK comes before ATTACK_FLAG here, unlike in the insert,
        // and the bind order below follows this SQL.
        StringBuilder sb = new StringBuilder();
        sb.append("update lock_info set ");
        sb.append("FORCED = ?, ");                  //	強制	有効期限切れフラグ
        sb.append("TIME_LOCK_START = ?, ");         //	ロック時間	利用開始時刻
        sb.append("TIME_LOCK_END = ?, ");           //	利用終了時刻
        sb.append("DATE_LOCK_START = ?, ");         //	利用期間	利用開始期間
        sb.append("DATE_LOCK_END = ?, ");           //	利用終了期間
        sb.append("WDAY_LOCK_SUN = ?, ");           //	曜日
        sb.append("WDAY_LOCK_MON = ?, ");           //	   #1 - 月曜日
        sb.append("WDAY_LOCK_TUE = ?, ");           //	   #2 - 火曜日
        sb.append("WDAY_LOCK_WED = ?, ");           //	   #3 - 水曜日
        sb.append("WDAY_LOCK_THU = ?, ");           //	   #4 - 木曜日
        sb.append("WDAY_LOCK_FRI = ?, ");           //	   #5 - 金曜日
        sb.append("WDAY_LOCK_SAT = ?, ");           //	   #6 - 土曜日
        sb.append("ATTACK_LOCK = ?, ");             //	攻撃者ロック	一時ロックフラグ
        sb.append("ATTACK_FLAG = ?, ");             //	回数超過フラグ
        sb.append("ATTACK_NUM = ?, ");              //	回数
        sb.append("ALERT = ?, ");                   //	アラート	アラートフラグ
        sb.append("ACCESS_FLAG = ?, ");             //	アクセス回数	回数超過フラグ
        sb.append("ACCESS_NUM = ?, ");              //	回数
        sb.append("CONFIRMATION_TIMES = ?, ");      //	回数制限回数
        sb.append("INVALID_FLAG = ?, ");            // 無効フラグ
        sb.append("GROUP_ID = ?, ");                // グループID
        sb.append("UPDATE_DATE = ?, ");             // 更新日付
        sb.append("UPDATE_ID = ? ");                // 更新者ID
        sb.append("where (USER_ID = ?) ");          // 変更前UserID
        sb.append("and (GROUP_ID = ?) ");           // 変更前GroupID
        sb.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setString(1, String.valueOf(o_user.getForced()));         //	強制	有効期限切れフラグ
            stmtP.setString(2, o_user.getTimeLockStart());                  //	ロック時間	利用開始時刻
            stmtP.setString(3, o_user.getTimeLockEnd());                    //	利用終了時刻
            stmtP.setString(4, o_user.getDateLockStart());                  //	利用期間	利用開始期間
            stmtP.setString(5, o_user.getDateLockEnd());                    //	利用終了期間
            stmtP.setString(6, String.valueOf(o_user.getWdayLockSun()));        //	ロック曜日：日曜日
            stmtP.setString(7, String.valueOf(o_user.getWdayLockMon()));        //	   #1 - 月曜日
            stmtP.setString(8, String.valueOf(o_user.getWdayLockTue()));        //	   #2 - 火曜日
            stmtP.setString(9, String.valueOf(o_user.getWdayLockWed()));        //	   #3 - 水曜日
            stmtP.setString(10, String.valueOf(o_user.getWdayLockThu()));       //	   #4 - 木曜日
            stmtP.setString(11, String.valueOf(o_user.getWdayLockFri()));       //	   #5 - 金曜日
            stmtP.setString(12, String.valueOf(o_user.getWdayLockSat()));       //	   #6 - 土曜日
            stmtP.setString(13, String.valueOf(o_user.getAttackLock()));        //	攻撃者ロック	一時ロックフラグ
            stmtP.setString(14, String.valueOf(o_user.getAttackFlag()));        //	回数超過フラグ
            stmtP.setInt(15, o_user.getAttackNum());                            //	回数
            stmtP.setString(16, String.valueOf(o_user.getAlert()));             //	アラート	アラートフラグ
            stmtP.setString(17, String.valueOf(o_user.getAccessFlag()));        //	アクセスフラグ
            stmtP.setInt(18, o_user.getAccessNum());                            //	回数利用回数
            stmtP.setInt(19, o_user.getConfirmationTimes());                    //	回数制限回数
            stmtP.setString(20, String.valueOf(o_user.getInvalidFlag()));       // 無効フラグ
            stmtP.setInt(21, o_user.getGroupID());                              // グループID
            stmtP.setTimestamp(22, new Timestamp(System.currentTimeMillis()));                     // 更新日時
            stmtP.setString(23, loginUser.getLoginID());                                                  // 更新者ID
            stmtP.setString(24, o_user.getUserID());                          // UserID
            stmtP.setInt(25, o_user.getOldGroupID());                          // GroupID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }

    /**
     * エイリアステーブルグループID更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createAliasUpdateQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Moves every live alias of the user from the old group to the new one.
        StringBuilder sb = new StringBuilder();
        sb.append("update alias set ");
        sb.append("GROUP_ID = ?, ");                // 組織ID
        sb.append("UPDATE_DATE = ?, ");             // 更新日付
        sb.append("UPDATE_ID = ? ");                // 更新者ID
        sb.append("where (USER_ID = ?) ");          // 変更前UserID
        sb.append("and (GROUP_ID = ?) ");           // 変更前GroupID
        sb.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setInt(1, o_user.getGroupID());       // 組織ID
            stmtP.setTimestamp(2, new Timestamp(System.currentTimeMillis()));     // 更新日時
            stmtP.setString(3, loginUser.getLoginID());                                   // 更新者ID
            stmtP.setString(4, o_user.getUserID());         // UserID
            stmtP.setInt(5, o_user.getOldGroupID());         // GroupID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }

    /**
    * 一括取込み用エイリアスパスワード初期化更新SQL文生成
    *
    * @param loginID ユーザID
    * @param groupID 組織ID
    * @param pw_change パスワード変更フラグ
    * @throws CommonException 自前例外
    */
    private void createAliasResetUpdateQuery(LoginUserEntity loginUser, String loginID, int groupID, String pw_change) throws CommonException {

        // Resets a live alias to a new password, a new setup date and expiry, zero failed
        // attempts, and the given PW_CHANGE.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update alias SET IMAGE=?, SETUP_DATE=?, VALID_TERM=?, ATTACK_COUNT=0, ");
        sqlBuilder.append("IMAGE_FLAG=?, PW_CHANGE=?, UPDATE_DATE=?, UPDATE_ID=? ");
        sqlBuilder.append("where LOGIN_ID = ? and GROUP_ID = ? and delete_flag != 1");

       try {

            long lSetupDate = System.currentTimeMillis();

            // Sets the inherited validTerm from this setup time.
            super.generateValidTerm(lSetupDate); // 有効期限算出

            // デフォルトパスワードを指定している場合も、パスワード生成
            generatePassword(); // パスワード生成

            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setString(1, strDefault_password);
            stmtP.setTimestamp(2, new Timestamp(lSetupDate));
            stmtP.setTimestamp(3, new Timestamp(validTerm));
            // IMAGE_FLAG follows the same rule as in createAliasInsertQuery: "0" for type "3", "1"
            // otherwise.
            if (strDefPwType.equals("3")){  // デフォルトパスワード
                stmtP.setString(4, "0");                                    // 初期状態
            }
            else {                                                          // ランダムパスワード／ユーザパスワード指定
                stmtP.setString(4, "1");                                    // パスワード生成済み
            }
            stmtP.setString(5, pw_change);                                  // パスワード変更フラグ
            // The same timestamp is used for SETUP_DATE and UPDATE_DATE.
            stmtP.setTimestamp(6, new Timestamp(lSetupDate));
            stmtP.setString(7, loginUser.getLoginID());
            stmtP.setString(8, loginID);
            stmtP.setInt(9, groupID);

            // パスワードを含むためバインド値は出力しない
            logger.debug("stmtP------"+sqlBuilder.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

   /**
     * パスワード履歴テーブル一括取込み用削除SQL文生成
     *
     * @param loginID ユーザID
     * @param groupID 組織ID
     * @throws CommonException 自前例外
     */
    private void createHistoryResetUpdateQuery(LoginUserEntity loginUser, String loginID, int groupID) throws CommonException {

        // Flags as deleted the live history entries of this login and group whose OLD_PASSWORD
        // equals the newly generated strDefault_password, so it must be called after
        // createAliasResetUpdateQuery.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update history set DELETE_FLAG='1', UPDATE_DATE=?, UPDATE_ID=? ");
        sqlBuilder.append("where OLD_PASSWORD = ? and LOGIN_ID = ? and GROUP_ID = ? and delete_flag != 1");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setString(3, strDefault_password);
            stmtP.setString(4, loginID);
            stmtP.setInt(5, groupID);

            // パスワードを含むためバインド値は出力しない
            logger.debug("stmtP------"+sqlBuilder.toString());
        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }
    }

    /**
     * テンプレート更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createTemplateUpdateQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Moves the user's live template rows from the old group to the new one.
        StringBuilder sb = new StringBuilder();
        sb.append("update template set ");
        sb.append("GROUP_ID = ?, ");                // 組織ID
        sb.append("UPDATE_DATE = ?, ");             // 更新日付
        sb.append("UPDATE_ID = ? ");                // 更新者ID
        sb.append("where (USER_ID = ?) ");          // 変更前UserID
        sb.append("and (GROUP_ID = ?) ");           // 変更前GroupID
        sb.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setInt(1, o_user.getGroupID());       // 組織ID
            stmtP.setTimestamp(2, new Timestamp(System.currentTimeMillis()));     // 更新日時
            stmtP.setString(3, loginUser.getLoginID());                                   // 更新者ID
            stmtP.setString(4, o_user.getUserID());         // UserID
            stmtP.setInt(5, o_user.getOldGroupID());         // GroupID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }

    /**
     * SSO_infoテーブルグループID更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createSsoUpdateQuery(jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Moves the user's SSO rows to the new group, with no DELETE_FLAG filter.
        StringBuilder sb = new StringBuilder();
        sb.append("update sso_info set ");
        sb.append("GROUP_ID = ? ");                 // GroupID
        sb.append("where (USER_ID = ?) ");          // 変更前UserID
        sb.append("and (GROUP_ID = ?)");           // 変更前GroupID

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setInt(1, o_user.getGroupID());       // 組織ID
            stmtP.setString(2, o_user.getUserID());         // UserID
            stmtP.setInt(3, o_user.getOldGroupID());         // GroupID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }

    /**
     * パスワード履歴テーブルグループID更新用SQL文生成
     * @param loginID ユーザID
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createHistoryUpdateQuery(String loginID, jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Moves one login's live history rows from the old group to the new one.
        StringBuilder sb = new StringBuilder();
        sb.append("update history set ");
        sb.append("GROUP_ID = ? ");                // 組織ID
        sb.append("where (LOGIN_ID = ?) ");    // ユーザID
        sb.append("and (GROUP_ID = ?) ");        // 組織ID
        sb.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setInt(1, o_user.getGroupID());       // 組織ID
            stmtP.setString(2, loginID);        // ユーザID
            stmtP.setInt(3, o_user.getOldGroupID());   // 組織ID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }

    /**
     * win_accountテーブルグループID更新用SQL文生成
     * @param a_win_account Aliasエンティティ
     * @throws CommonException 自前例外
     */
    private void createWinAccountUpdateQuery(Alias a_win_account) throws CommonException {

        // The target and source groups are read from the alias, and callers set both just before
        // this call.
        StringBuilder sb = new StringBuilder();
        sb.append("update win_account set ");
        sb.append("GROUP_ID = ? ");                // グループID
        sb.append("where (LOGIN_ID = ?) ");     // ユーザID
        sb.append("and (GROUP_ID = ?) ");       // グループID

        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setInt(1, a_win_account.getGroup_id());       // グループID
            stmtP.setString(2, a_win_account.getLoginID());     // ユーザID
            stmtP.setInt(3, a_win_account.getOld_group_id());   // グループID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }

    /**
     * vgrp_belongテーブルグループID更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @throws CommonException 自前例外
     */
    private void createVgrpBelongUpdateQuery(jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Moves the user's vgrp_belong rows from the old group to the new one.
        StringBuilder sb = new StringBuilder();
        sb.append("update vgrp_belong set ");
        sb.append("GROUP_ID = ? ");                // GroupID
        sb.append("where (USER_ID = ?) ");          // 変更前UserID
        sb.append("and (GROUP_ID = ?)");           // 変更前GroupID


        try {
            stmtP = connNanakoDB.prepareStatement(sb.toString());

            stmtP.setInt(1, o_user.getGroupID());       // 組織ID
            stmtP.setString(2, o_user.getUserID());         // UserID
            stmtP.setInt(3, o_user.getOldGroupID());         // GroupID

            logger.debug("stmtP------"+stmtP.toString());

        } catch (SQLException sqlex) {
            throw new CommonException("SYS019");
        }

    }


    /**
     * 追加／更新したユーザがテンプレート追加対象か否か判定する
     * @param o_user ユーザ情報
     * @return 追加の必要であればtrue、必要でなければfalseを戻す
     * @throws CommonException DBトランザクションエラー
     */
    protected boolean checkNecessityTemplate(jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // システム管理者であるか組織管理者である場合はテンプレートを作成する
        if ((o_user.getPrivilegeSubAdmin() == 1) || (o_user.getPrivilegeGroupManager() == 1)) {

            // テンプレート追加対象か判定する
            return checkNecessityTemplateDate(o_user);

        }

        // Only sub-admins and group managers can need a template row.
        return false;
    }

    /**
     *  追加／更新したユーザがテンプレート追加対象か否か判定する
     * @param o_user ユーザ情報
     * @return 追加の必要であればtrue、必要でなければfalseを戻す
     * @throws CommonException DBトランザクションエラー
     */
    protected boolean checkNecessityTemplateDate(jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Counts live template rows for the user ID in any group; a count of 0 means a template
        // must be added.
        try {
            int iExistCount;
            String strTemplateCntQuery
                    = "select count(USER_ID) as CNT from template where DELETE_FLAG!='1' and USER_ID=?";

            stmtP = connNanakoDB.prepareStatement(strTemplateCntQuery);
            stmtP.setString(1, o_user.getUserID());

            logger.debug("stmtP.Query > " + stmtP.toString());

            ResultSet rs = stmtP.executeQuery();
            // A count query always returns one row. Closing stmtP afterwards also closes this
            // ResultSet under JDBC.
            rs.next();
            iExistCount = rs.getInt("CNT");
            stmtP.close();

            if (iExistCount != 0) {                             // 既にテンプレートに存在する場合は追加の必要がない為、追加判定はfalse

                return false;

            } else {                                            // テンプレートに存在しない場合は追加の必要がある為、追加判定はtrue

                return true;
            }
        } catch (SQLException sqlex) {

            throw new CommonException("SYS019");

        }
    }

	/**
	 * User accessor: user validation, CSV import handling and the user-list and
	 * attack-lock query builders.
	 */






	/**
	 * ユーザコントローラ RDB INSERT，UPDATE 詳細制限チェック
	 *
	 * @param validex  ValidationException
	 * @param user  User
	 * @return ValidationException
	 */
	private ValidationException checkValidation4AddDetail(int groupID, ValidationException validex,
			jp.co.caldabex.nanako.admin.model.User user) {
		// Aliasクラスにアクセス モデルクラスMを取得
		String login_id = ((Alias) user.getAlias().get(0)).getLoginID();
		// Only the first alias is checked. Here the login ID limit is 32 bytes, not the 64 bytes
		// used in doErrCheck.
		int method = ((Alias) user.getAlias().get(0)).getMethod();
		// ライセンス情報変数
		int iUserMax;


        // The same license cap as doErrCheck, compared against the count of non-admin, non-audit
        // users below.
        iUserMax = ServerLicense.getAuthenticationCode();

        // [ALS001] Alias Null
        if (ParameterCheck.isNullOrEmpty(login_id)) {
        	//Alias(LOGIN_ID) Validation
        	validex.setErrorList("ALS001");
        }
        // The length and format checks run only on a non-empty ID, so an empty one reports just
        // ALS001.
        if (!ParameterCheck.isNullOrEmpty(login_id)) {
        	// [ALS011] Alias length
        	if(!ParameterCheck.checkBytesLenString(login_id, 32)) {
        		validex.setErrorList("ALS011");
        	}
        	// Rejects IDs that contain the roaming separator or a space, or that fail checkChar.
        	if(!checkLoginID(login_id)) {
        		validex.setErrorList("ALS021");
        	}
        }
        // [ALS022] Authentication Method Error
        try {
        	// A CommonException from MethodManager adds its own code instead of ALS022.
        	if(!checkMethod(method)) {
        		validex.setErrorList("ALS022");
        	} 
        }catch(CommonException comex) {
        	validex.setErrorList(comex.getErrorCode());
        }

		// Duplicate checks here apply across all groups, regardless of ASP mode.
		try {
			// ユーザマスター 参照クラス取得
			jp.co.caldabex.nanako.admin.bean.User userBean =  new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, user.getUserID(), "dmy");

			// [USR031] User Master 同一データ 有無(同一データ有りの場合)
			if (userBean.size() != 0) {
				//USER_ID 同一データ
				validex.setErrorList("USR031");
			}
			//Alias(LOGIN_ID) 同一データ調査の場合
			jp.co.caldabex.nanako.admin.bean.Alias alias = new jp.co.caldabex.nanako.admin.bean.Alias(connNanakoDB, login_id);
            // [ALS031] Alias 同一データ 有無(同一データ有りの場合)
			if (alias.size() !=  0) {
				//Alias(LOGIN_ID) 同一データ
				validex.setErrorList("ALS031");
			}
			// ユーザマスター 参照クラス取得
			String strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG != '1') and (ADMIN != '1' and AUDIT != '1')";
			// Counts live users whose ADMIN and AUDIT are both not '1', for the license cap.
			userBean =  new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);

			// [USR101] User Max Error
			userBean.first();
			if (userBean.getInt("CNT") >= iUserMax) {
				//ユーザ数が最大を越える場合
				validex.setErrorList("USR101");
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// On a database failure a new ValidationException holding only that code is returned,
			// instead of the list collected so far.
			return new ValidationException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ValidationException("SYS020", ex);
		}

		return validex;
	}

	/**
	 * ログインIDのチェック
	 * ローミング区切り文字または空白を含む場合はfalse
	 *
	 * @param param  LOGIN_ID
	 * @return boolean
	 */
	private boolean checkLoginID(String param) {
		// Fills strRoamingSeparetor on first use. Each byte of the trimmed ID is then compared
		// against its characters, including the appended space. For example, with the property
		// "@", both "abc@x" and "a b" are rejected.
		setRoamingSeparetor();
		byte[] aryBytes = param.trim().getBytes();
		int iLen = aryBytes.length;
		for (int i = 0; i < iLen; i++) {
			if (strRoamingSeparetor.indexOf((char) aryBytes[i]) != -1) {
				return false;
			}
		}
		// checkChar is applied to the untrimmed ID.
		if (!checkChar(param)) {
			return false;
		}
		return true;
	}

	/**
	 * 認証方式のチェック
	 * MethodManagerに登録された番号のいずれかであればtrue
	 *
	 * @param param  認証方式
	 * @return boolean
	 * @throws CommonException
	 */
	protected boolean checkMethod(int param) throws CommonException {
		// Scans every registered method number; the flag stays true once a match is found. For
		// example, with registered "1", "2" and "5", param 5 gives true and 999 gives false.
		try {
			MethodManager methodManager = MethodManager.getInstance();
			Vector vecNums = methodManager.getNums();
			Enumeration enuNums = vecNums.elements();
			boolean flag = false;
			while (enuNums.hasMoreElements()) {
				String strNum = (String) enuNums.nextElement();
				if (Integer.parseInt(strNum) == param) {
					flag = true;
				}
			}
			return flag;
		} catch (CommonException comex) {
			throw comex;
		} catch (NumberFormatException ex) {
			// A non-numeric registered entry makes the whole check return false.
			return false;
		}
	}

	/**
	 * ローミング区切り文字の取得（未取得の場合のみ）
	 * 末尾に空白を付加する
	 */
	private void setRoamingSeparetor() {
		// Loaded only once; a missing property leaves just the space. The space is appended inside
		// the null guard, so repeated calls do not keep adding spaces.
		if (strRoamingSeparetor == null) {
			try {
				strRoamingSeparetor = Utilities.getUserProperty("RoamingSeparetor");
			} catch (CommonException comex) {
				strRoamingSeparetor = "";
			}
			strRoamingSeparetor = strRoamingSeparetor + " ";
		}
	}

	
	/**
	 * ユーザコントローラ RDB INSERT，UPDATE 詳細制限チェック
	 *
	 * @param validex  ValidationException
	 * @param user  User
	 * @return ValidationException
	 */
	private ValidationException checkValidation4UpdateDetail(int groupID, ValidationException validex,
			jp.co.caldabex.nanako.admin.model.User user) {

		// Looks for the user ID among live ADMIN or AUDIT accounts in any group; a match gives
		// USR041.
		try {
			String strQuery =  "select USER_ID from usermaster where (DELETE_FLAG!='1') and ((ADMIN = '1') or (AUDIT = '1'))" +
			" and (USER_ID = '" + Utilities.SQLEscape(user.getUserID()) +"')";
			// ユーザマスター 参照クラス取得
			jp.co.caldabex.nanako.admin.bean.User userBean =  new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);

			// [USR041] 管理者・監査者ユーザ
			if (userBean.size() != 0) {
				validex.setErrorList("USR041");
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// As in the add check, a database failure returns a fresh exception in place of the
			// collected list.
			return new ValidationException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ValidationException("SYS020", ex);
		}

		return validex;
	}		

	/**
	 * 検索結果をユーザモデルに変換してリストに追加
	 *
	 * @param userList  List
	 * @param userSLBean  UserSearchList
	 * @param aliasList  List
	 * @throws CommonException
	 * @throws SQLException
	 */
	protected void add2UserModelList(List userList, UserSearchList userSLBean, List aliasList) throws SQLException, CommonException	{

		// Reads the cursor's current row, so the caller must position userSLBean first. The first
		// alias goes into the constructor and the rest are appended, so aliasList must not be
		// empty.
		jp.co.caldabex.nanako.admin.model.User userModel = new jp.co.caldabex.nanako.admin.model.User(userSLBean.getString("USER_ID"), (Alias) aliasList.get(0));
		
        for (int aliasNum = 1; aliasNum < aliasList.size(); aliasNum++) {
        	userModel.setAlias((Alias) aliasList.get(aliasNum));
        }

		userModel.setGroupID(userSLBean.getInt("GROUP_ID"));
		userModel.setName(userSLBean.getString("NAME"));
		userModel.setMail(userSLBean.getString("MAIL"));
		userModel.setPost(userSLBean.getString("POST"));
		userModel.setBelong(userSLBean.getString("BELONG"));
		userModel.setGsbLevel(userSLBean.getInt("GSB_LEVEL"));
		userModel.setIsbGroup(userSLBean.getInt("ISB_GROUP"));
		userModel.setPrivilegeSubAdmin(userSLBean.getInt("SUB_ADMIN"));
		userModel.setPrivilegeGroupManager(userSLBean.getInt("GROUP_MANAGER"));
		// The privilege flag comes from the ATTACK_LOCK_PRIVILEGE column; the lock state itself is
		// read later from ATTACK_LOCK.
		userModel.setPrivilegeAttackLock(userSLBean.getInt("ATTACK_LOCK_PRIVILEGE"));
		userModel.setPrivilegeDateLock(userSLBean.getInt("DATE_LOCK"));
		userModel.setPrivilegeShowInfo(userSLBean.getInt("SHOW_INFO"));
		userModel.setBirthday(userSLBean.getString("BIRTHDAY"));
		userModel.setBlood(userSLBean.getString("BLOOD"));
		userModel.setEmployeeNum(userSLBean.getString("EMPLOYEE_NUM"));
		// Date columns are read as formatted text with getDateString.
		userModel.setInputDate(userSLBean.getDateString("INPUT_DATE"));
		userModel.setExtNum(userSLBean.getString("EXT_NUM"));
		userModel.setRuby(userSLBean.getString("RUBY"));
		userModel.setOther1(userSLBean.getString("OTHER1"));
		userModel.setOther2(userSLBean.getString("OTHER2"));
		userModel.setOther3(userSLBean.getString("OTHER3"));
		userModel.setOther4(userSLBean.getString("OTHER4"));
		userModel.setForced(userSLBean.getInt("FORCED"));

		userModel.setTimeLockStart(userSLBean.getString("TIME_LOCK_START"));
		userModel.setTimeLockEnd(userSLBean.getString("TIME_LOCK_END"));
		userModel.setDateLockStart(userSLBean.getDateString("DATE_LOCK_START"));
		userModel.setDateLockEnd(userSLBean.getDateString("DATE_LOCK_END"));
		userModel.setWdayLockSun(userSLBean.getInt("WDAY_LOCK_SUN"));
		userModel.setWdayLockMon(userSLBean.getInt("WDAY_LOCK_MON"));
		userModel.setWdayLockTue(userSLBean.getInt("WDAY_LOCK_TUE"));
		userModel.setWdayLockWed(userSLBean.getInt("WDAY_LOCK_WED"));
		userModel.setWdayLockThu(userSLBean.getInt("WDAY_LOCK_THU"));
		userModel.setWdayLockFri(userSLBean.getInt("WDAY_LOCK_FRI"));
		userModel.setWdayLockSat(userSLBean.getInt("WDAY_LOCK_SAT"));

		userModel.setAttackFlag(userSLBean.getInt("ATTACK_FLAG"));
		userModel.setAttackNum(userSLBean.getInt("ATTACK_NUM"));
		userModel.setAlert(userSLBean.getInt("ALERT"));
		userModel.setAttackLock(userSLBean.getInt("ATTACK_LOCK"));
		userModel.setAccessFlag(userSLBean.getInt("ACCESS_FLAG"));
		userModel.setAccessNum(userSLBean.getInt("ACCESS_NUM"));
		userModel.setConfirmationTimes(userSLBean.getInt("CONFIRMATION_TIMES"));
		userModel.setInvalidFlag(userSLBean.getInt("INVALID_FLAG"));

		// リストに追加
		userList.add(userModel);

	}
	
	/**
	 * ユーザコントローラ RDB UPDATEアクセッサ
	 * Cancels all Attack Lock - Updates lock_info.ATTACK_LOCK = 0
	 *
	 * @param mLoginUserEntity  LoginUserEntity
	 * @throws CommonException
	 */
	private void createCancelAllAttackLockUserQuery(jp.co.caldabex.nanako.admin.model.LoginUserEntity mLoginUserEntity) throws CommonException {
		// The group ID is an int, so putting it into the SQL as a quoted literal needs no
		// escaping.
		String strGroupParts = "";
		
		strGroupParts = "and usermaster.GROUP_ID = '" + mLoginUserEntity.getGroupID() +"' "
		+ "and usermaster.GROUP_ID = lock_info.GROUP_ID ";
		
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("update lock_info set ATTACK_LOCK = '0' from usermaster ");
		sbQuery.append("where usermaster.USER_ID = lock_info.USER_ID ");
		sbQuery.append("and usermaster.DELETE_FLAG != '1' ");
		sbQuery.append("and lock_info.DELETE_FLAG != '1' ");
		sbQuery.append("and lock_info.ATTACK_LOCK = '1' ");

		// Auditor login users clear only kind-2 accounts; every other login user clears only
		// accounts whose kind is not 2.
		if (mLoginUserEntity.getPrivilegeAudit() == 1) {
			sbQuery.append("and usermaster.KIND = 2 ");
		} else {
			sbQuery.append("and usermaster.KIND != 2 ");
		}

		// 管理グループの場合 所属グループに限定
		if (mLoginUserEntity.getGroupID() >= 100) {
			// Login users in group 100 or above clear only their own group. Note that this uses >=
			// 100, where other checks use > 100.
			sbQuery.append(strGroupParts);
		}

		try {
			
			stmtP =  connNanakoDB.prepareStatement(sbQuery.toString());
			
			logger.debug("stmtP.Query > " + stmtP.toString());
			
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	
	
	/**
	 * ユーザコントローラ RDB UPDATEアクセッサ
	 * updates lock_info.ATTACK_LOCK
	 *
	 * @param mUser  User
	 * @throws CommonException
	 */
	private void createCancelAttackLockUserQuery(jp.co.caldabex.nanako.admin.model.User mUser) throws CommonException {
		
			// Clears the attack lock of the user that owns the model's first login ID, joining
			// usermaster, alias and lock_info.
			String strGroupParts = "";
		
			strGroupParts = "and usermaster.GROUP_ID = '" + mUser.getGroupID() +"' "
				+ "and usermaster.GROUP_ID = alias.GROUP_ID "
				+ "and usermaster.GROUP_ID = lock_info.GROUP_ID ";
		
			StringBuffer sbQuery = new StringBuffer();
		
			sbQuery.append("update lock_info set ATTACK_LOCK='0' from usermaster, alias ");
			sbQuery.append("where usermaster.USER_ID = alias.USER_ID ");
			sbQuery.append("and usermaster.USER_ID = lock_info.USER_ID ");
			sbQuery.append("and usermaster.DELETE_FLAG != '1' ");
			sbQuery.append("and alias.DELETE_FLAG != '1' ");
			sbQuery.append("and lock_info.DELETE_FLAG != '1' ");
			sbQuery.append("and alias.LOGIN_ID = ? ");
			
			//If ASP mode
			if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
				// In ASP mode a login ID can repeat across groups, so all three tables are also
				// restricted to the model's group.
				sbQuery.append(strGroupParts);
			}
		
	        try	{
				List aliasList = mUser.getAlias();
				// Only the first alias decides which user is unlocked.
				Alias mAlias = (Alias) aliasList.get(0);
			
				stmtP =  connNanakoDB.prepareStatement(sbQuery.toString());		
				stmtP.setString(1, mAlias.getLoginID());
				
				logger.debug("stmtP.Query > " + stmtP.toString());
				
	        } catch (SQLException sqlex) {		
	            throw new CommonException("SYS019");
	        }
	    }
	
	/**
	 * CSV追加処理
	 *
	 * @param  User
	 * @throws ValidationException
	 */
	private HashMap importAdd(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Template template, jp.co.caldabex.nanako.admin.model.User mUser) throws ValidationException {
		// The result map can carry SUCCESS_USER, UPDATE_USER, ERROR_USER, ERR_CODE and always
		// IMPORT_LOG, the per-row report.
		HashMap retMap = new HashMap();
		ValidationException validex = new ValidationException();
		// Marks this accessor as importing, which changes the log codes and skips per-row logging
		// of failures in add.
		importFlag = true;

		try {
			// Becomes false when the row's user already lives in a group other than the login
			// user's, which blocks the update fallback below.
			boolean updateFlag = true;

			// ログインユーザーが登録先のグループにユーザ（ログインID)を持っているか調べる
			// 登録するグループは所属している又は管理者のみ
			if(!(loginUser.getPrivilegeAdmin() == 1 || loginUser.getPrivilegeSubAdmin() == 1)) {
				// A login user who is neither admin nor sub-admin has the row's group name
				// replaced with their own group's name, so the name lookup below places the user
				// in that group.
				try {
					// グループの参照クラス取得
					jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, String.valueOf(loginUser.getGroupID()), "dmy");
					group.first();
					String strGroup_Name = group.getString("GROUP_NAME");
					mUser.setGroupName(strGroup_Name);
					// Looks for the user ID in the row's current group, before the name lookup
					// changes it.
					jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dmy");
					if ((bUser.size() != 0)) {
						bUser.first();
						if (bUser.getInt("GROUP_ID") != group.getInt("GROUP_ID")) {
							updateFlag = false;
						}
					}

				} catch(SQLException ex) {
					ex.printStackTrace();
					validex.setErrorList("RDB022", ex);
				} catch(Exception ex) {
					ex.printStackTrace();
					validex.setErrorList("SYS020", ex);
				}
			}
			// Group names resolve only to live groups above 100. An unknown name adds CSV003 with
			// the ASP suffix and keeps the earlier group ID.
			if (!ParameterCheck.isNullOrEmpty(mUser.getGroupName())) {
				try{
					// RDB 参照クラス取得
					String strQuery = "select GROUP_ID from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID > 100) and (GROUP_NAME='" + Utilities.SQLEscape(mUser.getGroupName()) + "')";
					jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, strQuery);

					// [CSV003] CSV_GROUP_NOTEXIST Error
					if( bGroup.first() ){
						mUser.setGroupID(bGroup.getInt("GROUP_ID"));
					}else{
						validex.setErrorList("CSV003"+strAspMode);
					}

				} catch(SQLException ex) {
					ex.printStackTrace();
					validex.setErrorList("RDB022", ex);
				} catch(Exception ex) {
					ex.printStackTrace();
					validex.setErrorList("SYS020", ex);
				}
			}
			// String.valueOf of an int is never empty, so the range test always runs. For example,
			// GSB level 6 in the row against a login user's 5 gives USR301.
			if (!ParameterCheck.isNullOrEmpty(String.valueOf( mUser.getGsbLevel()) )) {
				if( ParameterCheck.checkNumber( String.valueOf( mUser.getGsbLevel() ) ) ){
					if (mUser.getGsbLevel() > loginUser.getGsbLevel()) {
						//[USR301] GSB_LEVEL Range Error
						validex.setErrorList("USR301");
					}
				}
			}
			/*********************************************
			** mUserのエラーがあれば追加
			*********************************************/
			if (mUser.getErrList().getErrorSize() > 0) {
				// Parsing errors stored on the model are merged into the import's own list.
				ValidationException userValidEx = mUser.getErrList();
				userValidEx.beforeFirst();
				while (userValidEx.next()) {
					validex.setErrorList(userValidEx.getErrorCode());
				}
			}

			if(validex.getErrorSize() == 0) {
				// Both mail-error flags are cleared before each row, so an earlier row's mail
				// failure cannot mark this one.
				try {
					//transaction error variables init before adding
					blnTransErr = false;
					blnAddTransErr = false;

					// Lock CSV rows keep their own lock values; other rows take the template's
					// values.
					if (lockCsvFlag)
						add(loginUser, mUser);
					else
						add(loginUser, template, mUser);
				} catch (ValidationException vEx) {
					// A mail failure is reported as SNM101 alone. Any other failure replaces the
					// collected list with add's exception.
					if (blnTransErr)
						validex.setErrorList("SNM101");
					else
						validex = vEx;
				}
			}

			//***************************************************************************
			//log用のReportLogに格納
			ReportLog reportLog = new ReportLog();

			// Status "0" with the success label and colour.
			if (validex.getErrorSize() == 0) {
				//登録の成功
				reportLog.setStatus("0");
				reportLog.setMessage(rbUsr.getString("lb.scsRegist"));
				reportLog.setColor(strColors[0]);
				//登録成功したユーザークラスを格納
				retMap.put("SUCCESS_USER", mUser);


			} else {
				//エラーの確認
				List errCodeAll = new ArrayList();
				// The collected codes decide the outcome. Exactly {ALS001, ALS002, USR031}, or
				// that set plus USR101 and/or USR102R, means the row had no login ID or method and
				// its user ID already exists, so it may be applied as an update, provided
				// updateFlag is still true. For example, {ALS001, USR031} is simply a failure.
				validex.beforeFirst();
				while(validex.next()) {
					errCodeAll.add(validex.getErrorCode());
					reportLog.setErrCode(validex.getErrorCode());
				}
				//更新処理
				//[ALS001][ALS002][USR031]（[USR101][USR102R]）の場合 かつ グループのチェックが通った場合のみ更新
				if ((((errCodeAll.size() == 3)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031"))
						||
						((errCodeAll.size() == 4)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031") && errCodeAll.contains("USR101"))
						||
						((errCodeAll.size() == 4)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031") && errCodeAll.contains("USR102R"))
						||
						((errCodeAll.size() == 5)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031") && errCodeAll.contains("USR101") && errCodeAll.contains("USR102R")))
						&& updateFlag
				) {
					// Reloads the existing row to read the privileges stored under its own group.
					jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dummy");
					logger.debug("bUser.size()" + bUser.size());
					bUser.first();
					Privilege pr = new Privilege(mUser.getUserID(), Utils.makeWhereString(bUser.getString("GROUP_ID")));
					//管理者以外は更新
					if (!pr.isAdmin() && !pr.isAudit() && !pr.isSubAdmin() && !pr.isSubAudit()) {
						// Only accounts with no admin, auditor or sub-role may be updated this
						// way. They get status "1", and their privilege flags are zeroed so that
						// the update cannot grant roles.
						reportLog.setStatus("1");
						reportLog.setMessage(rbUsr.getString("lb.updateEnable"));
						reportLog.setColor(strColors[1]);
						//不正なロールのアカウントで作成された場合は値を０に
						mUser.setPrivilegeSubAdmin(0);
						mUser.setPrivilegeGroupManager(0);
						mUser.setPrivilegeAttackLock(0);
						mUser.setPrivilegeDateLock(0);
						mUser.setPrivilegeShowInfo(0);
						mUser.setPrivilegeSubAudit(0);
						//マネージャ
						if (pr.isGroupManager() && mUser.getGroupID() == 100) {
							// Group managers in group 100 are kept without the manager flag.
							mUser.setPrivilegeGroupManager(0);
						}
						//更新成功したユーザークラスを格納
						retMap.put("UPDATE_USER", mUser);
					} else {
						//権限なし
						reportLog.setStatus("2");
						// Status "2": the existing account has an admin or auditor role, so the
						// row is refused.
						reportLog.setColor(strColors[2]);
						reportLog.setMessage(rbUsr.getString("em.subAdminID"));
						//登録に失敗したユーザークラスを格納
						retMap.put("ERROR_USER", mUser);
					}


				} else {
					//エラーコードからステータス判断
					reportLog.setStatus("3");
					// Status "3" covers every other failure; ERR_CODE holds only the first code.
					reportLog.setColor(strColors[2]);

					//登録に失敗したユーザークラスを格納
					retMap.put("ERROR_USER", mUser);

					//エラーコード格納
					validex.beforeFirst();
					if(validex.next()) {
						retMap.put("ERR_CODE",validex.getErrorCode());
					}
				}
			}

			// The report always records the user ID and the group that was finally chosen.
			reportLog.setUserID(mUser.getUserID());
			reportLog.setGourpID(mUser.getGroupID());
			retMap.put("IMPORT_LOG", reportLog);

			return retMap;

		} catch (Exception e) {
			// Any unexpected exception ends the row with SYS020 instead of a report.
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
	}

	/**
	 * importAdd by CSV
	 *
	 * @return HashMap
	 * @throws ValidationException
	 */
	public HashMap importAddByCSV(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Template template, String csvUser, String lockCsvFlag) throws ValidationException {

		// Converts and adds one CSV line. A ValidationException from parsing or adding becomes an
		// error report rather than propagating.
		jp.co.caldabex.nanako.admin.model.User mUser = new jp.co.caldabex.nanako.admin.model.User();
		HashMap logMap = new HashMap();

		// Only "1" turns lock CSV mode on, and nothing here turns it off.
		if (lockCsvFlag.equals("1")) {
			this.lockCsvFlag = true;
		}

		try {
			mUser = convertCSV2Model(loginUser, csvUser);
			logMap = importAdd(loginUser, template, mUser);

		} catch (ValidationException validex) {
			// Parsing may have failed before the model was filled, so the first CSV column is read
			// again to name the user in the report.
			CSVTokenizer tknLine = new CSVTokenizer(csvUser);
			String strUser_ID = tknLine.nextToken().trim();
			mUser.setUserID(strUser_ID);
			ReportLog reportLog = new ReportLog();
			reportLog.setColor(strColors[2]);
			reportLog.setErrCode(validex.getErrorCode());
			reportLog.setUserID(strUser_ID);
			logMap.put("IMPORT_LOG", reportLog);
			logMap.put("ERROR_USER", mUser);
			logMap.put("ERR_CODE", validex.getErrorCode());
		}

		return logMap;
	}


    

    /**
     * Converts one line of a user CSV import into a user model
     *
     * @param loginUser User object
     * @param csvUser one line of the CSV file
     * @return user model built from the CSV line
     * @throws ValidationException error information
     */
	private jp.co.caldabex.nanako.admin.model.User convertCSV2Model(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			String csvUser) throws ValidationException {

		// The column order is 13 fixed fields, then the group name only for admin or sub-admin
		// login users, then four free fields, then an optional login ID and method, then the lock
		// columns in lock CSV mode.
		CSVTokenizer     tknLine= new CSVTokenizer(csvUser);

		String strUser_ID       =""; // user ID
		String strName          =""; // user Name
		String strRuby          =""; // Ruby
		String strMail          =""; // mail adress
		String strBirthday      =""; // Birthday
		String strBlood         =""; // blood type
		String strEmployee_num  =""; // employee ID
		String strPost          =""; // post
		String strBelong        =""; // belong
		String strExt_num       =""; // internal telephone number
		String strInput_date    =""; //user  input date

		String strInput_date_y  =""; //user  input year

		String strInput_date_m  =""; //user  input month

		String strInput_date_d  =""; //user  input date

		String strGsb_level     ="";//network access level
		String strIsb_group     ="";//serial code group

		String strGroup_Name = ""; // group name

		// Rows start in group 100. In ASP mode a login user in a group above 100 puts them in that
		// group instead.
		String strGroup_ID   = "100"; // group ID (default 100)
		if ("ON".equals(ServerLicense.isSerialCodeASPMode())){
		    if(loginUser.getGroupID() > 100){
		        strGroup_ID   = String.valueOf(loginUser.getGroupID());
		    }
		}

		String strOther1        ="";  // other 1
		String strOther2        ="";  // other 2
		String strOther3        ="";  // other 3
		String strOther4        ="";  // other 4


		String strLogin_ID      =""; // login ID
		String strMethod        ="";  // auth. method


		int forced                  = 0;  // set password forcibly
		String strTime_lock_start   =""; // lock by time(start)
		String strTime_lock_end     =""; // lock by time(end)
		String strDate_lock_start   =""; // lock by Term(start)
		String strDate_lock_end     =""; // lock by Term(end)
		String strWday              =""; // lock by day of the week

		// lock by day of the week(sunday - saturday)
		int wday_lock_sun            = 0;
		int wday_lock_mon            = 0;
		int wday_lock_tue            = 0;
		int wday_lock_wed            = 0;
		int wday_lock_thu            = 0;
		int wday_lock_fri            = 0;
		int wday_lock_sat            = 0;

		int     attack_flag          = 0;
		String  attack_num           = "";
		int     alert                = 0;
		int     access_flag          = 0;
		String  access_num           = "";
		int     invalid_flag         = 0;


		// The token count needed before the login ID is read: 19 when the group column is present,
		// 18 when it is not.
		int chk_size =19;
		try{

			strUser_ID      = tknLine.nextToken().trim(); // user ID
			strName         = tknLine.nextToken().trim(); // user Name
			strRuby         = tknLine.nextToken().trim(); // Ruby
			strMail         = tknLine.nextToken().trim(); // mail adress
			strBirthday     = tknLine.nextToken().trim(); // Birthday
			strBlood        = tknLine.nextToken().trim(); // blood type
			strEmployee_num = tknLine.nextToken().trim(); // employee ID
			strPost         = tknLine.nextToken().trim(); // post
			strBelong       = tknLine.nextToken().trim(); // belong
			strExt_num      = tknLine.nextToken().trim(); // internal telephone number
			strInput_date=      tknLine.nextToken().trim(); //user  input date
			strGsb_level    = tknLine.nextToken().trim();//network access level
			strIsb_group    = tknLine.nextToken().trim(); //serial code group


			if (loginUser.getPrivilegeAdmin() == 1
			        || loginUser.getPrivilegeSubAdmin() == 1) {

				strGroup_Name = tknLine.nextToken().trim(); // group name

			} else {
				chk_size = 18;
			}


			strOther1       = tknLine.nextToken().trim();  // other 1
			strOther2       = tknLine.nextToken().trim();  // other 2
			strOther3       = tknLine.nextToken().trim();  // other 3
			strOther4       = tknLine.nextToken().trim();  // other 4

		}
		catch(NoSuchElementException ex){
			// Too few columns for the fixed part gives CSV001.
			throw new ValidationException("CSV001");
		}

		logger.debug("サイズ="+tknLine.countTokens());
		// The login ID is read only when countTokens() reaches chk_size, and the method only when
		// it reaches chk_size + 1. Shorter rows leave both empty.
		if (tknLine.countTokens() >= chk_size) {
			strLogin_ID     = tknLine.nextToken().trim(); // login ID
		}

		if (tknLine.countTokens() >= chk_size+1) {
			strMethod       = tknLine.nextToken().trim();  // auth. method
		}


		if (lockCsvFlag) {
			//-------入出力データのチェック

			try {
				//----パスワード自動設定
				if ((tknLine.nextToken().trim()).equals(rbUsr.getString("lb.lockForceExp"))) {
					// Forced expiry is set only when the cell matches the lb.lockForceExp label
					// exactly; any other text leaves it at 0.
					forced= 1;
				}

				//----時刻による制限
				strTime_lock_start = tknLine.nextToken().trim();  // lock by time(start)
				strTime_lock_end = tknLine.nextToken().trim();  // lock by time(end)
				//----期間による制限
				strDate_lock_start = tknLine.nextToken().trim();  // lock by Term(start)
				strDate_lock_end = tknLine.nextToken().trim();  // lock by Term(end)
				//曜日による制限
				strWday = tknLine.nextToken().trim();
				if (!ParameterCheck.isNullOrEmpty(strWday)) {


					// Weekdays are written as "/"-separated labels. For example, the lb.sun and
					// lb.sat labels joined by "/" set Sunday and Saturday, while any unknown label
					// gives ACS051.
					StringTokenizer wdayST =
					    new StringTokenizer(strWday, "/");
					String wday = "";
					while (wdayST.hasMoreElements()) {
						wday = wdayST.nextToken();
						if (wday.equals(rbUsr.getString("lb.sun"))) {
							wday_lock_sun = 1;
						} else if (wday.equals(rbUsr.getString("lb.mon"))) {
							wday_lock_mon = 1;
						} else if (wday.equals(rbUsr.getString("lb.tue"))) {
							wday_lock_tue = 1;
						} else if (wday.equals(rbUsr.getString("lb.wed"))) {
							wday_lock_wed = 1;
						} else if (wday.equals(rbUsr.getString("lb.thu"))) {
							wday_lock_thu = 1;
						} else if (wday.equals(rbUsr.getString("lb.fri"))) {
							wday_lock_fri = 1;
						} else if (wday.equals(rbUsr.getString("lb.sat"))) {
							wday_lock_sat = 1;
						} else {

							throw new ValidationException("ACS051");
						}
					}
				}



				//----接続回数による制限
				attack_num = tknLine.nextToken().trim();
				// An empty attack count stores "0" with the flag off; any value turns the flag on
				// and is parsed later, where non-numeric text gives ACS031.
				if (ParameterCheck.isNullOrEmpty(attack_num)) {
					attack_num = "0";

				} else {
					attack_flag= 1;
				}
				//アラート機能
				if ((tknLine.nextToken().trim()).equals(rbUsr.getString("lb.alertExp"))) {
					// The alert flag is set only by the exact lb.alertExp label.
					alert= 1;
				}

				//----アクセス日数による制限
				access_num = tknLine.nextToken().trim();
				// Same rule for the access count; non-numeric text gives ACS021 later.
				if (ParameterCheck.isNullOrEmpty(access_num)) {
					access_num = "0";

				} else {
					access_flag= 1;
				}

				//----ユーザーステータス
				if ((tknLine.nextToken().trim()).equals(rbUsr.getString("lb.lockUserStatusExp"))) {
					// The user is marked invalid only by the exact lb.lockUserStatusExp label.
					invalid_flag= 1;
				}

			}
			catch(NoSuchElementException ex){
				throw new ValidationException("CSV001");
			}

		}


		// create user model object

		jp.co.caldabex.nanako.admin.model.User user = null;
		// A method that cannot be parsed becomes 999, so validation reports ALS022; a missing
		// method becomes 0, which validation reports as ALS002.
		if (! ParameterCheck.isNullOrEmpty(strMethod)) {
			try {
				// user ID set
				user = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,strLogin_ID,Integer.parseInt(strMethod));
			}
			catch (NumberFormatException ne) {
				// user ID set
				user = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,strLogin_ID,999);
			}
		} else {
			// user ID set
			user = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,strLogin_ID,0);
		}
		user.setUserID (strUser_ID);
		user.setName (strName);
		// strGroup_ID is always numeric, so this parse cannot fail.
		user.setGroupID (Integer.parseInt(strGroup_ID));
		user.setRuby (strRuby);
		user.setMail (strMail);
		user.setBirthday (strBirthday);
		user.setBlood (strBlood);
		user.setEmployeeNum (strEmployee_num);
		user.setPost (strPost);
		user.setBelong (strBelong);
		user.setExtNum (strExt_num);

		user.setInputDate (strInput_date);

		try {
			// GSB level and ISB group must be integers, or the row fails with USR026 or USR027.
			user.setGsbLevel (Integer.parseInt(strGsb_level));
		} catch (NumberFormatException numex) {
			throw new ValidationException("USR026");
		}
		try {
			user.setIsbGroup (Integer.parseInt(strIsb_group));
		} catch (NumberFormatException numex) {
			throw new ValidationException("USR027");
		}

		user.setGroupName(strGroup_Name);
		user.setOther1 (strOther1);
		user.setOther2 (strOther2);
		user.setOther3 (strOther3);
		user.setOther4 (strOther4);

		// Lock fields are set only in lock CSV mode; otherwise the model keeps its defaults.
		if (lockCsvFlag) {
			user.setForced (forced);
			user.setTimeLockStart (strTime_lock_start);
			user.setTimeLockEnd (strTime_lock_end);
			user.setDateLockStart (strDate_lock_start);
			user.setDateLockEnd (strDate_lock_end);
			user.setWdayLockSun (wday_lock_sun);
			user.setWdayLockMon (wday_lock_mon);
			user.setWdayLockTue (wday_lock_tue);
			user.setWdayLockWed (wday_lock_wed);
			user.setWdayLockThu (wday_lock_thu);
			user.setWdayLockFri (wday_lock_fri);
			user.setWdayLockSat (wday_lock_sat);


			user.setAttackFlag(attack_flag);
			try {
				user.setAttackNum(Integer.parseInt(attack_num));
			} catch (NumberFormatException numex) {
				throw new ValidationException("ACS031");
			}
			user.setAlert(alert);
			user.setAccessFlag(access_flag);
			try {
				user.setAccessNum(Integer.parseInt(access_num));
			} catch (NumberFormatException numex) {
				throw new ValidationException("ACS021");
			}
			user.setInvalidFlag(invalid_flag);
		}

		return user;

	}


	/**
	 * Updates an existing user from imported data and builds the import log
	 *
	 * @param loginUser         User object
	 * @param mUser    mUser object
	 * @param lockCsvFlag "1" when the CSV carries lock settings
	 * @return HashMap import result (updated or failed user, error code, import log)
	 * @throws ValidationException error information
	 */
	public HashMap importUpdate(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser,
			String lockCsvFlag)
			throws ValidationException {

		// As in importAddByCSV, only "1" turns lock CSV mode on; importUpdateByCSV passes "",
		// which leaves the field unchanged.
		if (lockCsvFlag.equals("1")) {
		    this.lockCsvFlag = true;
		}

		HashMap  retMap = new HashMap();
		// Marks the accessor as importing, so update uses the import log codes and keeps CSV lock
		// values.
		importFlag = true;
		ValidationException validex   = new ValidationException();

		Privilege userPr = null;

		try {

		    jp.co.caldabex.nanako.admin.bean.Group bGroup  = null;
		    Hashtable userTemp = null;


			String loginID4chk = "";
			int method4chk = 0;
			userTemp = new Hashtable();

			// The login ID and method are taken from the CSV row before the stored aliases replace
			// it; an update row must leave both empty.
			loginID4chk = ((Alias)((ArrayList)mUser.getAlias()).get(0)).getLoginID();
			method4chk = ((Alias)((ArrayList)mUser.getAlias()).get(0)).getMethod();


			// Same group-name lookup as importAdd: only live groups above 100, otherwise CSV003
			// with the ASP suffix.
			if (!ParameterCheck.isNullOrEmpty(mUser.getGroupName())) {
			    try{
				    String strQuery = "select GROUP_ID from groupmaster "
					    + "where (DELETE_FLAG!='1') and (GROUP_ID > 100) and (GROUP_NAME='"
					    + Utilities.SQLEscape(mUser.getGroupName()) + "')";
					bGroup = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, strQuery);
					if(bGroup.first()){
						mUser.setGroupID(bGroup.getInt("GROUP_ID"));
					}else{
						validex.setErrorList("CSV003"
							+ strAspMode);
					}
				}catch(SQLException ex){
					ex.printStackTrace();
					validex.setErrorList("RDB022", ex);
				}catch(Exception ex){
					ex.printStackTrace();
					validex.setErrorList("SYS020", ex);
				}
			}

			// --- Exist check
			String userID = mUser.getUserID();

			// exist user check
			jp.co.caldabex.nanako.admin.bean.User bUser  = null;

			// Under APE the user is looked up within the resolved group; otherwise by user ID
			// across all groups.
			if (ServerLicense.isAPE()) {
				String strWhere =
				    Utils.makeWhereString(mUser.getGroupID());
				bUser = new jp.co.caldabex.nanako.admin.bean.User(this.connNanakoDB,userID,strWhere,"dummy");
			} else {
				bUser = new jp.co.caldabex.nanako.admin.bean.User(this.connNanakoDB,userID, "dummy");
			}

			logger.debug("bUser.size() >> " + bUser.size());
			if (bUser.size() > 0) {

				bUser.first();


				String strWhere =
			    Utils.makeWhereString(bUser.getInt("GROUP_ID"));
				// The stored privileges are copied onto the model, so an import update never
				// changes roles.
				userPr = new Privilege(mUser.getUserID(),strWhere);
				mUser.setPrivilegeSubAdmin(Integer.parseInt(userPr.getString("SUB_ADMIN")));
				mUser.setPrivilegeGroupManager(Integer.parseInt(userPr.getString("GROUP_MANAGER")));
				mUser.setPrivilegeAttackLock(Integer.parseInt(userPr.getString("ATTACK_LOCK")));
				mUser.setPrivilegeDateLock(Integer.parseInt(userPr.getString("DATE_LOCK")));
				mUser.setPrivilegeShowInfo(Integer.parseInt(userPr.getString("SHOW_INFO")));
				mUser.setPrivilegeSubAudit(Integer.parseInt(userPr.getString("SUB_AUDIT")));


				// In ASP mode a login user in a group above 100 is taken as the old group;
				// otherwise the stored group is used.
				if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// ASP mode: use the login user's group when it is above 100
				    if(loginUser.getGroupID() > 100){
				        mUser.setOldGroupID(loginUser.getGroupID());
				    }else{
				        mUser.setOldGroupID(bUser.getInt("GROUP_ID"));
				    }
				}else{
				    mUser.setOldGroupID(bUser.getInt("GROUP_ID"));
				}

				// load the existing user
				jp.co.caldabex.nanako.admin.model.User tmpMUser =
				    new jp.co.caldabex.nanako.admin.model.User(mUser.getUserID(), mUser.getOldGroupID());
				// Reloads the full stored user under the old group; its aliases replace the CSV
				// alias, so the history and Windows-account steps in update use real logins.
				tmpMUser = User.get(loginUser, tmpMUser);

				// copy the existing user's aliases into mUser
				List aliasList = tmpMUser.getAlias();
				mUser.doAliasClear();
				for (int i = 0; i < aliasList.size(); i++) {
					Alias mAlias = (Alias) aliasList.get(i);
					mUser.setAlias(mAlias);
				}

				// administrators and auditors are not updated from the command
				logger.debug("infoOrigin="+infoOrigin);
				// Updates coming from the command line may not touch admin, sub-admin, auditor or
				// sub-auditor accounts (USR904).
				if(infoOrigin.equals("cmd")){
                    if( (userPr.isAdmin() || userPr.isSubAdmin() || userPr.isAudit() || userPr.isSubAudit()) ){
                    	validex.setErrorList("USR904");
                    }
				}

			} else {
				// No stored user: the row fails with USR201.
				validex.setErrorList("USR201");
			}

			if (mUser.getErrList().getErrorSize() > 0) {
			    ValidationException userValidEx = mUser.getErrList();
			    userValidEx.beforeFirst();
				while(userValidEx.next()){
				    validex.setErrorList(userValidEx.getErrorCode());
				}

			}
			// Any login ID in an update row gives ALS021, and any non-zero method gives ALS022.
			if (!("".equals(loginID4chk))) {
				validex.setErrorList("ALS021");
			}
			if (method4chk != 0) {
				validex.setErrorList("ALS022");
			}


			if (validex.getErrorSize() == 0) {
				// no error
				// update user
				try {
					// iOpe 2 leaves privilege columns unchanged; an exception replaces the empty
					// error list.
					this.update(loginUser, mUser,2);
				}
				catch (ValidationException vEx) {
					validex = vEx;
				}
			}


			// log making
			ReportLog reportLog = new ReportLog();

			// set status
			if (validex.getErrorSize() == 0) {
				// success
				reportLog.setStatus("0");
				// Status "0" with the update-success label.
				reportLog.setMessage(rbUsr.getString("lb.scsUpdate"));
				reportLog.setColor(strColors[0]);
				retMap.put("SUCCESS_USER", mUser);
			} else {
				// validation error
				List errCodeAll = new ArrayList();
				// When the codes are exactly {ALS001, ALS002, USR031}, with or without USR101,
				// status "2" is reported only for admin or auditor roles. For other roles that
				// branch adds nothing but the log to the map. All other codes give status "3" with
				// the first code as ERR_CODE.
				validex.beforeFirst();
				while (validex.next()) {
					errCodeAll.add(validex.getErrorCode());
					reportLog.setErrCode(validex.getErrorCode());
				}

				// user already exist
                if ((errCodeAll.size() == 3 && errCodeAll.contains("ALS001")
                        && errCodeAll.contains("ALS002")
                        && errCodeAll.contains("USR031"))
                        || (errCodeAll.size() == 4 && errCodeAll.contains("ALS001")
                                && errCodeAll.contains("ALS002")
                                && errCodeAll.contains("USR031")
                                && errCodeAll.contains("USR101"))) {
                if (userPr.isAdmin() || userPr.isAudit() || userPr.isSubAdmin()
                        || userPr.isSubAudit()) {
					reportLog.setStatus("2");
					reportLog.setColor(strColors[2]);
					reportLog.setMessage(rbUsr.getString("em.registered"));
					retMap.put("ERROR_USER", mUser);
				}

			}  else {
					reportLog.setStatus("3");
					reportLog.setColor(strColors[2]);
					retMap.put("ERROR_USER", mUser);
					validex.beforeFirst();
					if(validex.next()){
						retMap.put("ERR_CODE", validex.getErrorCode());
					}
				}
			}

			// The report records the user ID and the group after any change.
			reportLog.setUserID(mUser.getUserID());
			reportLog.setGourpID(mUser.getGroupID());

			retMap.put("IMPORT_LOG",reportLog);
			return retMap;
		}
		catch (Exception e) {
			// Any unexpected exception becomes SYS020.
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}


	}


	/**
     * Returning User result of importing CSV file 
     *
     * @param loginUser         User object
     * @param csvUser String one line of csv file
     * @return HashMap result of importing one line of CSV file.
     * @throws ValidationException
     */
    public HashMap importUpdateByCSV(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, String csvUser)
        throws ValidationException {
        
        // Parsing errors propagate to the caller here, unlike importAddByCSV, which turns them
        // into a report.
        jp.co.caldabex.nanako.admin.model.User mUser = this.convertCSV2Model(loginUser, csvUser);

        // "" leaves lock CSV mode as an earlier call set it.
        HashMap logMap = this.importUpdate(loginUser, mUser, "");
        return logMap;

    }



    // 複数処理更新(Start)  -------------------------------------------------------------------------   
    public HashMap pluralUpdate(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser, UserPlural mUserPlural) throws ValidationException {
        // Applies a bulk-edit form (UserPlural) to one user. When getDelUsers is 0 it updates the
        // user, otherwise it deletes it. Both branches return a report map instead of throwing for
        // processing errors.
        logger.info("accessor.User.pluralUpdate():START!");

        ValidationException validex = new ValidationException();
        HashMap  retMap = new HashMap();

        // This local copy hides the inherited strAspMode inside this method.
        String strAspMode= "";
        if ( "ON".equals(ServerLicense.isSerialCodeASPMode() ) ) {
           strAspMode= "R";
        }

        jp.co.caldabex.nanako.admin.bean.Group group= null;
        ReportLog reportLog = new ReportLog();
        // 更新処理 
        if(mUserPlural.getDelUsers() == 0) {
            // The update branch logs under the same codes as an interactive update.
            logAction = "OA0104";
            logStatus = "OS0302";

            try {
                // The form's GSB level may not exceed the login user's (USR301); with the GSB
                // switch on, neither may the user's current level (USR026).
                if (mUserPlural.getGsbLevel() > loginUser.getGsbLevel() ) {
                    validex.setErrorList("USR301");
                }
                if( (mUserPlural.strSW_Gsb.equals("1") && mUser.getGsbLevel() > loginUser.getGsbLevel()) ) {
                    validex.setErrorList("USR026");
                }
                logger.debug( "mUser.getPrivilegeGroupManager()="+mUser.getPrivilegeGroupManager() );
                logger.debug( "mUserPlural.strSW_Group="+mUserPlural.strSW_Group );
                logger.debug( "mUserPlural.getGroupID()="+mUserPlural.getGroupID() );
                //グループマネージャーの権限を変更
                if (mUser.getPrivilegeGroupManager() == 1  && mUserPlural.strSW_Group.equals("1") && mUserPlural.getGroupID() == 100) {
                    // A group manager moved into group 100 loses the manager flag, matching the
                    // USR051 rule in doErrCheck.
                    mUser.setPrivilegeGroupManager(0);
                }
                logger.debug( "mUserPlural.strSW_Group="+mUserPlural.strSW_Group );
                logger.debug( "mUser.getGroupID()="+mUser.getGroupID() );
                logger.debug( "mUserPlural.getGroupID()="+mUserPlural.getGroupID() );
                logger.debug( "mUser.getUserID()="+mUser.getUserID() );
                // Group changes under APE check the target group's user limit and duplicates
                // there.
                if( mUserPlural.strSW_Group.equals("1") && ServerLicense.isAPE() ){
                    group = new jp.co.caldabex.nanako.admin.bean.Group( Integer.toString( mUserPlural.getGroupID()), "dmy");
                    group.first();
                    String strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG!='1') and (GROUP_ID = '"+mUserPlural.getGroupID()+"')";        
                    jp.co.caldabex.nanako.admin.bean.User user = new jp.co.caldabex.nanako.admin.bean.User( strQuery );
                    user.first();
                    int max_user = user.getInt("CNT");
                    // MAX_USER 0 means no limit. For example, with a limit of 20 and 20 members,
                    // moving a user from another group gives USR102R, while a user already in that
                    // group passes.
                    if( 0 !=  group.getInt("MAX_USER") && max_user >= group.getInt("MAX_USER") && mUser.getGroupID() != mUserPlural.getGroupID()) { 
                        validex.setErrorList("USR102R");
                    }               
                    //変更後グループIDの既存IDチェック
                    if (mUserPlural.getGroupID() != mUser.getGroupID()) {
                        // The user ID must not already exist in the target group (USR044).
                        jp.co.caldabex.nanako.admin.bean.User user2 = new jp.co.caldabex.nanako.admin.bean.User( mUser.getUserID(), Utils.makeWhereString( mUserPlural.getGroupID() ), "dummy" );
                        logger.debug( "user2.size()="+user2.size() );
                        if (user2.size() > 0) {
                            validex.setErrorList("USR044");
                        }
                        // Each of the user's aliases in its current group is looked up in the
                        // target group; every clash adds ALS044, since the loop does not stop.
                        jp.co.caldabex.nanako.admin.bean.Alias alias = new jp.co.caldabex.nanako.admin.bean.Alias( mUser.getUserID(), Utils.makeWhereString( mUser.getGroupID() ), "dummy" );
                        alias.beforeFirst();
                        while (alias.next()) {
                            jp.co.caldabex.nanako.admin.bean.Alias alias3 = new jp.co.caldabex.nanako.admin.bean.Alias( alias.getString("LOGIN_ID"), Utils.makeWhereString( mUserPlural.getGroupID() ) );
                            logger.debug( "alias3.size()="+alias3.size() );
                            if (alias3.size() > 0) {
                                validex.setErrorList("ALS044");
                            }
                        }
                    }
                }

                logger.debug( "validex.getErrorSize()="+validex.getErrorSize() );
                if (validex.getErrorSize()>0) {
                    // The throw lands in one of the catch blocks below, which roll back and add
                    // one more code to this same validex. The report loop later skips SYS019 when
                    // several codes are present.
                    throw validex;
                }

                // 共通属性の取得用
                super.setPeculiarInfo(mUser.getBirthday(),mUser.getBlood(),mUser.getMail(),
                                                String.valueOf(mUser.getInvalidFlag()),mUser.getInputDate());
                
                // mUser is replaced by the model that changeUserModelConvert returns, and
                // everything after this line works on that object.
                mUser = mUserPlural.changeUserModelConvert(mUser);

                // The policy is loaded after the conversion, so it belongs to the group the user
                // ends up in.
                doPasswordPolicy( mUser );

                logger.debug("usermaster update!! start");
                // iOpe 1 writes the privilege columns as well.
                createUserMasterUpdateQuery( loginUser, mUser, 1 );
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("usermaster update!! end");

                logger.debug("user_info update!! start");
                createUserInfoUpdateQuery( loginUser, mUser );
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("user_info update!! end");

                // On a group change the template, vgrp_belong and SSO rows, each alias's history
                // and, outside APE, the Windows accounts move from the old group to the new one.
                if( mUser.getGroupID() != mUser.getOldGroupID() ) {
                    logger.debug("template update!! start");
                    createTemplateUpdateQuery( loginUser, mUser );
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("template update!! end");

                    logger.debug("vgrpbelong update!! start");
                    createVgrpBelongUpdateQuery( mUser );
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("vgrpbelong update!! end");

                    logger.debug("SSO update!! start");
                    createSsoUpdateQuery(mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("SSO update!! end");
                    
                    List aliasList = mUser.getAlias();
                    String aliasLoginID="";
                    Alias mAlias=null;
                    for( int i=0; i<aliasList.size(); i++ ) {
                        mAlias = (Alias)aliasList.get(i);
                        aliasLoginID=mAlias.getLoginID();
                        createHistoryUpdateQuery( aliasLoginID, mUser );
                        NumOfUpdated = stmtP.executeUpdate();
                        logger.debug("NumOfUpdated > " + NumOfUpdated);
                        stmtP.close();
                        logger.debug("history end");
                    }
                    
                    // Unlike update, Windows accounts are always moved here, never deleted,
                    // whatever the new group is.
                    if(!ServerLicense.isAPE()) {
                        for( int j=0; j<aliasList.size(); j++ ) {
                            mAlias = (Alias)aliasList.get(j);
                            mAlias.setGroup_id( mUser.getGroupID() );
                            mAlias.setOld_group_id( mUser.getOldGroupID() );
                            
                            createWinAccountUpdateQuery( mAlias );
                            NumOfUpdated = stmtP.executeUpdate();
                            logger.debug("NumOfUpdated > " + NumOfUpdated);
                            stmtP.close();
                            logger.debug("win_account end");
                        }
                    }
                }
            
                logger.debug("lock_info update!! start");
                // lock_info is rewritten on every call, which also moves it to the new group.
                createLockInfoUpdateQuery( loginUser, mUser );
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("lock_info update!! end");
            
                // 有効フラグが無効から有効に変わった場合
                if( mUserPlural.strSW_Invalid.equals("1") && mUserPlural.getInvalidFlag()==0 && strInvalid_flag.equals("1") ) {
                    strInvalid_flag = "0";
                    
                    // Throws USR008 when the policy uses birthday-based default passwords and the
                    // inherited strBirthday is empty.
                    doDefPwCheck();

                    List aliasList = mUser.getAlias();
                    String aliasLoginID="";
                    Alias mAlias;         
                    for( int i=0; i<aliasList.size(); i++ ) {
                        mAlias = (Alias)aliasList.get(i);
                        aliasLoginID=mAlias.getLoginID();
                        logger.debug("doAliasReset!!! start");
                        // The new password is written under the old group ID, which the aliases
                        // still carry because they are moved only at the end.
                        doAliasReset( loginUser, aliasLoginID, mUser.getOldGroupID(), mUser.getGroupID(), "1" );
                        logger.debug("doAliasReset!!! end");
                        try {
                            super.doSendMail( aliasLoginID, mUser.getGroupID(), 1);
                        }catch(CommonException cx) {
                            if(blnTransErr){
                                throw new ValidationException("SNM101", cx);
                            }else {
                                cx.printStackTrace();
                                throw new ValidationException(cx.getErrorCode());
                            }
                        }catch(Exception e) {
                            e.printStackTrace(); 
                            throw new ValidationException("SYS019");
                        }
                    }
                }// end if
            
                if( mUserPlural.strSW_Reset.equals("1") ) {
                   // An administrator reset: PW_CHANGE "2" and mail type 2 for every alias.
                   doDefPwCheck();

                    List aliasList = mUser.getAlias();
                    String aliasLoginID="";
                    Alias mAlias; 
                    for( int i=0; i<aliasList.size(); i++ ) {
                        mAlias = (Alias)aliasList.get(i);
                        aliasLoginID=mAlias.getLoginID();
                        doAliasReset( loginUser, aliasLoginID, mUser.getOldGroupID(), mUser.getGroupID(), "2" );
                        logger.debug("history end");
                        try {
                            super.doSendMail( aliasLoginID, mUser.getGroupID(), 2);
                        }catch(CommonException cx) {
                            if(blnTransErr){
                                throw new ValidationException("SNM101", cx);
                            }else {
                                cx.printStackTrace();
                                throw new ValidationException(cx.getErrorCode());
                            }
                        }catch(Exception e) {
                            e.printStackTrace(); 
                            throw new ValidationException("SYS019");
                        }
                    }
                }
                logger.debug("Alias update!! start");
                // Moving the aliases comes last because doAliasReset above matches them under the
                // old group.
                createAliasUpdateQuery( loginUser, mUser );
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("Alias update!! end");

                autoCommitNanakoDB4Success();
                logOther = (mUser.getUserID() + Utils.getRealm( Integer.toString( mUser.getGroupID() ) ) );

            }catch (CommonException comex){
                // Failures are collected rather than thrown: each path rolls back and adds a code,
                // and the report below reflects it.
                rollbackNanakoDB4Failed();
                validex.setErrorList(comex.getErrorCode());
            }catch(SQLException sqlex){
                rollbackNanakoDB4Failed();
                validex.setErrorList("RDB025");
            }catch(Exception e) {
                rollbackNanakoDB4Failed();
                validex.setErrorList("SYS019");
            }finally{
                //ログ出力
                writeLog();
                // The audit log is written and committed whatever the outcome.
                autoCommitLogDB4Success();
            }

            StringBuilder msgBuilder = new StringBuilder();
            logger.debug( "validex.getErrorSize()="+validex.getErrorSize() );
            if( validex.getErrorSize()==0 ) {
                reportLog.setStatus("0");
                reportLog.setColor( strColors[0] );
                //結果メッセージ
                msgBuilder.append( rbUsr.getString( "lb.scsUsrUpdate" ) );
                retMap.put("SUCCESS_USER", mUser);
                // blnAddTransErr appends the SNM102 message to the success text.
                if(blnAddTransErr){
                    msgBuilder.append( "<br>"+(new ValidationException("SNM102")).getErrorMessage() );
                }   
            }else {
                validex.beforeFirst();
                while (validex.next()) {
                    logger.debug( "validex.getErrorCode()="+validex.getErrorCode() );
                    // When several codes are present, SYS019 is left out of the report, so the
                    // specific cause remains.
                    if(validex.getErrorSize()>1){
                        if(!validex.getErrorCode().equals("SYS019")) reportLog.setErrCode(validex.getErrorCode());
                    }else {
                        reportLog.setErrCode(validex.getErrorCode());
                    }
                }
                reportLog.setStatus("3");
                reportLog.setColor( strColors[2] );
                retMap.put("ERROR_USER", mUser);
            }
            reportLog.setMessage( msgBuilder.toString() );
            reportLog.setUserID( mUser.getUserID() );
            reportLog.setUserName( mUser.getName() );
            // The report shows the old group ID.
            reportLog.setGourpID( mUser.getOldGroupID() );
            retMap.put("IMPORT_LOG", reportLog);
            // Set even when errors were collected, because this branch does not throw.
            if(!autoCommitFlag){
                tracsactionStatus = true;
            }
        }
        // 以上、更新処理 
        else {
            // 削除処理
            try{
                // The delete branch reuses the single-user delete, which has its own logging and
                // rollback.
                this.delete( loginUser , mUser);
            }catch (ValidationException vEx){
                validex = vEx;
            }
            StringBuilder msgBuilder = new StringBuilder();
            if(validex.getErrorSize()==0) {
                reportLog.setStatus("0");
                reportLog.setColor( strColors[0] );
                //結果メッセージ
                msgBuilder.append( rbUsr.getString( "lb.scsUsrDelete" ) );
                // A successful delete may still carry the SNM102 mail notice.
                if(blnAddTransErr){
                    msgBuilder.append( "<br>"+(new ValidationException("SNM102")).getErrorMessage() );
                }
            }else {
                validex.beforeFirst();
                while (validex.next()) {
                    reportLog.setErrCode(validex.getErrorCode());
                }
                reportLog.setStatus("3");
                reportLog.setColor( strColors[2] );
            }
            reportLog.setMessage( msgBuilder.toString() );
            reportLog.setUserID( mUser.getUserID() );
            reportLog.setUserName( mUser.getName() );
            reportLog.setGourpID( mUser.getOldGroupID() );
            retMap.put("IMPORT_LOG", reportLog);
        }

        return retMap;
    }
    // 複数処理更新(End)  ---------------------------------------------------------------------------

    private void doDefPwCheck() throws CommonException {
        // Throws instead of collecting, so pluralUpdate's catch rolls back the whole user.
        if( strDefPwType != null && strDefPwType.equals("1")) {
            if( ParameterCheck.isNullOrEmpty(strBirthday)) {
                throw new CommonException("USR008");
            }
        }
    }

    /**
     * Loads the password policy of the model's current group into the inherited fields. It must
     * run again whenever the group changes, because alias inserts and resets read these fields.
     */
    private void doPasswordPolicy( jp.co.caldabex.nanako.admin.model.User mUser ) throws CommonException,ValidationException {
        // パスワードポリシーを取得してセットする
        jp.co.caldabex.nanako.admin.model.Pwp mPwp = Pwp.get( mUser.getGroupID() );
        strDefPwType = mPwp.getPassword_type();
        strDefault_password_fix   = mPwp.getDefault_password();
        strDefault_password_image   = mPwp.getDefault_image_password();
        iFixPwMin = mPwp.getMinimum_password();
        
        iFixpw_valid         = mPwp.getFixpw_valid();
        iImagepw_valid         = mPwp.getImagepw_valid();
        strImagepw_valid_flag = mPwp.getImagepw_valid_flag();
        
    }

    // 窃盗ロックの解除処理(Start)  -----------------------------------------------------------------
    public void cancelAttackLock(jp.co.caldabex.nanako.admin.model.LoginUserEntity mLoginUserEntity) throws ValidationException {

        // Audit codes for clearing attack locks.
        logAction  = "OA0311";
        logStatus  = "OS0303";

        ValidationException validex = new ValidationException();
        try {
            // SQL文の実行
            logger.debug("lock_info update!! start");
            // Prepares one statement that clears every matching attack lock at once.
            createCancelAllAttackLockUserQuery( mLoginUserEntity );
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("lock_info update!! end");

            // コミット
            autoCommitNanakoDB4Success();
            // The audit detail is the bundle's lb.allRelease label rather than a user ID.
            logOther=rbUsr.getString( "lb.allRelease" );

        }catch (CommonException comex){
            // Rolls back and rethrows with the original code, or RDB025 for SQL failures.
            logStatus  = "OE0405";
            rollbackNanakoDB4Failed();
            throw new ValidationException(comex.getErrorCode());
        }catch(SQLException sqlex){
            logStatus  = "OE0405";
            rollbackNanakoDB4Failed();
            throw new ValidationException("RDB025");
        }finally{
            //ログ出力
            writeLog();
            autoCommitLogDB4Success();
        }

        if(!autoCommitFlag){
            tracsactionStatus = true;
        }

    }

    public void cancelAttackLock(jp.co.caldabex.nanako.admin.model.LoginUserEntity mLoginUserEntity, jp.co.caldabex.nanako.admin.model.User mUser)throws ValidationException {

        // Same audit codes as the bulk unlock.
        logAction  = "OA0311";
        logStatus  = "OS0303";

        ValidationException validex = new ValidationException();

        try {

            // ユーザがDB上に存在するかを調べる
            jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB,mUser.getUserID(),Utils.makeWhereString(mUser.getGroupID()),"dummy");
            // The user must be live in the given group.
            if (bUser.size() == 0){

                throw new ValidationException("USR201");

            }else{
                // ユーザが窃盗ロックされているかをチェック
                String strAttack_Lock = "";
                String sql = "";
                // Reads the stored lock state; the user ID is escaped because the query is built
                // as text.
                sql = "select ATTACK_LOCK from lock_info where (USER_ID = '"
                    +Utilities.SQLEscape(mUser.getUserID()) + "') "
                    +"and (GROUP_ID = "+ mUser.getGroupID()+")"
                    +" and delete_flag != '1'";
                
                bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, sql);
                bUser.first();
                strAttack_Lock = bUser.getString("ATTACK_LOCK");
                // Unlocking a user who is not attack-locked is refused with ALC011.
                if (! strAttack_Lock.equals("1") ){
                    validex.setErrorList("ALC011");
                    throw validex;
                }                

                // ユーザの種別をチェック
                if( mLoginUserEntity.getKind() == 1 ){
                    // Kind-1 login users may unlock only kind-1 users, and kind-2 only kind-2;
                    // other kinds are not restricted by kind.
                    if( mUser.getKind() != 1){
                        validex.setErrorList("ALC012");
                        throw validex;
                    }
                }else if( mLoginUserEntity.getKind() == 2 ){
                    if( mUser.getKind() != 2 ){
                        validex.setErrorList("ALC012");
                        throw validex;        
                    } 
                }

                // A login user in group 100 or above may unlock only users of that group. For
                // example, a login user in group 105 targeting a user in group 106 gets ALC012.
                if ( mLoginUserEntity.getGroupID() >= 100 ){
                    if( mLoginUserEntity.getGroupID() != mUser.getGroupID() ){
                        validex.setErrorList("ALC012");
                        throw validex;        
                    }
                }

            }

            // SQL文の実行
            logger.debug("lock_info update!! start");
            // Clears the lock by the first alias's login ID.
            createCancelAttackLockUserQuery( mUser );
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("lock_info update!! end");

            // コミット
            autoCommitNanakoDB4Success();
            // APE logs every login with its realm, separated by spaces; otherwise the model's
            // login ID is logged.
            if ( ServerLicense.isAPE() ) {
                StringBuilder loginBldr = new StringBuilder();
                List aliasList = mUser.getAlias();
                Alias mAlias;         
                for( int j=0; j<aliasList.size(); j++ ) {
                    mAlias = (Alias)aliasList.get(j);
                    loginBldr.append( mAlias.getLoginID() );
                    loginBldr.append( Utils.getRealm( Integer.toString(mUser.getGroupID())) );
                    loginBldr.append( " " );
                }
                logOther = loginBldr.toString().trim();
            }else {
                logOther =mUser.getLoginID();
            }

        }catch (CommonException comex){
            // Each failure rolls back: codes from CommonException, RDB025 for SQL failures,
            // validation errors as they are, and SYS019 otherwise.
            logStatus  = "OE0405";
            rollbackNanakoDB4Failed();
            throw new ValidationException(comex.getErrorCode());
        }catch(SQLException sqlex){
            logStatus  = "OE0405";
            rollbackNanakoDB4Failed();
            throw new ValidationException("RDB025");
        }catch (ValidationException vEx){
            logStatus  = "OE0401";
            rollbackNanakoDB4Failed();
            throw vEx;
        }catch(Exception e) {
            logStatus  = "OE0405";
            rollbackNanakoDB4Failed();
            throw new ValidationException("SYS019");
        }finally{
            //ログ出力
            writeLog();
            autoCommitLogDB4Success();
        }

        if(!autoCommitFlag){
            tracsactionStatus = true;
        }
    }
    // 窃盗ロックの解除処理(End)  -------------------------------------------------------------------

}
