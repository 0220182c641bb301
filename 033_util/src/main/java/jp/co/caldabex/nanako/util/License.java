/*
 * Static helpers shared by license creation and decoding: building each code's plaintext form,
 * checking a decrypted plaintext against that form, XOR, hashing and editing the dashed display
 * form. Serial and authentication plaintexts are a prefixed input, then its letters reversed, its
 * digits reversed and a closing letter. Activation plaintext is yyyyMMdd, a three-digit day of
 * year and the year again. Each check rebuilds that structure from part of the candidate and
 * returns true when it does not match.
 */
package jp.co.caldabex.nanako.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import jp.co.caldabex.nanako.server.Conversion;

/**
 * ライセンス作成と復号の共通する性質を持つクラス。
 *
 */
public abstract class License extends CipherKeyLicense {

	//
	// 26字略材コードの正規表現
	//
	protected static final String LICENSE_MATCHES =".....-.....-.....-.....-.....-.";

	public License() {
	}

	/**
	 * 排他的OR
	 * 
	 * @param	bytStr1	計算対象文字列１の配列
	 * @param	bytStr2	計算対象文字列２の配列
	 * @return	排他的ORの結果の配列
	 */
	protected static byte[] eXclusiveOR(byte[] bytStr1, byte[] bytStr2) {

		//アドレス参照における領域外アクセスを回避
		int iLengthMin = (bytStr1.length >= bytStr2.length) ? bytStr2.length : bytStr1.length;
		// The result has the shorter input's length. For example, 16 and 24 bytes give 16.
		byte[] bytConv = new byte[iLengthMin];
		
		for (int i=0; i<iLengthMin; i++) {
			bytConv[i] = (byte)(bytStr1[i] ^ bytStr2[i]);//バイト配列とバイト配列の排他
		}
		
		return bytConv;
	}

	/**
	 * 排他的OR
	 * 
	 * @param	str1	計算対象文字列１
	 * @param	str2	計算対象文字列２
	 * @return	排他的ORの結果の文字列
	 */
	protected static String eXclusiveOR(String str1, String str2) {
		return new String(eXclusiveOR(str1.getBytes(), str2.getBytes()));
	}

