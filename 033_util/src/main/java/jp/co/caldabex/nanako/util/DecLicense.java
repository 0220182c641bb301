/*
 * Decodes and checks a license, either from three entered codes (serial, authentication,
 * activation) or from the combined string stored in the database. Both constructors end in the
 * three-argument decode. It Base32-decodes each code and decrypts it with the shared static
 * DeCipher built by CipherKeyLicense.init. The codes are chained: the authentication plaintext is
 * XORed with the serial ciphertext, and the activation plaintext with the authentication
 * ciphertext. The stored form is activation+authentication+serial, then an MD5 hash, then a SHA-1
 * hash over everything before it.
 */
package jp.co.caldabex.nanako.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.caldabex.nanako.server.Conversion;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Category;

/**
 * <p>受け取ったシリアルコード、認証コード、アクティベーションコードを復号します。</p>
 *
 */
public class DecLicense extends License {

	public static final String ASP_MODE_ON = "ON";
	public static final String ASP_MODE_OFF = "OFF";
	public static final String ASP_CHANGE_CHARA = "R";

	/**
	 * Six characters from positions 1 to 6 of the serial plaintext. A constructed object always
	 * has all four fields set, because decode either sets the three plain fields or throws.
	 */
	private String SerialPlain = null;
	private String AuthenticationPlain = null;
	private String ActivationPlain = null;
	private String LicenseCodeInDB = null;

	static {
		// Assigning the inherited static field switches logging for CipherKeyLicense and License
		// too, since they share it. init() runs again here, after CipherKeyLicense's own static
		// block, reloading the properties and rebuilding both ciphers.
		log = Category.getInstance(DecLicense.class);
		init();
	}

	/**
	 * コンストラクタ
	 * 受け取ったシリアルコード、認証コード、アクティベーションコードを
	 * 復号し、ライセンスコードとして受け入れられるかチェックします。
	 * ライセンスコードとして受け入れられればライセンス情報を有します。
	 * 
	 * @param	strSerialCode					シリアルコード
	 * @param	strAuthCode						認証コード
	 * @param	strActivCode					アクティベーションコード
	 * @exception	CommonException			ライセンスコードとして不正な場合。
	 */
	public DecLicense(String strSerialCode, String strAuthCode, String strActivCode) throws CommonException {

		// Every failure reaches the caller only as CommonException LIC001. This covers a null
		// code, a decoding or padding error from the decrypter, a null DeCipher and a failed
		// format check.
		try {
			//
			// ライセンスを復号する
			//
			decode(
				getCode26(strSerialCode),
				getCode26(strAuthCode),
				getCode26(strActivCode)
			);

			//
			// シリアルコード、認証コード、アクティベーションコードを
			// 供給時の形に連結
			//
			String License1 = getCode26(strActivCode)+getCode26(strAuthCode)+getCode26(strSerialCode);
			// MD5 (type 0) over the 78 code characters, then SHA-1 (type 1) over the code plus the
			// MD5 text. decode(String) recomputes the chain in this same order.
			String tempStr = getHash(0, License1);
			String License2 =(tempStr == null)? null : License1+tempStr;
			tempStr = (License2 == null)? null : getHash(1, License2);
			String License3 =(tempStr == null)? null : License2+tempStr;
			if(License3 == null) {
				log.fatal("LICENSE HASH ERROR");
				throw(new Exception());
			}
			LicenseCodeInDB = License3;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw(new CommonException("LIC001"));
		}
	}

	/**
	 * コンストラクタ
	 * DBに保存されたライセンスコードを復号します。
	 * ライセンスコードとして受け入れられるかチェックします。
	 * ライセンスコードとして受け入れられればライセンス情報を有します。
	 * 
	 * @param	strDBLicenseCode			DBに保存されたライセンスコード
	 * @exception	CommonException			ライセンスコードとして不正な場合または復号失敗時。
	 */
	public DecLicense(String strDBLicenseCode) throws CommonException {

		try {
			decode(strDBLicenseCode);
			LicenseCodeInDB = strDBLicenseCode;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw(new CommonException("LIC001"));
		}
	}


