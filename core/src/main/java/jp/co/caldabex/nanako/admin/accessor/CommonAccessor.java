/*
 * Gives admin data accessors one base for their shared work: two database connections with
 * optional manual transactions, an operation log row, checks on user input, default password
 * building, and notice mails. Each constructor reads setup values (failed-login count, sender
 * address) and loads a SendMessage that later supplies the mail templates. Subclasses set the log
 * fields and password settings, then call writeLog and the commit helpers after each operation. In
 * manual mode, mails queued for added users or password resets are sent only after commit
 * succeeds, and rollback throws them away.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.nanako.admin.bean.LockInfo;
import jp.co.caldabex.nanako.admin.bean.SendMessage;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.UserAlias;
import jp.co.caldabex.nanako.admin.bean.UserInfo;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Subclasses fill the password, mail and log fields before calling the generate, send and log
 * helpers, because these methods read that shared state rather than taking arguments.
 */
public abstract class CommonAccessor implements Accessor{
	/**
	 * Logger instance
	 */
	protected Logger logger;
//==================================================
//DB connection definition
//==================================================
		private final String NanakoDB = "nanakodb";	
    private final String LogDB = "logdb1";
//
//=================================================
//Fields common to log output
//==================================================
	/**
	 * Action log string
	 */
	protected String logAction=null;
	/**
	 * Log status string
	 */
	protected String logStatus=null;
	/**
	 * Log Other string
	 */
	protected String logOther=null;
	/**
	 * Identity of the operator and request, copied by the constructors and written into every
	 * operation_log row.
	 */
	protected String registedLoginID;
	protected int registedGroupID;
	protected String clientIP;
	protected String infoOrigin;
	/**
	 * Set by doSendMail when sending to the user's own address fails; blnAddTransErr is set
	 * instead when sending to the extra APPEND_MAIL address fails.
	 */
	protected boolean blnTransErr = false;
  public boolean blnAddTransErr = false;//Transport error for add mail
//=================================================
//
//==================================================
//instance fields.
//==================================================
	protected int iFailed_num;

	protected String strDefPwType;
	protected String strDefault_password_fix;
	protected String strDefault_password_image;
	protected int iFixPwMin;
	/**
	 * Holds the encrypted form for password types 1 and 4, and for types 2 and 3 the configured
	 * value as it was set; getMailPassword decrypts it for the mail body.
	 */
	protected String strDefault_password;
	protected int iFixpw_valid, iImagepw_valid;
	protected String strImagepw_valid_flag;
	/**
	 * Expiry moment in epoch milliseconds, set by generateValidTerm.
	 */
	protected long validTerm;
	protected String strMail_from;
	protected String strMail_to;
	protected String strBirthday= null;
	protected String strBlood= null;
	protected String strInput_date= null;
	protected String strInvalid_flag;
	
	protected SendMessage message=null;
	protected Hashtable htMessage=null;
	
	/**
	 * False means a batch of mails is waiting for commit (type 1 for added users, type 2 for
	 * password resets); commit sends them, and both commit and rollback reset the flag to true.
	 */
	protected boolean sendMailUserAddFlg=true;
  protected boolean sendMailPwdResetFlg=true;
	protected List	sendMailUserAddList;
  protected List  sendMailPwdResetList;
	
//=================================================
//instance fields.
//==================================================
	
	protected Connection connNanakoDB = null;
	protected Connection connLogDB = null;
	

	protected PreparedStatement stmtP = null;
	protected PreparedStatement logStmtP = null;
	protected int NumOfUpdated = 0;
	/**
	 * False only when the caller passed its own connections, so the commit helpers and writeLog
	 * leave the transaction and the log to that caller.
	 */
	protected boolean selfCommitFlag = true;
  
	protected String strRoamingSeparetor = null;
	
	protected String strAspMode;//If WSS stand alne mode then "" else "R"

	/**
	 * True by default, so commit and rollback refuse with RDB031 until setAutoCommit(false) is
	 * called.
	 */
	protected boolean autoCommitFlag=true;
	protected boolean tracsactionStatus=false;

	/**
	 * Constructor for Accessor
	 * @throws CommonException 
	 */
  protected CommonAccessor() throws CommonException{
		// Opens its own pooled connections through init, so destroy must be called afterwards to
		// return them.
		logger = Logger.getLogger(getClass().toString());
		logger.debug("CommonAccessor create");	
		init();
	}
  
