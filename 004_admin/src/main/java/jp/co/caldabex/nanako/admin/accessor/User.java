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

public class User extends CommonAccessor {
	private String[] strColors = {"#adbdd1", "#ffff20", "#F16D71"};

	private boolean importFlag = false;

	private boolean lockCsvFlag = false;

	static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

	public User() throws CommonException{
	}

	public User(String registedLoginID, int registGroupID, String clientIP, String infoOrigin) throws CommonException {
		super(User.class.getName(), registedLoginID, registGroupID, clientIP, infoOrigin);
	}

	protected User(Connection connNanakoDB, Connection connLogDB, String strClassName, String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException {
		super(connNanakoDB, connLogDB, Template.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	public static List getList(LoginUserEntity loginUser, UserSearchCondition userSearchCond) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, userSearchCond);
		List userList = userSearchList.getList();
		return userList;
	}


	public List getListBySelfConn(LoginUserEntity loginUser, UserSearchCondition userSearchCond) throws Exception {
		UserSearchList userSearchList = new UserSearchList(connNanakoDB, loginUser, userSearchCond);
		List userList = userSearchList.getList();
		return userList;
	}

	public List getUserBySelfConn(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser) throws Exception {
		UserSearchList userSearchList = null;
		logger.debug("do make query for api ... get UserModel.");
		userSearchList = new UserSearchList(connNanakoDB, loginUser, mUser, "dummy");
		List userList = userSearchList.getList();		
		return userList;
	}
	
	public static List getList(LoginUserEntity loginUser, UserSearchCondition userSearchCond, String pwp) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, userSearchCond, pwp);
		List userList = userSearchList.getList();
		return userList;
	}

	public static jp.co.caldabex.nanako.admin.model.User get(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, user);
		jp.co.caldabex.nanako.admin.model.User mUser = userSearchList.get();
		return mUser;
	}


	public jp.co.caldabex.nanako.admin.model.User getBySelfConn(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws Exception {
		UserSearchList userSearchList = new UserSearchList(connNanakoDB, loginUser, user);
		jp.co.caldabex.nanako.admin.model.User mUser = userSearchList.get();
		return mUser;
	}

	public static jp.co.caldabex.nanako.admin.model.User get(LoginUserEntity loginUser, String loginID) throws Exception {
		UserSearchList userSearchList = new UserSearchList(loginUser, loginID);
		jp.co.caldabex.nanako.admin.model.User mUser = userSearchList.get();
		return mUser;
	}



	/** accsess lock */
	public void updateLockInfo(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser) throws ValidationException {
		logAction = "OA0301";
		logStatus = "OS0303";
		ValidationException validex = new ValidationException();
		try {
			jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()),"dummy");
			if (bUser.size() == 0) {
				throw new ValidationException("USR201");
			}
			doPasswordPolicy(mUser);
			super.setPeculiarInfo(mUser.getUserID(), mUser.getGroupID());
			if (!ParameterCheck.isNullOrEmpty( mUser.getTimeLockStart() ) && ParameterCheck.isNullOrEmpty( mUser.getTimeLockEnd() ) ||
					ParameterCheck.isNullOrEmpty( mUser.getTimeLockStart() ) && !ParameterCheck.isNullOrEmpty( mUser.getTimeLockEnd() ) ) {
				validex.setErrorList("ACS001");
			} else if (!ParameterCheck.isNullOrEmpty( mUser.getTimeLockStart() ) && !ParameterCheck.isNullOrEmpty( mUser.getTimeLockEnd() ) &&
					!ParameterCheck.isTimeVarious( mUser.getTimeLockStart(), mUser.getTimeLockEnd() ) ) {
				validex.setErrorList("ACS004");	// invalid time lock range
			}

			if ( !ParameterCheck.isNullOrEmpty( mUser.getDateLockStart() ) && !ParameterCheck.isNullOrEmpty( mUser.getDateLockEnd() ) &&
					!ParameterCheck.isDateVarious( mUser.getDateLockStart(), mUser.getDateLockEnd() ) ) {
				validex.setErrorList("ACS014");	// invalid date lock range
			}
			if (mUser.getAttackNum() > 99) {
				validex.setErrorList("ACS031");	// Number of failed login attempts is not between 0 - 99!
			}
			if (mUser.getAccessNum() > 9999) {
				validex.setErrorList("ACS021");	// Number of logins is not between 0 - 9999!!
			}
			if (strInvalid_flag.equals("1") && mUser.getInvalidFlag() == 0) {
				validex =doPwdTypeCheck(mUser, validex);
			}
			if (validex.getErrorSize() > 0) {
				throw validex;
			}
			
			createLockInfoUpdateQuery(loginUser, mUser);

			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			if (strInvalid_flag.equals("1") && mUser.getInvalidFlag() == 0) {
				strInvalid_flag = "0";
				List aList = mUser.getAlias();
				for(int i=0; i<aList.size(); i++) {
					Alias mAlias = (Alias)aList.get(i);
					String aliasLoginID = mAlias.getLoginID();
					doAliasReset(loginUser, aliasLoginID, mUser.getOldGroupID(), mUser.getGroupID(), "1");
					logger.debug("history end");

					try {
						super.doSendMail(aliasLoginID, mUser.getGroupID(), 1);	// forcing reset password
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
				}
			}
			autoCommitNanakoDB4Success();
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
		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/** addAlias */
	public void addAlias(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser, Alias mAlias) throws ValidationException {
		logAction = "OA0201";
		logStatus = "OS0301";
		try {
			doPasswordPolicy(mUser);
			super.setPeculiarInfo(mUser.getUserID(), mUser.getGroupID());
			ValidationException validex = new ValidationException();
			if (ParameterCheck.isNullOrEmpty(mAlias.getLoginID())) {
				validex.setErrorList("ALS001");
			}
			if ( !ParameterCheck.checkBytesLenString( mAlias.getLoginID(), 64 ) ) {
				validex.setErrorList( "ALS011" );
			}
			if (!ParameterCheck.checkUserID(mAlias.getLoginID())) {
				validex.setErrorList( "ALS021" );
			}
			if (mAlias.getMethod() == 0) {
				validex.setErrorList("ALS002");
			}
			String strAliasMax = Utilities.getUserProperty("aliasMax");
			if (strAliasMax==null || strAliasMax.equals("")) {
				strAliasMax = "10";
			} else {
				if (!ParameterCheck.checkNumber(strAliasMax)) {
					strAliasMax = "10";
				}
			}
			logger.debug("aliasMax--->>>" + strAliasMax);
			try {
				jp.co.caldabex.nanako.admin.bean.Alias bAlias = null;
				if ("ON".equals(ServerLicense.isSerialCodeASPMode())){
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(mAlias.getLoginID(), Utils.makeWhereString(mUser.getGroupID()));
				}else{
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(mAlias.getLoginID());
				}
				if (bAlias.size() != 0) {
					validex.setErrorList("ALS031");
				}
				String strQuery = "select count(LOGIN_ID) as CNT from alias where (DELETE_FLAG!='1') and "
							+ "(USER_ID='" + Utilities.SQLEscape(mUser.getUserID()) + "') " + Utils.makeWhereString(mUser.getGroupID());
				UserAlias userAlias = new UserAlias(strQuery);
				userAlias.first();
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
			validex =doPwdTypeCheck(mUser, validex);
			if (validex.getErrorSize() > 0) {
				throw validex;
			}
			mUser.doAliasClear();
			mUser.setAlias(mAlias);
			createAliasInsertQuery(loginUser, mUser);

			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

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
		logAction = "OA0202";
		logStatus = "OS0307";
		List aliasList = new ArrayList();
		aliasList = mUser.getAlias();
		if(aliasList.size() == 0) {
			throw new ValidationException("ALS100");
		}
		try {
			mUser.doAliasClear();
			mUser.setAlias(mAlias);
			createAliasDeleteQuery(loginUser, mUser);
			stmtP.close();
			createHistoryDeleteQuery4deleteAlias(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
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

	public String getDeCryptImage(String loginID, String groupID) {
		String strPw = null;
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("select IMAGE from alias");
		sbQuery.append(" where DELETE_FLAG!='1' and LOGIN_ID='");
		sbQuery.append(Utilities.SQLEscape(loginID));
		sbQuery.append("'");
		sbQuery.append(Utils.makeWhereString(groupID));
		try {
			UserAlias userAlias = new UserAlias(connNanakoDB, sbQuery.toString());
			userAlias.first();
			strPw = userAlias.getString("IMAGE");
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
		logAction = "OA0203";
		logStatus = "OS0308";
		try {
			jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()),"dummy");
			if (bUser.size() == 0) {
				throw new ValidationException( "USR201" );
			}
			doPasswordPolicy(mUser);
			super.setPeculiarInfo(mUser.getUserID(), mUser.getGroupID());
			ValidationException validex = new ValidationException();

			validex =doPwdTypeCheck(mUser, validex);
			if (validex.getErrorSize() > 0) {
				throw validex;
			}
			logger.debug("dpAliasReset start!!!");
			doAliasReset(loginUser, mAlias.getLoginID(), mUser.getOldGroupID(), mUser.getGroupID(), "2");
			logger.debug("dpAliasReset end!!!");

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
					throw new CommonException( "SYS019" );
				}
			} else {
				mUser.doAliasClear();
				mUser.setAlias(mAlias);
				if(sendMailPwdResetList==null) {
					sendMailPwdResetList = new ArrayList();
				}
				sendMailPwdResetList.add(mUser);
				sendMailPwdResetFlg = false;
			}
			autoCommitNanakoDB4Success();
			if(ServerLicense.isAPE()) {
				StringBuilder loginBldr = new StringBuilder();
				loginBldr.append(mAlias.getLoginID() ).append( Utils.getRealm(Integer.toString(mUser.getGroupID())) )
						 .append(" ");
				logOther = loginBldr.toString().trim();
			}else {
				logOther = mAlias.getLoginID() ;
			}

		} catch ( ValidationException vEx ) {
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

	private void doAliasReset(LoginUserEntity loginUser, String loginID, int groupOldID, int groupNewID, String strPwChange) throws ValidationException {
		try {
			createAliasResetUpdateQuery(loginUser, loginID, groupOldID, strPwChange);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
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
	private void setGroupManagerTune(jp.co.caldabex.nanako.admin.model.User user) {
		int iPrivilegeOn = 1;
		int iPrivilegeOff = 0;
		if ( user.getPrivilegeSubAdmin() == iPrivilegeOff && user.getPrivilegeGroupManager() == iPrivilegeOn ) {
			user.setPrivilegeAttackLock( iPrivilegeOn );
			user.setPrivilegeDateLock( iPrivilegeOn );
			user.setPrivilegeShowInfo( iPrivilegeOn );
		}
	}
}
