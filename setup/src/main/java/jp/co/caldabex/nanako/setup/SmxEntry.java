package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.IsbModel;
import jp.co.caldabex.nanako.setup.model.LicenseModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.nanako.setup.model.ServerPwdModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkIfcfgModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkModel;
import jp.co.caldabex.nanako.setup.model.SystemPwdModel;
import jp.co.caldabex.nanako.util.LicenseCmd;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/*
 *　========================================================================
 *　Title       : SMX設定(SmxEntry) サーブレット クラス
 *　Description : SMX設定 サーブレット クラス(認証サーバの登録/更新)
 *　========================================================================
 */
public class SmxEntry extends CommonController {
	private Logger logger = Logger.getLogger(this.getClass().getName());

	/** サーバ最大数 */
	private int SERVERMAX = 12;

	/** ログファイル用リストクラス */
	private List<String> logList = null;

	/** エラー時処理用ファイルファイル用リストクラス */
	private List<String> logErrList = null;

	/**
	 * OKフラグ
	 */
	private boolean okFlg = false;
	
	/** ログファイルライター*/
	private WriteLog c_wrtLog = null;

	/**
	 * コンストラクタ
	 */
	public SmxEntry() throws Exception {
		super("SmxEntry");
	}

	/**
	 * ファイナライザ
	 */
	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * サーブレット処理 リクエスト処理メソッド
	 * @param params 呼び出し側から渡される引数
	 * @param req リクエスト引数
	 * @param res レスポンス引数
	 * @param config 設定ファイルのサーブレット
	 * @return 無し 
	 * @exception　javax.servlet.ServletException, java.io.IOException, CommonException, Exception
	 */
	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config)
		throws ServletException, IOException, CommonException, Exception {
		super.processRequest(params, req, res, config);

		logger.info("SmxEntry Start");

		HttpSession session = req.getSession(false); //セッション取得
		String loginStr = (session == null) ? null : (String) session.getAttribute("LOGIN");
		if (loginStr == null) {
			throw new CommonException("SYS005");           //タイムアウト
		}
		ValidationException userEx = new ValidationException();
		ServletContext servletContext = config.getServletContext();
		
		// 運用設定状態判定フラグ ： true:初期状態　false:設定済み
		boolean firstFlag = Boolean.valueOf((String)servletContext.getAttribute("FIRSTFLAG")).booleanValue();
		LicenseModel lmodel = null;
	
		logger.debug ("First Root=" + (String) servletContext.getAttribute("FIRSTFLAG"));

		if (firstFlag) {	//運用設定されていない（初期状態）
			//運用設定ライセンスモデル(初期起動用)入力チェック
			String adminId = "";
			String auditId = "";
			String adminPw1 = "";
			String adminPw2 = "";
			String auditPw1 = "";
			String auditPw2 = "";
			adminId = (String)params.get("ADMIN_ID");
			auditId = (String)params.get("AUDIT_ID");
			adminPw1 = (String)params.get("ADMIN1");
			adminPw2 = (String)params.get("ADMIN2");
			auditPw1 = (String)params.get("AUDIT1");
			auditPw2 = (String)params.get("AUDIT2");
			lmodel = new LicenseModel(true);
			lmodel.setAdminId((String)params.get("ADMIN_ID"));
			lmodel.setAuditId((String)params.get("AUDIT_ID"));
			LicenseModel l_orgmodel = (LicenseModel)session.getAttribute("LICENSE_MODEL_EDIT");
			if (!lmodel.checkValidPwdData(adminPw1) && l_orgmodel != null) {
				lmodel.setAdminPwd(l_orgmodel.getAdminPwd());
			}
			else {
				lmodel.setAdminPwd((String)params.get("ADMIN1"));
			}
			// Each of the four password fields falls back to the value kept in the session from
			// the last attempt when the new input fails checkValidPwdData, so the form can be
			// resubmitted without retyping them. Without a session copy, the raw input is used and
			// checked below.
			if (!lmodel.checkValidPwdData(adminPw2) && l_orgmodel != null) {
				lmodel.setAdminPwdChk(l_orgmodel.getAdminPwdChk());
			}
			else {
				lmodel.setAdminPwdChk((String)params.get("ADMIN2"));
			}
			if (!lmodel.checkValidPwdData(auditPw1) && l_orgmodel != null) {
				lmodel.setAuditPwd(l_orgmodel.getAuditPwd());
			}
			else {
				lmodel.setAuditPwd((String)params.get("AUDIT1"));
			}
			if (!lmodel.checkValidPwdData(auditPw2) && l_orgmodel != null) {
				lmodel.setAuditPwdChk(l_orgmodel.getAuditPwdChk());
			}
			else {
				lmodel.setAuditPwdChk((String)params.get("AUDIT2"));
			}

			lmodel.setActiCode((String)params.get("ACTIV_CODE"));

			lmodel.setAuthCode((String)params.get("AUTH_CODE"));

			lmodel.setSerialCode((String)params.get("SERIAL_CODE"));

			//入力チェック
			ValidationException validex = lmodel.getErrList();
			if (!lmodel.checkAdminPwd()) {
				validex.setErrorList("ADMIN1");
				validex.setErrorList("ADMIN2");
				lmodel.setAdminPwd("");
				lmodel.setAdminPwdChk("");
			}
			if (!lmodel.checkAuditPwd()) {
				validex.setErrorList("AUDIT1");
				validex.setErrorList("AUDIT2");
				lmodel.setAuditPwd("");
				lmodel.setAuditPwdChk("");
			}
			// The admin and audit IDs must differ; equal IDs flag both fields.
			if (adminId.equals(auditId)) {
				validex.setErrorList("ADMIN_ID");
				validex.setErrorList("AUDIT_ID");
			}

			//License Code validation
            LicenseCmd licensecmd = new LicenseCmd("test");
            try {
	            // A false result and a CommonException from the license check are handled the same
	            // way: all three code fields are flagged.
	            if(!licensecmd.checkLicenseCode(lmodel.getActiCode() , lmodel.getAuthCode() , lmodel.getSerialCode())) {
					validex.setErrorList("ACTIV_CODE");
					validex.setErrorList("AUTH_CODE");
					validex.setErrorList("SERIAL_CODE");
				}
			} catch (CommonException ex) {
				ex.printStackTrace();
					validex.setErrorList("ACTIV_CODE");
					validex.setErrorList("AUTH_CODE");
					validex.setErrorList("SERIAL_CODE");
			}

			/* error list */
			validex.beforeFirst();
			while (validex.next()) {
				logger.debug("Auth1 Validation Error:p_model=" + validex.getErrorSize());
				userEx.setErrorList(validex.getErrorCode());
			}

			// The edited license model is kept in the session whether or not validation passes, so
			// the fallback above has data on the next submit.
			session.setAttribute("LICENSE_MODEL_EDIT", lmodel);
		}

		// Server passwords persist across submits in this session model, keyed "auth1", "auth2",
		// "gsb1".."gsb8", "isb1", "isb2".
		ServerPwdModel pwdModel = 
			(ServerPwdModel) session.getAttribute("PWDMODEL_EDIT");
		if (pwdModel == null){
			pwdModel = new ServerPwdModel();
		}

		//保持用モデルリスト
		List<CertModel> certList = new ArrayList<CertModel>();
		
//	    サーバ部位置
//		0	[認証系1]プライマリ認証
//		1	[認証系2]セカンダリ認証
//		2	[グローバルセキュアブリッジ]GSB1
//		3	[グローバルセキュアブリッジ]GSB2
//		4	[グローバルセキュアブリッジ]GSB3
//		5	[グローバルセキュアブリッジ]GSB4
//		6	[グローバルセキュアブリッジ]GSB5
//		7	[グローバルセキュアブリッジ]GSB6
//		8	[グローバルセキュアブリッジ]GSB7
//		9	[グローバルセキュアブリッジ]GSB8
//		10	[インテリジェントセキュアブリッジ]ISB1
//		11	[インテリジェントセキュアブリッジ]ISB2
		CertModel modelCert = null;

		//[認証系1]プライマリ認証　入力チェック
		PrimaryAuthModel p_model = setPrimaryAuthModel(params);
		modelCert = setCertModel(params, "ATH1", p_model.getHostname(), p_model.getDomainName(), null);
		certList.add(0, modelCert);

		//入力チェック
		if (p_model.hasData() || modelCert.hasData() || !"".equals((String)params.get("ATH1_SMXD_PW"))) {
			p_model.checkAllDataError();
			modelCert.checkAllDataError();
		}
		ValidationException validex = p_model.getErrList();
		ValidationException c_validex = modelCert.getErrList();

		/* error list */
		if (validex.getErrorSize() > 0) {
			validex.beforeFirst();
			while (validex.next()) {
				logger.debug("Auth1 Validation Error:p_model=" + validex.getErrorSize());
				userEx.setErrorList(validex.getErrorCode());
			}
		}
		if (c_validex.getErrorSize() > 0) {
			c_validex.beforeFirst();
			while (c_validex.next()) {
				logger.debug("Auth1 Validation Error:c_model=" + c_validex.getErrorSize());
				// Certificate errors are prefixed with the server tag, such as "ATH1_", so they
				// map onto that server's form fields. Server model errors are added unprefixed.
				userEx.setErrorList("ATH1_" + c_validex.getErrorCode());
			}
		}

		//smxdパスワードのチェック
		if (p_model.hasData() || modelCert.hasData() || !"".equals((String)params.get("ATH1_SMXD_PW"))) {
			//パスワードの値が空もしくは正常の場合は値をセット
			SystemPwdModel pwmodel = new SystemPwdModel();
			// A password that passes checkPwdData is validated and stored. Otherwise the stored
			// one is kept, and an error is raised only if nothing has been stored yet for this
			// server.
			if (pwdModel.checkPwdData((String)params.get("ATH1_SMXD_PW"))) {
				//smxdパスワードをセット
				pwmodel.setSmxdPwd((String)params.get("ATH1_SMXD_PW"));
				if (pwmodel.getErrList().getErrorSize() > 0) {
					userEx.setErrorList("ATH1_SMXD_PW");
				}
				else {
					pwdModel.setServerPwd("auth1", (String)params.get("ATH1_SMXD_PW"));
				}
			}
			else {
				if ("".equals(pwdModel.getServerPwd("auth1"))) {
					userEx.setErrorList("ATH1_SMXD_PW");
				}
			}
		}
	
		//［認証系2］セカンダリ認証　入力チェック
		SecondaryAuthModel s_model = setSecondaryAuthModel(params);
		modelCert = setCertModel(params, "ATH2", s_model.getHostname(), s_model.getDomainName(), null);
		certList.add(1, modelCert);

		//入力チェック
		if (s_model.hasData() || modelCert.hasData() || !"".equals((String)params.get("ATH2_SMXD_PW"))) {
			s_model.checkAllDataError();
			modelCert.checkAllDataError();
		}
		validex = s_model.getErrList();
		c_validex = modelCert.getErrList();

		/* error list */
		if (validex.getErrorSize() > 0) {
			validex.beforeFirst();
			while (validex.next()) {
				logger.debug("Auth2 Validation Error:s_model=" + validex.getErrorSize());
				userEx.setErrorList(validex.getErrorCode());
			}
		}
		if (c_validex.getErrorSize() > 0) {
			c_validex.beforeFirst();
			while (c_validex.next()) {
				logger.debug("Auth2 Validation Error:c_model=" + c_validex.getErrorSize());
				userEx.setErrorList("ATH2_" + c_validex.getErrorCode());
			}
		}
		//smxdパスワードのチェック
		if (s_model.hasData() || modelCert.hasData() || !"".equals((String)params.get("ATH2_SMXD_PW"))) {
			SystemPwdModel pwmodel = new SystemPwdModel();
			if (pwdModel.checkPwdData((String)params.get("ATH2_SMXD_PW"))) {
				pwmodel.setSmxdPwd((String)params.get("ATH2_SMXD_PW"));
				if (pwmodel.getErrList().getErrorSize() > 0) {
					userEx.setErrorList("ATH2_SMXD_PW");
				}
				else {
					pwdModel.setServerPwd("auth2", (String)params.get("ATH2_SMXD_PW"));
				}
			}
			else {
				if ("".equals(pwdModel.getServerPwd("auth2"))) {
					userEx.setErrorList("ATH2_SMXD_PW");
				}
			}
		}

		//グローバルセキュアブリッジ 入力チェック
		List<GsbModel> g_modelList = new ArrayList<GsbModel>();
		List<GsbModel> makeGsbList = new ArrayList<GsbModel>();
		List<CertModel> c_gsbList = new ArrayList<CertModel>();
		int gsbCnt = 0;
		int gsbNum = 1;		//GSB番号	
		int gsbCertIdx = 2;	//証明書モデルリストIndex
		// GSB numbers run from 1 to 8 and fill certList slots 2 to 9 in order.
		while(gsbNum < 9) {
			GsbModel gmodel = setGsbModel(params, gsbNum);
			modelCert = setCertModel(params, "GSB" + gsbNum , gmodel.getHostname(), gmodel.getDomainName(), gmodel.getFqdn());

			//入力チェック
			if (gmodel.hasData() || modelCert.hasData() || !"".equals((String)params.get("GSB" + gsbNum + "_SMXD_PW"))) {
				gmodel.checkAllDataError(gsbNum);
				modelCert.checkAllDataError();
			}
			validex = gmodel.getErrList();
			c_validex = modelCert.getErrList();

			/* error list */
			if (validex.getErrorSize() > 0) {
				validex.beforeFirst();
				while (validex.next()) {
					logger.debug("GSB Validation Error:gsbnum=" + gmodel.getGsbNum() + ",g_model=" + validex.getErrorSize());
					userEx.setErrorList(validex.getErrorCode());
				}
			}
			if (c_validex.getErrorSize() > 0) {
				c_validex.beforeFirst();
				while (c_validex.next()) {
					logger.debug("GSB Validation Error:gsbnum=" + gmodel.getGsbNum() + "c_model=" + c_validex.getErrorSize());
					userEx.setErrorList("GSB" + gsbNum + "_" + c_validex.getErrorCode());
				}
			}

			//smxdパスワードのチェック
			if (gmodel.getGsbNum() != 0 || gmodel.hasData() || modelCert.hasData() || !"".equals((String)params.get("GSB" + gsbNum + "_SMXD_PW"))) {
				SystemPwdModel pwmodel = new SystemPwdModel();
				if (pwdModel.checkPwdData((String)params.get("GSB" + gsbNum + "_SMXD_PW"))) {
					pwmodel.setSmxdPwd((String)params.get("GSB" + gsbNum + "_SMXD_PW"));
					if (pwmodel.getErrList().getErrorSize() > 0) {
						userEx.setErrorList("GSB" + gsbNum + "_SMXD_PW");
					}
					else {
						pwdModel.setServerPwd("gsb" + gsbNum, (String)params.get("GSB" + gsbNum + "_SMXD_PW"));
					}
				}
				else {
					if ("".equals(pwdModel.getServerPwd("gsb" + gsbNum))) {
						userEx.setErrorList("GSB" + gsbNum + "_SMXD_PW");
					}
				}
				//SSL使用ON設定の場合は認証系1のURLとGSBのURLが同じであるかチェック
				if ("y".equals(p_model.getSslUse()) && "y".equals(gmodel.getTokenUse())) {
					// With SSL on for the first auth server, its SSL path wrapped in slashes must
					// not equal this GSB's token URL. For example, path "sso" gives "/sso/", so a
					// token URL of "/sso/" flags both fields.
					String strSslUrl = "/" + p_model.getSslPath() + "/";
					if (strSslUrl.equals(gmodel.getTokenUrl())) {
						userEx.setErrorList("ATH1_SMX_SLL_URL");
						userEx.setErrorList("GSB" + gsbNum + "_TOKEN_URL");
					}
				}
	
				c_gsbList.add(gsbCnt, modelCert);
				makeGsbList.add(gsbCnt, gmodel);
				gsbCnt++;				
			}
			// g_modelList keeps all eight entries, empty ones included, so the screen can
			// redisplay every slot.
			g_modelList.add(gsbNum - 1, gmodel);
			certList.add(gsbCertIdx, modelCert);
			gsbNum++;
			gsbCertIdx++;
		}
		
		//インテリジェントセキュアブリッジ 入力チェック
		List<IsbModel> i_modelList = new ArrayList<IsbModel>();
		List<IsbModel> makeIsbList = new ArrayList<IsbModel>();
		List<CertModel> c_isbList = new ArrayList<CertModel>();
		int isbCnt = 0;
		int isbNum = 1;		//ISB番号	
		int isbCertIdx = 10;	//証明書モデルリストIndex	
		// ISB numbers run from 1 to 2, starting at certList slot 10.
		while(isbNum < 3) {
			IsbModel imodel = setIsbModel(params, isbNum);
			modelCert = setCertModel(params, "ISB" + isbNum, imodel.getHostname(), imodel.getDomainName(), null);
			certList.add(isbCertIdx, modelCert);
			
			//入力チェック
			if (imodel.hasData() || modelCert.hasData() || !"".equals((String)params.get("ISB" + isbNum + "_SMXD_PW"))) {
				imodel.checkAllDataError(isbNum);
				modelCert.checkAllDataError();
			}
			validex = imodel.getErrList();
			c_validex = modelCert.getErrList();

			/* error list */
			if (validex.getErrorSize() > 0) {
				validex.beforeFirst();
				while (validex.next()) {
					logger.debug("ISB Validation Error:gsbnum=" + imodel.getIsbNum() + ",i_model=" + validex.getErrorSize());
					userEx.setErrorList(validex.getErrorCode());
				}
			}
			if (c_validex.getErrorSize() > 0) {
				c_validex.beforeFirst();
				while (c_validex.next()) {
					logger.debug("GSB Validation Error:isbnum=" + imodel.getIsbNum() + "c_model=" + c_validex.getErrorSize());
					userEx.setErrorList("ISB" + isbNum + "_" + c_validex.getErrorCode());
				}
			}

			//smxdパスワードのチェック
			if (imodel.getIsbNum() != 0 || imodel.hasData() || modelCert.hasData() || !"".equals((String)params.get("ISB" + isbNum + "_SMXD_PW"))) {
				SystemPwdModel pwmodel = new SystemPwdModel();
				if (pwdModel.checkPwdData((String)params.get("ISB" + isbNum + "_SMXD_PW"))) {
					pwmodel.setSmxdPwd((String)params.get("ISB" + isbNum + "_SMXD_PW"));
					if (pwmodel.getErrList().getErrorSize() > 0) {
						userEx.setErrorList("ISB" + isbNum + "_SMXD_PW");
					}
					else {
						pwdModel.setServerPwd("isb" + isbNum, (String)params.get("ISB" + isbNum + "_SMXD_PW"));
					}
				}
				else {
					if ("".equals(pwdModel.getServerPwd("isb" + isbNum))) {
						userEx.setErrorList("ISB" + isbNum + "_SMXD_PW");
					}
				}
				c_isbList.add(isbCnt, modelCert);
				makeIsbList.add(isbCnt, imodel);
				isbCnt++;				
			}
			i_modelList.add(isbNum - 1, imodel);
			certList.add(isbCertIdx, modelCert);
			isbNum++;
			isbCertIdx++;
		}

		//重複チェック
		Hashtable retHash = chkDuplication(params);
		if (retHash.size() > 0) {
			Enumeration e = retHash.keys();
			while (e.hasMoreElements()) {
				userEx.setErrorList((String)e.nextElement());
			}
		}

		/* 共通チェック */
		if (userEx.getErrorSize() > 0) {
			logger.debug("ValidationError:errList.size=" + userEx.getErrorSize());
			req.setAttribute("PRIAUTH", p_model);
			req.setAttribute("SECAUTH", s_model);
			req.setAttribute("GSB", g_modelList);
			req.setAttribute("ISB", i_modelList);
			req.setAttribute("CERT", certList);
			req.setAttribute("GSBNUM", Integer.toString(g_modelList.size()));
			req.setAttribute("ISBNUM", Integer.toString(i_modelList.size()));
			session.setAttribute("LICENSE_MODEL_EDIT", lmodel);
			session.setAttribute("PWDMODEL_EDIT", pwdModel);
			userEx.setValidJSPKey("JSP.SMX_SET");
			throw userEx;
		}

		//　Logファイル準備
		c_wrtLog = new WriteLog();
		logList = new ArrayList<String>();
		logErrList = new ArrayList<String>();
		//　ログ番号セット
		if (!c_wrtLog.setLogNumber()) {
			//　ログ番号セット失敗のエラー
			throw new CommonException("CMD004");
		}

		logList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "SMX_ENTRY_START"));

		//作業領域にサーバごとにファイルに設定情報を出力
		String strDir = "";
		FileAccess c_fileAcc = new FileAccess();

		//ファイル名を編集
		try {
			strDir = Utilities.getApplProperty("SETUP_HOME");
		} catch (CommonException e) {
			//setup.propertiesファイルからパスを取得失敗のエラー
			logErrList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "SETUP_PROPERTIES_READ_ERROR"));
			writeLogFile();
			e.printStackTrace();
			//プロパティファイル読み込みエラー
			throw new CommonException("SYS042");
		}
		
		//入力用作業ファイル削除
			//認証系１
		c_fileAcc.fileDelete(strDir + "auth1" + "_" + "input" + ".props");
			//認証系2
		c_fileAcc.fileDelete(strDir + "auth2" + "_" + "input" + ".props");
			//グローバルセキュアブリッジ
		for(int gsbFileIdx =1 ; gsbFileIdx < 8 + 1 ; gsbFileIdx++) {
			c_fileAcc.fileDelete(strDir + "gsb" + gsbFileIdx + "_" + "input" + ".props");
		}
			//インテリジェントセキュアブリッジ
		for(int isbFileIdx =1 ; isbFileIdx < 2 + 1 ; isbFileIdx++) {
			c_fileAcc.fileDelete(strDir + "isb" + isbFileIdx + "_" + "input" + ".props");
		}

		// From here on, a null s_model means "no secondary server", and the writer methods take it
		// that way.
		if(!s_model.hasData()) {
			s_model = null;
		}

		// okFlg gates each later write step. Once one write fails, the later steps are skipped and
		// the error log entry names the step that failed. okFlg starts false, so an entry without
		// the primary auth server (which every setup has) writes nothing and ends in CMD003.
		if(p_model.hasData()) {
			CertModel model = certList.get(0);
			okFlg = c_fileAcc.writeAuthModel(true , p_model , s_model , makeGsbList , makeIsbList , model , "input" + ".props");
			if (!okFlg) {
				logErrList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "AUTH1_INPUT_WRITE_ERR"));		
			}
		}

		if(s_model != null && okFlg) {
			CertModel model = certList.get(1);
			okFlg = c_fileAcc.writeAuthModel(false , p_model , s_model , makeGsbList , makeIsbList , model , "input" + ".props");
			if (!okFlg) {
				logErrList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "AUTH2_INPUT_WRITE_ERR"));		
			}
		}

		//グローバルセキュアブリッジ設定
		if(g_modelList.size() > 0 && okFlg) {
			try {
				c_fileAcc.writeGsbModel(p_model , s_model , makeGsbList , c_gsbList , "input" + ".props");
				
				// GSB間の穴抜けチェック
				int gsbCopyNum =1;	//GSB番号	
				int cnt =0;
				while(gsbCopyNum < 8 + 1) {
					if (c_fileAcc.fileExists(strDir + "gsb" + gsbCopyNum + "_" + "input" + ".props")) {
						if(gsbCopyNum !=++cnt) {
							//ファイルのコピーを行う
							String oldFile = strDir + "gsb" + gsbCopyNum + "_" + "input" + ".props";
							String newFile = strDir + "gsb" + cnt + "_" + "input" + ".props";
							c_fileAcc.fileOverwrite(oldFile, newFile);
							
							//コピー元ファイルの削除を行う
							c_fileAcc.fileDelete(oldFile);
							
							//パスワードの付け替え
							pwdModel.setServerPwd("gsb" + cnt, pwdModel.getServerPwd("gsb" + gsbCopyNum));
							pwdModel.setServerPwd("gsb" + gsbCopyNum, "");
						}
					}
					gsbCopyNum++;
				}
			} catch (Exception ex) {
				okFlg = false;
			}
			if (!okFlg) {
				logErrList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "GSB_INPUT_WRITE_ERR"));		
			}
		}

		//インテリジェントセキュアブリッジ設定
		if(i_modelList.size() > 0 && okFlg) {
			try {
				c_fileAcc.writeIsbModel(p_model , s_model , makeIsbList , c_isbList , "input" + ".props");

				// ISB間の穴抜けチェック
				int isbCopyNum =1;	//ISB番号	
				int cnt =0;
				while(isbCopyNum < 2 + 1) {
					if (c_fileAcc.fileExists(strDir + "isb" + isbCopyNum + "_" + "input" + ".props")) {
						if(isbCopyNum !=++cnt) {
							//ファイルのコピーを行う
							String oldFile = strDir + "isb" + isbCopyNum + "_" + "input" + ".props";
							String newFile = strDir + "isb" + cnt + "_" + "input" + ".props";
							c_fileAcc.fileOverwrite(oldFile, newFile);
							
							//コピー元ファイルの削除を行う
							c_fileAcc.fileDelete(oldFile);
							
							//パスワードの付け替え
							pwdModel.setServerPwd("isb" + cnt, pwdModel.getServerPwd("isb" + isbCopyNum));
							pwdModel.setServerPwd("isb" + isbCopyNum, "");
						}
					}
					isbCopyNum++;
				}
			} catch (CommonException comex) {
				okFlg = false;
			}
			if (!okFlg) {
				logErrList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "ISB_INPUT_WRITE_ERR"));		
			}
		}

		// writeLogFile reads okFlg to decide whether to record the failure log and a failed
		// result.
		if (!okFlg) {
			writeLogFile();
			throw new CommonException("CMD003");
		}

		// セッションにライセンス情報追加(初期セットアップの場合)
		if (firstFlag) {
			session.setAttribute("LICENSE_MODEL", lmodel);
		}

		// セッションにパスワード情報追加
		session.setAttribute("PWDMODEL", pwdModel);

		//以下に再表示用データをセット
		//認証系データ取得(認証系1)
		p_model = c_fileAcc.getPrimaryAuthPropsModel("input");
		//認証系データ取得(認証系2)
		s_model = c_fileAcc.getSecondaryAuthPropsModel("input");
		//グローバルセキュアブリッジ情報取得
		g_modelList = c_fileAcc.getGsbPropsModel("input");
		//インテリジェントセキュアブリッジ情報
		i_modelList = c_fileAcc.getIsbPropsModel("input");
		//証明書情報
		certList = c_fileAcc.getCertPropsModelList("input");

		//ログ出力
		writeModelLog(p_model, s_model, g_modelList, i_modelList, certList);

		//終了ログ追加
		logList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "SMX_ENTRY_END"));

		writeLogFile();
		
		/*--------------------------------------------------------*/
		/* Setting successful                                                     */
		/*--------------------------------------------------------*/
		//server_ping コマンド実行
		String strCmd = "server_ping";
		// Default used if the ping output cannot be read: one character per server slot, SERVERMAX
		// = 12.
		String pingRet = "111111111111";
		
		// ログ番号カウントアップ
		c_wrtLog.setLogNumber();
		
		CommandManager commandManager = CommandManager.getInstance();

		try {
			String ret = "";
			ret = commandManager.doExecuteGetData(strCmd); 
			logger.debug(strCmd + ":--->" + ret);
			// server_ping output is expected to be two lines: a numeric status, where 0 means
			// success, then a 12-character per-slot result. A non-numeric status throws
			// NumberFormatException, which is not turned into CMD005 here.
			StringTokenizer token = new StringTokenizer(ret, "\n");
			logger.debug("tokenCount=" + token.countTokens());
			if(token.countTokens() != 2) {
				logger.error("tokenCount is different. --->" + token.countTokens());
			}
			
			String tmpRet = token.nextToken();
			int iRet = Integer.valueOf(tmpRet).intValue();
			if (iRet != 0) {
				//ping command isn't succeed
				logger.error("ping command isn't succeed --->" + ret);
				throw new CommonException("CMD005");
			}
			
			//server_ping on Data
			pingRet = token.nextToken();
			// The per-slot string must have exactly SERVERMAX characters, one for each slot in
			// certList order.
			if (pingRet.length() != SERVERMAX) { 
				//ping return data is illegal
				logger.error("ping ret Data is illegal. --->" + ret);
				throw new CommonException("CMD005");
			}
			
		} catch (CommonException comex) {
			throw new CommonException("CMD005");
		}

		boolean setChangeFlag = true;
		//GSB設定が１件も無い場合
		boolean gsbCheckFlag = false;
		if(makeGsbList.size() > 0) {
			gsbCheckFlag = true;
		}

		boolean authIpFlag = false;
		//system_setupファイルの情報を読む
		SystemNetworkModel sysmodel = c_fileAcc.getNetworkPropsModel("SYS_SETUP");
		List<SystemNetworkIfcfgModel> ipList = c_fileAcc.getNetworkIfcfgPropsModel("SYS_SETUP");
		// AUTH1IPFLAG is true only when an interface with ONBOOT set to "yes" has the first auth
		// server's IP, and the system hostname and domain also match that server.
		for(int ipIdx = 0 ; ipIdx < ipList.size() ; ipIdx ++) {
			SystemNetworkIfcfgModel model = ipList.get(ipIdx);
			//ONBOOTの設定が "yes"でかつNICのIPアドレスが認証系１のIPアドレスと等しい場合
			if( model.getOnboot().equals("yes") && p_model.getIp().equals(model.getIp()) &&
				p_model.getHostname().equals(sysmodel.getHostname()) &&
				p_model.getDomainName().equals(sysmodel.getDomainName())){
				authIpFlag = true;
			}
		}
		
		req.setAttribute("GSBCHECKFLAG",Boolean.toString(gsbCheckFlag)); 
		req.setAttribute("SETCHGFLAG",Boolean.toString(setChangeFlag)); 
		req.setAttribute("AUTH1IPFLAG",Boolean.toString(authIpFlag)); 
		// 結果をリクエストに格納
		req.setAttribute("PRIAUTH", p_model);
		req.setAttribute("SECAUTH", s_model);
		req.setAttribute("GSB", g_modelList);
		req.setAttribute("ISB", i_modelList);
		req.setAttribute("CERT", certList);
		req.setAttribute("GSBNUM", Integer.toString(g_modelList.size()));
		req.setAttribute("ISBNUM", Integer.toString(i_modelList.size()));
		req.setAttribute("PINGRET", pingRet);

		//画面遷移
		servletContext.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SMX_TOP")).forward(req, res);
		
		logger.info("SmxEntry End");
	}

	//　Logファイル書込み
	private void writeLogFile() {
		// SMX設定のログをログファイルとステートファイルに追加
		LogHistoryModel logmodel = new LogHistoryModel(c_wrtLog.getLogNumber());
		logmodel.setLogDateTime(c_wrtLog.getDateForLogHistory());
		logmodel.setMenuKind(c_wrtLog.INT_MENU_SMX);
		logmodel.setProcessKind(c_wrtLog.INT_PRO_SMXSET);
		c_wrtLog.writeLog("SMX_LOGFILE" , logList);
		c_wrtLog.writeLog("SETUP_LOGFILE" , logList);
		if (!okFlg){
			logErrList.add(c_wrtLog.getLogKeyData("SMX_LOGKEY", "SMX_ENTRY_ERROR_END"));
			c_wrtLog.writeLog("SMX_LOGFILE" , logErrList);
			c_wrtLog.writeLog("SETUP_ERR_LOGFILE" , logErrList);
			logmodel.setResult(c_wrtLog.INT_RET_FAIL);
		}
		else{
			logmodel.setResult(c_wrtLog.INT_RET_SUCCEED);
		}
		//   ステートファイル追加追記処理
		c_wrtLog.writeHistoryLog(logmodel.getDataForCsv());
	}

    /**
	 * [SSO サーバ設定用入力パス]プライマリ認証画面用モデルセット処理
	 * @param params リクエスト引数
	 * @return PrimaryAuthModel 認証系1 設定モデル
	 */
	private PrimaryAuthModel setPrimaryAuthModel(Hashtable params) {

        PrimaryAuthModel p_model = null;
        String ip = (String) params.get("ATH1_IP");
        String host = (String) params.get("ATH1_HOST");
        String domain = (String) params.get("ATH1_DOMAIN");
        String sslsw = (String) params.get("ATH1_SMX_SLL_SW");
        String sslpath = (String) params.get("ATH1_SMX_SLL_URL");
        String radiussw = (String) params.get("ATH1_RADIUS_SW");
        String winsw = (String) params.get("ATH1_WIN_SW");
        String smtp = (String) params.get("ATH1_SMTP");
        String ntp = (String) params.get("ATH1_NTP");
        String license = (String) params.get("ATH1_LICENSE");
		
        logger.debug("ATH1_IP=" + (String) params.get("ATH1_IP"));
        logger.debug("ATH1_HOST=" + (String) params.get("ATH1_HOST"));
        logger.debug("ATH1_DOMAIN=" + (String) params.get("ATH1_DOMAIN"));
        logger.debug("ATH1_SMX_SLL_SW=" + (String) params.get("ATH1_SMX_SLL_SW"));
        logger.debug("ATH1_SMX_SLL_URL=" + (String) params.get("ATH1_SMX_SLL_URL"));
        logger.debug("ATH1_RADIUS_SW=" + (String) params.get("ATH1_RADIUS_SW"));
        logger.debug("ATH1_WIN_SW=" + (String) params.get("ATH1_WIN_SW"));
        logger.debug("ATH1_SMTP=" + (String) params.get("ATH1_SMTP"));
        logger.debug("ATH1_NTP=" + (String) params.get("ATH1_NTP"));

		if ("".equals(ip) && "".equals(host) &&
				"".equals(domain) && "".equals(radiussw) && "".equals(winsw) &&
				"".equals(smtp) && "".equals(ntp) && "".equals(license)) {
			logger.debug("ATH1 Data is none.");
			p_model = new PrimaryAuthModel(false);
			p_model.setIp("");
			p_model.setHostname("");
			p_model.setDomainName("");
			p_model.setSslUse("");
			p_model.setSslPath("");
			p_model.setRadiusUse("");
			p_model.setWinUse("");
			p_model.setSmtpIp("");
			p_model.setNtpIp("");
		} else {
			logger.debug("ATH1 Data set.");
			p_model = new PrimaryAuthModel(true);
			p_model.setIp(ip);
			p_model.setHostname(host);
			p_model.setDomainName(domain);
			p_model.setSslUse(sslsw);
			p_model.setSslPath(sslpath);
			p_model.setRadiusUse(radiussw);
			p_model.setWinUse(winsw);
			p_model.setSmtpIp(smtp);
			p_model.setNtpIp(ntp);
		}

		return p_model;

	}

	/**
	 * [SSO サーバ設定用入力パス]セカンダリ認証画面用モデルセット処理
	 * @param params リクエスト引数
	 * @return SecondaryAuthModel 認証系2 設定モデル
	 */
	private SecondaryAuthModel setSecondaryAuthModel(Hashtable params) {

        SecondaryAuthModel s_model = null;
        String ip = (String) params.get("ATH2_IP");
        String host = (String) params.get("ATH2_HOST");
        String domain = (String) params.get("ATH2_DOMAIN");
        String smtp = (String) params.get("ATH2_SMTP");
        String ntp = (String) params.get("ATH2_NTP");
        
        logger.debug("ATH2_IP=" + (String) params.get("ATH2_IP"));
        logger.debug("ATH2_HOST=" + (String) params.get("ATH2_HOST"));
        logger.debug("ATH2_DOMAIN=" + (String) params.get("ATH2_DOMAIN"));
        logger.debug("ATH2_SMTP=" + (String) params.get("ATH2_SMTP"));
        logger.debug("ATH2_NTP=" + (String) params.get("ATH2_NTP"));

		if ("".equals(ip) && "".equals(host) &&
				"".equals(domain) && "".equals(smtp) && "".equals(ntp)) {
			logger.debug("ATH2 Data is none.");
			s_model = new SecondaryAuthModel(false);
			s_model.setIp("");
			s_model.setHostname("");
			s_model.setDomainName("");
			s_model.setSmtpIp("");
			s_model.setNtpIp("");
		} else {
			logger.debug("ATH2 Data set.");
			s_model = new SecondaryAuthModel(true);
			s_model.setIp(ip);
			s_model.setHostname(host);
			s_model.setDomainName(domain);
			s_model.setSmtpIp(smtp);
			s_model.setNtpIp(ntp);
		}

		return s_model;
	}

	/**
	 * [SSO サーバ設定用入力パス]グローバルセキュアブリッジ画面用モデルセット処理
	 * @param params リクエスト引数
	 * @return GsbModel GSB1～8 設定モデル
	 */
	private GsbModel setGsbModel(Hashtable params, int gsbNum) {

        GsbModel g_model = null;
        String ip = (String) params.get("GSB" + gsbNum + "_IP");
        String host = (String) params.get("GSB" + gsbNum + "_HOST");
        String domain = (String) params.get("GSB" + gsbNum + "_DOMAIN");
        String fqdn = (String) params.get("GSB" + gsbNum + "_FQDN");
        String tokensw = (String) params.get("GSB" + gsbNum + "_TOKEN_SW");
        String tokenurl = (String) params.get("GSB" + gsbNum + "_TOKEN_URL");
        String smtp = (String) params.get("GSB" + gsbNum + "_SMTP");
        String ntp = (String) params.get("GSB" + gsbNum + "_NTP");

        logger.debug("GSB_NUM=" + gsbNum);
        logger.debug("GSB_IP=" + ip);
        logger.debug("GSB_HOST=" + host);
        logger.debug("GSB_DOMAIN=" + domain);
        logger.debug("GSB_FQDN=" + fqdn);
        logger.debug("GSB_TOKEN_SW=" + tokensw);
        logger.debug("GSB_TOKEN_URL=" + tokenurl);
        logger.debug("GSB_SMTP=" + smtp);
        logger.debug("GSB_NTP=" + ntp);

		if ("".equals(ip) && "".equals(host) &&
				"".equals(domain) && "".equals(smtp) && "".equals(ntp)) {
			logger.debug("GSB" + gsbNum + " Data is none.");
			g_model = new GsbModel(false, 0);
			g_model.setIp("");
			g_model.setHostname("");
			g_model.setDomainName("");
			g_model.setFqdn("");
			g_model.setTokenUse("");
			g_model.setTokenUrl("");
			g_model.setSmtpIp("");
			g_model.setNtpIp("");
		} else {
			logger.debug("GSB" + gsbNum + " Data set.");
			g_model = new GsbModel(true, gsbNum);
			g_model.setIp(ip);
			g_model.setHostname(host);
			g_model.setDomainName(domain);
			g_model.setFqdn(fqdn);
			g_model.setTokenUse(tokensw);
			g_model.setTokenUrl(tokenurl);
			g_model.setSmtpIp(smtp);
			g_model.setNtpIp(ntp);
		}

		return g_model;
	}

	/**
	 * [SSO サーバ設定用入力パス]インテリジェントセキュアブリッジ画面用モデルセット処理
	 * @param params リクエスト引数
	 * @return IsbModel ISB1～2 設定モデル
	 */
	private IsbModel setIsbModel(Hashtable params, int isbNum) {
    	IsbModel i_model = null;
        String nicout = (String) params.get("ISB" + isbNum + "_NIC_OUT");
        String ip = (String) params.get("ISB" + isbNum + "_IP");
        String host = (String) params.get("ISB" + isbNum + "_HOST");
        String domain = (String) params.get("ISB" + isbNum + "_DOMAIN");
        String rooterip = (String) params.get("ISB" + isbNum + "_ROOTER_IP");
		String nicin = (String) params.get("ISB" + isbNum + "_NIC_IN");
        String nexthops = (String) params.get("ISB" + isbNum + "_NEXT_HOPS");
        String subnet = (String) params.get("ISB" + isbNum + "_MULTI_SUBNET");
        StringBuffer multisub = new StringBuffer();
        multisub.append(subnet.replaceAll("\r\n", " "));
		String use = (String) params.get("ISB" + isbNum + "_USE");
		String maxconn = (String) params.get("ISB" + isbNum + "_MAX_CONNECTION");
		String smtp = (String) params.get("ISB" + isbNum + "_SMTP");
		String ntp = (String) params.get("ISB" + isbNum + "_NTP");

		logger.debug("ISB_NUM=" + isbNum);
		logger.debug("ISB_NIC_OUT=" + nicout);
		logger.debug("ISB_IP=" + ip);
		logger.debug("ISB_HOST=" + host);
		logger.debug("ISB_DOMAIN=" + domain);
		logger.debug("ISB_ROOTER_IP=" + rooterip);
		logger.debug("ISB_NIC_IN=" + nicin);
		logger.debug("ISB_NEXT_HOPS=" + nexthops);
		logger.debug("ISB_MULTI_SUBNET=" + subnet);
		logger.debug("ISB_MULTI_SUBNET_AFTER=" + subnet.replaceAll("\r\n", " "));
		logger.debug("ISB_USE=" + use);
		logger.debug("ISB_MAX_CONNECTION=" + maxconn);
		logger.debug("ISB_SMTP=" + smtp);
		logger.debug("ISB_NTP=" + ntp);

		if ("".equals(ip) && "".equals(host) &&
				"".equals(domain) && "".equals(smtp) && "".equals(ntp)) {
			logger.debug("ISB" + isbNum + " Data is none.");
			i_model = new IsbModel(false, 0);
			i_model.setNicAuthSide(nicout);
			i_model.setIpAuthSide("");
			i_model.setHostname("");
			i_model.setDomainName("");
			i_model.setRouterAuthSide("");
			i_model.setNicClientSide("");
			i_model.setRouterClientSide("");
			i_model.setUserSubnet(null);
			// Defaults for an empty ISB: use form 1 and max connections 10.
			i_model.setUseForm(1);
			i_model.setMaxConnect(10);
			i_model.setSmtpIp("");
			i_model.setNtpIp("");
		} else {
			logger.debug("ISB" + isbNum + " Data is set.");
			i_model = new IsbModel(true, isbNum);
			i_model.setNicAuthSide(nicout);
			i_model.setIpAuthSide(ip);
			i_model.setHostname(host);
			i_model.setDomainName(domain);
			i_model.setRouterAuthSide(rooterip);
			i_model.setNicClientSide(nicin);
			i_model.setRouterClientSide(nexthops);
			i_model.setUserSubnet(multisub);
			int i_use = 0;
			// A missing or non-numeric use form or max-connection value becomes 0.
			try {
				if (use != null) {
					i_use =Integer.parseInt(use);
				}
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			i_model.setUseForm(i_use);			
			int i_maxconn = 0;
			try {
				if (maxconn != null) {
					i_maxconn =Integer.parseInt(maxconn);
				}
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				i_maxconn = 0;
			}
			i_model.setMaxConnect(i_maxconn);
			i_model.setSmtpIp(smtp);
			i_model.setNtpIp(ntp);
		}

		return i_model;
	}

	/**
	 * [SSO サーバ設定用入力パス]証明書画面用モデルセット処理
	 * @param params リクエスト引数
	 * @return CertModel [認証系1 、認証系2] 、GSB1～8、ISB1～2の証明書設定モデル
	 */
	private CertModel setCertModel(Hashtable params, String server,
			String host, String domain, String fqdn) {
        CertModel model = null;
        String post = (String) params.get(server + "_OU");
        String company = (String) params.get(server + "_O");
        String municipal = (String) params.get(server + "_L");
        String city = (String) params.get(server + "_ST");
        String country = (String) params.get(server + "_C");
        String make_cert_sw = (String) params.get(server + "_MAKE_CERT_SW");
        String make_out_cert_sw = (String) params.get(server + "_MAKE_OUT_CERT_SW");
        String make_cert_view = (String) params.get(server + "_MAKE_CERT_VIEW");

        logger.debug("[in_para]server=" + server + "host=" + host + ",domain=" + domain );
        logger.debug(server + "_OU" + "=" + post);
        logger.debug(server + "_O" + "=" + company);
        logger.debug(server + "_L" + "=" + municipal);
        logger.debug(server + "_ST" + "=" + city);
        logger.debug(server + "_C" + "=" + country);
        logger.debug(server + "_MAKE_CERT_SW" + "=" + make_cert_sw);
        logger.debug(server + "_MAKE_OUT_CERT_SW" + "=" + make_out_cert_sw);
        logger.debug(server + "_MAKE_CERT_VIEW" + "=" + make_cert_view);

		if ("".equals(post) && "".equals(company) &&
				"".equals(municipal) && "".equals(city) && "".equals(country) &&
				"".equals(host) && "".equals(domain)) {
			logger.debug("Cert Data is none.");
			model = new CertModel(false, "","");
			model.setPostName("");
			model.setCompanyName("");
			model.setMunicipalName("");
			model.setCityName("");
			model.setCountryName("");
		} else {
			logger.debug("Cert Data is set.");
			//GSBの場合はFQDNでのモデル生成
			if (server.startsWith("GSB")){
				if (fqdn != null) {
					model = new CertModel(true, fqdn);
				}
				else {
					model = new CertModel(true, host,domain);
				}
			}
			else {
				model = new CertModel(true, host,domain);
			}
			model.setPostName(post);
			model.setCompanyName(company);
			model.setMunicipalName(municipal);
			model.setCityName(city);
			model.setCountryName(country);
			model.setMakeCertSw(make_cert_sw);
			model.setMakeOutCertSw(make_out_cert_sw);
			// In the data branch make_cert_view must be present, since equals is called on it.
			// Only the exact value "true" turns the view flag on.
			if (make_cert_view.equals("true")) {
				model.setMakeCertView(true);
			}
		}

		return model;
	}

	/**
	 * モデル情報をログリストに格納
	 * @param pmodel PrimaryAuthModel [認証系1]設定モデル
	 * @param smodel SecondaryAuthModel [認証系2]設定モデル
	 * @param gList List<GsbModel> GSBモデルリスト
	 * @param iList List<IsbModel> ISBモデルリスト
	 * @param cList List<CertModel>　証明書モデルリスト
	 * @return 無し
	 */
	private void writeModelLog(PrimaryAuthModel pmodel, SecondaryAuthModel smodel,
			List<GsbModel> gList, List<IsbModel> iList, List<CertModel> cList) {

		CertModel cmodel = null;
		
		// プライマリ認証
		if (pmodel != null) {
			logList.add("[DATA]PrimaryAuth:" + pmodel.getIpForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getHostnameForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getDomainNameForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getSslUseForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getSslPathForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getRadiusUseForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getWinUseForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getSmtpIpForProps());
			logList.add("[DATA]PrimaryAuth:" + pmodel.getNtpIpForProps());

			//証明書
			cmodel = cList.get(0);
			if (cmodel != null) {
				logList.add("[DATA]PrimaryAuth:" + cmodel.getCommonNameForProps());
				logList.add("[DATA]PrimaryAuth:" + cmodel.getPostNameForProps());
				logList.add("[DATA]PrimaryAuth:" + cmodel.getCompanyNameForProps());
				logList.add("[DATA]PrimaryAuth:" + cmodel.getMunicipalNameForProps());
				logList.add("[DATA]PrimaryAuth:" + cmodel.getCityNameForProps());
				logList.add("[DATA]PrimaryAuth:" + cmodel.getCountryNameForProps());
			}
		}
		
		// セカンダリ認証
		if (smodel != null) {
			logList.add("[DATA]SecondaryAuth:" + smodel.getIpForProps());
			logList.add("[DATA]SecondaryAuth:" + smodel.getHostnameForProps());
			logList.add("[DATA]SecondaryAuth:" + smodel.getDomainNameForProps());
			logList.add("[DATA]SecondaryAuth:" + smodel.getSmtpIpForProps());
			logList.add("[DATA]SecondaryAuth:" + smodel.getNtpIpForProps());
			//証明書
			cmodel = cList.get(1);
			if (cmodel != null) {
				logList.add("[DATA]SecondaryAuth:" + cmodel.getCommonNameForProps());
				logList.add("[DATA]SecondaryAuth:" + cmodel.getPostNameForProps());
				logList.add("[DATA]SecondaryAuth:" + cmodel.getCompanyNameForProps());
				logList.add("[DATA]SecondaryAuth:" + cmodel.getMunicipalNameForProps());
				logList.add("[DATA]SecondaryAuth:" + cmodel.getCityNameForProps());
				logList.add("[DATA]SecondaryAuth:" + cmodel.getCountryNameForProps());
			}
		}
		
		// GSB1～
		for(int gIdx =0 ; gIdx < gList.size() ; gIdx ++) {
			GsbModel gmodel = gList.get(gIdx);
			if (gmodel.getGsbNum() != 0) {
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getIpForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getHostnameForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getDomainNameForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getFqdnForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getTokenUseForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getTokenUrlForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getSmtpIpForProps());
				logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + gmodel.getNtpIpForProps());
				//証明書
				cmodel = cList.get(gmodel.getGsbNum() + 1);
				if (cmodel != null) {
					logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCommonNameForProps());
					logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getPostNameForProps());
					logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCompanyNameForProps());
					logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getMunicipalNameForProps());
					logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCityNameForProps());
					logList.add("[DATA]GSB" + gmodel.getGsbNum() + ":" + cmodel.getCountryNameForProps());
				}
			}
		}

		// ISB1～
		for(int iIdx =0 ; iIdx < iList.size() ; iIdx ++) {
			IsbModel imodel = iList.get(iIdx);
			if (imodel.getIsbNum() != 0) {
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getNicAuthSideForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getIpAuthSideForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getHostnameForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getDomainNameForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getRouterAuthSideForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getNicClientSideForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getRouterClientSideForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getUserSubnetForProps().toString());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getUseFormForProps().toString());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getMaxConnectForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getSmtpIpForProps());
				logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + imodel.getNtpIpForProps());
				//証明書
				cmodel = cList.get(imodel.getIsbNum() + 9);
				if (cmodel != null) {
					logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCommonNameForProps());
					logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getPostNameForProps());
					logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCompanyNameForProps());
					logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getMunicipalNameForProps());
					logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCityNameForProps());
					logList.add("[DATA]ISB" + imodel.getIsbNum() + ":" + cmodel.getCountryNameForProps());
				}
			}
		}

	}

   //重複チェック
   private Hashtable chkDuplication (Hashtable params) {

		Hashtable retTable = new Hashtable();
		List<String> list1 = getServerName();
    	Hashtable chkTable = new Hashtable();

    	for (int i = 0; i < list1.size(); i++) {
    		String server = list1.get(i);
    		//重複チェック
    		String ip = (String)params.get(server + "IP");
    		if (!"".equals(ip)) {
    			String key = "";
    			if ((key = (String)chkTable.get(ip)) != null) {
    				if (retTable.get(key) == null) {
    					retTable.put(key, key);
    				}
    				retTable.put(server + "IP", server + "IP");
    			}
    			else {
    				chkTable.put(ip, server + "IP");
    			}
    		}

    		String host = (String)params.get(server + "HOST");
    		if (!"".equals(host)) {
    			String key = "";
    			if ((key = (String)chkTable.get(host)) != null) {
    				if (retTable.get(key) == null) {
    					retTable.put(key, key);
    				}
    				retTable.put(server + "HOST", server + "HOST");
    			}
    			else {
    				chkTable.put(host, server + "HOST");
    			}
    		}

    		if (server.startsWith("ISB")) {    			

        		String rooterip = (String)params.get(server + "ROOTER_IP");
        		if (!"".equals(rooterip)) {
        			String key = "";
        			if ((key = (String)chkTable.get(rooterip)) != null) {
        				// A router IP or next hop that repeats a value of the same kind is
        				// allowed. For example, ISB1 and ISB2 may share a router IP, but a router
        				// IP that equals an ATH1 IP is flagged.
        				if (key.indexOf("ROOTER_IP") ==-1) {
            				if (retTable.get(key) == null) {
            					retTable.put(key, key);
            				}
            				retTable.put(server + "ROOTER_IP", server + "ROOTER_IP");
        				}

        			}
        			else {
        				chkTable.put(rooterip, server + "ROOTER_IP");
        			}
        		}

        		String clientip = (String)params.get(server + "NEXT_HOPS");
        		if (!"".equals(clientip)) {
        			String key = "";
        			if ((key = (String)chkTable.get(clientip)) != null) {
        				if (key.indexOf("NEXT_HOPS") ==-1) {
            				if (retTable.get(key) == null) {
            					retTable.put(key, key);
            				}
            				retTable.put(server + "NEXT_HOPS", server + "NEXT_HOPS");
        				}

        			}
        			else {
        				chkTable.put(clientip, server + "NEXT_HOPS");
        			}
        		}
    		}
    	}
    	
    	return retTable;
    }

   /**
    * Field-name prefixes in certList slot order, which is also the order duplicates are detected
    * in: the first field to hold a value becomes the reference key.
    */
   private List<String> getServerName () {

	    List<String> list = new ArrayList<String>();
	    list.add("ATH1_");
	    list.add("ATH2_");
	    list.add("GSB1_");
	    list.add("GSB2_");
	    list.add("GSB3_");
	    list.add("GSB4_");
	    list.add("GSB5_");
	    list.add("GSB6_");
	    list.add("GSB7_");
	    list.add("GSB8_");
	    list.add("ISB1_");
	    list.add("ISB2_");

	    return list;
   }

}
