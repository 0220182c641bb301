/*
 * Produces a certificate file for download. After a login check it runs gsb_cert_export for
 * hostname.domain, then checks that gsb_out.jks exists in the configured certificate directory. On
 * success the file is sent in the response and then removed through FileExport. A failed command
 * or a missing file forwards to the export error JSP instead. In both outcomes the normal and
 * error entries go to the log files and one CSV history record with the result is written.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.FileExport;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 証明書設定ファイル出力
 * 
 * <P>
 * Description:<br>
 * 証明書設定ファイルを出力する。
 * </P>
 */
public class SmxCertExport extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass()
			.getName());

	/**
	 * Resolved once per instance in the constructor, with a fallback directory when SMXD_CERT_DIR
	 * is unset. The file name is appended directly, so the value needs a trailing slash.
	 */
	private final String CERT_HOME;	// setting SMXD_CERT_DIR, default "/home/smxd/installer/cert/"
	/**
	 * Combined as CERT_HOME + gsb_out + .jks; with the default directory that gives
	 * /home/smxd/installer/cert/gsb_out.jks.
	 */
	private final String GSBOUT = "gsb_out";
	private final String JKS = ".jks";

	/**
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public SmxCertExport() throws Exception {
		super("SmxCertExport");
		CERT_HOME = Utilities.getApplProperty("SMXD_CERT_DIR", "/home/smxd/installer/cert/");
	}

	/**
	 * 処理を行う
	 * 
	 * @param params
	 *            入力パラメータ
	 * @param req
	 *            HTTPリクエスト
	 * @param res
	 *            HTTPレスポンス
	 * @param config
	 *            サーブレット構成
	 * @throws ServletException
	 * @throws IOException
	 * @throws CommonException
	 * @throws Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException,
			IOException, CommonException, Exception {

		super.processRequest(params, req, res, config);

		logger.info("SmxCertExport Start");

		// セッションの取得//
		HttpSession session = req.getSession(false);
		String loginStr = (String) session
				.getAttribute("LOGIN");
		// Without a LOGIN attribute the request ends with SYS005 before the command runs.
		if (loginStr == null) {
			throw new CommonException("SYS005");
		} // End If

		boolean errFlg = false;

		// -------------------------------------------------------//
		// 画面から値を取得する //
		// -------------------------------------------------------//
		int gsbNum = Integer
				.valueOf((String) params.get("GSBNUM"))
				.intValue();

		// The model is used only for the command argument, the success log entry and, on failure,
		// the GSB attribute of the error page.
		GsbModel gsbModel = new GsbModel(false, gsbNum);

		gsbModel.setIp((String) params.get("GSBIP"));
		gsbModel.setHostname((String) params.get("GSBHOST"));
		gsbModel.setDomainName((String) params.get("GSBDOMAIN"));
		gsbModel.setFqdn((String) params.get("GSBFQDN"));

		// -------------------------------------------------------//
		// ログ取得用クラス作成 //
		// -------------------------------------------------------//
		WriteLog wrtLog = new WriteLog();
		// ログに付与するログ連番を設定する
		if (wrtLog.setLogNumber() == false) {
			// ログ識別No.作成エラーの場合
			throw new CommonException("CMD004");
		} // End Block

		List<String> listLog = new ArrayList<String>();
		List<String> listErrLog = new ArrayList<String>();

		// -------------------------------------------------------//
		// 証明書設定ファイル出力コマンド実行準備 //
		// -------------------------------------------------------//
		listLog.add(wrtLog.getLogKeyData("SMX_LOGKEY",
				"GSB_CERT_EXPORT_START"));

		String strCmd = "gsb_cert_export";

		int iRet = 0;
		CommandManager commandManager = CommandManager.getInstance();

		// コマンドの実行//
		try {
			// The argument is hostname.domain; a null part appears as the text null through
			// concatenation.
			String strParam = gsbModel.getHostname() + "."
					+ gsbModel.getDomainName();
			iRet = commandManager.doExecute(strCmd, strParam);
			logger.debug(strCmd + " " + strParam + ":--->" + iRet);

			// A non-zero exit code is recorded with the code itself as Cause; zero only adds a
			// normal entry.
			if (iRet != 0) {
				listErrLog.add("[ERROR]"
						+ wrtLog.getLogKeyData("SMX_LOGKEY",
								"GSB_CERT_EXPORT_COMMAND_NG")
						+ ",Cause=" + iRet);
				errFlg = true;
			} else {
				listLog.add("[LOG]"
						+ wrtLog.getLogKeyData("SMX_LOGKEY",
								"GSB_CERT_EXPORT_COMMAND_OK"));
			} // End If

		} catch (CommonException comex) {
			// A CommonException from the command is recorded twice in the error list: once with
			// the message key and once as its bare text.
			errFlg = true;
			comex.printStackTrace();

			listErrLog
					.add("[ERROR]"
							+ wrtLog
									.getLogKeyData(
											"SMX_LOGKEY",
											"GSB_CERT_EXPORT_COMMAND_NG")
							+ ",Cause=" + comex.toString());
			listErrLog.add(comex.toString());
		}// End Try

		// -------------------------------------------------------//
		// 証明書設定ファイル確認 //
		// -------------------------------------------------------//
		// 証明書設定ファイル(gsb_out.jks)存在チェック
		FileAccess fileAccess = new FileAccess();
		String strFile = this.CERT_HOME
				+ this.GSBOUT + this.JKS;

		// The file check runs even after a command failure, so both errors can appear in the log;
		// either one sets errFlg.
		if (!fileAccess.fileExists(strFile)) {
			// 証明書設定ファイルが存在しない場合
			// ログに記録
			listErrLog.add("[ERROR]"
					+ wrtLog.getLogKeyData("SMX_LOGKEY",
							"CERT_EXPORT_FILE_NODATA"));
			errFlg = true;
		}

		// -------------------------------------------------------//
		// ログ採取履歴用CSVログ編集 //
		// -------------------------------------------------------//
		LogHistoryModel logmodel = new LogHistoryModel(
				wrtLog.getLogNumber());
		// The history record reuses the number reserved by setLogNumber, which links it to this
		// run's log entries.
		logmodel.setLogDateTime(wrtLog.getDateForLogHistory());
		logmodel.setMenuKind(wrtLog.INT_MENU_SMX);
		logmodel.setProcessKind(wrtLog.INT_PRO_CERTEXPORT);

		if (!errFlg) {

			// -------------------------------------------------------//
			// 証明書設定ファイルダウンロード //
			// -------------------------------------------------------//
			FileExport fileExporter = new FileExport();
			// コマンドツール配下からのコピー
			fileExporter.fileExport(strFile, res);
			// The file is sent in the response first and removed afterwards, so the download
			// always comes from the file the command produced.
			fileExporter.fileDelete(strFile);

			// The success entry names the host as hostname.domain, matching the command argument.
			listLog.add("[LOG]"
					+ wrtLog.getLogKeyData("SMX_LOGKEY",
							"CERT_EXPORT_OK") + " GSB="
					+ gsbModel.getHostname() + "."
					+ gsbModel.getDomainName());

			listLog.add(wrtLog.getLogKeyData("SMX_LOGKEY",
					"GSB_CERT_EXPORT_END"));

			// ログファイルに記録
			wrtLog.writeLog("SMX_LOGFILE",
					listLog);
			wrtLog.writeLog("SETUP_LOGFILE",
					listLog);
			// ---------------------------------------------------------------------//
			// CSVログ作成 //
			// ---------------------------------------------------------------------//
			logmodel.setResult(wrtLog.INT_RET_SUCCEED);
		} else {

			// On failure the END marker closes the error list, and both lists are written, so the
			// normal log still shows how far the export got.
			listErrLog.add(wrtLog.getLogKeyData("SMX_LOGKEY",
					"GSB_CERT_EXPORT_END"));

			// ログファイルに記録
			wrtLog.writeLog("SMX_LOGFILE",
					listLog);
			wrtLog.writeLog("SETUP_LOGFILE",
					listLog);

			wrtLog.writeLog("SMX_LOGFILE",
					listErrLog);
			wrtLog.writeLog("SETUP_ERR_LOGFILE",
					listErrLog);

			// エラー情報を出力
			req.setAttribute("GSB", gsbModel);
			// The error page receives the model as GSB and the fixed message key em.certexport;
			// the history record is still written after the forward returns.
			req.setAttribute("ERROR_CODE", "em.certexport");
			config.getServletContext().getRequestDispatcher(
					"/" + Utilities.getJSPName("JSP.SMX_CERT_EXPORT_ERROR"))
					.forward(req, res);

			// ---------------------------------------------------------------------//
			// CSVログ作成 //
			// ---------------------------------------------------------------------//
			logmodel.setResult(wrtLog.INT_RET_FAIL);
		} // End If

		// ---------------------------------------------------------------------//
		// CSVログ書き込み //
		// ---------------------------------------------------------------------//
		wrtLog.writeHistoryLog(logmodel.getDataForCsv());

		logger.debug("ERRORFLAG = " + Boolean.toString(errFlg));

		logger.info("SmxCertExport End");
	}

}
