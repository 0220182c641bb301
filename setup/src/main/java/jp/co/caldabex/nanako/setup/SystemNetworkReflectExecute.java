/*
 * Runs the "system_input" command through the command manager while streaming a progress page to
 * the browser, then records the result. On a nonzero code or an exception, errLogPrintExec maps
 * the code to a message key and, for write failures, chgNgLollback puts the backed-up system files
 * back. On success, chgJudgeExec compares the SYS_SETUP and SYS_INPUT property sets to build a
 * comma-separated change key and set the reboot and restart flags, and then the backups and the
 * input file are deleted. The helpers fill instance fields that processRequest reads afterwards
 * and writes into hidden form fields for the next request.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.io.PrintWriter;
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
import jp.co.caldabex.nanako.setup.accessor.ProgressBarDisplay;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkIfcfgModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * システム設定共通設定
 *
 */
public class SystemNetworkReflectExecute extends CommonController{

	private Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Set when the command returns nonzero or throws; it selects the failure branch and is sent
	 * back as ERRORFLAG.
	 */
	private boolean errFlg = false;
	/**
	 * Set by chgJudgeExec when the hostname or domain name differs; sent back as REBOOTFLAG.
	 */
	private boolean rebootFlg = false ;
	/**
	 * Set by chgJudgeExec when an interface's IP, netmask or onboot value differs, when the
	 * interface counts differ, or when the default gateway differs; sent back as RESTARTFLAG.
	 */
	private boolean restartFlg = false ;
	/**
	 * Global network values read from the SYS_SETUP property set, compared against mSysInput,
	 * which is read from SYS_INPUT.
	 */
	private SystemNetworkModel mSysSetup = null ;
	private SystemNetworkModel mSysInput = null ;
	/**
	 * Per-interface values from the same two sources, matched by list position i.
	 */
	private List<SystemNetworkIfcfgModel> lSysSetup = null ;
	private List<SystemNetworkIfcfgModel> lSysInput = null ;

	/**
	 * Comma-separated change keys such as "IP0,NET001" built by chgJudgeExec and written to both
	 * log files on success.
	 */
	private String strLogKey ;
	/**
	 * Message key chosen by errLogPrintExec and sent as ERRKEY; it stays empty on success.
	 */
	private String strErrLogKey ;

	/**
	 * Number of ifcfg files handled: the suffixes 0 to 7 are appended to IFCFG.
	 */
	private final int ETH_MAX = 8;

	// The system files are settings of setup.properties (SYS_NETWORK_FILE, SYS_IFCFG_FILE,
	// SYS_RESOLV_FILE, SYS_HOSTS_FILE); the appliance's own paths are the defaults.
	private final String NETWORK;
	private final String IFCFG;
	private final String RESOLV;
	private final String HOSTS;
	/**
	 * Suffix of the copies that chgNgLollback writes back and that are deleted after success.
	 */
	private static final String BAK = ".bak";
	/**
	 * Suffix used to set a live file aside when no backup exists to put back.
	 */
	private static final String NG  = ".ng";

	/**
	 * Command return codes mapped by errLogPrintExec: 1 is an input read failure, 2 to 5 are
	 * backup creation failures, and 6 to 9 are write failures.
	 */
	private final int SYSINPUTERR = 1 ;
	private final int CRTNETWORK = 2 ;
	private final int CRTRESOLVE = 3 ;
	private final int CRTHOSTS = 4 ;
	private final int CRTIFCFG = 5 ;
	private final int WRTNETWORK = 6 ;
	private final int WRTIFCFG = 7 ;
	private final int WRTRESOLVE = 8 ;
	private final int WRTHOSTS = 9 ;

	/**
	 * コンストラクタ
	 * 引数なし
	 *
	 */
	public SystemNetworkReflectExecute() throws Exception{
		super("SystemNetworkReflectExecute");
		// Each path uses the given default when the property is not set.
		NETWORK = Utilities.getApplProperty("SYS_NETWORK_FILE", "/etc/sysconfig/network");
		IFCFG = Utilities.getApplProperty("SYS_IFCFG_FILE", "/etc/sysconfig/network-scripts/ifcfg-eth");
		RESOLV = Utilities.getApplProperty("SYS_RESOLV_FILE", "/etc/resolv.conf");
		HOSTS = Utilities.getApplProperty("SYS_HOSTS_FILE", "/etc/hosts");
	}

