/*
 * Saves the automatic attack-lock release settings and pushes them to the AUTH1 and AUTH2 servers.
 * update checks the model and writes the settings to setup_info. It then backs up, rewrites and
 * copies a local properties file through external commands and registers cron entries, committing
 * the database only after those steps return. Host names loaded in the constructor and FQDNs read
 * during update sit in fields shared by the private helpers, and a server with an empty FQDN is
 * skipped by every command step. Per-server command failures do not abort the update; they are
 * collected for getErrorMessage.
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
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 *
 * 二段階認証システムナナコ　アタックロック解除機能アクセサークラス
 *
 */
public class AttackLockAutoCancell extends CommonAccessor {

	/*** Log Status ***/
	// ステータス：エラー
	private static final String LOG_STATUS_ERROR = "OE0405";

	/** ステータス：ERROR（入力エラー） */
	private static final String LOG_STATUS_INPUT_ERROR = "OE0401";
	/** ステータス：ERROR（出力ファイルエラー） */
	private static final String LOG_STATUS_OUTPUT_FILE_ERROR = "OE0402";

	/**
	 * Set by update before any helper runs; a null or empty value makes every later step skip that
	 * server's commands.
	 */
	private String auth1_fqdn  = "";
	private String auth2_fqdn  = "";

	// コマンドマネージャー
	private CommandManager commandManager;

	// AUTH1とAUTH2のホスト名リスト
	private List nameList;
	// AUTHサーバーへの処理が失敗した時のエラーメッセージ
	private ArrayList aryErrMsg = null;


	/**
	 * コンストラクタ
	 */
	public AttackLockAutoCancell(String registedLoginID, int iGroupId, String clientIP, String infoOrigin)
		throws CommonException {
		super("AttackLockAutoCancell", registedLoginID, iGroupId, clientIP, infoOrigin);

		// AUTH1、AUTH2のホスト名を設定プロパティから取得
		initAuthHostName();

		// Default action and status codes for the log entry; a failing step overwrites logStatus
		// with an error code before writeLog runs.
		logAction = "OA3201";
		logStatus = "OS0303";
	}

	/**
	 * AttackLockAutoCancel 設定変更処理
	 */
	public void update(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell mdlALAC) throws ValidationException {

		// The model is checked before any write, and the commit runs only after the file and cron
		// steps return, so an exception thrown by any of them rolls back the setup_info change.
		try {
			mdlALAC.chkConsistency();

			//トランザクション開始
			updateDB(mdlALAC);
			auth1_fqdn = Utilities.getUserProperty("AUTH1_FQDN" );
			auth2_fqdn = Utilities.getUserProperty("AUTH2_FQDN" );
			logger.debug("auth1_fqdn=" + auth1_fqdn );
			logger.debug("auth2_fqdn=" + auth2_fqdn );

			// Both FQDNs being empty is only logged: the local properties file is still rewritten,
			// but no server command runs.
			if( isNullOrEmpty( auth1_fqdn ) && isNullOrEmpty( auth2_fqdn ) ) {
				logger.error( "AUTH1_FQDN and AUTH2_FQDN are null!!" );
			}
			// Must be assigned before updateProperties and ragistCron, which both call doExecute
			// on this field.
			commandManager = CommandManager.getInstance();
			updateProperties(mdlALAC);
			ragistCron();

			//正常にすべての処理が正常処理された場合にcommit
			autoCommitNanakoDB4Success();
		}catch(ValidationException e){
			//エラーがあった場合にrollback
			rollbackNanakoDB4Failed();
			// A ValidationException is rethrown as is, after the rollback, with the input-error
			// status.
			logStatus = LOG_STATUS_INPUT_ERROR;
			throw e;
		}catch(CommonException e) {
			//エラーがあった場合にrollback
			rollbackNanakoDB4Failed();
			// Every CommonException from the helpers ends here, so the logged status becomes
			// LOG_STATUS_ERROR even when a helper had set the output-file status; only the error
			// code is carried into the new ValidationException.
			logStatus = LOG_STATUS_ERROR;
			throw new ValidationException(e.getErrorCode());
		}finally{
			// Runs on success and failure alike, so one log entry is written and the log database
			// committed separately from the commit or rollback of the settings database.
			writeLog();
			autoCommitLogDB4Success();
		}
	}

