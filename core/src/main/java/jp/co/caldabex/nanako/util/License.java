package jp.co.caldabex.nanako.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * ライセンスコード処理の共通メソッド。
 */
public abstract class License extends CipherKeyLicense {
	/**
	 * The pattern is 31 characters: five groups of five separated by hyphens, then one more
	 * character. This is the hyphenated form of a 26-character code from editCipherCode.
	 */
	protected static final String LICENSE_MATCHES = ".....-.....-.....-.....-.....-.";

	/**
	 * 2つのByte列の排他的論理和を返す。
	 * @param bytStr1
	 * @param bytStr2
	 * @return 短い方の長さに揃えた排他的論理和
	 */
	protected static byte[] eXclusiveOR(byte bytStr1[], byte bytStr2[]) {
		// The result has the shorter length, so inputs of 5 and 3 bytes give 3 bytes. The tail of
		// the longer array is ignored.
		int iLengthMin;// 2つのByte列のうち長い方は捨てる。
		if(bytStr1.length>=bytStr2.length){
			iLengthMin = bytStr2.length;
		}else{
			iLengthMin = bytStr1.length;
		}
		byte bytConv[] = new byte[iLengthMin];
		for (int i = 0; i < iLengthMin; i++) {
			bytConv[i] = (byte) (bytStr1[i] ^ bytStr2[i]);
		}
		return bytConv;
	}
	
	/**
	 * 2つの文字列のバイト列の排他的論理和を文字列として返す。
	 * @param str1
	 * @param str2
	 * @return 排他的論理和の文字列
	 */
	protected static String eXclusiveOR(String str1, String str2){
		// getBytes and new String both use the platform default charset.
		return new String(eXclusiveOR(str1.getBytes(), str2.getBytes()));
	}
	
	/**
	 * 平文の有効期限（yyyy/MM/dd）から、
	 * 年＋月＋日＋通日（3桁）＋年 の平文キーコード文字列を作成する。
	 * @param ActivCodePlainIn
	 *            平文の有効期限
	 * @return 平文キーコード文字列。日付として解釈できなければnull
	 */
	protected static String getActivCodePlain(String ActivCodePlainIn){
		String yyyyStr="", yyyStr="", MMStr="", ddStr="", tempStr="";
		int yyyy=0, MM=0, dd=0, i=0;
		int n1, n2, n3;
		char m, D, n1u, n2u, n3u;
				
		// 日付を年と月と日で分ける
		try {
			// Without a '/', the fields stay 0 and the method returns null. A non-numeric part is
			// only printed, which also leaves its field at 0.
			if ((i=ActivCodePlainIn.indexOf('/')) != -1) {
				yyyyStr = ActivCodePlainIn.substring(0, i); //年
				yyyy = Integer.parseInt(yyyyStr);
				yyyStr = ActivCodePlainIn.substring(1, i); //年の先頭1桁を除いたもの
				tempStr = ActivCodePlainIn.substring(i+1);
			}
			if ((i=tempStr.indexOf('/')) != -1) {
				MMStr = tempStr.substring(0, i); //月
				MM = Integer.parseInt(MMStr);
				ddStr = tempStr.substring(i+1); //日
				dd = Integer.parseInt(ddStr);
			}
		} catch (Exception e) {
			System.out.println("Exception!!!: "+e.getMessage());
		}
		
		if (yyyy == 0 || MM == 0 || dd == 0 ){
			return null;
		}
		
		// 月を1文字で表す（10以上は英字）
		if( MM <  10)
			 m = (char)(MM+48);
		else m = (char)(MM+55);
		// 日を1文字で表す（10以上は英字）
		if( dd <  10)
			 D = (char)(dd+48);
		else D = (char)(dd+55);
		
		// カレンダ日付から通日をとる。
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, yyyy);
		c.set(Calendar.MONTH, (MM-1));
		c.set(Calendar.DATE, dd);
		
