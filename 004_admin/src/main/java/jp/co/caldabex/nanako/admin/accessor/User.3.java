package jp.co.caldabex.nanako.admin.accessor;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import jp.co.caldabex.nanako.admin.bean.LockInfo;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SSOInfomation;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 * Manage 'usermaster' User
 */
public class User extends CommonAccessor {

    /**
     * <b>Set while importing users</b>
     */
    private boolean importFlag = false;

    /**
     * <b>Set while importing lock info from CSV</b>
     */
    private boolean lockCsvFlag = false;

    /**
     * <b>Check Input parameters of Lock info</b>
     *
     * @param mUser jp.co.caldabex.nanako.admin.model.User
     * @return ValidationException
     */
    private ValidationException doLockInfoCheck(jp.co.caldabex.nanako.admin.model.User mUser) {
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
            validex.setErrorList("ACS001");
        } else {//Item2: Various
            if ((!(ParameterCheck.isNullOrEmpty(mUser.getTimeLockStart())))
                    && (!(ParameterCheck.isNullOrEmpty(mUser.getTimeLockEnd())))) {
                if (!(ParameterCheck.isTimeVarious(mUser.getTimeLockStart(), mUser.getTimeLockEnd()))) {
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
                validex.setErrorList("ACS014");
            }
        }

        /*
         * (3) ATTACK_NUM check
         */
        if (mUser.getAttackNum() > 99) {
            validex.setErrorList("ACS031");
        }

        /*
         * (4) ACCESS_NUM check
         */
        if (mUser.getAccessNum() > 9999) {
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
            if (ParameterCheck.isNullOrEmpty(mUser.getBirthday())) {
                validex.setErrorList("USR008");
            }
        }

        return validex;
    }