	/**
	 * デストラクタ
	 */
	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 *
	 * @param params Hashtable
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param config ServletConfig
	 */
	public void processRequest(Hashtable params,
		                       HttpServletRequest req,
		                       HttpServletResponse res,
		                       ServletConfig config)
	                                                throws ServletException,
				                                           java.io.IOException,
				                                           CommonException,
				                                           java.lang.Exception {

		super.processRequest(params, req, res, config);

		String strCmd = "";
        int iRet = 0;
        // Reset on every request because the helpers only append to strLogKey and the values live
        // in fields.
        strLogKey = "";
        strErrLogKey = "";

        HttpSession session = req.getSession(false);

        // Without a LOGIN session attribute the request fails with SYS005 before any output is
        // written.
        String loginStr = (String)session.getAttribute("LOGIN");
        if(loginStr == null ){
            throw new CommonException("SYS005");
        }
        // HTTPサーバのTempファイル格納パス取得
        ServletContext context = config.getServletContext();
        // The SERVER context attribute is handed to the progress bar as its SYSTEM data.
        String strServer = (String)context.getAttribute("SERVER");
        if ( strServer == null ) {
            throw new CommonException("SYS005");
        }

        ProgressBarDisplay prog = new ProgressBarDisplay(1, req.getLocale());
		prog.setDataHTML("SYSTEM",strServer);
		res.setContentType("text/html;charset=euc-jp");
		List htmlHead = prog.getlistHTMLHead();
		PrintWriter out = res.getWriter();
		for(int cnt = 0 ; cnt <  htmlHead.size() ; cnt++){
			logger.debug(htmlHead.get(cnt));
			out.println(htmlHead.get(cnt));
		}
		// The page head is flushed before the command runs, so the browser shows the progress page
		// while it waits.
		res.flushBuffer();

		WriteLog cWrtLog = new WriteLog();
		// A log number must be reserved before the history record can be built; if that fails, the
		// request aborts with CMD004.
		if(!cWrtLog.setLogNumber()){
			logger.error("setLogNumber NG");
			throw new CommonException("CMD004");
		}

		LogHistoryModel lmodel = new LogHistoryModel(cWrtLog.getLogNumber());
		lmodel.setLogDateTime(cWrtLog.getDateForLogHistory());
		lmodel.setMenuKind(cWrtLog.INT_MENU_SYS);
		lmodel.setProcessKind(cWrtLog.INT_PRO_SETREFLECT);

		strCmd = "system_input";

		CommandManager commandManager = CommandManager.getInstance();
		FileAccess cFileAcc = new FileAccess();

		try {
			// If doExecute throws, iRet keeps its initial 0, so errLogPrintExec later falls
			// through to the generic em.errexe key.
			iRet = commandManager.doExecute(strCmd) ;
			logger.debug(strCmd+":--->"+iRet);
			if( iRet != 0 ){
				errFlg = true ;
			}
		} catch (CommonException comex){
			errFlg = true ;
		}

		// The progress lines are sent only after the command has finished.
		List htmlProgress = prog.getstrReportLine();
		for(int cnt = 0 ; cnt <  htmlProgress.size() ; cnt++){
	  	    logger.debug(htmlProgress.get(cnt));
			out.println(htmlProgress.get(cnt));
		}
		res.flushBuffer();
		// コマンドが異常終了した場合
		if (errFlg){
			// On failure no change keys are written; only the history record notes the failed
			// result.
			errLogPrintExec(iRet);
			lmodel.setResult( cWrtLog.INT_RET_FAIL );
		}else{
			// 系の変化判断
			chgJudgeExec();
			// BACKUPファイル削除
			cFileAcc.fileDelete(NETWORK+BAK);
			// The backups are dropped only after chgJudgeExec has finished its comparison.
			cFileAcc.fileDelete(RESOLV+BAK);
			cFileAcc.fileDelete(HOSTS+BAK);
			for( int i = 0 ; i < ETH_MAX ; i++){
				cFileAcc.fileDelete(IFCFG+i+BAK);
			}
			// The input file named by SYS_INPUT is removed only after its values have been
			// compared.
			String strInputFile = Utilities.getApplProperty("SYS_INPUT");
			cFileAcc.fileDelete(strInputFile);
			cFileAcc = null;

			lmodel.setResult( cWrtLog.INT_RET_SUCCEED );
			logger.debug("[DATA]LogKey="+strLogKey+":ErrLogKey"+strErrLogKey);

			// The same change keys go to both the system log file and the setup log file.
			cWrtLog.writeLog("SYS_LOGKEY","SYS_LOGFILE",strLogKey);
			cWrtLog.writeLog("SYS_LOGKEY","SETUP_LOGFILE",strLogKey);
		}

		// The history record is written on both success and failure.
		cWrtLog.writeHistoryLog(lmodel.getDataForCsv());

		logger.debug("[DATA]REBOOTFLAG="+Boolean.toString(rebootFlg));
		logger.debug("[DATA]ERRORFLAG="+Boolean.toString(errFlg));
		logger.debug("[DATA]RESTARTFLAG="+Boolean.toString(restartFlg));

		// These hidden fields carry the outcome as the ERRORFLAG, REBOOTFLAG, RESTARTFLAG and
		// ERRKEY parameters that SystemNetworkReflectResultCheck reads.
		out.print("<INPUT TYPE=HIDDEN NAME=\"REBOOTFLAG\" VALUE=\"");
	    out.print(Boolean.toString(rebootFlg));
	    out.println("\">");

	    out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORFLAG\" VALUE=\"");
	    out.print(Boolean.toString(errFlg));
	    out.println("\">");

