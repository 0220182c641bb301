/*
 * Validates a license made of serial, authentication and activation codes, and keeps the decoded
 * parts for later checks. The three-code constructor decodes the codes. It then joins them in
 * activation, authentication, serial order and appends two hash stages to form the code stored in
 * the database. The other constructor takes that stored code, recomputes the hashes over its first
 * 78 characters and, if they match, splits and decodes it the same way. Decoding decrypts each
 * code and XORs the authentication and activation results with the previous code's cipher bytes.
 * It stores plain serial, authentication and expiry values that chkLicenseEnable, chkLicenseMode
 * and isAPE read.
 */
package jp.co.caldabex.nanako.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Category;

/**
 * ライセンス管理クラス
 * ライセンス文字列解析、および、解析後ライセンス文字列チェック機能を有する
 */
public class DecLicense extends License {

	public static final String ASP_MODE_ON = "ON";
	public static final String ASP_MODE_OFF = "OFF";
	public static final String ASP_CHANGE_CHARA = "R";

	private String SerialPlain = null;			//SerialCodeのPlain
	private String AuthenticationPlain = null;	//Authentication-CodeのPlain
	private String ActivationPlain = null;		//ActivationCodeのPlain
	private String LicenseCodeInDB = null;		//DBに保存しているライセンスコード (Activation+Authentication+Serial+ハッシュ)

	static {
		// log and init() belong to License; they are set up once at class load, before any
		// constructor calls decode.
		log = Category.getInstance(DecLicense.class);
		init();
	}

	/**
	 * コンストラクタ
	 * ライセンスが正しいかをチェック
	 */
	public DecLicense(String strSerialCode, String strAuthCode, String strActivCode) throws CommonException {
		try {
			// 入力データクレンジング
			decode(getCode26(strSerialCode), getCode26(strAuthCode), getCode26(strActivCode));

			//    DBに保存するライセンスコードを作成
			String License1 = getCode26(strActivCode) + getCode26(strAuthCode) + getCode26(strSerialCode);
			// Two hash stages: getHash(0) over the joined codes, then getHash(1) over that text
			// plus the first hash; a null from either stage leaves License3 null.
			String tempStr = getHash(0, License1);
			String License2 = tempStr==null ? null : (License1 + tempStr);
			tempStr = License2==null ? null : getHash(1, License2);
			String License3 = tempStr==null ? null : (License2 + tempStr);

			if (License3 == null) {
				log.fatal("LICENSE HASH ERROR");
				// A bare Exception is thrown so that the catch below reports it like every other
				// failure.
				throw new Exception();
			}

			//    DBに保存するライセンスコード save
			LicenseCodeInDB = License3;
		} catch (Exception e) {

			e.printStackTrace();
			// Any failure, whether from decode, hashing or a missing hash, is printed and surfaced
			// as CommonException LIC001, so callers see one error code.
			throw new CommonException("LIC001");
		}
	}

	/**
	 * コンストラクタ
	 * ライセンスが正しいかをチェック
	 */
	public DecLicense(String strDBLicenseCode) throws CommonException {
		try {
			// ライセンスコード解析
			decode(strDBLicenseCode);

		    //    DBに保存するライセンスコード save
			LicenseCodeInDB = strDBLicenseCode;
		} catch (Exception e) {

			e.printStackTrace();
			throw new CommonException("LIC001");
		}
	}



	/**
	 * ライセンスの解析パッケージング
	 */
	private void decode(String License) throws Exception {
		if (DevelopmentDebugFlag.DEBUG) {
			log.debug("LicenseDB=" + License);
		}
		boolean error = false;
		boolean exception = false;

		// The stored code must be longer than the 78 characters of the three 26-character codes,
		// because the hash suffix follows them; 78 or fewer is rejected before hashing.
		if (License.length() <= 78) {
			//[ LICENSE destroyed!!! ]
			log.fatal("LICENSE destroyed!!!");
			throw new Exception();
		}

		// The hashes are rebuilt from the first 78 characters exactly as the three-code
		// constructor built them, and the whole stored string must match, so any edited character
		// fails here.
		String License1 = License.substring(0, 78);
		String tempStr = getHash(0, License1);
		String License2 = tempStr==null ? null : (License1 + tempStr);
		tempStr = License2==null ? null : getHash(1, License2);
		String License3 = tempStr==null ? null : (License2 + tempStr);

		if (License3 != null && License3.equals(License)) {
			// OK
		} else {
			log.fatal("LICENSE HASH ERROR");
			throw new Exception();
		}

		//LICENSE配置	--	ActivCode	AuthCode	SerialCode
		//				   26		26		   26

		String ActivCodeR = License.substring(0, 26);
		String AuthCodeR = License.substring(26, 52);
		String SerialCodeR = License.substring(52, 78);

		decode(SerialCodeR, AuthCodeR, ActivCodeR);
	}

