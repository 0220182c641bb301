/*
 * Saves the automatic log-archive schedule for two log kinds and pushes it to up to two
 * authentication servers. update first checks every model's validation errors. It then backs up
 * the settings file on each configured server, updates the log_archive rows, rewrites the local
 * properties file and copies it out, and registers cron jobs, committing the main database only
 * when none of these throws. The FQDN fields set at the start of update decide which per-server
 * commands the private helpers look up and run, so those helpers depend on update having set them.
 * A failed per-server command does not stop the run; it adds a message naming the server from
 * nameList, which callers read afterwards through getErrorMessage.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public class AutoLogArchive extends CommonAccessor {

    /**
     * Status codes that replace the constructor's default logStatus before writeLog records it:
     * input validation failure, properties file read or write failure, remote backup failure, and
     * general failure (missing settings, cron setup, database).
     */
    private static final String LOG_STATUS_INPUT_ERROR = "OE0401";
    private static final String LOG_STATUS_OUTPUT_FILE_ERROR = "OE0402";
    private static final String LOG_STATUS_BACKUP_FILE_ERROR = "OE0403";
    private static final String LOG_STATUS_ERROR = "OE0405";

    /**
     * Property keys filled from model_array[0] in updatePropertie; the O_ keys below take the same
     * seven fields from model_array[1].
     */
    private static final String A_KEY_ARCHIVE_FLAG = "A_archiveFlag";
    private static final String A_KEY_CYCLE = "A_archiveCycle";
    private static final String A_KEY_CYCLE_WDAY = "A_cycleWday";
    private static final String A_KEY_CYCLE_DAY = "A_cycleDay";
    private static final String A_KEY_CYCLE_TIME = "A_cycleTime";
    private static final String A_KEY_CYCLE_PMONTH = "A_periodMonth";
    private static final String A_KEY_CYCLE_PYEAR = "A_periodYear";

    private static final String O_KEY_ARCHIVE_FLAG = "O_archiveFlag";
    private static final String O_KEY_CYCLE = "O_archiveCycle";
    private static final String O_KEY_CYCLE_WDAY = "O_cycleWday";
    private static final String O_KEY_CYCLE_DAY = "O_cycleDay";
    private static final String O_KEY_CYCLE_TIME = "O_cycleTime";
    private static final String O_KEY_CYCLE_PMONTH = "O_periodMonth";
    private static final String O_KEY_CYCLE_PYEAR = "O_periodYear";

    /**
     * Set from AUTH1_FQDN and AUTH2_FQDN at the start of update; an empty value makes every helper
     * skip that server's commands, and both empty stops the update.
     */
    private String auth1_fqdn = "";
    private String auth2_fqdn = "";
    /**
     * Display names of the two servers, index 0 from AUTH1_SVR and index 1 from AUTH2_SVR, used
     * only to build failure messages.
     */
    private List nameList;


    /**
     * Per-server failure messages; stays null until the first failure and is never cleared, so a
     * second update on the same instance keeps earlier messages.
     */
    private ArrayList aryErrMsg = null;

    /**
     * コンストラクタ。
     *
     * @exception CommonException 環境変数取得に失敗した場合。
     */
    public AutoLogArchive(String registedLoginID, int iGroupId, String clientIP, String infoOrigin)
        throws CommonException {
        super("AutoLogArchive", registedLoginID, iGroupId, clientIP, infoOrigin);
        
        // Must run before any helper can fail, since every failure message indexes nameList at 0
        // or 1.
        initAuthHostName();

        // Default action and status for the operation log; helpers overwrite logStatus with one of
        // the error codes above when they fail.
        this.logAction = "OA3102";
        this.logStatus = "OS0303";
    }


    /**
     * Get an AutoLogArchive Object
     *
     * @param LogFlag the kind of log for log archive
     * @see jp.co.caldabex.nanako.admin.model.AutoLogArchive
     * @return jp.co.caldabex.nanako.admin.model.AutoLogArchive Object
     */
    public static jp.co.caldabex.nanako.admin.model.AutoLogArchive get(String LogFlag) throws Exception {

        // Reading is delegated to the bean class of the same simple name; LogFlag selects which
        // log kind's settings come back.
        jp.co.caldabex.nanako.admin.bean.AutoLogArchive bLogArchive = new jp.co.caldabex.nanako.admin.bean.AutoLogArchive();
        jp.co.caldabex.nanako.admin.model.AutoLogArchive mLogArchive = bLogArchive.get(LogFlag);

        return mLogArchive;
    }

    /**
     * Update automatic setup for archive log information
     * @param model_array the Information for log archive
     * @exception ValidationException
     * @see   jp.co.caldabex.nanako.admin.model.AutoLogArchive
     */
    public void update(jp.co.caldabex.nanako.admin.model.AutoLogArchive[] model_array) throws ValidationException {

        //入力エラー判定
        for(int i=0;i<model_array.length;i++) {
            // Every model is checked before anything changes, so one invalid entry leaves the
            // database, files and cron untouched; with two models where only the second has one
            // error, the loop reaches i=1, records OE0401 and throws.
            ValidationException vException = model_array[i].getErrList();
            //入力エラーがある場合
            if (vException.getErrorSize() > 0) {
                logStatus = LOG_STATUS_INPUT_ERROR;
                // This path lies outside the try below, so the log is written and committed here;
                // the finally block does not cover it.
                writeLog();
                autoCommitLogDB4Success();

                throw vException;
            }
        }

        try {

            //get authentication server information
            auth1_fqdn = Utilities.getUserProperty("AUTH1_FQDN");
            auth2_fqdn = Utilities.getUserProperty("AUTH2_FQDN");
            logger.debug("auth1_fqdn="+auth1_fqdn);
            logger.debug("auth2_fqdn="+auth2_fqdn);

            // With neither FQDN configured there is no server to push to, so SYS048 is thrown
            // before any backup, database or file change.
            if (isNullOrEmpty(auth1_fqdn) && isNullOrEmpty(auth2_fqdn)){
                logger.error("AUTH1_FQDN and AUTH2_FQDN are null!!");
                throw new CommonException("SYS048");
            }

            //プロパティのバックアップ処理
            backupProperties();

            //log_archiveテーブル更新処理
            updateDB(model_array);

            //プロパティ更新処理
            updatePropertie(model_array);

            //cron更新処理
            registCrontab();

            //nanakoＤＢとの間の処理を終わる
            autoCommitNanakoDB4Success();

        } catch (CommonException e) {

            //nanakoＤＢとの間の処理を戻す
            rollbackNanakoDB4Failed();

            // Helpers set logStatus before throwing, so the finally block logs the specific
            // failure while the caller gets only the error code in a ValidationException.
            // Exceptions other than CommonException skip this rollback but still reach the finally
            // block.
            throw new ValidationException(e.getErrorCode());
        } finally {

            //ログＤＢとの間の処理を終わる
            writeLog();
            // The log database is committed on success and on failure alike, independent of the
            // main database's rollback.
            autoCommitLogDB4Success();
        }
    }

    /** プロパティファイルを各認証サーバー上でバックアップ。*/
    private void backupProperties() throws CommonException {

        String strFileName = null;

        File file = null;
        try {

            // createNewFile only makes an empty file when none exists, so the later load in
            // updatePropertie finds a file even on a first run.
            strFileName = Utilities.getUserProperty("AutoLogArchiveProperties");
            file = new File(strFileName);

            if (file.createNewFile()) {
                logger.info("create new file: "+strFileName);
            }
        } catch (CommonException e) {
           e.printStackTrace();
           logger.error("load key error: AutoLogArchiveProperties");

           // A missing key or an unusable path both end as SYS048 with the general status, before
           // any remote command runs.
           logStatus = LOG_STATUS_ERROR;
           throw new CommonException("SYS048");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("load key error: AutoLogArchiveProperties");

            logStatus = LOG_STATUS_ERROR;
            throw new CommonException("SYS048");
        }


        CommandManager commandManager = CommandManager.getInstance();

        try {

            String autoLogArchivePropertiesBackup_auth1="";
            String autoLogArchivePropertiesBackup_auth2="";


            // A server's backup command is looked up only when that server's FQDN is set;
            // otherwise its variable stays empty and the server is skipped.
            if (! isNullOrEmpty(auth1_fqdn)){
                autoLogArchivePropertiesBackup_auth1 = Utilities.getUserProperty("AutoLogArchivePropertiesBackup_auth1.command");
                logger.debug("autoLogArchivePropertiesBackup_auth1="+autoLogArchivePropertiesBackup_auth1);
            }

            if (! isNullOrEmpty(auth2_fqdn)){
                autoLogArchivePropertiesBackup_auth2 = Utilities.getUserProperty("AutoLogArchivePropertiesBackup_auth2.command");
                logger.debug("autoLogArchivePropertiesBackup_auth2="+autoLogArchivePropertiesBackup_auth2);
            }


            // This SYS048 is caught by the outer catch below, so it is logged with the
            // backup-failure status rather than the general one.
            if (isNullOrEmpty(autoLogArchivePropertiesBackup_auth1) && isNullOrEmpty(autoLogArchivePropertiesBackup_auth2)){
                logger.error("AutoLogArchivePropertiesBackup_auth1.command and AutoLogArchivePropertiesBackup_auth2.command are null!!");
                throw new CommonException("SYS048");
            }


            if (! isNullOrEmpty(autoLogArchivePropertiesBackup_auth1)){
                //Auth1プロパティのバックアップ
                try{
                    // The looked-up command string only decides whether to run; doExecute receives
                    // the setting name without the .command suffix.
                    commandManager.doExecute("AutoLogArchivePropertiesBackup_auth1");
                } catch (CommonException comex) {
                    // A failed backup on one server is recorded and the run goes on, so update can
                    // still commit; this message is then the caller's only sign of it.
                    setErrorMessage(nameList.get(0)+"への設定ファイルの更新（バックアップ）に失敗しました。");
                }
            }

            if (! isNullOrEmpty(autoLogArchivePropertiesBackup_auth2)){
                //Auth2プロパティのバックアップ
                try{
                    commandManager.doExecute("AutoLogArchivePropertiesBackup_auth2");
                } catch (CommonException comex) {
                    setErrorMessage(nameList.get(1)+"への設定ファイルの更新（バックアップ）に失敗しました。");
                }
            }

        } catch (CommonException e) {
            e.printStackTrace();
            logger.error("auto log archive properties backup error.");

            logStatus = LOG_STATUS_BACKUP_FILE_ERROR;
            // Rethrown unchanged, so update wraps the original error code.
            throw e;
        }
    }

    /** cron における自動処理を登録。*/
    private void registCrontab() throws CommonException {
        logger.info("registCrontab():START");

        String autoLogArchiveRegistCrontab="";

        String autoLogArchiveRegistCrontab_auth1="";
        String autoLogArchiveRegistCrontab_auth2="";

        try {

            // The common cron command must be set even though only the per-server commands are
            // executed below; an empty value means SYS048.
            String strCommandName = Utilities.getUserProperty("AutoLogArchiveRegistCrontab.command");
            logger.debug("AutoLogArchiveRegistCrontab.command : " + strCommandName);
            if (isNullOrEmpty(strCommandName)){
                throw new CommonException("SYS048");
            }

            //cron登録コマンドの取得
            autoLogArchiveRegistCrontab = Utilities.getUserProperty("AutoLogArchiveRegistCrontab.command");

            if (isNullOrEmpty(autoLogArchiveRegistCrontab)){
                logger.error("AutoLogArchiveRegistCrontab.command is null!!");
                throw new CommonException("SYS048");
            }


            if (! isNullOrEmpty(auth1_fqdn)){
                autoLogArchiveRegistCrontab_auth1 = Utilities.getUserProperty("AutoLogArchiveRegistCrontab_auth1.command");
                logger.debug("autoLogArchiveRegistCrontab_auth1="+autoLogArchiveRegistCrontab_auth1);
            }

            if (! isNullOrEmpty(auth2_fqdn)){
                autoLogArchiveRegistCrontab_auth2 = Utilities.getUserProperty("AutoLogArchiveRegistCrontab_auth2.command");
                logger.debug("autoLogArchiveRegistCrontab_auth2="+autoLogArchiveRegistCrontab_auth2);
            }

            // Same rule as the backup step: at least one configured server needs a cron command,
            // otherwise SYS048.
            if (isNullOrEmpty(autoLogArchiveRegistCrontab_auth1) && isNullOrEmpty(autoLogArchiveRegistCrontab_auth2)){
                logger.error("AutoLogArchiveRegistCrontab_auth1.command and AutoLogArchiveRegistCrontab_auth2.command are null!!");
                throw new CommonException("SYS048");
            }


            CommandManager commandManager = CommandManager.getInstance();

            if (! isNullOrEmpty(autoLogArchiveRegistCrontab_auth1)){
                try{
                    commandManager.doExecute("AutoLogArchiveRegistCrontab_auth1");
                    logger.debug("----- Register crontab finish for auth1-----");
                } catch (CommonException comex) {
                    // Per-server cron failures are collected rather than thrown, as in
                    // backupProperties.
                    setErrorMessage(nameList.get(0)+"へのcron設定の更新に失敗しました。");
                }
            }//if

            if (! isNullOrEmpty(autoLogArchiveRegistCrontab_auth2)){
                try{
                    commandManager.doExecute("AutoLogArchiveRegistCrontab_auth2");
                    logger.debug("----- Register crontab finish for auth2-----");
                } catch (CommonException comex) {
                    setErrorMessage(nameList.get(1)+"へのcron設定の更新に失敗しました。");
                }
            }//if

        } catch (CommonException e) {
            e.printStackTrace();
            logger.error("crontab regist error.");

            // Unlike backupProperties, setup failures here are logged with the general error
            // status.
            logStatus = LOG_STATUS_ERROR;
            throw e;
        }





        logger.info("registCrontab():END");

        return;
    }

    /** 自動処理設定を記録するファイルへ保存*/
    private void updatePropertie(jp.co.caldabex.nanako.admin.model.AutoLogArchive[] model_array) throws CommonException {

        String strFileName = null;

        File file = null;

        // The existing file is loaded first so any keys other than the fourteen set below survive
        // the rewrite.
        Properties props = new Properties();

        try {
            CommandManager commandManager = CommandManager.getInstance();

            strFileName = Utilities.getUserProperty("AutoLogArchiveProperties");
            file = new File(strFileName);

            FileInputStream fis = new FileInputStream(file);
            props.load(fis);
            fis.close();

            // model_array needs at least two entries: index 0 fills the A_ keys and index 1 the O_
            // keys, and further entries are not written here though updateDB writes them. Numeric
            // fields are stored as text, so a cycle time of 3 becomes "3".
            props.setProperty(A_KEY_ARCHIVE_FLAG, model_array[0].getArchive_flag());
            props.setProperty(A_KEY_CYCLE, String.valueOf(model_array[0].getArchive_cycle()));
            props.setProperty(A_KEY_CYCLE_DAY, String.valueOf(model_array[0].getCycle_day()));
            props.setProperty(A_KEY_CYCLE_WDAY, String.valueOf(model_array[0].getCycle_wday()));
            props.setProperty(A_KEY_CYCLE_TIME, String.valueOf(model_array[0].getCycle_time()));
            props.setProperty(A_KEY_CYCLE_PMONTH, String.valueOf(model_array[0].getPeriod_month()));
            props.setProperty(A_KEY_CYCLE_PYEAR, String.valueOf(model_array[0].getPeriod_year()));

            props.setProperty(O_KEY_ARCHIVE_FLAG, model_array[1].getArchive_flag());
            props.setProperty(O_KEY_CYCLE, String.valueOf(model_array[1].getArchive_cycle()));
            props.setProperty(O_KEY_CYCLE_DAY, String.valueOf(model_array[1].getCycle_day()));
            props.setProperty(O_KEY_CYCLE_WDAY, String.valueOf(model_array[1].getCycle_wday()));
            props.setProperty(O_KEY_CYCLE_TIME, String.valueOf(model_array[1].getCycle_time()));
            props.setProperty(O_KEY_CYCLE_PMONTH, String.valueOf(model_array[1].getPeriod_month()));
            props.setProperty(O_KEY_CYCLE_PYEAR, String.valueOf(model_array[1].getPeriod_year()));

            //Propertiesをファイルへ保存
            FileOutputStream fos = new FileOutputStream(file);
            // store rewrites the whole file with this comment and a timestamp header; the copies
            // to the servers are sent only after it is closed.
            props.store(fos, "log archive automatic setup properties.");
            fos.close();


            String autoLogArchivePropertiesScp_auth1="";
            String autoLogArchivePropertiesScp_auth2="";


            if (! isNullOrEmpty(auth1_fqdn)){
                autoLogArchivePropertiesScp_auth1 = Utilities.getUserProperty("AutoLogArchivePropertiesScp_auth1.command");
                logger.debug("autoLogArchivePropertiesScp_auth1="+autoLogArchivePropertiesScp_auth1);
            }

            if (! isNullOrEmpty(auth2_fqdn)){
                autoLogArchivePropertiesScp_auth2 = Utilities.getUserProperty("AutoLogArchivePropertiesScp_auth2.command");
                logger.debug("autoLogArchivePropertiesScp_auth2="+autoLogArchivePropertiesScp_auth2);
            }

            // This SYS048 is not caught by the handlers below, which take only file errors, so
            // logStatus keeps whatever value it had.
            if (isNullOrEmpty(autoLogArchivePropertiesScp_auth1) && isNullOrEmpty(autoLogArchivePropertiesScp_auth2)){
                logger.error("AutoLogArchivePropertiesScp_auth1.command and AutoLogArchivePropertiesScp_auth2.command are null!!");
                throw new CommonException("SYS048");
            }


            if (! isNullOrEmpty(autoLogArchivePropertiesScp_auth1)){
                //Auth1へ設定ファイルの転送
                try{
                    commandManager.doExecute("AutoLogArchivePropertiesScp_auth1");
                } catch (CommonException comex) {
                    // As in the other steps, a failed copy is recorded and the other server is
                    // still tried.
                    setErrorMessage(nameList.get(0)+"への設定ファイルの更新に失敗しました。");
                }
            }

            if (! isNullOrEmpty(autoLogArchivePropertiesScp_auth2)){
                //Auth2へ設定ファイルの転送
                try{
                    commandManager.doExecute("AutoLogArchivePropertiesScp_auth2");
                } catch (CommonException comex) {
                    setErrorMessage(nameList.get(1)+"への設定ファイルの更新に失敗しました。");
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.error("Propertie " + e.getMessage());

            // A missing or unwritable file maps to SYS023 with the output-file status; no copy has
            // been sent yet at that point.
            logStatus = LOG_STATUS_OUTPUT_FILE_ERROR;
            throw new CommonException("SYS023");
        } catch (IOException e) {
            e.printStackTrace();

            logger.error("Propertie " + e.getMessage());

            logStatus = LOG_STATUS_OUTPUT_FILE_ERROR;
            throw new CommonException("SYS023");
        }
    }

    /** Log Archiveに必要な基本データを登録*/
    private void updateDB(jp.co.caldabex.nanako.admin.model.AutoLogArchive[] model_array) throws CommonException {
        try {
            StringBuffer sbUpdate = new StringBuffer();

            // Each row is addressed by ARCHIVE_LOG, so each model updates the settings of its own
            // log kind.
            sbUpdate.append("update log_archive set ARCHIVE_FLAG=?," +
                    "ARCHIVE_CYCLE=?," +
                    "CYCLE_WDAY=?," +
                    "CYCLE_DAY=?," +
                    "CYCLE_TIME=?," +
                    "PERIOD_MONTH=?," +
                    "PERIOD_YEAR=? where ARCHIVE_LOG=?");
            for(int i = 0; i < model_array.length; i++) {
                 stmtP = connNanakoDB.prepareStatement(sbUpdate.toString());
                 //ログアーカイブ自動化フラグ
                 stmtP.setString(1, model_array[i].getArchive_flag());
                 //ログアーカイブ実行周期
                 stmtP.setInt(2, model_array[i].getArchive_cycle());
                 //ログアーカイブ実行時の「曜日」
                 stmtP.setInt(3, model_array[i].getCycle_wday());
                 //ログアーカイブ実行時の「日」
                 stmtP.setInt(4, model_array[i].getCycle_day());
                 //ログアーカイブ実行時の「時」
                 stmtP.setInt(5, model_array[i].getCycle_time());
                 //ログ保存期間の「月」
                 stmtP.setInt(6, model_array[i].getPeriod_month());
                 //ログ保存期間の「年」
                 stmtP.setInt(7, model_array[i].getPeriod_year());
                 //ログの種類を表すフラグ
                 stmtP.setString(8, model_array[i].getArchive_log());
                 logger.debug("stmtP.Query > " + stmtP.toString());

                 // A count of zero, when no row matches the model's ARCHIVE_LOG, is only logged
                 // and does not fail the update.
                 NumOfUpdated = stmtP.executeUpdate();
                 logger.debug("NumOfUpdated > " + NumOfUpdated);
            }

            //statementを閉める
            stmtP.close();

            return;
        } catch (SQLException sqlex) {
            // Any SQL failure becomes RDB025, after which update rolls back the main database,
            // including rows this loop already changed.
            logStatus = LOG_STATUS_ERROR;

            logger.error("Failed to update log_archive!! : " + sqlex.getMessage());
            sqlex.printStackTrace();

            throw new CommonException("RDB025");
        }
    }

    /** 認証サーバー名をリスト化*/
    private void initAuthHostName() throws CommonException{
        // The order of these keys fixes which name index 0 and index 1 of nameList hold.
        String[] authSvrNames = { "AUTH1_SVR", "AUTH2_SVR"};

        nameList = new ArrayList();
        nameList.add(Utilities.getUserProperty(authSvrNames[0]));
        nameList.add(Utilities.getUserProperty(authSvrNames[1]));
    }

    /** エラーメッセージをリストに追加*/
    private void setErrorMessage (String errmsg){
        // Created on first use, so no list exists until a per-server command fails.
        if (aryErrMsg == null) {
            aryErrMsg = new ArrayList();
        }
        aryErrMsg.add(errmsg);
    }

    /** リストからエラーメッセージを取出す */
    public ArrayList getErrorMessage(){
        // Returns the live list, or null when no per-server command has failed on this instance.
        return aryErrMsg;
    }

}
