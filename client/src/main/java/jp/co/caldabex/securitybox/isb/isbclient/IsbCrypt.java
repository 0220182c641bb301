package jp.co.caldabex.securitybox.isb.isbclient;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing and encryption of the lines exchanged with the ISB box.
 * <p>
 * getHash gives the lowercase hex digest of a string; the applet joins such hashes of its shared
 * key line ("userId,sessionId,secret") until they are at least as long as the line, and uses the
 * result as key. crypt XORs the UTF-8 bytes of a text with the UTF-8 bytes of that key (the key
 * repeating when the text is longer) and writes the result as lowercase hex, so it travels as
 * plain ASCII; decrypt reverses it. The box computes the same from the same shared key line.
 */
public
class IsbCrypt
{
	private static final String CHARSET = "UTF-8";

	/**
	 * Digits are lowercase, so crypt output and getHash results are always lowercase hex, as the
	 * class documents.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * ハッシュ値を取得（16進文字列）
	 * @param sCryptWay	ハッシュ方式（アプレットの crypt パラメータ: MD5, SHA-1/SHA1, SHA-256/SHA256 など）
	 * @param sLine		ハッシュする文字列
	 * @return			ハッシュ値の16進文字列（小文字）
	 * @throws NoSuchAlgorithmException	未知のハッシュ方式
	 * @throws UnsupportedEncodingException	UTF-8 が使えない場合
	 */
	public static String getHash(String sCryptWay, String sLine)
		throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md = MessageDigest.getInstance(getAlgorithm(sCryptWay));
		return toHex(md.digest(sLine.getBytes(CHARSET)));
	}

	/**
	 * 暗号化
	 * @param sKey		鍵（getHash を連結した文字列）
	 * @param sPlain	平文
	 * @return			暗号文（16進文字列）
	 * @throws UnsupportedEncodingException	UTF-8 が使えない場合
	 */
	public String crypt(String sKey, String sPlain) throws UnsupportedEncodingException
	{
		return toHex(xor(sKey.getBytes(CHARSET), sPlain.getBytes(CHARSET)));
	}

	/**
	 * 復号化
	 * @param sKey		鍵（getHash を連結した文字列）
	 * @param sCipher	暗号文（16進文字列）
	 * @return			平文
	 * @throws UnsupportedEncodingException	UTF-8 が使えない場合
	 * @throws IllegalArgumentException	暗号文が16進文字列でない場合
	 */
	public String decrypt(String sKey, String sCipher) throws UnsupportedEncodingException
	{
		// trim drops whitespace around the cipher text, such as a trailing line break, before the
		// even-length check in fromHex.
		return new String(xor(sKey.getBytes(CHARSET), fromHex(sCipher.trim())), CHARSET);
	}

	// crypt パラメータをMessageDigestのアルゴリズム名にする。未指定時はSHA-1。
	private static String getAlgorithm(String sCryptWay)
	{
		if (( sCryptWay == null ) || (sCryptWay.trim().equals(""))) {
			return "SHA-1";
		}
		String sWay = sCryptWay.trim().toUpperCase();
		if (sWay.equals("SHA1") || sWay.equals("SHA")) {
			return "SHA-1";
		}
		if (sWay.equals("SHA256")) {
			return "SHA-256";
		}
		// Other names are passed on uppercased, e.g. "md5" becomes "MD5"; an unknown name makes
		// getInstance throw NoSuchAlgorithmException.
		return sWay;
	}

	private static byte[] xor(byte[] bKey, byte[] bData)
	{
		// An empty key would make i % bKey.length throw ArithmeticException, so it is rejected
		// with a clearer message.
		if (bKey.length == 0) {
			throw new IllegalArgumentException("empty key");
		}
		byte[] bOut = new byte[bData.length];
		for (int i = 0; i < bData.length; i++) {
			// The key repeats over the data: with a 40-byte key, data byte 40 uses key byte 0. XOR
			// is its own inverse, so crypt and decrypt share this step.
			bOut[i] = (byte)(bData[i] ^ bKey[i % bKey.length]);
		}
		return bOut;
	}

	private static String toHex(byte[] bData)
	{
		StringBuffer sb = new StringBuffer(bData.length * 2);
		for (int i = 0; i < bData.length; i++) {
			// The mask drops sign-extended bits of negative bytes: byte 0xAB is -85, -85 >> 4 is
			// -6, and -6 & 0x0f is 0x0a, giving 'a'.
			sb.append(HEX[(bData[i] >> 4) & 0x0f]);
			sb.append(HEX[bData[i] & 0x0f]);
		}
		return sb.toString();
	}

	private static byte[] fromHex(String sHex)
	{
		if ((sHex.length() % 2) != 0) {
			throw new IllegalArgumentException("odd length of hex data");
		}
		byte[] bOut = new byte[sHex.length() / 2];
		for (int i = 0; i < bOut.length; i++) {
			// Character.digit accepts both cases, so upper- and lowercase hex both decode.
			int iHigh = Character.digit(sHex.charAt(i * 2), 16);
			int iLow = Character.digit(sHex.charAt(i * 2 + 1), 16);
			if (( iHigh < 0 ) || ( iLow < 0 )) {
				throw new IllegalArgumentException("invalid hex data");
			}
			bOut[i] = (byte)((iHigh << 4) | iLow);
		}
		return bOut;
	}
}
