/*
 * Sets administrator and auditor accounts and a license code in a database over JDBC.
 * getDBProperties fills the static connection fields, and every database method relies on it
 * having run first. Without a "command" system property, main runs a fixed sequence: ID update,
 * then password update, then license registration, each with its own exit code. With it,
 * commandMain runs one operation chosen by name and takes its arguments from the param1..param3
 * properties. Each database method opens its own connection with autocommit off, and commits only
 * when every statement changed exactly one row.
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

import org.apache.log4j.Logger;

//ライセンスコード登録
public class LicenseCmd {
	//DBのプロパティ
	private static String driver;
	/**
	 * Set only by getDBProperties and null until it runs; the database methods pass them straight
	 * to DriverManager.
	 */
	private static String url;
	private static String user;
	private static String password;

	//Log
	private Logger logger = Logger.getLogger(getClass().getName());

	//クラス生成
	public LicenseCmd() throws Exception {
		// Loads the static DB settings; the String constructor below skips this, and commandMain
		// uses it only after it has loaded the settings itself.
		logger.info("LicenseCmd Constractor Start");

		//DBのプロパティ情報を取得
		getDBProperties();

		logger.info("LicenseCmd Constractor End");
	}

	//クラス生成
	public LicenseCmd(String test) throws Exception {
		logger.info("LicenseCmd Constractor Start");

		logger.info("LicenseCmd Constractor End");
	}

	//DBのプロパティ情報を取得
	private static void getDBProperties() throws Exception{

		// The setup.properties path wins; nanako.properties is read only when setup.properties is
		// absent.
		String setupPropertiesFile = System.getProperty("setup.properties");
		// The command form (-Dcommand=..., merged from its other copy) names the file -Dnanako.properties.
		if (setupPropertiesFile == null) {
			setupPropertiesFile = System.getProperty("nanako.properties");
		}
		// dbname is the key prefix for url, user and password, so dbname "prod" reads "prod.url",
		// "prod.user" and "prod.password".
		String dbname = System.getProperty("dbname");

		// Every failure is rethrown as a plain Exception with a fixed message and no cause; a null
		// path makes new File throw NullPointerException, reported as "key is null", and a missing
		// file is an IOException, reported as "read error".
		try{
			//プロパティファイルと対応した、InputStreamを取得
			InputStream is = new FileInputStream(new File(setupPropertiesFile));
			if(is == null){
				throw new Exception("Don't read setupProperties.");
			}
				Properties setupProps = new Properties();
				setupProps.load(is);

			 // "drivers" has no prefix, so one driver class serves every dbname; a missing key
			 // leaves its field null.
			 driver = setupProps.getProperty("drivers");
			 url = setupProps.getProperty(dbname + ".url");
			 user = setupProps.getProperty(dbname + ".user");
			 password = setupProps.getProperty(dbname + ".password");

			setupProps = null;

		}catch (IOException ex) {
			throw new Exception("setupProperties read error!!");
		} catch (NullPointerException ex) {
			throw new Exception("setupProperties key is null!!");
		} catch (IllegalArgumentException ex) {
			throw new Exception("setupProperties key is empty!!");
		} catch (Exception ex) {
			throw new Exception("setupProperties occur Exception!!");
		}
	}

	//パスワード更新
	private static void passwordUpdate(String adminpswd1, String auditpswd1) throws Exception {
		if (adminpswd1 == null) {
			throw new Exception("Error : Administrator password is null");
		}

		//,暗号化処理の前にエスケープをかける
		String adminpswd = "";
		// Each character is prefixed with "F" before encryption, so "ab" becomes "FaFb".
		for (int i=0; i<adminpswd1.length(); i++)
           adminpswd = adminpswd + "F" + adminpswd1.charAt(i);

           if (auditpswd1 == null) {
			throw new Exception("Error : Auditor password is null");
		}
		String auditpswd = "";
		for (int i=0; i<auditpswd1.length(); i++)
           auditpswd = auditpswd + "F" + auditpswd1.charAt(i);

		//暗号化
		adminpswd = ComServ.enCrypt(adminpswd);
		auditpswd = ComServ.enCrypt(auditpswd);

		boolean error = false;
		// setPasswordInDB returns true on success, so the negation turns a row-count failure into
		// this exception.
		error = !setPasswordInDB(adminpswd, auditpswd);
		if (error) {
			throw new Exception("Can't set Password.");
		}

	}
	//アドミン・監査ログインおよびユーザID更新
	private static void idUpdate(String adminID, String auditID) throws Exception {
		// The administrator row is the one with ADMIN='1', AUDIT='0'; the auditor row has
		// ADMIN='0', AUDIT='1'.
		if (adminID == null) {
			throw new Exception("Error : Administrator ID is null");
		}
		if (auditID == null) {
			throw new Exception("Error : Auditor ID is null");
		}

		boolean errorflag = false;
		Connection connection = null;
		PreparedStatement pstatement = null;
		int nrows = 0;

		// SQL文の作成
		// ADMIN / AUDITで対象ユーザを特定し、USER_IDを指定のIDに更新する。
		String alias = "update alias set LOGIN_ID=? , USER_ID = ? where USER_ID = (select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		String lock_info = "update lock_info set USER_ID = ? where USER_ID = (select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		String user_info = "update user_info set USER_ID = ? where USER_ID = (select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		// usermaster is updated last because the other three statements find the old USER_ID
		// through a subselect on usermaster; updating it first would make that subselect return
		// the new ID.
		String usermaster = "update usermaster set USER_ID = ? where ADMIN=? and AUDIT=?";

		try {
			//DB接続
			Class.forName(driver);
			connection = DriverManager.getConnection(url, user, password);
			// Autocommit is off so all eight updates commit or roll back together.
			connection.setAutoCommit(false);

			//prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(alias);

			//LOGIN_ID・USER_IDの更新 aliasテーブル
			pstatement.setString(1, adminID);
			// alias gets the same value in LOGIN_ID and USER_ID.
			pstatement.setString(2, adminID);
			pstatement.setString(3, "1");
			pstatement.setString(4, "0");

			// Any count other than one sets the flag but the remaining updates still run; the
			// decision is made once, after all eight.
			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//LOGIN_ID・USER_IDの更新 aliasテーブル（監査）
			pstatement.setString(1, auditID);
			pstatement.setString(2, auditID);
			pstatement.setString(3, "0");
			pstatement.setString(4, "1");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(lock_info);

			//USER_IDの更新 lock_infoテーブル
			pstatement.setString(1, adminID);
			pstatement.setString(2, "1");
			pstatement.setString(3, "0");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//USER_IDの更新 lock_infoテーブル（監査）
			pstatement.setString(1, auditID);
			pstatement.setString(2, "0");
			pstatement.setString(3, "1");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(user_info);

			//USER_IDの更新 user_infoテーブル
			pstatement.setString(1, adminID);
			pstatement.setString(2, "1");
			pstatement.setString(3, "0");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//USER_IDの更新 user_infoテーブル（監査）
			pstatement.setString(1, auditID);
			pstatement.setString(2, "0");
			pstatement.setString(3, "1");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(usermaster);

			//USER_IDの更新 usermasterテーブル
			pstatement.setString(1, adminID);
			pstatement.setString(2, "1");
			pstatement.setString(3, "0");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//USER_IDの更新 usermasterテーブル（監査）
			pstatement.setString(1, auditID);
			pstatement.setString(2, "0");
			pstatement.setString(3, "1");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			// A single mismatch rolls back every table, so a partial ID change is never committed.
			if (errorflag) {
				connection.rollback();
			} else {
				connection.commit();
			}
		} catch (Exception e) {
			if (connection != null) {
				connection.rollback();
			}
			throw new Exception("Exception at idUpdate: " + e.getMessage());
		} finally {
			if (pstatement != null) {
				pstatement.close();
			}
			pstatement = null;
			if (connection != null) {
				connection.close();
			}
			connection = null;
		}
		// Raised after the connection is closed, so a row-count failure is reported to main as
		// "Can't set ID."
		if (errorflag) {
			throw new Exception("Can't set ID.");
		}
	}
	//パスワード更新
	private static boolean setPasswordInDB(String adminpswd, String auditpswd) throws Exception {
		// Returns true when both alias rows were updated, the opposite sense from
		// insertLicenseInDB.
		boolean errorflag = false;
		Connection connection = null;
		PreparedStatement pstatement = null;
		int nrows = 0;

		// SQL文の作成
		String update = "update alias set IMAGE_FLAG='1',IMAGE=?,SETUP_DATE=?,VALID_TERM=? where USER_ID=(select USER_ID from usermaster where ADMIN=? and AUDIT=?)";
		

		try {
			//DB接続
			Class.forName(driver);
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(false);

			//prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(update);

			//30日後の23:59:59を有効期限として取得する。
			java.util.Calendar cal = java.util.Calendar.getInstance();
			// set relies on the lenient Calendar to roll the day over: on January 15, day 45
			// becomes February 14 at 23:59:59.000.
			cal.clear(java.util.Calendar.MILLISECOND);
			cal.set(cal.get(java.util.Calendar.YEAR),
					cal.get(java.util.Calendar.MONTH),
					cal.get(java.util.Calendar.DAY_OF_MONTH)+30,
					23,
					59,
					59);
			// Both rows share this expiry, while each row takes its own setup timestamp.
			long validTerm = cal.getTime().getTime();
		
			//パスワード更新 aliasテーブル
			pstatement.setString(1, adminpswd);			//IMAGE : Administrator Password
			
			//セットアップ日
			pstatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			
			//有効期限とする日 
			pstatement.setTimestamp(3, new Timestamp(validTerm));
			
			//対象ユーザ : ADMIN / AUDIT
			pstatement.setString(4, "1");
			// Selects the administrator row; both rows also get IMAGE_FLAG '1' from the statement.
			pstatement.setString(5, "0");

			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			//パスワード更新 aliasテーブル
			pstatement.setString(1, auditpswd);			//IMAGE : Auditor Password
			//有効期限を、セットアップ日(=現在の時間)から30日後とする。
			//セットアップ日		
			pstatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			
			//有効期限とする日 
			pstatement.setTimestamp(3, new Timestamp(validTerm));
			
			
			//対象ユーザ : ADMIN / AUDIT
			pstatement.setString(4, "0");
			pstatement.setString(5, "1");


			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				errorflag = true;
			}

			// Commits only when both rows matched exactly once.
			if (errorflag) {
				connection.rollback();
			} else {
				connection.commit();
			}

		} catch (Exception e) {
			if (connection != null) {
				connection.rollback();
			}
			throw new Exception("Exception at setPasswordInDB: " + e.getMessage());
		} finally {
			if (pstatement != null) {
				pstatement.close();
			}
			pstatement = null;
			if (connection != null) {
				connection.close();
			}
			connection = null;
		}
		return !errorflag;
	}

	//ライセンスコードの暗号化・復号化クラスにコードを渡し、正しいか判定
	public boolean checkLicenseCode(String activCode, String authCode, String serialCode) throws CommonException {

		// DecLicense takes serial, authorization, activation, the reverse of this method's
		// parameter order.
		DecLicense decLicense = new DecLicense(serialCode, authCode, activCode);
		return decLicense.chkLicenseEnable();

	}
	//ライセンスをDBに登録
	private static void licenseRegist(String ActivCodeIn, String AuthCodeIn, String SerialCodeIn) throws Exception {

		//ライセンスコードの復号化
		DecLicense decLicense = new DecLicense(SerialCodeIn, AuthCodeIn, ActivCodeIn);
		//DBに登録するライセンスコードを取得
		if (decLicense.getLicenseCodeInDB() == null) {
			// A null stored code stops registration before any database access.
			throw new Exception("Error : License Code Generation Error !");
		}
		//DBに暗号化したライセンスコードを登録
		boolean error = insertLicenseInDB(decLicense.getLicenseCodeInDB());
		// insertLicenseInDB returns true on failure, so true here is the error case.
		if (error){
			throw new Exception("Error : Can't set License.");
		}
	}
	/**
	 * ＡＰＥ以外のライセンスを購入されていた場合ライセンス登録を行えないようにする。
	 * @return 登録すれば0、対象外なら1
	 */
	private static int licenseRegist4APE(String ActivCodeIn, String AuthCodeIn, String SerialCodeIn) throws Exception {
		// This DecLicense is used only for the mode check; licenseRegist decodes the same codes
		// again.
		DecLicense decLicense = new DecLicense(SerialCodeIn, AuthCodeIn, ActivCodeIn);
		// Only the exact string "ON" registers; any other value, including null, returns 1 without
		// touching the database.
		if ("ON".equals(decLicense.isSerialCodeASPMode())) {
			//登録へ
			licenseRegist(ActivCodeIn, AuthCodeIn, SerialCodeIn);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * システムプロパティで渡されたコマンドを実行する（032 の LicenseCmd の形式）。
	 * -Dcommand=passwordUpdate|idUpdate|checkLicenseCode|licenseRegist|licenseRegist4APE、
	 * -Dparam1..3、-Dnanako.properties、-Ddbname。終了コード 0 成功、1 エラー、2 APE 以外のライセンス。
	 */
	private static void commandMain(String command) {
		// Unset parameters arrive as null; passwordUpdate and idUpdate reject null, and main
		// ensures command itself is non-null.
		String param1 = System.getProperty("param1");
		String param2 = System.getProperty("param2");
		String param3 = System.getProperty("param3");
		try {
			// Settings are loaded for every command, including checkLicenseCode, which does not
			// use them.
			getDBProperties();

			if (command.equals("passwordUpdate")) {
				passwordUpdate(param1, param2);
			} else if (command.equals("idUpdate")) {
				idUpdate(param1, param2);
			} else if (command.equals("checkLicenseCode")) {
				// Prints true or false and still exits 0, so the result must be read from standard
				// output.
				System.out.println(new LicenseCmd("test").checkLicenseCode(param1, param2, param3));
			} else if (command.equals("licenseRegist")) {
				licenseRegist(param1, param2, param3);
			} else if (command.equals("licenseRegist4APE")) {
				if (licenseRegist4APE(param1, param2, param3) == 1) {
					System.err.println("LicenseCode does not adjust 4 APE!");
					// Exits here, before the success exit below is reached.
					System.exit(2);
				}
			} else {
				System.err.println("No such command!! ... " + command);
				System.exit(1);
			}
			// Reached only when the chosen operation returned without throwing.
			System.exit(0);
		} catch (Exception ex) {
			// Any exception, including missing settings, ends with exit code 1.
			System.err.println(ex.getMessage());
			System.exit(1);
		}
	}

	//DBにライセンスコードを登録
	private static boolean insertLicenseInDB(String License) throws Exception {

		// Deletes every license row, then inserts one, in one transaction.
		boolean errorflag = false;
		Connection connection = null;
		PreparedStatement pstatement = null;
		int nrows = 0;

		// SQL文の作成
		// delete文の発行
		String deleteQuery = "delete from license";

		// insertSQL文の実行
		String insert = "insert into license (license_code, update_date, update_id, delete_flag) values (?,?,?,?);";

		try {
			//DB接続
			Class.forName(driver);
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(false);

			// prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(deleteQuery);

			// SQL文の発行
			nrows = pstatement.executeUpdate();
			// The delete must remove exactly one row, so an empty table or several rows flag an
			// error; the insert still runs and is rolled back.
			if (nrows != 1) {
				errorflag = true;
			}
			pstatement.close();
			pstatement = null;

			//prepareStatementのインスタンス作成
			pstatement = connection.prepareStatement(insert);

			//DBにINPUT
			pstatement.setString(1, License);
			// update_date
			pstatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// update_id
			pstatement.setString(3, "installer");
			// delete_flag
			pstatement.setString(4, "0");


			//insert文の実行処理
			nrows = pstatement.executeUpdate();
			//更新されたレコード件数が1件以外の場合はエラーとする。
			if (nrows != 1) {
				// The row is stored with update_id "installer" and delete_flag "0".
				errorflag = true;
			}
			pstatement.close();
			pstatement = null;

			if (errorflag) {
				connection.rollback();
			} else {
				connection.commit();
			}
		} catch (Exception e) {
			if (connection != null) {
				connection.rollback();
			}
			throw new Exception("Exception at insertLicenseInDB: " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.close();
			}
			connection = null;
		}
		// Returns true on failure.
		return errorflag;
	}

	//メイン
	//１・管理者ログインID			（0）
	//２・管理者パスワード			（1）
	//３・監査者ログインID			（2）
	//４・監査者パスワード			（3）
	//５・アクティベーションコード	（4）
	//６・オーソリエーションコード	（5）
	//７・シリアルコード			（6）
	public static void main(String[] args) {

		// -Dcommand=... selects the single-command form merged from 032.
		if (System.getProperty("command") != null) {
			commandMain(System.getProperty("command"));
			return;
		}

		// This form needs seven positional arguments; with fewer, the array access throws before
		// any database work.
		String adminID	= args[0];
		String adminPW	= args[1];
		String auditID	= args[2];
		String auditPW	= args[3];
		String actiCode = args[4];
		String authCode = args[5];
		String serialCode = args[6];

		//DB Properties を取得
		try{
			// Exit codes here: 1 settings, 2 IDs, 3 passwords, 4 license, 0 success; in the
			// command form, 2 instead means a non-APE license.
			getDBProperties();
		}catch(Exception e){
			System.out.println(e.getMessage());
			System.exit(1);
		}

		// Each step commits on its own, so a failure in a later step leaves the earlier steps'
		// changes in place.
		try {
			//ログインIDの更新
			idUpdate(adminID, auditID);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(2);
		}
		try {
			//パスワードの更新
			passwordUpdate(adminPW,auditPW);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(3);
		}

		//ライセンスコードを登録
		try{
			licenseRegist(actiCode, authCode, serialCode);
		}catch(Exception e){
			System.out.println(e.getMessage());
			System.exit(4);
		}

		System.exit(0);
	}
}
