/*
 * Handles a logged-in request to export a certificate signing request for one GSB entry as a zip
 * download. It reads the setup sheet models through FileAccess, checks the requested GSB number
 * against both the GSB list and the certificate list, and applies the form fields to the matching
 * certificate model. It then writes a temporary input props file, runs the external
 * "gsb_csr_export" command and looks for the resulting zip under CSR_HOME. Each step runs only
 * while errFlg is still false; a failure forwards to an error JSP, otherwise the zip is handed to
 * FileExport and deleted. Trace and error lines gather in two lists that are written at the end,
 * together with one history log record.
 */
package jp.co.caldabex.nanako.setup;

import java.io.File;
import java.io.IOException;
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
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.FileExport;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * ＳＭＸ証明書要求ＣＳＲダウンロード
 * 
 */
public class SmxCsrExport extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Joined directly with OUT_PREFIX and no separator, so the setting needs a trailing slash;
	 * with the default and host "gsb1" the zip path is
	 * "/home/smxd/installer/cert/gsb_out_gsb1.zip".
	 */
	private final String CSR_HOME;	// setting SMXD_CERT_DIR, default "/home/smxd/installer/cert/"
	private final String OUT_PREFIX = "gsb_out_";
	private final String ZIP_EXT = ".zip";
	/**
	 * GSB certificate entries begin at this index in the certificate list, so GSB list entry i
	 * pairs with certificate entry i+2; for example, GSBNUM 1 gives gsbIndex 0 and certificate
	 * index 2.
	 */
	private final int GSB_START_NUM = 2;

	public SmxCsrExport() throws Exception {
		super("SmxCsrExport");
		CSR_HOME = Utilities.getApplProperty("SMXD_CERT_DIR", "/home/smxd/installer/cert/");
	}

	@Override
	public void processRequest(Hashtable params,
			HttpServletRequest req, HttpServletResponse res,
			ServletConfig config) throws ServletException, IOException,
			CommonException, Exception {

		super.processRequest(params, req, res, config);

		logger.info("SmxCsrExport Start");

		// セッション取得
		HttpSession session = req.getSession(false);

		// getSession(false) does not create a session, so a missing session and a missing LOGIN
		// attribute both end in SYS005.
		String loginStr = session == null ? null : (String)session.getAttribute("LOGIN");
		if(loginStr==null){
			throw new CommonException("SYS005");
		}

		boolean errFlg = false;
		boolean makeInputProps=false;

		// 要求のgsbNumをセット
		int gsbNum = Integer.valueOf((String)params.get("GSBNUM"));
		// This model is built from the request alone; it supplies the server name for the input
		// props path, the error page attribute and the success log, while the checks below use the
		// model read from the setup sheet.
		GsbModel gsbModel = new GsbModel(false, gsbNum);
		gsbModel.setIp((String)params.get("GSBIP"));
		gsbModel.setHostname((String)params.get("GSBHOST"));
		gsbModel.setDomainName((String)params.get("GSBDOMAIN"));
		gsbModel.setFqdn((String)params.get("GSBFQDN"));
		WriteLog wrtLog = new WriteLog();
		// The result of setLogNumber is ignored, so processing goes on whether or not it succeeds.
		if(!wrtLog.setLogNumber()){
			// 今のところ何もなし。
		}

		List<String> listLog = new ArrayList<String>();
		List<String> listErrLog = new ArrayList<String>();

		// ログの出力処理に進んだことを記憶(エラーログ、トレースログ両方)
		listLog.add(wrtLog.getLogKeyData(
				"SMX_LOGKEY", "GSB_CSR_EXPORT_START"));

		// セットアップシートの読み込み
		FileAccess fileAcc = new FileAccess();
		// The primary model is required, whereas a null secondary model below is skipped and only
		// a non-null incomplete one counts as an error.
		PrimaryAuthModel pModel = fileAcc.getPrimaryAuthPropsModel("setup");
		if(pModel == null) {
			listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
					"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
					+ ",Cause=PrimaryAuthModel is null");
			errFlg = true;
		} else if(!pModel.checkSetDataAll()) {
			listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
					"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
					+ ",Cause=PrimaryAuthModel is less");
			errFlg = true;
		}

		SecondaryAuthModel sModel = fileAcc.getSecondaryAuthPropsModel("setup");
		if(sModel != null) {
			if(!sModel.checkSetDataAll()) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
						+ ",Cause=SecondaryAuthModel is less");
				errFlg = true;
			}
		}

		// GSBデータ群の読み込み
		List<GsbModel> gModelList = fileAcc.getGsbPropsModel("setup");

		//GSBの証明書情報をセットアップシートの2(GSB_START_NUM)番目以降に保存しているので
		List<CertModel> cModelList = fileAcc.getCertPropsModelList("setup");
		List<CertModel> gCertList = new ArrayList<CertModel>();
		String strInputProps = "";

		// If the certificate list has fewer than size+2 entries, get throws
		// IndexOutOfBoundsException and it leaves this method.
		for(int i=0;i<gModelList.size();i++){
			gCertList.add(cModelList.get(i+GSB_START_NUM));
		}

		// gsbNumのインデックスを取得
		int gsbIndex = gsbNum - 1;
		String gsbHost = null;
		String gsbDomain = null;
		// GSBNUM is 1-based, so 0 or any value above the GSB count is rejected here.
		if(gsbIndex < 0 || gsbIndex >= gModelList.size()) {
			listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
					"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
					+ ",Cause=gsbNum is IndexOutOfBounds");
			errFlg = true;
		} else {
			GsbModel gModel = gModelList.get(gsbIndex);
			if(gModel == null) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
						+ ",Cause=GsbModel is null");
				errFlg = true;
			} else if(gModel.getGsbNum() != gsbNum) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
						+ ",Cause=GsbNum is unmatch");
				errFlg = true;
			} else if(!gModel.checkSetDataAll()) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
						+ ",Cause=GsbModel is less");
				errFlg = true;
			} else {
				gsbHost = gModel.getHostname();
				gsbDomain = gModel.getDomainName();
			}
		}

		CertModel cModel = null;
		// The certificate checks run even when the GSB checks failed, so a single request can log
		// several causes.
		if(gsbIndex < 0 || gsbIndex >= gCertList.size()) {
			listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
					"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
					+ ",Cause=gsbNum is IndexOutOfBounds");
			errFlg = true;
		} else {
			cModel = gCertList.get(gsbIndex);
			if(cModel == null) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
						+ ",Cause=CertModel is null");
				errFlg = true;
			} else if(!cModel.checkSetDataAll()) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_SETUP_PROPS_READ_ERROR")
						+ ",Cause=CertModel is less");
				errFlg = true;
			} else {
				//出力項目チェック
				cModel.checkEnable();
				//フォーム入力情報設定
				cModel.setCommonNameOut((String)params.get("CN_OUT"));
				cModel.setPostNameOut((String)params.get("OU_OUT"));
				cModel.setCompanyNameOut((String)params.get("O_OUT"));
				cModel.setMunicipalNameOut((String)params.get("L_OUT"));
				cModel.setCityNameOut((String)params.get("ST_OUT"));
				cModel.setCountryNameOut((String)params.get("C_OUT"));
				cModel.setKeySizeOut((String)params.get("KEYSIZE_OUT"));
				// The error list is read after all seven setters, and each entry in it adds one
				// PARAMS_ERROR line carrying its own error code.
				ValidationException errors = cModel.getErrList();

				if (errors.getErrorSize()!=0){
					errors.beforeFirst();
					while(errors.next()){
						listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
								"SMX_LOGKEY","GSB_CSR_EXPORT_PARAMS_ERROR") +
								",Cause=" + errors.getErrorCode());
					}
					errFlg = true;
				}
			}
		}

		// inputファイル作成
		if(!errFlg) {
			try {
				// makeInputProps is set only after the write returns, so the cleanup further down
				// never deletes a file that this request did not write.
				fileAcc.writeGsbModelOut(pModel, sModel, gModelList, gCertList, gsbNum,
						"input" + ".props");
				strInputProps = Utilities.getApplProperty("SETUP_HOME")+gsbModel.getServer()+"_"+
				"input" + ".props";
				makeInputProps = true;
			} catch (CommonException cme) {
				cme.printStackTrace();
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_GSB_INPUT_WRITE_ERR") +
						",Cause=" + cme.getErrorCode());
				errFlg = true;
			}
		}

		String strZip = "";
		if (!errFlg) {
			//-----------------------------------------------------------------
			// CSR作成
			//-----------------------------------------------------------------
			// コマンド名
			String strCmd = "gsb_csr_export";
			// コマンド実行結果
			int iRet = 0;

			// コマンド実行
			CommandManager commandManager = CommandManager.getInstance();
			try
			{
				// コマンドの実行
				// GsbModelオブジェクトからパラメータに設定する
				String strParam = gsbHost + "." + gsbDomain + " " + strInputProps;
				iRet = commandManager.doExecute(strCmd, strParam); // コマンド実行結果を設定する
				logger.debug(strCmd + " " + strParam + ":--->" + "" + iRet);

				// リターンコードが0（正常終了）以外ならば
				if (iRet != 0) {
					listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
							"SMX_LOGKEY","GSB_CSR_EXPORT_COMMAND_NG") +
							",Cause=" + iRet);
					errFlg = true;
				} else {
					listLog.add("[LOG]" + wrtLog.getLogKeyData(
							"SMX_LOGKEY", "GSB_CSR_EXPORT_COMMAND_OK"));
				}
			}
			catch(CommonException comex)
			{
				errFlg = true;
				comex.printStackTrace();
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY","GSB_CSR_EXPORT_COMMAND_NG") +
						",Cause=" + comex.toString());

			} // CommandManager
			// zipファイルの存在チェック
			FileAccess zipFileAcc = new FileAccess();
			// The zip name uses the host from the setup sheet, matching the name passed to the
			// command.
			strZip = CSR_HOME + OUT_PREFIX + gsbHost + ZIP_EXT;
			if(!zipFileAcc.fileExists(strZip)) {
				listErrLog.add("[ERROR]" + wrtLog.getLogKeyData(
						"SMX_LOGKEY", "CSR_EXPORT_FILE_NODATA"));
				errFlg = true;
			}
		}

		// ログの履歴ログ作成準備
		LogHistoryModel logmodel = new LogHistoryModel(wrtLog.getLogNumber());
		logmodel.setLogDateTime(wrtLog.getDateForLogHistory());
		logmodel.setMenuKind(wrtLog.INT_MENU_SMX);
		logmodel.setProcessKind(wrtLog.INT_PRO_CSREXPORT);

		// The temporary input props file is removed in both the success and the error branch,
		// before the result is known.
		if(makeInputProps) {
			File inputProps = new File(strInputProps);
			if(inputProps.exists()) {
				inputProps.delete();
			}
		}
		// On error the end key is added to the error list; trace lines go to the SMX and setup
		// logs and error lines to the SMX and setup error logs.
		if(errFlg) {
			listErrLog.add(wrtLog.getLogKeyData(
					"SMX_LOGKEY", "GSB_CSR_EXPORT_END"));
			wrtLog.writeLog("SMX_LOGFILE", listLog);
			wrtLog.writeLog("SETUP_LOGFILE", listLog);
			wrtLog.writeLog("SMX_LOGFILE", listErrLog);
			wrtLog.writeLog("SETUP_ERR_LOGFILE", listErrLog);
			//エラーコードをセット
			req.setAttribute("GSB", gsbModel);
			req.setAttribute("ERROR_CODE", "em.csrexport");
			//エラー画面へ
            ServletContext sc = config.getServletContext();
            // The forward happens before the result is set, which is fine because logmodel is only
            // written to the history log after this branch.
            sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SMX_CERT_EXPORT_ERROR")).forward(req, res);
            // 履歴ログを一旦失敗に作成
            logmodel.setResult(wrtLog.INT_RET_FAIL);
        } else {
			// ダウンロード
			FileExport fileExp = new FileExport();
			// The zip is deleted right after it is sent, so each export needs a fresh command run.
			fileExp.fileExport(strZip, res);
			fileExp.fileDelete(strZip);
			listLog.add("[LOG]" + wrtLog.getLogKeyData(
					"SMX_LOGKEY", "CSR_EXPORT_OK")
					+ " GSB="+gsbModel.getHostname()+"."+gsbModel.getDomainName());
			listLog.add(wrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CSR_EXPORT_END"));
			wrtLog.writeLog("SMX_LOGFILE", listLog);
			wrtLog.writeLog("SETUP_LOGFILE", listLog);
			// 履歴ログを成功に作成
			logmodel.setResult(wrtLog.INT_RET_SUCCEED);
		}

		// Exactly one history record is written per request that gets past the login and GSBNUM
		// parsing, with the result set in whichever branch ran.
		wrtLog.writeHistoryLog(logmodel.getDataForCsv());

		logger.info("SmxCsrExport End");
    }
}