		// The day of year (1 to 366) is split into three digits, so 65 gives '0','6','5'.
		int n =  c.get(c.DAY_OF_YEAR);

		int nm = n % 100;
		n1 = (n / 100);
		n2 = (nm / 10);
		n3 = (n % 10);

		// ぜんぶを文字に戻す。
		n1u = (char)(n1+48);
		n2u = (char)(n2+48);
		n3u = (char)(n3+48);

		 // For "2024/03/05" the output is "202403050652024", the 15 characters checkActivCode
		 // expects. A single-digit month or day such as "2024/3/5" gives 13 characters and fails
		 // that check.
		 return yyyyStr+MMStr+ddStr+n1u+n2u+n3u+yyyyStr;
	}
		
	/**
	 * 代理店番号の頭に"A"を付加し、文字列として返却するメソッド。
	 * @param AuthCodePlainIn
	 *            平文の代理店番号
	 * @return
	 *          文字列としての代理店番号
	 */	   
	protected static String getAuthCodePlain(String AuthCodePlainIn){
		// The "A" prefix and "U" suffix are what checkAuthCode tests for.
		return getEachCodePlain("A"+AuthCodePlainIn,"U");
	}
	
	/**
	 * シリアルナンバーの頭に"S"を付加し、文字列として返却するメソッド。
	 * @param SerialCodePlainIn
	 *            シリアルナンバー
	 * @return
	 *          文字列としてのシリアルナンバー
	 */	   
	protected static String getSerialCodePlain(String SerialCodePlainIn){
		// The "S" prefix and "N" suffix are what checkSerialCode tests for.
		return getEachCodePlain("S"+SerialCodePlainIn,"N");
	}
		
	/**
	 * Serial NumberやAuthorization Numberを平文として受け取り、
	 * その後ろに数字以外の文字の逆読み、数字の逆読み、IDを順に付加して返却するメソッド。
	 * 
	 * @param EachCodePlainIn   		平文のSerial NumberやAuthorization Numberなど。
	 * @param ID						末尾に付加する文字列
	 * @return EachCodePlain - 			編集後の文字列
	 */	   
	protected static String getEachCodePlain(String EachCodePlainIn,String ID){
		String Nstr = "";
		String Astr = "";
		
		// Only ASCII '0' to '9' count as digits. Everything else, letters included, goes to the
		// other list.
		int n = EachCodePlainIn.length();
		for(int i=0;i<n;i++){
			char c = EachCodePlainIn.charAt(i);
			// 数字なら数字列に追加、それ以外はアルファベット列に追加。
			if(c>=0x30 && c<=0x39){
				Nstr += c;
			}else {
				Astr += c;
			}
		}
		// 文字を後ろ逆読みで付加
		String EachCodePlain = "";
		// ソースそのまま。
		EachCodePlain = EachCodePlainIn;
		// アルファベット付加逆読み。
		n = Astr.length() - 1;
		for( int i=n;i>=0;i--){
			EachCodePlain += Astr.charAt(i);
		}
		// 数字付加逆読み。
 		n = Nstr.length() - 1;
		for( int i=n;i>=0;i--){
			EachCodePlain += Nstr.charAt(i);
		}
		
		// For example, "S123456" with "N" gives "S123456" + "S" + "654321" + "N" =
		// "S123456S654321N". The added part is as long as the input, so 7 input characters yield
		// 15.
		return EachCodePlain + ID;
	}
	
	/**
	 * Serial Numberの妥当性を確認するメソッド。
	 * [フォーマット]
	 * (1)15文字であること。
	 * (2)先頭が'S'であること。
	 * (3)末尾が'N'であること。
	 * (4)前半からgetEachCodePlainで作成した文字列と等しいこと。
	 *
	 * 上記の場合に妥当と認められる。
	 * 
	 * @param SerialCode
	 *            確認するSerial Number
	 * @return errorflag:各検査に引っかかると妥当でないSerial Number(errorflag == true)となる。
	 */
	protected static boolean checkSerialCode(String SerialCode){
		// errorflag == true なら間違い。
		boolean errorflag = true;
		
		if( SerialCode == null )
			return errorflag;
		
		int n = SerialCode.length();
		if( n != 15)
			return errorflag;
		
		// 先頭と末尾の文字で判別。
		if( SerialCode.charAt(0)==(char)'S' && SerialCode.charAt(n-1)==(char)'N'){
			// With n = 15, the first 7 characters are rebuilt and must reproduce the whole code,
			// e.g. "S123456S654321N".
			String s1 = SerialCode.substring(0, n / 2 );
			// 前半から作り直して同一性検査。
			errorflag = !(getEachCodePlain(s1,"N").equals(SerialCode));
		}else{
			return errorflag;
		}
		
		return errorflag;		
	}
	
	/**
	 * Authorization Numberの妥当性を確認するメソッド。
	 * [フォーマット]
	 * (1)15文字であること。
	 * (2)先頭が'A'であること。
	 * (3)末尾が'U'であること。
	 * (4)前半からgetEachCodePlainで作成した文字列と等しいこと。
	 *
	 * 上記の場合に妥当と認められる。
	 * 
	 * @param AuthCode
	 *            確認するAuthorization Number
	 * @return errorflag:各検査に引っかかると妥当でないAuthorization Number(errorflag == true)となる。
	 */
	protected static boolean checkAuthCode(String AuthCode){
		// errorflag == true なら間違い。
		boolean errorflag = true;
		
		if( AuthCode == null ){
			return errorflag;
		}
		
		int n = AuthCode.length();
		if( n != 15){
			return errorflag;
		}
			
		// 先頭と末尾の文字で判別。
		if( AuthCode.charAt(0)==(char)'A' && AuthCode.charAt(n-1)==(char)'U'){
			// The same rule applies with "A" and "U", e.g. "A123456A654321U".
			String s1 = AuthCode.substring(0, n / 2 );
			// 前半から作り直して同一性検査。
			errorflag = !(getEachCodePlain(s1,"U").equals(AuthCode));
		}else{
			return errorflag;
		}
		
		return errorflag;
	}
	
	
		
	/**
	 * 有効期限コードの妥当性を確認する。
	 * 先頭と末尾の年が等しく、日付から求めた通日が埋め込まれた通日と等しいか調べる。
	 * 
	 * @param ActivCode 有効期限コード
	 * @return errorflag  妥当でなければTRUE,妥当ならFALSE
	 */
	protected static boolean checkActivCode(String ActivCode){
		log.debug("ActivCode: "+ActivCode);
		// errorflag == true なら間違い。
		boolean errorflag = true;
		int n, m;
		// 構造 [yyyy + MM + dd + 通日(３桁) + yyyy]

		if( ActivCode == null )
			return errorflag;

		n = ActivCode.length();
		
		if( n != 15)
			return errorflag;
		// The year appears at both ends, in characters 0 to 3 and 11 to 14.
		if( !(ActivCode.substring(0, 4).equals(ActivCode.substring(11, 15))) ){
			return errorflag;
		}

		// Calendar is lenient, so an out-of-range month or day rolls over instead of failing, and
		// the embedded day of year must match the rolled date. Non-digits throw
		// NumberFormatException and give an error.
		try {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, Integer.parseInt(ActivCode.substring(0, 4)));
			c.set(Calendar.MONTH, (Integer.parseInt(ActivCode.substring(4, 6)))-1);
			c.set(Calendar.DATE, Integer.parseInt(ActivCode.substring(6, 8)));
			n = Integer.parseInt(ActivCode.substring(8,11));
			m =  c.get(c.DAY_OF_YEAR);
			// 非一致ならエラーフラグの状態をtrueにして返却。
			errorflag = !(n == m);

		} catch (Exception e) {
		log.error("Exception!!!: "+e.getMessage());
		errorflag = true;
		}

		return errorflag;
	}
			
	/**
	 * 文字列のハッシュ値をBase64変換し、'='と改行を取り除いて返却するメソッド。
	 * 
	 * @param t
	 *            ハッシュアルゴリズムの切り替え：偶数ならMD5、奇数ならSHA-1
	 * @param s
	 *            変換したい文字列そのもの
	 * @return s		Base64変換が終わった文字列。失敗時はnull
	 */
	protected static String getHash(int t,String s){
		String B64string = "";
		String digesttype = "";
		
		// ハッシュアルゴリズムの切り替え
		digesttype =  (t%2==0) ? "MD5" : "SHA-1";
			
		try {
			MessageDigest md = MessageDigest.getInstance(digesttype);
			byte digest[] = md.digest(s.getBytes());
			B64string = Conversion.byteArrayToBase64String(digest);
		} catch (NoSuchAlgorithmException e) {
			// MD5もSHA-1も使えない。
			e.printStackTrace();
			log.error(digesttype+" not supported. errmsg=\"" +e.getMessage()+ "\"");
			return null;
		}catch(Exception e){
			log.error("Exception="+e.getMessage());
			return null;
		}
		
		// omitPad removes every '=' and newline wherever they occur, unlike rearrange, which cuts
		// at the first one.
		String ss = omitPad('=',B64string);  
		return omitPad('\n', ss);  
	}

	/**
	 * 最初の '=' 以降、最初の '\n' 以降を切り捨てる
	 * 
	 * @param cipherTextStr
	 *            パディング文字の入った文字列
	 * @return パディング削除後の文字列
	 */
	protected static String rearrange(String cipherTextStr){
		int i;

			// Everything from the first '=' is dropped, then everything from the first newline in
			// what remains.
			if ((i=cipherTextStr.indexOf('=')) != -1)
				cipherTextStr = cipherTextStr.substring(0, i);
			if ((i=cipherTextStr.indexOf('\n')) != -1)
				cipherTextStr = cipherTextStr.substring(0, i);

			return cipherTextStr;
	}

	/**
	 * Cipher Key Codeに頭から5文字区切りで"-"を入れるメソッド。
	 * 
	 * @param CipherCode
	 *            編集するCipher Key Code
	 * @return 編集後の文字列
	 */
	protected static String editCipherCode(String CipherCode){
		String s = "";
		int n = CipherCode.length();
		
		for (int i=0; i<n; i++) {
			s += CipherCode.charAt(i);
			// No hyphen follows the last character, so 26 characters give
			// "xxxxx-xxxxx-xxxxx-xxxxx-xxxxx-x", 31 in all.
			if (i+1 != n && (i+1) % 5 == 0)	s += '-';
		}
		return s;
	}
	

	/**
	 * 5文字区切りで"-"の入ったCipher Key Codeなら"-"を取り除いた文字列を返す。
	 * それ以外の形式ならそのまま返す。
	 * 
	 * @param strCode
	 *            Cipher Key Code
	 * @return そのままの文字列か編集後の文字列
	 */
	protected static String getCode26(String strCode){
		String strRetCode = strCode;

		// This is the same pattern as LICENSE_MATCHES. matches must cover the whole string, so any
		// other length or hyphen position is returned unchanged.
		if (strCode.matches(".....-.....-.....-.....-.....-.")) {
			strRetCode = omitPad('-', strRetCode);
		}
		return strRetCode;
	}
	
	/**
	 * 文字列から指定した文字を取り除く
	 * 
	 * @param x
	 *            取り除く文字を指定する。
	 * @param s
	 *            文字列
	 * @return 指定した文字を取り除いた文字列
	 */
	protected static String omitPad(char x,String s){
		String ss = "";
		char c;
		
		// Every occurrence of x is dropped, and a new string is returned.
		for(int i=0;i<s.length();i++) {
			if((c=s.charAt(i))!=x) {
				ss += c;
			}
		}
		return ss;
	}

}; // License.java