  protected CommonAccessor(String strClassName, String registedLoginID,
			int registedGroupID, String clientIP, String infoOrigin) throws CommonException{
	super();
	// Same as the default constructor, but also records who is acting so that writeLog can fill
	// the log row.
	logger = Logger.getLogger(strClassName);	
	this.registedLoginID = registedLoginID;
	this.registedGroupID = registedGroupID;
	this.clientIP = clientIP;
	this.infoOrigin = infoOrigin;
	init();		
  }
  
  //既存のconnection と login_id等の引数で作成する関数。
  protected CommonAccessor(Connection connNanakoDB, Connection connLogDB, String strClassName, String registedLoginID,
			int registedGroupID, String clientIP, String infoOrigin) throws CommonException{
	super();
	// Reuses the caller's open connections instead of taking new ones, and turns selfCommitFlag
	// off so that commits and log writes stay with the caller's transaction.
	logger = Logger.getLogger(strClassName);	
    logger.debug("registedLoginID:"+registedLoginID);
    this.registedLoginID = registedLoginID;
  logger.debug("registedGroupID:"+registedGroupID);
	this.registedGroupID = registedGroupID;
  logger.debug("clientIP:"+clientIP);
  this.clientIP = clientIP;
  logger.debug("infoOrigin:"+infoOrigin);
	this.infoOrigin = infoOrigin;
  this.connNanakoDB = connNanakoDB;
  this.connLogDB = connLogDB;
	initNoneCon();
  selfCommitFlag = false;
  }

  private void initNoneCon() throws CommonException{
		setAspModeChar();
		// Leaves out createConnection, which is the only difference from init.
		getSetupInfo();
  }

  private void init() throws CommonException{
    logger.debug("init() start");
		// Connections must exist before the setup beans are read; every failure becomes a
		// CommonException.
		createConnection();
    logger.debug("createConnection end");
		setAspModeChar();
    logger.debug("setAspModeChar end");
		getSetupInfo();
    logger.debug("setupInfo end");
  }
  