	/**
	 * cronに登録する
	 * @throws CommonException
	 */
	private void ragistCron () throws CommonException {
		logger.info("registCrontab():START");
		try {
			String attacklock_auto_cancell_regist_cron = "";
			String attacklock_auto_cancell_regist_cron_auth1 = "";
			String attacklock_auto_cancell_regist_cron_auth2 = "";
			// This general command is only read and logged; just the per-server commands below are
			// executed.
			attacklock_auto_cancell_regist_cron  = Utilities.getUserProperty( "attacklock_auto_cancell_regist_cron.command" );
			logger.debug( "attacklock_auto_cancell_regist_cron=" + attacklock_auto_cancell_regist_cron );
			if( !isNullOrEmpty( auth1_fqdn ) ) {
				attacklock_auto_cancell_regist_cron_auth1 = Utilities
						.getUserProperty("attacklock_auto_cancell_regist_cron_auth1.command");
				logger.debug( "attacklock_auto_cancell_regist_cron_auth1=" + attacklock_auto_cancell_regist_cron_auth1);
			}
			if( !isNullOrEmpty( auth2_fqdn ) ) {
				attacklock_auto_cancell_regist_cron_auth2 = Utilities
						.getUserProperty("attacklock_auto_cancell_regist_cron_auth2.command");
				logger.debug( "attacklock_auto_cancell_regist_cron_auth2=" + attacklock_auto_cancell_regist_cron_auth2);
			}

			// The property value only decides whether to run; doExecute receives the key name. On
			// failure the message uses the AUTH1 name from nameList index 0, and the AUTH2 step
			// still runs.
			if( !isNullOrEmpty( attacklock_auto_cancell_regist_cron_auth1 ) ) {
				try{
					commandManager.doExecute("attacklock_auto_cancell_regist_cron_auth1");
				} catch (CommonException comex) {

					setErrorMessage( nameList.get(0) + "へのcron設定ファイルの更新（バックアップ）に失敗しました。");
				}
			}
			// Same pattern for AUTH2, whose name is at nameList index 1.
			if( !isNullOrEmpty( attacklock_auto_cancell_regist_cron_auth2 ) ) {
				try{
					commandManager.doExecute("attacklock_auto_cancell_regist_cron_auth2");
				} catch (CommonException comex) {

					setErrorMessage( nameList.get(1) + "へのcron設定ファイルの更新（バックアップ）に失敗しました。");
				}
			}


		} catch (CommonException e) {
			// Reached when a property lookup throws; per-server execution failures are caught
			// above and never get here.
			e.printStackTrace();
			logger.error("crontab regist error.");
			logStatus = LOG_STATUS_ERROR;
			throw e;
		}
		logger.info("registCrontab():END");
	}
	/**
	 * setup_info のアタックロック解除情報を更新
	 */
	private void updateDB( jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell mdlALAC ) throws CommonException {
		try{
			// The statement has no WHERE clause, so it applies to every row of setup_info.
			StringBuffer sbUpdate = new StringBuffer();
			//設定情報のアタックロック解除情報を更新
			sbUpdate.append("update setup_info set ");
			sbUpdate.append("ATTACKLOCK_AUTO_CANCELL=?,");
			sbUpdate.append("ATTACKLOCK_AUTO_CANCELL_UNIT=?,");
			sbUpdate.append("ATTACKLOCK_AUTO_CANCELL_INTERVAL=?,");
			sbUpdate.append("ATTACKLOCK_AUTO_CANCELL_PW_RESET=?");
			stmtP = connNanakoDB.prepareStatement(sbUpdate.toString());
			// Flags are stored as the strings "1" and "0"; for example, release enabled with
			// password reset off sets parameter 1 to "1" and parameter 4 to "0".
			stmtP.setString(1, mdlALAC.isAttacklockAutoCancell()?"1":"0");
			stmtP.setString(2, mdlALAC.getUnit());
			stmtP.setInt(3, mdlALAC.getInterval());
			stmtP.setString(4, mdlALAC.isPwReset()?"1":"0");
			logger.debug("stmtP.Query > " + stmtP.toString());
			// The row count is only logged; zero updated rows is not treated as an error.
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
		}catch(SQLException sqlex){
			logStatus = LOG_STATUS_ERROR;
			logger.error( "Failed to update AttackLockAutoCancell!! : "+ sqlex.getMessage() );
			sqlex.printStackTrace();
			// SQL failures become error code RDB025, which update turns into a
			// ValidationException.
			throw new CommonException( "RDB025" );
		}

	}

