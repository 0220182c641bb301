/*
 * Saves the system setup form. The request parameters are validated, the settings are written to
 * the setup_info table, and each setting is pushed through CommandManager commands to the GSB, ISB
 * and auth servers. Per-server log4j properties are then written to files, backed up and
 * transferred. At the start of each request, processRequest rebuilds a set of index-aligned
 * per-server lists. The private helpers read those lists, so they may only run after the lists
 * exist. Any validation error skips every database and server step, and the collected error codes
 * are thrown together.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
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
import jp.co.caldabex.nanako.admin.bean.Log4jProperties;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.SetupInfoDealer;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Handles a single setup-save operation. Per-request state, such as the server lists and the
 * operation-log status, is held in instance fields and shared with the helper methods.
 */
public class SetupInfoEntry extends CommonController {

	/** ロガー。 */
	static Logger logger = Logger.getLogger(SetupInfoEntry.class.getName());
	
	/**
	 * The action code is fixed for every operation log row this class writes. The status is
	 * reassigned before each write, and command failures also set it to OE0405.
	 */
	private String strForLogAction = "OA1001";
	private String strForLogStatus = "";
	/**
	 * Display names for each server group. nameListAll is in the same order as the index-aligned
	 * lists below, so nameListAll.get(i) names server i in error messages.
	 */
	private List nameListAuth;
	private List nameListGSB;
	private List nameListISB;
	private List nameListAll;
	/**
	 * These five lists are parallel. Index i is the same server in each: its settings key, its log
	 * directory, the property naming its log4j file, its backup command and its transfer command.
	 * Auth servers come first, then GSB, then ISB.
	 */
	private List keyList;
	private List dirList;
	private List logList;
	private List bakList;
	private List scpList;
	/**
	 * svrCnt is the length of the parallel lists. gsbSvrCnt is taken from the GSB_SVR_CNT property
	 * and bounds every GSB command loop.
	 */
	private int svrCnt;
	private int gsbSvrCnt;
	/**
	 * Starts as null and is only created by setErrorMessage. The JSP therefore receives null when
	 * no command has failed in this instance.
	 */
	private ArrayList aryErrMsg = null; 

	public SetupInfoEntry() throws Exception {
		super("SetupInfoEntry");
	}
		
	/**
	 * リクエストされたデータに対する処理を行う。
	 * @param params  処理に必要なパラメータ情報を格納したハッシュテーブル
	 * @param req  リクエストを取得するためのHttpServletRequest
	 * @param res  レスポンスを登録するためのHttpServletResponse
	 * @param config  ServletContextを取得するためのServletConfig
	 * @throws ServletException
	 * @throws IOException
	 * @throws SQLException
	 * @throws CommonException
	 */	
    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException,CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");
    	HttpSession session= req.getSession(false);
		LoginUser login= (LoginUser)session.getAttribute("LOGIN");
		// Holds one Log4jProperties object per server key. Servers with no entry here skip log4j
		// validation, file writing, backup and transfer. The objects are changed in place further
		// down.
		Hashtable htLog4j= (Hashtable)session.getAttribute("LOG4JPROPS");

