package jp.co.caldabex.nanako.admin.accessor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.UserPlural;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public class User extends CommonAccessor {

    private String[] strColors={ "#adbdd1", "#ffff20",  "#F16D71" };

    static ResourceBundle rbUsr = ResourceBundle.getBundle( "user", Utilities.getAdminLocale() );

    // 複数処理更新(Start)  -------------------------------------------------------------------------   
    public HashMap pluralUpdate(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser, UserPlural mUserPlural) throws ValidationException {
        logger.info("accessor.User.pluralUpdate():START!");

        ValidationException validex = new ValidationException();
        HashMap  retMap = new HashMap();

        String strAspMode= "";
        if ( "ON".equals(ServerLicense.isSerialCodeASPMode() ) ) {
           strAspMode= "R";
        }

        jp.co.caldabex.nanako.admin.bean.Group group= null;
        ReportLog reportLog = new ReportLog();
        // 更新処理 
        if(mUserPlural.getDelUsers() == 0) {
            logAction = "OA0104";
            logStatus = "OS0302";

            try {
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
                    mUser.setPrivilegeGroupManager(0);
                }
                logger.debug( "mUserPlural.strSW_Group="+mUserPlural.strSW_Group );
                logger.debug( "mUser.getGroupID()="+mUser.getGroupID() );
                logger.debug( "mUserPlural.getGroupID()="+mUserPlural.getGroupID() );
                logger.debug( "mUser.getUserID()="+mUser.getUserID() );
                if( mUserPlural.strSW_Group.equals("1") && ServerLicense.isAPE() ){
                    group = new jp.co.caldabex.nanako.admin.bean.Group( Integer.toString( mUserPlural.getGroupID()), "dmy");
                    group.first();
                    // The group ID is an int, so putting it straight into the query string cannot
                    // inject text.
                    String strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG!='1') and (GROUP_ID = '"+mUserPlural.getGroupID()+"')";        
                    jp.co.caldabex.nanako.admin.bean.User user = new jp.co.caldabex.nanako.admin.bean.User( strQuery );
                    user.first();
                    int max_user = user.getInt("CNT");
                    // A MAX_USER of 0 means no limit. Members already in the target group are
                    // counted in CNT, so the limit only blocks users coming from another group.
                    // Example: MAX_USER 10 and CNT 10 rejects a move in, but not a user already in
                    // that group.
                    if( 0 !=  group.getInt("MAX_USER") && max_user >= group.getInt("MAX_USER") && mUser.getGroupID() != mUserPlural.getGroupID()) { 
                        validex.setErrorList("USR102R");
                    }               
                    //変更後グループIDの既存IDチェック
                    if (mUserPlural.getGroupID() != mUser.getGroupID()) {
                        jp.co.caldabex.nanako.admin.bean.User user2 = new jp.co.caldabex.nanako.admin.bean.User( mUser.getUserID(), Utils.makeWhereString( mUserPlural.getGroupID() ), "dummy" );
                        logger.debug( "user2.size()="+user2.size() );
                        if (user2.size() > 0) {
                            validex.setErrorList("USR044");
                        }
                        jp.co.caldabex.nanako.admin.bean.Alias alias = new jp.co.caldabex.nanako.admin.bean.Alias( mUser.getUserID(), Utils.makeWhereString( mUser.getGroupID() ), "dummy" );
                        alias.beforeFirst();
                        // Each alias of the user is checked against the target group. A login ID
                        // already used there adds ALS044 once for each clashing alias.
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
                // Every permission, capacity and duplicate check runs before this throw, so all
                // errors are gathered and reported together and no table is written while any
                // check fails. This throw sits outside the catch blocks below, so the caller gets
                // the gathered list directly.
                if (validex.getErrorSize()>0) {
                    throw validex;
                }

                // 共通属性の取得用
                super.setPeculiarInfo(mUser.getBirthday(),mUser.getBlood(),mUser.getMail(),
                                                String.valueOf(mUser.getInvalidFlag()),mUser.getInputDate());
                
                // The peculiar info above is taken from mUser before this conversion, so it holds
                // the user's values as they were before the plural change.
                mUser = mUserPlural.changeUserModelConvert(mUser);

                // The password policy is read for the converted group, so a user moved to another
                // group gets the new group's policy. doDefPwCheck later depends on strDefPwType
                // set here.
                doPasswordPolicy( mUser );

                logger.debug("usermaster update!! start");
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

                // Template, virtual group, SSO, history and Windows account rows are rewritten
                // only when the group really changed. The old group ID is the key used to find the
                // old rows.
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
                    
                    // Windows account rows are moved only outside APE mode. Each alias gets both
                    // the new and the old group ID before its query is built.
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
                createLockInfoUpdateQuery( loginUser, mUser );
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("lock_info update!! end");
            
                // 有効フラグが無効から有効に変わった場合
                if( mUserPlural.strSW_Invalid.equals("1") && mUserPlural.getInvalidFlag()==0 && strInvalid_flag.equals("1") ) {
                    strInvalid_flag = "0";
                    
                    // A default password type of "1" needs a birthday. Without one this throws
                    // USR008, which rolls back every update made above.
                    doDefPwCheck();

                    List aliasList = mUser.getAlias();
                    String aliasLoginID="";
                    Alias mAlias;         
                    for( int i=0; i<aliasList.size(); i++ ) {
                        mAlias = (Alias)aliasList.get(i);
                        aliasLoginID=mAlias.getLoginID();
                        logger.debug("doAliasReset!!! start");
                        doAliasReset( loginUser, aliasLoginID, mUser.getOldGroupID(), mUser.getGroupID(), "1" );
                        logger.debug("doAliasReset!!! end");
                        try {
                            // When mail sending fails with blnTransErr set, the error becomes
                            // SNM101 and keeps its cause. Otherwise the exception's own code is
                            // used. Either way the whole transaction is rolled back by the outer
                            // catch.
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
            
                // A password reset is done for every alias with reset type "2", while the
                // re-enable path above uses "1". Both may run in one call.
                if( mUserPlural.strSW_Reset.equals("1") ) {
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
                createAliasUpdateQuery( loginUser, mUser );
                NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated > " + NumOfUpdated);
                stmtP.close();
                logger.debug("Alias update!! end");

                // One commit covers every table update in this block. Any exception before it goes
                // to a catch that rolls back and records an error code instead of rethrowing.
                autoCommitNanakoDB4Success();
                logOther = (mUser.getUserID() + Utils.getRealm( Integer.toString( mUser.getGroupID() ) ) );

            }catch (CommonException comex){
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
                // The log DB is committed in finally, so the operation log is kept on both success
                // and failure.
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
                if(blnAddTransErr){
                    msgBuilder.append( "<br>"+(new ValidationException("SNM102")).getErrorMessage() );
                }   
            }else {
                validex.beforeFirst();
                while (validex.next()) {
                    logger.debug( "validex.getErrorCode()="+validex.getErrorCode() );
                    // When there are several errors, SYS019 is left out of the report so a
                    // specific code is shown. The last code that is kept wins, because setErrCode
                    // overwrites.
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
            reportLog.setGourpID( mUser.getOldGroupID() );
            retMap.put("IMPORT_LOG", reportLog);
            // In manual commit mode this marks that the transaction was handled, for the caller to
            // act on.
            if(!autoCommitFlag){
                tracsactionStatus = true;
            }
        }
        // 以上、更新処理 
        else {
            // 削除処理
            try{
                // The delete path reports through the same log structure, but puts no SUCCESS_USER
                // or ERROR_USER entry in the map.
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
        // Only password type "1" needs a birthday. A null type passes without a check.
        if( strDefPwType != null && strDefPwType.equals("1")) {
            if( ParameterCheck.isNullOrEmpty(strBirthday)) {
                throw new CommonException("USR008");
            }
        }
    }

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

        logAction  = "OA0311";
        logStatus  = "OS0303";

        ValidationException validex = new ValidationException();
        try {
            // SQL文の実行
            logger.debug("lock_info update!! start");
            createCancelAllAttackLockUserQuery( mLoginUserEntity );
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("lock_info update!! end");

            // コミット
            autoCommitNanakoDB4Success();
            logOther=rbUsr.getString( "lb.allRelease" );

        }catch (CommonException comex){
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

        logAction  = "OA0311";
        logStatus  = "OS0303";

        ValidationException validex = new ValidationException();

        try {

            // ユーザがDB上に存在するかを調べる
            jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB,mUser.getUserID(),Utils.makeWhereString(mUser.getGroupID()),"dummy");
            // The target user must exist in the given group. Otherwise USR201 is raised and caught
            // below with status OE0401.
            if (bUser.size() == 0){

                throw new ValidationException("USR201");

            }else{
                // ユーザが窃盗ロックされているかをチェック
                String strAttack_Lock = "";
                String sql = "";
                sql = "select ATTACK_LOCK from lock_info where (USER_ID = '"
                    +Utilities.SQLEscape(mUser.getUserID()) + "') "
                    +"and (GROUP_ID = "+ mUser.getGroupID()+")"
                    +" and delete_flag != '1'";
                
                bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, sql);
                bUser.first();
                strAttack_Lock = bUser.getString("ATTACK_LOCK");
                // Releasing a user who is not theft-locked is an error, ALC011. A missing
                // lock_info row is not handled separately here.
                if (! strAttack_Lock.equals("1") ){
                    validex.setErrorList("ALC011");
                    throw validex;
                }                

                // ユーザの種別をチェック
                if( mLoginUserEntity.getKind() == 1 ){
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

                // Login users in group 100 or above are limited to their own group. Lower group
                // IDs may release users in any group.
                if ( mLoginUserEntity.getGroupID() >= 100 ){
                    if( mLoginUserEntity.getGroupID() != mUser.getGroupID() ){
                        validex.setErrorList("ALC012");
                        throw validex;        
                    }
                }

            }

            // SQL文の実行
            logger.debug("lock_info update!! start");
            createCancelAttackLockUserQuery( mUser );
            NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
            logger.debug("lock_info update!! end");

            // コミット
            autoCommitNanakoDB4Success();
            // In APE mode the log lists every alias as login ID plus realm, separated by spaces.
            // Otherwise only the user's login ID is logged.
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
