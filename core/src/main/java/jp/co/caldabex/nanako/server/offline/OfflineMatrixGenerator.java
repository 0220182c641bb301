/*
 * Derives offline matrix challenge codes deterministically from a numeric pattern prefix, a login
 * ID and two flags. A pattern number is the SHA-256 hex of the prefix, the separator and a
 * per-instance counter. That number is joined with the login ID and hashed into a seed, and the
 * seed is rotated and rehashed four times and converted to a digit string. From that string 256
 * digits are kept, and two positions are overwritten to encode hash type and case sensitivity. The
 * genResource and genPatternResource entry points draw a random 10-digit prefix, build a fresh
 * instance through getInstance, and hand the prefix digits back through the request object's
 * challenge field. The pattern-change path also searches consecutive prefixes until a code passes
 * a digit-frequency check, then derives a second code from it.
 */
package jp.co.caldabex.nanako.server.offline;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.server.MatrixResourceGenerator;

public class OfflineMatrixGenerator implements MatrixResourceGenerator
{
	/**
	 * Number of digits kept from the generated string; genChallenge reads exactly this many
	 * characters, and both flag indices must lie below it.
	 */
	private static final int CHALLENGE_CODE_LENGTH = 256 ;
	private static final String PATTERN_NO_SEPARATOR = "@" ;
	/** ハッシュタイプを変更する場合は、このインデックスの値に変更されます。 */
	private static final int HASH_TYPE_REPLACE_INDEX = 128 ;
	/** 大文字小文字識別を変更する場合は、このインデックスの値に変更されます。 */
    private static final int CHAR_CHECK_REPLACE_INDEX = 255 ;
    private String _patternPrefix ;
	private String _loginID ;
	/**
	 * Appended to the prefix in getPatternNo and incremented after each use, so successive
	 * genOfflineMatrix calls on one instance give different pattern numbers;
	 * genOfflineMatrixFixedGN resets it to 0.
	 */
	private int _generateNum ;
    private CharCheck _enmCharCheck ;
	private HashType _enmHashType ;
	public OfflineMatrixGenerator()
	{
	}
	public enum CharCheck
	{
		// 1:大文字、小文字を識別する,0:大文字、小文字を識別しない
		// 偶数値になる場合はこれを定数IGNORE_CASEとみなす
		CHECK_CASE,// 大文字、小文字 識別する
		IGNORE_CASE;// 識別しない
		
