/*
 * Validates the notification settings posted from the admin form and stores them in notice_info,
 * plus the sender address in setup_info for the "process" operation. It then writes a crontab file
 * for each configured server and a notice properties file, and runs external commands to convert,
 * combine, back up and transfer them. processRequest drives a fixed sequence: validation, database
 * update, building parallel per-server key lists, then the file and command helpers, then commit.
 * The fields svrCnt, gsbSvrCnt, strForLogStatus, aryErrMsg and opeStrArray carry state between
 * these calls, and the helpers rely on processRequest having set svrCnt and gsbSvrCnt first.
 * Failures while creating files, converting or combining abort the request and roll back; backup
 * and transfer failures become screen messages and processing continues.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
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
 * 通知設定を登録し、各サーバーへ反映するコントローラクラス
 * 
 */

public class NoticeEntry extends CommonController {

	private static Logger logger = Logger.getLogger(NoticeEntry.class.getName());

	/**
	 * Action code passed to every operation log entry written by this controller.
	 */
	private String strForLogAction = "OA2001";  // ログアクション
	/**
	 * Status code shared by all methods; each failure or success path overwrites it just before
	 * writing its operation log entry.
	 */
	private String strForLogStatus = "";        // ログステータス
	/**
	 * Number of servers found by processRequest, that is, the size of its file list. The crontab,
	 * combine, backup and forward loops all run from 0 to this value, so each list they index must
	 * have at least this many entries in the same server order.
	 */
	private int svrCnt;
	/**
	 * Read from the GSB_SVR_CNT property in processRequest; the helper methods use it to decide
	 * how many GSB entries they append to their own lists.
	 */
	private int gsbSvrCnt;	// GSBサーバー数
	/**
	 * Created on the first call to setErrorMessage, so it stays null when no backup or transfer
	 * step fails; handed to the JSP as ARY_ERRMSG.
	 */
	private ArrayList aryErrMsg = null;	// メッセージ表示用配列

	/**
	 * NoticeEntry コンストラクタです。
	 */
	public NoticeEntry() throws Exception {
		super("NoticeEntry");
	}

	// オペレーションリソースバンドル
	static ResourceBundle rbOpe =
			ResourceBundle.getBundle("operation", Utilities.getAdminLocale());

	/**
	 * One-element argument array for MessageFormat. doBackup and doForward put the current server
	 * name at index 0 before that server's commands, so a failure message names the server being
	 * processed.
	 */
	String[] opeStrArray = new String[1];

