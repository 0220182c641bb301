/*
 * Holds per-request state and shared helpers for request handlers. processRequest first checks
 * that the session's LOGIN credential matches the CRED parameter. It then, only when the String
 * constructor built a handler bitset, requires that bitset to share a bit with the user's
 * privileges. Only after both pass does it store the request, session, login, entity and OPERATION
 * in the protected fields. Boolean validators test input by byte range, character set, numeric
 * range and date or time layout, while the connection field is shared by createConnection,
 * closeConnection, setConnection and doVacuumExecute.
 */
package jp.co.caldabex.framework.controller;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.RequestHandler;
import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.framework.entity.MethodManager;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.ape.ControlMaximumRegister;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class CommonController implements RequestHandler {

	static Logger logger = Logger.getLogger(CommonController.class.getName());

	protected HttpServletRequest req;

	/**
	 * Assigned at the start of processRequest, before isCertificate reads CRED from it, so calling
	 * isCertificate on its own needs this set first.
	 */
	protected Hashtable urlParameters;

	protected HttpSession session;

	protected LoginUser login;

	protected LoginUserEntity mLoginUserEntity;

	protected String strOperation;

	/**
	 * Only one connection is held at a time; call closeConnection before createConnection again,
	 * because the new one overwrites this field.
	 */
	protected Connection connection;

	/**
	 * Leaves handlerBitset null, so processRequest skips the privilege check.
	 */
	public  CommonController () {}

	public CommonController(String strHandler) throws Exception {
		// The handler's privilege bits; processRequest later requires the user's bits to overlap
		// them.
		HandlerPrivilege handler_privilege = new HandlerPrivilege(strHandler);
		handlerBitset = handler_privilege.getBitset();

	}

	/**
	*（概要）
	* チェック機能:checkBytesLenString
	* 説明 :文字列が第三引数値を超えてないかチェック
	*
	*/
	public boolean checkBytesLenString(String str, int len)
		throws ServletException, IOException,CommonException
	{

		// Null or empty always counts as within the limit. getBytes uses the platform default
		// charset, so multibyte text counts per byte: "abc" with len 2 gives 3 > 2 and returns
		// false.
		if(! isNullOrEmpty(str)){
			int iBytes = str.getBytes().length;
			if(iBytes > len){
				return false;
			}
			return true;
		}
		return true;
	
	}

	/**
	*（概要）
	* チェック機能:半角文字列チェック
	* 説明 :　16進数20～7Eはtrue。
	*
	*/
	public boolean checkChar(String param){
		// Java bytes are signed, so any byte from 0x80 up is negative and fails the < 32 test; an
		// empty string returns true.
		byte[] aryBytes = param.getBytes();
		int strLen = aryBytes.length;
		for(int i=0; i<strLen; i++){
			if(aryBytes[i] < 32 ||
			   aryBytes[i] > 126){
			   return false;
			}
		}

		return true;
		
	}

	/**
	*（概要）
	* チェック機能:格納レベルチェック
	* 説明 :　GSB_Levelチェック
	*
	*/
	public boolean checkGSB_Level(String param){
		try {
		        // Accepts 1 to 5 inclusive; Integer.parseInt throws NumberFormatException on null
		        // or non-numeric input, which yields false.
		        int iParam = Integer.parseInt(param);
		        if(iParam < 1  || iParam > 5) {
		        		return false;
		        }
		} catch(NumberFormatException ex){
		        return false;
		}
		return true;
	}

	/**
	*（概要）
	* チェック機能:パスワードチェック
	* 説明 :記号チェック　EMPTYはtrue
	*
	*/
	public boolean checkPassword(String param){
		// The lower bound 33 also rejects space; "ab.c" passes the range test but returns false at
		// '.'.
		byte[] aryBytes = param.getBytes();
		int strLen = aryBytes.length;
		for(int i=0; i<strLen; i++){
			if( (aryBytes[i] < 33) ||
			    (aryBytes[i] > 126) ) {
			    return false;
			}
			if((aryBytes[i] == '.') || (aryBytes[i] == '@') || (aryBytes[i] == '`') || (aryBytes[i] == '*')){
				return false;
			}
		}
		return true;
	}

	/**
	*（概要）
	* チェック機能:ISBグループ
	* 説明 :　ISBグループチェック
	*
	*/
	public boolean checkISB_Group(String param){
		try {
		        int iParam = Integer.parseInt(param);
		        // Accepts 1 to 15 inclusive, with the same parse failure handling as
		        // checkGSB_Level.
		        if(iParam < 1  || iParam > 15) {
		        	return false;
		        }
		} catch(NumberFormatException ex){
		        return false;
		}
		return true;
	}

	/**
	*（概要）
	* チェック機能:記号チェック
	* 説明 :文字列に”prohibition”が含まれていないかどうかをチェックする
	*
	*/
	public boolean checkProhibition(String param, String prohibition){
	
		// Returns false if any single character of prohibition occurs in param; an empty
		// prohibition always returns true.
		char[]	proCha = prohibition.toCharArray();

		for(int i=0; i<proCha.length; i++){
			if(param.indexOf(proCha[i]) != -1){
				return false;
			}
		}

		return true;

	}

	/**
	*（概要）
	* チェック機能:メールチェック
	* 説明 :メールアドレスチェック
	*
	*/
	public boolean checkMail(String param){	
	
		String prohibition = ";: ";
	
		//”：”　”；”　”スペース”が含まれるとfalseとする。
		if(!checkProhibition(param, prohibition)){
			return false;
		}
		
		param = Utilities.substitute(param, "\r\n", ";");
		param = Utilities.substitute(param, "\r", ";");
		param = Utilities.substitute(param, "\n", ";");

		StringTokenizer tknTo = new StringTokenizer(param, ";");
		StringTokenizer stParam;
		StringTokenizer stDomain;
		
		while(tknTo.hasMoreTokens()){
			
			String strMail = tknTo.nextToken();
	                stParam = new StringTokenizer(strMail, "@");
	                //"@"で区切った部分が2つでなければfalseとする
	                if(stParam.countTokens() != 2){
		                	return false;
		        }
		        
	                String strUser = stParam.nextToken();
	                String strDomain = stParam.nextToken();
	                //user部分に半角以外が存在している場合。
	                if(!checkChar(strUser)){
		                	return false;
		        }
		        //domain部分に半角以外が存在している場合。
	                if(!checkChar(strDomain)){
		                	return false;
			}
			//"."の数チェック
			//トークンの数が指定した以下の場合の処理
			stDomain = new StringTokenizer(strDomain, ".");
			// The domain needs at least one dot between non-empty parts: "b.c" passes, "localhost"
			// fails.
			if(stDomain.countTokens() < 2){
				return false;
			}

		}
		
		// Input with no tokens, such as an empty string or only line breaks, returns true.
		return true;
		
	}

	/**
	*（概要）
	* チェック機能:メソッドチェック
	* 説明 :メソッドチェック（POST)・(GET)
	*
	*/
	public boolean checkMethod(String param) throws CommonException{
	
	      try {
		        // Exact string comparison against every entry of the MethodManager list; the loop
		        // keeps going after a match.
		        MethodManager methodManager = MethodManager.getInstance();
		        Vector vecNums = methodManager.getNums();
			Enumeration enuNums = vecNums.elements();
			String strNum;
			boolean flag = false;
			while(enuNums.hasMoreElements()){
				strNum = (String)enuNums.nextElement();
				if(param.equals(strNum)) flag = true;
			}
			return flag;

		} catch(CommonException comex){
		        throw comex;
		} catch(NumberFormatException ex){
		        return false;
		}
	}

	/**
	*（概要）
	* チェック機能:数字文字列チェック
	* 説明 :　number文字列チェック 16進数30～39ならtrue
	*
	*/
	public boolean checkNumber(String param){
		// Only ASCII digits pass, so "-1" fails and an empty string returns true; callers needing
		// a value must test emptiness separately.
		byte[] aryBytes = param.getBytes();
		int strLen = aryBytes.length;
		for(int i=0; i<strLen; i++){
			if(aryBytes[i] < 48 ||
			   aryBytes[i] > 57){
			   return false;
			}
		}
		return true;
	}

	/*
	*（概要）
	* チェック機能:指定した値以内（エントリ数）をチェック
	*/
	public boolean checkSize(String param, int min, int max){
		try {
		        // Both bounds are inclusive: checkSize("10", 1, 10) is true, checkSize("11", 1,
		        // 10) false.
		        int iParam = Integer.parseInt(param);
		        if(iParam > max  || iParam < min) {
		        	return false;
		        }
		} catch(NumberFormatException ex){
		        return false;
		}
		return true;
	}

	/*
	*（概要）
	* chekcInputString:入力された文字列に的を射たコードがないか調査する。
	*/
	public boolean checkInputString(String str) throws ServletException, IOException,CommonException
	{
		char char_ip;
		// Unlike the other check methods, true here means a forbidden character was found.
		for(int i=0;i<str.length();i++) {
			char_ip = str.charAt(i);
			if(char_ip == 0x22 ||	// "
			char_ip == 0x23 ||	// #
			char_ip == 0x3c ||	// <
			char_ip == 0x3e) {	// >
				return true;
			}
		}
		return false;
	}

	/**
	*（概要）
	* connetionをクローズするメソッド
	*
	**/

	public void closeConnection(String PoolName) throws SQLException, CommonException {
		ConnectionManager connManager = ConnectionManager.getInstance();
		// Auto-commit is restored before the connection goes back to the pool, so the next
		// borrower gets the default mode; the field is cleared even when it was already null.
		if(connection != null){
			connection.setAutoCommit(true);
			connManager.freeConnection(PoolName,connection);
		}
		connection = null;
	}

	/**
	*（概要）
	* createConnetionを作成するメソッド
	*
	**/
	public void createConnection(String PoolName) throws SQLException, CommonException {
		ConnectionManager connManager = ConnectionManager.getInstance();
		connection = connManager.getConnection(PoolName);
		// The connection starts in manual-commit mode, so the caller must commit before
		// closeConnection or its changes are not committed.
		connection.setAutoCommit(false);
	}

	/**
	*（概要）
	*getConnection()
	***/
	public Connection getConnection(){
		return connection;
	}

	/**
	*（概要）
	* 認証チェック用関数
	* 親クラス（兼オーバーライドのメソッド）にreq,resを渡す
	* （引数：HttpServletRequest req   HttpServletResponse res）
	* （下位クラスにオーバライドしなくていい）
	****/
	public boolean isCertificate(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException,CommonException{

        //セッションの取出
        HttpSession session = req.getSession(false);

        // A missing session (getSession(false) returns null) is reported as SYS021 as well.
        if(session == null || session.getAttribute("LOGIN") == null) {
        	throw new CommonException("SYS021");
        }

        //ログイン情報を取り出す
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        // An empty stored credential is rejected before the comparison.
        if(isNullOrEmpty(login.getCredential())) {
        	throw new CommonException("SYS021");
        }

        //認証チェック
        if(!login.getCredential().equals(urlParameters.get("CRED"))) {
        	// A missing CRED parameter makes get return null, equals is then false, and SYS021 is
        	// thrown.
        	throw new CommonException("SYS021");
        }

       // Failures always throw, so this method only ever returns true.
       return true;
	}

	/**
	*（概要）
	* データフォーマットチェックをするメソッド(yyyy/mm/dd)
	* （引数：String Strdate）
	*
	****/

	public boolean isDateFormat(String date_str)
	{
		// Created on every call, so setting February to 29 below never carries into later calls.
		int[] mon = {31,28,31,30,31,30,31,31,30,31,30,31};

		try
		{
			// Requires zero-padded yyyy/mm/dd: "2024/1/05" has length 9 and fails.
			if(date_str.length() != 10)return false;

			if(! (date_str.substring(4,5).equals("/") &&
			      date_str.substring(7,8).equals("/")))
				return false;

			int yy = Integer.parseInt(date_str.substring(0,4));
			int mm = Integer.parseInt(date_str.substring(5,7));
			int dd = Integer.parseInt(date_str.substring(8,10));

			if(mm<1 || mm>13)  		return false;

			// 閏年なら2月を29日とする
			if((yy%4 == 0 && yy%100 != 0) || yy %400 == 0)mon[1] = 29;

			// "2023/02/29": 2023 is not a leap year, so 29 > 28 and the result is false.
			// "2000/02/29": 2000 % 400 == 0 sets 29, so it passes. Parse or array-index errors
			// fall to the catch and give false.
			if(dd<1 || dd>mon[mm-1])        return false;

		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	/*
	 * 半角カナチェック
	 */

	public boolean checkKana(String str){
	    String data =
	        "ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜｦﾝｧｨｩｪｫｬｭｮ､｡｢｣ﾞﾟ";
	    char[] param = str.toCharArray();

	    //dataの中に１つでも含まれていたらfalseを返す
	    for(int i=0; i<str.length(); i++) {
	        // Returns false on the first character found in data; an empty string returns true.
	        if(data.indexOf(param[i]) != -1) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	*（概要）
	*  NULLかEMPTYかチェックするメソッド
	* （引数：String str）
	*
	****/
	public boolean isNullOrEmpty(String str){
		// Whitespace counts as content here; isNullOrEmptyTrim treats blanks as empty.
		if((str == null) || (str.equals(""))){
				return true;
		}else{
			return false;
		}
	}

	/**
	*（概要）
	*  NULLかEMPTYかチェックするメソッド
	* 付加の為、全角半角空白も考慮する
	* （引数：String str）
	*
	****/
	public boolean isNullOrEmptyTrim(String str){
		if((str == null)
			|| ("".equals(str.replaceAll("　"," ").trim()))){
				return true;
		}else{
			return false;
		}
	}

	/**
	* 権限チェック用関数
	*
	*/
	public BitSet handlerBitset = null;
	/**
	 * Builds the user's bits from UserID and a where clause made from GroupID, then ANDs them in
	 * place with handlerBitset. User {1,3} with handler {2,3} leaves {3} and passes; handler {2}
	 * leaves {} and throws MNG300. No privilege rows gives SYS025. The session and LOGIN are read
	 * without checks, so isCertificate must run first.
	 */
	public boolean isPrivilege(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException,CommonException,Exception{

        //セッションの取出
        HttpSession session = req.getSession(false);

        //ログイン情報を取り出す
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        //Privilege(Where用)の作成
        String strWhere = Utils.makeWhereString(login.getGroupID());

        //Privilegeの作成
        Privilege privilege = new Privilege(login.getUserID(), strWhere);

        BitSet privilegeBitset = null;

        if(privilege.size() != 0){
        		privilegeBitset = privilege.getBitset();
        		privilegeBitset.and(handlerBitset);
        		// BitSet prints an empty set as "{}", so this is an emptiness test.
        		if(privilegeBitset.toString().equals("{}")) {
        			throw new CommonException("MNG300");
        		}
        }else{
        		throw new CommonException("SYS025");
        }

		//ハンドラの権限と共通するbitがあればtrue
		return true;
	}



	/**
	* セッションが切れていないかを調べる
	* true:タイムアウト
	*
	*/
	public boolean isSessionTimeout(HttpServletRequest req)
        throws ServletException,IOException,CommonException {

        //セッションを取出す
        HttpSession session = req.getSession(false);

        //ＵＳＥＲが存在しなければタイムアウト
        if(session == null || session.getAttribute("USER") == null) {
        	// Looks at the USER attribute, whereas the other checks in this class read LOGIN.
        	return true;
        }

        return false;
	}
	
	/**
	*（概要）
	* データフォーマットチェックをするメソッド(hh:mm)
	* （引数：String time_str）
	*
	****/
	public boolean isTimeFormat(String time_str){

		try	{
			//長さチェック
			if(time_str.length() != 5)return false;
			//記号チェック
			if(! time_str.substring(2,3).equals(":"))
				return false;
			//項目チェック
			int hh = Integer.parseInt(time_str.substring(0,2));
			// Requires zero-padded hh:mm, e.g. "9:05" has length 4 and fails.
			int mi = Integer.parseInt(time_str.substring(3,5));

			// Hours run 0 to 23, so "24:00" returns false.
			if(hh<0 || hh>=24)	return false;
			if(mi<0 || mi>=60)	return false;
		} catch(Exception e) {
			return false;
		}
		return true;
	}


	/*
	 *　認証・権限チェックの後、URL parameter・ログイン情報・OPERATIONをメンバ変数に保持する
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException,SQLException,CommonException,Exception{
		// Stored first because isCertificate reads CRED from it; isPrivilege runs only for
		// handlers built with the String constructor.
		urlParameters = params;
		//認証をする
		isCertificate(req, res);
		//権限をとる
		if(handlerBitset != null) isPrivilege(req, res);

		this.req = req;
		session = req.getSession(false);
		// The session is non-null here, since isCertificate already threw when it was missing.
		login = (LoginUser) session.getAttribute("LOGIN");
		logger.debug("login:" + login);

		mLoginUserEntity = (LoginUserEntity) session.getAttribute("LOGIN_USER_ENTITY");
		logger.debug("ModelLoginUserEntity:" + mLoginUserEntity);

		// Null when the OPERATION parameter is absent.
		strOperation = (String)urlParameters.get("OPERATION");
		logger.debug("operation:" + strOperation);

	}

	/*
	 * connectionをﾄﾞﾒｲﾝｸﾗｽから設定
	 *
	 *
	 */
	public void setConnection(Connection newConnection){
		// Lets a caller hand over an open connection; closeConnection then returns it to whichever
		// pool name it is given.
		connection = newConnection;
	}

	/*
	 * 認証CD生成時のINFOの設定(管理コンソールWEBからの認証指）
	 */
	protected final String INFO_ORIGIN = "web";

	/*
	 * 認証CD生成時のINFOの設定(コマンドからの認証指）
	 */
	protected final String INFO_ORIGIN_FOR_CMD = "cmd";

	/*
	 * データベースを参照し、処理登録中の一覧（COUNT)をマネージャーに設定
	 *
	 */
	public void countMaximunRegister(Logger logger, String GroupID) throws CommonException{

		// Does nothing unless ServerLicense.isAPE() is true; a null GroupID calls the no-argument
		// overload instead.
		if(ServerLicense.isAPE()){
			ControlMaximumRegister cmr = null;
			try{
				cmr = new ControlMaximumRegister();

				if(GroupID != null){
					cmr.countMaximunRegister(GroupID);
				}else{
					cmr.countMaximunRegister();
				}
			}catch(CommonException comex){
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : " +  comex.getErrorMessage());
				// The original error code is only logged; callers always see CMR001, and cmr is
				// closed in finally whether or not this throws.
				throw new CommonException("CMR001");

			}finally{
				if(cmr != null){
					cmr.close();
				}
			}
		}
	}

	/*
	 * 処理登録エントリー追加
	 *
	 */
	public void addGroup2MaximumRegister(Logger logger, String GroupID) throws CommonException{

		if(ServerLicense.isAPE()){
			ControlMaximumRegister cmr = null;
			try{
				cmr = new ControlMaximumRegister();

				if(GroupID != null){
					/* Stringを数値にコンバードして、処理に渡す */
					int iGroupID = 0;
					try{
						// GroupID must be an int string; "abc" logs the value and throws CMR001.
						iGroupID = Integer.parseInt(GroupID);
					}catch(NumberFormatException nfex){
						logger.error("Failed to counting MaximumRegister!! (parseInt error!!) [ " + GroupID + " ]");
						throw new CommonException("CMR001");
					}

					// A CMR001 thrown inside this try is caught by the outer catch, logged again
					// and rethrown as a new CMR001.
					cmr.addGroup2MaximumRegister(iGroupID);

				}else{
					logger.error("Failed to counting MaximumRegister!! (groupID is null) ");
					throw new CommonException("CMR001");
				}
			}catch(CommonException comex){
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : " +  comex.getErrorMessage());
				throw new CommonException("CMR001");

			}finally{
				if(cmr != null){
					cmr.close();
				}
			}
		}
	}


	/*
	 * 処理登録エントリー削除
	 */
	public void deleteGroup2MaximumRegister(Logger logger, String GroupID) throws CommonException{
		if(ServerLicense.isAPE()){
			ControlMaximumRegister cmr = null;
			try{
				cmr = new ControlMaximumRegister();

				if(GroupID != null){
					/* Stringを数値にコンバードして、処理に渡す */
					int iGroupID = 0;
					try{
						iGroupID = Integer.parseInt(GroupID);
					}catch(NumberFormatException nfex){
						logger.error("Failed to counting MaximumRegister!! (parseInt error!!) [ " + GroupID + " ]");
						throw new CommonException("CMR001");
					}

					// Same flow as addGroup2MaximumRegister: a null or non-numeric GroupID ends in
					// CMR001, and cmr is closed in finally.
					cmr.deleteGroup2MaximumRegister(iGroupID);

				}else{
					logger.error("Failed to counting MaximumRegister!! (groupID is null) ");
					throw new CommonException("CMR001");
				}
			}catch(CommonException comex){
				logger.error("Failed to counting MaximumRegister!! : " + comex.getErrorCode() + " : " +  comex.getErrorMessage());
				throw new CommonException("CMR001");

			}finally{
				if(cmr != null){
					cmr.close();
				}
			}
		}
	}

	/*-----------------------------------------------------------------------*/
	/* VACUUM ANALYZE実行 																							*/
	/*-----------------------------------------------------------------------*/
	protected void doVacuumExecute() throws CommonException {
		Statement stmt = null;
		int NumOfUpdated = 0;

		try {
			// create connection（auto_commit)
			createConnection("nanakodb");
			// createConnection turns auto-commit off, so it is turned back on here, because
			// PostgreSQL refuses to run VACUUM inside a transaction block.
			connection.setAutoCommit(true);
			logger.debug("Message--->>>createConnection(\"nanakodb\")");

			// VACUUM ANALYZE実行文字列生成
			String strQuery = "VACUUM ANALYZE";

			// データベースVACUUM ANALYZE実行
			stmt = connection.createStatement();
			logger.debug("Query------" + strQuery);
			// The returned count is only logged.
			NumOfUpdated = stmt.executeUpdate(strQuery);
			logger.debug("NumOfUpdated----" + NumOfUpdated);

			// On an SQLException these close calls are skipped; the finally block below then
			// releases the statement and connection.
			stmt.close();
			// closeConnection nulls the field, so the second call in finally finds null and only
			// clears it again instead of freeing the connection twice.
			closeConnection("nanakodb");


		} catch(SQLException se){
        	logger.error("Faild to VacuumAnalyze!! : " + se.getErrorCode() + " : " + se.getMessage());
            // SQLException becomes RDB032, while a CommonException from the pool is rethrown
            // unchanged.
            throw new CommonException("RDB032");
		} catch(CommonException commex){
        	logger.error("Faild to VacuumAnalyze!! : " + commex.getErrorCode() + " : " + commex.getErrorMessage());
            throw commex;
		} finally {
			try {
				// On success the statement is closed a second time; JDBC defines closing an
				// already closed Statement as having no effect.
				if(stmt != null) stmt.close();
			} catch(SQLException se){
				logger.error("Faild to close Statement!! : " + se.getErrorCode() + " : " + se.getMessage());
			}
			try {
				// Errors during cleanup are only logged, so they never replace the exception
				// already being thrown.
				closeConnection("nanakodb");
			} catch(SQLException se){
				logger.error("Faild to closeConnection!! : " + se.getErrorCode() + " : " + se.getMessage());
			} catch(CommonException commex){
				logger.error("Faild to closeConnection!! : " + commex.getErrorCode() + " : " + commex.getErrorMessage());
			}
		}
	}
	

}