		String strOperation= (String)urlParameters.get("OPERATION");
		String[] authSvrNames= {"AUTH1_SVR","AUTH2_SVR"};
		Utilities.getGsbSvrNameKeys("_SVR",true);
		String[] isbSvrNames= {"ISB1_SVR","ISB2_SVR"};
		String[] authLogDir= {"LogFileDir_auth1","LogFileDir_auth2"};
		String[] isbLogDir= {"LogFileDir_isb1","LogFileDir_isb2"};
		String[] authKeys= {"auth1","auth2"};
		String[] gsbKeys= Utilities.getGsbSvrNameKeys("",false);
		String[] isbKeys= {"isb1","isb2"};
		String[] authLogName= {"Log4jFileName_auth1","Log4jFileName_auth2"};
		String[] isbLogName= {"Log4jFileName_isb1","Log4jFileName_isb2"};
		String[] authBakCmd= {"log4j_bak_auth1","log4j_bak_auth2"};
		String[] gsbBakCmd= Utilities.getGsbPropertyKeys("CMD_log4j_bak_gsb",false);
		String[] isbBakCmd= {"log4j_bak_isb1","log4j_bak_isb2"};
		String[] authScpCmd= {"log4j_scp_auth1","log4j_scp_auth2"};
		String[] gsbScpCmd= Utilities.getGsbPropertyKeys("CMD_log4j_scp_gsb",false);
		String[] isbScpCmd= {"log4j_scp_isb1","log4j_scp_isb2"};
		// The lists are re-created on each request so entries never pile up across calls.
		nameListAuth= new ArrayList();
		nameListGSB= new ArrayList();
		nameListISB= new ArrayList();
		nameListAll= new ArrayList();
		dirList= new ArrayList();
		keyList= new ArrayList(); 
		logList= new ArrayList();
		bakList= new ArrayList();
		scpList= new ArrayList();
		for (int i= 0; i < 2; i++) {
			// An auth server is included only when its LogFileDir property exists. With only auth1
			// configured, auth contributes one entry, and index 0 of every parallel list refers to
			// auth1.
			if (Utilities.getUserProperty(authLogDir[i]) != null) {
				nameListAll.add(Utilities.getUserProperty(authSvrNames[i]));
				nameListAuth.add(Utilities.getUserProperty(authSvrNames[i]));
				dirList.add(Utilities.getUserProperty(authLogDir[i]));
				keyList.add(authKeys[i]);
				logList.add(authLogName[i]);
				bakList.add(authBakCmd[i]);
				scpList.add(authScpCmd[i]);
			}
		}
		// Integer.parseInt throws here if GSB_SVR_CNT is missing or not numeric. Every GSB server
		// is added unconditionally, with 1-based numbers passed to the name and key builders.
		gsbSvrCnt= Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		for (int i= 0; i < gsbSvrCnt; i++) {
			nameListAll.add(Utilities.getGsbSvrName("_SVR",i + 1));
			nameListGSB.add(Utilities.getGsbSvrName("_SVR",i + 1));
			dirList.add(Utilities.getUserProperty(Utilities.getGsbPropertyKey("LogFileDir_gsb",i + 1,false)));
			keyList.add(gsbKeys[i]);
			logList.add(Utilities.getGsbPropertyKey("Log4jFileName_gsb",i + 1,false));
			bakList.add(gsbBakCmd[i]);
			scpList.add(gsbScpCmd[i]);
		}
		for (int i= 0; i < 2; i++) {
			// ISB servers follow the same rule as auth servers, so they appear only when their log
			// directory property is set.
			if (Utilities.getUserProperty(isbLogDir[i]) != null) {
				nameListAll.add(Utilities.getUserProperty(isbSvrNames[i]));
				nameListISB.add(Utilities.getUserProperty(isbSvrNames[i]));
				dirList.add(Utilities.getUserProperty(isbLogDir[i]));
				keyList.add(isbKeys[i]);
				logList.add(isbLogName[i]);
				bakList.add(isbBakCmd[i]);
				scpList.add(isbScpCmd[i]);
			}
		}	
		// With two auth servers, three GSB servers and one ISB server, svrCnt is 2+3+1 = 6.
		svrCnt= dirList.size();

		SetupInfo setup_info = null;
		try {
			setup_info= new SetupInfo();
			logger.debug("SETUP_INFO.size():" + setup_info.size());
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}

		String strSetLanguage= (String)urlParameters.get("SET_LANG");
		String strPanelMode= (String)urlParameters.get("MODE_PANEL");
		String strActiveX= (String)urlParameters.get("ACTIVEX_CON");
		String strMatrixGen= (String)urlParameters.get("MATRIX_GEN"); //マトリックス生成
		// Two 1/2 flags are packed into one value from 1 to 4. For example, MATRIX_GEN=2 and
		// ACTIVEX_CON=1 give 2*2+1-2 = 3, and 1 and 2 give 2. A missing or non-numeric flag throws
		// NumberFormatException here, before validation runs.
		int iActiveX= 2 * Integer.parseInt(strMatrixGen) + Integer.parseInt(strActiveX) - 2; //マトリックス生成とActiveX連携を1つの値にまとめる
		String strActiveXConv= Integer.toString(iActiveX);
		String strKeyprotectDownloadLnk= (String)urlParameters.get("KEYPROTECT_DOWNLOAD_LNK");
		logger.debug("KEYPROTECT_DOWNLOAD_LNK="+strKeyprotectDownloadLnk);
		String strKeyprotectDownloadMethod= (String)urlParameters.get("KEYPROTECT_DOWNLOAD_METHOD");
		logger.debug("KEYPROTECT_DOWNLOAD_METHOD="+strKeyprotectDownloadMethod);
		String strFailed_num= (String)urlParameters.get("FAILED_NUM");
		String strGsbSession= (String)urlParameters.get("GSB_SESSION");
		String strSllSession= (String)urlParameters.get("SLL_SESSION");
		String strAuthSession= (String)urlParameters.get("AUTH_SESSION");
		String strTokenAlarmDisp= (String)urlParameters.get("TOKEN_ALARM_DISP");
		// An absent display flag is stored as "0" rather than null. This keeps the later setString
		// calls from binding null.
		if(isNullOrEmpty(strTokenAlarmDisp)){  //未指定時の初期値
			strTokenAlarmDisp= "0";
		}
		String strLast_login= (String)urlParameters.get("LAST_LOGIN");
		if(isNullOrEmpty(strLast_login)){  //未指定時の初期値
			strLast_login= "0";
		}
		String strDateLockAlarmDisp= (String)urlParameters.get("DATE_LOCK_ALARM_DISP");
		if(isNullOrEmpty(strDateLockAlarmDisp)){  //未指定時の初期値
			strDateLockAlarmDisp= "0";
		}
		String strDateLockAlarmStart= (String)urlParameters.get("DATE_LOCK_ALARM_START");
		String strRealm_Separator= (String)urlParameters.get("REALM_SEPARATOR");

