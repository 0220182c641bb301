/*
 * Reads the license string from the database, decodes it into a DecLicense cached in a static
 * field, and exposes its activation, authentication and serial values. Loading starts in the
 * static initializer; while the cache is still null, each accessor retries the load through a
 * locked check. Accessors return null, 0 or false when no license is decoded.
 */
package jp.co.caldabex.nanako.server;

import jp.co.caldabex.nanako.util.DecLicense;

import org.apache.log4j.Category;

/**
 * サーバライセンス関連ユーティリティー
 *
 */
public class ServerLicense {
	private static Category log = Category.getInstance(ServerLicense.class);
	private static DecLicense decLicenseInDB = null;
	/**
	 * Set by init(): true when the last load read and decoded the license without exception or
	 * error.
	 */
	public static boolean LicenseError = false;
	
	
	static{
		getDecLicenseInDB();
	}
	
	public static void init(){
		boolean exceptionflag = false;
		boolean errorflag = false;
		
		NanakoDB db = null;
				
		String strLicense = null;
		// Both while loops run at most once: continue with a flag set ends the loop, and break
		// ends it on success, so they act as exit-early blocks.
		while(!exceptionflag && !errorflag){
			/* DBオープン */
			try{
				db = new NanakoDB();
			}catch(Exception e1){
				log.fatal("Exception DB constructor or Log Write = " + e1.getMessage());
				exceptionflag = true;
				//DBが開けなければライセンスがとれないので、break
				continue;
			}
			
			//ライセンス取得
			try{
				strLicense = db.getLicense();
			}catch(Exception e1){
				log.fatal("Exception getLicense = " + e1.getMessage());
				exceptionflag = true;
				//ライセンスが取得できなければ、何もできないのでbreak
				continue;
			}
			// A null or empty license is an error and leaves decLicenseInDB unchanged.
			if(strLicense == null || strLicense.equals("")){
				//ライセンスが空の場合はエラー
				errorflag = true;
				continue;
			}
			break;
		}//while

		//DBクローズ
		try{
			if(db != null)
				db.close();
		}catch(Exception e){
			log.fatal("Exception db.close = " + e.getMessage());
		}
		
		while(!exceptionflag && !errorflag){
			//ライセンス復号化
			try{
				DecLicense decLicense = new DecLicense(strLicense);
				// The cache is assigned only after construction succeeds, so a decode failure
				// leaves the previous value (null at first).
				decLicenseInDB = decLicense;
			}catch(Exception e){
				log.error("Dec License Error!");
				errorflag = true;
				continue;
			}
			log.debug("ActivCode  = " + decLicenseInDB.getActivationPlain());
			log.debug("AuthCode   = " + decLicenseInDB.getAuthenticationPlain());
			log.debug("SerialCode = " + decLicenseInDB.getSerialPlain());
			break;
		}//while
		LicenseError = !exceptionflag && !errorflag;
		log.debug("LicenseError = " + ((LicenseError) ? "OK":"NG"));
	}
	
	private static DecLicense getDecLicenseInDB(){
		// Fast path without locking once cached; a null cache falls through to the locked retry.
		if(decLicenseInDB == null) return getDecLicenseInDBSynchronized();
		return decLicenseInDB;
	}

	private static synchronized DecLicense getDecLicenseInDBSynchronized(){
		// The second check under the lock lets concurrent callers run init() once when it
		// succeeds; after a failure, each later call tries again.
		if(decLicenseInDB == null){
			init();
		}
		return decLicenseInDB;
	}
	
	/**
	 * No licence entered (or one that does not decode) is a licence not in force: false.
	 */
	public static boolean chkLicenseEnable(){
		DecLicense decLicense = getDecLicenseInDB();
		return decLicense != null && decLicense.chkLicenseEnable();
	}
	
	/**
	 * アクティベーションコード（yyyy/MM/dd形式）を取得します。
	 * @param decLicense　復号化済みのライセンス情報。ただし、開始済み、および強制デコードしたものは不可
	 */
	public static String getActivationCode(DecLicense decLicense){
		return getActivationCode(decLicense.getActivationPlain());
	}

	/**
	 * アクティベーションコード（yyyy/MM/dd形式）を取得します。
	 */
	public static String getActivationCode(){
		DecLicense decLicense = getDecLicenseInDB();
		return decLicense == null ? null : getActivationCode(decLicense.getActivationPlain());
	}
	
	private static String getActivationCode(String AuthenticationPlain){
		String Activation = null;
		if(AuthenticationPlain == null || AuthenticationPlain.equals("")) return Activation;
		
		// Both callers pass the activation plain text; the first eight characters are split 4/2/2,
		// e.g. "12345678" gives "1234/56/78", and shorter input throws
		// StringIndexOutOfBoundsException.
		Activation = AuthenticationPlain.substring(0,4) + "/"
						 + AuthenticationPlain.substring(4, 6) + "/"
						 + AuthenticationPlain.substring(6, 8);
		return Activation;
	}
	
	/**
	 * 認証方式のコード（数値）を取得します。
	 */
	public static int getAuthenticationCode(){
		DecLicense decLicense = getDecLicenseInDB();
		// No licence entered: no users are licensed.
		return decLicense == null ? 0 : getAuthenticationCode(decLicense.getAuthenticationPlain());
	}
	
	/**
	 * 認証方式のコード（数値）を取得します。
	 * @param decLicense　復号化済みのライセンス情報。ただし、開始済み、および強制デコードしたものは不可
	 */
	public static int getAuthenticationCode(DecLicense decLicense){
		return getAuthenticationCode(decLicense.getAuthenticationPlain());
	}
	
	private static int getAuthenticationCode(String strAuthentication){
		// Null or empty gives -1 here, while the no-argument overload returns 0 when no license is
		// decoded; non-numeric text throws NumberFormatException.
		int Authentication = -1;
		if(strAuthentication == null || strAuthentication.equals("")) return Authentication;
		
		Authentication = Integer.parseInt(strAuthentication);
		
		return Authentication;
	}
	
	/**
	 * シリアル番号がASPモードかどうか判別します。
	 */
	public static String isSerialCodeASPMode()
	{
		DecLicense decLicense = getDecLicenseInDB();
		return decLicense == null ? null : decLicense.isSerialCodeASPMode();
	}
	
	
	/**
	 * AeguisPasswordEnterpriseかどうかを返します。
	 */
	public static boolean isAPE()
	{
		DecLicense decLicense = getDecLicenseInDB();
		return decLicense != null && decLicense.isAPE();
	}
	
	
	/**
	 * シリアル番号を取得します。
	 * @return　シリアル番号を返します
	 */
	public static String getSerialCode()
	{
		DecLicense decLicense = getDecLicenseInDB();
		return decLicense == null ? null : getSerialCode(decLicense.getSerialPlain());
	}
	
	/**
	 * シリアル番号を取得します。
	 * @param decLicense　復号化済みのライセンス情報。ただし、開始済み、および強制デコードしたものは不可
	 * @return　シリアル番号
	 */
	public static String getSerialCode(DecLicense decLicense)
	{
		return getSerialCode(decLicense.getSerialPlain());
	}
	
	private static String getSerialCode(String strSerial)
	{
		String Serial = null;
		// Null or empty serial text yields null; otherwise it is returned as is.
		if(strSerial == null || strSerial.equals("")) return Serial;
		Serial = strSerial;
		
		return Serial;
	}
}
