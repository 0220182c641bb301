/*
 * Sends one setup error log file to the client as a download. The log number comes from the
 * LOGNUMBER form value when OPERATION is specify, from WriteLog.getLogNumber for any other
 * operation, and stays 0 when OPERATION is absent. The file SETUP_ERR_LOGFILE + number + LOG_EXTE
 * is converted by FileExport into a temporary copy, and that copy is written to the response and
 * then deleted.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.FileExport;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Setupプログラムのエラーログのエクスポートを行う.<br>
 * エクスポート(SetupErrLogExport.do)を実行
 * 
 */
public class SetupErrLogExport extends CommonController{

	/** Logger */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	//operationの値
	private String SPECIFY = "specify";	//指定された値のエクスポート
	
	/** 
	 * コンストラクタ.
	 */
	public SetupErrLogExport() throws Exception
	{
		super("SetupErrLogExport");
	}

	/** 
	 * デストラクタ.
	 */	
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	/**
	 * リクエストを解析し、Setupエラーログのエクスポートを行う
	 * @param    params	HashTable型 パラメータ名と値
	 * @param    req	HttpServletRequest オブジェクト
	 * @param    res	HttpServletResponse オブジェクト
	 * @param    config	ServletConfig オブジェクト
	 * @exception  ServletException
	 * @exception  IOException
	 * @exception  CommonException
	 * @exception  Exception
	 * @return	なし
	 */
	public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config) 
													throws ServletException,IOException,CommonException,Exception
	{
		super.processRequest(params,req,res,config);
		logger.info("SetupErrLogExport start");
		String strLogFile;
		String strLogExte;
		int index = 0;
		String strFile;
		String strTmpFile;
		FileExport cFileExp = new FileExport();
		FileAccess cFileAcc = new FileAccess();
		
		WriteLog cWrtLog = new WriteLog();
		String strOperation = null;
    	HttpSession session = req.getSession(false);
    	// The session must carry the LOGIN attribute set by the top page; otherwise the export is
    	// refused.
    	String loginStr = (String)session.getAttribute("LOGIN");
    	if(loginStr == null){
    		throw new CommonException("SYS005");
    	}
		strOperation = (String)urlParameters.get("OPERATION");
		if(strOperation != null){
			if(strOperation.equals(SPECIFY)){
				// OPERATION is read from the URL parameters but LOGNUMBER from the posted
				// parameters; a missing or non-numeric value makes Integer.valueOf throw
				// NumberFormatException.
				index = Integer.valueOf((String)params.get("LOGNUMBER"));
			}else{
				index = cWrtLog.getLogNumber();
			}
		}
		logger.debug("[DATA]index="+index);
		
		//ログ読み取り
		strLogFile = Utilities.getApplProperty("SETUP_ERR_LOGFILE");
		strLogExte = Utilities.getApplProperty("LOG_EXTE");
		strFile = strLogFile + index + strLogExte;
		
		logger.debug("SetupErrLogExport:fromfile="+strFile);
		// The temporary name inserts an underscore and the FileExport.getDate() text before the
		// extension, so number 3 with extension .log becomes prefix + 3_ + date + .log, next to
		// the source file.
		strTmpFile = strLogFile + index + "_" + cFileExp.getDate() + strLogExte;
		logger.debug("SetupErrLogExport:Asciifile="+strTmpFile);
		//ログファイルを変換した一時ファイルをエクスポート
		if(cFileAcc.fileExists(strFile)){
			// A missing source fails with CMD004 and a failed conversion with CMD006; the response
			// is written only after conversion succeeds.
			if(cFileExp.fileAsciiConversion(strFile,strTmpFile)){
				cFileExp.fileExport(strTmpFile,res);
				cFileExp.fileDelete(strTmpFile);
			}else{
				throw new CommonException("CMD006");
			}
		}else{
			throw new CommonException("CMD004");
		}
		
		logger.info("SetupErrLogExport end");
	}//end processRequest

}
