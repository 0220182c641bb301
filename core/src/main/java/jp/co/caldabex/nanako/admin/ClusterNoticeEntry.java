/*
 * Handles the submit of the fault notice settings form. It reads the request fields and collects
 * every validation error into one ValidationException. Only when no error was found does it update
 * the notice_info row with NOTICE_ID 3. Before committing, it writes two properties files into the
 * dataFilesDir directory, runs a conversion command, and runs per-server backup, copy and
 * cron-registration commands through CommandManager. Backup and copy failures are not thrown; they
 * are logged and gathered in aryErrMsg, which the result JSP receives.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * ＜機能概要＞<br>
 * １．障害通知設定情報の更新<br>
 * ２．AUTHサーバの障害通知設定ファイルの作成<br>
 * 　　AUTHサーバのcron更新<br>
 * <br>
 */
public class ClusterNoticeEntry extends CommonController {
	private static Logger logger
		= Logger.getLogger(ClusterNoticeEntry.class.getName());
	/** ログ用のアクション */
	private String strForLogAction = "OA3401";
	/**
	 * Shared mutable status code, overwritten just before each LogManager.writeOperationLog call
	 * so that the entry carries the outcome being logged.
	 */
	private String strForLogStatus = "";
	/** リソースバンドル */
	ResourceBundle rbCsg = ResourceBundle.getBundle("clusterSetting"
			,Utilities.getAdminLocale());
	/** エラーメッセージの配列 */
	private ArrayList aryErrMsg = null;

	/**
	 * コンストラクタ
	 */
	public ClusterNoticeEntry() throws Exception {
		super("ClusterNoticeEntry");
	}