	    out.print("<INPUT TYPE=HIDDEN NAME=\"RESTARTFLAG\" VALUE=\"");
	    out.print(Boolean.toString(restartFlg));
	    out.println("\">");

	    out.print("<INPUT TYPE=HIDDEN NAME=\"ERRKEY\" VALUE=\"");
	    out.print(strErrLogKey);
	    out.println("\">");

	    List htmlFoot = prog.getlistHTMLFoot();
	    for( int cnt = 0 ; cnt <  htmlFoot.size() ; cnt++){
	    	logger.debug(htmlFoot.get(cnt));
			out.println(htmlFoot.get(cnt));
		}
	    res.flushBuffer();
	    out.close();

	}	// END_PROCESSREQUEST

	/**
	 * 系の変化判断
	 *
	 */
	private void chgJudgeExec(){
		// Reads both property sets and compares them field by field, appending one key per
		// difference to strLogKey and raising rebootFlg or restartFlg.
		mSysSetup = new SystemNetworkModel(false);
		mSysInput = new SystemNetworkModel(false);
		lSysSetup = new ArrayList<SystemNetworkIfcfgModel>();
		lSysInput = new ArrayList<SystemNetworkIfcfgModel>();
		SystemNetworkIfcfgModel mIfcfgSetup = null ;
		SystemNetworkIfcfgModel mIfcfgInput = null ;
		FileAccess cFileAcc = new FileAccess();

		mSysSetup = cFileAcc.getNetworkPropsModel("SYS_SETUP");
		mSysInput = cFileAcc.getNetworkPropsModel("SYS_INPUT");
		lSysSetup = cFileAcc.getNetworkIfcfgPropsModel("SYS_SETUP");
		lSysInput = cFileAcc.getNetworkIfcfgPropsModel("SYS_INPUT");

		// The loop runs to the longer list. For example, 2 setup and 3 input interfaces give
		// list_size 3, and index 2 takes the one-sided branch, appending "IP2,MASK2,BOOT2,".
		int list_size = lSysSetup.size();
		if( lSysSetup.size() <= lSysInput.size() ) list_size = lSysInput.size();

		for (int i = 0; i <  list_size ; i++){
			if (i >= lSysSetup.size() || i >= lSysInput.size()){
				// An interface present in only one of the two lists counts as changed.
				restartFlg = true ;
				strLogKey = strLogKey+"IP"+String.valueOf(i)+","+"MASK"+String.valueOf(i)+","+"BOOT"+String.valueOf(i)+",";
				continue;
			}
			mIfcfgSetup = lSysSetup.get(i);
			mIfcfgInput = lSysInput.get(i);

			if (!mIfcfgSetup.getIp().equals(mIfcfgInput.getIp())){
				restartFlg = true ;
				strLogKey = strLogKey+"IP"+String.valueOf(i)+",";
			}
			if (!mIfcfgSetup.getNetmask().equals(mIfcfgInput.getNetmask())){
				restartFlg = true ;
				strLogKey = strLogKey+"MASK"+String.valueOf(i)+",";
			}
			if (!mIfcfgSetup.getOnboot().equals(mIfcfgInput.getOnboot())){
				restartFlg = true ;
				strLogKey = strLogKey+"BOOT"+String.valueOf(i)+",";
			}
		}
		// A hostname or domain change sets rebootFlg and a gateway change sets restartFlg, while
		// DNS changes are only logged and set no flag.
		if (!(mSysSetup.getHostname()).equals(mSysInput.getHostname())){
			rebootFlg = true;
			strLogKey = strLogKey +"NET001,";
		}
		if (!mSysSetup.getDomainName().equals(mSysInput.getDomainName())){
			rebootFlg = true;
			strLogKey = strLogKey +"NET002,";
		}
		if (!mSysSetup.getDefaultGateway().equals(mSysInput.getDefaultGateway())){
			restartFlg = true;
			strLogKey = strLogKey +"NET003,";
		}
		if (!mSysSetup.getDnsPrimary().equals(mSysInput.getDnsPrimary())){
			strLogKey = strLogKey +"NET004,";
		}
		if (!mSysSetup.getDnsSecondary().equals(mSysInput.getDnsSecondary())){
			strLogKey = strLogKey +"NET005,";
		}
		// Drops the trailing comma, so "IP0,NET001," becomes "IP0,NET001"; when nothing differs
		// the key stays empty.
		if ( strLogKey.length() > 0 ) {
			strLogKey = strLogKey.substring(0,strLogKey.length()-1) ;
		}
		logger.debug("[DATA]LogKey="+strLogKey+":ErrLogKey"+strErrLogKey);
	}

	/**
	 * リターンコード振り分け処理
	 *
	 * @param ret リターンコード
	 */
	private void errLogPrintExec(int ret) {

		// Logs the code and then picks the message key. For a backup creation failure at a given
		// step, the backups made by earlier steps are deleted: CRTRESOLVE removes the network
		// backup, CRTHOSTS also removes resolv.conf's, and CRTIFCFG also removes hosts'.
		logger.error("NetworkReflect NG ret="+ret);

		if( ret == SYSINPUTERR ) {
			strErrLogKey = "em.readSysinput";
		}else if ( ret == CRTNETWORK) {
			strErrLogKey = "em.createNetworkBkFile";
		}else if ( ret == CRTRESOLVE ) {
			strErrLogKey = "em.createResolvconfBkFile";
			FileAccess cfileAcc = new FileAccess();
			try {
				cfileAcc.fileDelete(NETWORK+BAK);
			} catch (CommonException e) {
				// A failed deletion is only logged, and the error key chosen above is kept.
				e.printStackTrace();
				logger.error("NetworkReflect BackupFile Delete Error ret ="+ret);
			}
		}else if ( ret == CRTHOSTS ) {
			strErrLogKey = "em.createHostsBkFile";
			FileAccess cfileAcc = new FileAccess();
			try {
				cfileAcc.fileDelete(NETWORK+BAK);
				cfileAcc.fileDelete(RESOLV+BAK);
			} catch (CommonException e) {
				e.printStackTrace();
				logger.error("NetworkReflect BackupFile Delete Error ret ="+ret);
			}
		}else if ( ret == CRTIFCFG ) {
			strErrLogKey = "em.createIfcfgethBkFile";
			FileAccess cfileAcc = new FileAccess();
			try {
				cfileAcc.fileDelete(NETWORK+BAK);
				cfileAcc.fileDelete(RESOLV+BAK);
				cfileAcc.fileDelete(HOSTS+BAK);
			} catch (CommonException e) {
				e.printStackTrace();
				logger.error("NetworkReflect BackupFile Delete Error ret ="+ret);
			}
		}else if ( ret == WRTNETWORK ) {
			// Every write failure, codes 6 to 9, triggers the same full rollback of all files.
			strErrLogKey = "em.writeNetwork";
			// NETWORKファイル修正に失敗している場合、いかなる場合でも
			// 一旦元に戻す。
			chgNgLollback();
		}else if ( ret == WRTIFCFG ) {
			strErrLogKey = "em.writeIfcfgeth";
			// IFCFG-ETHファイル修正に失敗しているので、一旦元に戻す。
			chgNgLollback();
		}else if ( ret == WRTRESOLVE ) {
			strErrLogKey = "em.writeResolvconf";
			// RESOLVファイル修正に失敗しているので、一旦元に戻す。
			chgNgLollback();
		}else if ( ret == WRTHOSTS ) {
			strErrLogKey = "em.writeHosts";
			chgNgLollback();
		}else{
			// Any other code, including 0 when doExecute threw, gets the generic key.
			strErrLogKey = "em.errexe";
		}
	} // END errLogPrintExec

	/**
	 * For each system file, an existing backup overwrites the live file; otherwise an existing
	 * live file is copied to its .ng name and deleted. Afterwards all backups are deleted. An
	 * IOException or CommonException stops the remaining steps and is only logged.
	 */
	private void chgNgLollback(){
		FileAccess cFileAcc = new FileAccess();
		try{
			// バックアップファイルがあれば、それを戻して、一旦バックアップを破棄する。
			// BACKUPがなければ、ファイルをNG扱いでリネームする。
			if( cFileAcc.fileExists(NETWORK+BAK) ){
				cFileAcc.fileOverwrite(NETWORK+BAK,NETWORK);
				logger.debug("chgNgLollback: network File Lollback OK");
			}else if( cFileAcc.fileExists( NETWORK ) ){
				cFileAcc.fileOverwrite(NETWORK,NETWORK+NG);
				cFileAcc.fileDelete( NETWORK );
				logger.warn("chgNgLollback: network File Lollback OK");
			}
			if( cFileAcc.fileExists(RESOLV+BAK) ){
				cFileAcc.fileOverwrite(RESOLV+BAK,RESOLV);
				logger.debug("chgNgLollback: resolv.conf File Lollback OK");
			}else if( cFileAcc.fileExists( RESOLV ) ){
				cFileAcc.fileOverwrite(RESOLV,RESOLV+NG);
				cFileAcc.fileDelete( RESOLV );
				logger.warn("chgNgLollback: resolv.conf File Lollback OK");
			}
			if( cFileAcc.fileExists(HOSTS+BAK) ){
				cFileAcc.fileOverwrite(HOSTS+BAK,HOSTS);
				logger.debug("chgNgLollback: hosts File Lollback OK");
			}else if( cFileAcc.fileExists( HOSTS ) ){
				cFileAcc.fileOverwrite(HOSTS,HOSTS+NG);
				cFileAcc.fileDelete( HOSTS );
				logger.warn("chgNgLollback: hosts File Lollback OK");
			}
			// The same handling is applied to the ifcfg files for interfaces 0 to 7.
			for( int i = 0 ; i < ETH_MAX ; i++){
				if( cFileAcc.fileExists(IFCFG+i+BAK) ){
					cFileAcc.fileOverwrite(IFCFG+i+BAK,IFCFG+i);
					logger.debug("chgNgLollback: ifcfg-eth File Lollback OK");
				}else if( cFileAcc.fileExists( IFCFG+i ) ){
					cFileAcc.fileOverwrite(IFCFG+i,IFCFG+i+NG);
					cFileAcc.fileDelete( IFCFG+i );
					logger.warn("chgNgLollback: ifcfg-eth File Lollback OK");
				}
			}
			// The backups are deleted only after every file has been processed, so an earlier
			// exception leaves them in place.
			cFileAcc.fileDelete(NETWORK+BAK);
			cFileAcc.fileDelete(RESOLV+BAK);
			cFileAcc.fileDelete(HOSTS+BAK);
			for (int j = 0 ; j < ETH_MAX ; j++){
				cFileAcc.fileDelete(IFCFG+j+BAK);
			}
		}catch ( IOException ioe) {
			logger.error("chgNgLollback fileOverwrite error");
			ioe.printStackTrace();
		} catch ( CommonException comex) {
			logger.error("chgNgLollback fileDelete error");
			comex.printStackTrace();
		}
	} // END chgNgLollback

} // END_CLASS
