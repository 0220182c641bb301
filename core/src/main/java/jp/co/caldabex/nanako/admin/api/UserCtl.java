package jp.co.caldabex.nanako.admin.api;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public class UserCtl extends CommonController {

    public final static int LOCK = 1;
    public final static int UNLOCK  = 0;
    
    public UserCtl(String strLoginID) throws CommonException {
        super(UserCtl.class.getName(), "UserCtl", strLoginID);
    }
    
    /**
    *  userAdd ( add ユーザ登録 )   ★★★CSV取り込みと共同
    *  ○引数 :　model.User
    *  ＊パスワードポリシーのチェック
    *  ＊ユーザ登録最大数のチェック
    *  ○戻り値：なし
    * @param  User
    */
    public void userAdd(User mUser) throws ValidationException {
        try {
            // get current template
            Template mTemplate = doTemplateModel();

            // Role and privilege rules are applied before the accessor call, so a refused user
            // never reaches the database.
            userModelTune4AddUpdate(mUser, "insert");

            // accsessor
            ((jp.co.caldabex.nanako.admin.accessor.User)accessor).add(mLoginUserEntity, mTemplate, mUser);

                // get total count
                countMaximunRegister(logger, String.valueOf(mUser.getGroupID()));

        } catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new ValidationException("SYS901");
        } catch (CommonException commex) {
            throw new ValidationException(commex.getErrorCode());
        } catch (ValidationException validex) {
            throw validex;
        }
    }

    private Template doTemplateModel() throws CommonException {
        Template mTemplate = null;
        try{
            mTemplate = jp.co.caldabex.nanako.admin.accessor.Template.get(mLoginUserEntity);
        } catch (SQLException sqlex){
            logger.error("Failed to accessing Template get!! [ "+ strLoginID +" ] : " +sqlex.getErrorCode()+" : "+sqlex.getMessage());
            throw new CommonException("RDB022",sqlex);
        } catch (Exception ex){
            logger.error("Failed to accessing Template get!! [ "+ strLoginID +" ] : " +ex.getMessage());
            ex.printStackTrace();
            throw new CommonException("TMP901",ex);
        }
        return mTemplate;
    }

    /**
    *  userUpdate ( update ユーザ編集(userID and loginID and realm and group) )　★★★CSV取り込みと共同
    *  ○引数 :　model.User
    *  ＊パスワードポリシーのチェック
    *  ＊通常のアカウント情報の送信用、位置情報の更新はないため、group_idも表示されるが、位置情報の処理はしない
    */
    public void userUpdate(User user) throws ValidationException {

        // Get this user data from DB
        User mUser = null;
        try {
            mUser = getUserModel4NormalEdition(user.getUserID());
        } catch (CommonException comex) {
            throw new ValidationException(comex.getErrorCode());
        }

        // The stored group becomes the old group, so the private update fetches the user where it
        // currently lives and can still move it to the group carried in user.
        user.setOldGroupID(mUser.getGroupID());

        //differ.
        userUpdate(user, true);

    }

    /**
    *  userUpdate ( update ユーザ編集 (userID and loginID and realm and group) ) ★★★APE
    *  ○引数 :　model.User, int
    *  ＊パスワードポリシーのチェック
    *   表示されない情報は、すべてnullに変換されている
    *  ＊グループが変更になった場合変更になったグループのアカウント数がMAXの場合のみ、ＮＧ
    *      次の処理では、取得したUserの情報を更新する様にしているため、表示されない項目Null文字対策もできている
    *      以下の問題はひとまず残しておく
    *      問題点　　表示されない情報がnullに変換される（目的外の処理をすることになる）
    */
    public void userUpdate(User user, int oldGroupID) throws ValidationException {

        // The caller supplies the current group instead of a lookup; if it is not the group the
        // user is stored in, the fetch in the private update finds nothing and USR201 is thrown.
        user.setOldGroupID(oldGroupID);
        userUpdate(user, true);
    }

    /**
    *  userUpdate ( update ユーザ編集 (userID and loginID and realm and group) ) ★★★private共通処理　呼び出し元はuserUpdate
    *  ○引数 :　model.User, dummy flag to distinguish the overload
    *  ＊パスワードポリシーのチェック
    *  ＊グループが変更になった場合変更になったグループのアカウント数がMAXの場合のみ、ＮＧ
    */
    private void userUpdate(User user, boolean tempData) throws ValidationException {
        try {

            // revice user data
            int tmpNewGroupID = user.getGroupID();
            // The incoming group ID is parked and the old one set so the lookup below finds the
            // stored row in its current group; the new group ID is put back on both models after
            // the fetch, before the update.
            user.setGroupID(user.getOldGroupID());                                    // Set for get.

            // Get original data. ★SelfConn available
            User mUser = ((jp.co.caldabex.nanako.admin.accessor.User)accessor).getBySelfConn(mLoginUserEntity, user);
            // The accessor signals "not found" with a user whose ID is null rather than with a
            // null result, so this checks the ID, not the reference.
            if (mUser.getUserID() == null) {                                                    // not equal null loginID.
                throw new ValidationException("USR201");                                        // not found user id.
            }

            // Set for update : Change group_id
            mUser.setGroupID(tmpNewGroupID);
            user.setGroupID(tmpNewGroupID);

            // data moving from user to mUser
            mUser = doUpdateUserModel(mUser,user);

            // Must run after doUpdateUserModel, because that copies privilegeSubAudit from the
            // request and the role check here reads it; it also clears the admin and audit
            // privileges the copy would not touch.
            userModelTune4AddUpdate(mUser, "update");

            // accessor
            ((jp.co.caldabex.nanako.admin.accessor.User)accessor).update(mLoginUserEntity, mUser, 1);

                // get total count
                countMaximunRegister(logger, String.valueOf(mUser.getGroupID()));

        }catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new ValidationException("SYS901");
        }catch (ValidationException validex) {
            throw validex;
        }catch (Exception e){
            e.printStackTrace();
            throw new ValidationException("SYS020");
        }
    }

    private void userModelTune4AddUpdate(User mUser, String operation) throws ValidationException, CommonException {

        // Admin and audit privileges are always cleared on add and update, so they can never be
        // granted through this controller.
        mUser.setPrivilegeAdmin(0);
        mUser.setPrivilegeAudit(0);

        // The new or edited user always takes the executor's kind, which is why the sub-audit
        // check below compares against the executor.
        mUser.setKind(mLoginUserEntity.getKind());

        // Check the executor role.
        String strForLogAction;
        // Any operation other than "insert" is logged with the update action code.
        if (operation.equals("insert")) {
            strForLogAction = "OA0102";
        } else {
            strForLogAction = "OA0104";
        }
        try {
            // Kind 1 may not give the sub-audit privilege and kind 2 must give it; any other kind
            // passes unchecked. A refusal is written to the operation log before the exception is
            // thrown.
            if (mLoginUserEntity.getKind() == 1) {                                        // Executor role is N.E of administrator
                if (mUser.getPrivilegeSubAudit() == 1) {                                //    adding data has audit role.
                    // write operation log
                    LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),
                        strInfoOrigin, mLoginUserEntity.getLoginIDWithRealm(),
                        Integer.toString(mLoginUserEntity.getGroupID()), strIPAddress, strForLogAction, "OE0401", "");
                    logger.error("Error occuedr at UserAdd!! Because Admin cannot create Audit!");
                    throw new ValidationException("USR901");
                }
            } else if (mLoginUserEntity.getKind() == 2) {                                // Executor role is N.E of audit
                if (mUser.getPrivilegeSubAudit() == 0) {                                //    adding data has no audit role.
                    // write operation log
                    LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),
                        strInfoOrigin , mLoginUserEntity.getLoginIDWithRealm(),
                        Integer.toString(mLoginUserEntity.getGroupID()), strIPAddress, strForLogAction, "OE0401", "");
                    logger.error("Error occuedr at UserAdd!! Because Audit cannot create Admin!");
                    throw new ValidationException("USR902");
                }
            }

        }catch (ValidationException ve) {
            ve.printStackTrace();
            throw ve;
        }catch (CommonException ce) {
            ce.printStackTrace();
            throw ce;
        }catch (Exception e){
            e.printStackTrace();
            throw new CommonException("RDB025");
        }

    }

    /**
     * Copies only the editable profile fields and sub-privileges from revUser onto the stored
     * model; IDs, aliases, lock state and password stay as loaded. Fields the caller left null
     * overwrite stored values with null.
     */
    private User doUpdateUserModel(User mUser, User revUser) {

        mUser.setName(revUser.getName());
        mUser.setRuby(revUser.getRuby());
        mUser.setMail(revUser.getMail());
        mUser.setBirthday(revUser.getBirthday());
        mUser.setBlood(revUser.getBlood());
        mUser.setEmployeeNum(revUser.getEmployeeNum());
        mUser.setPost(revUser.getPost());
        mUser.setBelong(revUser.getBelong());
        mUser.setExtNum(revUser.getExtNum());
        mUser.setInputDate(revUser.getInputDate());

        mUser.setGsbLevel(revUser.getGsbLevel());
        mUser.setIsbGroup(revUser.getIsbGroup());

        mUser.setOther1(revUser.getOther1());
        mUser.setOther2(revUser.getOther2());
        mUser.setOther3(revUser.getOther3());
        mUser.setOther4(revUser.getOther4());

        // reference and operation rights !!
        mUser.setPrivilegeSubAdmin(revUser.getPrivilegeSubAdmin());    // sub_admin
        mUser.setPrivilegeGroupManager(revUser.getPrivilegeGroupManager()); // group_manager
        mUser.setPrivilegeAttackLock(revUser.getPrivilegeAttackLock());   // attack_lock
        mUser.setPrivilegeDateLock(revUser.getPrivilegeDateLock());     // date_lock
        mUser.setPrivilegeShowInfo(revUser.getPrivilegeShowInfo());     // show_info
        mUser.setPrivilegeSubAudit(revUser.getPrivilegeSubAudit());

        return mUser;
    }

     /**
     *  userDelete ( delete ユーザ削除 (userID) ) ★★CSV取込みと共同
     *  ○引数 :　String
     * 　＊グループMAXの再計算はなし
     *   異なるグループのユーザを削除   すべてのリアルムを対象とする
     */
    public void userDelete(String strUserID) throws CommonException {

        User mUser = getUserModel4NormalEdition(strUserID);
        userDelete(mUser);

    }

    /**
     *  userDelete ( delete ユーザ削除 (userID and loginID and realm) ) ★★★APE
     *  ○引数 :　String, int
     * 　＊グループMAXの再計算はなし
     */
    public void userDelete(String strUserID, int groupID) throws CommonException {

        // Only the ID and group are set, and nothing is read first, so a missing user is left to
        // the accessor to report.
        User mUser = new User(strUserID, groupID);
        userDelete(mUser);

    }

    /**
     * Deletion does not recompute any group maximum; accessor validation errors are turned into a
     * CommonException carrying the first error code.
     */
    private void userDelete(User mUser) throws CommonException {

        // accessor
        try {
            ((jp.co.caldabex.nanako.admin.accessor.User)accessor).delete(mLoginUserEntity, mUser);
        } catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new CommonException("SYS901");
        } catch (ValidationException validex) {
            validex.first();
            throw new CommonException(validex.getErrorCode(), validex);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommonException("SYS020");
        }

    }
    public List userList( UserSearchCondition userSearchCondition ) throws CommonException {

        String strForLogStatus;
        // A null condition means the default search and is logged with a different status code
        // than a caller-supplied one.
        if (userSearchCondition == null) {
            strForLogStatus = "OS0101";
            // set default
            userSearchCondition = new UserSearchCondition();
        } else {
            strForLogStatus = "OS0102";
        }

        List userList = new ArrayList();
        try {
            // ★SelfConn available
            userList = ((jp.co.caldabex.nanako.admin.accessor.User)accessor).getListBySelfConn(mLoginUserEntity, userSearchCondition);

            // If A or N.E -> Detail data is null as group_name.
            // So this fill group_name field
            for (int i = 0; i < userList.size(); i++) {
                User mUser = (User)userList.get(i);
                Group mGroup  = new Group(mUser.getGroupID());
                String strGroupName = jp.co.caldabex.nanako.admin.accessor.Group.get(mLoginUserEntity, mGroup).getGroupName();
                mUser.setGroupName(strGroupName);
            }

            // write operation log
            LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),strInfoOrigin,
                mLoginUserEntity.getLoginIDWithRealm(), Integer.toString(mLoginUserEntity.getGroupID()),
                strIPAddress, "OA0101", strForLogStatus, "");

	    } catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new CommonException("SYS901");
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommonException("SYS020");
        }

        return userList;

	}
    /**
    *  userList ( get user list with the default search condition ) ★★★APE共同
    *   戻り値：list
    * @return list
    */
    public List userList() throws CommonException {
    	return userList(null);
    }

    /**
     *  writeOperationLogForError ( write error operation log for user control ) ★★★CSV取込み・APE共通　
     *  ○引数 :　String［Reset Password or Change Forced Lock]
     *  ＊ＰＷリセット　強制ロック時　該当者ＩＤが見つからない場合必要
     */
    private void writeOperationLogForError(String operation) throws CommonException {
        // An operation other than "PWReset" or "ChangeForced" leaves the action empty, and nothing
        // is logged.
        String strLogAction = "";
        if (operation.equals("PWReset")) {
            strLogAction = "OA0203";
        } else if (operation.equals("ChangeForced")) {
            strLogAction = "OA0301";
        }

        // write error log of this process
        if (!strLogAction.equals("")) {
            try {
                LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), strInfoOrigin,
                    mLoginUserEntity.getLoginIDWithRealm(), Integer.toString(mLoginUserEntity.getGroupID()),
                    strIPAddress, strLogAction, "OE0401", "");
            } catch (CommonException ce) {
                ce.printStackTrace();
                throw ce;
            } catch (Exception e) {
                e.printStackTrace();
                throw new CommonException("RDB025");
            }
        }
    }


    /**
    *  getUserModel4NormalEdition (get user model for normal user edition ) ★★★
    *  ○引数 :　String(userID)   any group id.
    *  ○戻値 : Model.user
    */
    private User getUserModel4NormalEdition(String strUserID) throws CommonException {

        logger.debug("--- getUserModel4NormalEdition ---");
        java.util.List userList = null;
        User mUser = new User();
        mUser.setUserID(strUserID);

        try {
            // Depend on login user
            userList= ((jp.co.caldabex.nanako.admin.accessor.User)accessor).getUserBySelfConn(mLoginUserEntity, mUser);
        }
        catch(Exception ae){
            ae.printStackTrace();
            logger.error("User search failed!");
            throw new CommonException("RDB022");
        }
        // Only the first match is used; the user ID alone is the key, across all groups.
        if ( userList.size()  == 0 ) {
            logger.error("Not found user! : "+ strUserID);
            throw new CommonException("USR201");
        }

        // send to mUser
        mUser = (User)userList.get(0);
        logger.debug("loginUser_GroupID : [" + mLoginUserEntity.getGroupID() + "]");
        logger.debug("param_strUserID   : [" + strUserID + "]");
        logger.debug("mUser_getUserID   : [" + mUser.getUserID() + "]");
        logger.debug("mUser_getGroupID  : [" + mUser.getGroupID() + "]");

        return mUser;
	}

    /**
    *  getUserModel4APEEdition (get user model to of user edit for APE )
    *  ○引数 :　String(userID), int(group_id)
    */
    private User getUserModel4APEEdition(String strUserID, int groupID) throws CommonException {
        // get registered user information
        UserSearchCondition userSearchCondition = new UserSearchCondition();
        userSearchCondition.setUserID(strUserID);
        userSearchCondition.setGroupID(groupID);
        List userList = null;                                                            // users list of getBySelfConn
        try {
            // ★SelfConn available
            userList = ((jp.co.caldabex.nanako.admin.accessor.User)accessor).getListBySelfConn(mLoginUserEntity, userSearchCondition);
        }catch(Exception e){
            e.printStackTrace();
            throw new CommonException("SYS020");
        }

        // validate for get user information
        if (userList.size() == 0) {
            logger.error("Not found user! : "+ strUserID+ " : " + groupID);
            throw new CommonException("USR201");
        }

        User mUser = (User)userList.get(0);
        return mUser;
    }

    /**
    *  passwordReset (Return User's current password to string ) ★★★CSV・APE共通
    *  ○引数 :　String（userID）
    *  ○戻値 : string(password)　any group no.
    */
    public String passwordReset(String strUserID) throws CommonException {
        return passwordReset(strUserID, false);
	}
    // Reset password (Return User's current password to string)
    public String passwordReset(String strUserID, boolean switchRandomPasswordReturn) throws CommonException {

        // get registored user information
        User mUser = null;
        try {
            mUser = getUserModel4NormalEdition(strUserID);
        }catch (CommonException ce) {
            // Only a missing user is written to the operation log as an error; other failures are
            // rethrown without logging.
            if (ce.getErrorCode().equals("USR201")) {
                writeOperationLogForError("PWReset");
            }
            throw ce;
        }

        return passwordReset(mUser, switchRandomPasswordReturn);
	}

    /**
    *  passwordReset (Return User's current password to string ) ★★★APE
    *  ○引数：String（user_id）,int（group_id）
    *  ○戻値：string(password)
    */
    public String passwordReset(String strUserID, int groupID) throws CommonException {
        return passwordReset(strUserID, groupID, false);
    }
    // Reset password (Return User's current password to string)
    public String passwordReset(String strUserID, int groupID, boolean switchRandomPasswordReturn) throws CommonException {

        // get registored user information
        User mUser = null;
        try {
            mUser = getUserModel4APEEdition(strUserID, groupID);
        }catch (CommonException ce) {
            if (ce.getErrorCode().equals("USR201")) {
                writeOperationLogForError("PWReset");
            }
            throw ce;
        }

        return passwordReset(mUser, switchRandomPasswordReturn);
    }
    // password reset common process for both of passwordReset.
    private String passwordReset(User mUser, boolean switchRandomPasswordReturn) throws CommonException {

        String strPw = null;
        try {

            // Set selected for belongs of one user.
            List aliasList = mUser.getAlias();
            // Only the first alias is used; a user with no aliases makes get(0) throw
            // IndexOutOfBoundsException, which escapes unwrapped.
            Alias mAlias = (Alias)aliasList.get(0);

            // 変更前のグループで計算して状況のため
            mUser.setOldGroupID(mUser.getGroupID());

            // reset
            try {
                ((jp.co.caldabex.nanako.admin.accessor.User)accessor).resetPassword(mLoginUserEntity, mUser, mAlias);
            }catch (ValidationException validex) {
                validex.first();
                throw new CommonException(validex.getErrorCode(), validex);
            }

            if (switchRandomPasswordReturn) {
                try {
                    // Set PWD for return
                    Pwp mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(mUser.getGroupID());
                    // A password is returned only when switchRandomPasswordReturn is set and the
                    // group's password type is "4"; in every other case the result is null.
                    if ("4".equals(mPwp.getPassword_type())) {
                        strPw = ((jp.co.caldabex.nanako.admin.accessor.User)accessor).getDeCryptImage(mAlias.getLoginID(), String.valueOf(mUser.getGroupID()));
                    }
                }catch (ValidationException validex) {
                    throw new CommonException("SYS019");
                }
            }

        } catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new CommonException("SYS901");
        }

        return strPw;
    }

    
    /**
    *  cancelAttackLock (canel attack lock ) ★★★CSV・APE共通
    *  ○引数 :　String(user_id)  or group_id
    */
    public void cancelAttackLock(String strUserID) throws CommonException {

        User mUser = getUserModel4NormalEdition(strUserID);
        cancelAttackLock(mUser);
    }
    /**
    *  canel attack lock ★APE
    *  ○引数 :　String, int(user_id and loginID and realm)
    */
    public void cancelAttackLock(String strUserID, int groupID) throws CommonException {
        User mUser = getUserModel4APEEdition(strUserID, groupID);
        cancelAttackLock(mUser);
    }
    
    /**
    *  cancelAttackLock (canel attack lock for All ) ★★★CSV・APE共通
    *  ○引数 :　nothing
    *  ユーザ指定しない場合
    */
    public void cancelAttackLock() throws CommonException {
        // A null user selects the overload that clears attack locks without naming a user.
        User mUser = null;
        cancelAttackLock(mUser);
    }
    private void cancelAttackLock(User mUser) throws CommonException {
        try {
            try {
                // null means clear attack locks without naming a user; otherwise only the given
                // user is unlocked.
                if (mUser != null) {
                    // more Group common.
                    ((jp.co.caldabex.nanako.admin.accessor.User)accessor).cancelAttackLock(mLoginUserEntity, mUser);
                } else {
                    // more Group common.
                    ((jp.co.caldabex.nanako.admin.accessor.User)accessor).cancelAttackLock(mLoginUserEntity);
                }
            } catch (ValidationException validex) {
                validex.first();
                throw new CommonException(validex.getErrorCode(), validex);
            }
        } catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new CommonException("SYS901");
        }
    }


    /**
    *  changeForcedLock (Forced Lock ) ★★★CSV・APE共通
    *  ○引数 :　String（userid）   or    String,int
    *
    */
    public void changeForcedLock(String strUserID, int lock_value) throws CommonException {

        // get registered user info
        User mUser = null;
        try {
            mUser = getUserModel4NormalEdition(strUserID);
        }catch (CommonException ce) {
            if (ce.getErrorCode().equals("USR201")) {
                writeOperationLogForError("ChangeForced");
            }
            throw ce;
        }

        changeForcedLock(mUser, lock_value);
    }
    public void changeForcedLock(String strUserID, int groupID, int lock_value) throws CommonException {

        // get registered user info
        User mUser = null;
        try {
            mUser = getUserModel4APEEdition(strUserID, groupID);
        }catch (CommonException ce) {
            if (ce.getErrorCode().equals("USR201")) {
                writeOperationLogForError("ChangeForced");
            }
            throw ce;
        }

        changeForcedLock(mUser, lock_value);
    }
    // change forced lock common process for both of changeForcedLock.
    private void changeForcedLock(User mUser, int lock_value) throws CommonException {

        try {
            // lock
            mUser.setForced(lock_value);

            // change forced lock
            ((jp.co.caldabex.nanako.admin.accessor.User)accessor).updateLockInfo(mLoginUserEntity, mUser);

        } catch (ValidationException validex) {
            String strErrCode = "";                //error log用
            // Every error code held by the exception is logged, but the caller always gets FLC012
            // whatever the underlying cause.
            validex.beforeFirst();
            while (validex.next()) {
                strErrCode = validex.getErrorCode();                    // error code
                String strMessage = validex.getErrorMessage(); 
                logger.error("Error occuerd at changeForcedLock! : " + strErrCode + " : " + strMessage);

            }

            throw new CommonException("FLC012");
        } catch (ClassCastException castex) {
            logger.warn("Unexpected object for casting to model.User!!");
            throw new CommonException("SYS901");
        }
    }


    /**
     * getAccessor
     * @throws CommonException
     */
    @Override
    protected void getAccessor() throws CommonException {
        // The accessor is created once and reused; creation failure is reported as SYS019 without
        // the cause.
        if (accessor == null) {
            
            try {
                accessor = new jp.co.caldabex.nanako.admin.accessor.User(
                    mLoginUserEntity.getLoginIDWithRealm(),
                    mLoginUserEntity.getGroupID(),
                    strIPAddress,
                    strInfoOrigin
                );
            } catch (Exception ex) {
                throw new CommonException("SYS019");
            }

        }
    }

	/**
	 * destroy
	 * @throws CommonException
	 */
	@Override
	public void destroy() throws CommonException {
		    ((jp.co.caldabex.nanako.admin.accessor.User)accessor).destroy();
	}

}