		/**
		 * Only the exact string "1" selects CHECK_CASE; null, "0" or any other text falls back to
		 * IGNORE_CASE.
		 */
		public static CharCheck getCharCheck( String strCharChk )
		{
			if ( "1".equals( strCharChk ) )
				return CHECK_CASE ;
			else
				return IGNORE_CASE ;
		}
	};
	public enum HashType
	{
		// 0:SHA-256、1:SHA-1
		// 偶数値になる場合はこれをSHA-256とみなす
		SHA256,
		SHA1;
		/**
		 * Only "1" selects SHA1; anything else, including null, gives SHA256. Every call in this
		 * class passes "0".
		 */
		public static HashType getHashType(String strHashType)
		{
			if("1".equals(strHashType))
			{
				return SHA1 ;
			}
			else
			{
				return SHA256 ;
			}
		}
	} ;
	/**
	 * パターンプレフィックス、ログインIDを指定してOfflineMatrixGeneratorを作成する。
	 * @param patternPrefix パターンNo生成に使用するNo。String型で10桁の数値。
	 * @param loginID 乱数シードに使用される「ログインID」
	 */
	public OfflineMatrixGenerator( String patternPrefix, String loginID, CharCheck enmCharCheck, HashType enmHashType )
	{
		_patternPrefix = patternPrefix ;
		_loginID = loginID ;
		_generateNum = 0 ;
		_enmCharCheck = enmCharCheck ;
		_enmHashType = enmHashType ;
	}
	/**
	 * サブクラスがオーバーライドできるように「new OfflineMatrixGenerator()」の代わりとなるようなメソッド。
	 * @param patternPrefix
	 * @param loginID
	 */
    public OfflineMatrixGenerator getInstance( String patternPrefix, String loginID, CharCheck enmCharCheck, HashType enmHashType )
    {
    	return new OfflineMatrixGenerator( patternPrefix, loginID, enmCharCheck, enmHashType ) ;
    }
    /**
     * パターンNoの区切り文字を返却する。
     * @return 固定値 "@"
     */
    protected String getSeparator()
    {
    	return PATTERN_NO_SEPARATOR ;
    }
    /**
     * パターンNoを返却する。
     * @return パターンNo
     */
    private String getPatternNo()
    {
    	// The counter is read before it is incremented, so with prefix "0000000001" the first call
    	// hashes "0000000001@0" and the next hashes "0000000001@1". The hex form of the hash
    	// becomes the pattern number.
    	String patternNo = _patternPrefix + getSeparator() + String.valueOf(_generateNum++) ;
    	return CryptoUtil.arrayToHexString(CryptoUtil.hashSHA256( patternNo )) ;
    }
    /**
	 * パターンNoを求め、チャレンジコードをセットしたオブジェクトを返却する。
	 * パターンNoは、前回呼び出し時より「+1」される。
     * @return 生成したパターンNo、および、チャレンジコードを設定したオブジェクト
     */
    public MdlOfflineMatrix genOfflineMatrix()
    {
    	return getInstanceMdlOfflineMatrix( getPatternNo() ) ;
    }
    /**
     * Resetting the counter makes the result depend only on prefix, login ID and flags, so two
     * calls on the same instance return the same challenge code.
     */
    public MdlOfflineMatrix genOfflineMatrixFixedGN()
    {
    	_generateNum = 0 ;
    	return genOfflineMatrix() ;
    }
	/**
	 * パターンNoを求め、チャレンジコードをセットしたオブジェクトを指定した個数分求め、返却する。
	 * @param num 指定個数
	 * @return 生成したパターンNo、および、チャレンジコードを設定したオブジェクトの配列
	 */
	public MdlOfflineMatrix[] genOfflineMatrix( int num )
	{
		// A zero or negative count gives null rather than an empty array.
		if( num <= 0 )
			return null ;
		MdlOfflineMatrix[] matrixArray = new MdlOfflineMatrix[num] ;
		for( int i = 0 ; i < num ; i++ )
		{
			matrixArray[i] = getInstanceMdlOfflineMatrix( getPatternNo() ) ;
		}
		return matrixArray ;
	}
    private MdlOfflineMatrix getInstanceMdlOfflineMatrix(String patternNo )
	{
        MdlOfflineMatrix matrix = new MdlOfflineMatrix() ;
        matrix.setPatternNo( patternNo ) ;
		matrix.setChallengeCode( generateChallengeCode(patternNo) ) ;

    	return matrix ;
	}
	/**
	 * チャレンジコードを生成する。
	 * @param strMxno
	 * @return
	 */
	private String generateChallengeCode( String strMxno )
	{
		// The seed mixes the pattern number with the login ID, so one prefix yields different
		// codes for different login IDs.
		byte[] randomSeed = this.genarateRandomSeed(strMxno, _loginID) ;
		String randomStr = getRandomString( randomSeed ) ;
		
		// 必要な桁数のみ抜き出した後に、Hash形式と大文字小文字の判別を示す桁を置換する
		randomStr = randomStr.substring(0, CHALLENGE_CODE_LENGTH ) ;
		String challengeCode = replaceParticularDigits( randomStr ) ;
		return challengeCode ;
	}
	/**
	 * チャレンジコードの特定の箇所を最小出現文字列で置換する。
	 * @param originalChallengeCode
	 * @return 置換されるべき文字列を反映したチャレンジコード文字列
	 */
	private String replaceParticularDigits( String originalChallengeCode )
	{
		DecimalAppearanceRatio dau = new DecimalAppearanceRatio(originalChallengeCode) ;
		// 偶数「0」～8
		int minEven = dau.getMinAppearanceEven() ;
		// Only the first character of each returned value is written into the code.
		char minEvenChar = String.valueOf(minEven).charAt(0) ;
		// 奇数「1」～9
		int minOdd  = dau.getMinAppearanceOdd() ;
		char minOddChar = String.valueOf(minOdd).charAt(0) ;
		
		char[] charArray = originalChallengeCode.toCharArray() ;
		// The flags are carried by parity alone. An even digit at index 128 means SHA-256 and an
		// odd one means SHA-1; at index 255 an odd digit means case is checked and an even one
		// means it is not.
		replaceHashTypeIndex( charArray, minEvenChar, minOddChar, _enmHashType ) ;
		replaceCharCheckIndex( charArray, minEvenChar, minOddChar, _enmCharCheck ) ;
		return new String( charArray ) ;
	}
	/**
	 * ハッシュタイプを示すインデックスに対応する箇所を置換する。
	 * 該当箇所が偶数の場合はSHA-256、奇数の場合はSHA-1を示す。
	 * @param charArray 置換するチャレンジコード
	 * @param evenChar 偶数の中で最小頻度の偶数。0も含まれている。
	 * @param oddChar 奇数の中で最小頻度の奇数
	 * @param enmHashType ハッシュタイプ
	 */
	private static void replaceHashTypeIndex( char[] charArray, char evenChar, char oddChar, HashType enmHashType )
	{
		switch(enmHashType)
		{
		// ハッシュタイプがSHA-256の場合
		case SHA256:
			charArray[HASH_TYPE_REPLACE_INDEX] = evenChar ;
			break;
		// ハッシュタイプがSHA-1の場合
		case SHA1:
			charArray[HASH_TYPE_REPLACE_INDEX] = oddChar ;
			break;
		}
	}
	/**
	 * 大文字小文字の識別するか否かを示すインデックスに対応する箇所を置換する。
	 * @param charArray 置換するチャレンジコード
	 * @param evenChar 偶数の中で最小頻度の偶数。0も含まれている。
	 * @param oddChar 奇数の中で最小頻度の奇数
	 * @param enmCharCheck 大文字小文字を識別するか否か。
	 */
	private static void replaceCharCheckIndex( char[] charArray, char evenChar, char oddChar, CharCheck enmCharCheck  )
	{
		switch( enmCharCheck )
		{
		// 大文字小文字を識別する場合
		case CHECK_CASE:
			charArray[CHAR_CHECK_REPLACE_INDEX] = oddChar ;
			break;
		// 大文字小数文字を識別しない場合
		case IGNORE_CASE:
			charArray[CHAR_CHECK_REPLACE_INDEX] = evenChar ;
			break;
		}
	}
	private byte[] genarateRandomSeed( String patternNo, String loginID )
	{
		// The same separator used for pattern numbers joins the two parts, e.g. "<hex
		// pattern>@user01", before hashing.
		StringBuilder builder = new StringBuilder() ;
		builder.append( patternNo ) ;
		builder.append( this.getSeparator() ) ;
		builder.append( loginID ) ;
		return CryptoUtil.hashSHA256( builder.toString() ) ;
	}	
	/**
	 * 任意のシードから生成する。
	 * =左循環シフトした4つのシードから生成したSHA-256ハッシュを合成して乱数列を返却する。
	 * @param seed 最初の乱数生成するためのシード
	 * @return 乱数列
	 */
    private static String getRandomString( byte[] seed )
    {
		byte[] rotationSeed = seed.clone() ;	// 破壊的なためクローンを生成
		byte[] onerotSeed   = CryptoUtil.rotateLeftOne( rotationSeed ) ;
		byte[] tworotSeed   = CryptoUtil.rotateLeftOne( onerotSeed ) ;
		byte[] threerotSeed = CryptoUtil.rotateLeftOne( tworotSeed ) ;
		byte[] fourrotSeed  = CryptoUtil.rotateLeftOne( threerotSeed ) ;
		byte[] randomData = null ;
		// Each seed is the previous one rotated once more, so these are one to four left rotations
		// of the original seed; the unrotated seed itself is never hashed. The four hashes are
		// concatenated in that order before conversion to digits.
		randomData = CryptoUtil.appendByteArray( randomData, genarateHashRandom(onerotSeed) ) ;
		randomData = CryptoUtil.appendByteArray( randomData, genarateHashRandom(tworotSeed) ) ;
		randomData = CryptoUtil.appendByteArray( randomData, genarateHashRandom(threerotSeed) ) ;
		randomData = CryptoUtil.appendByteArray( randomData, genarateHashRandom(fourrotSeed) ) ;
		return CryptoUtil.arrayToDecimalRandom( randomData ) ;
    }
    /**
     * 引数で指定されたシードから乱数を生成する
     * @param seed
     * @return
     */
    private static byte[] genarateHashRandom(byte[] seed)
    {
        byte[] result ;
       	result = CryptoUtil.hashSHA256( seed ) ;

        return result ;
    }

