/*
 * Handles the certificate upload and shows its progress. It checks the login, rebuilds the model
 * from the form fields and streams the head of a progress page to the browser. It then writes up
 * to three uploaded parts under the SETUP_HOME directory and runs gsb_cert_import for
 * hostname.domain. Each stage runs only while errFlg is still false, so the first failure skips
 * every later write and the command. Normal and error entries are gathered in two lists and
 * written to the log files along with one CSV history record, and the outcome and form values are
 * printed as hidden fields before the page foot.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.ProgressBarDisplay;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 証明書設定ファイル取込
 * 
 * <P>
 * Description:<br>
 * 証明書設定ファイル取込
 * </P>
 */
public class SmxCertImport extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass()
			.getName());

	/**
	 * Step count given to ProgressBarDisplay when the progress page is set up for this request.
	 */
	private final int PROG_NUM = 1;

	/**
	 * A property key, not a path: it is resolved through Utilities.getApplProperty and the file
	 * name is appended by plain concatenation, so the configured directory needs its trailing
	 * separator.
	 */
	private final String SETUP_HOME = "SETUP_HOME";

	/**
	 * File names under SETUP_HOME for the main, middle and sign-out parts; the main part's upload
	 * name must end in jks even though its bytes are stored as cert.txt.
	 */
	private final String CERT = "cert.txt";
	private final String MIDDLECERT = "middle_cert.txt";
	private final String SIGNOUTCERT = "signout_cert.txt";

	/**
	 * Set in processRequest before any output and read by progressHtml, so progressHtml can only
	 * be used after that assignment.
	 */
	private ProgressBarDisplay prog = null;

	/**
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public SmxCertImport() throws Exception {
		super("SmxCertImport");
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
	 * @throws java.io.IOException
	 * @throws CommonException
	 * @throws Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws java.io.IOException, CommonException, Exception {

		// The upload parts read below come from the inherited urlParameters field, not from the
		// params argument.
		super.processRequest(params, req, res, config);

		logger.info("SmxCertImport Start");

		// セッションの取得//
		HttpSession session = req.getSession(false);
		String loginStr = (String) session
				.getAttribute("LOGIN");
		// Without a LOGIN attribute the request ends with SYS005 before anything is written to the
		// response.
		if (loginStr == null) {
			throw new CommonException("SYS005");
		} // End If

		// signoutnoFlg records that the sign-out part was empty; that is allowed alone but becomes
		// an error if a middle certificate is imported afterwards.
		boolean errFlg = false;
		boolean signoutnoFlg = false;
		String strErrorCode = "";

		WriteLog wrtLog = new WriteLog();
		FileAccess fileAccess = new FileAccess();

		// -------------------------------------------------------//
		// 画面から値を取得する //
		// -------------------------------------------------------//
		int gsbNum = Integer
				.valueOf((String) params.get("GSBNUM"))
				.intValue();

		// The model holds the four form values so they can build the command argument and be
		// echoed back unchanged in the hidden fields; a missing or non-numeric GSBNUM throws from
		// Integer.valueOf before any output.
		GsbModel gsbModel = new GsbModel(false, gsbNum);

		gsbModel.setIp((String) params.get("GSBIP"));
		gsbModel.setHostname((String) params.get("GSBHOST"));
		gsbModel.setDomainName((String) params.get("GSBDOMAIN"));
		gsbModel.setFqdn((String) params.get("GSBFQDN"));

		ServletContext context = config.getServletContext();
		// The SERVER context attribute is needed to build the progress page; without it the
		// request also ends with SYS005.
		String strServer = (String) context.getAttribute("SERVER");
		if (strServer == null) {
			throw new CommonException("SYS005");
		} // End If

		prog = new ProgressBarDisplay(this.PROG_NUM, req.getLocale());
		prog.setDataHTML("SMXCERTIMPORT", strServer);

		// -------------------------------------------------------//
		// ログ取得用クラス作成 //
		// -------------------------------------------------------//
		// ログに付与するログ連番を設定する
		if (wrtLog.setLogNumber() == false) {
			// ログ識別No.作成エラーの場合
			throw new CommonException("CMD004");
		} // End Block

		// The content type is set before getWriter so that the writer encodes in EUC-JP. The head
		// lines are flushed at once, so the browser shows the page while the files are written and
		// the command runs.
		res.setContentType("text/html;charset=euc-jp");
		List htmlHead = prog.getlistHTMLHead();
		PrintWriter out = res.getWriter();

		int cnt;
		for (cnt = 0; cnt < htmlHead.size(); cnt++) {
			logger.debug(htmlHead.get(cnt));
			out.println(htmlHead.get(cnt));
		}
		res.flushBuffer();

		// listLog takes normal entries and listErrLog error entries, each built by getLogKeyData
		// from SMX_LOGKEY and a message key. The two lists end up in different log files.
		List<String> listLog = new ArrayList<String>();
		List<String> listErrLog = new ArrayList<String>();

		// ---------------------------------------------------------------------//
		// 証明書設定ファイル取込 //
		// ---------------------------------------------------------------------//
		listLog.add(wrtLog.getLogKeyData("SMX_LOGKEY",
				"GSB_CERT_IMPORT_START"));

		// ファイル名を取得
		String certFileName = (String) urlParameters
				.get("CERTFILENAME");
		// チェックする拡張子
		String imageExtension = "jks";

		// 入力された証明書設定ファイルの拡張子をチェックする
		if (!Utilities.checkExt(certFileName, imageExtension)) {
			// 拡張子が異なる場合
			errFlg = true;
			// A wrong extension only sets errFlg, so all three writes and the command are skipped
			// and the method still goes on to logging and the hidden fields.
			listErrLog.add("[ERROR]"
					+ wrtLog.getLogKeyData("SMX_LOGKEY",
							"CERTFILE_KIND_NG"));
		}

		if (!errFlg) {
			// Each upload field maps to a Hashtable whose content entry holds the file bytes.
			Hashtable certPart = (Hashtable) urlParameters
					.get("CERTFILE");

			byte[] certBytes = (byte[]) certPart.get("content");

			// The main part is mandatory: an empty byte array is an error (CERT_NODATA), unlike
			// the sign-out and middle parts.
			if (certBytes.length > 0) {
				try {

					// -------------------------------------------------------//
					// 証明書設定(cert.txt)ファイル出力 //
					// -------------------------------------------------------//
					String certFile = Utilities.getApplProperty(SETUP_HOME)
							+ this.CERT;
					fileAccess.writeInBynaryFile(certFile, certBytes);

					// Each completed step prints one progress line (main, sign-out, middle, then
					// the command), so a full success prints four.
					progressHtml(res, out);

					listLog.add("[LOG]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"CERT_IMPORT_OK"));

				} catch (Exception ex) {

					// A write failure is caught and logged with the exception text as Cause, so
					// the response is still completed instead of the method throwing midway.
					errFlg = true;
					listErrLog.add("[ERROR]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"CERT_IMPORT_NG") + ",Cause=" + ex.toString());
				}
			} else {
				errFlg = true;
				listErrLog.add("[ERROR]"
						+ wrtLog.getLogKeyData("SMX_LOGKEY",
								"CERT_NODATA"));

			}

		}

		// Reached only when cert.txt was written successfully.
		if (!errFlg) {

			Hashtable signoutPart = (Hashtable) urlParameters
					.get("SIGNOUTFILE");

			byte[] signoutBytes = (byte[]) signoutPart.get("content");

			if (signoutBytes.length > 0) {
				try {

					// -------------------------------------------------------//
					// 証明書設定(signout_cert.txt)ファイル出力 //
					// -------------------------------------------------------//
					String signoutFile = Utilities
							.getApplProperty(SETUP_HOME)
							+ this.SIGNOUTCERT;
					fileAccess.writeInBynaryFile(signoutFile,
							signoutBytes);

					progressHtml(res, out);

					listLog.add("[LOG]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"SIGNOUTCERT_IMPORT_OK"));

				} catch (Exception ex) {

					errFlg = true;
					listErrLog
							.add("[ERROR]"
									+ wrtLog.getLogKeyData(
											"SMX_LOGKEY",
											"SIGNOUTCERT_IMPORT_NG")
									+ ",Cause=" + ex.toString());
				}
			} else {

				// 取込がなくてもエラーとはしない
				signoutnoFlg = true;
				// An empty sign-out part is logged as a normal entry and does not set errFlg.
				listLog.add("[LOG]"
						+ wrtLog.getLogKeyData("SMX_LOGKEY",
								"SIGNOUTCERT_NODATA"));

			}

		}

		if (!errFlg) {

			Hashtable middlePart = (Hashtable) urlParameters
					.get("MIDDLEFILE");

			byte[] middleBytes = (byte[]) middlePart.get("content");

			// Example: main and middle non-empty with sign-out empty. cert.txt and middle_cert.txt
			// are written, the check below then sets errFlg, and the command never runs.
			if (middleBytes.length > 0) {
				try {
					// -------------------------------------------------------//
					// 証明書設定(middle_cert.txt)ファイル出力 //
					// -------------------------------------------------------//
					String middlecertFile = Utilities
							.getApplProperty(SETUP_HOME)
							+ this.MIDDLECERT;
					fileAccess.writeInBynaryFile(middlecertFile,
							middleBytes);

					progressHtml(res, out);

					listLog.add("[LOG]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"MIDDLECERT_IMPORT_OK"));

				} catch (Exception ex) {

					errFlg = true;
					listErrLog
							.add("[ERROR]"
									+ wrtLog.getLogKeyData(
											"SMX_LOGKEY",
											"MIDDLECERT_IMPORT_NG")
									+ ",Cause=" + ex.toString());
				}

				// A middle certificate without a sign-out certificate is rejected, but only after
				// middle_cert.txt has already been written.
				if (!errFlg && signoutnoFlg) {

					//中間証明書が取り込まれた場合に、
					//サインアウト証明書が取り込まれていなければエラー
					errFlg = true;
					listErrLog.add("[Error]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"SIGNOUTCERT_NODATA"));

				}

			} else {

				// 取込がなくてもエラーとはしない
				logger.debug("middle_cert is none.");

				// An empty middle part is only logged, so main plus sign-out alone is a valid
				// import.
				listLog.add("[LOG]"
						+ wrtLog.getLogKeyData("SMX_LOGKEY",
								"MIDDLECERT_NODATA"));
			}

		}

		// ---------------------------------------------------------------------//
		// ログファイル書き出し //
		// ---------------------------------------------------------------------//
		if (!errFlg) {
			// On success the start and import entries are written here, before the command runs.
			// The list is then cleared, so the unconditional write further down adds only the
			// command's entries.
			wrtLog.writeLog("SMX_LOGFILE",
					listLog);
			wrtLog.writeLog("SETUP_LOGFILE",
					listLog);

			listLog.clear();
			// -------------------------------------------------------//
			// 証明書設定ファイル取込コマンド実行準備 //
			// -------------------------------------------------------//
			String strCmd = "gsb_cert_import";

			int iRet = 0;
			CommandManager commandManager = CommandManager.getInstance();

			// 証明書設定ファイル取込コマンド実行//
			try {
				// The command argument is hostname.domain. A null part appears as the text null,
				// because string concatenation converts it that way.
				String strParam = gsbModel.getHostname() + "."
						+ gsbModel.getDomainName();
				iRet = commandManager.doExecute(strCmd,
						strParam);
				logger.debug(strCmd + " " + strParam + ":--->" + iRet);

				// Only exit code zero counts as success; any other code records GSB_CERT_IMPORT_NG
				// without a Cause.
				if (iRet != 0) {
					errFlg = true;
					listErrLog.add("[ERROR]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"GSB_CERT_IMPORT_NG"));
				} else {

					progressHtml(res, out);
					listLog.add("[LOG]"
							+ wrtLog.getLogKeyData("SMX_LOGKEY",
									"GSB_CERT_IMPORT_OK"));
					listLog.add(wrtLog.getLogKeyData("SMX_LOGKEY",
							"GSB_CERT_IMPORT_END"));
				}

			} catch (CommonException comex) {
				// Only CommonException is caught here; any other exception from the command leaves
				// the method after the page head has already been sent.
				errFlg = true;
				listErrLog.add("[LOG]"
						+ wrtLog.getLogKeyData("SMX_LOGKEY",
								"GSB_CERT_IMPORT_NG") + ",Cause="
						+ comex.toString());
			}

		}

		// -------------------------------------------------------//
		// ログ採取履歴用CSVログ編集 //
		// -------------------------------------------------------//
		LogHistoryModel logmodel = new LogHistoryModel(
				wrtLog.getLogNumber());
		// The history record reuses the log number reserved by setLogNumber, which ties it to the
		// log entries of this run.
		logmodel.setLogDateTime(wrtLog.getDateForLogHistory());
		logmodel.setMenuKind(wrtLog.INT_MENU_SMX);
		logmodel.setProcessKind(wrtLog.INT_PRO_CERTIMPORT);

		// ---------------------------------------------------------------------//
		// ログファイル書き出し //
		// ---------------------------------------------------------------------//
		wrtLog.writeLog("SMX_LOGFILE",
				listLog);
		wrtLog.writeLog("SETUP_LOGFILE",
				listLog);

		// ---------------------------------------------------------------------//
		// CSVログ作成 //
		// ---------------------------------------------------------------------//
		if (errFlg) {
			// On failure the END marker is added to the error list, so it closes the error log
			// rather than the normal one.
			listErrLog.add(wrtLog.getLogKeyData("SMX_LOGKEY",
					"GSB_CERT_IMPORT_END"));

			// ログファイルに記録
			wrtLog.writeLog("SMX_LOGFILE",
					listErrLog);
			wrtLog.writeLog("SETUP_ERR_LOGFILE",
					listErrLog);

			logmodel.setResult(wrtLog.INT_RET_FAIL);
		} else {
			logmodel.setResult(wrtLog.INT_RET_SUCCEED);
		}

		// ---------------------------------------------------------------------//
		// CSVログ書き込み //
		// ---------------------------------------------------------------------//
		wrtLog.writeHistoryLog(logmodel.getDataForCsv());

		logger.debug("[DATA]ERRORFLAG=" + Boolean.toString(errFlg));

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORFLAG\" VALUE=\"");
		// ERRORFLAG is printed as true or false, which SmxCertImportResultCheck reads back with
		// Boolean.parseBoolean. Text values go through escapeHtml because they sit inside quoted
		// attributes.
		out.print(Boolean.toString(errFlg));
		out.println("\">");

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORCODE\" VALUE=\"");
		out.print(escapeHtml(strErrorCode));
		out.println("\">");

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBNUM\" VALUE=\"");
		// GSBNUM is an int and is printed without escaping.
		out.print(gsbModel.getGsbNum());
		out.println("\">");

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBFQDN\" VALUE=\"");
		out.print(escapeHtml(gsbModel.getFqdn()));
		out.println("\">");

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBIP\" VALUE=\"");
		out.print(escapeHtml(gsbModel.getIp()));
		out.println("\">");

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBHOST\" VALUE=\"");
		out.print(escapeHtml(gsbModel.getHostname()));
		out.println("\">");

		// データを書き込む//
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBDOMAIN\" VALUE=\"");
		out.print(escapeHtml(gsbModel.getDomainName()));
		out.println("\">");

		// The foot lines come after the hidden fields; the final flush and close end the response.
		List htmlFoot = prog.getlistHTMLFoot();

		for (cnt = 0; cnt < htmlFoot.size(); cnt++) {
			logger.debug(htmlFoot.get(cnt));
			out.println(htmlFoot.get(cnt));
		}
		res.flushBuffer();
		out.close();
	}

	/**
	 * 進捗表示のHTMLを出力する
	 */
	private void progressHtml(HttpServletResponse res, PrintWriter out)
			throws IOException {
		// Prints the builder's report lines and flushes at once, so each step appears in the
		// browser as it completes instead of when the page ends.
		List htmlProgress = prog.getstrReportLine();

		int cnt;
		for (cnt = 0; cnt < htmlProgress.size(); cnt++) {
			logger.debug(htmlProgress.get(cnt));
			out.println(htmlProgress.get(cnt));
		}
		res.flushBuffer();
	}

	/**
	 * HTML属性値用に特殊文字をエスケープする（nullはそのまま返す）
	 */
	private static String escapeHtml(String value) {
		// null is returned as is, and PrintWriter.print then writes it as the text null.
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again; for example a"<b becomes a&quot;&lt;b.
		return value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

}