	/**
	 * ライセンスの解析バリデーション
	 */
	private void decode(String strSerialCode, String strAuthCode, String strActivCode) throws Exception {
		if (DevelopmentDebugFlag.DEBUG) {
			log.debug("strSerialCode : "+strSerialCode);
			log.debug("strAuthCode : "+strAuthCode);
			log.debug("strActivCode : "+strActivCode);
		}

		/** ==============================
		 *　		  Serial解析			*
		 * ============================== */
		// BASE32文字列のシリアルコードをバイナリに変換
		byte[] bytSerialCipher = Conversion.MyBase32StringToByteArray(strSerialCode);

		// 復号
		byte[] plainTextBA = DeCipher.doFinal(bytSerialCipher);

		/**
		 * convert to string
		 */
		StringBuffer sb  = new StringBuffer();
		// Each decrypted byte becomes one char by a plain cast, with no charset decoding.
		for (int i=0; i< plainTextBA.length; i++) {
			sb.append((char)plainTextBA[i]);
		}
		String strSerialCodePlain = sb.toString();

		// シリアルコードチェック
		if (checkSerialCode(strSerialCodePlain) == true) {
			// A true result from checkSerialCode is handled as a failed check.
			log.error("SerialCode decrypt error.");
			throw new Exception();
		}

		//シリアル番号のSerialPlain
		String strLicenseId = strSerialCodePlain.substring(1, 7);
		// Characters 1 to 6 of the decrypted serial text are kept; isAPE later tests the last of
		// them.
		SerialPlain = strLicenseId;

		/** ==============================
		 * 	 	 Auth-Code解析			*
		 * ============================== */
		// BASE32文字列の認証コードをバイナリに変換
		byte[] bytAuthCipher = Conversion.MyBase32StringToByteArray(strAuthCode);

		// 復号
		byte[] plainTextBA1 = DeCipher.doFinal(bytAuthCipher);

		/**
		 * exclusive-OR
		 */
		plainTextBA1 = eXclusiveOR(plainTextBA1, bytSerialCipher);

		/**
		 * convert to string
		 */
		sb = new StringBuffer();
		// Before this conversion the decrypted authentication bytes were XORed with the serial
		// cipher bytes, so the plain text depends on the serial code as well.
		for (int i=0; i< plainTextBA1.length; i++) {
			sb.append((char)plainTextBA1[i]);
		}
		String strAuthCodePlain = sb.toString();

		// 認証コードチェック
		if (checkAuthCode(strAuthCodePlain) == true) {
			log.error("AuthCode decrypt error.");
			throw new Exception();
		}

		//ライセンス番号のAuthenticationPlain
		String strAuthPlain = strAuthCodePlain.substring(1, 7);
		// Characters 1 to 6 of the plain authentication text are kept, as for the serial.
		AuthenticationPlain = strAuthPlain;

		/** ==============================
		 * 	 		Activation解析			*
		 * ============================== */
		/**
		 * BASE32 decode
		 *  convert to byte[]
		 */
		byte[] bytAvticCipher = Conversion.MyBase32StringToByteArray(strActivCode);

		// 復号
		byte[] plainTextBA2 = DeCipher.doFinal(bytAvticCipher);

		/**
		 * exclusive-OR
		 */
		plainTextBA2 = eXclusiveOR(plainTextBA2, bytAuthCipher);

		/**
		 * convert to string
		 */
		sb  = new StringBuffer();
		// The activation bytes were likewise XORed with the authentication cipher bytes, chaining
		// the third code to the second.
		for (int i=0; i< plainTextBA2.length; i++) {
			sb.append( (char)plainTextBA2[i] );
		}
		String strActivCodePlain = sb.toString();

		// アクティベーションコードチェック
		if (checkActivCode(strActivCodePlain) == true) {
			log.error("ActivationCode decrypt error.");
			throw new Exception();
		}

		//ライセンス有効期限のActivationPlain (YYYYMMDD)
		String strActivPlain = strActivCodePlain.substring(0, 8);
		// The first eight characters are kept as the expiry in YYYYMMDD form, which
		// chkLicenseEnable reads by fixed positions.
		ActivationPlain = strActivPlain;

		// Unlike the input logging above, these lines are not guarded by
		// DevelopmentDebugFlag.DEBUG; whether they appear depends only on the logger's level.
		log.debug("-------------------------------------------");
		log.debug("strLicenseId : "+strLicenseId);
		log.debug("strSerialCodePlain : "+strSerialCodePlain);
		log.debug("-------------------------------------------");
		log.debug("strAuthPlain : "+strAuthPlain);
		log.debug("strAuthCodePlain : "+strAuthCodePlain);
		log.debug("-------------------------------------------");
		log.debug("strActivPlain : "+strActivPlain);
		log.debug("strActivCodePlain : "+strActivCodePlain);
		log.debug("-------------------------------------------");

	}