	/**
	 * 障害通知設定情報の更新 ＜概要＞<br>
	 * １．障害通知設定情報の更新<br>
	 * ２．AUTHサーバの障害通知設定ファイルの作成<br>
	 * 　　AUTHサーバのcron更新<br>
	 * @param params
	 * @param req
	 * @param res
	 * @param config
	 * @throws ServletException
	 * @throws IOException
	 * @throws SQLException
	 * @throws CommonException
	 * @throws Exception
	 */
	public void processRequest(
			Hashtable params
			, HttpServletRequest req
			, HttpServletResponse res
			, ServletConfig config)
			throws ServletException
				, IOException
				, SQLException
				, CommonException
				, Exception {

		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :"+"Start!");

		// パラメータを取得
		HttpSession session = req.getSession(false);
		// The session is fetched without creating one, and the LOGIN attribute is used for every
		// operation log entry below, so both must already exist.
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		String strOperation = (String)urlParameters.get("OPERATION");
		// メール通知のお知らせ(有効/無効）
		String mailFlag = (String)urlParameters.get("MAIL_FLAG");
		// An unchecked checkbox sends nothing, so a missing or empty flag is stored as "0" (off).
		if(this.isNullOrEmpty(mailFlag)){
			mailFlag = "0";
		}
		// 件名
		String mailSubject = (String)urlParameters.get("MAIL_SUBJECT");
		// 周期(1=時間指定、2=曜日指定、3=月日指定)
		String mailCycle = (String)urlParameters.get("MAIL_CYCLE");
		// 時刻0-23時で指定
		String aryCycleTime[] = new String[24];
		// Reads the hour checkboxes HOUR0 to HOUR23; only the value "1" counts as selected, both
		// in validation and when building the stored hour list.
		for(int i = 0;i<24;i++){
			aryCycleTime[i] = (String)urlParameters.get("HOUR" + String.valueOf(i));
		}
		// 曜日0-6
		String cycleWday = (String)urlParameters.get("CYCLE_WDAY");
		// 時刻0-23時
		String wdayTime = (String)urlParameters.get("WDAY_TIME");
		// 日付1-31
		String cycleDay = (String)urlParameters.get("CYCLE_DAY");
		// 時刻0-23時
		String dayTime = (String)urlParameters.get("DAY_TIME");
		// 自動お知らせ送信フラグ(有効/無効）
		String alertFlag = (String)urlParameters.get("ALERT_FLAG");
		if(this.isNullOrEmpty(alertFlag)){
			alertFlag = "0";
		}
		// 送信間隔
		String alertRhythm = (String)urlParameters.get("ALERT_RHYTHM");
		// A missing interval defaults to "1", which later leaves alertFlag at "1".
		if(this.isNullOrEmpty(alertRhythm)){
			alertRhythm = "1";
		}
		// 件名（自動お知らせ）
		String alertSubject = (String)urlParameters.get("ALERT_SUBJECT");
		// お知らせ送信時間
		String alertTime = (String)urlParameters.get("ALERT_TIME");
		// メール送信先アドレス
		String mailAddress = (String)urlParameters.get("MAIL_ADDRESS");

		// チェック処理
		ValidationException validex = new ValidationException();
		// ① 送信頻度 or 送信時間のチェック処理
		if(mailCycle == null){
			// A cycle value other than null, "1", "2" or "3" adds no error here and leaves
			// strCycle_time null further down.
			validex.setErrorList("NTC001");
		}else if(mailCycle.equals("1")){
			// 時刻0-23時で指定して、全部チェックを外した場合、エラーとする
			boolean flag= true;
			for(int j = 0; j < 24;j++){
				// Any one checkbox with value "1" clears the flag; with none selected, NTC002 is
				// raised, which also guarantees the hour list built later is not empty.
				if (aryCycleTime[j] != null && aryCycleTime[j].equals("1")) {
					flag= false;
				}
			}
			if (flag) {
				validex.setErrorList("NTC002");
			}
		}else if(mailCycle.equals("2")){
			// 曜日指定の場合エラーチェック
			if (!this.checkSize(cycleWday, 0, 6)){
				validex.setErrorList("NTC003");
			}
			if (!this.checkSize(wdayTime, 0, 23)){
				validex.setErrorList("NTC004");
			}
		}else if(mailCycle.equals("3")){
			// 月日指定の場合エラーチェック
			if (!this.checkSize(cycleDay, 1, 31)){
				validex.setErrorList("NTC005");
			}
			if (!this.checkSize(dayTime, 0, 23)){
				validex.setErrorList("NTC006");
			}
		}
		// ② 自動送信時間のチェック処理
		if (alertFlag != null && alertFlag.equals("1")) {
			// メール通知のお知らせ（自動送信）
			if (this.isNullOrEmpty(alertTime)) {
				// 送信頻度を指定していない
				validex.setErrorList("NTC007");
			} else {
				// Values outside 1 to 99 raise NTC017; an empty value was already caught as NTC007
				// above.
				if (!this.checkSize(alertTime, 1, 99)) {
					// 送信間隔が1～99の範囲外
					validex.setErrorList("NTC017");
				}
			}
		}
		// ③ 件名のチェック処理
		if(this.isNullOrEmpty(mailSubject)) {
			validex.setErrorList("NTC103");
		}
		// ④ 自動送信 件名のチェック処理
		if(this.isNullOrEmpty(alertSubject)) {
			validex.setErrorList("NTC104");
		}
		// ⑤ メール送信先アドレスのチェック処理
		if(this.isNullOrEmpty(mailAddress)) {
			validex.setErrorList("NTC009");
		}else {
			// Runs only when an address was entered, so an empty field yields NTC009 alone and
			// never NTC019 as well.
			if(!this.checkMail(mailAddress)) {
				validex.setErrorList("NTC019");
			}
		}
		// "\r\n" is replaced first so that one CRLF becomes one separator: "a@x\r\nb@y" gives
		// "a@x;b@y", not "a@x;;b@y".
		mailAddress = Utilities.substitute(mailAddress,"\r\n",";");
		mailAddress = Utilities.substitute(mailAddress,"\r",";");
		mailAddress = Utilities.substitute(mailAddress,"\n",";");
		// 自動送信が有効の場合、送信間隔に応じてalertフラグを設定する
		if(alertFlag.equals("1")) {
			if(alertRhythm.equals("1")) {
				alertFlag = "1";
			}else if(alertRhythm.equals("2")) {
				alertFlag = "2";
			}
		}

		// エラーがない場合、更新処理を行う
		StringBuffer sbPrepareQuery = new StringBuffer();
		// Everything below needs an error-free request; otherwise the else branch logs OE0401 and
		// throws the collected errors, so no row or file is touched.
		if (validex.getErrorSize() == 0) {

			// Holds the value for CYCLE_TIME: the hour list for cycle 1, or the single hour for
			// cycles 2 and 3, while weekday and day go into their own columns.
			String strCycle_time = null;
			if (mailCycle.equals("1")) {
				// 時刻0-23時で指定の場合
				StringBuffer sbCycle_time = new StringBuffer();
				for (int j = 0; j < 24; j++) {
					if (aryCycleTime[j] != null && aryCycleTime[j].equals("1")) {
						sbCycle_time.append(String.valueOf(j));
						sbCycle_time.append(",");
					}
				}
				// Drops the trailing comma; with hours 0, 9 and 18 checked the buffer holds
				// "0,9,18," and becomes "0,9,18". Validation ensures at least one hour, so the
				// buffer is never empty here.
				sbCycle_time.deleteCharAt(sbCycle_time.length() - 1);
				strCycle_time = sbCycle_time.toString();
			} else if (mailCycle.equals("2")) {
				// 曜日指定の場合を指定
				strCycle_time = wdayTime;
			} else if (mailCycle.equals("3")) {
				// 月日指定の場合を指定
				strCycle_time = dayTime;
			}

			try {

				this.createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");

			} catch (CommonException comex) {

				// If the connection cannot be opened, it is closed and the error rethrown before
				// any update, file write or command runs.
				logger.error(req.getRemoteAddr() + "," 
						+ comex.getMessage());

				// コネクションをクローズ
				this.closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");

				throw comex;
			}

			try {

				//　通知設定の更新
				sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
				sbPrepareQuery.append("update notice_info set");
				sbPrepareQuery.append(" " + "MAIL_ADDRESS" + "=?");
				sbPrepareQuery.append("," + "MAIL_FLAG" + "=?");
				sbPrepareQuery.append("," + "MAIL_SUBJECT" + "=?");
				sbPrepareQuery.append("," + "MAIL_CYCLE" + "=?");				
				sbPrepareQuery.append("," + "CYCLE_WDAY" + "=?");
				sbPrepareQuery.append("," + "CYCLE_DAY" + "=?");
				sbPrepareQuery.append("," + "CYCLE_TIME" + "=?");
				sbPrepareQuery.append("," + "ALERT_FLAG" + "=?");
				sbPrepareQuery.append("," + "ALERT_SUBJECT" + "=?");
				sbPrepareQuery.append("," + "ALERT_TIME" + "=?");
				// Always the row with ID 3, the same row ClusterNoticeInput loads to fill the
				// form.
				sbPrepareQuery.append(" WHERE NOTICE_ID=3");

				PreparedStatement stmtP
					= connection.prepareStatement(sbPrepareQuery.toString());
				stmtP.setString(1, mailAddress);
				stmtP.setString(2, mailFlag);
				stmtP.setString(3, mailSubject);
				// These parseInt calls need numeric text in every non-empty field; empty fields are
				// stored as null. A NumberFormatException falls to the generic catch,
				// which rolls back and reports SYS019.
				stmtP.setInt(4, Integer.parseInt(mailCycle));				
				if (this.isNullOrEmpty(cycleWday)) {
					stmtP.setNull(5, Types.INTEGER);
				} else {
					stmtP.setInt(5, Integer.parseInt(cycleWday));
				}
				if (this.isNullOrEmpty(cycleDay)) {
					stmtP.setNull(6, Types.INTEGER);
				} else {
					stmtP.setInt(6, Integer.parseInt(cycleDay));
				}
				// Cycle 1 stores a comma list such as "0,9,18"; cycles 2 and 3 store one hour such
				// as "7".
				stmtP.setString(7, strCycle_time);
				stmtP.setString(8, alertFlag);
				stmtP.setString(9, alertSubject);
				if (this.isNullOrEmpty(alertTime)) {
					stmtP.setNull(10, Types.INTEGER);
				} else {
					stmtP.setInt(10, Integer.parseInt(alertTime));
				}

				logger.debug("stmtP------" + stmtP.toString());

				// The row count is only logged, so an update that matches no row still continues
				// to the file steps and commits.
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);

				stmtP.close();
				
				// ファイル名取得
				String strFileName = null;
				String strNFileName = null;
				String strComvert = null;
				// Both file names come from user properties; the conversion step is addressed by a
				// fixed command name instead.
				strFileName = Utilities.getUserProperty("ClusterSurveilFileName");
				strNFileName = Utilities.getUserProperty("notice_cluster_propFileName");
				strComvert = "notice_cluster_prop_convert";
				
				// AUTHサーバの障害通知設定ファイルを作成
				doCreatePropertiesFile(strFileName,req,login
						,mailFlag,mailCycle,strCycle_time,cycleWday,cycleDay
						,alertFlag,alertTime);
				
				// AUTHサーバのメール設定ファイルを作成
				doCreatePropertiesFileNotice(strNFileName,req,login
						,mailSubject,alertSubject,mailAddress
						,mailFlag,alertFlag);
				
				// 設定項目のファイル作成
				doPropConvert(req,login,strComvert);
				
				// AUTHサーバのcron・設定ファイルのバックアップ処理
				doBackup(req,login);
				
				// AUTHサーバへの転送とcronの更新処理
				doForward(req,login);
				
				// Committed only after the file writes and commands return; an exception thrown
				// from any of them lands in a catch below and rolls back the row update.
				// Per-server command failures in doBackup and doForward are caught inside those
				// methods, so they do not prevent this commit.
				connection.commit();

			} catch (SQLException ex) {

				logger.error(req.getRemoteAddr() + "," 
						+ ex.getMessage() + "," 
						+ ex.getSQLState()
				);
				ex.printStackTrace();

				// ロールバック
				connection.rollback();
				// Database errors reach the caller as RDB025; CommonExceptions pass through
				// unchanged, and any other exception becomes SYS019.
				throw new CommonException("RDB025");

			} catch (CommonException ex) {

				logger.error(req.getRemoteAddr() + "," 
						+ ex.getMessage()
				);
				// ロールバック
				connection.rollback();
				ex.printStackTrace();

				throw ex;

			} catch (Exception e) {

				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				// ロールバック
				connection.rollback();
				throw new CommonException("SYS019");

			} finally {

				// コネクションをクローズ
				// ＤＢ切断
				this.closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");

			}

			// リクエスト設定
			req.setAttribute("OPERATION", strOperation);
			// Per-server failure messages collected during backup and transfer; the result page is
			// shown even when some commands failed.
			req.setAttribute("ARY_ERRMSG", aryErrMsg);
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.CLUSTER_NOTICE_ENTRY"))
					.forward(req, res);

			logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

			// ログ処理「障害通知設定変更完了」
			strForLogStatus = "OS0303";
			// Written after the forward to the JSP, using the success status OS0303.
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					""
					);

		} else {

			// 障害通知設定の入力画面へ戻る
			strForLogStatus = "OE0401";
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					""
					);

			// Carries every error code added above, so the input screen can report them together.
			throw validex;

		}

	}

	/**
	 * AUTHサーバの障害通知設定ファイルを作成
	 * @param strFileName
	 * @param req
	 * @param login
	 * @param strMail_flag
	 * @param strMail_cycle
	 * @param strCycle_time
	 * @param strCycle_wday
	 * @param strCycle_day
	 * @param strAlert_flag
	 * @param strAlert_time
	 * @throws CommonException
	 * @throws Exception
	 */
	private void doCreatePropertiesFile(
			String strFileName
			, HttpServletRequest req
			, LoginUser login
			, String strMail_flag, String strMail_cycle
			, String strCycle_time, String strCycle_wday, String strCycle_day
			, String strAlert_flag, String strAlert_time
			)throws CommonException, Exception {

		String strFilePath = null;
		Properties clusterPro = new Properties();

		try {

			strFilePath = Utilities.getUserProperty("dataFilesDir");
			File filePath = new File(strFilePath);

			// The stream is opened before any property is set, so a bad directory or file name
			// fails here and is reported as SYS023.
			FileOutputStream fos = new FileOutputStream(new File(filePath, strFileName));

			// Properties rejects null values, so a null argument ends in the generic catch below,
			// which logs OE0402 and rethrows SYS023; processRequest then rolls back.
			clusterPro.setProperty("MAIL_FLAG", strMail_flag);
			clusterPro.setProperty("MAIL_CYCLE", strMail_cycle);
			clusterPro.setProperty("CYCLE_TIME", strCycle_time);
			clusterPro.setProperty("CYCLE_WDAY", strCycle_wday);
			clusterPro.setProperty("CYCLE_DAY", strCycle_day);
			clusterPro.setProperty("ALERT_FLAG", strAlert_flag);
			clusterPro.setProperty("ALERT_TIME", strAlert_time);

			clusterPro.store(fos, null);

			fos.close();

		} catch (CommonException comex) {

			logger.error(req.getRemoteAddr() + "," + comex.getMessage());
			throw comex;

		} catch (Exception ex) {

			ex.printStackTrace();

			// ログ処理「設定ファイル作成失敗」
			strForLogStatus = "OE0402";
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strFilePath + strFileName
			);
			throw new CommonException("SYS023", ex);

		}

	}
	
	/**
	 * AUTHサーバのメール設定ファイルを作成
	 * @param strFileName
	 * @param req
	 * @param login
	 * @param strMailSubject
	 * @param strAlertSubject
	 * @param strMailAddress
	 * @param strMailFlag
	 * @param strAlertFlag
	 * @throws CommonException
	 * @throws Exception
	 */
	private void doCreatePropertiesFileNotice(
			String strFileName
			, HttpServletRequest req
			, LoginUser login
			, String strMailSubject, String strAlertSubject
			, String strMailAddress, String strMailFlag
			, String strAlertFlag
			)throws CommonException, Exception {

		String strFilePath = null;
		Properties clusterPro = new Properties();

		try {

			strFilePath = Utilities.getUserProperty("dataFilesDir");
			File filePath = new File(strFilePath);

			FileOutputStream fos = new FileOutputStream(new File(filePath, strFileName));

			clusterPro.setProperty("notice_title", strMailSubject);
			clusterPro.setProperty("alert_title", strAlertSubject);
			clusterPro.setProperty("mail_address", strMailAddress);
			// notice is "true" only for mail flag "1"; alert is "true" for either remapped flag
			// value "1" or "2", and "false" otherwise, including "0".
			if (strMailFlag != null && strMailFlag.equals("1")) {
				clusterPro.setProperty("notice", "true");
			} else {
				clusterPro.setProperty("notice", "false");
			}
			if (strAlertFlag != null && (strAlertFlag.equals("1") || strAlertFlag.equals("2"))) {
				clusterPro.setProperty("alert", "true");
			} else {
				clusterPro.setProperty("alert", "false");
			}
			// When a server name property is missing, the literal text "null" is written for that
			// key instead of omitting it.
			if (Utilities.getUserProperty("AUTH1_SVR") != null) {
				clusterPro.setProperty("AUTH1", Utilities.getUserProperty("AUTH1_SVR"));
			} else {
				clusterPro.setProperty("AUTH1", "null");
			}
			if (Utilities.getUserProperty("AUTH2_SVR") != null) {
				clusterPro.setProperty("AUTH2", Utilities.getUserProperty("AUTH2_SVR"));
			} else {
				clusterPro.setProperty("AUTH2", "null");
			}

			clusterPro.store(fos, null);

			fos.close();

		} catch (CommonException comex) {

			logger.error(req.getRemoteAddr() + "," + comex.getMessage());
			throw comex;

		} catch (Exception ex) {

			ex.printStackTrace();

			// ログ処理「設定ファイル作成失敗」
			strForLogStatus = "OE0402";
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strFilePath + strFileName
			);
			throw new CommonException("SYS023", ex);

		}

	}
	
	/**
	 * 設定項目のファイル作成を行う
	 * @param req
	 * @param login
	 * @param strCommand
	 * @throws CommonException
	 * @throws Exception
	 */
	private void doPropConvert(
			HttpServletRequest req
			, LoginUser login
			, String strCommand
			) throws CommonException, Exception {

		// Runs a single named command. A CommonException is logged as OE0402 and rethrown, so a
		// failed conversion makes processRequest roll back; other exceptions pass up without this
		// log entry.
		CommandManager commandManager = CommandManager.getInstance();

		try {

			// コマンド呼出し
			String strRet = commandManager.doExecute(strCommand);
			logger.debug(strCommand + ":--->" + strRet);

		} catch (CommonException comex) {

			// ログ処理「設定ファイル作成失敗」
			strForLogStatus = "OE0402";
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strCommand
			);
			throw comex;

		}

	}
	
	/**
	 * AUTHサーバのcron・設定ファイルのバックアップ処理
	 * @param req
	 * @param login
	 * @throws CommonException
	 * @throws Exception
	 */
	private void doBackup(
			HttpServletRequest req
			, LoginUser login
			) throws CommonException, Exception {

		String strCommand = null;
		String strRet = null;
		CommandManager commandManager = CommandManager.getInstance();
		String[] authSvrNames = new String[]{"AUTH1_SVR","AUTH2_SVR"};	
		String[] authCronBackCmd  = new String[] {
			"cluster_surveil_bak_auth1",
			"cluster_surveil_bak_auth2"
		};		
		String[] authPropBackCmd  = new String[] {
			"notice_cluster_prop_bak_auth1",
			"notice_cluster_prop_bak_auth2"
		};
		// Each list keeps only entries whose property is set, so index i of one list lines up with
		// index i of another only when the same servers have every command configured.
		List authNameList = new ArrayList();
		List cronBakList = new ArrayList();
		List propBakList = new ArrayList();
		
		// 登録されるサーバ名を取得
		for (int i =0;i<2;i++) {
			if(Utilities.getUserProperty(authSvrNames[i]) != null) {
				authNameList.add(Utilities.getUserProperty(authSvrNames[i]));
			}
			if(Utilities.getUserProperty(authCronBackCmd[i] + ".command") != null) {
				cronBakList.add(authCronBackCmd[i]);
			}
			if(Utilities.getUserProperty(authPropBackCmd[i] + ".command") != null) {
				propBakList.add(authPropBackCmd[i]);
			}
		}
		
		// Once per auth server of the site (AUTH1_SVR, AUTH2_SVR); a server without these commands
		// configured makes get(i) throw past these catches.
		for (int i = 0; i < authNameList.size(); i++) {
			
			try {

				// 実行するため、配列からコマンド名を取得
				strCommand = (String) cronBakList.get(i);

				// コマンド呼出し
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {

				// 操作ログ出力
				strForLogStatus = "OE0403";
				LogManager.writeOperationLog(
						2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand
						);
				// The failure is recorded and the loop continues, so the next command and server
				// still run. For example, a failed cron backup on the second server adds that
				// server's name followed by the em.failCronFileBackup text.
				this.setErrorMessage(authNameList.get(i) + rbCsg.getString("em.failCronFileBackup"));

			}
			
			try {

				// 実行するため、配列からコマンド名を取得
				strCommand = (String) propBakList.get(i);

				// コマンド呼出し
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {

				// 操作ログ出力
				strForLogStatus = "OE0403";
				LogManager.writeOperationLog(
						2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand
				);

				// A failed file backup is recorded the same way and does not stop later servers or
				// doForward.
				this.setErrorMessage(authNameList.get(i) + rbCsg.getString("em.failFileBackup"));

			}
		}

	}

	/**
	 * AUTHサーバへの転送＆cron登録処理
	 * @param req
	 * @param login
	 * @throws CommonException
	 * @throws Exception
	 */
	private void doForward(
			HttpServletRequest req
			, LoginUser login
			) throws CommonException, Exception {

		String strCommand = null;
		String strRet = null;
		CommandManager commandManager = CommandManager.getInstance();
		String[] authSvrNames = new String[]{"AUTH1_SVR","AUTH2_SVR"};
		String[] authCronScpCmd  = new String[] {
			"cluster_surveil_scp_auth1",
			"cluster_surveil_scp_auth2"
		};
		String[] authPropScpCmd  = new String[] {
			"notice_cluster_prop_cp_auth1",
			"notice_cluster_prop_cp_auth2"
		};		
		String[] authCronRegCmd  = new String[] {
			"cluster_surveil_regist_auth1",
			"cluster_surveil_regist_auth2"
		};
		List authNameList = new ArrayList();
		List cronScpList = new ArrayList();
		List propScpList = new ArrayList();
		List cronRegList = new ArrayList();
		// 登録されるサーバ名を取得
		for (int i =0;i<2;i++) {
			if(Utilities.getUserProperty(authSvrNames[i]) != null) {
				authNameList.add(Utilities.getUserProperty(authSvrNames[i]));
			}
			// The copy and registration commands for a server are added together whenever the copy
			// command is configured; the registration command's own property is not checked.
			if(Utilities.getUserProperty(authCronScpCmd[i] + ".command") != null) {
				cronScpList.add(authCronScpCmd[i]);
				cronRegList.add(authCronRegCmd[i]);
			}
			if(Utilities.getUserProperty(authPropScpCmd[i] + ".command") != null) {
				propScpList.add(authPropScpCmd[i]);
			}
		}
		
		// The same, once per auth server of the site.
		for (int i = 0; i < authNameList.size(); i++) {
			
			// The three steps per server, cron copy, properties copy and cron registration, run in
			// separate try blocks. Registration therefore still runs after a failed copy, and each
			// failure adds its own OE0404 log entry and message.
			try {

				// 実行するため、配列からコマンド名を取得
				strCommand = (String) cronScpList.get(i);

				// コマンド呼出し
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {

				// 操作ログ出力
				strForLogStatus = "OE0404";
				LogManager.writeOperationLog(
						2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand
						);

				this.setErrorMessage(authNameList.get(i) + rbCsg.getString("em.failCronFileUpdate"));

			}
			
			try {

				// 実行するため、配列からコマンド名を取得
				strCommand = (String) propScpList.get(i);

				// コマンド呼出し
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {

				// 操作ログ出力
				strForLogStatus = "OE0404";
				LogManager.writeOperationLog(
						2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand
				);

				this.setErrorMessage(authNameList.get(i) + rbCsg.getString("em.failFileUpdate"));

			}
			
			try {

				// 実行するため、配列からコマンド名を取得
				strCommand = (String) cronRegList.get(i);

				// コマンド呼出し
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {

				// 操作ログ出力
				strForLogStatus = "OE0404";
				LogManager.writeOperationLog(
						2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand
				);

				this.setErrorMessage(authNameList.get(i) + rbCsg.getString("em.failCronUpdate"));

			}
		}

	}

	/**
	 * Creates the list on first use and appends, so messages keep the order in which servers and
	 * commands failed.
	 */
	private void setErrorMessage(String errmsg){
			
		if (aryErrMsg == null){
			aryErrMsg = new ArrayList();
		}
		aryErrMsg.add(errmsg);
		
	}

}