	/**
	 * Post,Getの両方のリクエストに対する処理を行います。<br>
	 * 
	 * @param params Hashtable
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param config ServletConfig
	 * @throws ServletException, IOException, SQLException, CommonException, Exception
	 */
	public void processRequest(
			Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException, CommonException, Exception {

		// The base controller's request handling runs before any value is read from urlParameters,
		// which is inherited and not declared in this class.
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		// Uses the existing session without creating one; the LOGIN user supplies the login id and
		// group id written to every operation log entry.
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		// Later steps branch on "process" (notice row 1, which also updates setup_info) and "log"
		// (notice row 2, which adds a log-monitoring threshold and unit).
		String strOperation = (String) urlParameters.get("OPERATION");

		/**
		 * 入力内容を取得する。
		 */
		// メール通知可否
		String mailFlag = (String) urlParameters.get("MAIL_FLAG");
		// An absent or empty flag becomes "0", so later comparisons against "1" never see null and
		// the stored column always has a value.
		if (isNullOrEmpty(mailFlag)) {
			mailFlag = "0";
		}

		// 件名
		String mailSubject = (String) urlParameters.get("MAIL_SUBJECT");
		// 通知サイクル
		String mailCycle = (String) urlParameters.get("MAIL_CYCLE");

		// 通知サイクル「毎日」では24時間分文ループして、それぞれ値を取得する。
		String[] strHour = new String[24];
		// Reads HOUR0 to HOUR23; an hour counts as selected for the daily cycle only when its
		// value is exactly "1".
		for(int i = 0; i < 24; i++){
			strHour[i] = (String) urlParameters.get("HOUR" + String.valueOf(i));
		}

		// 指定の曜日
		String cycleWday = (String) urlParameters.get("CYCLE_WDAY");
		// 指定の曜日の時間
		String wdayTime = (String) urlParameters.get("WDAY_TIME");
		// 指定の日
		String cycleDay = (String) urlParameters.get("CYCLE_DAY");
		// 指定の日の時間
		String dayTime = (String) urlParameters.get("DAY_TIME");

		// 警告通知可否
		String alertFlag = (String) urlParameters.get("ALERT_FLAG");
		// An absent alert flag means off and is normalised to "0", the same way as the mail flag.
		if (isNullOrEmpty(alertFlag)) {
			alertFlag = "0";
		}
		// 通知頻度
		String alertRhythm = (String) urlParameters.get("ALERT_RHYTHM");
		// Any value other than "1" or "2", including null, falls back to "1". After this line
		// alertRhythm is always one of those two strings.
		if (isNullOrEmpty(alertRhythm)
				|| (!alertRhythm.equals("1") && !alertRhythm.equals("2"))) {
			alertRhythm = "1";
		}
		// 件名
		String alertSubject = (String) urlParameters.get("ALERT_SUBJECT");
		// 監視間隔(分)
		String alertTime = (String) urlParameters.get("ALERT_TIME");

		// 送信元メールアドレス
		String mailFrom = (String) urlParameters.get("MAIL_FROM");
		// 通知先メールアドレス
		String mailAddress = (String) urlParameters.get("MAIL_ADDRESS");

		// CSLログ監視
		String noticeLogValue = null;
		// Both stay null for the "process" operation, so doCreatePropertiesFile writes no value or
		// unit keys for it.
		String noticeLogUnit = null;

		if (strOperation.equals("log")) {
			noticeLogValue = (String) urlParameters.get("NOTICE_VALUE");
			noticeLogUnit = (String) urlParameters.get("NOTICE_UNIT");
		}

		// Errors accumulate in one exception so that every problem is reported together. It is
		// thrown at the end only if at least one code was added.
		ValidationException validex = new ValidationException();

		// 通知サイクル必須入力チェック
		if (mailCycle == null) {
			// エラー　通知サイクルを指定してください。
			validex.setErrorList("NTC001");
		} else if (mailCycle.equals("1")){
			// flag stays true until some hour equals "1". If no hour is selected, NTC002 is
			// raised. A mailCycle other than "1", "2" or "3" adds no error in this chain.
			boolean flag = true;
			for(int i = 0; i < 24; i++){
				if (strHour[i] != null) {
					if (strHour[i].equals("1")){
						flag = false;
					}
				}
			}
			if (flag){
				// エラー　通知サイクルの「毎日」で時刻を選択してください。
				validex.setErrorList("NTC002");
			}
		} else if (mailCycle.equals("2")){
			// 通知サイクルの「毎週」で指定の曜日バウンドチェック
			if (!checkSize(cycleWday,0,6)) {
				// エラー　通知サイクルの「毎週」で選択されている曜日の値が許容範囲にありません。
				validex.setErrorList("NTC003");
			}
			// 通知サイクルの「毎週」で指定の曜日の時刻バウンドチェック
			if (!checkSize(wdayTime,0,23)) {
				// エラー　通知サイクルの「毎週」で時刻を選択してください。
				validex.setErrorList("NTC004");
			}
		} else if (mailCycle.equals("3")){
			// 通知サイクルの「毎月」で指定の日バウンドチェック
			if (!checkSize(cycleDay,1,31)) {
				// エラー　通知サイクルの「毎月」で選択されている日の値が許容範囲にありません。
				validex.setErrorList("NTC005");
			}
			// 通知サイクルの「毎月」で指定の日の時刻バウンドチェック
			if (!checkSize(dayTime,0,23)) {
				// エラー　通知サイクルの「毎月」で時刻を選択してください。
				validex.setErrorList("NTC006");
			}
		}

		// 警告通知ありの場合のみ
		if (alertFlag != null && alertFlag.equals("1")) {
			// The interval is checked only when alerts are on ("1"). checkSize is given the bounds
			// 1 and 59 minutes.
			if (isNullOrEmpty(alertTime)) {
				// エラー　監視間隔が選択されていません。
				validex.setErrorList("NTC007");
			} else {
				if (!checkSize(alertTime,1,59)) {
					// エラー　監視間隔の値が許容範囲にありません。
					validex.setErrorList("NTC017");
				}
			}
		}

		// 件名必須入力チェック
		if (isNullOrEmpty(mailSubject)) {
			// エラー　通知の件名を入力してください。
			validex.setErrorList("NTC103");
		}
		// The alert subject is required whether or not alerts are enabled.
		if (isNullOrEmpty(alertSubject)) {
			// エラー　警告通知の件名を入力してください。
			validex.setErrorList("NTC104");
		}

		// 送信元メールアドレス必須入力チェック
		if (isNullOrEmpty(mailFrom)) {
			// エラー　送信元メールアドレスを指定してください。
			validex.setErrorList("NTC008");
		} else {
			// checkMail comes from the base controller and decides the format rule; an empty
			// address has already produced NTC008 above.
			if (!checkMail(mailFrom)) {
				// エラー　送信元メールアドレスを正しく指定してください。
				validex.setErrorList("NTC018");
			}
		}

		// 通知先メールアドレス必須入力チェック
		if (isNullOrEmpty(mailAddress)) {
			// エラー　通知先メールアドレスを指定してください。
			validex.setErrorList("NTC009");
		} else {
			if (!checkMail(mailAddress)) {
				// エラー　通知先メールアドレスを正しく指定してください。
				validex.setErrorList("NTC019");
			}
		}

		// 通知先メールアドレスの改行を[;]に置換
		mailAddress = Utilities.substitute(mailAddress, "\r\n", ";");
		// "\r\n" is replaced first so that one Windows line break becomes a single separator. For
		// example, "a@x\r\nb@y" becomes "a@x;b@y", not "a@x;;b@y". These replacements run even
		// when validation has already failed.
		mailAddress = Utilities.substitute(mailAddress, "\r", ";");
		mailAddress = Utilities.substitute(mailAddress, "\n", ";");

		if (strOperation.equals("log")) {
			if (isNullOrEmpty(noticeLogValue)) {
				// エラー　通知条件を選択してください。
				validex.setErrorList("NTC101");
			} else {
				if (isNullOrEmpty(noticeLogUnit)) {
					// エラー　単位が選択されていません。
					validex.setErrorList("NTC102");
				} else {
					// Parsing happens only after the value and the unit have both been found
					// present. "%" accepts 1 to 99 and "MB" accepts 1 or more. Any other unit
					// gives NTC112, and a non-numeric value gives NTC111. For example, "100" with
					// "%" fails with NTC111.
					try {
						int iValue = Integer.parseInt(noticeLogValue);
						if (noticeLogUnit.equals("%")) {
							if (iValue <= 0 || iValue >= 100) {
								// エラー　通知条件の％の値が正しくありません。
								validex.setErrorList("NTC111");
							}
						} else if (noticeLogUnit.equals("MB")) {
							if (iValue <= 0) {
								// エラー　通知条件の MB の値が正しくありません。
								validex.setErrorList("NTC111");
							}
						} else {
							// エラー　通知条件の単位が正しくありません。
							validex.setErrorList("NTC112");
						}
					} catch (NumberFormatException nfe) {
						// エラー　通知条件の値が数値ではありません。
						validex.setErrorList("NTC111");
					}
				}
			}
		}

		// 警告通知「ON + 1回のみ」→"1"
		// 警告通知「ON + 繰り返し」→"2"
		if (alertFlag.equals("1")) {
			// The stored ALERT_FLAG encodes the rhythm: "1" means alert once and "2" means repeat.
			// Because alertRhythm was normalised to "1" or "2", one of these branches always runs
			// when alerts are on; otherwise the flag keeps its posted or defaulted value.
			if (alertRhythm.equals("1")) {
				alertFlag = "1";
			} else if (alertRhythm.equals("2")) {
				alertFlag = "2";
			}
		}

		// One buffer is reused for both UPDATE statements and is cleared before each.
		StringBuffer sbPrepareQuery = new StringBuffer();

		// 入力エラーが無い場合のみ登録する。
		if (validex.getErrorSize() == 0) {

			// [通知サイクル]にチェックが付いている場合のみ、通知サイクル時刻をセットする。
			String strCycle_time = null;
			// Validation guarantees at least one selected hour here, so the trailing comma always
			// exists to delete. For example, HOUR8 and HOUR17 build "8,17," and become "8,17". The
			// weekly and monthly cycles use their single hour value directly.
			if (mailCycle.equals("1")){
				StringBuffer sbHour = new StringBuffer();
				for(int i = 0; i < 24; i++){
					if (strHour[i] != null) {
						if (strHour[i].equals("1")){
							sbHour.append(String.valueOf(i));
							sbHour.append(",");
						}
					}
				}
				sbHour.deleteCharAt(sbHour.length()-1);
				strCycle_time = sbHour.toString();

			} else if (mailCycle.equals("2")){
				strCycle_time = wdayTime;
			} else if (mailCycle.equals("3")){
				strCycle_time = dayTime;
			}

			// DBコネクションを作成する。
			try {
				// If opening the connection fails, the connection is closed and the same
				// CommonException is rethrown before any update runs.
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
			} catch (CommonException comex) {
				logger.error(req.getRemoteAddr() + "," + comex.getMessage());
				// DBコネクションを閉じる。
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");

				throw comex;
			}

			// The database updates, file writes and remote commands all share this try, and the
			// commit happens only after every step returns. A rollback undoes only the table
			// updates, not files already written or commands already executed.
			try {
		
			 if (strOperation.equals("process")) {
				// StringBuffer.delete clamps an end index past the length, so deleting up to
				// capacity() clears the whole buffer.
				sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
				// This update has no WHERE clause, so the sender address is written to every row
				// of setup_info.
				sbPrepareQuery.append("update setup_info set MAIL_FROM=?");
				PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
				
				stmtP.setString(1, mailFrom);
								
				logger.debug("stmtP------" + stmtP.toString());
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close(); // 文の自動クローズをサポートしていないデータベースでは、

			 }
			//テーブル「notice_info」の情報を更新します。
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			sbPrepareQuery.append("update notice_info set");
			sbPrepareQuery.append(" MAIL_ADDRESS=?");
			sbPrepareQuery.append(",MAIL_FLAG=?");
			sbPrepareQuery.append(",MAIL_SUBJECT=?");
			sbPrepareQuery.append(",MAIL_CYCLE=?");
			sbPrepareQuery.append(",CYCLE_WDAY=?");
			sbPrepareQuery.append(",CYCLE_DAY=?");
			sbPrepareQuery.append(",CYCLE_TIME=?");
			sbPrepareQuery.append(",ALERT_FLAG=?");
			sbPrepareQuery.append(",ALERT_SUBJECT=?");
			sbPrepareQuery.append(",ALERT_TIME=?");
			// The operation chooses the row: NOTICE_ID 1 for "process", and NOTICE_ID 2 for "log"
			// with two extra placeholders for the log threshold and unit.
			if (strOperation.equals("process")) {
				sbPrepareQuery.append(" WHERE NOTICE_ID=1");
			} else if (strOperation.equals("log")) {
				sbPrepareQuery.append(",NOTICE_NOTE1=?");
				sbPrepareQuery.append(",NOTICE_NOTE2=?");
				sbPrepareQuery.append(" WHERE NOTICE_ID=2");
			}
			PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setString(1, mailAddress);            // 通知先メールアドレス
			stmtP.setString(2, mailFlag);               // メール通知可否
			stmtP.setString(3, mailSubject);            // 件名
			// MAIL_CYCLE is stored as an integer, so "1", "2" or "3" become 1, 2 or 3.
			stmtP.setInt(4, Integer.parseInt(mailCycle)); // 通知サイクル
			// Every cycle binds these columns; an empty CYCLE_WDAY or CYCLE_DAY (not used by the
			// selected cycle) is stored as NULL.
			if (isNullOrEmpty(cycleWday)) {
				stmtP.setNull(5, Types.INTEGER);             // 指定の曜日
			} else {
				stmtP.setInt(5, Integer.parseInt(cycleWday)); // 指定の曜日
			}
			if (isNullOrEmpty(cycleDay)) {
				stmtP.setNull(6, Types.INTEGER);             // 指定の日
			} else {
				stmtP.setInt(6, Integer.parseInt(cycleDay));  // 指定の日
			}
			stmtP.setString(7, strCycle_time);          // 指定の時刻
			stmtP.setString(8, alertFlag);              // アラート通知可否
			stmtP.setString(9, alertSubject);           // 件名
			// ALERT_TIME is only checked when the alert flag was "1". A missing value with alerts
			// off is stored as NULL.
			if (isNullOrEmpty(alertTime)) {
				stmtP.setNull(10, Types.INTEGER);            // 警告通知間隔(分)
			} else {
				stmtP.setInt(10, Integer.parseInt(alertTime)); // 警告通知間隔(分)
			}
			if (strOperation.equals("log")) {
				// The value is parsed again here; validation already rejected non-numeric input
				// for the "log" operation.
				stmtP.setInt(11, Integer.parseInt(noticeLogValue));	// CSLログ監視 値
				stmtP.setString(12, noticeLogUnit);					// CSLログ監視 単位
			}

			logger.debug("stmtP------" + stmtP.toString());

			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);

			stmtP.close(); // 文の自動クローズをサポートしていないデータベースでは、

			// These arrays hold property key names, not values. The values are looked up later
			// through Utilities.getUserProperty or CommandManager.
			String[] authCrontabFile = null;
			String[] gsbCrontabFile = null;
			String[] isbCrontabFile = null;
			String[] authCrontabMail = null;
			String[] gsbCrontabMail = null;
			String[] isbCrontabMail = null;
			String[] authCrontabAlert = null;
			String[] gsbCrontabAlert = null;
			String[] isbCrontabAlert = null;
			String[] authPropBakCmd = null;
			String[] gsbPropBakCmd = null;
			String[] isbPropBakCmd = null;
			String[] authPropScpCmd = null;
			String[] gsbPropScpCmd = null;
			String[] isbPropScpCmd = null;
			String strFileName = null;
			String strComvert = null;
			List fileList = null;
			List mailList = null;
			List alertList = null;
			List propBakList = null;
			List propScpList = null;

			 // The "process" and "log" key sets have the same layout and differ only in naming, so
			 // both feed the same list-building code below.
			 if (strOperation.equals("process")) {
				 
			authCrontabFile = new String[]{"crontabProcessFileName_auth1", "crontabProcessFileName_auth2"};
			gsbCrontabFile = Utilities.getGsbPropertyKeys("crontabProcessFileName_gsb", false);
			isbCrontabFile = new String[]{"crontabProcessFileName_isb1", "crontabProcessFileName_isb2"};
			authCrontabMail = new String[]{"crontabMailCommand_auth1", "crontabMailCommand_auth2"};
			gsbCrontabMail = Utilities.getGsbPropertyKeys("crontabMailCommand_gsb", false);
			isbCrontabMail = new String[]{"crontabMailCommand_isb1", "crontabMailCommand_isb2"};
			authCrontabAlert = new String[]{"crontabAlertCommand_auth1", "crontabAlertCommand_auth2"};
			gsbCrontabAlert = Utilities.getGsbPropertyKeys("crontabAlertCommand_gsb", false);
			isbCrontabAlert = new String[]{"crontabAlertCommand_isb1", "crontabAlertCommand_isb2"};
			authPropBakCmd = new String[]{"notice_prop_bak_auth1", "notice_prop_bak_auth2"};
			gsbPropBakCmd = Utilities.getGsbPropertyKeys("CMD_notice_prop_bak_gsb", false);
			isbPropBakCmd = new String[]{"notice_prop_bak_isb1", "notice_prop_bak_isb2"};
			authPropScpCmd = new String[]{"notice_prop_cp_auth1", "notice_prop_cp_auth2"};
			gsbPropScpCmd = Utilities.getGsbPropertyKeys("CMD_notice_prop_scp_gsb", false);
			isbPropScpCmd = new String[]{"notice_prop_scp_isb1", "notice_prop_scp_isb2"};
			strFileName = Utilities.getUserProperty("notice_propFileName");
			strComvert = "notice_prop_convert";
			} else if (strOperation.equals("log")) {
			authCrontabFile = new String[]{"crontabLogFileName_auth1", "crontabLogFileName_auth2"};
			gsbCrontabFile = Utilities.getGsbPropertyKeys("crontabLogFileName_gsb", false);
			isbCrontabFile = new String[]{"crontabLogFileName_isb1", "crontabLogFileName_isb2"};
			authCrontabMail = new String[]{"crontabMail_log_Command_auth1", "crontabMail_log_Command_auth2"};
			gsbCrontabMail = Utilities.getGsbPropertyKeys("crontabMail_log_Command_gsb", false);
			isbCrontabMail = new String[]{"crontabMail_log_Command_isb1", "crontabMail_log_Command_isb2"};
			authCrontabAlert = new String[]{"crontabAlert_log_Command_auth1", "crontabAlert_log_Command_auth2"};
			gsbCrontabAlert = Utilities.getGsbPropertyKeys("crontabAlert_log_Command_gsb", false);
			isbCrontabAlert = new String[]{"crontabAlert_log_Command_isb1", "crontabAlert_log_Command_isb2"};
			authPropBakCmd = new String[]{"notice_log_prop_bak_auth1", "notice_log_prop_bak_auth2"};
			gsbPropBakCmd = Utilities.getGsbPropertyKeys("CMD_notice_log_prop_bak_gsb", false);
			isbPropBakCmd = new String[]{"notice_log_prop_bak_isb1", "notice_log_prop_bak_isb2"};
			authPropScpCmd = new String[]{"notice_log_prop_cp_auth1", "notice_log_prop_cp_auth2"};
			gsbPropScpCmd = Utilities.getGsbPropertyKeys("CMD_notice_log_prop_scp_gsb", false);
			isbPropScpCmd = new String[]{"notice_log_prop_scp_isb1", "notice_log_prop_scp_isb2"};
			strFileName = Utilities.getUserProperty("notice_log_propFileName");
			strComvert = "notice_log_prop_convert";
			 }

			// The five lists are parallel: index i in each refers to the same server, in the order
			// auth1, auth2, the GSB servers, isb1, isb2. doCombine, doBackup and doForward rebuild
			// their own lists in this same order and index them with the same i.
			fileList = new ArrayList();
			mailList = new ArrayList();
			alertList = new ArrayList();
			propBakList = new ArrayList();
			propScpList = new ArrayList();

			// 有効なサーバーのみリストに入れる。
			for (int i = 0; i < 2; i++) {
				// An auth or isb server is included only when its crontab file-name property
				// exists; the GSB servers are all added without that check.
				if (Utilities.getUserProperty(authCrontabFile[i]) != null) {
					fileList.add(authCrontabFile[i]);
					mailList.add(authCrontabMail[i]);
					alertList.add(authCrontabAlert[i]);
					propBakList.add(authPropBakCmd[i]);
					propScpList.add(authPropScpCmd[i]);
				}
			}
			// GSB_SVR_CNT must be an integer. A parse failure lands in the generic catch below and
			// becomes SYS019 after a rollback. For example, auth1 configured, GSB_SVR_CNT=3 and no
			// isb servers gives svrCnt = 4.
			gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
			for (int i = 0; i < gsbSvrCnt; i++) {
				fileList.add(gsbCrontabFile[i]);
				mailList.add(gsbCrontabMail[i]);
				alertList.add(gsbCrontabAlert[i]);
				propBakList.add(gsbPropBakCmd[i]);
				propScpList.add(gsbPropScpCmd[i]);
			}
			for (int i = 0; i < 2; i++) {
				if (Utilities.getUserProperty(isbCrontabFile[i]) != null) {
					fileList.add(isbCrontabFile[i]);
					mailList.add(isbCrontabMail[i]);
					alertList.add(isbCrontabAlert[i]);
					propBakList.add(isbPropBakCmd[i]);
					propScpList.add(isbPropScpCmd[i]);
				}
			}

			// サーバー数取得
			svrCnt = fileList.size();

			///////////////////////////////////////////
			// crontabファイル作成
			///////////////////////////////////////////
			doCreateCrontabFile(fileList, mailList, alertList, req, login,
				mailFlag, mailCycle, strCycle_time, cycleWday, cycleDay,
				alertFlag, alertRhythm, alertTime);

			///////////////////////////////////////////
			// プロパティファイル作成
			///////////////////////////////////////////
			doCreatePropertiesFile(strFileName, req, login,
				mailFlag, mailSubject, alertFlag, alertSubject, mailFrom, mailAddress, noticeLogValue, noticeLogUnit, strOperation);

			///////////////////////////////////////////
			// プロパティファイル変換
			///////////////////////////////////////////
			doPropConvert(req, login, strComvert);

			///////////////////////////////////////////
			// crontab結合
			///////////////////////////////////////////
			doCombine(req, login);

			///////////////////////////////////////////
			// ファイル退避(プロパティファイル)
			///////////////////////////////////////////
			doBackup(req, login, propBakList);

			///////////////////////////////////////////
			// ファイル転送(プロパティファイル)
			///////////////////////////////////////////
			doForward(req, login, propScpList, strOperation);

			//更新をコミット
			connection.commit();
			
			} catch (SQLException ex) {
				// SQL failures roll back and are reported as RDB025. CommonExceptions from the
				// helpers are rethrown unchanged. Any other exception, such as a number parse
				// failure, becomes SYS019.
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();

				//ロールバック
				connection.rollback();
				throw new CommonException("RDB025");

			} catch (CommonException ex) {
				//ロールバック
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				connection.rollback();
				ex.printStackTrace();
				throw ex;

			} catch (Exception e) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				//ロールバック
				connection.rollback();
				throw new CommonException("SYS019");

			} finally {

				//DBコネクションを閉じる。
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}

			// The page is forwarded even when some backups or transfers failed; their messages
			// travel in ARY_ERRMSG.
			req.setAttribute("OPERATION", strOperation);
			req.setAttribute("ARY_ERRMSG",aryErrMsg);

			//通知設定画面へフォワードする
			ServletContext sc = config.getServletContext();
			// The success entry is logged only after the forward returns without throwing.
			sc.getRequestDispatcher("/" + jp.co.caldabex.util.Utilities.getJSPName("JSP.NOTICE_ENTRY")).forward(req, res);

			/**
			 * ログインID・更新成功をログに記録する。
			 */
			logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
			// 更新成功
			strForLogStatus = "OS0303";
			// 操作ログ
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					"");

		} else {
			// オペレーションログ出力
			//入力値が不正です。
			strForLogStatus ="OE0401";
			// On validation failure nothing is written to the database or to files. Only the
			// OE0401 log entry is written before the collected errors are thrown.
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					"");

			throw validex;
		}
	}


	/**
	 * crontabファイルを作成します。<br>
	 * 未設定の登録先は除きます。<br>
	 * @param fileList List
	 * @param mailList List
	 * @param alertList List
	 * @param strMail_flag String
	 * @param strMail_cycle String
	 * @param strCycle_time String
	 * @param strCycle_wday String
	 * @param strCycle_day String
	 * @param strAlert_flag String
	 * @param strAlert_rhythm String
	 * @param strAlert_time String
	 * @param req HttpServletRequest
	 * @param login LoginUser
	 * @exception CommonException, Exception
	 */
	private void doCreateCrontabFile(
		List fileList,
		List mailList,
		List alertList,
		HttpServletRequest req,
		LoginUser login,
		String strMail_flag,
		String strMail_cycle,
		String strCycle_time,
		String strCycle_wday,
		String strCycle_day,
		String strAlert_flag,
		String strAlert_rhythm,
		String strAlert_time)
		throws CommonException, Exception {

		// For each i below svrCnt, writes a two-line crontab: the mail job scheduled by the chosen
		// cycle, and the alert job scheduled by the interval. A file is skipped when its name
		// property is empty. strFileName is kept outside the loop so the catch can log the last
		// file attempted.
		String strFilePath = null;
		String strFileName = null;
		StringBuffer sbLine = new StringBuffer();

		try {
			// データファイルディレクトリ
			strFilePath = Utilities.getUserProperty("dataFilesDir");	
			File filePath = new File(strFilePath);

			////////////////////////////////////////////////////
			// crontab_xxxのファイル作成
			////////////////////////////////////////////////////
			for (int i = 0; i < svrCnt; i++) {
				// ファイル名
				strFileName = Utilities.getUserProperty((String)fileList.get(i));	
				// 未設定の場合は除外する。
				if (strFileName != null && !strFileName.equals("")) {

					// FileOutputStream replaces any existing file of that name in dataFilesDir.
					FileOutputStream fos =	new FileOutputStream(new File(filePath, strFileName));


					// ファイルの中身を作成する。
					sbLine.delete(0, sbLine.capacity());

					// メール通知無し時は"#"を付ける。
					if (strMail_flag == null || !strMail_flag.equals("1")) {
						// A leading "#" turns the line into a crontab comment, so a disabled mail
						// job stays in the file but does not run.
						sbLine.append("#");
					}
					// 分 ＊時 ＊日 ＊月 ＊週 実行するジョブ 引数
					sbLine.append("0 ");
					// Fields are minute, hour, day of month, month and weekday. The minute is
					// always 0, and the hour field is the stored cycle time, such as "8,17".
					sbLine.append(strCycle_time);
					sbLine.append(" ");

					// 毎月は＊日に日付を指定、それ以外は＊を指定する。
					if (strMail_cycle.equals("3")) {
						// Example for a monthly cycle on day 15 at hour 6: "0 6 15 * * <mail
						// command> <rhythm>". A weekly cycle on weekday 1 at hour 9 gives "0 9 * *
						// 1 <mail command> <rhythm>".
						sbLine.append(strCycle_day);
						sbLine.append(" ");
					} else {
						sbLine.append("* ");
					}
					sbLine.append("* ");

					// 毎週は＊週に曜日を指定、それ以外は＊を指定する。
					if (strMail_cycle.equals("2")) {
						sbLine.append(strCycle_wday);
						sbLine.append(" ");
					} else {
						sbLine.append("* ");
					}
					sbLine.append(Utilities.getUserProperty((String)mailList.get(i)));
					sbLine.append(" ");
					// The rhythm "1" or "2" is passed as the argument to both the mail command and
					// the alert command.
					sbLine.append(strAlert_rhythm);
					sbLine.append("\n");

					// アラート通知無し時は"#"を付ける。
					if (strAlert_flag == null
						|| (!strAlert_flag.equals("1") && !strAlert_flag.equals("2"))) {
						// Alerts count as enabled for flag "1" or "2", matching the rhythm
						// encoding done in processRequest.
						sbLine.append("#");
					}
					// 分＊時＊日＊月＊週実行するジョブ引数
					if (!isNullOrEmpty(strAlert_time)) {
						// Each supported interval expands into explicit minutes within the hour.
						// For example, 15 gives "0,15,30,45", so the alert job runs four times an
						// hour.
						if (strAlert_time.equals("5")) {
								sbLine.append("0,5,10,15,20,25,30,35,40,45,50,55");
						} else if (strAlert_time.equals("10")) {
								sbLine.append("0,10,20,30,40,50");
						} else if (strAlert_time.equals("15")) {
								sbLine.append("0,15,30,45");
						} else if (strAlert_time.equals("20")) {
								sbLine.append("0,20,40");
						} else if (strAlert_time.equals("30")) {
								sbLine.append("0,30");
						}
					} else {
						// デフォルト値
						sbLine.append("10");
					}
					sbLine.append(" * * * * ");
					sbLine.append(Utilities.getUserProperty((String)alertList.get(i)));
					sbLine.append(" ");
					sbLine.append(strAlert_rhythm);
					sbLine.append("\n");

					// getBytes() encodes with the platform default charset.
					byte[] b = sbLine.toString().getBytes();

					fos.write(b);
					fos.close();
				}
			}

		} catch (CommonException comex) {
			// CommonExceptions pass through after logging. Any other failure logs OE0402 with the
			// directory path followed by the last file name attempted, and is wrapped as SYS023.
			logger.error(req.getRemoteAddr() + "," + comex.getMessage());
			throw comex;

		} catch (Exception ex) {
			ex.printStackTrace();
			// [OE0402]ファイル作成失敗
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
				strFilePath + strFileName);
			throw new CommonException("SYS023", ex);
		}
	}

	/**
	 * プロパティファイルを作成します。<br>
	 * @param strFileName String
	 * @param req HttpServletRequest
	 * @param login LoginUser
	 * @param strMail_flag String
	 * @param strMail_subject String
	 * @param strAlert_flag String
	 * @param strAlert_subject String
	 * @param strMail_from String
	 * @param strMail_address String
	 * @param strNoticeLogValue String
	 * @param strNoticeLogUnit String
	 * @param strOperation String
	 * @exception CommonException, Exception
	 */
	private void doCreatePropertiesFile(
		String strFileName,
		HttpServletRequest req,
		LoginUser login,
		String strMail_flag,
		String strMail_subject,
		String strAlert_flag,
		String strAlert_subject,
		String strMail_from,
		String strMail_address,
		String strNoticeLogValue, 
		String strNoticeLogUnit,
		String strOperation)
		throws CommonException, Exception {

		// Writes the notice properties file named by the caller, then the shared properties file,
		// both in dataFilesDir. Both files are rewritten completely on each call.
		String strFilePath = null;
		Properties noticePro = new Properties();
		String strSFileName = null;
		Properties sharePro = new Properties();

		try {
			// データファイルディレクトリ
			strFilePath = Utilities.getUserProperty("dataFilesDir");
			File filePath = new File(strFilePath);

			FileOutputStream fos = new FileOutputStream(new File(filePath, strFileName));
			// メール通知可否
			if (strMail_flag != null && strMail_flag.equals("1")) {
				// notice is "true" only for mail flag "1".
				noticePro.setProperty("notice", "true");
			} else {
				noticePro.setProperty("notice", "false");
			}
			//件名
			noticePro.setProperty("notice_title", strMail_subject);

			// アラート通知可否
			if (strAlert_flag != null && (strAlert_flag.equals("1") || strAlert_flag.equals("2"))) {
				// alert is "true" for flag "1" or "2", because the alert flag also carries the
				// rhythm.
				noticePro.setProperty("alert", "true");
			} else {
				noticePro.setProperty("alert", "false");
			}
			//件名
			noticePro.setProperty("alert_title", strAlert_subject);

			// ＊その他＊
			noticePro.setProperty("mail_address", strMail_address);

			// AUTH1、AUTH2、GSB(全)、ISB1、ISB2に存在するサーバー名だけAUTH1～ISB2に格納
			// AUTH1
			if (Utilities.getUserProperty("AUTH1_SVR") != null) {
				noticePro.setProperty("AUTH1", Utilities.getUserProperty("AUTH1_SVR"));
			} else {
				// A server that is not configured is written as the literal string "null", not
				// left out.
				noticePro.setProperty("AUTH1", "null");
			}
			// AUTH2
			if (Utilities.getUserProperty("AUTH2_SVR") != null) {
				noticePro.setProperty("AUTH2", Utilities.getUserProperty("AUTH2_SVR"));
			} else {
				noticePro.setProperty("AUTH2", "null");
			}
			// GSB
			Utilities.getGsbSvrNameKeys("", true);
			// One entry per GSB server, using 1-based indexes for both the key and the server
			// name.
			for (int i = 0; i < gsbSvrCnt; i++) {
				noticePro.setProperty(Utilities.getGsbSvrNameKey("", i+1, true), Utilities.getGsbSvrName("_SVR", i+1));
			}
			// ISB1
			if (Utilities.getUserProperty("ISB1_SVR") != null) {
				noticePro.setProperty("ISB1", Utilities.getUserProperty("ISB1_SVR"));
			} else {
				noticePro.setProperty("ISB1", "null");
			}
			// ISB2
			if (Utilities.getUserProperty("ISB2_SVR") != null) {
				noticePro.setProperty("ISB2", Utilities.getUserProperty("ISB2_SVR"));
			} else {
				noticePro.setProperty("ISB2", "null");
			}

			// CSLログ監視 
			if (!isNullOrEmpty(strNoticeLogValue)) {
				// These keys appear only for the "log" operation, because the value and unit are
				// null for "process".
				noticePro.setProperty("value", strNoticeLogValue);
			}
			if (!isNullOrEmpty(strNoticeLogUnit)) {
				noticePro.setProperty("unit", strNoticeLogUnit);
			}


			noticePro.store(fos, null);

			fos.close();
			// 共通プロパティファイルの登録
			strSFileName = Utilities.getUserProperty("shared_propFileName");
			FileOutputStream sfos = new FileOutputStream(new File(filePath, strSFileName));

			sharePro.setProperty("mail_from", strMail_from);
			sharePro.store(sfos, null);
			sfos.close();

		} catch (CommonException comex) {
			logger.error(req.getRemoteAddr() + "," + comex.getMessage());
			throw comex;

		} catch (Exception ex) {
			ex.printStackTrace();
			// [OE0402]ファイル作成失敗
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
				strFilePath + strFileName);
			// Any failure other than a CommonException logs OE0402 and is wrapped as SYS023, which
			// makes processRequest roll back.
			throw new CommonException("SYS023", ex);
		}
	}

	/**
	 * プロパティファイルを変換します。<br>
	 * @param req HttpServletRequest
	 * @param login LoginUser
	 * @param strCommand String
	 * @exception CommonException, Exception
	 */
	private void doPropConvert(
		HttpServletRequest req,
		LoginUser login,
		String strCommand)
		throws CommonException, Exception {
		// プロパティファイル変換コマンド
		CommandManager commandManager = CommandManager.getInstance();

		try {
			// strCommand is a command key, such as notice_prop_convert or notice_log_prop_convert,
			// that CommandManager resolves and runs.
			String strRet = commandManager.doExecute(strCommand);
			logger.debug(strCommand + ":--->" + strRet);

		} catch (CommonException comex) {
			// [OE0402]変換コマンド失敗
			strForLogStatus = "OE0402";
			// A conversion failure is logged as OE0402 and rethrown, so the combine, backup and
			// forward steps are skipped and the database update is rolled back.
			LogManager.writeOperationLog(
				2,
				new Timestamp(System.currentTimeMillis()),
				"web",
				login.getOrgLoginID(),
				login.getGroupID(),
				req.getRemoteAddr(),
				strForLogAction,
				strForLogStatus,
				strCommand);
			throw comex;
		}
	}

	/**
	 * crontabを結合します。<br>
	 * @param req HttpServletRequest
	 * @param login LoginUser
	 * @exception CommonException, Exception
	 */
	private void doCombine(HttpServletRequest req, LoginUser login)
		throws CommonException, Exception {

		// コマンドマネージャー取得
		CommandManager commandManager = CommandManager.getInstance();

		// 結合に必要なコマンド名を格納
		String[] authCombCmd = { "combine_crontab_auth1", "combine_crontab_auth2" };
		// The command lists are built in the same server order as processRequest. Here an auth or
		// isb server is kept when its "<key>.command" property exists, rather than its crontab
		// file name.
		String[] gsbCombCmd = Utilities.getGsbPropertyKeys("CMD_combine_crontab_gsb", false);
		String[] isbCombCmd = { "combine_crontab_isb1", "combine_crontab_isb2" };

		List combList = new ArrayList();

		// 有効なコマンドのみリストに格納
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(authCombCmd[i] + ".command") != null) {
				combList.add(authCombCmd[i]);
			}
		}
		// The lists must line up with processRequest's lists: entry i here has to be the same
		// server as entry i there, and there must be at least svrCnt entries, otherwise get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < gsbSvrCnt; i++) {
			combList.add(gsbCombCmd[i]);
		}
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbCombCmd[i] + ".command") != null) {
				combList.add(isbCombCmd[i]);
			}
		}

		// i is declared outside the try so the catch can log which server's combine command
		// failed.
		int i = 0;
		try {
			for (i = 0; i < svrCnt; i++) {
				// サーバーごとにcrontabを結合する
				String strRet = commandManager.doExecute((String)combList.get(i));
				logger.debug((String)combList.get(i) + ":--->" + strRet);
			}

		} catch (CommonException comex) {
			// [OE0402]結合コマンド失敗
			strForLogStatus = "OE0402";
			// A combine failure is fatal: it is logged as OE0402 and rethrown, so the backup and
			// forward steps do not run.
			LogManager.writeOperationLog(
				2,
				new Timestamp(System.currentTimeMillis()),
				"web",
				login.getOrgLoginID(),
				login.getGroupID(),
				req.getRemoteAddr(),
				strForLogAction,
				strForLogStatus,
				(String)combList.get(i));
			throw comex;
		}
	}

	/**
	 * ファイルを退避します。<br>
	 * 失敗時はエラーメッセージを追加して処理を続行します。<br>
	 * @param req HttpServletRequest
	 * @param login LoginUser
	 * @param propBakList List
	 * @exception CommonException, Exception
	 */
	private void doBackup(HttpServletRequest req, LoginUser login, List propBakList)
		throws CommonException, Exception {

		// コマンドマネージャー取得
		CommandManager commandManager = CommandManager.getInstance();
		// For each server, runs three backups in order: the notice properties file, the shared
		// properties file and the crontab. Each backup has its own try, so one failure does not
		// stop the others or the later servers.
		String strCommand = null;

		String[] authSvrNames = { "AUTH1_SVR", "AUTH2_SVR" };
		Utilities.getGsbSvrNameKeys("_SVR", true);
		String[] isbSvrNames = { "ISB1_SVR", "ISB2_SVR" };
		String[] authCronBakCmd = { "crontab_bak_auth1", "crontab_bak_auth2" };
		String[] gsbCronBakCmd = Utilities.getGsbPropertyKeys("CMD_crontab_bak_gsb", false);
		String[] isbCronBakCmd = { "crontab_bak_isb1", "crontab_bak_isb2" };
		String[] authShareBakCmd = { "shared_prop_bak_auth1", "shared_prop_bak_auth2" };
		String[] gsbShareBakCmd = Utilities.getGsbPropertyKeys("CMD_shared_prop_bak_gsb", false);
		String[] isbShareBakCmd = { "shared_prop_bak_isb1", "shared_prop_bak_isb2" };

		List nameList = new ArrayList();
		List cronBakList = new ArrayList();
		List shareBakList = new ArrayList();

		// 有効なサーバーのみリストに格納
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(authCronBakCmd[i] + ".command") != null) {
				// nameList stores server names (property values) for the messages, while the other
				// lists store command keys.
				nameList.add(Utilities.getUserProperty(authSvrNames[i]));
				cronBakList.add(authCronBakCmd[i]);
				shareBakList.add(authShareBakCmd[i]);
			}
		}
		// The GSB names and commands are added by 1-based server number, matching the entries
		// written in doCreatePropertiesFile.
		for (int i = 0; i < gsbSvrCnt; i++) {
			nameList.add(Utilities.getGsbSvrName("_SVR", (i+1)));
			cronBakList.add(gsbCronBakCmd[i]);
			shareBakList.add(gsbShareBakCmd[i]);
		}
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbCronBakCmd[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(isbSvrNames[i]));
				cronBakList.add(isbCronBakCmd[i]);
				shareBakList.add(isbShareBakCmd[i]);
			}
		}

		String strRet;
		for (int i = 0; i < svrCnt; i++) {
			// The server name is set before the three commands so that any failure message for
			// this server shows it as {0}.
			opeStrArray[0] = (String)nameList.get(i);

			try {
				// 通知プロパティファイルのバックアップ
				strCommand = (String)propBakList.get(i);
				// propBakList comes from processRequest, while shareBakList and cronBakList are
				// built here; all three are read at the same index i.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);
			} catch (CommonException comex) {
				// [OE0403]バックアップ失敗
				strForLogStatus = "OE0403";
				// Only CommonException is caught here. It is logged as OE0403 and turned into a
				// screen message; any other exception propagates and makes processRequest roll
				// back with SYS019.
				LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverSettingFileUpdateBackupMiss"),opeStrArray));
			}

			try {
				// 共通プロパティファイルバックアップ
				strCommand = (String)shareBakList.get(i);
				// The shared-file backup runs even if the notice-file backup just failed.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {
				// [OE0403]バックアップ失敗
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
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverSettingShareFileUpdateBackupMiss"),opeStrArray));
			}

			try {
				// サーバー個別設定ファイル(crontab)のバックアップ
				strCommand = (String)cronBakList.get(i);
				// The crontab backup is the last of the three steps for each server.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {
				// [OE0403]バックアップ失敗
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
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverCronSettingFileUpdateBackupMiss"),opeStrArray));
			}
		}
	}

	/**
	 * ファイルを転送します。<br>
	 * 失敗時はエラーメッセージを追加して処理を続行します。<br>
	 * @param req HttpServletRequest
	 * @param login LoginUser
	 * @param propScpCmd List
	 * @param strOperation String
	 * @exception CommonException, Exception
	 */
	private void doForward(HttpServletRequest req, LoginUser login, List propScpCmd, String strOperation)
		throws CommonException, Exception {

		// コマンドマネージャー取得
		CommandManager commandManager = CommandManager.getInstance();
		// For each server, transfers the notice properties file and the shared file, transfers the
		// crontab, and then registers it. Registration follows the crontab transfer within each
		// server.
		String strCommand = null;

		String[] authSvrNames = { "AUTH1_SVR", "AUTH2_SVR" };
		Utilities.getGsbSvrNameKeys("_SVR", true);
		String[] isbSvrNames = { "ISB1_SVR", "ISB2_SVR" };
		String[] authCronScpCmd = { "crontab_cp_auth1", "crontab_cp_auth2" };
		String[] gsbCronScpCmd = Utilities.getGsbPropertyKeys("CMD_crontab_scp_gsb", false);
		String[] isbCronScpCmd = { "crontab_scp_isb1", "crontab_scp_isb2" };
		String[] authCronRegCmd = { "crontab_regist_auth1", "crontab_regist_auth2" };
		String[] gsbCronRegCmd = Utilities.getGsbPropertyKeys("CMD_crontab_regist_gsb", false);
		String[] isbCronRegCmd = { "crontab_regist_isb1", "crontab_regist_isb2" };
		String[] authSharedScpCmd = { "shared_prop_cp_auth1", "shared_prop_cp_auth2" };
		String[] gsbSharedScpCmd = Utilities.getGsbPropertyKeys("CMD_shared_prop_scp_gsb", false);
		String[] isbSharedScpCmd = { "shared_prop_scp_isb1", "shared_prop_scp_isb2" };

		List nameList = new ArrayList();
		List cronScpList = new ArrayList();
		List cronRegList = new ArrayList();
		List sharedScpList = new ArrayList();

		// 有効なサーバーのみリストに格納
		for (int i = 0; i < 2; i++) {
			// A server is included when its crontab copy command is configured; the name, copy,
			// register and shared lists stay parallel.
			if (Utilities.getUserProperty(authCronScpCmd[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(authSvrNames[i]));
				cronScpList.add(authCronScpCmd[i]);
				cronRegList.add(authCronRegCmd[i]);
				sharedScpList.add(authSharedScpCmd[i]);
			}
		}
		for (int i = 0; i < gsbSvrCnt; i++) {
			nameList.add(Utilities.getGsbSvrName("_SVR", (i+1)));
			cronScpList.add(gsbCronScpCmd[i]);
			cronRegList.add(gsbCronRegCmd[i]);
			sharedScpList.add(gsbSharedScpCmd[i]);
		}
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbCronScpCmd[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(isbSvrNames[i]));
				cronScpList.add(isbCronScpCmd[i]);
				cronRegList.add(isbCronRegCmd[i]);
				sharedScpList.add(isbSharedScpCmd[i]);
			}
		}

		String strRet;
		for (int i = 0; i < svrCnt; i++) {
			// The server name is set once per server so that all four failure messages name it.
			opeStrArray[0] = (String)nameList.get(i);

			try {
				// 通知プロパティファイル転送
				strCommand = (String)propScpCmd.get(i);
				// propScpCmd is processRequest's propScpList, indexed in the same server order as
				// the lists built here.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {
				// [OE0404]転送失敗
				strForLogStatus = "OE0404";
				// A transfer failure is logged as OE0404 and recorded as a message, and the
				// remaining steps and servers still run.
				LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverSettingFileUpdateMiss"),opeStrArray));
			}

			try {
				// 共通プロパティファイル転送
				strCommand = (String)sharedScpList.get(i);
				// The shared file goes to each server; its content is the mail_from written by
				// doCreatePropertiesFile.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {
				// [OE0404]転送失敗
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
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverSettingShareFileUpdateMiss"),opeStrArray));
			}

			try {
				// サーバー個別設定ファイル(crontab)の転送
				strCommand = (String)cronScpList.get(i);
				// The crontab transfer sends the file produced by the earlier combine step.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {
				// [OE0404]転送失敗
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
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverCronSettingFileUpdateMiss"),opeStrArray));
			}

			try {
				//  サーバー個別設定ファイル(crontab)の登録
				strCommand = (String)cronRegList.get(i);
				// Registration runs even if the transfer above failed. Its failure reuses the same
				// message key as the crontab transfer.
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);

			} catch (CommonException comex) {
				// [OE0404]crontab登録失敗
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
					strCommand);

				// エラーメッセージを追加して処理を続行する
				setErrorMessage(
					MessageFormat.format(
						rbOpe.getString("em.serverCronSettingFileUpdateMiss"),opeStrArray));
			}
		}
	}

	/**
	 * エラーメッセージを設定します。<br>
	 * @param errmsg String
	 */
	private void setErrorMessage(String errmsg) {

		// The list is created on first use, so it stays null when every step succeeds. Messages
		// keep the order in which the servers and steps failed.
		if (aryErrMsg == null) {
			aryErrMsg = new ArrayList();
		}
		
		
		aryErrMsg.add(errmsg);
	}

}
