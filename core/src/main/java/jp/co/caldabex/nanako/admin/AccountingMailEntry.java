/*
 * Saves the accounting-mail settings sent from the admin screen and pushes them out to the
 * authentication servers. processRequest checks the flag, subject and address list, and throws one
 * ValidationException carrying every error code it collected. It then joins the addresses with ";"
 * and writes the values to the accounting_mail table in a committed transaction. Next,
 * doCreatePropertiesFile backs up, rewrites and distributes a properties file through named
 * commands, and doPropConvert runs a conversion command. Backup and distribution failures only
 * become screen messages in aryErrMsg, while database, file-write and conversion failures end the
 * request with an exception before the screen is forwarded.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class AccountingMailEntry extends CommonController {
	/**
	 * Shared by all instances; its category is taken from the NoticeEntry class name, so these
	 * messages are filed under that category.
	 */
	static Logger logger = Logger.getLogger(NoticeEntry.class.getName());
	/**
	 * Operation code written with every operation-log entry from this controller; strForLogStatus
	 * is overwritten before each write with the result code for that step.
	 */
	String strForLogAction="OA3001";
	String strForLogStatus="";
	/**
	 * Non-fatal messages gathered by setErrorMessage during the file and command steps; it stays
	 * null when nothing failed and is handed to the JSP as ARY_ERRMSG.
	 */
	private ArrayList aryErrMsg = null;
	public AccountingMailEntry() throws Exception{
		super("AccountingMailEntry");
	}
	/**
	 * Loaded once when the class is initialised, in the admin locale, and read for the backup and
	 * update failure message templates.
	 */
	static ResourceBundle rbOpe = ResourceBundle.getBundle("operation",Utilities.getAdminLocale());

	/**
	 * One-slot argument array for MessageFormat; slot 0 is overwritten with a server name before
	 * each failure message is formatted.
	 */
	String[] opeStrArray = new String[1];

	/**
	 * Steps run in this order: validate input, update the database, write and distribute the
	 * properties file, convert it, forward to the entry JSP, then log success. Any thrown
	 * exception skips the forward and the success log.
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest( params, req, res, config );
		logger.debug(this.getClass().toString() + " :Start!");
		req.getSession(false);

    	ValidationException validex = new ValidationException();
    	//send_flag取得
    	String strMailFlag=(String)urlParameters.get("MAIL_FLAG");
		logger.debug("strMailFlag="+strMailFlag);
		if(isNullOrEmpty(strMailFlag)||!strMailFlag.equals("1")){
			strMailFlag="0";
		}
    	String strSubject=(String)urlParameters.get("SUBJECT");
		logger.debug("strSubject="+strSubject);
		// Full-width spaces are turned into ASCII spaces before trimming, so a subject made only
		// of either kind of blank counts as empty; the untrimmed original is what gets stored. The
		// checks are chained, so at most one subject error code is recorded.
		if(isNullOrEmpty(strSubject.replaceAll("　"," ").trim())){
			logger.error("strSubject=null!!");
			validex.setErrorList("CMR903");
		}else if(!checkBytesLenString(strSubject,256)){
			logger.error("strSubjectTooLong!!");
			validex.setErrorList("CMR904");
		}else if(!checkKana(strSubject)){//半角チェック
			logger.error("strSubjectKanaError!!");
			validex.setErrorList("CMR906");
		}
    	String strMailAddress=(String)urlParameters.get("MAIL_ADDRESS");
		logger.debug("strMailAddress="+strMailAddress);
		// This check does not depend on the subject checks, so one request can report a subject
		// error and an address error together.
		if(!checkMail(strMailAddress)){
			logger.error("strMailAddressError!!");
			validex.setErrorList("CMR905");
		}
		logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
		// Validation failures are logged with status OE0401 and thrown before any database or file
		// change is made.
		if ( validex.getErrorSize() > 0 ){
			//==============write operate log==============
			strForLogStatus="OE0401";
			LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,"");
			//=============================================
			throw validex;
		}
		//区切り文字統一
		strMailAddress = Utilities.substitute(strMailAddress, "\r\n", ";");
		strMailAddress = Utilities.substitute(strMailAddress, "\r", ";");
		strMailAddress = Utilities.substitute(strMailAddress, "\n", ";");

		StringBuffer sbPrepareQuery = new StringBuffer();
		int NumOfUpdated = 0;

		try{
			//RDB接続
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");
			//会計メールテーブル更新
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			// The statement has no WHERE clause, so the three values are written to every row of
			// accounting_mail.
			sbPrepareQuery.append("update accounting_mail set");
			sbPrepareQuery.append(" SEND_FLAG=?");
			sbPrepareQuery.append(",SUBJECT=?");
			sbPrepareQuery.append(",APPEND_MAIL=?");

			PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());

			stmtP.setString(1,strMailFlag);
			stmtP.setString(2,strSubject);
			stmtP.setString(3,strMailAddress);

			logger.debug("stmtP------" + stmtP.toString());
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);

			stmtP.close();
			// The commit happens here, before the properties file is touched, so a later file or
			// command failure leaves the database change in place.
			connection.commit();

		}catch(SQLException se){
			logger.error(req.getRemoteAddr() + "," + se.getMessage() + "," + se.getSQLState());
			se.printStackTrace();
			// Each failure rolls back before being rethrown. SQL errors become RDB025 and
			// unexpected errors become SYS020 wrapping the cause, while a CommonException passes
			// through unchanged.
			connection.rollback();
			throw new CommonException("RDB025");
		}catch(CommonException ce){
			logger.error(req.getRemoteAddr() + "," + ce.getMessage());
			connection.rollback();
			throw ce;
		}catch(Exception ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS020",ex);
		}finally{
			//RDB切断
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

		//プロパティファイル作成
		doCreatePropertiesFile(req,login,strMailFlag,strSubject,strMailAddress);
		doPropConvert(req,login);
        req.setAttribute("ARY_ERRMSG",aryErrMsg);
		ServletContext sc=config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ACCOUNTING_MAIL_ENTRY")).forward(req,res);

		// Reached only when the forward returns normally; the success entry uses status OS0303.
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
		//==============write operate log==============
		strForLogStatus="OS0303";
		LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,"");
		//=============================================
	}

	/**
	 * <br>概要：<br>該当するプロパティファイルに情報を書き込む<br>
	 */
	private void doCreatePropertiesFile(HttpServletRequest req,LoginUser login,String strMailFlag,String strSubject,String strMailAddress) throws CommonException,Exception{
		// Works in three stages: back up the current file on each configured server, write the new
		// local properties file, then run the distribution command for each server. A server takes
		// part in a stage only when its FQDN property and the matching command property are both
		// non-empty.
		logger.info("doCreatePropertiesFile():START");
		String accounting_mail_properties_backup_auth1="";
		String accounting_mail_properties_backup_auth2="";
		String strFilePath="";//ファイルパス
		String strFileName="";//ファイル名
		String auth1_fqdn = "";//AUTH1のFQDN
		String auth2_fqdn = "";//AUTH2のFQDN
		String accounting_mail_properties_ssh_auth1="";
		String accounting_mail_properties_ssh_auth2="";
		// nameList is filled in this order, so index 0 holds the AUTH1 display name and index 1
		// the AUTH2 name used in failure messages.
		String[] authSvrNames = {"AUTH1_SVR", "AUTH2_SVR"};
		List nameList = new ArrayList();

		try {
			//AUTH1_FQDN取得
			auth1_fqdn = Utilities.getUserProperty("AUTH1_FQDN");
			//AUTH2_FQDN取得
			auth2_fqdn = Utilities.getUserProperty("AUTH2_FQDN");
			// debug message
			logger.debug("auth1_fqdn="+auth1_fqdn);
			logger.debug("auth2_fqdn="+auth2_fqdn);

			// Missing configuration here and below is only logged; execution carries on, and the
			// affected steps are skipped or fail later.
			if ( isNullOrEmpty(auth1_fqdn) && isNullOrEmpty(auth2_fqdn) ){
				logger.error("auth_fqdn is null!!");
    		}

    		for (int i=0; i<authSvrNames.length; i++){
    			nameList.add(Utilities.getUserProperty(authSvrNames[i]));
    		}
			//ファイルパス取得
			strFilePath=Utilities.getUserProperty("propFilesPath");
			if(isNullOrEmpty(strFilePath)){
				logger.error("propFilesPath is null!!");
			}
			File filePath = new File(strFilePath);
			//ファイル名取得
			strFileName=Utilities.getUserProperty("accounting_mailFileName");
			if(isNullOrEmpty(strFileName)){
				logger.error("accounting_mailFileName is null!!");
			}
    		if ( !isNullOrEmpty(auth1_fqdn) ){
    			accounting_mail_properties_backup_auth1 = Utilities.getUserProperty("accounting_mail_properties_backup_auth1.command");
			}

    		if ( !isNullOrEmpty(auth2_fqdn) ){
    			accounting_mail_properties_backup_auth2 = Utilities.getUserProperty("accounting_mail_properties_backup_auth2.command");
    		}

    		if ( isNullOrEmpty(accounting_mail_properties_backup_auth1) && isNullOrEmpty(accounting_mail_properties_backup_auth2) ){
            	logger.error("accounting_mail_properties_backup_auth1.command and accounting_mail_properties_backup_auth2.command are null!!");
    		}

			CommandManager commandManager = CommandManager.getInstance();
			//ファイルをバックアップ（失敗時は画面にエラーを表示して続行）
			if ( !isNullOrEmpty(accounting_mail_properties_backup_auth1) ){
				try {
					commandManager.doExecute("accounting_mail_properties_backup_auth1");
				}catch(CommonException ce){
					logger.error(req.getRemoteAddr() + "," + ce.getMessage());
					ce.printStackTrace();
					//==============write operate log==============
					strForLogStatus="OE0402";
					LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strFilePath+strFileName);
					//=============================================
					opeStrArray[0] = (String)nameList.get(0);
					setErrorMessage(MessageFormat.format(rbOpe.getString("em.serverSettingFileUpdateBackupMiss"),opeStrArray));
				}
			}

			if ( !isNullOrEmpty(accounting_mail_properties_backup_auth2) ){
				try {
					commandManager.doExecute("accounting_mail_properties_backup_auth2");
				}catch(CommonException ce){
					logger.error(req.getRemoteAddr() + "," + ce.getMessage());
					ce.printStackTrace();
					//==============write operate log==============
					strForLogStatus="OE0402";
					LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strFilePath+strFileName);
					//=============================================
					opeStrArray[0] = (String)nameList.get(1);
					setErrorMessage(MessageFormat.format(rbOpe.getString("em.serverSettingFileUpdateBackupMiss"),opeStrArray));
				}
			}

			//プロパティファイルを更新
			FileOutputStream fos = new FileOutputStream(new File(filePath,strFileName));
			Properties properties = new Properties();
			logger.debug("strMailFlag="+strMailFlag);
			// Turns the stored flag into boolean text: "1" gives send_flag=true, and "0" gives
			// false.
			if(strMailFlag.equals("1")){
				properties.setProperty("send_flag","true");
			}else{
				properties.setProperty("send_flag","false");
			}
			properties.setProperty("subject",strSubject);
			properties.setProperty("mail_address",strMailAddress);
			properties.store(fos,null);
			fos.close();
			//各AUTHサーバへの反映コマンドを実行
			if ( !isNullOrEmpty(auth1_fqdn) ){
				accounting_mail_properties_ssh_auth1 = Utilities.getUserProperty("accounting_mail_properties_ssh_auth1.command");
			}

			if ( !isNullOrEmpty(auth2_fqdn) ){
				accounting_mail_properties_ssh_auth2 = Utilities.getUserProperty("accounting_mail_properties_ssh_auth2.command");
			}

			if ( isNullOrEmpty(accounting_mail_properties_ssh_auth1) && isNullOrEmpty(accounting_mail_properties_ssh_auth2) ){
				logger.error("accounting_mail_properties_ssh_auth1.command and accounting_mail_properties_ssh_auth2.command are null!!");
			}

			// Distribution failures are handled like backup failures: logged, reported on screen
			// with the server name, and not rethrown.
			if ( !isNullOrEmpty(accounting_mail_properties_ssh_auth1) ){
				try {
					commandManager.doExecute("accounting_mail_properties_ssh_auth1");
				}catch(CommonException ce){
					logger.error(req.getRemoteAddr() + "," + ce.getMessage());
					ce.printStackTrace();
					//==============write operate log==============
					strForLogStatus="OE0402";
					LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strFilePath+strFileName);
					//=============================================
					opeStrArray[0] = (String)nameList.get(0);
					setErrorMessage(MessageFormat.format(rbOpe.getString("em.serverSettingFileUpdateMiss"),opeStrArray));
				}
			}

			if ( !isNullOrEmpty(accounting_mail_properties_ssh_auth2) ){
				try {
					commandManager.doExecute("accounting_mail_properties_ssh_auth2");
				}catch(CommonException ce){
					logger.error(req.getRemoteAddr() + "," + ce.getMessage());
					ce.printStackTrace();
					//==============write operate log==============
					strForLogStatus="OE0402";
					LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strFilePath+strFileName);
					//=============================================
					opeStrArray[0] = (String)nameList.get(1);
					setErrorMessage(MessageFormat.format(rbOpe.getString("em.serverSettingFileUpdateMiss"),opeStrArray));
				}
			}

		}catch(CommonException ce){
			logger.error(req.getRemoteAddr() + "," + ce.getMessage());
			ce.printStackTrace();
			//==============write operate log==============
			strForLogStatus="OE0402";
			LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strFilePath+strFileName);
			//=============================================
			throw ce;
		}catch (Exception e) {
			logger.error(req.getRemoteAddr() + "," + e.getMessage());
			e.printStackTrace();
			//==============write operate log==============
			strForLogStatus="OE0402";
			LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strFilePath+strFileName);
			//=============================================
			throw e;
		}


		logger.info("doCreatePropertiesFile():END");
	}

		/**
		 * <br>概要：<br>プロパティファイルの変換コマンドを実行する<br>
		 */
		private void doPropConvert(HttpServletRequest req,LoginUser login) throws CommonException,Exception{
			// Runs the accounting_mail_properties_convert command once and only logs its return
			// text. On any failure it writes an OE0402 log entry naming the command and rethrows,
			// so the request ends without forwarding.
			logger.info("doPropConvert():START!!");

			CommandManager commandManager = CommandManager.getInstance();
			String strCommand="accounting_mail_properties_convert";
			try {
				String strRet=commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);
			}catch(CommonException ce){

				//==============write operate log==============
				strForLogStatus="OE0402";
				LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strCommand);
				//=============================================
				throw ce;
			}catch (Exception e) {
				//==============write operate log==============
				strForLogStatus="OE0402";
				LogManager.writeOperationLog(2 ,new Timestamp(System.currentTimeMillis()) ,"web" , login.getOrgLoginID() ,login.getGroupID() ,req.getRemoteAddr() ,strForLogAction,strForLogStatus,strCommand);
				//=============================================
				throw e;
			}
			logger.info("doPropConvert():END!!");
		}

		/**
		 * Creates the list on first use, so aryErrMsg stays null when no step failed; messages
		 * keep the order in which the failures happened.
		 */
		private void setErrorMessage( final String errmsg ) {
			if (aryErrMsg == null) {
				aryErrMsg = new ArrayList();
			}
			aryErrMsg.add(errmsg);
		}

}