		Hashtable htLog4jParam= new Hashtable(); //log4j入力値保持
		for (int i= 0; i < svrCnt; i++) {
			Hashtable htTemp= new Hashtable();
			// Form field names are the server key in upper case plus a suffix. Key "gsb1" is read
			// as GSB1_LOG_LEVEL, GSB1_LOG_FILE, and so on.
			String strLevel= (String)urlParameters.get(((String)keyList.get(i)).toUpperCase() + "_LOG_LEVEL");
			String strFile= (String)urlParameters.get(((String)keyList.get(i)).toUpperCase() + "_LOG_FILE");
			String strSize= (String)urlParameters.get(((String)keyList.get(i)).toUpperCase() + "_LOG_SIZE");
			String strBackup= (String)urlParameters.get(((String)keyList.get(i)).toUpperCase() + "_LOG_BACKUP");
			String strStdout= (String)urlParameters.get(((String)keyList.get(i)).toUpperCase() + "_LOG_STDOUT");
			String strSyslog= (String)urlParameters.get(((String)keyList.get(i)).toUpperCase() + "_LOG_SYSLOG");
			// Only submitted fields are stored. A missing FILE, SIZE or BACKUP therefore shows up
			// as null in the check below.
			if (strLevel != null) { htTemp.put("LEVEL",strLevel); }
			if (strFile != null) { htTemp.put("FILE",strFile); }
			if (strSize != null) { htTemp.put("SIZE",strSize); }
			if (strBackup != null) { htTemp.put("BACKUP",strBackup); }
			if (strStdout != null) { htTemp.put("STDOUT",strStdout); }
			if (strSyslog != null) { htTemp.put("SYSLOG",strSyslog); }
			htLog4jParam.put((String)keyList.get(i),htTemp);
		}

