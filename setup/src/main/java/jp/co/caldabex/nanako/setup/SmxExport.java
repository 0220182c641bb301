/*
 * Builds a downloadable text export of the primary and secondary authentication settings, the GSB
 * and ISB settings, and each one's certificate subject fields, then sends it in the response. The
 * data source is chosen by fileKind: "input" when auth1_input.props exists, otherwise "setup", and
 * the same kind is passed to every FileAccess reader. Each present block writes its value lines,
 * then five prefixed certificate lines, then "end". The text goes to a .tmp file and is converted
 * to ASCII into a .csv file; the .csv is exported and deleted, and the .tmp is always deleted.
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

public class SmxExport extends CommonController {

    /**
     * ロガークラス
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());

    // 定数
    private final String SETUP_HOME = "SETUP_HOME";
    /**
     * File names follow smx_data_ + date + ".csv", with ".tmp" added for the unconverted file.
     */
    private final String SMXDATA = "smx_data_";
    private final String CSV = ".csv";
    private final String TMP = ".tmp";

    /**
     * These are offsets into certModelList: 0 is primary, 1 is secondary, 2 to 9 are the eight GSB
     * slots and 10 onward are ISB; the second ISB (j=1) reads index 11.
     */
    private final int PRI_START_NUM = 0;							//リストの先頭番号
    private final int SEC_START_NUM = PRI_START_NUM + 1;			//リストの先頭番号+1
    private final int GSB_START_NUM = SEC_START_NUM + 1;			//リストの先頭番号+2
    private final int ISB_START_NUM = GSB_START_NUM + 8;			//リストの先頭番号+2+8

    /**
     * コンストラクタ
     *
     */
    public SmxExport() throws Exception {
        super("SmxExport");
    }

    /**
     * finalize
     */
    public void finalize() throws Throwable {
        // Only delegates to the superclass.
        super.finalize();
    }

    /**
     * SMXダウンロードファイル作成
     */
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
            throws ServletException, IOException, CommonException, Exception {

        super.processRequest(params, req, res, config);

        logger.info("SmxExport start");

        // セッションチェック
        HttpSession session = req.getSession(false);
        // The null check on the session means a request without a session is also rejected with
        // SYS005.
        String loginStr = (session == null) ? null : (String) session.getAttribute("LOGIN");
        if (loginStr == null) {
            throw new CommonException("SYS005"); // セッション切れメッセージ出力
        }

		// ---------------------------------------------------------------------------------
        // 変数宣言部
		// ---------------------------------------------------------------------------------
        FileExport fileExp_cls = new FileExport();
        FileAccess fileAcc_cls = new FileAccess();

		// ---------------------------------------------------------------------------------
        // 処理部
		// ---------------------------------------------------------------------------------
		//-----------------------------------------------
		//  入力ファイルの存在チェック
		//-----------------------------------------------
		String fileKind = "";
		String strDir	= Utilities.getApplProperty(SETUP_HOME);		// ディレクトリパス
		// Gives strDir + "auth1_input.props"; only whether this file exists decides fileKind.
		String strFile	= strDir + "auth1" + "_" + "input" + ".props";
		if (fileAcc_cls.fileExists(strFile)){
			fileKind = "input";			// 入力IF
		}else{
			fileKind = "setup";			// セットアップ
		}
		logger.debug("[DATA]fileKind=" + fileKind);

		//-----------------------------------------------
        // CSVファイルデータ作成
		StringBuffer sb = new StringBuffer();
		//-----------------------------------------------
		//  認証局データ入力
		//-----------------------------------------------
		List<CertModel> certModelList = new ArrayList<CertModel>();
		// The list must hold an entry at every offset used below, or List.get throws
		// IndexOutOfBoundsException.
		certModelList = fileAcc_cls.getCertPropsModelList(fileKind);
		//-----------------------------------------------
		//  一次認証情報データ入力
		//-----------------------------------------------
		PrimaryAuthModel priAuth_model = fileAcc_cls.getPrimaryAuthPropsModel(fileKind);
		// The primary block is written only when the reader returns a model, and its certificate
		// lines carry the prefix "AUTH1_".
		if (priAuth_model != null){
			sb.append(priAuth_model.getIpForCsv() + "\n");
			sb.append(priAuth_model.getHostnameForCsv() + "\n");
			sb.append(priAuth_model.getDomainNameForCsv() + "\n");
			sb.append(priAuth_model.getSslUseForCsv() + "\n");
			sb.append(priAuth_model.getSslPathForCsv() + "\n");
			sb.append(priAuth_model.getSpUseForCsv() + "\n");
			sb.append(priAuth_model.getSpPathForCsv() + "\n");
			sb.append(priAuth_model.getRadiusUseForCsv() + "\n");
			sb.append(priAuth_model.getWinUseForCsv() + "\n");
			sb.append(priAuth_model.getSmtpIpForCsv() + "\n");
			sb.append(priAuth_model.getNtpIpForCsv() + "\n");
			CertModel certModel = certModelList.get(PRI_START_NUM);
			String strSer = "AUTH1_";
			sb.append(strSer+certModel.getPostNameForCsv() + "\n");
			sb.append(strSer+certModel.getCompanyNameForCsv() + "\n");
			sb.append(strSer+certModel.getMunicipalNameForCsv() + "\n");
			sb.append(strSer+certModel.getCityNameForCsv() + "\r\n");
			sb.append(strSer+certModel.getCountryNameForCsv() + "\n");
			sb.append("end" + "\n");
		}
		//-----------------------------------------------
		//  二次認証情報データ入力
		//-----------------------------------------------
		SecondaryAuthModel secAuth_model = fileAcc_cls.getSecondaryAuthPropsModel(fileKind);
		// The secondary block has fewer value lines than the primary and takes its certificate
		// lines from index 1.
		if (secAuth_model != null){
			sb.append(secAuth_model.getIpForCsv() + "\n");
			sb.append(secAuth_model.getHostnameForCsv() + "\n");
			sb.append(secAuth_model.getDomainNameForCsv() + "\n");
			sb.append(secAuth_model.getSmtpIpForCsv() + "\n");
			sb.append(secAuth_model.getNtpIpForCsv() + "\n");
			CertModel certModel = certModelList.get(SEC_START_NUM);
			String strSer = "AUTH2_";
			sb.append(strSer+certModel.getPostNameForCsv() + "\n");
			sb.append(strSer+certModel.getCompanyNameForCsv() + "\n");
			sb.append(strSer+certModel.getMunicipalNameForCsv() + "\n");
			sb.append(strSer+certModel.getCityNameForCsv() + "\r\n");
			sb.append(strSer+certModel.getCountryNameForCsv() + "\n");
			sb.append("end" + "\n");
		}

		//-----------------------------------------------
		//  GSB情報データ入力
		//-----------------------------------------------
		List<GsbModel> gsbModelList = new ArrayList<GsbModel>();
		gsbModelList = fileAcc_cls.getGsbPropsModel(fileKind);
		int j;
		for (j=0;j<gsbModelList.size();j++) {
			GsbModel gsbModel = gsbModelList.get(j);
			// The certificate index moves with j even when the entry is skipped, so GSB j=2 always
			// reads index 4 and uses prefix "GSB3_".
			CertModel certModel = certModelList.get(GSB_START_NUM+j);
			String strSer = "GSB" + (j+1) + "_";
			// A GSB whose number is 0 is left out of the export.
			if (gsbModel.getGsbNum() != 0){
				sb.append(gsbModel.getIpForCsv() + "\n");
				sb.append(gsbModel.getHostnameForCsv() + "\n");
				sb.append(gsbModel.getDomainNameForCsv() + "\n");
				sb.append(gsbModel.getFqdnForCsv() + "\n");
				sb.append(gsbModel.getTokenUseForCsv() + "\n");
				sb.append(gsbModel.getTokenUrlForCsv() + "\n");
				sb.append(gsbModel.getSmtpIpForCsv() + "\n");
				sb.append(gsbModel.getNtpIpForCsv() + "\n");
				sb.append(strSer+certModel.getPostNameForCsv() + "\n");
				sb.append(strSer+certModel.getCompanyNameForCsv() + "\n");
				sb.append(strSer+certModel.getMunicipalNameForCsv() + "\n");
				sb.append(strSer+certModel.getCityNameForCsv() + "\n");
				sb.append(strSer+certModel.getCountryNameForCsv() + "\n");
				sb.append("end" + "\n");
			}
		}
		//-----------------------------------------------
		//  ISB情報データ入力
		//-----------------------------------------------
		List<IsbModel> isbModelList = new ArrayList<IsbModel>();
		isbModelList = fileAcc_cls.getIsbPropsModel(fileKind);
		for (j=0;j<isbModelList.size();j++) {
			IsbModel isbModel = isbModelList.get(j);
			// ISB j=0 reads certificate index 10 and uses prefix "ISB1_"; entries with number 0
			// are skipped the same way as GSB entries.
			CertModel certModel = certModelList.get(ISB_START_NUM+j);
			String strSer = "ISB" + (j+1) + "_";
			if (isbModel.getIsbNum() != 0){
				sb.append(isbModel.getNicAuthSideForCsv() + "\n");
				sb.append(isbModel.getIpAuthSideForCsv() + "\n");
				sb.append(isbModel.getHostnameForCsv() + "\n");
				sb.append(isbModel.getDomainNameForCsv() + "\n");
				sb.append(isbModel.getRouterAuthSideForCsv() + "\n");
				sb.append(isbModel.getNicClientSideForCsv() + "\n");
				sb.append(isbModel.getRouterClientSideForCsv() + "\n");
				// The subnet value is turned into text with toString before it is appended.
				String strSubnet = isbModel.getUserSubnetForCsv().toString();
				sb.append(strSubnet + "\n");
				sb.append(isbModel.getUseFormForCsv() + "\n");
				sb.append(isbModel.getMaxConnectForCsv() + "\n");
				sb.append(isbModel.getSmtpIpForCsv() + "\n");
				sb.append(isbModel.getNtpIpForCsv() + "\n");
				sb.append(strSer+certModel.getPostNameForCsv() + "\n");
				sb.append(strSer+certModel.getCompanyNameForCsv() + "\n");
				sb.append(strSer+certModel.getMunicipalNameForCsv() + "\n");
				sb.append(strSer+certModel.getCityNameForCsv() + "\n");
				sb.append(strSer+certModel.getCountryNameForCsv() + "\n");
				sb.append("end" + "\n");
			}
		}

        //----------------------------------------------------
		// 一時ファイルとして出力
        //----------------------------------------------------
		String	strTmpCsvFile	= Utilities.getApplProperty(SETUP_HOME) + SMXDATA + fileExp_cls.getDate()+CSV+TMP;
		logger.debug("SmxExport:file=" + strTmpCsvFile);
		// The whole buffer is written at once to the temporary file.
		fileAcc_cls.writeInFile(strTmpCsvFile, sb);

        //----------------------------------------------------
        //ASCIIへファイル変換
        //----------------------------------------------------
		// 拡張子を*.tmp→*.csvへ変更
        String strCsvFile    = Utilities.getApplProperty(SETUP_HOME) + SMXDATA + fileExp_cls.getDate()+CSV;
			// Only a successful conversion is sent to the client and then deleted; on failure only
			// an error is logged and nothing is exported.
			if( fileExp_cls.fileAsciiConversion(strTmpCsvFile,strCsvFile)){
				fileExp_cls.fileExport(strCsvFile, res);
				fileExp_cls.fileDelete(strCsvFile);
			}else{
				logger.error("fileAsciiConversion NG");
			}

        //TMPファイルの削除
        fileAcc_cls.fileDelete(strTmpCsvFile);
        logger.info("SmxExport end");
	}
}