	/**
	 * ライセンス有効期限が問題ないかをチェックする
	 * @return boolean 有効ならTrue
	 */
	public boolean chkLicenseEnable() {
		try {
			//今の日付を取得する
			DateFormat myformat = new SimpleDateFormat ("yyyy/MM/dd");
			// Formatting and re-parsing today's date drops the time of day, giving midnight so it
			// compares evenly with the midnight expiry date built below.
			Date today = myformat.parse(myformat.format(new Date()));

			//ライセンス日付を設定する
			Calendar c = Calendar.getInstance();
			c.clear();
			// With a non-lenient calendar an impossible date such as month 13 throws
			// IllegalArgumentException at getTime, and the method returns false.
			c.setLenient(false);
			c.set(Calendar.YEAR, Integer.parseInt(ActivationPlain.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(ActivationPlain.substring(4, 6)) -1);
			c.set(Calendar.DATE, Integer.parseInt(ActivationPlain.substring(6, 8)));

			// On the expiry day itself today is not after it, so that day still counts as valid;
			// only later days return false. A null ActivationPlain ends in the catch and also
			// returns false.
			if (today.after(c.getTime()) == false) {
				return true;
			} else {
				return false;
			}
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 指定モードがライセンスのASP化モードと一致するかどうか知らせる
	 */
	public boolean chkLicenseMode(String strMode) {
		// strMode is compared with ON or OFF from isSerialCodeASPMode; a null strMode throws
		// NullPointerException.
		if (strMode.equals(isSerialCodeASPMode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ASP化モードを確認する
	 * ASP化対応時は"R"で終わる
	 * @return ASP化対応時は"ON"、それ以外は"OFF"
	 */
	public String isSerialCodeASPMode() {
		if (isAPE() == true ) {
			return ASP_MODE_ON;
		} else {
			return ASP_MODE_OFF;
		}
	}

	/**
	 * ASP化モードを確認する
	 * ASP化対応時は"R"で終わる
	 * @return ASP化対応時はtrue
	 */
	public boolean isAPE() {
		// True only when decoding has set SerialPlain and its last character is R.
		if (SerialPlain != null && SerialPlain.endsWith(ASP_CHANGE_CHARA)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * return ライセンス有効期限(Plain)
	 * @return String ActivationPlain
	 */
	public String getActivationPlain() {
		return ActivationPlain;
	}
	/**
	 * return 認証コード(Plain)
	 * @return String AuthenticationPlain
	 */
	public String getAuthenticationPlain() {
		return AuthenticationPlain;
	}
	/**
	 * return シリアルコード(Plain)
	 * @return String SerialPlain
	 */
	public String getSerialPlain() {
		return SerialPlain;
	}

	/**
	 * return DBに保存しているライセンスコード
	 * @return String LicenseCodeInDB
	 */
	public String getLicenseCodeInDB() {
		return LicenseCodeInDB;
	}
}