		// Each check adds an error code instead of stopping early. The user sees all the field
		// errors at once when validex is thrown at the end.
		ValidationException validex= new ValidationException();
		if(!isNullOrEmpty(strFailed_num)){
			try {
				// FAILED_NUM must be an integer from 0 to 99 inclusive. Non-numeric input gives
				// the same SET011, and empty input gives SET001.
				if(Integer.valueOf(strFailed_num).intValue() < 0 || Integer.valueOf(strFailed_num).intValue() > 99){
					validex.setErrorList("SET011");
				}
			} catch(NumberFormatException ex){
				validex.setErrorList("SET011");
			}
		} else {
			validex.setErrorList("SET001");
		}
		if(!isNullOrEmpty(strDateLockAlarmStart)){
			try {
				// The alarm start must be from 1 to 365. Outside that range, or on a parse
				// failure, SET020 is added, and empty input gives SET009.
				if(Integer.valueOf(strDateLockAlarmStart).intValue() < 1 || Integer.valueOf(strDateLockAlarmStart).intValue() > 365){
					validex.setErrorList("SET020");
				}
			} catch(NumberFormatException ex){
				validex.setErrorList("SET020");
			}
		} else {
			validex.setErrorList("SET009");
		}
		// The realm separator is compared with the stored roaming separator, which is read from
		// the first SetupInfo row. The check runs only when the license reports ASP mode "ON".
		if("ON".equals(ServerLicense.isSerialCodeASPMode())){	//ASP環境のみ処理をする
			setup_info.first();
			//レルム区切り文字がローミング区切り文字と同じ場合はエラーにする
			if(strRealm_Separator.equals(setup_info.getString("ROAMING_SEPARATOR"))){
				validex.setErrorList("SET019");
			}
		}
		String strSessionMax= Utilities.getUserProperty("SESSION_TIMEOUT_MAX");
		// The upper bound for all three session timeouts comes from SESSION_TIMEOUT_MAX, and
		// parsing throws if that property is absent.
		int iSessionTimeoutMax= Integer.parseInt(strSessionMax);
		if (!isNullOrEmpty(strGsbSession)) {
			try {
				int value= Integer.parseInt(strGsbSession);
				// The GSB and SLL timeouts must each lie between 2 and the maximum inclusive.
				if (2 > value || value > iSessionTimeoutMax) {
					validex.setErrorList("SET013");
				}
			} catch(NumberFormatException ex) {
				validex.setErrorList("SET013");
			}
		} else {
			validex.setErrorList("SET004");
		}
		if (!isNullOrEmpty(strSllSession)) {
			try {
				int value= Integer.parseInt(strSllSession);
				if (2 > value || value > iSessionTimeoutMax) {
					validex.setErrorList("SET014");
				}
			} catch(NumberFormatException ex) {
				validex.setErrorList("SET014");
			}
		} else {
			validex.setErrorList("SET005");
		}
		if (!isNullOrEmpty(strAuthSession)) {
			try {
				int value= Integer.parseInt(strAuthSession);
				// The auth timeout range is shifted up by one, from 3 to max+1. This lets it
				// exceed the other two timeouts even when they are at the maximum.
				if (3 > value || value > iSessionTimeoutMax + 1) {
					validex.setErrorList("SET015");
				}
				// The auth timeout must be strictly greater than both GSB and SLL. With max 60,
				// GSB 30, SLL 30, auth 31 passes and auth 30 fails. If GSB or SLL is empty or
				// non-numeric, this parse throws and adds SET015 as well.
				if (Integer.parseInt(strGsbSession) >= value || Integer.parseInt(strSllSession) >= value) {
					validex.setErrorList("SET015");
				}
			} catch(NumberFormatException ex) {
				validex.setErrorList("SET015");
			}
		} else {
			validex.setErrorList("SET006");
		}
		for (int i= 0; i < svrCnt; i++) {
			// Log4j fields are checked only for servers that have properties in the session map.
			// The break means at most one log4j error code is reported, taken from the first
			// failing server.
			if ((Log4jProperties)htLog4j.get((String)keyList.get(i)) != null) { //null不可チェック
				Hashtable htParam= (Hashtable)htLog4jParam.get((String)keyList.get(i));
				if (isNullOrEmpty((String)htParam.get("FILE")) || isNullOrEmpty((String)htParam.get("SIZE")) || isNullOrEmpty((String)htParam.get("BACKUP"))) {
					validex.setErrorList("SET007");
					break;
				} else if (!checkSize((String)htParam.get("SIZE"),1,999999) || !checkSize((String)htParam.get("BACKUP"),1,99)) {
					validex.setErrorList("SET017");
					break;
				} else if (!isInsideDir((String)dirList.get(i),(String)htParam.get("FILE"))) {
					validex.setErrorList("SET017");
					break;
				}
			}
		}

		StringBuffer sbPrepareQuery= new StringBuffer();