    /**
     * パターン変更型の時用のマトリクス生成用メソッド。
     * @param length チャレンジコードの桁数
     * @return String型の配列。 [0]=challenge1st [1]=challenge2nd
     */
	public String[] genOfflineMatrixForPatternChange( int length )
	{
		String[] challendecode = new String[2] ;
		// _patternPrefix must be numeric, otherwise Long.parseLong throws NumberFormatException.
		long lpatternPrefix = Long.parseLong( _patternPrefix ) ;
		// 100回まで、プレフィックスを変えて挑戦
		int maxTrial = 100 ;
		// The prefix and the next 99 values are tried in turn. The first one whose code passes the
		// frequency check is kept in _patternPrefix, which is why callers read getPatternPrefix
		// afterwards.
		for( int t = 0 ; t < maxTrial ; t++ )
		{
			// The prefix is zero-padded back to 10 digits, so 42 becomes "0000000042".
			DecimalFormat df = new DecimalFormat("0000000000") ;
			_patternPrefix = df.format( lpatternPrefix ) ;
			// generateNumも無視
			MdlOfflineMatrix mdlOfflineMatrix = genOfflineMatrixFixedGN() ;
			// The code is 256 digits long, so length must be between 0 and 256 for the substring
			// to succeed.
			challendecode[0] = extractChallengeCode( mdlOfflineMatrix.getChallengeCode(), length ) ;
			// 出現回数チェック
			if( isValidForPatternChange( challendecode[0] ) )
			{
				// challengeCode2ndを生成
				challendecode[1] = genOfflineMatrixForPatternChange2nd( challendecode[0] ) ;
				return challendecode ;
			}
			lpatternPrefix++ ;
		}
		// When all 100 candidates fail, the search restarts from a fixed prefix.
		return genOfflineMatrixForPatternChangeDefault( length ) ;
	}
	/**
	 * デフォルトのパターンプレフィックスからチャレンジコードを生成する。
	 * @param length
	 * @return
	 */
	private String[] genOfflineMatrixForPatternChangeDefault( int length )
	{
		String[] challendecode ;
		// This overwrites the current prefix; the result is whatever the restarted search returns.
		_patternPrefix = "5579062897" ;
		challendecode = genOfflineMatrixForPatternChange( length ) ;
		return challendecode ;
	}	
	 /**
	  * パターン変更型で初期例よりチャレンジコードを生成する際、出現頻度のチェックのために生成した
	  * 長いチャレンジコードから実際に使用される一部の文字列を取り出す。
	  * @param challenge1st
	  * @param length
	  * @return
	  */
	private String extractChallengeCode( String challenge1st, int length )
	{
		// Takes the tail of the code: with 256 digits and length 32 it returns characters 224 to
		// 255. The case flag at index 255 is therefore always included, and the hash-type flag at
		// 128 only when length is at least 128.
		return challenge1st.substring(challenge1st.length() - length) ;
	}