	//
	// DB供給ライセンス文字列を分解します。
	//
	private void decode(String License) throws Exception {

		log.debug("LicenseDB="+License);

		boolean error = false;
		boolean exception = false;
		String tempStr = null;
		String Check26 = null;

		// The three codes take 78 characters, so at least one more character, the hash text, is
		// required.
		if(License.length() > 78) {
			Check26 = License.substring(0, 78);
		}
		else {
			log.fatal("LICENSE destroyed!!!");
			throw(new Exception());
		}

		// Recomputes the chain from the first 78 characters. Equality with the whole input proves
		// both hash suffixes and that nothing follows them.
		tempStr = getHash(0, Check26);
		String License2 =(tempStr == null)? null : Check26+tempStr;
		tempStr = (License2 == null)? null : getHash(1, License2);
		String License3 =(tempStr == null)? null : License2+tempStr;

		if(License3 != null && License3.equals(License)) {
			// Stored order is activation, authentication, serial, the reverse of decode's argument
			// order.
			String ActivCodeR = License.substring(0, 26);
			String AuthCodeR = License.substring(26, 52);
			String SerialCodeR = License.substring(52, 78);

			//
			// 供給されたライセンスを復号する
			//
			decode(SerialCodeR, AuthCodeR, ActivCodeR);
		}
		else {
			log.fatal("LICENSE HASH ERROR");
			throw(new Exception());
		}
	}

	//
	// ライセンス文字列を分解します。
	//
	private void decode(String strSerialCode, String strAuthCode, String strActivCode) throws Exception {

		log.debug("strSerialCode : " + strSerialCode);
		log.debug("strAuthCode : " + strAuthCode);
		log.debug("strActivCode : " + strActivCode);

		//////////////////////////////////////////////////////
		// シリアルコードを復号
		//----------------------------------------------------
		
		//シリアルコードをバイト配列に変換
		byte[] bytSerialCipher = Conversion.MyBase32StringToByteArray(strSerialCode);
		//復号処理
		byte[] plainTextBA = DeCipher.doFinal(bytSerialCipher);
		//シリアルコード
		StringBuffer sb=new StringBuffer();
		// Each byte becomes one char, so a 15-byte plaintext gives a 15-character string.
		for(int i=0;i<plainTextBA.length;i++) sb.append((char)plainTextBA[i]);
		String strSerialCodePlain = sb.toString();
		
		// シリアルコードの形式チェック
		if (checkSerialCode(strSerialCodePlain)) {
			log.error("SerialCode decrypt error.");
			throw(new Exception());
		}
		// シリアルコードから推測されるライセンスID
		String strLicenseId = strSerialCodePlain.substring(1,7);
		SerialPlain = strLicenseId;

		//////////////////////////////////////////////////////
		// 認証コードを復号
		//----------------------------------------------------
		
		//認証コードをバイト配列に変換
		byte[] bytAuthCipher = Conversion.MyBase32StringToByteArray(strAuthCode);
		//復号処理
		plainTextBA = DeCipher.doFinal(bytAuthCipher);
		//復号済みの値とシリアルコードの暗号文（bytSerialCipher）の排他（xor）を取って認証コードの復号を完了する
		plainTextBA = eXclusiveOR(plainTextBA,bytSerialCipher);
		//認証コード
		StringBuffer sb1=new StringBuffer();
		for(int i=0;i<plainTextBA.length;i++) sb1.append((char)plainTextBA[i]);
		String strAuthCodePlain = sb1.toString();
		
		// 認証コードの形式チェック
		if (checkAuthCode(strAuthCodePlain)) {
			log.error("AuthCode decrypt error.");
			throw(new Exception());
		}
		// 認証コードから推測されるライセンスID
		String strAuthPlain = strAuthCodePlain.substring(1,7);
		AuthenticationPlain = strAuthPlain;

		//////////////////////////////////////////////////////
		// アクティベーションコードを復号
		//----------------------------------------------------
		
		//アクティベーションコードをバイト配列に変換
		byte[] bytAvticCipher = Conversion.MyBase32StringToByteArray(strActivCode);
		//復号処理
		plainTextBA = DeCipher.doFinal(bytAvticCipher);
		//復号済みの値と認証コードの暗号文（bytAuthCipher）の排他（xor）を取ってアクティベーションコードの復号を完了する
		plainTextBA = eXclusiveOR(plainTextBA,bytAuthCipher);
		//アクティベーションコード（西暦4桁、月、日）
		StringBuffer sb2=new StringBuffer();
		for(int i=0;i<plainTextBA.length;i++) sb2.append((char)plainTextBA[i]);
		String strActivCodePlain = sb2.toString();
		
		// アクティベーションコードの形式チェック
		if (checkActivCode(strActivCodePlain)) {
			log.error("ActivationCode decrypt error.");
			throw(new Exception());
		}
		// アクティベーションコードから推測される有効期限
		String strActivPlain = strActivCodePlain.substring(0,8);
		ActivationPlain = strActivPlain;

		log.debug("-------------------------------------------");
		log.debug("strLicenseId : " + strLicenseId);
		log.debug("strSerialCodePlain : " + strSerialCodePlain);
		log.debug("-------------------------------------------");
		log.debug("strAuthPlain : " + strAuthPlain);
		log.debug("strAuthCodePlain : " + strAuthCodePlain);
		log.debug("-------------------------------------------");
		log.debug("strActivPlain : " + strActivPlain);
		log.debug("strActivCodePlain : " + strActivCodePlain);
		log.debug("-------------------------------------------");

		return;
	}