	private void getSetupInfo() throws CommonException {
		try {
			SetupInfo setup_info = new SetupInfo();
			// Only the first SetupInfo row is used: it supplies the failed-login limit and the
			// sender address for every mail.
			setup_info.first();
			iFailed_num = setup_info.getInt("FAILED_NUM");
			strMail_from = setup_info.getString("MAIL_FROM");
			setup_info.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
		try {
			// Loads the message templates once; doSendMail later asks it for the template of each
			// mail type.
			message = new SendMessage();
		
		} catch (Exception e) {
			throw new CommonException("SYS020",e);
		}
  }
  
	private void setAspModeChar(){
		// Results in "R" only when the license reports ASP mode as exactly "ON"; any other value,
		// null included, gives "".
		if("ON".equals(ServerLicense.isSerialCodeASPMode())){
			strAspMode = "R";
		}else{
			strAspMode = "";
		}
	}


  
  public void destroy()throws CommonException{
		// In manual mode, whatever was not committed is rolled back first, so destroying an
		// accessor never commits pending work.
		if(!autoCommitFlag){
			rollback();
		}
		closeConnection();
  }
	protected void setPeculiarInfo(String strBirthday, String strBlood,
		String	strMail, String invalid_flag, String strInput_date) throws CommonException{
			// An empty birthday is stored as null, so later code can tell it apart from a real
			// value.
			if (!ParameterCheck.isNullOrEmpty(strBirthday)) {
				this.strBirthday = strBirthday;
			} else {
				this.strBirthday = null;
			}	
		if (!ParameterCheck.isNullOrEmpty(strInput_date)) {
			// Turns "yyyy/mm/dd" into "yyyy-mm-dd" by splitting on '/'; input with fewer than
			// three parts makes nextToken throw.
			StringTokenizer token = new StringTokenizer(strInput_date, "/");
			String strY = token.nextToken();
			String strM = token.nextToken();
			String strD = token.nextToken();
			this.strInput_date = strY + "-" + strM + "-" + strD;
		} else {
			this.strInput_date = null;
		}
		this.strBlood = strBlood;
		strMail_to = strMail;
		strInvalid_flag = invalid_flag;
	}
	protected void setPeculiarInfo(String strUserID, int iGroupID) throws CommonException{
		try{
			jp.co.caldabex.nanako.admin.bean.User bUser =
				new jp.co.caldabex.nanako.admin.bean.User(strUserID, Utils.makeWhereString(iGroupID), "dummy");
			
			bUser.first();
			// The mail address always comes from the user bean, while the personal fields come
			// from UserInfo only for password type "1", the type that genPwBirthBlood builds from
			// them.
			strMail_to = bUser.getString("MAIL");
			bUser.close();
		
			if(strDefPwType!=null &&strDefPwType.equals("1")){
				UserInfo user_info = new UserInfo(strUserID, Utils.makeWhereString(iGroupID));
				strBirthday = user_info.getString("BIRTHDAY");
				strBlood = user_info.getString("BLOOD");
				strInput_date = user_info.getString("INPUT_DATE");
				user_info.close();
			}
		
			LockInfo lock = new LockInfo(strUserID, Utils.makeWhereString(iGroupID));
			// doSendMail sends only when this flag is "0".
			strInvalid_flag = lock.getString("INVALID_FLAG");
			lock.close();
		}catch(SQLException ex){
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}	
	}

	/**
   * データベースに接続する
	 * @exception CommonException
   */
  protected void createConnection()throws CommonException{
		// Both connections run with autoCommit off, so nothing is stored until commit or one of
		// the *4Success helpers runs.
		ConnectionManager connManager = ConnectionManager.getInstance();
    logger.debug("connManager.getConnection(nanakoDB) start");
		connNanakoDB = connManager.getConnection(NanakoDB);
    logger.debug("connManager.getConnection(nanakoDB) end");
		connLogDB = connManager.getConnection(LogDB);
    logger.debug("connManager.getConnection(logDB)");
		try{
      logger.debug("setAutoCommit start");
			connNanakoDB.setAutoCommit(false);
      logger.debug("setAutoCommit end");
			connLogDB.setAutoCommit(false);
		}catch(SQLException sqlex){
			throw new CommonException("RDB021");
		}
  }
  /**
   * DBへの接続を切断する．
	 * @exception CommonException 
   */
  protected void closeConnection() throws CommonException{
  	ConnectionManager connManager = ConnectionManager.getInstance();
  	try{
		// autoCommit is set back to true before each connection returns to the pool, so the next
		// borrower gets the default mode; the fields are nulled even when they were already null.
		if(connNanakoDB != null ){
			connNanakoDB.setAutoCommit(true);
			connManager.freeConnection(NanakoDB, connNanakoDB);
		}
		connNanakoDB = null;
		if(connLogDB != null ){
			connLogDB.setAutoCommit(true);
			connManager.freeConnection(LogDB, connLogDB);
		}
		connLogDB = null;

  	}catch(SQLException e){
			e.printStackTrace();
  		throw new CommonException("RDB032");
  	}
  }

	public void setAutoCommit(boolean boolsw) throws CommonException{
		//commitまたはrollback後でないとsetAutoCommitは実行できない。
		if(!tracsactionStatus){
			this.autoCommitFlag = boolsw;
		}else{
			logger.error("Do not setAUtoCommit before commit() or rollback()!!");
			throw new CommonException("RDB031");
		}
	}
	public void commit() throws CommonException{
		if(!autoCommitFlag){
			try {
				tracsactionStatus=false;
				// The main database is committed before the log database, and the queued mails go
				// out only after both succeed, so no mail is sent for data that was never stored.
				connNanakoDB.commit();
				connLogDB.commit();
        //commit成功したらメール送信trueの時にメール送信を行う
        if(!sendMailUserAddFlg)
        {
          postProcessUserAdd();
        }
        if(!sendMailPwdResetFlg)
        {
          postProcessPwdReset();
        }
       
			} catch (SQLException sqlex) {
				logger.fatal("Failed to commit nanakodb!! : " + sqlex.getMessage());
				throw new CommonException("RDB030");
			}
		}else{
			//setAutoCommitをする時はcommit使わないこと。
			throw new CommonException("RDB031");
		}
	}
	public void rollback() throws CommonException{
		if(!autoCommitFlag){
			try {
				tracsactionStatus=false;
				// Rolls back both databases and drops any queued mail lists, so those users never
				// get a mail.
				connNanakoDB.rollback();
				connLogDB.rollback();
        
        //rollback成功したらメール送信trueの時にメール送信を削除する
        if(!sendMailUserAddFlg)
        {
          sendMailUserAddList = null;
          sendMailUserAddFlg = true;
        }
        
        if(!sendMailPwdResetFlg)
        {
          sendMailPwdResetList = null;
          sendMailPwdResetFlg = true;
        }
			} catch (SQLException sqlex) {
				throw new CommonException("RDB030");
			}
		}else{
			//setAutoCommitをする時はrollback使わないこと。
			throw new CommonException("RDB031");
		}
	}

  /**
   * ユーザ追加時のメール送信処理
   */	
  private void postProcessUserAdd() throws CommonException
  {
    // Each queued user object gets a type-1 mail addressed by the login ID of its first alias; a
    // user with no aliases makes get(0) throw, which is reported as SYS019.
    if(sendMailUserAddList != null )
    {
      try
      {   
        for(int i=0;i<sendMailUserAddList.size();i++)
        {
          jp.co.caldabex.nanako.admin.model.User mUser 
              = (jp.co.caldabex.nanako.admin.model.User)sendMailUserAddList.get(i);
          List aliasList = new ArrayList();
          aliasList = mUser.getAlias();
          Alias mAlias = (Alias)aliasList.get(0);
          this.doSendMail(mAlias.getLoginID(), mUser.getGroupID(), 1);
        }
      } catch (CommonException cEx) {
          //エラー扱いとして処理する
        logger.error("Failed to sendmail!! : " + cEx.getErrorCode()+" : " +cEx.getErrorMessage());
        throw cEx;
      } catch (Exception e) {
        e.printStackTrace();
        throw new CommonException("SYS019");
      } finally {
        // The list is cleared and the flag reset even when sending fails, so a later commit does
        // not send the same mails again.
        sendMailUserAddList = null;
        sendMailUserAddFlg = true;
      }    
    }
  }
  
  /**
   * パスワードリセット時のメール送信処理
   */	
  private void postProcessPwdReset() throws CommonException
  {
    // Works like the user-add path but sends template type 2; it also clears its queue in the
    // finally block.
    if(sendMailPwdResetList != null )
    {
      try
      {   
        for(int i=0;i<sendMailPwdResetList.size();i++)
        {
          jp.co.caldabex.nanako.admin.model.User mUser 
              = (jp.co.caldabex.nanako.admin.model.User)sendMailPwdResetList.get(i);
          List aliasList = new ArrayList();
          aliasList = mUser.getAlias();
          Alias mAlias = (Alias)aliasList.get(0);
          this.doSendMail(mAlias.getLoginID(), mUser.getGroupID(), 2);
        }
      } catch (CommonException cEx) {
          //エラー扱いとして処理する
        logger.error("Failed to sendmail!! : " + cEx.getErrorCode()+" : " +cEx.getErrorMessage());
        throw cEx;
      } catch (Exception e) {
        e.printStackTrace();
        throw new CommonException("SYS019");
      } finally {
        sendMailPwdResetList = null;
        sendMailPwdResetFlg = true;
      }    
    }
  }

	/**
	 * Rolls back only the main database, and only when this accessor owns its connections.
	 */
	protected void rollbackNanakoDB4Failed() throws ValidationException{
		try{
			//if self commit, rollback now.
			if(selfCommitFlag){
				connNanakoDB.rollback();
			}
		}catch(SQLException sqlex){
			logger.fatal("Failed to rollback nanakoDB !! : " + sqlex.getMessage());
			throw new ValidationException("RDB032");
		}
	}
	protected void autoCommitNanakoDB4Success() throws ValidationException{
		try{
			//if self commit, commit now.
			if(selfCommitFlag && autoCommitFlag){
				connNanakoDB.commit();
			}
		}catch(SQLException sqlex){
		// Records the failure status in logStatus, so a later writeLog can store it.
		logStatus = "OE0405";
			logger.fatal("Failed to commit nanakoDB !! : " + sqlex.getMessage());
			throw new ValidationException("RDB032");
		}
	}
	protected void autoCommitLogDB4Success() throws ValidationException{
		try{
			//if self commit, commit now.
			if(selfCommitFlag && autoCommitFlag){
				connLogDB.commit();
			}
		}catch(SQLException sqlex){
			logger.fatal("Failed to commit logDB !! : " + sqlex.getMessage());
			throw new ValidationException("RDB032");
		}
	}

  protected void writeLog(){
    try{
      //コミットは作成したトランザクション中で内部で行う
      if(selfCommitFlag){
        String strLogQuery = "insert into operation_log "
                + "(TIME_STAMP, INFO_ORIGIN, LOGIN_ID, GROUP_ID, IP_ADDRESS, "
                + "ACTION, STATUS, OTHER) values (?,?,?,?,?,?,?,?)";
        logStmtP = connLogDB.prepareStatement(strLogQuery);
        
        //後からもらう引数を代入(TIME_STAMPのみ自動取得)
        logStmtP.setTimestamp(1, new java.sql.Timestamp(
            System.currentTimeMillis()));
        logStmtP.setString(2, infoOrigin);
        logStmtP.setString(3, registedLoginID);
        logStmtP.setInt(4, registedGroupID);
        logStmtP.setString(5, clientIP);
        logStmtP.setString(6, logAction);
        logStmtP.setString(7, logStatus);
        logStmtP.setString(8, logOther);//other string
    
        NumOfUpdated = logStmtP.executeUpdate();
        logger.debug("NumOfUpdated > " + NumOfUpdated);
    
        logStmtP.close();
        logStmtP = null;
        strLogQuery = null;
      }
    }catch(SQLException sqlex){
			sqlex.printStackTrace();
      logger.error("Error occuerd in writeLog! : " + sqlex.getMessage());
    }
  }

  // =========================================
  // 特殊文字チェック用ユーティリティ
  // =========================================
  /**
   * null or empty チェック
   * @param str
   * @return    true: null or empty. false: null or empty 以外
   */
  protected boolean isNullOrEmpty(String str){
  	// Returns true for null and for "".
  	return ((str == null) || (str.equals("")));
  }
  /**
	 * 引数で渡された文字列に半角の記号、英数字、空白（' ' から '~'）以外の文字が混入していないかチェックする -
   * @param param 文字列
	 * @return false 問題あり、true 問題なし
   */
  protected  boolean checkChar(String param) {
		// The check runs on the bytes of the platform default encoding; Java bytes are signed, so
		// any byte of 0x80 or above is negative and fails the < 0x20 test, and only single-byte
		// printable characters pass.
		byte[] aryBytes = param.getBytes();
		// 各バイトについて
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			if(aryBytes[i] < 0x20 || aryBytes[i] > 0x7e)
				return false;
		}
		return true;
	}
	/**
	 * Returns false as soon as any character of str is found in the fixed set held in data; an
	 * empty string returns true.
	 */
	protected boolean checkKana(String str) {
		String data = "\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff66\uff9d\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff64\uff61\uff62\uff63\uff9e\uff9f";
		char[] param = str.toCharArray();
		for(int i = 0; i < str.length(); i++ ){
			if(data.indexOf(param[i]) != -1){
				return false;
			}
		}
		return true;
	}
  /**
   * パラメタ文字列が文字＆バイト数チェックをパス
	 * @param str 文字列
	 * @return false 異常
	 *         true  正常
   */
  protected boolean checkBytesLenString(String str, int len){
  	// null and "" always pass; otherwise the limit applies to the byte count in the default
  	// encoding, so a character of several bytes uses more than one unit of len.
  	int iBytes = 0;
		if(isNullOrEmpty(str)){
			return true;
		}
		iBytes = str.getBytes().length;
  	if (iBytes <= len) {
  		return true;
  	}
  	else{
  		return false;
  	}
  }
 	/**
	 * 引数で渡された文字列に半角の記号、英数字（'!' から '~'）以外の文字が混入していないかチェックする -
   * @param param 文字列
	 * @return false 問題あり、true 問題なし
   */
  protected  boolean checkPassword(String param) {
  	// Accepts only bytes from 0x21 to 0x7e, which leaves out spaces, unlike checkChar.
  	byte[] aryBytes = param.getBytes();
 	// 各バイトについて
 	
 	//=========================
 	//'!' - '~' 使用可能
    //thigs '.'(0x2e)  '@'(0x40)'`'(0x60)'*'(0x2a) can not use.
 	//=========================
  	int strLen = aryBytes.length;
  	for (int i = 0; i < strLen; i++) {
  		if(aryBytes[i] < 0x21 || aryBytes[i] > 0x7e)
  			return false;
  		// Four printable characters are still refused: '.', '@', '`' and '*'.
  		if(aryBytes[i] == 0x2e || aryBytes[i] == 0x40 || aryBytes[i] == 0x60 || aryBytes[i] == 0x2a)
  			return false;
  	}
  	return true;
  }
  /** 
   * 日付型のフォーマットのチェック
   * 例) 2005/01/01
   */
  protected boolean isDateFormat(String date_str) {
  	// Expects exactly ten characters with '/' at index 4 and 7; any parse failure is caught and
  	// returns false.
  	int mon[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  	int dd, mm, yy;

  	try {
  		if (date_str.length() != 10) {
  			return false;
  		}
			// yyyy/mm/dd
  		if (!date_str.substring(4, 5).equals("/")
  			|| !date_str.substring(7, 8).equals("/")) {
  			return false;
  		}
  		yy = Integer.parseInt(date_str.substring(0, 4));
  		mm = Integer.parseInt(date_str.substring(5, 7));
  		dd = Integer.parseInt(date_str.substring(8, 10));
  		if (mm < 1 || mm > 13) {
  			return false;
  		}
  
  		// February is given 29 days when yy % 4 == 0 and yy % 100 != 0, or yy % 400 == 0: for 1900
  		// the test keeps 28, and for 2000 it sets 29.
  		if (!((yy % 4 != 0 || yy % 100 == 0) && (yy % 400 != 0))) {
  			mon[1] = 29;
  		}
  		if (!(dd >= 1 && dd <= mon[mm - 1])) {
  			return false;
  		}
  	} catch (Exception ex) {
  		return false;
  	}
  	return true;
  }  
  /**
   * ASPホストに対して権限更新させる
   */
	protected boolean refreshAuth(String strUrl) {
		BufferedReader reader;
		HttpURLConnection urlConn;
		URL url;
		InputStream in;
		String strResponse;
		try {
			logger.debug("request url:"+strUrl);
			url = new URL(strUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			in = urlConn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
    
			//server side returned response.
			strResponse = reader.readLine();
			logger.debug("strResponse="+strResponse);
			
			//Normal logic is, response like. strResponse="success"
			urlConn.disconnect();
			if (strResponse.startsWith("success")) {
				return true;
			} else {
				logger.error("refreshAuth --->>>"+ strUrl);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * strDefPwType and strImagepw_valid_flag must be non-null. An image password (type "3") whose
	 * valid flag is not "1" takes the given setup time as its expiry.
	 */
	protected void generateValidTerm(long lSetupDate) {
		if (strDefPwType.equals("3") && !strImagepw_valid_flag.equals("1")) {
			validTerm = lSetupDate;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MILLISECOND, 999);
			// Sets today plus iImagepw_valid days for type "3", or plus iFixpw_valid days
			// otherwise, at 23:59:59.999; the Calendar is lenient by default, so a day past month
			// end rolls into the next month.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) + (
							(strDefPwType.equals("3")) ?
					iImagepw_valid : iFixpw_valid), 23, 59, 59);
			validTerm = cal.getTime().getTime();
		}
	}
	/**
   * Generate default password.
   */
	protected void generatePassword(){
		// strDefPwType must be numeric text, or parseInt throws. Types 1 and 4 are built here and
		// encrypted, while types 2 and 3 copy their configured values unchanged. Any other type
		// only logs an error and keeps the previous value.
		switch(Integer.parseInt(strDefPwType)){
			case 1: {
				strDefault_password = genPwBirthBlood();
				strDefault_password = ComServ.enCrypt(strDefault_password);
				break;
			}
			case 2: {
				strDefault_password = strDefault_password_fix;
				break;
			}
			case 3: {
				strDefault_password = strDefault_password_image;
				break;
			}
      //add pw type of random
      case 4: {
				strDefault_password = genPwRandom();
				strDefault_password = ComServ.enCrypt(strDefault_password);
				break;
			}
			default:{
				logger.error("Default password type is invalid.");
			}
		}
	}  
  /**
   * 誕生日、血液型パスワードの作成
   * @return new String
   */
	protected String genPwBirthBlood(){
		// Puts an 'F' before every character: birthday "0101" and blood "A " give "F0F1F0F1FA",
		// because spaces in the blood value are skipped.
		StringBuffer sbPW = new StringBuffer();
		//Fixed string. 'F'
		for(int i = 0; i < strBirthday.length(); ++i){
			sbPW.append('F');
			sbPW.append(strBirthday.charAt(i));
		}
		for(int i = 0; i < strBlood.length(); ++i){
			char c = strBlood.charAt(i);
			if(c != 0x20){ //' '
				sbPW.append('F');
				sbPW.append(c);
			}
		}
		return sbPW.toString();
  }
  //add create random password
  protected String genPwRandom(){
		// Gives 2 × iFixPwMin characters, with an 'F' before each random pick; iFixPwMin of 3
		// gives a string like "FxFyFz", and 0 gives "".
		String strPWchar = "123456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ!#$%&()=[]{}+,<>/?_-";
		StringBuffer sbPW = new StringBuffer();
		SecureRandom r;
		try {
			// If the SHA1PRNG algorithm is missing, the platform's default SecureRandom is used
			// instead, so a password is still produced.
			r = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException nsae) {
      nsae.printStackTrace();
      logger.error("SecureRandom.getInstance error : ! SHA1PRNG");
			r = new SecureRandom();
		}
		for (int i = 0; i < iFixPwMin; i++) {
			sbPW.append("F");
			sbPW.append(strPWchar.charAt(r.nextInt(strPWchar.length())));
		}
		return sbPW.toString();
  }
  
  /*メール送信*/
	/**
	 * 単独のユーザにメール送信を行う。
	 * 一括で複数のユーザのパスワードを変更しメール送信を行うものは、doSendMail(UserAlias, Hashtable, int)
	 * @param strLogin_ID user's LoginID
	 * @param iGroup_ID  group id
	 * @param iType  message type
	 * @throws CommonException
	 */
  protected void doSendMail(String strLogin_ID, int iGroup_ID, int iType)throws CommonException, Exception {
    
		SendMail sendmail = SendMail.getInstance();
		// Nothing is sent unless the stored invalid flag is "0" and the template for iType has a
		// non-empty SEND_FLAG.
		if (strInvalid_flag != null
			&& strInvalid_flag.equals("0")) {
			htMessage = message.getMessage(iType);
			if (!((String) htMessage.get("SEND_FLAG")).equals("")) {
				String strSubject = (String) htMessage.get("SUBJECT");
				//=========================
				//make message
				//=========================
				StringBuffer sbMsg = new StringBuffer();
				// The body is the template CONTENT, then an optional "LoginID : ..." line, then an
				// optional password block, each controlled by its own template flag.
				sbMsg.append((String) htMessage.get("CONTENT"));
				sbMsg.append("\n");
				if (!((String) htMessage.get("LOGIN_ID_FLAG")).equals("")) {
					//"LoginID"
					//マルチレルムの場合はレルムをつけて表示する
	        String strRealmLogin_ID="";
	        String strRealm = "";
          jp.co.caldabex.nanako.admin.bean.Group bGroup =
              new jp.co.caldabex.nanako.admin.bean.Group(String.valueOf(iGroup_ID), "dummy");
          if(bGroup.size() > 0)
          {
            bGroup.first();
            strRealm = bGroup.getString("REALM");
          }
          // In ASP mode, when the group has a realm, the login ID is shown with the realm
          // separator and realm added; otherwise the plain login ID is shown.
          if("ON".equals(ServerLicense.isSerialCodeASPMode()) && !isNullOrEmpty(strRealm))
          {
            //レルム区切り文字を取得する
            String strRealmSepa = Utils.getRelmeSeparator();
            strRealmLogin_ID = strLogin_ID + strRealmSepa + strRealm;
          }
          else
          {
            strRealmLogin_ID = strLogin_ID;
          }
					sbMsg.append("LoginID : ");
					sbMsg.append(strRealmLogin_ID);
					sbMsg.append("\n");
				}
				if (!((String) htMessage.get("PASSWORD_FLAG")).equals("")) {
				String strTmp = getMailPassword();
					sbMsg.append(strTmp + "\n");
				}
				//Message create finish
				//=========================
				//mail sending to user.
				//=========================				
				try {
					// With TO_USER empty, the user still gets the mail when iType is 4; in either
					// case an empty address skips the user's copy.
					if (!((String) htMessage.get("TO_USER")).equals("")) {
						if(!this.isNullOrEmpty(strMail_to)){
						  sendmail.doSendmail(strMail_to,
								strMail_from,
								strSubject,
						//メッセージ部本文を設定する。
								sbMsg.toString());
						}
					} else {
						if(iType == 4 && !this.isNullOrEmpty(strMail_to)){
              sendmail.doSendmail(strMail_to,
								strMail_from,
								strSubject,
						//メッセージ部本文を設定する。
								sbMsg.toString());
						}
					}
				} catch (CommonException ce) {
				  // A failure sending to the user stops the whole method, so the APPEND_MAIL copy
				  // below is not attempted.
				  blnTransErr = true;
					throw ce;
				}
        //=========================
				//mail sending to append mail addr.
				//=========================	
        try{
          // The copy to the APPEND_MAIL address is tried after the user's copy; its failure only
          // sets blnAddTransErr and does not stop the caller.
          sendmail.doSendmail(
						(String) htMessage.get("APPEND_MAIL"),
						strMail_from,
						strSubject,
						//メッセージ部本文を設定する。
						sbMsg.toString());
				} catch (CommonException ce) {
          blnAddTransErr = true;
				}
			}
		}
	}// end of doSendMail
  
  
  /**
   * 変更ユーザが複数ある場合は、UserAliasにエイリアスごとに異なるパスワードを設定する必要があり、
   * doSendMail(String, int, int)では同じパスワードのエイリアスにメール送信を行う。
   *
   * @param alias
   * @param htIdPw
   * @param iType
   * @throws CommonException
   * @throws Exception
   */
  protected void doSendMail(UserAlias alias, Hashtable htIdPw, int iType)throws CommonException, Exception {
    // Rewinds the alias result so every row is visited, even if it was read before.
    alias.beforeFirst();
    while(alias.next()){
      String strLoginId = alias.getString("LOGIN_ID");
      int iGroupId = alias.getInt("GROUP_ID");
      // The password is looked up by login ID followed by the original group ID, e.g. "user1" and
      // 12 give the key "user112"; only after that can NEW_GROUP_ID replace the group used for the
      // mail.
      strDefault_password = (String)htIdPw.get(strLoginId+iGroupId);
      if(!this.isNullOrEmpty((String)htIdPw.get("NEW_GROUP_ID"))){
        iGroupId = Integer.parseInt((String)htIdPw.get("NEW_GROUP_ID"));
      }
      try{
        this.doSendMail(strLoginId, iGroupId, iType);
      }catch(CommonException e){
        logger.error("Mail transmitting error! USER_ID:"+alias.getString("USER_ID")+"  LOGIN_ID:"+strLoginId+"  GROUP_ID:"+iGroupId);
        // The first failed mail stops the loop, and the aliases after it get no mail.
        throw e;
      }
    }
  }
  
  /**
   *  パスワードを送信用メールにセットする場合の処理
   * @return String set password info
   */
  protected String getMailPassword(){
    // Works on the decrypted strDefault_password, so that field must be set before any mail with
    // PASSWORD_FLAG is built.
    String strPW = ComServ.deCrypt(strDefault_password);
    StringBuffer sbReturn = new StringBuffer();
    // Type-1 passwords are shown through ProhibitionImage as a fixed part plus image information
    // instead of as plain text.
    if(ComServ.getPswdType(strPW) == 1){
      //image pattern!
      sbReturn.append("Password : " + ProhibitionImage.getFixInfo(strPW) + "\n");
      sbReturn.append(ProhibitionImage.getImageInfo(strPW));
    }else{
      //other
      sbReturn.append("Password : ");
      // Takes the character at each odd index, which removes the 'F' placed before each character:
      // "F0F1FA" gives "01A". An odd byte count drops the last character.
      int iDPLength = strPW.getBytes().length;
      int iTimes = iDPLength/2;
      for (int i=0; i<iTimes; i++){
        String strVal = strPW.substring(i*2+1, i*2+2);
        sbReturn.append(strVal);
      }
    }
    return sbReturn.toString();
  }

  
  	/**
	* ファイルサイズ制限チェック 
	*/
	protected boolean checkFileSize(byte[] imageByte, int maxImageByte) {
		// A null array passes, and a size equal to maxImageByte also passes.
		boolean ret = false;
		if (imageByte != null) {
			//ファイルサイズをチェックする。
			int byteSize = imageByte.length;
			if (byteSize > maxImageByte) {
				ret = false;
			} else {
				ret = true;//正常
			}
		} else {
			//ファイルが存在しない場合は設定されているとみなす
			ret = true;
		}
		return ret;
	}
	/**
	* 拡張子の制限チェック
	*/
	public static boolean checkExt(String fileExt, String imageExtension) {
		// Uses the text after the last '.' (the whole name if there is none), in lower case. This
		// is found with indexOf inside imageExtension, so the allowed list is matched as plain
		// text: "png" passes against "jpg,png,gif". A null name passes.
		boolean ret = false;
		if (fileExt != null) {
			//拡張子をチェックする。
			String _inExt = fileExt.substring(fileExt.lastIndexOf(".") + 1).toLowerCase();
			if (imageExtension.indexOf(_inExt)>=0) {
				ret = true;//正常
			} else {
				ret = false;
			}
		} else {
			//ファイルが存在しない場合は設定されているとみなす
			ret = true;
		}
		return ret;
	}
}
