/*
 * Base for setup form models: string validators, reflective getter formatting and quoting helpers
 * that subclasses call on their own fields. The validators check printable ASCII, dotted IPv4
 * addresses, contiguous netmasks, host, domain and FQDN characters, byte lengths and a fixed
 * license-code layout. Most of them test str.getBytes() in the platform default charset against
 * ASCII ranges, so any byte at or above 0x80 is negative as a Java byte and fails range tests.
 * getForProps, getHtmlEscape and getJSEscape call a no-argument getter by name and render its
 * value as a properties line or as escaped text.
 */
package jp.co.caldabex.nanako.setup.model;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public class Model {


	@Override
	public void finalize() throws Throwable {}
	/** エラーの場合に、エラー内容が格納されます */
	protected ValidationException vException;

	/* 設定済みパスワードを表すマスク値 */
	private String validPwdData = "************";

	public Model() {
		vException = new ValidationException();
	}
	public Model(boolean checkFlag) {
		vException = new ValidationException();
	}

	/**
	 * 指定された文字列に表示可能以外の文字列が含まれていないかをチェックします。
	 * @param str 判別対象文字列
	 * @return strの文字列に、表示可能でない文字が含まれていない場合 true
	 */
	protected static boolean checkChar(String str) {
		// Only bytes 32 to 126 pass, so a space is accepted while tabs and non-ASCII text fail; an
		// empty string returns true.
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			if (aryBytes[i] < 32 || aryBytes[i] > 126) {
				return false;
			}
		}
		return  true;
	}


	/**
	 * 指定された文字列が　空か(nullであるか。または、""かどうを含む）を判別します。
	 * @param str 判別対象
	 * @return
	 * strがnull,または、空文字の時 true : その他の場合 false
	 */
	protected static boolean isNullOrEmptyTrim(String str) {
		// Full-width spaces are turned into ASCII spaces before trim, so a string made only of
		// full-width spaces also counts as empty.
		if (str == null || "".equals(str.replaceAll("　"," ").trim()) ) {
			return true;
		}
		return false;
	}

	/**
	 * IPアドレスチェック
	 * @param str
	 * @return
	 */
	protected boolean ipCheck(String str) {
		// Only digit bytes (48 to 57) and '.' (46) may appear; anything else fails before
		// tokenizing.
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			if ((aryBytes[i] < 48 || aryBytes[i] > 57) && aryBytes[i] != 46) {
				return false;
			}
		}

		// StringTokenizer skips empty tokens, so without this test "1..2.3.4" would still give
		// four tokens and pass.
		if (str.startsWith(".") || str.endsWith(".") || str.indexOf("..") >= 0) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(str, ".");
		if(st.countTokens() != 4) {
			return false;
		}

		String st1 = st.nextToken();
		String st2 = st.nextToken();
		String st3 = st.nextToken();
		String st4 = st.nextToken();
		if (isNullOrEmptyTrim( st1 ) || isNullOrEmptyTrim( st2 ) || isNullOrEmptyTrim( st3 ) || isNullOrEmptyTrim( st4 )) {
			return false;
		}

		if (st1.length() > 1 && st1.charAt(0) == '0') {
			return false;
		}
		if (st2.length() > 1 && st2.charAt(0) == '0') {
			return false;
		}
		if (st3.length() > 1 && st3.charAt(0) == '0') {
			return false;
		}
		if (st4.length() > 1 && st4.charAt(0) == '0') {
			return false;
		}
		int ist1 = Integer.parseInt(st1);
		int ist2 = Integer.parseInt(st2);
		int ist3 = Integer.parseInt(st3);
		int ist4 = Integer.parseInt(st4);

		if (ist1 < 0 || 255 < ist1 || ist2 < 0 || 255 < ist2 || ist3 < 0 || 255 < ist3 || ist4 < 0 || 255 < ist4) {
			return false;
		}

		return true;
	}

	/**
	 * ネットマスクチェック
	 * @param str
	 * @return
	 */
	protected boolean netmaskCheck(String str) {

		// Precondition: str has at least four dot-separated integer tokens; otherwise nextToken or
		// parseInt throws instead of returning false.
		StringTokenizer st = new StringTokenizer(str, ".");
		boolean checkFlag = false;

		int ist1 = Integer.parseInt(st.nextToken());
		int ist2 = Integer.parseInt(st.nextToken());
		int ist3 = Integer.parseInt(st.nextToken());
		int ist4 = Integer.parseInt(st.nextToken());

		// toBinaryString drops leading zeros, so the value is left-padded to 8 characters, for
		// example 5 becomes "101" and then "00000101".
		String  st1 = Integer.toBinaryString( ist1 );
		if (st1.length() != 8) {
			int  j;
			int i = 8 - st1.length();
			for (j = 0; j < i; j++) {
				st1 = "0" + st1;
			}
		}
		for (int i = 0; i < st1.length(); i++) {
			if (st1.charAt(i) == '0') {
				checkFlag = true;
			} else {
				if (checkFlag == true) {
					return false;
				}
			}
		}

		String  st2 = Integer.toBinaryString( ist2 );
		if (st2.length() != 8) {
			int  j;
			int i = 8 - st2.length();
			for (j = 0; j < i; j++) {
				st2 = "0" + st2;
			}
		}
		for (int i = 0; i < st2.length(); i++) {
			if (st2.charAt(i) == '0') {
				checkFlag = true;
			} else {
				if (checkFlag == true) {
					return false;
				}
			}
		}

		String  st3 = Integer.toBinaryString( ist3 );
		if (st3.length() != 8) {
			int  j;
			int i = 8 - st3.length();
			for (j = 0; j < i; j++) {
				st3 = "0" + st3;
			}
		}
		for (int i = 0; i < st3.length(); i++) {
			if (st3.charAt(i) == '0') {
				checkFlag = true;
			} else {
				if (checkFlag == true) {
					return false;
				}
			}
		}

		String  st4 = Integer.toBinaryString( ist4 );
		if (st4.length() != 8) {
			int  j;
			int i = 8 - st4.length();
			for (j = 0; j < i; j++) {
				st4 = "0" + st4;
			}
		}
		for (int i = 0; i < st4.length(); i++) {
			if (st4.charAt(i) == '0') {
				checkFlag = true;
			} else {
				if (checkFlag == true) {
					return false;
					//最終オクテットの下位2ビットに"1"があるマスクは不可とする。
				} else if (i > 5) {
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * 英字以外の文字の存在をチェックします。
	 * @param str 判別対象文字列
	 * @return
	 * strの文字列に、[a-z][A-Z]以外の文字が含まれる時は false それ以外 true
	 */
	protected static boolean checkCapitalLetter(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			// A byte passes only if it is in 65 to 90 (A to Z) or 97 to 122 (a to z); an empty
			// string returns true.
			if ( (aryBytes[i] >= 91 || aryBytes[i] <= 64) && (aryBytes[i] >= 123 || aryBytes[i] <= 96)) {
				return false;
			}
		}
		return  true;
	}


	/**
	 * ドメイン名として使用可能な文字の存在をチェックします。<br>
	 * 本メソッドは、ドメイン名を検査する時に使用されます。
	 * @param str 判別対象文字列
	 * @return
	 * strの文字列に、[0-9][a-z][A-Z][-][.]以外の文字が含まれる(false)時は false それ以外 true
	 */
	protected boolean checkDomainMark(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			// A byte passes if it is a digit, a letter, '.', or a '-' that is neither first nor
			// last. "-a.b" fails at index 0, and consecutive dots are allowed.
			if ((aryBytes[i] >= 58 || aryBytes[i] <= 47) && (aryBytes[i] >= 91 || aryBytes[i] <= 64) && (aryBytes[i] >= 123 || aryBytes[i] <= 96)
					&& !(aryBytes[i] == 45 && (i != 0 && i != strLen-1))  && aryBytes[i] != 46 ) {
				return false;
			} else if (i < strLen-1 && aryBytes[i] == 45 && aryBytes[i+1] == 45) {
				return false;
			}
		}
		return  true;
	}


	/**
	 * ホスト名として使用可能な文字の存在をチェックします。<br>
	 * 本メソッドは、ホスト名を検査する時に使用されます。
	 * @param str 判別対象文字列
	 * @return
	 * strの文字列に、[0-9][a-z][A-Z][-]以外の文字が含まれる(false)時は false それ以外 true
	 */
	protected boolean checkHostMark(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			// Same rule as checkDomainMark but without '.', so a host name must be a single label
			// such as "web-01".
			if ((aryBytes[i] >= 58 || aryBytes[i] <= 47) && (aryBytes[i] >= 123 || aryBytes[i] <= 96) && (aryBytes[i] >= 91 || aryBytes[i] <= 64)
					&& !(aryBytes[i] == 45 && (i != 0 && i != strLen-1))  ) {
				return false;
			} else if (i < strLen-1 && aryBytes[i] == 45 && aryBytes[i+1] == 45) {
				return false;
			}
		}
		return  true;
	}

	/**
	 * 完全修飾子ドメイン名として使用可能な文字の存在をチェックします。<br>
	 * @param str 判別対象文字列
	 * @return
	 * ホスト部に[0-9][a-z][A-Z][-]以外、ドメイン部に[0-9][a-z][A-Z][-][.]以外の文字が含まれる時、またはドメイン部が無い時は false それ以外 true
	 */
	protected boolean checkFqdnMark(String str){
		StringTokenizer st = new StringTokenizer(str, ".");
		String host = "";
		if (st.hasMoreTokens()) {
			host = st.nextToken();
			if (checkHostMark(host) == false) {
				return false;
			}

			String domain = "";
			domain = str.substring(host.length(), str.length());
			// A name with no dot, such as "localhost", leaves an empty domain and fails.
			if (domain.length() > 0) {
				if (checkDomainMark(domain) == false) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}


	/**
	 * 指定された文字列の byteコード数が、指定したバイト数以内であるかをチェックします。<br>
	 * @param str 判別対象文字列
	 * @param len strのバイト数
	 * @return
	 * strの文字列の byteコード数が lenに指定した以下(lenの数以内)の場合には true それ以外 false
	 */
	protected static boolean checkBytesLenString(String str,int len){
		// Null or blank input always passes, so this only limits length. The count is in bytes of
		// the default charset, so a multi-byte character counts more than once.
		if(!isNullOrEmptyTrim(str)) {
			int iBytes = str.getBytes().length;
			if (iBytes > len) {
				return false;
			}
		}else {
			return true;
		}
		return true;
	}
	/**
	 * 指定された文字列の byteコード数が、指定したバイト数以上であるかをチェックします。<br>
	 * @param str strの判別対象文字列
	 * @param len strのバイト数
	 * @return
	 * strの文字列の byteコード数が lenに指定した以上(lenの数以上)の場合には true それ以外 false
	 */
	protected static boolean checkBytesShortLenString(String str, int len) {

		// Blank input passes here too, so an empty value is never rejected as too short by this
		// check.
		if(!isNullOrEmptyTrim(str)) {
			int iBytes = str.getBytes().length;
			if(iBytes < len) {
				return false;
			}
		}else {
			return true;
		}

		return true;
	}

	/**
	 * 指定された文字列に、SMX ユーザーID の文字以外かをチェックします。<br>
	 * SMXユーザID チェックメソッドです。<br>
	 * ユーザIDの文字として、[ !] 及び制御文字・ASCII外の文字が含まれない。
	 * @param str 判別対象文字列
	 * @return
	 * strの文字列に、[ !] 及び制御文字・ASCII外の文字が含まれない場合 は true : 含まれる場合 false
	 */
	protected boolean checkSmxIdChar(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			// Rejects space, control bytes, '!' (33) and any byte above 126 or negative.
			if ((aryBytes[i] < 33) || (aryBytes[i] == 33) /*! */  || (aryBytes[i] > 126)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * 指定された文字列に、SMX パスワード の文字以外かをチェックします。<br>
	 * SMXのパスワードとして、[ *@.`] 及び制御文字・ASCII外の文字が含まれない。
	 * @param str 判別対象文字列
	 * @return
	 * strの文字列に、[ *@.`] 及び制御文字・ASCII外の文字を含まない場合は true : 含まれる場合 false
	 */
	protected boolean checkSmxPwdChar(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			// Rejects space and control bytes, '*', '.', '@', '`', and non-ASCII bytes.
			if ((aryBytes[i] < 33) || (aryBytes[i] == 42) /* *　*/ || (aryBytes[i] == 46) /*.*/ || (aryBytes[i] == 64) /*@*/ || (aryBytes[i] == 96) /*`*/  || (aryBytes[i] > 126)) {
				return false;
			}
		}
		return true;
	}



	/**
	 * 指定された文字列に、スペースが含まれているかをチェックします。
	 * スペースが含まれていた場合は false
	 * @param str
	 * @return
	 */
	protected boolean checkSpace(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			// Only the ASCII space (32) is caught; a tab or a full-width space still returns true.
			if ((aryBytes[i] == 32) /* スペース */  ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定されたライセンスコードの正しさを検査します。
	 * @param str
	 * @return [0-9][A-Z]5文字 - [0-9][A-Z]5文字 - [0-9][A-Z]5文字 - [0-9][A-Z]5文字 - [0-9][A-Z]5文字 - [0-9][A-Z]1文字が ライセンスコードに使用できる正当なコードです。
	 */
	protected boolean checkLicenseCode(String str) {
		byte[] aryBytes = str.getBytes();
		int strLen = aryBytes.length;
		// Length is counted in bytes, so any non-ASCII character changes the count and fails the
		// check.
		if(strLen != 31) { // 5文字のコードが5つと"-"が5つ、末尾の1文字で31文字のはずです。
			return false;
		}

		for (int i = 0; i < strLen; i++) {
			// Indexes 5, 11, 17, 23 and 29 must be '-'; every other index (0 to 4, 6 to 10, up to
			// 24 to 28, and 30) must be a digit or an uppercase letter, so lowercase fails.
			if( !(i == 5 || i == 11 || i == 17 || i == 23 || i == 29 )) {
				if (((aryBytes[i] < 58 && aryBytes[i] > 47) || (aryBytes[i] < 91 && aryBytes[i] > 64))) {
					// OK
				}else {
					return false;
				}
			}else {
				if(!( aryBytes[i] == 45 /* - */)) {
					return false;
				}
			}
		}
		return  true;
	}

	/**
	 * @param getter_name プロパティ形式にするget関数を指定してください。
	 * @return getter_name のget関数が出力された値をプロパティ形式に編集して出力します。<br>
	 *  (例）     key=value<br>
	 *  getKey() の場合 Key=(getKey()の戻り値) <br>
	 * @throws Exception
	 */
	public String getForProps(String getter_name) throws Exception {
		String strForProps = "";
		try {
			// A name shorter than three characters makes subSequence throw, which is caught below
			// and rethrown.
			if (! getter_name.subSequence(0, 3).equals("get") ){
				throw new Exception();
			}
			// getDeclaredMethod sees only methods declared by the runtime subclass itself, so an
			// inherited getter is not found and NoSuchMethodException is thrown.
			Method method = this.getClass().getDeclaredMethod(getter_name, new Class[] {});
			Object object = method.invoke( this, new Object[]{} );
			// A null result returns "" with no key. A value that is neither Integer nor String
			// gives the key with an empty value, for example "getHostName" returning "srv" gives
			// "HostName=srv".
			if(object != null) {
				if (object instanceof Integer) {
					strForProps =  String.valueOf( (Integer)object );
				}else if (object instanceof String) {
					strForProps =  (String)object;
				}

				strForProps = getter_name.substring(3) + "=" +strForProps;
			}
		} catch (Exception e) {
			// The failure is printed and then passed to the caller, unlike the two escape methods,
			// which return "ERROR".
			e.printStackTrace();
			throw e;
		}
		return strForProps;
	}

	/**
	 * @param getter_name getHtmlEspace関数を使用する、get関数を指定してください。
	 * @return getter_name のget関数が出力された値を HTMLEscape関数により置換して返します。<br>
	 */
	public String getHtmlEscape(String getter_name) {
		String strHtmlEscape = "";
		try {
			if (! getter_name.subSequence(0, 3).equals("get") ){
				throw new Exception();
			}
			// Same reflective lookup as getForProps. This method also accepts a StringBuffer
			// value; a null value returns "" without escaping.
			Method method = this.getClass().getDeclaredMethod(getter_name, new Class[] {});
			Object object = method.invoke( this, new Object[]{} );
			if(object != null) {
				if (object instanceof Integer) {
					strHtmlEscape =  String.valueOf( (Integer)object );
				}else if (object instanceof String) {
					strHtmlEscape =  (String)object;
				}else if (object instanceof StringBuffer) {
					StringBuffer sb = (StringBuffer)object;
					strHtmlEscape =  sb.toString();
				}
				strHtmlEscape = Utilities.HTMLEscape(strHtmlEscape);
			}
		} catch (Exception e) {
			e.printStackTrace();
			strHtmlEscape = "ERROR";
		}catch (Throwable t) {

		}
		return strHtmlEscape;
	}

	/**
	 * @param getter_name getJSEspace関数を使用する、get関数を指定してください。
	 * @return getter_name のget関数が出力された値を JavascriptEscape関数により置換して返します。
	 */
	public String getJSEscape(String getter_name) {
		String strJsEscape= "";
		try {
			if (! getter_name.subSequence(0, 3).equals("get") ){
				throw new Exception();
			}
			Method method = this.getClass().getDeclaredMethod(getter_name, new Class[] {});
			Object object = method.invoke( this, new Object[]{} );
			if(object != null) {
				// Unlike getHtmlEscape there is no StringBuffer case, so a value of any other type
				// escapes to the empty string.
				if (object instanceof Integer) {
					strJsEscape =  String.valueOf( (Integer)object );
				}else if (object instanceof String) {
					strJsEscape =  (String)object;
				}
				strJsEscape = Utilities.JavascriptEscape(strJsEscape);
			}
		} catch (Exception e) {
			e.printStackTrace();
			strJsEscape = "ERROR";
		}catch (Throwable t) {

		}
		return strJsEscape;
	}

	/**
	 * 引数で指定されたデータをエンクオートします。<p>
	 * 「"」または「,」を含む場合は、全体を「"」で囲み、「"」を「""」に置換します。<br>
	 * @param item CSVデータ
	 * @return CSV編集用エンクオート後のデータ
	 */
	public String enquoteForCsv(String item) {
		String ret;

		// Quoting happens only when the item holds '"' or ','. For example a"b becomes "a""b", a,b
		// becomes "a,b", and plain text is returned unchanged.
		if ( 0 <= item.indexOf('"') ||
			 0 <= item.indexOf(',') ) {

			StringBuffer sb = new StringBuffer(item.length() + 10);

			sb.append('"');
			for ( int ind = 0; ind < item.length(); ind++ ) {
				char ch = item.charAt(ind);

				if ( '"' == ch ) { sb.append("\"\""); }
				else { sb.append(ch); }
			}
			sb.append('"');

			ret = sb.toString();
		}
		else {
			ret = item;
		}

		return ret;
	}

	/**
	 * 引数で指定されたデータをエンクオートします。<p>
	 * 入力文字列に「"」「`」「$」「\」が含まれていれる場合、<br>
	 * 出力文字列ではその文字の前に「\」を挿入します。<br>
	 * @param item (Propsファイル用)<br>
	 * @return (Propsファイル用)<br>
	 */
	public String enquoteForProps(String item) {
		String ret;

		// Only these four characters trigger escaping; otherwise the same String is returned
		// unchanged.
		if ( 0 <= item.indexOf('"') ||
			 0 <=  item.indexOf('`') ||
			 0 <=  item.indexOf('$') ||
			 0 <=  item.indexOf('\\')	) {

			StringBuffer sb = new StringBuffer(item.length() + 10);

			for ( int ind = 0; ind < item.length(); ind++ ) {
				char ch = item.charAt(ind);

				// Each special character gets a backslash before it and no surrounding quotes are
				// added, for example $HOME becomes \$HOME and a\b becomes a\\b.
				if ( '"' == ch ) { sb.append("\\\""); }
				else if ( '`' == ch ) { sb.append("\\`"); }
				else if ( '$' == ch ) { sb.append("\\$"); }
				else if ( '\\' == ch ) { sb.append("\\\\"); }
				else {
					sb.append(ch);
				}
			}

			ret = sb.toString();
		}
		else {
			ret = item;
		}

		return ret;
	}

	public String getValidPwdData() {
		return validPwdData;
	}
	public boolean checkValidPwdData(String str) {
		// Returns true when str differs from the mask and false when it equals it; a null str
		// throws NullPointerException.
		if (!str.equals(validPwdData)) {
			return true;
		}
		return false;
	}

}