	// 同じ数字の出現が9回以内であれば有効
	private boolean isValidForPatternChange( String challenge1st )
	{
		byte[] counters = new byte[10] ;
		byte[] challenge1s = new byte[challenge1st.length()] ;
		for( int k = 0 ; k < challenge1st.length() ; k++ )
			challenge1s[k] = (byte)(challenge1st.charAt(k) - '0') ;
		
		// 初期化
		for( int k = 0 ; k < counters.length ; k++ )
			counters[k] = 0 ;
		
		for( int i = 0 ; i < challenge1s.length ; i++ )
			if( counters[challenge1s[i]]++ >= 9 )
				return false ;
		
		return true ;
	}
	/**
	 * パターン変更型で初期例によるチャレンジコードが使用できる場合、有効なチャレンジコードを導出する。
	 * @param challenge1st
	 * @return チャレンジコード2nd
	 */
	private String genOfflineMatrixForPatternChange2nd( String challenge1st )
	{
		byte[] counters = new byte[10] ;
		byte[] challenge1s = new byte[challenge1st.length()] ;
		for( int k = 0 ; k < challenge1st.length() ; k++ )
			challenge1s[k] = (byte)(challenge1st.charAt(k) - '0') ;
		
		byte[] challenge2t = new byte[challenge1st.length()] ;
		
		// 初期化
		for( int k = 0 ; k < counters.length ; k++ )
			counters[k] = 0 ;
		
		for( int i = 0 ; i < challenge1s.length ; i++ )
			challenge2t[i] = (byte)((challenge1s[i] + ++counters[challenge1s[i]]) % 10) ;
			
		// 最終的に返却する文字列が返却される。
		String strchallenge2nd = "" ;
		for( int i = 0 ; i < challenge2t.length ; i++ )
			strchallenge2nd += (char)(challenge2t[i] + '0') ;
		return strchallenge2nd ;
	}