	/**
	 * アタックロック自動解除設定ファイルを更新
	 */
	private void updateProperties(jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell mdlALAC ) throws CommonException {

		try {

			// AUTH1、AUTH2サーバーのバックアップ設定ファイル作成処理実行
			String attacklock_auto_cancel_properties_backup_auth1 = "";
			String attacklock_auto_cancel_properties_backup_auth2 = "";
			// Backups of each server's file run before the local file is rewritten, and a failure
			// is recorded without stopping the rewrite.
			if( !isNullOrEmpty( auth1_fqdn ) ) {
				attacklock_auto_cancel_properties_backup_auth1  = Utilities.getUserProperty(
													"attacklock_auto_cancel_properties_backup_auth1.command" );
				logger.debug( "attacklock_auto_cancel_properties_backup_auth1=" + attacklock_auto_cancel_properties_backup_auth1);
			}
			if( !isNullOrEmpty( auth2_fqdn ) ) {
				attacklock_auto_cancel_properties_backup_auth2  = Utilities.getUserProperty(
														"attacklock_auto_cancel_properties_backup_auth2.command" );
				logger.debug( "attacklock_auto_cancel_properties_backup_auth2=" + attacklock_auto_cancel_properties_backup_auth2);
			}
			// Missing backup commands for both servers are only logged; processing continues.
			if( isNullOrEmpty( attacklock_auto_cancel_properties_backup_auth1 ) &&
			    isNullOrEmpty( attacklock_auto_cancel_properties_backup_auth2 )   ) {
				logger.error( "attacklock_auto_cancel_properties_backup_auth1.command and "+
				              "attacklock_auto_cancel_properties_backup_auth2.command are null!!");
			}
			if( !isNullOrEmpty( attacklock_auto_cancel_properties_backup_auth1 ) ) {
				try{
					commandManager.doExecute("attacklock_auto_cancel_properties_backup_auth1");
				} catch (CommonException comex) {

					setErrorMessage( nameList.get(0) + "への設定ファイルの更新（バックアップ）に失敗しました。");
				}
			}
			if( !isNullOrEmpty( attacklock_auto_cancel_properties_backup_auth2 ) ) {
				try{
					commandManager.doExecute("attacklock_auto_cancel_properties_backup_auth2");
				} catch (CommonException comex) {

					setErrorMessage( nameList.get(1) + "への設定ファイルの更新（バックアップ）に失敗しました。");
				}
			}

			// アタックロック自動解除設定ファイルの更新処理実行
			String strFileName = Utilities.getUserProperty("attacklock_auto_cancell_properties");
			// createNewFile returns false when the file exists, so an existing file is kept and
			// loaded, and a new one loads as an empty Properties.
			File file = new File(strFileName);
			if( file.createNewFile() ){
				logger.info("create new properties file: " + strFileName);
			}
			FileInputStream fis = new FileInputStream(file);

			//設定ファイルのCRON時刻設定を更新
			Properties props = new Properties();
			props.load(fis);
			fis.close();
			fis = null;
			// The loaded properties, as changed by setCronTimes, are then stored back over the
			// whole file.
			mdlALAC.setCronTimes(props);
			FileOutputStream fos = new FileOutputStream(file);
			props.store(fos, "Attacklock auto cancell properties.");
			fos.close();
			fos = null;

			// AUTH1、AUTH2サーバーの設定ファイル同期処理実行
			String attacklock_auto_cancel_properties_scp_auth1 = "";
			String attacklock_auto_cancel_properties_scp_auth2 = "";
			// The copy to the servers runs only after the local file has been stored, so they
			// receive the updated content.
			if( !isNullOrEmpty( auth1_fqdn ) ) {
				attacklock_auto_cancel_properties_scp_auth1  = Utilities.getUserProperty(
						"attacklock_auto_cancel_properties_scp_auth1.command" );
				logger.debug( "attacklock_auto_cancel_properties_scp_auth1=" + attacklock_auto_cancel_properties_scp_auth1);
			}
			if( !isNullOrEmpty( auth2_fqdn ) ) {
				attacklock_auto_cancel_properties_scp_auth2  = Utilities.getUserProperty(
						"attacklock_auto_cancel_properties_scp_auth2.command" );
				logger.debug( "attacklock_auto_cancel_properties_scp_auth2=" + attacklock_auto_cancel_properties_scp_auth2);
			}
			if( isNullOrEmpty( attacklock_auto_cancel_properties_scp_auth1 ) &&
				isNullOrEmpty( attacklock_auto_cancel_properties_scp_auth2 )   ) {
				logger.error( "attacklock_auto_cancel_properties_scp_auth1.command and "+
							  "attacklock_auto_cancel_properties_scp_auth2.command are null!!");
			}

			// A failed copy to one server is recorded and the other server is still tried.
			if( !isNullOrEmpty( attacklock_auto_cancel_properties_scp_auth1 ) ) {
				try{
					commandManager.doExecute("attacklock_auto_cancel_properties_scp_auth1");
				} catch (CommonException comex) {

					setErrorMessage( nameList.get(0) + "への設定ファイルの更新に失敗しました。");
				}
			}
			if( !isNullOrEmpty( attacklock_auto_cancel_properties_scp_auth2 ) ) {
				try{
					commandManager.doExecute("attacklock_auto_cancel_properties_scp_auth2");
				} catch (CommonException comex) {

					setErrorMessage( nameList.get(1) + "への設定ファイルの更新に失敗しました。");
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.error( "Propertie " + e.getMessage());
			logStatus = LOG_STATUS_OUTPUT_FILE_ERROR;
			throw new CommonException( "SYS023" );
		} catch (CommonException e) {
			// Comes from a property lookup such as the file name, since per-server command
			// failures are caught inside.
			logStatus = LOG_STATUS_OUTPUT_FILE_ERROR;
			logger.error("get file name error.");
			throw e;
		} catch (IOException e) {
			logStatus = LOG_STATUS_OUTPUT_FILE_ERROR;
			logger.error("Attacklock auto cancell properties I/O error.");
			e.printStackTrace();
			throw new CommonException("SYS023");
		}

	}

	/**
	 * 現在のアタックロック自動解除設定を取得する
	 * @return AttackLockAutoCancell データ列
	 */
	public static jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell get()
		throws Exception{
		// Delegates to the bean class of the same name; it reads no instance state, so it can be
		// called without constructing this accessor.
		return jp.co.caldabex.nanako.admin.bean.AttackLockAutoCancell.get();
	}


	/**
	 * AUTH1とAUTH2の設定からホスト名を取得する。
	 */
	private void initAuthHostName() throws CommonException{
		// Index 0 holds the AUTH1 name and index 1 the AUTH2 name; the error messages in every
		// command step depend on this order.
		String [] authSvrNames = new String[]{"AUTH1_SVR", "AUTH2_SVR"};
		nameList = new ArrayList();
		nameList.add(Utilities.getUserProperty(authSvrNames[0]));
		nameList.add(Utilities.getUserProperty(authSvrNames[1]));

	}

	/**
	 * AUTHサーバーへの処理で失敗があったときのエラーメッセージ追加処理
	 * @param errmsg 失敗時の原因
	 *
	 */
	private void setErrorMessage (String errmsg) {
		// The list is created on the first failure only.
		if( aryErrMsg == null ) {
			aryErrMsg = new ArrayList();
		}
		aryErrMsg.add(errmsg);
	}

	/**
	 * AUTHサーバーへの処理で失敗したときのエラーメッセージ一覧を返す
	 */
	public ArrayList getErrorMessage(){
		// Returns null when no server step has failed; messages accumulate across update calls on
		// the same instance because the list is never cleared.
		return aryErrMsg;
	}
}
