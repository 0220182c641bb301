/*
 * A command-line tool that reads a command name and up to three parameters from system properties,
 * loads JDBC connection settings from a properties file, and runs one of five operations. The
 * password and ID commands rewrite the administrator row (ADMIN=1, AUDIT=0) and the auditor row
 * (ADMIN=0, AUDIT=1), each in a single transaction. The license commands build a DecLicense from
 * the activation, authorization and serial codes, then either check it or replace the stored
 * license code. init must run first, because the static connection fields it fills are shared by
 * every database method. The exit status reports the outcome: 0 on success, 1 on an exception or
 * unknown command, and 2 when licenseRegist4APE rejects the code.
 */
package jp.co.caldabex.nanako.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.util.CommonException;

/**
 * 
 *         入力として渡されたActiv,Auth,Serialに基づいて、
 *         DecLicenseでの検査やDBへの保存を行う。
 *
 */
public class LicenseCmd{
	/**
	 * DEBUGモード
	 */
	private static boolean DEBUG = false;
	/**
	 * main uses command to pick the operation, and param1 to param3 are its arguments; all are set
	 * from system properties in init and are null when the property is absent.
	 */
	private static String command;
	private static String param1;
	private static String param2;
	private static String param3;
	/**
	 * These connection settings are filled by getDBProperties and read by each method that opens a
	 * JDBC connection.
	 */
	private static String driver;
	private static String url;
	private static String user;
	private static String password;


	/**
	 * 
	 * システムプロパティで渡されたコマンドを実行する。
	 * @param args コマンドライン入力
	 */
	
	public static void main(String args[]){
		try {
			// init must run before dispatch; a missing command property makes command.equals
			// throw, and the catch turns that into exit status 1.
			init();

			if (command.equals("passwordUpdate")){
				passwordUpdate(param1, param2);
			}else if (command.equals("idUpdate")){
				idUpdate(param1, param2);
			}else if (command.equals("checkLicenseCode")) {
				// The boolean result is not used, so this command exits 0 unless DecLicense
				// throws.
				checkLicenseCode(param1, param2, param3);
			}else if (command.equals("licenseRegist")) {
				licenseRegist(param1, param2, param3);
			}else if (command.equals("licenseRegist4APE")) {
			// A return of 1 means the serial code's ASP mode is not "ON"; exit status 2 keeps this
			// rejection apart from general errors, which use status 1.
			if(licenseRegist4APE(param1, param2, param3)==1) {
				System.err.println("LicenseCode does not adjust 4 APE!");
				System.exit(2);
			}
			}else{
				System.err.println("No such command!! ... " + command);
				System.exit(1);
			}
			// Reached only when the chosen operation returned without throwing.
			System.exit(0);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			System.exit(1);
		}
	}


	/**
	 * 
	 * 各種変数の初期化を行う。
	 * @throws Exception プロパティ読み込み時の例外
	 */
	private static void init() throws Exception{
		command = System.getProperty("command");
		param1 = System.getProperty("param1");
		param2 = System.getProperty("param2");
		param3 = System.getProperty("param3");

		getDBProperties();
	}

	/**
	 * 
	 * データベースプロパティファイルからドライバ、URLなどを読み込む。
	 * @throws Exception
	 */
	private static void getDBProperties() throws Exception{
		// Both values come from system properties, and dbname prefixes the keys: dbname "main"
		// reads main.url, main.user and main.password.
		String nanakoPropertiesFile = System.getProperty("nanako.properties");
		String dbname = System.getProperty("dbname");
		try{
			// A null path makes the File constructor throw NullPointerException, reported as "key
			// is null"; a missing file raises FileNotFoundException, an IOException, reported as a
			// read error.
			InputStream is = new FileInputStream(new File(nanakoPropertiesFile));
			if (is == null) {
				throw new Exception("Don't read nanakoProperties.");
			}

			Properties nanakoProps = new Properties();
			nanakoProps.load(is);

			// getProperty returns null for a missing key, so a missing entry only causes trouble
			// later, when a database method uses it.
			driver = nanakoProps.getProperty("drivers");
			url = nanakoProps.getProperty(dbname+".url");
			user = nanakoProps.getProperty(dbname+".user");
			password = nanakoProps.getProperty(dbname+".password");

			nanakoProps = null;
		}catch(IOException ex){
			throw new Exception("nanakoProperties read error!!");
		}catch(java.lang.NullPointerException ex){
			throw new Exception("nanakoProperties key is null!!");
		}catch(java.lang.IllegalArgumentException ex){
			throw new Exception("nanakoProperties key is empty!!");
		}catch(Exception ex){
			throw new Exception("nanakoProperties occur Exception!!");
		}
	}