    /**
     * <b>Get the template model of login user</b>
     *
     * @param loginUser jp.co.caldabex.nanako.admin.model.LoginUserEntity
     * @return jp.co.caldabex.nanako.admin.model.Template
     */
    private jp.co.caldabex.nanako.admin.model.Template getTemplateOfLoginUser(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser) throws CommonException {

        jp.co.caldabex.nanako.admin.model.Template loginUserTemplate;

        try {

            jp.co.caldabex.nanako.admin.bean.Template templateBean = new jp.co.caldabex.nanako.admin.bean.Template(loginUser);

            logger.debug("templateBean.SIZE = " + templateBean.getRow());

            // With no stored template for the login user, an empty template keyed by its login ID
            // is used instead.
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
            // Any non-CommonException failure is reported as TMP901.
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
                try {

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
                    date_lock_start = lockinfo.getTimestampString("DATE_LOCK_START");
                    date_lock_end = lockinfo.getTimestampString("DATE_LOCK_END");
                    invalid_flag = lockinfo.getString("INVALID_FLAG");
                    lockinfo.close();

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

            // The group is forced in a fixed order, and the last matching rule wins. A user who is
            // both sub-admin and sub-audit ends up in group 2, and a login user whose group is
            // above 100 overrides both. Reordering these checks changes which group is stored.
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

            // Sub-admin implies group manager and every grant a group manager gets. The
            // group-manager block above does not see this promotion, so both blocks set the same
            // three flags.
            if (mUser.getPrivilegeSubAdmin() == 1) {
                mUser.setPrivilegeGroupManager(1);
                mUser.setPrivilegeAttackLock(1);
                mUser.setPrivilegeDateLock(1);
                mUser.setPrivilegeShowInfo(1);
            }

            ValidationException validex = new ValidationException();
            ValidationException userEx = mUser.getErrList();

            // Errors already gathered on the model while it was filled in are rejected before any
            // database write happens.
            if (userEx.getErrorSize() > 0) {
                throw (userEx);
            }

            boolean opeFlg = false;

            // The lock-range and counter limits are only checked for lock info coming from CSV.
            // Lock info reloaded from storage is taken as it stands.
            if (lockCsvFlag == true) {
                validex = doLockInfoCheck(mUser);
                if (validex.getErrorSize() > 0) {
                    throw (validex);
                }
            }

            validex = doErrCheck(mUser, opeFlg);

            if (validex.getErrorSize() > 0) {
                throw (validex);
            }

            super.setPeculiarInfo(mUser.getBirthday(),
                                  mUser.getBlood(),
                                  mUser.getMail(),
                                  String.valueOf(mUser.getInvalidFlag()),
                                  mUser.getInputDate());

            logger.debug("usermaster start");
            createUserMasterUpdateQuery(loginUser, mUser, iOpe);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("usermaster end");

            logger.debug("user_info start");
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

            aTemplate.add(loginUser, mUser);

            logger.debug("template end");

            // An import with lock info from CSV writes lock_info here. If the group also changes,
            // lock_info is written a second time below, using the same query builder.
            if ((importFlag == true) && (lockCsvFlag == true)) {
                logger.debug("lock_info start");
                createLockInfoUpdateQuery(loginUser, mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("lock_info end");
            }

            // A group change has to follow the user into every table keyed by the old group ID:
            // lock_info, alias, template, SSO, history and the Windows account. Each step reads
            // rows with Utils.makeWhereString(getOldGroupID()), so it must run before anything
            // changes the old group ID on mUser.
            if (mUser.getGroupID() != mUser.getOldGroupID()) {
                logger.debug("lock_info start");
                createLockInfoUpdateQuery(loginUser, mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("lock_info end");

                logger.debug("alias start");
                createAliasUpdateQuery(loginUser, mUser);
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("alias end");

                jp.co.caldabex.nanako.admin.bean.Template
                bTemplate = new jp.co.caldabex.nanako.admin.bean.Template(mUser.getUserID(),
                                                     Utils.makeWhereString(mUser.getOldGroupID()));
                logger.debug("bTemplate.size()" + bTemplate.size());
                // The template and SSO rows are only rewritten when rows exist under the old
                // group.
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

                if (ssoinfo != null && ssoinfo.size() != 0) {
                    logger.debug("SSO start");
                    createSsoUpdateQuery(mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                    logger.debug("SSO end");
                }

                List aliasList = mUser.getAlias();

                // History is kept per alias login ID, so one update runs for each alias. An empty
                // alias list updates nothing.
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
                        // Groups below 100 are the fixed groups (1 and 2 are set above, and 100 is
                        // "None"). A move into one of them deletes the Windows account under the
                        // old group instead of moving it. setGroup_id must run before the query is
                        // built, because the builder reads it.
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

            Privilege privilege = new Privilege(mUser.getUserID(),
                                                Utils.makeWhereString(mUser.getGroupID()));
            String strEditUserSA = "";
            if (privilege.size() != 0) {
                privilege.first();
                strEditUserSA = privilege.getString("SUB_ADMIN");
                logger.debug("Edit_User_SubAdmin:" + strEditUserSA);
            }
            // If the stored SUB_ADMIN flag is not "1" and the request grants sub-admin, the user
            // is being promoted, so its virtual group memberships are deleted. When no privilege
            // row exists, the empty string counts as not sub-admin.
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
                // Memberships are only moved to the new group when the group really changed and
                // rows exist under the old group.
                if (mUser.getGroupID() != mUser.getOldGroupID()
                    && vgrpbelong != null && vgrpbelong.size() != 0) {
                    createVgrpBelongUpdateQuery(mUser);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated----" + NumOfUpdated);
                    stmtP.close();
                }
            }

            // Under APE the login user's session group follows the edit only if the login user was
            // edited in its old group. Otherwise, matching the user ID is enough.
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

            // Commit happens only after every statement succeeded. Each catch below rolls back the
            // whole edit, and any failure is rethrown as a ValidationException carrying an error
            // code.
            autoCommitNanakoDB4Success();
            logOther = mUser.getUserID() +
                       Utils.getRealm(Integer.toString(mUser.
                    		   getGroupID()));

        } catch (CommonException comex) {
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
            // && binds tighter than ||, so on a normal edit the log is always written, while
            // during an import it is skipped when the update failed with OE0405 or OE0401. Any
            // other failure still logs, with the status that was set at the top of the method.
            if (!importFlag || !logStatus.equals("OE0405") && !logStatus.equals("OE0401")) {
                writeLog();
            }
            // The log database is committed whether the update succeeded or failed.
            autoCommitLogDB4Success();
        }

        // Under manual commit this records that a transaction is open, for the caller to complete.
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


        // Order follows the per-user update. Every statement matches rows by the selected group
        // ID, so each table is moved independently. There is no commit or rollback here, so the
        // caller owns the transaction.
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

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update usermaster set ");
        sqlBuilder.append("UPDATE_DATE = ?, ");
        sqlBuilder.append("UPDATE_ID = ?, ");
        // Group 100 is the "None" group. Group manager is cleared because a user outside any group
        // manages none.
        sqlBuilder.append("GROUP_ID = 100, ");
        sqlBuilder.append("GROUP_MANAGER = '0' ");
        sqlBuilder.append("where (GROUP_ID = ?) ");
        // Logically deleted rows keep their old group ID.
        sqlBuilder.append("and (DELETE_FLAG != '1')");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            // All rows moved in one call share this timestamp and the login user as updater.
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            stmtP.setInt(3, mGroup.getGroupID());

            logger.debug("stmtP.Query > " + stmtP.toString());

        } catch (SQLException sqlex) {
            // The SQL cause is dropped, and only SYS019 reaches the caller.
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

}
