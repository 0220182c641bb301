package jp.co.caldabex.nanako.admin.accessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.CommonException;

/**
 * Builds the parameterised update statements used when a user is edited, or moved to another
 * group, and the template checks that follow. Each create method only prepares the statement into
 * the shared field stmtP and binds its values; the caller runs it. Each call replaces whatever
 * stmtP held before, so the statement must be run before the next builder is called.
 */
public class User extends CommonAccessor{

    /**
     * ユーザマスタ更新用SQL文生成
     * @param o_user ユーザ情報（変更後）
     * @param iOpe 操作種別 1:ユーザ 2:管理者
     * @throws CommonException 自前例外
     */
    private void createUserMasterUpdateQuery(LoginUserEntity loginUser,  jp.co.caldabex.nanako.admin.model.User o_user, int iOpe) throws CommonException {

        // The index counts up as values are bound, so the WHERE parameters land in the right place
        // whether or not the permission block is present. With iOpe 2 the UserID goes to index 10
        // and the old GroupID to 11. Otherwise they go to 16 and 17.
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
        // FILE_EXCHANGE, TEMPLATE and SHOW_LOG are written as the literal '0' on every update,
        // whatever the user object holds. They take no bind slot.
        sb.append("FILE_EXCHANGE = '0', ");         // ファイル交換権限
        // The six permission columns are left out when iOpe is 2. An operation of that kind
        // therefore never rewrites the SUB_ADMIN, GROUP_MANAGER, ATTACK_LOCK, DATE_LOCK, SHOW_INFO
        // or SUB_AUDIT columns, and they keep their stored values.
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
        // The row is matched on the group it was in before the edit, while SET writes the new
        // GROUP_ID. This lets one statement move a user between groups. Rows whose DELETE_FLAG is
        // '1' are never touched.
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
            // This condition must match the one that added the permission columns to the SQL. If
            // the two differ, the number of placeholders and the number of bound values no longer
            // agree, and every later value shifts to the wrong column.
            if (iOpe != 2) {
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeSubAdmin()));                     // システム管理者権限
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeGroupManager()));                 // 組織管理者権限
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeAttackLock()));                   // 攻撃者ロック
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeDateLock()));                     // 利用期間
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeShowInfo()));                     // 管理者：他方IPメールアドレス表示
                stmtP.setString(i_cnt++, String.valueOf(o_user.getPrivilegeSubAudit()));                     // 監査者権限
            }
            stmtP.setString(i_cnt++, o_user.getUserID());                                               // UserID
            // This binds the old group ID, which the WHERE clause uses to find the row. It is not
            // the new group ID.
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

            // The blood type, birthday and start date come from instance fields, not from o_user.
            // Those fields must already be set for this user before the method is called, or
            // values left over from an earlier user are written.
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
            // Slot 11 is the new group, while slot 13 is the old group used to find the row.
            // Swapping them would match no row.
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

            // The slot numbers are fixed and must follow the column order of the SET list above.
            // Adding or removing a column means renumbering every later slot, including the two
            // WHERE slots at 24 and 25.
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
            // The update time is taken when the statement is built, not when it is run.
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

        StringBuilder sqlBuilder = new StringBuilder();
        // ATTACK_COUNT is reset to 0 in the SQL text itself rather than through a bind value.
        sqlBuilder.append("update alias SET IMAGE=?, SETUP_DATE=?, VALID_TERM=?, ATTACK_COUNT=0, ");
        sqlBuilder.append("IMAGE_FLAG=?, PW_CHANGE=?, UPDATE_DATE=?, UPDATE_ID=? ");
        // This statement matches on LOGIN_ID rather than USER_ID, and compares delete_flag with
        // the number 1 instead of the string '1'.
        sqlBuilder.append("where LOGIN_ID = ? and GROUP_ID = ? and delete_flag != 1");

       try {

            // One timestamp is used for SETUP_DATE, for UPDATE_DATE and as the base of the
            // validity term. This keeps all three values consistent with each other.
            long lSetupDate = System.currentTimeMillis();

            // The validity term must be computed before slot 3 is bound, because it sets the
            // validTerm value read there.
            super.generateValidTerm(lSetupDate); // 有効期限算出

            // デフォルトパスワードを指定している場合も、パスワード生成
            generatePassword(); // パスワード生成

            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setString(1, strDefault_password);
            stmtP.setTimestamp(2, new Timestamp(lSetupDate));
            stmtP.setTimestamp(3, new Timestamp(validTerm));
            // A default-password type of "3" leaves IMAGE_FLAG at "0", the initial state. Any
            // other type marks the password as already generated ("1").
            if (strDefPwType.equals("3")){  // デフォルトパスワード
                stmtP.setString(4, "0");                                    // 初期状態
            }
            else {                                                          // ランダムパスワード／ユーザパスワード指定
                stmtP.setString(4, "1");                                    // パスワード生成済み
            }
            stmtP.setString(5, pw_change);                                  // パスワード変更フラグ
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

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update history set DELETE_FLAG='1', UPDATE_DATE=?, UPDATE_ID=? ");
        // Only history rows whose OLD_PASSWORD equals the current strDefault_password are
        // soft-deleted, by setting DELETE_FLAG to '1'. Other past passwords for the user are kept.
        sqlBuilder.append("where OLD_PASSWORD = ? and LOGIN_ID = ? and GROUP_ID = ? and delete_flag != 1");

        try {
            stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
            stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmtP.setString(2, loginUser.getLoginID());
            // This value is whatever the last password generation left in the field, so the order
            // in which the statements are built matters.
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

        // Unlike the other tables, sso_info is not filtered on DELETE_FLAG, so rows flagged as
        // deleted also get their group ID moved.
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

        // Password history is keyed by login ID, which is passed in separately, rather than by
        // o_user's user ID.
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

        // The new and old group IDs come from the Alias entity rather than from the user. The
        // statement has no DELETE_FLAG filter.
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

        // As with sso_info, there is no DELETE_FLAG condition here, so every matching row gets the
        // new group.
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

        // Users with neither permission never need a template, so the database is not queried for
        // them.
        return false;
    }

    /**
     *  追加／更新したユーザがテンプレート追加対象か否か判定する
     * @param o_user ユーザ情報
     * @return 追加の必要であればtrue、必要でなければfalseを戻す
     * @throws CommonException DBトランザクションエラー
     */
    protected boolean checkNecessityTemplateDate(jp.co.caldabex.nanako.admin.model.User o_user) throws CommonException {

        // Returns true only when the user has no live row in template. Deleted rows do not count
        // as existing.
        try {
            int iExistCount;
            String strTemplateCntQuery
                    = "select count(USER_ID) as CNT from template where DELETE_FLAG!='1' and USER_ID=?";

            stmtP = connNanakoDB.prepareStatement(strTemplateCntQuery);
            stmtP.setString(1, o_user.getUserID());

            logger.debug("stmtP.Query > " + stmtP.toString());

            ResultSet rs = stmtP.executeQuery();
            // A COUNT query always returns exactly one row, so moving to the first row is enough
            // even when the user has no templates. In that case the count is 0.
            rs.first();
            iExistCount = rs.getInt("CNT");
            // stmtP is closed here, after the count has been read, and before returning true or
            // false.
            stmtP.close();

            if (iExistCount != 0) {                             // 既にテンプレートに存在する場合は追加の必要がない為、追加判定はfalse

                return false;

            } else {                                            // テンプレートに存在しない場合は追加の必要がある為、追加判定はtrue

                return true;
            }
        } catch (SQLException sqlex) {

            // Any database error during the count is reported as SYS019, the same code the
            // statement builders use.
            throw new CommonException("SYS019");

        }
    }
}
