/*
 * Saves the ISB IP address and subnet lists entered on the admin screen, writes them to list files
 * and pushes those files to two ISB servers, reporting the outcome as an HTML fragment.
 * processRequest turns line breaks in both inputs into commas, validates them with checkIP and
 * checkSubnet, and replaces the isb_info contents in one transaction. It then calls doCreateFile,
 * doBackup and doForward in that order. The helpers share instance fields: errMsg holds the error
 * fragment and, once file creation fails, stops backup and transfer, while list gathers the names
 * of servers whose commands failed.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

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

public class IsbInfoEntry extends CommonController{

	static Logger logger = Logger.getLogger(IsbInfoEntry.class.getName());

	/**
	 * Operation-log action code for every log entry this class writes; strForLogStatus holds the
	 * status code of the entry being written.
	 */
	String strForLogAction = "OA1801";
	String strForLogStatus="";
	/**
	 * Empty means no error so far. A file-creation message here skips backup and transfer, and the
	 * value is shown as FILE_RESULT.
	 */
	private String    errMsg   = "";
	/**
	 * Names of ISB servers whose backup or transfer failed, kept free of duplicates by setSvrName.
	 */
	ArrayList list = new ArrayList();

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public IsbInfoEntry()throws Exception {
		super("IsbInfoEntry");
	}

	/**
	 * Bundle for the error fragments, loaded once per class in the admin locale.
	 */
	static ResourceBundle rbIsb = ResourceBundle.getBundle("isb", Utilities.getAdminLocale());
	/**
	 * One-element argument array reused for each MessageFormat call in setErrMsg.
	 */
	String[] isbStrArray =new String[1];

	/**
	 * ISB情報を登録し、リストファイルの作成と各ISBサーバへの転送を行う。
	 * <br>
	 * <br>
	 * 概略仕様<br>
	 * <br>
	 * 1)パラメータ処理。
	 * 2)データ処理。
	 * @param  params   リクエストパラメータ
	 * @param  req      HTTPリクエスト
	 * @param  res      HTTPレスポンス
	 * @param  config   コンテキスト
	 * @return なし
	 * @exception CommonException  業務関係のエラーが発生した場合
	 * @exception SQLException データベースに問題が発生した場合
	 * @exception ServletException サーブレットに問題が発生した場合
	 */
	@Override
	public void processRequest(
			Hashtable params,
			HttpServletRequest req,
			HttpServletResponse res,
			ServletConfig config)throws ServletException,IOException,SQLException,CommonException,Exception{

		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		req.getSession(false);
		// The executor identity is read up front so that both the success and the
		// validation-failure log entries can use it.
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		int executor_group_id = mLoginUserEntity.getGroupID();
		String strIsb_ip = null;
		String strIsb_subnet = null;

		//-< 2>パラメータを取得

		strIsb_ip      = (String)urlParameters.get("ISB_IP");
		strIsb_subnet      = (String)urlParameters.get("ISB_SUBNET");

		strIsb_ip   = Utilities.substitute(strIsb_ip,"\r\n",",");
		strIsb_ip   = Utilities.substitute(strIsb_ip,"\r",",");
		strIsb_ip   = Utilities.substitute(strIsb_ip,"\n",",");
		strIsb_subnet   = Utilities.substitute(strIsb_subnet,"\r\n",",");
		strIsb_subnet   = Utilities.substitute(strIsb_subnet,"\r",",");
		strIsb_subnet   = Utilities.substitute(strIsb_subnet,"\n",",");
		// 2)入力チェック====================================================
		ValidationException  validex = new ValidationException();

		// An empty field skips validation, so either list may be left blank; each failing field
		// adds its own error code.
		if(!isNullOrEmpty(strIsb_ip)&& !checkIP(strIsb_ip)){
			//「IPアドレスルール」チェックする
			validex.setErrorList("ISB301");
		}
		if(!isNullOrEmpty(strIsb_subnet)&& !checkSubnet(strIsb_subnet)){
			//「サーブネットルール」チェックする
			validex.setErrorList("ISB302");
		}

		// 3)データ処理=====================================================
		StringBuffer sbPrepareQuery = new StringBuffer();

		// Database, file and server work happens only when both lists passed validation.
		if (validex.getErrorSize() == 0) {

			try {
				// 3-<1>トランザクション処理を開始します。
				super.createConnection("nanakodb");
				logger.debug("Message--->>>" + "createConnection(\"nanakodb\")");
			} catch (CommonException comex) {
				logger.error(req.getRemoteAddr() + "," + comex.getMessage());
				// If opening the connection fails, it is closed and the CommonException is
				// rethrown before any table change.
				super.closeConnection("nanakodb");
				logger.debug("Message--->>>" + "closeConnection(\"nanakodb\")");
				throw comex;
			}// end try catch.

			try{
				//3-<2>登録済みデータを削除する。
				String strDeleteQuery = "delete from isb_info";

				// All rows are deleted and one row holding both comma-separated lists is inserted,
				// so the table keeps only the latest entry; commit is called only after both
				// statements succeed.
				Statement stmt = super.connection.createStatement();
				logger.debug("Query"+"------"+strDeleteQuery);
				int NumOfUpdated = stmt.executeUpdate(strDeleteQuery);
				logger.debug("NumOfUpdated"+"----"+ NumOfUpdated);
				stmt.close();

				//3-<3>データを挿入する
				sbPrepareQuery.append("insert into isb_info");
				sbPrepareQuery.append(" (ISB_IP,ISB_SUBNET) values");
				sbPrepareQuery.append(" (?,?)");
				PreparedStatement stmtP =connection.prepareStatement(sbPrepareQuery.toString());
				stmtP.setString(1, strIsb_ip);
				stmtP.setString(2, strIsb_subnet);
				logger.debug("stmtP"+"------"+stmtP.toString());
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated"+"----"+ NumOfUpdated);
				stmtP.close();

				//4 <1>「トランザクション」をコミットする。
				connection.commit();


			}catch(SQLException ex){
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
				ex.printStackTrace();
				// On failure the delete is rolled back as well. SQL errors become CommonException
				// RDB025 and others SYS019, and the finally block closes the connection in every
				// case.
				connection.rollback();
				throw new CommonException("RDB025");
			}catch(Exception e){
				logger.error(req.getRemoteAddr()+","+e.getMessage());
				e.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");
			}finally{
				super.closeConnection("nanakodb");
				logger.debug("Message--->>>"+"closeConnection(\"nanakodb\")");
			}

			// 3-<2>IP・サブネットのリストファイル作成
			doCreateFile(req,login,strIsb_ip,strIsb_subnet);
			// 3-<3>ISB1サーバにbackup実行する。
			// 3-<4>ISB2サーバにbackup実行する。
			if(errMsg.length()==0){
				// Backup runs only when doCreateFile left errMsg empty.
				doBackup(req,login);
				// 3-<5>ISB1サーバに転送する。
				// 3-<6>ISB2サーバに転送する。
				if(list.size()!=2){
					// Transfer is skipped only when backup failed on both servers, leaving two
					// names in list; with one failure, both servers still get the transfer.
					doForward(req,login);
				}

				if(list.size()!=0){
					// A server failure replaces errMsg with the per-server fragment; otherwise
					// errMsg stays empty or holds the file-creation message.
					setErrMsg(list);
				}
			}
			// FILE_RESULT is the HTML fragment, or an empty string when every step succeeded.
			req.setAttribute("FILE_RESULT", this.getErrMsg());

			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ISB_INFO_ENTRY")).forward(req, res);

			logger.info(req.getRemoteAddr()+","+executor_login_id_realm);

			// OS0303 is logged once the input is saved, even when file, backup or transfer errors
			// are shown on the page.
			strForLogStatus = "OS0303";
			LogManager.writeOperationLog(2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					executor_login_id_realm,
					executor_group_id,
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					"");

		} else {

			// Validation errors are logged as OE0401 and thrown to the base controller without
			// touching the database.
			strForLogStatus = "OE0401";
			LogManager.writeOperationLog(2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					executor_login_id_realm,
					executor_group_id,
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					"");

			throw validex;
		}// end if.
	}

	private boolean checkIP(String IPs){

		StringTokenizer tknIP = new StringTokenizer(IPs,",");
		String strIP;
		StringTokenizer tknVal;
		String strVal;
		boolean flag = true;

		while (tknIP.hasMoreTokens()) {
			strIP = tknIP.nextToken();
			//IPが存在する場合、チェック処理で入る。
			if(flag && strIP != null && !strIP.equals("")){
				tknVal = new StringTokenizer(strIP,".");
				//必ず四項目がある
				if(tknVal.countTokens()!=4){
					flag = false;
					continue;
				}
				while (tknVal.hasMoreTokens()) {
					//必ず〇～２５５の範囲である
					strVal = tknVal.nextToken();
					//0で開始である
					if(!strVal.equals("0") && strVal.indexOf("0")==0){
						flag = false;
					}
					if(!checkSize(strVal,0,255)){
						flag = false;
					}
				}
			}
		}
		return flag;
	}

	private boolean checkSubnet(String SNs){

		StringTokenizer tknSN = new StringTokenizer(SNs,",");
		String strSN;
		StringTokenizer tknVal;
		String strIP;
		String strMask;
		boolean flag = true;

		while (tknSN.hasMoreTokens()) {
			strSN = tknSN.nextToken();
			//ストラーブネットが存在場合、チェック処理で入る。
			if(flag && strSN != null && !strSN.equals("")){
				tknVal = new StringTokenizer(strSN,"/");
				//必ず二項目がある
				if(tknVal.countTokens()!=2){
					flag = false;
					continue;
				}
				//IPチェック
				strIP = tknVal.nextToken();
				if(!checkIP(strIP)){
					flag = false;
				}
				//マスクチェック
				strMask = tknVal.nextToken();
				//0で開始である
				if(!strMask.equals("0") && strMask.indexOf("0")==0){
					flag = false;
				}
				//必ず〇～３２の範囲である
				if(!checkSize(strMask,0,32)){
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * Writes the IP list and then the subnet list, one entry per line in the platform default
	 * charset, to files named by isb_ip_FileName and isb_subnet_FileName under dataFilesDir. A
	 * failure on the IP file leaves the subnet file unwritten. A CommonException only sets the
	 * file-creation message; any other exception also logs OE0402 with directory and file name.
	 * Nothing is rethrown, so processRequest learns of the failure only through errMsg.
	 */
	private void doCreateFile(HttpServletRequest req,LoginUser login,String strIsb_ip,String strIsb_subnet)
		throws CommonException,Exception{

		String strFilePath= null;
		String strFileName = null;

		try{
			//3-<2> IPリストファイル作成
			strFilePath = Utilities.getUserProperty("dataFilesDir");
			strFileName = Utilities.getUserProperty("isb_ip_FileName");

			File filePath = new File(strFilePath);
			FileOutputStream fos = new FileOutputStream(new File(filePath,strFileName));

			StringBuffer sbLine = new StringBuffer();
			StringTokenizer tknIP = new StringTokenizer(strIsb_ip,",");
			while (tknIP.hasMoreTokens()) {
				sbLine.append(tknIP.nextToken());
				sbLine.append("\n");
			}

			byte[] bIP = sbLine.toString().getBytes();
			fos.write(bIP);
			fos.close();

			//3-<3>サブネットリストファイル作成
			strFileName = Utilities.getUserProperty("isb_subnet_FileName");
			filePath = new File(strFilePath);
			fos = new FileOutputStream(new File(filePath,strFileName));

			sbLine = new StringBuffer();
			StringTokenizer tknSN = new StringTokenizer(strIsb_subnet,",");
			while (tknSN.hasMoreTokens()) {
				sbLine.append(tknSN.nextToken());
				sbLine.append("\n");
			}

			byte[] bSN = sbLine.toString().getBytes();
			fos.write(bSN);
			fos.close();

		}catch(CommonException comex){

			logger.error("create file error!!");
			logger.error(req.getRemoteAddr()+","+comex.getMessage());
			//ファイル作成に失敗した場合、メッセージ表示する
			this.setErrMsg(null);

		}catch (Exception ex) {

			logger.error("create file error!!");
			ex.printStackTrace();

			this.strForLogStatus = "OE0402";
			LogManager.writeOperationLog(2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strFilePath+strFileName);

			//ファイル作成に失敗した場合、メッセージ表示する
			this.setErrMsg(null);
		}
	}

	/**
	 * Runs the IP backup command and then the subnet backup command for server 1, then for server
	 * 2. A CommonException logs OE0403 with the failing command name and records that server. When
	 * the IP command fails, that server's subnet backup is not attempted, but the loop moves on to
	 * the next server; other exception types leave the method.
	 */
	private void doBackup(HttpServletRequest req,LoginUser login)
		throws CommonException,Exception{

		CommandManager commandManager = CommandManager.getInstance();
		String strCommand = null;
		String strRet = null;
		final int iRepeat = 2;
		String[] strIP_BakCommandName = {"isb1_ip_bak","isb2_ip_bak"};
		String[] strSubnet_BakCommandName = {"isb1_subnet_bak","isb2_subnet_bak"};

		for(int i = 0; i<iRepeat; i++){

			try{
				// 3-<4>IPリストのバックアップ
				strCommand = strIP_BakCommandName[i];
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand+":--->"+strRet);
				// 3-<5>サブネットリストのバックアップ
				strCommand = strSubnet_BakCommandName[i];
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand+":--->"+strRet);

			}catch(CommonException comex){

				logger.error("isb"+(i+1)+" backup error!!");
				comex.printStackTrace();

				this.strForLogStatus = "OE0403";
				LogManager.writeOperationLog(2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand);

				this.setSvrName(this.getIsbSvrName(i+1));
			}
		}
	}

	/**
	 * Same pattern as doBackup for the copy commands, logging OE0404 on failure; a server that
	 * failed both backup and transfer appears in list only once.
	 */
	private void doForward(HttpServletRequest req,LoginUser login)
		throws CommonException,Exception{

		CommandManager commandManager = CommandManager.getInstance();
		String strCommand = null;
		String strRet = null;
		final int iRepeat = 2;

		String[] strIP_ScpCommandName = {"isb1_ip_scp","isb2_ip_scp"};
		String[] strSubnet_ScpCommandName = {"isb1_subnet_scp","isb2_subnet_scp"};

		for(int i = 0; i<iRepeat; i++){

			try{

				// 3-<6>IPリストの転送
				strCommand = strIP_ScpCommandName[i];
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand+":--->"+strRet);
				// 3-<7>サブネットリストの転送
				strCommand = strSubnet_ScpCommandName[i];
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand+":--->"+strRet);

			}catch(CommonException comex){

				logger.error("isb"+(i+1)+" forward error!!");
				comex.printStackTrace();

				this.strForLogStatus = "OE0404";
				LogManager.writeOperationLog(2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCommand);

				this.setSvrName(this.getIsbSvrName(i+1));
			}
		}
	}

	/**
	 * Builds the HTML table row shown as FILE_RESULT. null yields the single file-creation
	 * message; a list yields the update-failure header plus one line per server, with the name
	 * filling argument {0} of the bundle pattern.
	 */
	private void setErrMsg(ArrayList serverNameList){

    	StringBuffer sbErrMsg = new StringBuffer();

    	if (serverNameList == null) {
    		sbErrMsg.append("<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">");
    		sbErrMsg.append(rbIsb.getString("em.lstFileCreateMiss"));
    		sbErrMsg.append("<br></font></td></tr>");
		 }else{
			 sbErrMsg.append("<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">");
			 sbErrMsg.append(rbIsb.getString("em.isbLstFileUpdateMiss"));
			 sbErrMsg.append("<br></font>");

			 for(int i = 0 ; i < serverNameList.size();i++){
					this.isbStrArray[0] = (String)serverNameList.get(i);
					sbErrMsg.append("<font color='#000000' class=\"text01\">");
					sbErrMsg.append(MessageFormat.format(rbIsb.getString("em.serverNameLstFileUpdateMiss"),this.isbStrArray));
					sbErrMsg.append("</font><br>");
			 }
			 sbErrMsg.append("<hr></td></tr>");
		 }

		this.errMsg=sbErrMsg.toString();
    }

	protected String getErrMsg(){
		return this.errMsg;
	}

	  /**
	   * Adds the name only if no equal entry is present.
	   */
	  private void setSvrName(String name){
		  for(int i = 0; i<list.size(); i++){
			  if(list.get(i).equals(name)){
				  return;
			  }
		  }
		  list.add(name);
	  }

	  /**
	   * Reads the name from property ISB1_SVR or ISB2_SVR and returns "ISB" when the lookup throws
	   * CommonException.
	   */
	  private String getIsbSvrName(int i){
		  String name = "ISB";
		  try{
			  name = Utilities.getUserProperty("ISB"+i+"_SVR");
		  }catch(CommonException e){
			  logger.error("isb"+i+" server name get error!!");
			  e.printStackTrace();
		  }
		  return name;
	  }
}
