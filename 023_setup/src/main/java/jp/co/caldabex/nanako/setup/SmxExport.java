/*
 * Builds the settings export and sends it as a CSV download. It first requires an existing session
 * with LOGIN set. It then chooses the "input" or "setup" file kind by whether auth1_input.props
 * exists under SETUP_HOME, and reads the primary and secondary auth models, the GSB and ISB lists,
 * and one certificate list through FileAccess. Each server block is one value per line, then five
 * certificate lines with a server prefix, then "end". The buffer is written to a .tmp file and
 * converted to a .csv by FileExport. That CSV is streamed to the response, and both files are
 * deleted afterwards.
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
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.FileExport;
import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.IsbModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * SmxExport クラス
 * SMX設定書をエクスポートする。
 * 
 */
public class SmxExport extends CommonController {

	private Logger			logger		=	Logger.getLogger(this.getClass().getName());	// logger
	// properties KEY값
	private final String   	SETUP_HOME	=	"SETUP_HOME";
	/**
	 * File name prefix for both the temporary and the final export file. It is appended directly
	 * after SETUP_HOME.
	 */
	private final String	SMXDATA		=	"smx_data_";	// SMX설정정보 파일명 앞부분
	private final String	CSV			=	".csv";			// CSV확장자
	private final String	TMP			=	".tmp";			// TMP확장자
	
	/**
	 *	0<--->AUTH1(１次認証サーバ)
	 *	1<--->AUTH2(２次認証サーバ)
	 *	2<--->GSB1(記録サーバ１)
	 *	3<--->GSB2(記録サーバ２)
	 *	4<--->GSB3(記録サーバ３)
	 *	5<--->GSB4(記録サーバ４)
	 *	6<--->GSB5(記録サーバ５)
	 *	7<--->GSB6(記録サーバ６)
	 *	8<--->GSB7(記録サーバ７)
	 *	9<--->GSB8(記録サーバ８)
	 *	10<--->ISB1(内部認証サーバ１)
	 *	11<--->ISB2(内部認証サーバ２)
	 *	12<--->ISB3(内部認証サーバ３)
	 *	13<--->ISB4(内部認証サーバ４)
	 *	14<--->ISB5(内部認証サーバ５)
	 *	15<--->ISB6(内部認証サーバ６)
	 *	16<--->ISB7(内部認証サーバ７)
	 *	17<--->ISB8(内部認証サーバ８)
	 */
	private final int PRI_START_NUM = 0;
	/**
	 * These are offsets into the certificate list returned by getCertPropsModelList. GSB entry j
	 * (counted from 0) uses index 2+j, so the third GSB reads index 4. ISB entry j uses 10+j, so
	 * the first ISB reads index 10.
	 */
	private final int SEC_START_NUM = 1;
	private final int GSB_START_NUM = 2;
	private final int ISB_START_NUM = 10;

	/***
	 * クラスのコンストラクタ
	 * @exception  Exception
	 */
	
	public SmxExport() throws Exception{
		// Passes the simple class name "SmxExport" to CommonController as the controller name.
		super(SmxExport.class.getSimpleName());	// コントローラ名
	}
	
	/**
	 * Only delegates to the superclass finalizer.
	 */
	public void finalize() throws Throwable {
		super.finalize();
	}

