/*
 * Saves the uploaded certificate files for one GSB, runs the "gsb_cert_import" command with that
 * GSB's host and domain name, and streams a progress page back while it works. The request goes
 * through these steps in order: session and context checks, a log number, the flushed page header,
 * the extension check, removal of old certificate files, writing each flagged upload, writing the
 * delivered list, running the command, and a second removal of the certificate files. After that
 * come the log and history records, the hidden result fields and the footer. The shared errFlg
 * makes every later write and command step skip once any step fails, but cleanup, logging and the
 * page output still run. The prog field is set here and read by progressHtml, so progressHtml only
 * works after processRequest has created it.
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

public class SmxCertImport extends CommonController {
	
    private Logger logger = Logger.getLogger(this.getClass().getName());
    
    /**
     * Passed to ProgressBarDisplay as its display count.
     */
    private final int   PROG_NUM   = 1;		// プログレスバー表示件数
    private final String SETUP_HOME = "SETUP_HOME";
    /**
     * CERTKEY and CERTLIST are paired by index, and the same index picks a character of
     * DELIVEREDLIST; for example, index 3 reads upload field SIGNOUTFILE, writes signout_cert.txt
     * and checks character 3.
     */
    private final String[] CERTKEY  = {"ROOTFILE","MIDDLEFILE1","MIDDLEFILE2","SIGNOUTFILE","CERTFILE" };
    private final String[] CERTLIST = { "root_cert.txt","middle_cert1.txt","middle_cert2.txt","signout_cert.txt","cert.txt" };
    
    // インスタンス変数
    private ProgressBarDisplay 	prog = null;		// プログレスバー

    /**
     * コンストラクタ
     */
    public SmxCertImport() throws Exception {
		super("SmxCertImport");
    }
	
    /**
     * GSB認証情報登録処理
     *
     * @param params [GSBNUM...GSB番号][GSBIP...IPアドレス][GSBFQDN...FQDN]
     * 				 [GSBHOST...ホスト名][GSBDOMAIN...ドメイン名]
     * @param req Servletリクエスト
     * @param res Servletレスポンス
     * @param config ServletConfig
     */
    public void processRequest( Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
										throws IOException, CommonException, Exception {
		super.processRequest(params, req, res, config);

		logger.info("SmxCertImport Start");

        HttpSession session = req.getSession(false);
        String loginStr  = ( String )session.getAttribute("LOGIN");
        // A session without the LOGIN attribute stops the request with SYS005 before anything is
        // written to the response.
        if ( loginStr == null ) {
        	throw new CommonException ("SYS005"); 			//セッション切れメッセージ出力
        }

		// ---------------------------------------------------------------------------------
		// 変数宣言部
		// ---------------------------------------------------------------------------------
		boolean errFlg = false;				// エラーフラグ
		String strErrorCode   = "";         // エラーコード
		WriteLog		cWrtLog	= new WriteLog();
		// ---------------------------------------------------------------------------------
		// 処理部
		// ---------------------------------------------------------------------------------
		// -----------------------------------------------
		// パラメータよりGSB情報取得
		// -----------------------------------------------
		int gsbNum = Integer.valueOf((String)params.get("GSBNUM"));
		GsbModel g_model = new GsbModel(false,gsbNum);

		g_model.setIp((String)params.get("GSBIP"));
		g_model.setHostname((String)params.get("GSBHOST"));
		g_model.setDomainName((String)params.get("GSBDOMAIN"));
		g_model.setFqdn((String)params.get("GSBFQDN"));

		// -----------------------------------------------
		// 設定ファイルのServletConfigよりサーバＩＤを取得
		// -----------------------------------------------
        ServletContext context = config.getServletContext(); 
		// The SERVER context attribute labels the progress page; if it is missing, the request is
		// rejected with the same SYS005 code.
		String strServer       = ( String )context.getAttribute("SERVER");
        if ( strServer == null ) {
        	throw new CommonException ("SYS005"); 			//セッション切れメッセージ出力
        }

		// -----------------------------------------------
		//	プログレスバーの生成
		// -----------------------------------------------
		prog = new ProgressBarDisplay(PROG_NUM,req.getLocale());
		prog.setDataHTML("SMXCERTIMPORT",strServer);

		// -----------------------------------------------
		//	ログ番号の取得・セット
		// -----------------------------------------------
		if (!cWrtLog.setLogNumber()){										//	ログ番号取得処理
			throw new CommonException("CMD004"); 							//処理中断
		}

		// -----------------------------------------------
		// レスポンス情報出力・フラッシュ
		// -----------------------------------------------
		res.setContentType("text/html;charset=euc-jp");

		List 		htmlHead;		// プログレスバーHTMLヘッダ部
		htmlHead = prog.getlistHTMLHead();
		PrintWriter out = res.getWriter();
		int cnt;
		for (cnt=0;cnt<htmlHead.size();cnt++){
			logger.debug(htmlHead.get(cnt));
			out.println(htmlHead.get(cnt));
		}
		// Flushing commits the response, so the browser shows the header before the slower file
		// and command steps run.
		res.flushBuffer();	// プログレスバーヘッダ出力フラッシュ


		List<String> listLog = new ArrayList<String>();
		// listLog gathers normal entries and listErrLog gathers error entries; each list goes to
		// its own log files at the end.
		List<String> listErrLog = new ArrayList<String>();
		listLog.add(cWrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CERT_IMPORT_START"));

		// -----------------------------------------------
		// ファイル形式チェック
		// -----------------------------------------------
    	String certFileName = (String)urlParameters.get("CERTFILENAME");
		String imageExtension = "jks";

        boolean ret = Utilities.checkExt(certFileName, imageExtension);// multipartの中から拡張子をチェック
        // A file name that fails the jks check sets errFlg, which skips the writes and the
        // command; the old certificate files are still removed.
        if ( !ret ) {
    		errFlg = true;
    		listErrLog.add("[ERROR]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "CERTFILE_KIND_NG"));
        }

		// --------------------------------------------------
		// 証明書ファイル登録
		// --------------------------------------------------
        String	fileDir = Utilities.getApplProperty(SETUP_HOME);						// ディレクトリパス設定

		FileAccess	cFileAcc	= new FileAccess();	//ファイルアクセスインスタンス生成
		// Certificate files left from an earlier run are removed before any are written;
		// exceptions are ignored so that one failed delete does not stop the request.
		for(int ikey=0;ikey < CERTLIST.length;ikey++) {
			try {
				// ------------------------------------------------------
				// 証明書ファイル削除
				// ------------------------------------------------------
				cFileAcc.fileDelete(fileDir+CERTLIST[ikey]);
			}catch(Exception ex){
			}
		}

		// -----------------------------------------------
		// 配付証明書ファイル有り無しチェック
		// -----------------------------------------------
    	//  delivered cert.txtデータ入力
		String deliveredCertList = (String)urlParameters.get("DELIVEREDLIST");
    	
		logger.debug("cert check:"+deliveredCertList);

		if ( !errFlg ) {
	        for(int ikey=0;ikey < CERTLIST.length;ikey++) {
	    		// The upload table and its "content" bytes are read for every key, flagged or not.
	    		Hashtable certFile = (Hashtable)urlParameters.get(CERTKEY[ikey]);
	    		byte []certb = (byte [])certFile.get("content");
	    		if(deliveredCertList.charAt(ikey) == '1'){
		    		// A flagged entry with zero bytes counts as a missing certificate and stops
		    		// the loop.
		    		if(certb.length > 0){
		    			try {
		    				// ------------------------------------------------------
		    				// 証明書ファイル出力
		    				// ------------------------------------------------------
		    				cFileAcc.writeInBynaryFile(fileDir+CERTLIST[ikey], certb);
		    			}catch(Exception ex){
		    				// A write failure records the exception text and breaks out, leaving
		    				// later files unwritten.
		    				listErrLog.add("[ERROR]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "CERT_IMPORT_NG") + ",Cause=Cert file output error! " + ex.toString());
		    	    		errFlg = true;
		    	    		break;
		    			}
		    			listLog.add("[LOG]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "CERT_IMPORT_OK") + CERTLIST[ikey]);
		    		}else{
		        		listErrLog.add("[ERROR]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "CERT_IMPORT_NG") + ",Cause=No Cert file");
		        		errFlg = true;
		        		break;
		    		}
		    	}
	    		// Progress is printed once for each index that finishes, including unflagged ones;
	    		// a break skips it for the failing index.
	    		progressHtml(res,out);
	    	}
		}

		// --------------------------------------------------
		//  delivered cert.txtファイル出力
		// --------------------------------------------------
		if ( !errFlg ) {
			try {
				// ------------------------------------------------------
    			// 配付証明書ファイルリスト出力
				// ------------------------------------------------------
				cFileAcc.writeInFile(fileDir+"deliveredlist.txt", new StringBuffer(deliveredCertList));
			}catch(Exception ex){
				listErrLog.add("[ERROR]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "CERT_IMPORT_NG") + ",Cause=CertList file output error! " + ex.toString());
	    		errFlg = true;
			}
		}

		// --------------------------------------------------
		// 証明書登録コマンド実行
		// --------------------------------------------------
		if ( !errFlg ) {
			// Entries so far are written to both logs and then cleared, so the final write after
			// the command holds only the command's own entries.
			cWrtLog.writeLog("SMX_LOGFILE", listLog);
			cWrtLog.writeLog("SETUP_LOGFILE", listLog);
			listLog.clear();

			String strCmd = "gsb_cert_import";
			String strParam;
			int iRet = 0;

			CommandManager commandManager = CommandManager.getInstance();
			try {
				// ------------------------------------------------------
				// コマンド実行
				// ------------------------------------------------------
				strParam = g_model.getHostname() + "." + g_model.getDomainName();
				iRet = commandManager.doExecute(strCmd,strParam);
				logger.debug(strCmd + " " + strParam +":--->" +iRet);
				// 戻り値NGの場合
				if ( iRet != 0 ) {
		    		errFlg = true;
					listErrLog.add("[ERROR]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CERT_IMPORT_NG"));
				}else{
					progressHtml(res,out);
					listLog.add("[LOG]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CERT_IMPORT_OK"));
					listLog.add(cWrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CERT_IMPORT_END"));
				}
			}catch(CommonException comex){
	    		errFlg = true;
				// ログデータ出力
				listErrLog.add("[LOG]" + cWrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CERT_IMPORT_NG") + ",Cause="+comex.toString());
			}
		}

		// --------------------------------------------------
		// 証明書ファイル削除
		// --------------------------------------------------
		for(int ikey=0;ikey < CERTLIST.length;ikey++) {
			try {
				// ------------------------------------------------------
				// 証明書ファイル削除
				// ------------------------------------------------------
				cFileAcc.fileDelete(fileDir+CERTLIST[ikey]);
			}catch(Exception ex){
			}
		}

		// ---------------------------------------------------------------------------------
		// 履歴ログ用クラスへデータ追加
		// --------------------------------------------------------------------------------
		LogHistoryModel logmodel = new LogHistoryModel(cWrtLog.getLogNumber());			// 履歴ログ情報クラスにデータ追加
			logmodel.setLogDateTime(cWrtLog.getDateForLogHistory());
			logmodel.setMenuKind(cWrtLog.INT_MENU_SMX);
			logmodel.setProcessKind(cWrtLog.INT_PRO_CERTIMPORT);
		//ログファイル書き込み
		cWrtLog.writeLog("SMX_LOGFILE", listLog);
		cWrtLog.writeLog("SETUP_LOGFILE", listLog);

		// On failure, the error list gets the END entry and goes to the SMX and setup error logs,
		// and the history result is set to fail.
		if (errFlg){
			// エラーログ出力
			listErrLog.add(cWrtLog.getLogKeyData("SMX_LOGKEY", "GSB_CERT_IMPORT_END"));
			//ログファイル書き込み
			cWrtLog.writeLog("SMX_LOGFILE", listErrLog);
			cWrtLog.writeLog("SETUP_ERR_LOGFILE", listErrLog);
			logmodel.setResult(cWrtLog.INT_RET_FAIL);
		}else{
			logmodel.setResult(cWrtLog.INT_RET_SUCCEED);
		}
		// 履歴ログ出力
		cWrtLog.writeHistoryLog(logmodel.getDataForCsv());

		logger.debug("[DATA]ERRORFLAG=" + Boolean.toString(errFlg));
		// ERRORFLAG carries "true" or "false" to the page so the browser side can tell the
		// outcome.
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORFLAG\" VALUE=\"");
		out.print(Boolean.toString(errFlg));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORCODE\" VALUE=\"");
		out.print(strErrorCode);
		out.println("\">");
		
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBNUM\" VALUE=\"");
		out.print(g_model.getGsbNum());
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBFQDN\" VALUE=\"");
		// The GSB values are echoed back escaped for use inside a quoted attribute; a null value
		// prints as "null" through PrintWriter.
		out.print(escapeHtml(g_model.getFqdn()));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBIP\" VALUE=\"");
		out.print(escapeHtml(g_model.getIp()));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBHOST\" VALUE=\"");
		out.print(escapeHtml(g_model.getHostname()));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBDOMAIN\" VALUE=\"");
		out.print(escapeHtml(g_model.getDomainName()));
		out.println("\">");

		List 		htmlFoot;		// プログレスバーHTMLフッタ部
		htmlFoot = prog.getlistHTMLFoot();
		for (cnt=0;cnt<htmlFoot.size();cnt++){
			logger.debug(htmlFoot.get(cnt));
			out.println(htmlFoot.get(cnt));
		}
		res.flushBuffer();	// フッタ出力フラッシュ
		// Closing the writer ends the response after the footer has been flushed.
		out.close();
    }



	// ---------------------------------------------------------------------------------
	// プログレスバー処理経過出力
	// ---------------------------------------------------------------------------------
	private void progressHtml(HttpServletResponse res,PrintWriter out) throws IOException 
	{
		// Prints the progress report lines from prog and flushes right away, so each step shows in
		// the browser as it finishes.
		List 		htmlProgress;		// 処理経過部
		htmlProgress	= prog.getstrReportLine();
		for (int cnt=0;cnt< htmlProgress.size();cnt++){
			logger.debug(htmlProgress.get(cnt));
			out.println(htmlProgress.get(cnt));
		}
		res.flushBuffer();	// 処理経過出力フラッシュ
	}

	// ---------------------------------------------------------------------------------
	// HTML属性値用エスケープ(nullはそのまま返す)
	// ---------------------------------------------------------------------------------
	private static String escapeHtml(String value)
	{
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// twice; a"<b becomes a&quot;&lt;b.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
