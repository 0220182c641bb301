/*
 * Serves a request that exports certificate signing request data for one site blade as a
 * downloadable zip. It requires a logged-in session, builds and validates a GsbModel from the
 * request parameters, and runs the gsb_csr_export command with the blade's host and domain name.
 * It then checks that the output zip exists. On any failure it writes the collected log lines and
 * forwards to an error view; otherwise it streams the zip into the response, deletes it and logs
 * success. A history record is written at the end on both paths.
 */
package jp.co.caldabex.nanako.setup;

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
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/** SmxCsrExport
*   GSB-証明書設定-CSRデータエクスポート処理
*/
public class SmxCsrExport extends CommonController {
    /**
	* useLogger
	*/
    private Logger logger = Logger.getLogger( this.getClass().getName() );

	//定数
	private final String CSR_HOME = "/home/smxd/installer/cert/";
	/**
	 * Appended to CSR_HOME, this gives the file the command is expected to produce:
	 * "/home/smxd/installer/cert/gsb_out.zip".
	 */
	private final String CRT = "gsb_out.zip";

    /**
    * SmxCsrExport :コンストラクタ
	* @exception Exception 例外
    */
    public SmxCsrExport() throws Exception{
        super("SmxCsrExport");
    }

    /**
    * processRequest:CSRデータエクスポート処理
	* @param params Hashtable
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @param config ServletConfig
	* @exception ServletException 例外
	* @exception IOException 例外
	* @exception CommonException 例外
	* @exception Exception 例外
	*/
    public void processRequest(Hashtable params,javax.servlet.http.HttpServletRequest req,HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, CommonException, Exception{
        super.processRequest(params,req,res,config);
        logger.info("SmxCsrExport Start");
        
		//"ログインチェック
        HttpSession session = req.getSession(false);
    	// getSession(false) never creates a session, so a request without one, or without a LOGIN
    	// attribute, stops with SYS005 before any command runs.
    	if(session == null){
    		throw new CommonException("SYS005");
    	}
    	String loginStr = (String)session.getAttribute("LOGIN");
    	if(loginStr == null){
    		throw new CommonException("SYS005");
    	}
		
		boolean errFlg = false;
        // A missing or non-numeric GSBNUM makes Integer.valueOf throw NumberFormatException.
        int gsbNum = Integer.valueOf((String)params.get("GSBNUM")).intValue(); 

		//"サイトブレード情報 
        GsbModel gsbModel = new GsbModel(true,gsbNum);
        gsbModel.setIp((String)params.get("GSBIP"));
        gsbModel.setHostname((String)params.get("GSBHOST"));
        gsbModel.setDomainName((String)params.get("GSBDOMAIN"));
        gsbModel.setFqdn((String)params.get("GSBFQDN")); 
		// The setters record validation problems in the model's error list, and any recorded error
		// stops the request with SYS019 before logging starts.
		if(gsbModel.getErrList().getErrorSize() > 0){
			logger.error("g_model validation error.");
            throw new CommonException("SYS019");
		}

        //WriteLogの準備
        WriteLog logWriter = new WriteLog();
        if(!logWriter.setLogNumber()){
        }

        //ログ出力
		//"利用者ログに書き出し、一時ログに保持。
        List<String> listLog = new ArrayList<String>();
		//"エラーログ一時保持
        List<String> listErrLog = new ArrayList<String>();	
        // listLog gathers normal lines and listErrLog gathers error lines; neither is written
        // until the outcome is known.
        listLog.add(logWriter.getLogKeyData("SMX_LOGKEY","GSB_CSR_EXPORT_START"));

		//"CSRエクスポート処理の実行
        String strCmd = "gsb_csr_export";
        int    iRet = 0;
    	CommandManager commandManager = CommandManager.getInstance();
        try{
            // The command argument is host.domain; for example "gsb01" and "example.local" give
            // "gsb01.example.local".
            String strParam = gsbModel.getHostname() + "." + gsbModel.getDomainName();
            //gsb_csr_exportの実行
            iRet = commandManager.doExecute(strCmd,strParam);
            logger.debug(strCmd + " " + strParam + ":--->" + iRet);

			//"gsb_csr_exportが正常終了したか確認
            if( iRet != 0 ){
				//"CSRエクスポートコマンド失敗 cause="
                listErrLog.add("[ERROR]" + 
	                                logWriter.getLogKeyData("SMX_LOGKEY","GSB_CSR_EXPORT_COMMAND_NG") +
	                                ",Cause=" + iRet);
		        errFlg = true;
            }else{
		        //"CSRエクスポートコマンド成功
                listLog.add("[LOG]" + logWriter.getLogKeyData("SMX_LOGKEY","GSB_CSR_EXPORT_COMMAND_OK"));
            }
        }catch(CommonException comex){
            //"CSRエクスポートコマンドの内部エラー cause="
            errFlg = true;
            comex.printStackTrace();
            listErrLog.add("[ERROR]" + 
                            logWriter.getLogKeyData("SMX_LOGKEY","GSB_CSR_EXPORT_COMMAND_NG") +
                            ",Cause=" + comex.toString());
		};

		//"コマンド実行後の出力ファイルの存在をチェックする
		FileAccess fileAccess = new FileAccess();
        StringBuilder strbFile = new StringBuilder();
        strbFile.append(CSR_HOME);
        strbFile.append(CRT);
        String strFile = strbFile.toString();
		// The existence check runs whatever the command returned, so a failed command can add a
		// second error line here.
		if( ! fileAccess.fileExists(strFile) ){
            //"出力ファイルが存在しない
	        listErrLog.add("[ERROR]" + logWriter.getLogKeyData("SMX_LOGKEY","CSR_EXPORT_FILE_NODATA"));
	            errFlg = true;
        }

        //ログ
        LogHistoryModel logHistory = new LogHistoryModel(logWriter.getLogNumber());
        logHistory.setLogDateTime(logWriter.getDateForLogHistory());
        logHistory.setMenuKind(logWriter.INT_MENU_SMX);
        logHistory.setProcessKind(logWriter.INT_PRO_CSREXPORT);

		//"処理の実行
	if( errFlg ){//"エラーが存在するか？
            //"ログ書き出し
	    listErrLog.add(logWriter.getLogKeyData("SMX_LOGKEY","GSB_CSR_EXPORT_END"));
	    logWriter.writeLog("SMX_LOGFILE",listLog);
	    logWriter.writeLog("SETUP_LOGFILE",listLog);
	    logWriter.writeLog("SMX_LOGFILE",listErrLog);
	    logWriter.writeLog("SETUP_ERR_LOGFILE",listErrLog);

            //"showJsp
            req.setAttribute("GSB",gsbModel);
	    req.setAttribute("ERROR_CODE","em.csrexport");
            //Context
            ServletContext sc = config.getServletContext(); 
            sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SMX_CERT_EXPORT_ERROR")).forward(req,res);

	    logHistory.setResult(logWriter.INT_RET_FAIL);
        }else{
			//"CSR Export 処理
	    FileExport fileExporter = new FileExport();

            //"ファイル出力
	    fileExporter.fileExport(strFile,res);

			//"利用したファイル削除
	    fileExporter.fileDelete(strFile);

            //"ログ書き出し
	    listLog.add("[LOG]" + logWriter.getLogKeyData("SMX_LOGKEY","CSR_EXPORT_OK") 
	    		+ " GSB=" + gsbModel.getHostname() + "." + gsbModel.getDomainName());
	    listLog.add(logWriter.getLogKeyData("SMX_LOGKEY","GSB_CSR_EXPORT_END"));
	    logWriter.writeLog("SMX_LOGFILE",listLog);
	    logWriter.writeLog("SETUP_LOGFILE",listLog);

	    logHistory.setResult(logWriter.INT_RET_SUCCEED);
        }	

        //ログ書き出し
        logWriter.writeHistoryLog(logHistory.getDataForCsv());
        logger.info("SmxCsrExport End"); 
    }
}
