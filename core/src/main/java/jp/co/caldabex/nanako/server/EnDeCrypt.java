/*
 * Static string helpers around the inherited EnCipher and DeCipher objects. Plain text becomes
 * cipher bytes, which Conversion turns into a base32-style string, and the reverse path undoes
 * both steps. Each method returns null when its cipher is absent or any exception occurs.
 */
package jp.co.caldabex.nanako.server;

import jp.co.caldabex.nanako.util.CipherKeyLicense;

/**
* 暗号化・復号共通クラス
*/
public class EnDeCrypt extends CipherKeyLicense
{

	public static String enCrypt(String plainTextStr)
	{
		boolean	exceptionflag = false;
		boolean	errorflag = false;
		String cipherTextStr = null;
		
		if (EnCipher == null) {
			log.error("Can't Encrypt!!");
			return null;
		}

		try {
			byte[] cipherTextBA = null;
			// The plain text is turned into bytes with the platform's default charset.
			cipherTextBA = EnCipher.doFinal(plainTextStr.getBytes());
			cipherTextStr = jp.co.caldabex.nanako.util.Conversion.ByteArrayToMyBase32String(cipherTextBA);

			// '=' 以降、改行以降を削除
			int i;
			// Padding from the first '=' onward and anything after the first newline are cut off
			// the stored form.
			if( (i = cipherTextStr.indexOf('=')) != -1) {
				cipherTextStr = cipherTextStr.substring(0, i);
			}
			if ((i = cipherTextStr.indexOf('\n')) != -1) {
				cipherTextStr = cipherTextStr.substring(0, i);
			}
		} catch (Exception e) {
			log.error("Error encrypting.");
			exceptionflag	= true;
		}
		
		if (exceptionflag || errorflag) {
			return null;
		}
		
		return cipherTextStr;

	}

	public static String deCrypt(String cipherTextStr)
	{
		boolean	exceptionflag = false;
		boolean	errorflag = false;
		String plainTextStr = new String("");

		if (DeCipher == null) {
			log.error("Can't Decrypt!!");
			return null;
		}

		try {
			byte[] cipherTextBA;
			cipherTextBA = jp.co.caldabex.nanako.util.Conversion.MyBase32StringToByteArray(cipherTextStr);

			byte[] plainTextBA = DeCipher.doFinal(cipherTextBA);
			// Each byte is cast to a char on its own, so only single-byte ASCII text comes back
			// exactly as it was encrypted.
			for(int i=0; i < plainTextBA.length; i++)
				plainTextStr = plainTextStr + (char) plainTextBA[i];

		} catch (Exception e) {
			log.error("Error decrypting.");
			exceptionflag	= true;
		}

		if (exceptionflag || errorflag) {
			return null;
		}
		
		return plainTextStr;
	}

}