	/***
	 * プロセス処理
	 * @param params Parameterの情報
	 * @param req    Servletリクエスト
	 * @param res    Servletレスポンス
	 * @param config ServletConfig
	 * @exception  CommonException
	 * @exception  Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, CommonException, Exception {

		// Base controller processing runs before the session check, so it also runs for requests
		// that are then rejected.
		super.processRequest(params,req,res,config);
		logger.info("SmxExport start");
		
//セッションライブラリ取得
		HttpSession session=null;
		String			loginStr = null;				//ログイン判定用
		
		//セッションがnullの時、セッション引き継ぎエラーとする。
		session = req.getSession(false);
		// getSession(false) returns null instead of creating a session, so a request without a
		// session fails with SYS005.
		if (session == null) {
			throw new CommonException("SYS005");
		}
		loginStr = (String) session.getAttribute("LOGIN");
		// A session without the LOGIN attribute fails with the same SYS005 code.
		if (loginStr == null) {
			throw new CommonException("SYS005");
		}
//------------------------
		FileExport fileExp_cls	= new FileExport();				//ファイル変換・出力専用クラスのインスタンス化.
		FileAccess fileAcc_cls	= new FileAccess();				//ファイル変換・出力専用クラスのインスタンス化.
		String fileKind			= "";							//ファイル種類
		String strDir			= "";							//弊社設定関連のディレクトリ
		String strFile			= "";							//設定値記録指定ファイル
		String strTmpCsvFile	= "";							//一時エクスポートファイル
		String strCsvFile		= "";							//実際のエクスポートファイル
		StringBuffer sb			= null;
		
		// 指定ファイルの存在確認(auth1_input.props)
		strDir	=	Utilities.getApplProperty(SETUP_HOME);
		// The directory and file name are joined with no separator in between. For the file to sit
		// inside the directory, the SETUP_HOME value must end with one.
		strFile =
			strDir + "auth1" + "_" + "input" + ".props";
		// "input" is used when auth1_input.props exists and "setup" otherwise. The same kind is
		// passed to every FileAccess getter below, so all blocks come from one set of files.
		if (fileAcc_cls.fileExists(strFile)) {
			fileKind = "input";
		} else {
			// ファイルが存在しない場合
			fileKind = "setup";
		}
		logger.debug("[DATA]fileKind=" + fileKind);
		sb	= new	StringBuffer();
		List<CertModel>	certModelList	=	new ArrayList<CertModel>();
		// The empty list is replaced by the returned one. Every later get on it uses the fixed
		// offsets, so a list shorter than an index ends the request with
		// IndexOutOfBoundsException.
		certModelList = fileAcc_cls.getCertPropsModelList(fileKind);
//-----------1次認証サーバパート--------------
		PrimaryAuthModel	priAuth_model		=	fileAcc_cls.getPrimaryAuthPropsModel(fileKind);
		// When no primary model is returned, the whole AUTH1 block, including its "end" line, is
		// left out.
		if (priAuth_model != null) {
			sb.append(priAuth_model.getIpForCsv()				+	"\n");
			sb.append(priAuth_model.getHostnameForCsv()			+	"\n");
			sb.append(priAuth_model.getDomainNameForCsv()		+	"\n");
			sb.append(priAuth_model.getSslUseForCsv()			+	"\n");
			sb.append(priAuth_model.getSslPathForCsv()			+	"\n");
			sb.append(priAuth_model.getRadiusUseForCsv()		+	"\n");
			sb.append(priAuth_model.getWinUseForCsv()			+	"\n");
			sb.append(priAuth_model.getSmtpIpForCsv()			+	"\n");
			sb.append(priAuth_model.getNtpIpForCsv()			+	"\n");
			// 証明書パートインデックス参照
			CertModel certModel	=	certModelList.get(PRI_START_NUM);
			String strSer		= "AUTH1_";
			// Certificate values carry the "AUTH1_" prefix, so the reader can tell which server
			// each certificate line belongs to.
			sb.append(strSer + certModel.getPostNameForCsv()		+	"\n");
			sb.append(strSer + certModel.getCompanyNameForCsv()	+	"\n");
			sb.append(strSer + certModel.getMunicipalNameForCsv()+	"\n");
			sb.append(strSer + certModel.getCityNameForCsv()		+	"\r\n");
			sb.append(strSer + certModel.getCountryNameForCsv()	+	"\n");
			// Each server block is closed by an "end" line.
			sb.append("end\n");
		}

//-----------2次認証サーバパート--------------
		SecondaryAuthModel	secAuth_model		=	fileAcc_cls.getSecondaryAuthPropsModel(fileKind);
		// The secondary block has five server lines where the primary has nine; there are no SSL,
		// RADIUS or WIN lines. Its certificate lines are prefixed "AUTH2_".
		if (secAuth_model != null) {
			sb.append(secAuth_model.getIpForCsv()				+	"\n");
			sb.append(secAuth_model.getHostnameForCsv()			+	"\n");
			sb.append(secAuth_model.getDomainNameForCsv()		+	"\n");
			sb.append(secAuth_model.getSmtpIpForCsv()			+	"\n");
			sb.append(secAuth_model.getNtpIpForCsv()			+	"\n");
			// 証明書パートインデックス参照
			CertModel certModel	=	certModelList.get(SEC_START_NUM);
			String strSer		= "AUTH2_";
			sb.append(strSer + certModel.getPostNameForCsv()		+	"\n");
			sb.append(strSer + certModel.getCompanyNameForCsv()	+	"\n");
			sb.append(strSer + certModel.getMunicipalNameForCsv()+	"\n");
			sb.append(strSer + certModel.getCityNameForCsv()		+	"\r\n");
			sb.append(strSer + certModel.getCountryNameForCsv()	+	"\n");
			sb.append("end\n");
		}

//-----------記録サーバパート--------------
		List<GsbModel>		gsbModelList	=	new ArrayList<GsbModel>();
		// Position j in this list is paired with certificate index GSB_START_NUM + j.
		gsbModelList = fileAcc_cls.getGsbPropsModel(fileKind);
		for(int j = 0; j < gsbModelList.size(); j++) {
			// model인스턴스
			GsbModel    gsbModel  =	gsbModelList.get(j);
			// 証明書パートインデックス参照
			CertModel certModel	= null;		// GSBの開始index + カウント
			// The certificate is fetched before the GsbNum test. The certificate list therefore
			// needs an entry even for GSB slots that are skipped.
			certModel = certModelList.get(GSB_START_NUM + j);
			// The prefix is numbered from 1, so j=0 gives "GSB1_" and j=7 gives "GSB8_".
			String strSer		= "GSB" + (j+1) + "_";
			
			// An entry whose GsbNum is 0 writes no lines at all, not even "end".
			if (gsbModel.getGsbNum() != 0) {
				sb.append(gsbModel.getIpForCsv()				+	"\n");
				sb.append(gsbModel.getHostnameForCsv()			+	"\n");
				sb.append(gsbModel.getDomainNameForCsv()		+	"\n");
				sb.append(gsbModel.getFqdnForCsv()					+	"\n");
				sb.append(gsbModel.getTokenUseForCsv()				+	"\n");
				sb.append(gsbModel.getTokenUrlForCsv()				+	"\n");
				sb.append(gsbModel.getSmtpIpForCsv()			+	"\n");
				sb.append(gsbModel.getNtpIpForCsv()				+	"\n");
				sb.append(strSer + certModel.getPostNameForCsv()		+	"\n");
				sb.append(strSer + certModel.getCompanyNameForCsv()	+	"\n");
				sb.append(strSer + certModel.getMunicipalNameForCsv()+	"\n");
				sb.append(strSer + certModel.getCityNameForCsv()		+	"\n");
				sb.append(strSer + certModel.getCountryNameForCsv()	+	"\n");
				sb.append("end\n");
			}
		}
//-----------内部認証サーバパート--------------
		List<IsbModel>		isbModelList	=	new ArrayList<IsbModel>();
		// Position j in this list is paired with certificate index ISB_START_NUM + j.
		isbModelList = fileAcc_cls.getIsbPropsModel(fileKind);
		for(int j = 0; j < isbModelList.size(); j++) {
			// model인스턴스
			IsbModel    isbModel  =	isbModelList.get(j);
			// 証明書パートインデックス参照
			CertModel certModel	= null;		// ISBの開始index + カウント
			certModel = certModelList.get(ISB_START_NUM + j);
			// j=0 gives "ISB1_"; the numbering matches the ISB1 to ISB8 slots at indices 10 to 17.
			String strSer		= "ISB" + (j+1) + "_";

			// ISB entries with IsbNum 0 are skipped the same way as GSB entries.
			if (isbModel.getIsbNum() != 0) {
				sb.append(isbModel.getNicAuthSideForCsv()			+	"\n");
				sb.append(isbModel.getIpAuthSideForCsv()			+	"\n");
				sb.append(isbModel.getHostnameForCsv()				+	"\n");
				sb.append(isbModel.getDomainNameForCsv()			+	"\n");
				sb.append(isbModel.getRouterAuthSideForCsv()		+	"\n");
				sb.append(isbModel.getNicClientSideForCsv()			+	"\n");
				sb.append(isbModel.getRouterClientSideForCsv()		+	"\n");

				// Subnet
				String strSubnet = isbModel.getUserSubnetForCsv().toString();
				sb.append(strSubnet					+	"\n");

				// 利用フォーム

				sb.append(isbModel.getUseFormForCsv()				+	"\n");
				sb.append(isbModel.getMaxConnectForCsv()			+	"\n");			// 최대접속수
				sb.append(isbModel.getSmtpIpForCsv()				+	"\n");
				sb.append(isbModel.getNtpIpForCsv()					+	"\n");
				// 証明書
				sb.append(strSer + certModel.getPostNameForCsv()		+	"\n");
				sb.append(strSer + certModel.getCompanyNameForCsv()		+	"\n");
				sb.append(strSer + certModel.getMunicipalNameForCsv()	+	"\n");
				sb.append(strSer + certModel.getCityNameForCsv()		+	"\n");
				sb.append(strSer + certModel.getCountryNameForCsv()		+	"\n");
				sb.append("end\n");
			}
		}
//--------------------------------
		//SETUP_HOME + smx_data_yyyymmddhhmmss.csv.tmp
		StringBuilder strTmpCsvFilePath = new StringBuilder();
		// The path is SETUP_HOME, then "smx_data_", then the timestamp, then ".csv.tmp". For
		// example, a SETUP_HOME of /opt/setup/ gives /opt/setup/smx_data_yyyymmddhhmmss.csv.tmp.
		strTmpCsvFilePath.append(Utilities.getApplProperty(SETUP_HOME));// SETUP_HOME
		strTmpCsvFilePath.append(SMXDATA);								// smx_data_
		strTmpCsvFilePath.append(fileExp_cls.getDate());				// yyyymmddhhmmss
		strTmpCsvFilePath.append(CSV);									// CSV
		strTmpCsvFilePath.append(TMP);									// TMP

		strTmpCsvFile = strTmpCsvFilePath.toString();
		logger.debug("SmxExport:file="+strTmpCsvFile);
		// The whole buffer goes to the temporary file first; the conversion below reads it from
		// there.
		fileAcc_cls.writeInFile(strTmpCsvFile, sb);						//TMPファイルに格納

		
		/* エクスポート
		 * SMX設定書エクスポート
		 */
		// SETUP_HOME + smx_data_yyyymmddhhmmss.csv.tmp를 csv로 변환
		StringBuilder strCsvFilePath = new StringBuilder();
		// The final path is built the same way, without the TMP suffix.
		strCsvFilePath.append(Utilities.getApplProperty(SETUP_HOME));	// SETUP_HOME
		strCsvFilePath.append(SMXDATA);									// smx_data_
		strCsvFilePath.append(fileExp_cls.getDate());					// yyyymmddhhmmss
		strCsvFilePath.append(CSV);										// CSV

		strCsvFile	=	strCsvFilePath.toString();
		// Only a successful conversion sends the CSV to the response and then deletes it. On
		// failure the error is only logged, and no file is sent from here.
		if (fileExp_cls.fileAsciiConversion(strTmpCsvFile, strCsvFile)) {
			fileExp_cls.fileExport(strCsvFile, res);
			// csv파일 삭제
			fileExp_cls.fileDelete(strCsvFile);
		}
		else {
			logger.error("fileAsciiConversion NG");
		}

		// Tmp파일 삭제(Tmp)
		fileAcc_cls.fileDelete(strTmpCsvFile);

		logger.info("SmxExport end");
	}
}
