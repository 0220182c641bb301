/*
 * Provides byte-array helpers: uppercase hex and decimal-digit renderings, a one-bit rotation
 * across a whole array, SHA-256 hashing through SHA256Wrap, and array concatenation. The class has
 * no fields, so no state carries over between calls.
 */
package jp.co.caldabex.nanako.client.offline;

import java.math.BigInteger;

import jp.co.caldabex.nanako.client.SHA256Wrap;

/**
 * 暗号化関連処理を行うクラスです。
 * <BR>
 */
public class CryptoUtil {

	/**
	 * byte配列を一つの文字列(１６進数）に変換します。
	 * <BR>
	 * @param byteData
	 * @return 16進数表記の一つの文字列
	 */
	public static String arrayToHexString(byte[] byteData)
	{
		char[] hexArray = new char[byteData.length * 2];
		for(int i=0; i<byteData.length; i++)
		{
			// Masking before the shift keeps the sign bits of a negative byte out of the nibbles,
			// so 0xA5 gives high 10 and low 5 and is written "A5".
			int high = (byteData[i] & 0x000000F0) >> 4;
			int low = byteData[i] & 0x0000000F;
			hexArray[(i * 2) + 1] = getHexChar(low);
			hexArray[i * 2] = getHexChar(high);
		}
		return String.valueOf(hexArray);
	}
	/**
	 * 16進数を1つの文字に変換する。(arrayToHexString補助処理)
	 * <BR>
	 * @param c 1桁の16進数値(0～F)
	 * @return 16進数値に応じた１つの文字(0～F)、cが0～15以外の場合は'0'を返す。
	 */
	private static char getHexChar(int c)
	{
		char result = '0';
		switch(c)
		{
		case 0x0: result = '0';break;
		case 0x1: result = '1';break;
		case 0x2: result = '2';break;
		case 0x3: result = '3';break;
		case 0x4: result = '4';break;
		case 0x5: result = '5';break;
		case 0x6: result = '6';break;
		case 0x7: result = '7';break;
		case 0x8: result = '8';break;
		case 0x9: result = '9';break;
		case 0xA: result = 'A';break;
		case 0xB: result = 'B';break;
		case 0xC: result = 'C';break;
		case 0xD: result = 'D';break;
		case 0xE: result = 'E';break;
		case 0xF: result = 'F';break;
		default: result = '0';break;
		}
		return result;
	}
	/**
	 * バイト列を10進数のみの文字列に変換する。
	 * <BR>
	 * @param digest 変換対象のバイト列
	 * @return 数字のみの文字列
	 */
	public static String arrayToDecimalString(byte[] digest)
	{
		// Signum 1 reads the bytes as an unsigned big-endian value, so a leading 0xFF still gives
		// a positive number.
		BigInteger bi = new BigInteger(1,digest);
		return bi.toString();
	}
	/**
	 * arrayToDecimalStringの結果を、バイト列のbit数から決まる
	 * 固定桁数の数字列に変換する（不足は先頭を0で埋め、超過は上位桁を切り捨てる）
	 * <BR>
	 * @param digest バイト列（ []型 ）
	 * @return 変換結果 
	 */
	public static String arrayToDecimalRandom(byte[] digest)
	{
		String decString = arrayToDecimalString(digest);
		StringBuffer decResoultString = new StringBuffer();
		// The target width is floor(bits × log10 2), so 32 bytes give floor(256 × 0.30103) = 77
		// digits. A shorter decimal string is left-padded with zeros, and a longer one keeps only
		// its last 77 digits.
		double figures = Math.floor((double)digest.length * 8 *(Math.log(2)/Math.log(10)));
		if(decString.length() < figures)
		{
			for(int i=0; i<(figures - decString.length());i++)
				decResoultString.append("0");
			decResoultString.append(decString);
		}
		else  if(figures < decString.length()) 
		{
			decResoultString.append(decString.substring((int)(decString.length() - figures)));
		}
		else
			decResoultString.append(decString);
		return decResoultString.toString();
	}
	/**
	 * Data部の最下位→最上位に向かうように1ビット単位でローテーションを行います。　
	 * <BR>
	 * @param data 処理対象のデータ
	 * @return ローテーションさせたデータ（参照ではない）
	 */
	public static byte[] rotateLeftOne(byte[] data)
	{
		byte[] retData = new byte[data.length];
		// The top bit of the first byte wraps into the lowest bit of the last byte. Bytes are
		// handled from the end, so each one takes in the top bit of the byte after it, and
		// {0x80,0x01} becomes {0x00,0x03}. An empty array throws here.
		byte topBit = (byte)((data[0] >> 7)!=0?1:0);

		for(int i=0; i<data.length; i++)
		{
			byte b = data[data.length - 1 - i];
			retData[data.length - 1 - i] = (byte)((b << 1) | topBit);

			// For a negative byte b >> 7 is -1, so any nonzero result means the top bit was set.
			topBit = (byte)((b >> 7)!=0?1:0);
		}

		return retData;
	}
	/**
	 * 入力メッセージに対してSHA-256でハッシュした値を取得します。
	 * <BR>
	 * @param inputMessage 入力メッセージ
	 * @return ハッシュ値 
	 */
	public static byte[] hashSHA256(String inputMessage)
	{
	    // getBytes uses the platform default charset, so the digest of non-ASCII text can differ
	    // between machines.
	    return hashSHA256(inputMessage.getBytes());
	}
	/**
	 * 入力データに対してSHA-256でハッシュした値を取得します。
	 * <BR>
	 * @param inputData 入力データ
	 * @return ハッシュ値
	 */
	public static synchronized byte[] hashSHA256(byte[] inputData)
	{
		try
		{
            SHA256Wrap sha256Wrap = new SHA256Wrap();
            byte[] res = sha256Wrap.digest(inputData);
			return res;
		}
		catch(Exception e)
		{
			// Any exception is printed and turned into a null return instead of being thrown to
			// the caller.
			e.printStackTrace();
		    return null;
		}
	}
	/**
	 * バイト列の連結を行う。
	 * <BR>
	 * @param source
	 * @param appendix
	 * @return 連結後のbyte[]の値
	 */
	public static byte[] appendByteArray(byte[] source, byte[] appendix)
	{
		if(source == null)
			source = new byte[0];
		byte[] retArray = new byte[source.length + appendix.length];
		System.arraycopy(source, 0, retArray, 0, source.length);
		System.arraycopy(appendix, 0, retArray, source.length, appendix.length);
		return retArray;
	}
}