	//
	// アクティベーションコードの処理
	//
	// yyyy/MM/dd形式の日付から、年月日・年間通算日(3桁)・年を連結した文字列を作成する
	//
	protected static String getActivCodePlain(String ActivCodePlainIn) {

		String yyyyStr = "";
		String yyyStr = "";
		String MMStr = "";
		String ddStr = "";
		String tempStr = "";

		int yyyy = 0;
		int MM = 0;
		int dd = 0;
		int i = 0;

		try {
			// Without a slash, tempStr stays empty and the fields stay 0. Parse failures are
			// caught, and those zeros make the method return null.
			if((i = ActivCodePlainIn.indexOf('/')) != -1) {
				yyyyStr = ActivCodePlainIn.substring(0, i);
				yyyy = Integer.parseInt(yyyyStr);
				yyyStr = ActivCodePlainIn.substring(1, i);
				tempStr = ActivCodePlainIn.substring(i+1);
			}
			if((i = tempStr.indexOf('/')) != -1) {
				MMStr = tempStr.substring(0,i);
				MM = Integer.parseInt(MMStr);
				ddStr = tempStr.substring(i+1);
				dd = Integer.parseInt(ddStr);
			}
		}
		catch(Exception e) {
			System.out.println("Exception!!!: "+e.getMessage());
		}

		if(yyyy != 0 && MM != 0 && dd != 0) {

			char m=' ';
			char D=' ';
			char n1=0,n2=0,n3=0;

			if(MM < 10) {
				m = (char)(MM + 0x30);
			} else {
				m = (char)(MM + 0x37);
			}
			if(dd < 10) {
				D = (char)(dd  + 0x30);
			} else {
				D = (char)(dd  + 0x37);
			}

			//年間通算日処理
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, yyyy);
			c.set(Calendar.MONTH, MM - 1);
			c.set(Calendar.DAY_OF_MONTH, dd);
			int n = c.get(Calendar.DAY_OF_YEAR);
	
			//年間通算日を3桁整数の文字列に変換
			int nm = n % 100;
	
			// Splits the day of year into three digits. For day 41, n1 is '0', n2 is '4' and n3 is
			// '1'.
			n1 = (char) ((n / 100) + 0x30);
			n2 = (char) ((nm / 10) + 0x30);
			n3 = (char) ((n % 10) + 0x30);
			// Month and day are used exactly as typed. Only two-digit values give the 15-character
			// form that checkActivCode accepts.
			return(yyyyStr + MMStr + ddStr + n1 + n2 + n3 + yyyyStr);
		}
		return(null);
	}

	//
	// 認証コードの処理
	//
	// 先頭に'A'、末尾に'U'を付けた認証コードの平文を作成する
	//
	protected static String getAuthCodePlain(String AuthCodePlainIn) {
		return (getEachCodePlain("A"+AuthCodePlainIn, "U"));
	}

	//
	// シリアルコードの処理
	//
	// 先頭に'S'、末尾に'N'を付けたシリアルコードの平文を作成する
	//
	protected static String getSerialCodePlain(String SerialCodePlainIn) {
		return (getEachCodePlain("S"+SerialCodePlainIn, "N"));
	}

	//
	// アクティベーションコード以外共通の処理
	//
	protected static String getEachCodePlain(String EachCodePlainIn, String ID) {

		int n;
		char c;
		String Nstr ="";
		String Astr ="";

		n = EachCodePlainIn.length();

		// 
		// 数字と文字に分離
		// 
		for(int i = 0; i < n; i++) {
			c = EachCodePlainIn.charAt(i);
			if((c >= '0') && (c <= '9')) {
				Nstr = Nstr+c;
			}
			else {
				Astr = Astr+c;
			}
		}

		// 
		// 入力の後に文字部分、数字部分をそれぞれ逆順で連結する
		// 
		String EachCodePlain = "";

		EachCodePlain = EachCodePlainIn;

		n = Astr.length()-1;
		for(int i = n; i >= 0; i--)
			EachCodePlain = EachCodePlain+Astr.charAt(i);

		n = Nstr.length()-1;
		for(int i = n; i >= 0; i--)
			EachCodePlain = EachCodePlain+Nstr.charAt(i);

		return(EachCodePlain+ID);
	}

	//
	// シリアルコードの形式チェック
	//
	protected static boolean checkSerialCode(String SerialCode) {

		boolean errorflag = true;
		int n;

		//
		// パラメータがnullか、最初に判定
		//
		if(SerialCode == null)
			return(errorflag);

		// 
		// (1)文字の数確認
		// 
		n = SerialCode.length();
		// The length getSerialCodePlain gives for six characters: 'S' plus six is 7, doubled plus
		// 'N' is 15.
		if(n != 15)
			return(errorflag);

		// 
		// (2) 先頭がSで終了がNか判定
		// 
		if((SerialCode.charAt(0) == 'S') && (SerialCode.charAt(n-1) == 'N')) {
			// n/2 is 7, which is the prefix letter plus the six characters; regenerating from them
			// must reproduce the whole plaintext.
			String s1 = SerialCode.substring(0, n/2);
			// 前半部分から再生成して一致を確認
			// 
			String ss = getEachCodePlain(s1, "N");
			if(ss.equals(SerialCode)) {
				errorflag = false;
			}
		}

		return(errorflag);
	}

	//
	// 認証コードの形式チェック
	//
	protected static boolean checkAuthCode(String AuthCode) {

		boolean errorflag = true;
		int n;

		//
		// パラメータがnullか、最初に判定
		//
		if(AuthCode == null)
			return(errorflag);

		// 
		// (1)文字の数確認
		// 
		n = AuthCode.length();
		if(n != 15)
			return(errorflag);

		// 
		// (2) 先頭がAで終了がUか判定
		// 
		if((AuthCode.charAt(0) == 'A') && (AuthCode.charAt(n-1) == 'U')) {
			// Same 15-character structure as the serial code, with 'A' and 'U'.
			String s1 = AuthCode.substring(0, n/2);
			// 前半部分から再生成して一致を確認
			// 
			String ss = getEachCodePlain(s1, "U");
			if(ss.equals(AuthCode)) {
				errorflag = false;
			}
		}

		return(errorflag);
	}

	//
	// 有効期限の型（数字yyyyMMdd）なのか確認（アクティベーションコード）
	//
	protected static boolean checkActivCode(String ActivCode) {

		log.debug("ActivCode: "+ActivCode);

		boolean errorflag = true;
		int n;

		//
		// パラメータがnullか、最初に判定
		//
		if(ActivCode == null)
			return(errorflag);

		// 
		// (1)文字の数確認
		// 
		n = ActivCode.length();
		// The 15 characters are yyyyMMdd (8), day of year (3) and yyyy (4). The next test requires
		// the same year at both ends.
		if(n != 15)
			return(errorflag);

		// 
		// (2)アクティベーションコードの先頭4文字と最後の4文字のチェック
		// 
		if(!ActivCode.substring(0,4).equals(ActivCode.substring(11,15)))
			return(errorflag);

		// 
		// (3)日付データ確認
		// 
		try{
			//日付チェック機能に対して１つずつパラメータを設定する
			Calendar c = Calendar.getInstance();
			// The calendar is lenient, so out-of-range values roll over instead of throwing. Only
			// the day of year is read from it.
			c.set(Calendar.YEAR,Integer.parseInt(ActivCode.substring(0,4)));
			c.set(Calendar.MONTH,Integer.parseInt(ActivCode.substring(4,6))-1);
			c.set(Calendar.DATE,Integer.parseInt(ActivCode.substring(6,8)));
			
			//アクティベーションコードから年間通算日(WEEK_OF_YEARで取得できる周の概念とかなり異なるので注意)を取得
			n = Integer.parseInt(ActivCode.substring(8,11));
			// Characters 8 to 10 must equal the day of year computed from the date. Non-numeric
			// text throws and counts as an error.
			int m = c.get(Calendar.DAY_OF_YEAR);
			errorflag= (n!= m)? true: false;

		} catch (Exception e) {
			log.error( "Exception!!!: " + e.getMessage() );
			errorflag= true;
		}

		return(errorflag);
	}

	//
	// SHA-1/MD5 ハッシュを取得し、ba64で変換します。
	//
	protected static String getHash(int t, String s) {

		String B64string = "";
		String digesttype = "";

		// Even t selects MD5, odd t SHA-1.
		digesttype = ((t%2)==0) ? "MD5" : "SHA-1";

		try {
			MessageDigest md = MessageDigest.getInstance(digesttype);
			byte[] digest = md.digest(s.getBytes());
			B64string = Conversion.byteArrayToBase64String(digest);
		}
		catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			log.error(digesttype+" not supported. errmsg=\""+e.getMessage()+"\"");
			return(null);
		}
		catch(Exception e) {
			log.error("Exception="+e.getMessage());
			return(null);
		}

		// Every '=' and newline is removed, not only trailing ones. null means the digest or
		// encoding failed.
		String ss = omitPad((char)'=', B64string);
		return(omitPad((char)'\n', ss));
	}

	//
	// base64文字列の'='または改行以降を切り捨てる
	//
	protected static String rearrange(String cipherTextStr) {

		int i;
		// Unlike omitPad, this cuts at the first '=' and then at the first newline, dropping what
		// follows.
		if((i = cipherTextStr.indexOf('=')) != -1) {
			cipherTextStr = cipherTextStr.substring(0, i);
		}
		if((i = cipherTextStr.indexOf('\n')) != -1) {
			cipherTextStr = cipherTextStr.substring(0, i);
		}
		return(cipherTextStr);
	}

	//
	// 暗号コードを5文字ごとに区切る
	//
	protected static String editCipherCode(String CipherCode) {

		String s = "";
		int n = CipherCode.length();
		for(int i = 0; i < n; i++) {
			s = s+CipherCode.charAt(i);
			// A dash follows every fifth character except the last, so 26 characters become 31,
			// the form getCode26 strips.
			if((i+1 != n) && ((i+1) % 5) == 0) {
				s = s+"-";
			}
		}
		return(s);
	}

	//
	// 暗号コードを短縮(編集しなおす)
	//
	protected static String getCode26(String strCode) {
		String strRetCode = strCode;

		// 正規表現チェック
		// -----+-----1-----+-----2-----+-----3-----+-----4-----+-----5-----+-----6
		//.....-.....-.....-.....-.....-.(正規表現)
		if(strCode.matches(LICENSE_MATCHES)) {
			// omitPad removes every dash. Other input, such as a plain 26-character code, is
			// returned unchanged, and null throws NullPointerException.
			strRetCode = omitPad( (char)'-', strRetCode);
		}

		return(strRetCode);
	}

	protected static String omitPad(char x, String s) {
		String ss = "";
		char c;
		for(int i = 0; i < s.length(); i++) {
			if((c = s.charAt(i)) != (char)x) {
				ss = ss+c;
			}
		}
		return(ss);
	}

}