	/**
	 * 
	 * パスワード設定
	 * @param adminpswd1	管理者用パスワード
	 * @param auditpswd1	閲覧者用パスワード
	 * @throws Exception
	 */
	private static void passwordUpdate(String adminpswd1, String auditpswd1) throws Exception{

		// 各文字の前に"F"を付加して暗号化する
		// 管理者
		if(adminpswd1==null){
			throw new Exception("Error : Administrator password is null");
		}
		// Example: "ab" becomes "FaFb"; an empty password stays empty.
		String adminpswd = "";
		for (int i = 0; i < adminpswd1.length(); i++) {
			adminpswd = adminpswd +"F" + adminpswd1.charAt(i);	
		}
		
		//閲覧者
		if(auditpswd1==null){
			throw new Exception("Error : Auditor password is null");
		}
		String auditpswd = "";
		for (int i = 0; i < auditpswd1.length(); i++) {
			auditpswd = auditpswd +"F" + auditpswd1.charAt(i);	
		}

		// The prefixed strings go through ComServ.enCrypt, and setPasswordInDB stores the results
		// in the IMAGE column.
		adminpswd =  ComServ.enCrypt(adminpswd);
		auditpswd =  ComServ.enCrypt(auditpswd);

		// SQL処理
		boolean error = false;
		// setPasswordInDB returns true on success, so its result is negated into an error flag.
		error = !(setPasswordInDB(adminpswd, auditpswd));
		if(error){
			throw new Exception("Can't set Password.");
		}

	}
	
	
	
	/**
	 * Changes the administrator and auditor user IDs in alias, lock_info, user_info and usermaster
	 * within one transaction. usermaster is updated last because the other three statements find
	 * the current USER_ID through a subquery on usermaster by the ADMIN/AUDIT flags. If usermaster
	 * were updated first, those subqueries would return the new ID while the rows still hold the
	 * old one, so they would match no rows.
	 */
	private static void idUpdate(String adminID, String auditID)throws Exception{
	
		if( adminID == null ){
			throw new Exception("Error : Administrator ID is null");
		}
		if( auditID == null ){
			throw new Exception("Error : Auditor ID is null");
		}
		
		boolean errorflag = false;		
		Connection connection = null;
		PreparedStatement pstatement = null;
		int nrows = 0;
		// In alias, both LOGIN_ID and USER_ID take the new ID.
		String alias 			= "update alias set LOGIN_ID=? , USER_ID = ? where USER_ID = (select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		String lock_info 		= "update lock_info set USER_ID = ? where USER_ID = (select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		String user_info 		= "update user_info set USER_ID = ? where USER_ID = (select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		String usermaster 		= "update usermaster set USER_ID = ? where ADMIN=? and AUDIT=?";
		try{
			Class.forName(driver);
			connection = DriverManager.getConnection(url,user,password);
			// Auto-commit is off so that all eight updates commit or roll back together.
			connection.setAutoCommit(false);
			
			//各テーブルへのID登録
			// aliasテーブル
				// 管理者
				pstatement = connection.prepareStatement(alias);
				pstatement.setString(1, adminID);
				pstatement.setString(2, adminID);
				pstatement.setString(3, "1");
				pstatement.setString(4, "0");
				
				nrows = pstatement.executeUpdate(); 
				// Each update must touch exactly one row; zero or several matches set errorflag,
				// which rolls back all the updates and, after cleanup, throws "Can't set ID.".
				if (nrows != 1) {
					errorflag = true;
				}
				// 閲覧者
				pstatement.setString(1, auditID);
				pstatement.setString(2, auditID);
				pstatement.setString(3, "0");
				pstatement.setString(4, "1");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}

			// lock_infoテーブル
				// 管理者
				pstatement = connection.prepareStatement(lock_info);
				pstatement.setString(1, adminID);
				pstatement.setString(2, "1");
				pstatement.setString(3, "0");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}
				// 閲覧者
				pstatement.setString(1, auditID);
				pstatement.setString(2, "0");
				pstatement.setString(3, "1");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}
			
