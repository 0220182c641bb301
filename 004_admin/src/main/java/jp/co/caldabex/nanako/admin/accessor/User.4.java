package jp.co.caldabex.nanako.admin.accessor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.common.SsoClear;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 * Accessor for deleting users, either one user or every user of a group. Each create*Query method
 * only prepares the shared statement field stmtP. The caller must execute it and close it before
 * the next create*Query call replaces it.
 */
public class User extends CommonAccessor {

    /**
     * グループ未所属への再割り当て
     */
    private void createNoneGrpAliasDeleteQuery(LoginUserEntity loginUser, Group mGroup) throws CommonException {
        // Moves this group's live alias rows to group 100 rather than flagging them deleted. Rows
        // already flagged '1' keep their group and update stamp.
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
        // Same reassignment to group 100 as for alias, applied to lock_info. Deleted rows are left
        // untouched.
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
        // Same reassignment to group 100, applied to template rows that are not flagged deleted.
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
        // sso_info has no delete flag or update stamp columns in this query, so every row of the
        // group is moved to group 100.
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
        // Moves every vgrp_belong row of the group to group 100. There is no delete-flag filter,
        // unlike the alias, lock_info and template variants.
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
        // Moves every win_account row of the group to group 100.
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
        // Logical delete of every user in the group. The DELETE_FLAG filter keeps already-deleted
        // users from getting a new UPDATE_DATE and UPDATE_ID. Parameter order is 1 = now, 2 =
        // operator login ID, 3 = group ID.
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
        // Flags user_info rows of the group as deleted. No update stamp is written here, so only
        // the group ID is bound.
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
        // Logical delete of the group's alias rows. Parameter order matches the user master query:
        // time, operator, group.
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

        // Logical delete of the group's lock_info rows. Rows already flagged keep their original
        // update stamp.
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

        // Logical delete of the group's template rows, with the same parameter order of time,
        // operator, group.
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
        // Physical delete, unlike the tables above: sso_info rows of the group are removed
        // outright.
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
        // Physical delete of every group-to-user link for the group.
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
        // Physical delete of every Windows login account of the group.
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
        // History is never flagged deleted here. Live rows are moved to group 100, so records
        // outlive the group.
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

        // Action and status codes read by writeLog in the finally block. Failure paths overwrite
        // logStatus before the log is written.
        logAction = "OA0105";
        logStatus = "OS0307";

        try {
            jp.co.caldabex.nanako.admin.bean.User bUser
                    = new jp.co.caldabex.nanako.admin.bean.User(
                            connNanakoDB,
                            user.getUserID(),
                            Utils.makeWhereString(user.getGroupID()),
                            "dummy");

            // The lookup filters by user ID and group. Zero hits means there is nothing to delete,
            // and this exits through the ValidationException catch with status OE0401 and a
            // rollback.
            if (bUser.size() == 0) {
                // 削除(更新)対象ユーザーが存在しない場合
                throw new ValidationException("USR201");
            }

            // ユーザーマスタ更新
            createUserMasterDeleteQuery(loginUser, user);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // ユーザー情報更新
            createUserInfoDeleteQuery(loginUser, user);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // ロック情報更新
            createLockInfoDeleteQuery(loginUser, user);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // 履歴情報更新
            createHistoryDeleteQuery(loginUser, user);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // Windows login accounts exist only when the license is not APE. On APE the table is
            // not touched.
            if (!ServerLicense.isAPE()) {
                // APEでない場合はWinログイン用アカウント情報を削除

                // 関連付け情報
                List aliasList = user.getAlias();
                Alias mAlias = null;
                // One delete per alias, keyed by the alias login ID. If the user has no aliases,
                // nothing is deleted here.
                for (int i = 0; i < aliasList.size(); i++) {
                    mAlias = (Alias) aliasList.get(i);
                    // The alias group is overwritten with the user's group so the delete matches
                    // only that group's account. This mutates the caller's Alias objects.
                    mAlias.setGroup_id(user.getGroupID());
                    createWinAccountDeleteQuery(mAlias);
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated > " + NumOfUpdated);
                    stmtP.close();
                }
            }
            // 関連付け情報更新
            createAliasDeleteQuery(loginUser, user);
            stmtP.close();

            // テンプレート更新
            createTemplateDeleteQuery(loginUser, user);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // グループ-ユーザーID関連付け削除
            createVgrpBelongDeleteQuery(user);
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();

            // ユーザーが削除されるので、SSOレコードを削除する
            SsoClear.clearSsoInfo(user.getUserID(), String.valueOf(user.getGroupID()));

            // Commit happens only after every step succeeded. Any exception below rolls back the
            // whole set of updates.
            autoCommitNanakoDB4Success();
            // Log detail is the user ID followed by the realm derived from the group ID.
            logOther = user.getUserID() + Utils.getRealm(Integer.toString(user.getGroupID()));
        } catch (CommonException comex) {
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

            // Runs on success and on failure, so the operation log is written and committed even
            // when the user delete was rolled back.
            writeLog();
            autoCommitLogDB4Success();
        }

        // When auto-commit is off, the flag records that this transaction finished normally. It is
        // not reached when an exception is thrown.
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

        // As in the single-user delete, Windows accounts are removed only when the license is not
        // APE.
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
        // Removes only the links of one user within one group. Links of the same user ID in other
        // groups stay.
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
        // Deletes the Windows account for one login ID in one group. The group is taken from the
        // Alias, so the caller must set it first.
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

}
