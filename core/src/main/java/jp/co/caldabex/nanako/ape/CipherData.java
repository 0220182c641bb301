/*
 * Encrypts and decrypts counter strings using the EnCipher and DeCipher objects inherited from
 * License. Ciphertext is carried as text through Conversion's MyBase32 form. Every exception in
 * either direction is printed and rethrown as CommonException SYS020.
 */
package jp.co.caldabex.nanako.ape;

import jp.co.caldabex.nanako.util.Conversion;
import jp.co.caldabex.nanako.util.License;
import jp.co.caldabex.util.CommonException;

/**
 * カウント値暗号化・解読クラス
 *
 * Licenseクラスで定義したEnCipher、DeCipherを使用する
 *
 */
public class CipherData extends License{

	/**
	 * 暗号化
	 *
	 * @param strValue　暗号化したいカウント値
	 * @return 暗号文
	 * @throws CommonException 暗号化失敗
	 */
	protected static String encrypt(String strValue) throws CommonException{
        try {
        	//暗号文を文字列に変換
			byte[] byteCipher = EnCipher.doFinal(strValue.getBytes());
			return Conversion.ByteArrayToMyBase32String(byteCipher);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020");
		}
	}

	/**
	 * 解読
	 *
	 * @param strValue　解読用文字列
	 * @return カウント値
	 * @throws CommonException　解読失敗
	 */
	protected static String decrypt(String strValue) throws CommonException{

		try {
			//文字列をバイト配列に変換
			byte[] byteCipher = Conversion.MyBase32StringToByteArray(strValue);
			//平文
	        byte[] plainTextBA = DeCipher.doFinal(byteCipher);
	        StringBuffer sb = new StringBuffer();
	        // Each plaintext byte becomes one char, which rebuilds single-byte text such as a
	        // digit count.
	        for (int i = 0; i < plainTextBA.length; i++){
	            sb.append((char) plainTextBA[i]);
	        }

			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020");
		}
	}
}