		// Nothing below runs unless every check passed. That covers the log4j changes, the
		// database update and all server commands.
		if (validex.getErrorSize() == 0) {
			//log4jのプロパティに入力値をセット
			for (int i= 0; i < svrCnt; i++) {
				Log4jProperties log4jprops= (Log4jProperties)htLog4j.get((String)keyList.get(i));
				if (log4jprops != null) {
					Hashtable htParam= (Hashtable)htLog4jParam.get((String)keyList.get(i));
					log4jprops.setLevel((String)htParam.get("LEVEL"));
					// The stored path is the directory string followed directly by the
					// user-entered name, with no separator added. isInsideDir validated the same
					// concatenation.
					log4jprops.setFile((String)dirList.get(i) + (String)htParam.get("FILE"));
					log4jprops.setMaxFileSize((String)htParam.get("SIZE"));
					log4jprops.setMaxBackupIndex((String)htParam.get("BACKUP"));
					log4jprops.setStdout((String)htParam.get("STDOUT"));
					log4jprops.setSyslog((String)htParam.get("SYSLOG"));
					// Putting the changed object back makes the session map hold the new values,
					// even if a later step fails and rolls back the database.
					htLog4j.put((String)keyList.get(i),log4jprops);
				}	
			}
			try {
				// If the connection cannot be opened, it is closed and the exception is rethrown.
				// No update or command has been attempted at that point.
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
			} catch (CommonException comex) {
				logger.error(req.getRemoteAddr() + "," + comex.getMessage());
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
				throw comex;
			}

			try {
				// delete is given the capacity as its end index, and StringBuffer clamps that to
				// the length, so the buffer is emptied whatever it held.
				sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
				sbPrepareQuery.append("update setup_info set");
				sbPrepareQuery.append(" SET_LANG=?");
				sbPrepareQuery.append(",MODE_PANEL=?");
				sbPrepareQuery.append(",ACTIVEX_CON=?");
				sbPrepareQuery.append(",KEYPROTECT_DOWNLOAD_LNK=?");
				sbPrepareQuery.append(",KEYPROTECT_DOWNLOAD_METHOD=?");
				sbPrepareQuery.append(",FAILED_NUM=?");
				sbPrepareQuery.append(",TOKEN_ALARM_DISP=?");
				sbPrepareQuery.append(",LAST_LOGIN=?");
				sbPrepareQuery.append(",DATE_LOCK_ALARM_DISP=?");
				sbPrepareQuery.append(",DATE_LOCK_ALARM_START=?");
				sbPrepareQuery.append(",REALM_SEPARATOR=?");
				sbPrepareQuery.append(",GSB_SESSION_TIME=?");
				sbPrepareQuery.append(",SLL_SESSION_TIME=?");
				sbPrepareQuery.append(",AUTH_SESSION_TIME=?");
				// The statement has no WHERE clause, so every row of setup_info receives these
				// values.
				PreparedStatement stmtP= connection.prepareStatement(sbPrepareQuery.toString());

				stmtP.setString(1,strSetLanguage);
				stmtP.setString(2,strPanelMode);
				stmtP.setString(3,strActiveXConv);
				stmtP.setString(4,strKeyprotectDownloadLnk);
				stmtP.setString(5,strKeyprotectDownloadMethod);
				// FAILED_NUM is bound as an int. Validation has already ensured it parses, while
				// the other values are bound as strings.
				stmtP.setInt(6,Integer.parseInt(strFailed_num));
				stmtP.setString(7,strTokenAlarmDisp);
				stmtP.setString(8,strLast_login);
				stmtP.setString(9,strDateLockAlarmDisp);
				stmtP.setString(10,strDateLockAlarmStart);
				stmtP.setString(11,strRealm_Separator);
				stmtP.setString(12,strGsbSession);
				stmtP.setString(13,strSllSession);
				stmtP.setString(14,strAuthSession);
				
				
				logger.debug("stmtP------" + stmtP.toString());
				// The update count is only logged. A zero count does not stop the following steps.
				int NumOfUpdated= stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close();

				//コマンド実行 セッションタイムアウト設定、言語設定、画面モード、ActiveX連携モードの更新
				String[] gsbSesCmd= Utilities.getGsbPropertyKeys("CMD_session_timeout_set_gsb",false);
				String[] authSesCmd= {"ctran_timeout_set_auth1","ctran_timeout_set_auth2"};
				CommandManager commandManager= CommandManager.getInstance();
				for(int gsbSvrNum=0;gsbSvrNum<gsbSvrCnt;gsbSvrNum++){
					try {
						String strRet= null;
						// Both GSB timeouts go to each GSB server in one space-separated argument,
						// for example "30 45".
						strRet= commandManager.doExecute(gsbSesCmd[gsbSvrNum],strGsbSession + " " + strSllSession);
						logger.debug(gsbSesCmd[gsbSvrNum] + ":--->" + strRet);
					} catch (CommonException comex) {
						strForLogStatus= "OE0405";
						setErrorMessage(nameListGSB.get(gsbSvrNum) + "へのセッションタイムアウト設定の更新に失敗しました。");
					}
				}
				// The auth loop always runs over both entries, whether or not auth2 was included
				// in the server lists above.
				for(int authSvrNum=0;authSvrNum<authSesCmd.length;authSvrNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(authSesCmd[authSvrNum],strAuthSession);
						logger.debug(authSesCmd[authSvrNum] + ":--->" + strRet);
					} catch(CommonException comex) {
						strForLogStatus= "OE0405";
						setErrorMessage(Utilities.getUserProperty(authSvrNames[authSvrNum]) + "への認証トランザクション最大有効時間の更新に失敗しました。");
					}
				}
				String[] gsbLangCmd= Utilities.getGsbPropertyKeys("CMD_language_set_gsb",false);
				String[] isbLangCmd= {"language_set_isb1","language_set_isb2"};
				// The language is translated to a command word only after the database update, so
				// the table keeps the raw code. "1" maps to japanese, "2" to english, and anything
				// else to auto.
				if (strSetLanguage.equals("1")) { strSetLanguage= "japanese"; }
				else if (strSetLanguage.equals("2")) { strSetLanguage= "english"; }
				else { strSetLanguage= "auto"; }
				for(int gsbLangNum=0;gsbLangNum<gsbSvrCnt;gsbLangNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(gsbLangCmd[gsbLangNum],strSetLanguage);
						logger.debug(gsbLangCmd[gsbLangNum] + ":--->" + strRet);
					} catch (CommonException comex) {
						strForLogStatus= "OE0405";
						setErrorMessage(nameListGSB.get(gsbLangNum) + "への言語設定の更新に失敗しました。");
					}
				}
				for(int isbLangNum=0;isbLangNum<isbLangCmd.length;isbLangNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(isbLangCmd[isbLangNum],strSetLanguage);
						logger.debug(isbLangCmd[isbLangNum] + ":--->" + strRet);
					} catch (CommonException comex) {
						strForLogStatus= "OE0405";
						setErrorMessage(Utilities.getUserProperty(isbSvrNames[isbLangNum]) + "への言語設定の更新に失敗しました。");
					}
				}
				String[] gsbPmodeCmd= Utilities.getGsbPropertyKeys("CMD_panel_mode_gsb",false);
				String[] isbPmodeCmd= {"panel_mode_isb1","panel_mode_isb2"};
				// A panel mode of "2" is sent as plain, and every other value is sent as normal.
				if (strPanelMode.equals("2")) { strPanelMode= "plain"; } else { strPanelMode= "normal"; }
				for(int gsbPmodeNum=0;gsbPmodeNum<gsbSvrCnt;gsbPmodeNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(gsbPmodeCmd[gsbPmodeNum],strPanelMode);
						logger.debug(gsbPmodeCmd[gsbPmodeNum] + ":--->" + strRet);
					} catch (CommonException comex) {
						strForLogStatus= "OE0405";
						setErrorMessage(nameListGSB.get(gsbPmodeNum) + "への画面モードの更新に失敗しました。");
					}
				}
				for(int isbPmodeNum=0;isbPmodeNum<isbPmodeCmd.length;isbPmodeNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(isbPmodeCmd[isbPmodeNum],strPanelMode);
						logger.debug(isbPmodeCmd[isbPmodeNum] + ":--->" + strRet);
					} catch (CommonException comex) {
						strForLogStatus= "OE0405";
						setErrorMessage(Utilities.getUserProperty(isbSvrNames[isbPmodeNum]) + "への画面モードの更新に失敗しました。");
					}
				}
				String[] gsbActXCmd= Utilities.getGsbPropertyKeys("CMD_activex_con_gsb",false);
				String[] isbActXCmd= {"activex_con_isb1","activex_con_isb2"};
				// The ActiveX word is on for "2" and off otherwise. When matrix generation is "2",
				// an F prefix is added, so 2 and 2 send "Fon" and 1 and 2 send "Foff".
				if (strActiveX.equals("2")) { strActiveX= "on"; } else { strActiveX= "off"; }
				if(strMatrixGen.equals("2")){ strActiveX= "F" + strActiveX; } //マトリックス生成時は先頭にFを付ける
				for(int gsbActXNum=0;gsbActXNum<gsbSvrCnt;gsbActXNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(gsbActXCmd[gsbActXNum],strActiveX);
						logger.debug(gsbActXCmd[gsbActXNum] + ":--->" + strRet);
					} catch(CommonException comex){
						strForLogStatus= "OE0405";
						setErrorMessage(nameListGSB.get(gsbActXNum) + "へのActiveXコントロールの更新に失敗しました。");
					}
				}
				for(int isbActXNum=0;isbActXNum<isbActXCmd.length;isbActXNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(isbActXCmd[isbActXNum],strActiveX);
						logger.debug(isbActXCmd[isbActXNum] + ":--->" + strRet);
					} catch(CommonException comex){
						strForLogStatus= "OE0405";
						setErrorMessage(Utilities.getUserProperty(isbSvrNames[isbActXNum]) + "へのActiveXコントロールの更新に失敗しました。");
					}
				}

				String[] gsbKeyprotectDownloadLnkCmd= Utilities.getGsbPropertyKeys("CMD_keyprotect_download_lnk_gsb",false);
				String[] isbKeyprotectDownloadLnkCmd= {"keyprotect_download_lnk_isb1","keyprotect_download_lnk_isb2"};
				// The download-link flag becomes on for "2" and off for anything else. The same
				// word is sent to every GSB and ISB server.
				if (strKeyprotectDownloadLnk.equals("2")) { strKeyprotectDownloadLnk= "on"; } else { strKeyprotectDownloadLnk= "off"; }
				logger.debug("gsbSvrCnt="+gsbSvrCnt);
				for(int gsbKeyprotectDownloadLnkNum=0;gsbKeyprotectDownloadLnkNum<gsbSvrCnt;gsbKeyprotectDownloadLnkNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(gsbKeyprotectDownloadLnkCmd[gsbKeyprotectDownloadLnkNum],strKeyprotectDownloadLnk);
						logger.debug(gsbKeyprotectDownloadLnkCmd[gsbKeyprotectDownloadLnkNum] + ":--->" + strRet);
					} catch(CommonException comex){
						strForLogStatus= "OE0405";
						setErrorMessage(nameListGSB.get(gsbKeyprotectDownloadLnkNum) + "へのSmxKeyProtectダウンロードリンク表示の更新に失敗しました。");
					}
				}
				for(int isbKeyprotectDownloadLnkNum=0;isbKeyprotectDownloadLnkNum<isbKeyprotectDownloadLnkCmd.length;isbKeyprotectDownloadLnkNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(isbKeyprotectDownloadLnkCmd[isbKeyprotectDownloadLnkNum],strKeyprotectDownloadLnk);
						logger.debug(isbKeyprotectDownloadLnkCmd[isbKeyprotectDownloadLnkNum] + ":--->" + strRet);
					} catch(CommonException comex){
						strForLogStatus= "OE0405";
						setErrorMessage(Utilities.getUserProperty(isbSvrNames[isbKeyprotectDownloadLnkNum]) + "へのSmxKeyProtectダウンロードリンク表示の更新に失敗しました。");
					}
				}
				
				String[] gsbKeyprotectDownloadMethodCmd= Utilities.getGsbPropertyKeys("CMD_keyprotect_download_method_gsb",false);
				String[] isbKeyprotectDownloadMethodCmd= {"keyprotect_download_method_isb1","keyprotect_download_method_isb2"};
				// The download method becomes automatic for "2" and manual otherwise.
				if (strKeyprotectDownloadMethod.equals("2")) { strKeyprotectDownloadMethod= "automatic"; } else { strKeyprotectDownloadMethod= "manual"; }
				for(int gsbKeyprotectDownloadMethodNum=0;gsbKeyprotectDownloadMethodNum<gsbSvrCnt;gsbKeyprotectDownloadMethodNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(gsbKeyprotectDownloadMethodCmd[gsbKeyprotectDownloadMethodNum],strKeyprotectDownloadMethod);
						logger.debug(gsbKeyprotectDownloadMethodCmd[gsbKeyprotectDownloadMethodNum] + ":--->" + strRet);
					} catch(CommonException comex){
						strForLogStatus= "OE0405";
						setErrorMessage(nameListGSB.get(gsbKeyprotectDownloadMethodNum) + "へのSmxKeyProtectダウンロード方法の更新に失敗しました。");
					}
				}
				for(int isbKeyprotectDownloadMethodNum=0;isbKeyprotectDownloadMethodNum<isbKeyprotectDownloadMethodCmd.length;isbKeyprotectDownloadMethodNum++){
					try {
						String strRet= null;
						strRet= commandManager.doExecute(isbKeyprotectDownloadMethodCmd[isbKeyprotectDownloadMethodNum],strKeyprotectDownloadMethod);
						logger.debug(isbKeyprotectDownloadMethodCmd[isbKeyprotectDownloadMethodNum] + ":--->" + strRet);
					} catch(CommonException comex){
						strForLogStatus= "OE0405";
						setErrorMessage(Utilities.getUserProperty(isbSvrNames[isbKeyprotectDownloadMethodNum]) + "へのSmxKeyProtectダウンロード方法の更新に失敗しました。");
					}
				}
				
				//log4jのプロパティファイルを書き出す
				doCreateFile(req,login,htLog4j);
				doBackup(req,login,htLog4j);
				doForward(req,login,htLog4j);
				// The commit comes last, so the setup_info update is kept only if the file writing
				// and all earlier steps did not throw.
				connection.commit();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				connection.rollback();
				throw new CommonException("RDB025");
			} catch (CommonException comex) {
				logger.error(req.getRemoteAddr() + "," + comex.getMessage());
				connection.rollback();
				throw comex;
			} catch (Exception e) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");
			} finally {
				//updateの場合は最後に接続を解除する
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
				SetupInfoDealer setUpInfoD= SetupInfoDealer.getInstance();
				setUpInfoD.reload();
			}

			// The collected command-failure messages reach the JSP here. The page is still shown
			// when some servers failed.
			req.setAttribute("ARY_ERRMSG",aryErrMsg);

			ServletContext sc= config.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SETUP_INFO_ENTRY")).forward(req,res);
			logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

			//operation logの書き出し処理
			strForLogStatus= "OS0303";
			LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),
					login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,"");
		}
		else {
			//operation logの書き出し処理
			strForLogStatus= "OE0401";
			LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),
					login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,"");
			
			throw validex;
		}
    }

	/**
	 * ログ書き出しファイルへの書き出し処理
	*/
	private void doCreateFile(HttpServletRequest req, LoginUser login, Hashtable htLog4j) throws CommonException, Exception {
		// The file for server i goes to dataFilesDir under the name held by the user property that
		// logList.get(i) names. Servers without properties are skipped. The first save failure is
		// logged with the full path as OE0402, and the SYS023 exception ends the loop.
		String strFilePath= Utilities.getUserProperty("dataFilesDir");
		for (int i= 0; i < svrCnt; i++) {
			String strFileName= Utilities.getUserProperty((String)logList.get(i));
			Log4jProperties log4jprops= (Log4jProperties)htLog4j.get((String)keyList.get(i));
			try {
				if (log4jprops != null) {
					log4jprops.saveProperties(strFilePath,strFileName);
					logger.debug("saveProperties:" + strFilePath + strFileName);
				}
			} catch (Exception ex) {
				strForLogStatus= "OE0402";
				LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),
						login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,strFilePath + strFileName);
				throw new CommonException("SYS023",ex);
			}
		}
	}

	/**
	 * ログファイルのバックアップ処理
	*/
	private void doBackup(HttpServletRequest req, LoginUser login, Hashtable htLog4j) throws CommonException, Exception {
		// The backup command bakList.get(i) runs for each server that has log4j properties. Each
		// failure writes an OE0403 log row naming the command and adds a message for that server,
		// and the loop moves on to the next server.
		CommandManager commandManager= CommandManager.getInstance();
		for (int i= 0; i < svrCnt; i++) {
			try {
				Log4jProperties log4jprops= (Log4jProperties)htLog4j.get((String)keyList.get(i));
				if (log4jprops != null) {
					String strRet= commandManager.doExecute((String)bakList.get(i));
					logger.debug((String)bakList.get(i) + ":--->" + strRet);
				}
			} catch (CommonException comex) {
				strForLogStatus= "OE0403";
				LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),
						login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,(String)bakList.get(i));
				setErrorMessage(nameListAll.get(i) + "へのデバッグログ設定の更新（バックアップ）に失敗しました。");
			}
		}
	}

	/**
	 * ログファイルの転送処理
	*/
	private void doForward(HttpServletRequest req, LoginUser login, Hashtable htLog4j) throws CommonException, Exception {
		// This mirrors doBackup, but runs the transfer command scpList.get(i) and logs failures as
		// OE0404. It is called after doBackup, so each server's old file is backed up before the
		// new one is sent.
		CommandManager commandManager= CommandManager.getInstance();
		for (int i= 0; i < svrCnt; i++) {
			try {
				Log4jProperties log4jprops= (Log4jProperties)htLog4j.get((String)keyList.get(i));
				if (log4jprops != null) {
					String strRet= commandManager.doExecute((String)scpList.get(i));
					logger.debug((String)scpList.get(i) + ":--->" + strRet);
				}
			} catch (CommonException comex) {
				strForLogStatus= "OE0404";
				LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",login.getOrgLoginID(),
						login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,(String)scpList.get(i));
				setErrorMessage(nameListAll.get(i) + "へのデバッグログ設定の更新に失敗しました。");
			}
		}
	}

	/**
	 * ログファイルがログ出力ディレクトリ配下に収まるかを判定
	*/
	private boolean isInsideDir(String dir, String file) throws IOException {
		// The check starts from the parent of the canonical target and walks upward until it meets
		// the canonical base. Canonicalization resolves ".." and symbolic links. With dir
		// "/var/log/app/", "sub/a.log" is accepted and "../x.log" is rejected. With dir
		// "/var/log/app" (no trailing separator), "a.log" becomes "/var/log/appa.log" and is
		// rejected.
		String strDir= String.valueOf(dir);
		File base= new File(strDir).getCanonicalFile();
		File target= new File(strDir + file).getCanonicalFile().getParentFile();
		while (target != null) {
			if (target.equals(base)) {
				return true;
			}
			target= target.getParentFile();
		}
		return false;
	}

	/**
	 * コマンド実行時のエラーメッセージをListに展開
	*/
	private void setErrorMessage(String errmsg) {
		// The list is created on first use, so aryErrMsg stays null until at least one command has
		// failed.
		if (aryErrMsg == null){
			aryErrMsg= new ArrayList();
		}
		aryErrMsg.add(errmsg);
	}
}