	//
	// アクティベーションコードからライセンスの有効期限チェックをする。
	//
	public boolean chkLicenseEnable() {

		try {
			DateFormat myformat = new SimpleDateFormat("yyyy/MM/dd");
			// Formatting and reparsing drops the time of day. On the expiry day itself today
			// equals the expiry time, so the license is still valid; from the next day it is
			// rejected.
			Date today = myformat.parse(myformat.format(new Date()));
			Calendar c = Calendar.getInstance();
			c.clear();
			// Non-lenient, so an impossible month or day makes getTime throw
			// IllegalArgumentException, and the method returns false instead of rolling the date
			// over.
			c.setLenient(false);
			c.set(Calendar.YEAR, Integer.parseInt(ActivationPlain.substring(0,4)));
			c.set(Calendar.MONTH, Integer.parseInt(ActivationPlain.substring(4,6))-1);
			c.set(Calendar.DATE, Integer.parseInt(ActivationPlain.substring(6,8)));
			if(!today.after(c.getTime()))
				return(true);
		}
		catch(IllegalArgumentException iae) {
			iae.printStackTrace();
			return(false);
		}
		catch(Exception e) {
			e.printStackTrace();
			return(false);
		}
		return(false);
	}

	//
	// SerialCodeのモードが指定のモードと一致するかチェック
	//
	public boolean chkLicenseMode(String strMode) {

		// strMode must not be null. A value other than ON or OFF never matches.
		if(strMode.equals(isSerialCodeASPMode()))
			return(true);

		return(false);
	}

	//
	// SerialCodeからASPモードの確認。
	//
	public String isSerialCodeASPMode() {

		String AspMode = DecLicense.ASP_MODE_OFF;

		//
		// SerialCodeの終端に'R'があればアプライアンスモード。
		//
		if(isAPE())
			AspMode = DecLicense.ASP_MODE_ON;

		return(AspMode);
	}

	//
	// SerialCodeからアプライアンスか判定
	//
	public boolean isAPE() {

		//
		// SerialCodeの終端に'R'があればアプライアンスモード。
		//
		if(SerialPlain != null && SerialPlain.endsWith(DecLicense.ASP_CHANGE_CHARA))
			return(true);

		return(false);
	}

	/**
	 * アクティベーションコード
	 * 
	 * @return	アクティベーションコードを文字列で返す
	 */
	public String getActivationPlain() {
		return ActivationPlain;
	}

	/**
	 * 認証コード
	 * 
	 * @return	認証コードを文字列で返す。
	 */
	public String getAuthenticationPlain() {
		return AuthenticationPlain;
	}

	/**
	 * シリアルコード
	 * 
	 * @return	シリアルコードを文字列で返す。
	 */
	public String getSerialPlain() {
		return SerialPlain;
	}

	/**
	 * ライセンス文字列
	 * DB保存されるライセンス文字列を返す。
	 * 
	 * @return	ライセンス文字列
	 */
	public String getLicenseCodeInDB() {
		return LicenseCodeInDB;
	}

}