			// user_infoテーブル
				// 管理者
				pstatement = connection.prepareStatement(user_info);
				pstatement.setString(1, adminID);
				pstatement.setString(2, "1");
				pstatement.setString(3, "0");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}
				// 閲覧者
				pstatement.setString(1, auditID);
				pstatement.setString(2, "0");
				pstatement.setString(3, "1");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}
				
			// usermasterテーブル
				// 管理者
				pstatement = connection.prepareStatement(usermaster);
				pstatement.setString(1, adminID);
				pstatement.setString(2, "1");
				pstatement.setString(3, "0");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}
				// 閲覧者
				pstatement.setString(1, auditID);
				pstatement.setString(2, "0");
				pstatement.setString(3, "1");
				
				nrows = pstatement.executeUpdate();
				if (nrows != 1) {
					errorflag = true;
				}
			
			//commit or rollback
			if ( errorflag ) {
				connection.rollback();
			} else {
				connection.commit();
			}
		}catch(Exception e){
			// Any exception rolls back the transaction and is rethrown with the method name
			// prefixed to its message.
			connection.rollback();
			throw new Exception("Exception at idUpdate: "+e.getMessage());
		}finally{
			pstatement.close();
			pstatement = null;
			connection.close();
			connection = null;
		}
		// Thrown after the connection is closed, so a row-count failure reaches the caller even
		// though no exception occurred.
		if ( errorflag ) {
			throw new Exception("Can't set ID.");
		}
		
	}
	
	
	/**
	 * パスワードをDBに登録する。
	 * @param adminpswd	管理者用パスワード
	 * @param auditpswd 閲覧者用パスワード	
	 * @return 登録に成功すればtrue
	 * @throws Exception
	 */
	public static boolean setPasswordInDB(String adminpswd, String auditpswd) throws Exception{
		boolean errorflag = false;		
		Connection connection = null;
		PreparedStatement pstatement = null;
		int nrows = 0;

		// Sets IMAGE_FLAG to '1', stores the encoded password in IMAGE, the current time in
		// SETUP_DATE and the expiry in VALID_TERM, for the row whose USER_ID the usermaster
		// subquery selects by ADMIN/AUDIT flags.
		String update = "update alias set IMAGE_FLAG='1',IMAGE=?,SETUP_DATE=?,VALID_TERM=? where USER_ID=(select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		
		try{
			Class.forName(driver);
			connection = DriverManager.getConnection(url,user,password);
			connection.setAutoCommit(false);
			
			pstatement = connection.prepareStatement(update);

			// 有効期間を設定 ...30日後の23:59:59
			Calendar cal = Calendar.getInstance();
			// Milliseconds are cleared so the expiry lands exactly on 23:59:59.000. A lenient
			// Calendar rolls a day past month end into the next month: run on 15 January, day 45
			// becomes 14 February.
			cal.clear(Calendar.MILLISECOND);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) + 30, 23, 59, 59);
			long validTerm = cal.getTime().getTime();

			// 管理者のパスワード登録
			pstatement.setString(1, adminpswd);
			// Both rows share validTerm, but each takes its own SETUP_DATE from the clock at bind
			// time.
			pstatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pstatement.setTimestamp(3, new Timestamp(validTerm));
			pstatement.setString(4, "1");
			pstatement.setString(5, "0");
			
			nrows = pstatement.executeUpdate(); 
			if (nrows != 1) {
				errorflag = true;
			}

			// 閲覧者のパスワード登録
			pstatement.setString(1, auditpswd);
			pstatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pstatement.setTimestamp(3, new Timestamp(validTerm));
			pstatement.setString(4, "0");
			pstatement.setString(5, "1");
			
			nrows = pstatement.executeUpdate();
			if (nrows != 1) {
				errorflag = true;
			}
			
			//commit or rollback
			if ( errorflag ) {
				connection.rollback();
			} else {
				connection.commit();
			}
		}catch(Exception e){
			connection.rollback();
			throw new Exception("Exception at setPasswordInDB: "+e.getMessage());
		}finally{
			pstatement.close();
			pstatement = null;
			connection.close();
			connection = null;
		}
		
		// True only when both updates touched exactly one row and were committed.
		return !(errorflag);
	}

	/**
	 * ライセンスコードの入力の有効性を調べる。
	 * @param activCode
	 * @param authCode
	 * @param serialCode
	 * @return	TRUE || FALSE
	 * @throws CommonException
	 */
	private static boolean checkLicenseCode (String activCode, String authCode, String serialCode)throws CommonException{
		// DecLicense takes serial, auth and activ in that order, which is the reverse of this
		// method's parameter order.
		DecLicense decLicense = new DecLicense(serialCode,authCode,activCode);

		boolean result = decLicense.chkLicenseEnable();

		return result;
	}
	
	
	/**
	 * ＡＰＥ以外のライセンスを購入されていた場合ライセンス登録を行えないようにする。
	 * @param ActivCodeIn
	 * @param AuthCodeIn
	 * @param SerialCodeIn
	 * @return　登録すれば0、対象外なら1
	 * @throws Exception
	 */
	private static int licenseRegist4APE(String ActivCodeIn, String AuthCodeIn, String SerialCodeIn)throws Exception{
		DecLicense decLicense = new DecLicense(SerialCodeIn,AuthCodeIn,ActivCodeIn);

		// Putting the constant first means a null ASP mode yields 1 instead of throwing.
		if("ON".equals(decLicense.isSerialCodeASPMode())){
			//登録へ
			licenseRegist(ActivCodeIn, AuthCodeIn, SerialCodeIn);
			//成功
			return 0;
		}else{
			//ＮＧ
			return 1;
		}
	}

	/**
	 * ライセンスをDBに登録する。
	 * @param ActivCodeIn
	 * @param AuthCodeIn
	 * @param SerialCodeIn
	 * @throws Exception
	 */
	private static void licenseRegist(String ActivCodeIn, String AuthCodeIn, String SerialCodeIn)throws Exception{

		DecLicense decLicense = new DecLicense(SerialCodeIn,AuthCodeIn,ActivCodeIn);
		
		// A null stored-form code stops registration before the database is opened.
		if(decLicense.getLicenseCodeInDB() == null){
			throw new Exception("Error : License Code Generation Error !");
		}
		
		// ライセンスコードを登録する。
		boolean error = false;
		// insertLicenseInDB returns true on failure, so its result serves directly as the error
		// flag, unlike setPasswordInDB.
		error = insertLicenseInDB(decLicense.getLicenseCodeInDB());
		if(error){
			throw new Exception("Error : Can't set License.");
		}
	}
	/**
	 * 
	 * licenseにライセンスコードを登録する。
	 * @param License
	 * @return 失敗していればtrue
	 * @throws Exception
	 */
	private static boolean insertLicenseInDB(String License) throws Exception{
		
		boolean errorflag = false;		
		Connection connection = null;
		PreparedStatement pstatement = null;
		int nrows = 0;

		// Every row of license is deleted before the insert, so the table ends up with a single
		// license. The delete must remove exactly one row; an empty table or several rows set
		// errorflag, and the insert is then rolled back as well.
		String deleteQuery = "delete from license";
		String insert = "insert into license (license_code, update_date, update_id, delete_flag) values (?,?,?,?);";
		
		try{
			Class.forName(driver);
			connection = DriverManager.getConnection(url,user,password);
			connection.setAutoCommit(false);

			// 登録前にライセンスコードをリセットする。
			pstatement = connection.prepareStatement(deleteQuery);
			nrows = pstatement.executeUpdate(); 
			if (nrows != 1) {
				errorflag = true;
			}
			pstatement.close();
			pstatement = null;

			// ライセンスコードを登録する
			pstatement = connection.prepareStatement(insert);

			pstatement.setString(1, License);
			pstatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// The new row records "installer" as update_id and "0" as delete_flag.
			pstatement.setString(3, "installer");
			pstatement.setString(4, "0");
			
			nrows = pstatement.executeUpdate(); 
			if (nrows != 1) {
				errorflag = true;
			}
			pstatement.close();
			pstatement = null;
			
			//commit or rollback
			if ( errorflag ) {
				connection.rollback();
			} else {
				connection.commit();
			}
		}catch(Exception e){
			connection.rollback();
			throw new Exception("Exception at insertLicenseInDB: "+e.getMessage());
		}finally{
			// The statements are closed inside the try, so finally closes only the connection.
			connection.close();
			connection = null;
		}
		
		return errorflag;
	}

}//LicenseCmd.java