	private byte[] genChallenge( String strMxno, boolean char_check, LogItem logItem )
	{
		// The boolean is turned into "1" or "0" only to reuse the string-based factory; the hash
		// type passed is "0", which gives SHA-256.
		String strcheck = char_check ? "1" : "0" ;
		CharCheck charCheck = CharCheck.getCharCheck(strcheck);
		OfflineMatrixGenerator omg = getInstance( strMxno, logItem.getLoginID(), charCheck, HashType.getHashType("0") );
		// The random 10-digit number becomes the prefix with the counter reset, so the same
		// number, login ID and flag always reproduce the same code. Each character is then stored
		// as its digit value 0 to 9.
		String stCd = omg.genOfflineMatrixFixedGN().getChallengeCode() ;
		
		byte[] challenge = new byte[CHALLENGE_CODE_LENGTH] ;
		for( int ci = 0 ; ci < challenge.length ; ci++ )
			challenge[ci] = (byte)(stCd.charAt(ci) - '0') ;
		return challenge ;       
	}

	private String genMxno()
	{
		SecureRandom srm ;
		try {
			// If SHA1PRNG is unavailable the default SecureRandom is used instead. Either way ten
			// digits from 0 to 9 are drawn, and leading zeros are possible.
			srm = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			srm = new SecureRandom() ;
		}
		
		StringBuffer sbMxno = new StringBuffer( 10 ) ;
		for( int i = 0 ; i < 10 ; i++ )
			sbMxno.append( String.valueOf(srm.nextInt(10)) ) ;

		return sbMxno.toString() ;
	}

	public byte[] genResource( RO_getChallenge roChal, boolean charCheck, LogItem logItem  )
	{
		String strMxno = genMxno() ;

        byte[] mxChallenge = new byte[strMxno.length()] ;
		for( int i = 0 ; i < strMxno.length() ; i++ )
			mxChallenge[i] = (byte)(strMxno.charAt(i) - '0') ;
		// The random number goes back to the caller as ten digit bytes, while the 256 derived
		// digit values are the return value. The RO_confirm overload differs only in the request
		// type.
		roChal.challenge = mxChallenge ;

		byte[] challenge = genChallenge( strMxno, charCheck, logItem ) ;
		
		return challenge ;
	}

