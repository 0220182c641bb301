/*
 * Saves the process monitoring settings that the admin submitted for each configured server, then
 * pushes them out, and reports which servers failed. For each server it reads an enable flag and
 * an interval from the request, writes a properties file, and then runs the backup, send and
 * register commands in that order. The first failing step marks that server as failed and skips
 * its remaining steps, while the other servers are still processed. Afterwards the failed server
 * keys are joined with commas into one operation log entry, whose status switches from OS0303 to
 * OE0405, and the per-server error flags and host names are forwarded to the entry JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.BeanBooleans;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.ProcessSurveilProperties;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 *  プロセス監視設定書き込み。　コントローラクラス
 *
 */
public class ProcessSurveilEntry extends CommonController {

	static Logger logger = Logger.getLogger(ProcessSurveilEntry.class.getName());

	/**
	 * These are instance fields. processRequest works on its own per-request copies of the status
	 * values, so one request's error status does not carry over to others.
	 */
	String strForLogAction = "OA2801";
	String strForLogStatus = "OS0303";
	String strForLogOther = "";

	/**
	 * constructor
	 * 
	 */
	public ProcessSurveilEntry() throws Exception {
		super("ProcessSurveilEntry");
	}

	/**
	 * サーブレットがリクエストを処理する時に、コンテナによって呼び出されるメソッド。 通常はオーバライド<BR>
	 * エラーハンドリングはスーパークラス内で行う。オーバライドされる場合もフレームワーク呼び出しは必須。<BR>
	 * プロセスの死活監視設定情報をサーバごとに書き込む。
	 * 
	 * @param params リクエストパラメータ
	 * @param req <code>HttpServletRequest</code>
	 * @param res <code>HttpServletResponse</code>
	 * @param config サーブレットコンフィグ
	 * @exception IOException いろいろ
	 * @exception SQLException いろいろ
	 * @exception CommonException 共通例外
	 * @exception Exception 例外クラス
	 */
	@Override
	public void processRequest(final Hashtable params, final HttpServletRequest req, final HttpServletResponse res, final ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

		// スーパークラスの処理呼び出し
		super.processRequest(params, req, res, config);

		logger.debug(getClass().toString() + ":Start!");

		// These locals take over from the same-named fields for the rest of the method; only
		// strForLogAction is still read from the field when the operation log is written.
		String strForLogStatus = "OS0303";
		String strForLogOther = "";

		HttpSession session = req.getSession(false);
		// A session with a LOGIN attribute must already exist; it is used for the info log and the
		// operation log after the forward.
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		// **** 各サーバのプロセス監視のデータを格納したリストを生成

		// サーバ名・ファイル名・バックアップコマンド・送信コマンド・反映コマンドをチャイルド1とチャイルド2分設定
		// 配列の内容まで考慮し、定数扱いとする
		String[] authSvrNameAry = new String[] { "AUTH1_SVR", "AUTH2_SVR" };
		// Both GSB key arrays are indexed up to GSB_SVR_CNT-1 below and must have at least that
		// many entries.
		String[] gsbSvrNameAry = Utilities.getGsbSvrNameKeys("_SVR", true);
		String[] isbSvrNameAry = new String[] { "ISB1_SVR", "ISB2_SVR" };
		String[] authSvrKeys = new String[] { "auth1", "auth2" };
		String[] gsbSvrKeys = Utilities.getGsbSvrNameKeys("", false);
		String[] isbSvrKeys = new String[] { "isb1", "isb2" };
		String[] authFileNames = new String[] { "ProcessSurveilFileName_auth1", "ProcessSurveilFileName_auth2" };
		String[] isbFileNames = new String[] { "ProcessSurveilFileName_isb1", "ProcessSurveilFileName_isb2" };
		String[] authBakCmd = new String[] { "process_surveil_bak_auth1", "process_surveil_bak_auth2", };
		String[] isbBakCmd = new String[] { "process_surveil_bak_isb1", "process_surveil_bak_isb2" };
		String[] authScpCmd = new String[] { "process_surveil_scp_auth1", "process_surveil_scp_auth2" };
		String[] isbScpCmd = new String[] { "process_surveil_scp_isb1", "process_surveil_scp_isb2" };
		String[] authRegCmd = new String[] { "process_surveil_regist_auth1", "process_surveil_regist_auth2" };
		String[] isbRegCmd = new String[] { "process_surveil_regist_isb1", "process_surveil_regist_isb2" };

		// コマンドを使用するためにコマンドマネージャを取得
		CommandManager commandManager = CommandManager.getInstance();

		// チャイルド位置に存在するチャイルドの場合は以下リストに格納する。（propertiesにチャイルド1名がNULLでない場合 かつ 入力なしではない場合）
		List nameList = new ArrayList();
		// Six lists are appended together for each included server, so index i names the same
		// server's key, file-name property, and backup, send and register commands.
		List keyList = new ArrayList();
		List fileNameList = new ArrayList();
		List bakCmdList = new ArrayList();
		List scpCmdList = new ArrayList();
		List regCmdList = new ArrayList();
		// リスト値設定
		for (int i = 0; i < 2; i++) {
			// Auth and ISB servers are included only when their name property is set.
			if (Utilities.getUserProperty(authSvrNameAry[i]) != null) {
				// 設定NULL以外の場合、該当チャイルド・キー・ファイル名・バックアップコマンド・送信コマンド・反映コマンドを格納
				nameList.add(Utilities.getUserProperty(authSvrNameAry[i]));
				keyList.add(authSvrKeys[i]);
				fileNameList.add(authFileNames[i]);
				bakCmdList.add(authBakCmd[i]);
				scpCmdList.add(authScpCmd[i]);
				regCmdList.add(authRegCmd[i]);
			}
		}

		// チャイルド位置に存在するチャイルドの場合は以下リストに格納する。（GSBの子サーバ台数番号まで）
		int gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		// Every GSB index up to GSB_SVR_CNT is included with no property check, so the GSB count
		// alone decides how many GSB servers are processed.
		for (int i = 0; i < gsbSvrCnt; i++) {
			// リスト値設定
			// 該当チャイルド・キー・ファイル名・バックアップコマンド・送信コマンド・反映コマンドを格納
			nameList.add(Utilities.getGsbSvrName("_SVR", i + 1));
			keyList.add(gsbSvrKeys[i]);
			fileNameList.add(Utilities.getGsbPropertyKey("ProcessSurveilFileName_gsb", i + 1, false));
			bakCmdList.add(Utilities.getGsbPropertyKey("CMD_process_surveil_bak_gsb", i + 1, false));
			scpCmdList.add(Utilities.getGsbPropertyKey("CMD_process_surveil_scp_gsb", i + 1, false));
			regCmdList.add(Utilities.getGsbPropertyKey("CMD_process_surveil_regist_gsb", i + 1, false));
		}

		// チャイルド位置に存在するチャイルドの場合は以下リストに格納する。（propertiesにチャイルド1名がNULLでない場合 かつ 入力なしではない場合）
		// リスト値設定
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbSvrNameAry[i]) != null) {
				// 設定NULL以外の場合、該当チャイルド・キー・ファイル名・バックアップコマンド・送信コマンド・反映コマンドを格納
				nameList.add(Utilities.getUserProperty(isbSvrNameAry[i]));
				keyList.add(isbSvrKeys[i]);
				fileNameList.add(isbFileNames[i]);
				bakCmdList.add(isbBakCmd[i]);
				scpCmdList.add(isbScpCmd[i]);
				regCmdList.add(isbRegCmd[i]);
			}
		}

		// blnErrorFlg keeps one flag per included server, in list order, and it later becomes the
		// ERORR_FLAG attribute.
		int svrCnt = nameList.size();
		// エラーフラグ
		boolean[] blnErrorFlg = new boolean[svrCnt];
		// 各サーバループ
		for (int i = 0; i < svrCnt; i++) {
			blnErrorFlg[i] = false;// 初期化

			// 必要な値をリクエストパラメータから取得
			String strEnable = (String) urlParameters.get(((String) keyList.get(i)).toUpperCase() + "_ENABLE");
			// Keys are uppercased and a suffix is added; for example, auth1 reads AUTH1_ENABLE and
			// AUTH1_INTERVAL.
			String strInterval = (String) urlParameters.get(((String) keyList.get(i)).toUpperCase() + "_INTERVAL");
			// Anything other than exactly "1", including a missing value, counts as disabled, so
			// the saved enable setting is always a boolean.
			if (strEnable == null || !strEnable.equals("1")) {
				strEnable = "0";
			}

			// 監視間隔のパラメータが未入力または「１～６０の純数値」以外の場合
			if (strInterval == null || strInterval.equals("") || !checkSize(strInterval, 1, 60)) {
				// Skipping the server here means no file is written and no command runs for it.
				blnErrorFlg[i] = true;
				logger.error("error(" + (String) nameList.get(i) + ") : get request parameter.");
				// 次のチャイルドの処理へ
				continue;
			}

			// 各サーバのプロセス監視のデータを書き換え
			ProcessSurveilProperties psProps = new ProcessSurveilProperties();
			try {
				// 書き込み時は有効/無効押下状況にかかわらず書き込み処理は行う。
				psProps.setEnable(strEnable.equals("1"));
				// The parse is wrapped as a second guard; a value that passed the range check but
				// fails to parse still only marks this server as failed.
				psProps.setInterval(Integer.parseInt(strInterval));
			} catch (NumberFormatException e) {
				blnErrorFlg[i] = true;
				logger.error("error(" + (String) nameList.get(i) + ") : set interval error.");
				// 次のチャイルドの処理へ
				continue;
			}
			// 監視ファイルの格納先とファイル名を取得
			String strFilePath = Utilities.getUserProperty("dataFilesDir");
			// The list holds property keys, and the real file name comes from user properties; it
			// is written under the shared dataFilesDir.
			String strFileName = Utilities.getUserProperty((String) fileNameList.get(i));

			// 各サーバのプロセス監視のデータをファイルに書き込む
			psProps.saveProperties(strFilePath, strFileName);

			// 設定データのバックアップ処理
			String strRet;
			try {
				// The backup runs after the file is written and before it is sent, and a failure
				// here stops the send and the register for this server.
				strRet = commandManager.doExecute((String) bakCmdList.get(i));
				logger.debug((String) bakCmdList.get(i) + ":--->" + strRet);
			}
			// マネージャ外部コマンド実行異常
			catch (CommonException comex) {
				blnErrorFlg[i] = true;
				logger.error("error(" + (String) nameList.get(i) + ") : execute backup.");
				// 次のチャイルドの処理へ
				continue;
			}

			// プロセス監視ファイルを各サーバにscp送信する。
			try {
				// The monitoring file is sent only after a successful backup.
				strRet = commandManager.doExecute((String) scpCmdList.get(i));
				logger.debug((String) scpCmdList.get(i) + ":--->" + strRet);
			}
			// マネージャ外部コマンド実行異常
			catch (CommonException comex) {
				blnErrorFlg[i] = true;
				logger.error("error(" + (String) nameList.get(i) + ") : execute send properties.");
				// 次のチャイルドの処理へ
				continue;
			}

			// 各サーバに反映コマンドを実行した結果を取得する。
			try {
				// Register is the last step, so a failure here only sets the flag and the loop
				// moves on.
				strRet = commandManager.doExecute((String) regCmdList.get(i));
				logger.debug((String) regCmdList.get(i) + ":--->" + strRet);
			}
			// マネージャ外部コマンド実行異常
			catch (CommonException comex) {
				blnErrorFlg[i] = true;
				logger.error("error(" + (String) nameList.get(i) + ") : execute regist properties.");
			}
		}

		// エラーだった子サーバ名だけを子サーバ識別値(auth1,gsb1,gsb2,isb1のような)として送る
		StringBuffer sbOther = new StringBuffer();
		for (int i = 0; i < svrCnt; i++) {
			// Only servers with a non-null display name can add to the error list and switch the
			// log status.
			if ((String) nameList.get(i) != null) {
				if (blnErrorFlg[i]) { // エラーだった場合
					// そのチャイルドの名前を「,」区切りでつなげる
					sbOther.append((String) keyList.get(i) + ",");
					// エラーの場合のステータスに変更
					strForLogStatus = "OE0405";
				}
			}
		}
		logger.debug("Error Server : " + sbOther.toString());
		// Stays empty when no server failed, and the log then records OS0303 with no other-info.
		strForLogOther = sbOther.toString();

		// Copied in the same order as blnErrorFlg, so the JSP can pair each flag with its host
		// name by index.
		String[] keyAry = new String[svrCnt];
		String[] nameAry = new String[svrCnt];
		for (int i = 0; i < svrCnt; i++) {
			keyAry[i] = (String) keyList.get(i);
			nameAry[i] = (String) nameList.get(i);
		}
        
        // The primitive flags are boxed one by one because BeanBooleans takes a Boolean array.
        Boolean [] blnFrrFlg = new Boolean[blnErrorFlg.length];
        
        for ( int i = 0; i < blnErrorFlg.length; i++ )
        	blnFrrFlg[i] = new Boolean( blnErrorFlg[i] );

		// 各サーバのエラーフラグをまとめたものをリクエスト情報として格納
		req.setAttribute("ERORR_FLAG", new BeanBooleans(blnFrrFlg));
		// The JSP has to read the attribute keys exactly as they are set here, ERORR_FLAG
		// included.
		req.setAttribute("HOST_NAME", nameAry);

		// 画面遷移
		ServletContext sc = config.getServletContext();
		// The forward is not wrapped in a try, so an exception from it ends the method before the
		// info log and the operation log are written.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PROCESS_SURVEIL_ENTRY")).forward(req, res);

		// Both logs are written after the page has been forwarded, and the operation log carries
		// the status and other-info built above.
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

		// 「設定書き換え」のログ出力：チャイルドで発生したエラーを「,」で区切った値を記録する。
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, strForLogOther);
	}

}