	public byte[] genResource( RO_confirm roConf, boolean charCheck, LogItem logItem  )
	{
		String strMxno = genMxno() ;

        byte[] mxChallenge = new byte[strMxno.length()] ;
		for( int i = 0 ; i < strMxno.length() ; i++ )
			mxChallenge[i] = (byte)(strMxno.charAt(i) - '0') ;
		roConf.challenge = mxChallenge ;

		byte[] challenge = genChallenge( strMxno, charCheck, logItem ) ;
		
		return challenge ;
	}

	public String genPatternResource( RO_getPatternChallenge roPatChall, boolean charCheck, LogItem logItem, int newconftype )
	{
		String strMxno = genMxno() ;
		String strcheck = charCheck ? "1" : "0" ;
		CharCheck char_check = CharCheck.getCharCheck(strcheck) ;
		OfflineMatrixGenerator omg = this.getInstance( strMxno, logItem.getLoginID(), char_check, HashType.getHashType("0") ) ;
		// The array is sized newconftype*32 and used only for its length. Half of it,
		// newconftype*16, is the length of each code, so newconftype 2 gives two 32-digit codes
		// and a 64-character result.
		byte[] ChalCodeRegbyte = new byte[newconftype * 2 * 4 * 4] ;
    	String[] arCd = omg.genOfflineMatrixForPatternChange( ChalCodeRegbyte.length/2 ) ;
    	// The prefix is read after generation because the search may have moved it past strMxno;
    	// the accepted prefix, not the first random one, is what goes into challenge.
    	String acMxno = omg.getPatternPrefix() ;
        byte[] mxChallenge = new byte[acMxno.length()] ;
		for( int i = 0 ; i < acMxno.length() ; i++ )
			mxChallenge[i] = (byte)(acMxno.charAt(i) - '0') ;
		roPatChall.challenge = mxChallenge ;

		return arCd[0]+arCd[1] ;
	}
	
	public String genPatternResource( RO_putPassword roPutPW, boolean charCheck, LogItem logItem, int numbox )
	{
		String strMxno = genMxno() ;
		String strcheck = charCheck ? "1" : "0" ;
		CharCheck char_check = CharCheck.getCharCheck(strcheck) ;
		OfflineMatrixGenerator omg = this.getInstance( strMxno, logItem.getLoginID(), char_check, HashType.getHashType("0") ) ;
		// Same sizing as the RO_getPatternChallenge overload, with numbox in place of newconftype.
		byte[] ChalCodeRegbyte = new byte[numbox * 2 * 4 * 4] ;
    	String[] arCd = omg.genOfflineMatrixForPatternChange( ChalCodeRegbyte.length/2 ) ;
    	String acMxno = omg.getPatternPrefix() ;
        byte[] mxChallenge = new byte[acMxno.length()] ;
		for( int i = 0 ; i < acMxno.length() ; i++ )
			mxChallenge[i] = (byte)(acMxno.charAt(i) - '0') ;
		roPutPW.challenge = mxChallenge ;

		return arCd[0]+arCd[1] ;
	}

	public String getPatternPrefix()
	{
		return _patternPrefix ;
	}

	public String decodeChallengeCode( String strCharCheck, LogItem logItem, String challengestr )
	{
		CharCheck charCheck = CharCheck.getCharCheck(strCharCheck);
		// Rebuilds the code from a prefix received as challengestr. The fresh instance's counter
		// is 0, so the result matches genOfflineMatrixFixedGN for the same prefix, login ID and
		// flag.
		OfflineMatrixGenerator omg = getInstance( challengestr, logItem.getLoginID(), charCheck, HashType.getHashType("0") );
		String oldChallenge = omg.genOfflineMatrix().getChallengeCode() ;		
		
		return oldChallenge ;
	}
}
