/*
 * Turns Windows accounts into a short XML text, encrypts it with AES-CTR for each offline matrix,
 * and stores the result on the matrix as an uppercase hex string. The key and the IV both come
 * from one SHA-256 hash of the login ID, the matrix password and its pattern number, joined with
 * "@". Accounts passed together must share one login ID; otherwise the matrix is left untouched.
 * Because the password and pattern number enter the seed, each matrix gets its own key.
 */
package jp.co.caldabex.nanako.server.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;

import jp.co.caldabex.nanako.admin.model.WinAccount;

/**
 * WinAccountの暗号化に関するクラス
 *
 */
public class EncryptionWinAccount {

	private static final String KEY_SEED_JOIN_SEPARATOR = "@";
	private static final String XML_START_TAG_WINDOWS_ACCOUNT = "<windowsaccount>";
	private static final String XML_START_TAG_ID = "<id>";
	private static final String XML_END_TAG_ID = "</id>";
	private static final String XML_START_TAG_PASSWORD = "<password>";
	private static final String XML_END_TAG_PASSWORD = "</password>";
	private static final String XML_START_TAG_DOMAIN = "<domain>";
	private static final String XML_END_TAG_DOMAIN = "</domain>";
	private static final String XML_END_TAG_WINDOWS_ACCOUNT = "</windowsaccount>";

	private static final String XML_SPECIAL_AMPERSAND = "&amp;";
	private static final String XML_SPECIAL_LEFT_ANGLE_BRACKET = "&lt;";
	private static final String XML_SPECIAL_RIGHT_ANGLE_BRACKET = "&gt;";
	private static final String XML_SPECIAL_STRAIGHT_QUOTATION_MARK = "&quot;";
	private static final String XML_SPECIAL_APOSTROPHE = "&apos;";

	/**
	 * MdlOfflineMatrixに対してmdlWinAccountの暗号化を行いmdlofflineMatrixを変更します。
	 * @param mdlWinAccounts 暗号化対象
	 * @param mdlofflineMatrixs 暗号化に利用する変数及び暗号化文字列セット先
	 */
	public static void Encryption(WinAccount[] mdlWinAccounts,MdlOfflineMatrix[] mdlofflineMatrixs) {

		// With an empty matrix array nothing happens, and the accounts are never read.
		if (mdlofflineMatrixs.length == 0) { return; }

		for (int i = 0;i < mdlofflineMatrixs.length;i++) {
			MdlOfflineMatrix mdlofflineMatrix = mdlofflineMatrixs[i];
			Encryption(mdlWinAccounts,mdlofflineMatrix);
		}
	}
	
	public static void Encryption(WinAccount[] mdlWinAccount,MdlOfflineMatrix mdlofflineMatrix) {
		String loginID = getLoginIDArray(mdlWinAccount);
		// Null means the accounts were empty or had different login IDs, so no data is set on this
		// matrix.
		if (loginID == null) { return; }
		
		// All accounts go into one concatenated string of windowsaccount elements, with no
		// enclosing root element.
		String winAccountXml = toXmlWinAccount(mdlWinAccount);
		EncryptionMain(winAccountXml,loginID,mdlofflineMatrix);
	}

	/**
	 * MdlOfflineMatrixに対してmdlWinAccountの暗号化を行いmdlofflineMatrixを変更します。
	 * @param mdlWinAccount 暗号化対象
	 * @param mdlofflineMatrix 暗号化に利用する変数及び暗号化文字列セット先
	 */
	public static void Encryption(WinAccount mdlWinAccount,MdlOfflineMatrix mdlofflineMatrix) {
		WinAccount[] accountArray = new WinAccount[1];
		accountArray[0] = mdlWinAccount;
		Encryption(accountArray,mdlofflineMatrix);
	}
	
	/**
	 * 引数中のloginIDが全て同じか判断し、同じならばそのloginID、違うならばnullを返します。
	 * 引数が空の場合もnullを返します。
	 * @param mdlWinAccount 対象となるWinAccount
	 * @return loginID 全て同じであれば同じloginID
	 * @return null 全て同じでなければnull
	 */
	private static String getLoginIDArray(WinAccount[] mdlWinAccount) {
		if (0 == mdlWinAccount.length) { return null; }
		
		String loginID = mdlWinAccount[0].getLoginID();
		// Example: IDs "u1","u1" give "u1"; IDs "u1","u2" give null at the second entry.
		for (int i = 1;i < mdlWinAccount.length;i++) {
			if (!loginID.equals(mdlWinAccount[i].getLoginID())) {
				return null;
			}
		}
		return loginID;
	}
	
	private static void EncryptionMain(String winAccountXml,String loginID,MdlOfflineMatrix mdlofflineMatrix) {
		// Example: login "user", password "pw" and pattern 3 give the seed "user@pw@3".
		String keySeedString = getKeySeedString(loginID, mdlofflineMatrix);

		// Key and IV are the two halves of the same 32-byte hash, so the key is 16 bytes (AES-128)
		// and the IV is 16 bytes.
		byte[] cryptoKey = genCryptoKey(keySeedString);
		byte[] cryptoIV = genCryptoIV(keySeedString);

		byte[] cryptoData = encryptoData(winAccountXml,cryptoKey,cryptoIV);

		String encryptoDataHex = CryptoUtil.arrayToHexString(cryptoData);

		mdlofflineMatrix.setEncriptData(encryptoDataHex);
	}

	private static byte[] encryptoData(String plainData,byte[] cryptoKey,byte[] cryptoIV) {
		
		try {
			Cipher c = CryptoUtil.getEnAesCtrCipher(cryptoKey, cryptoIV);
			
			// CTR mode uses no padding, so the cipher text has as many bytes as the Windows-31J
			// encoding of the XML. For example, 40 input bytes end up as 80 hex characters.
			ByteArrayInputStream bis = new ByteArrayInputStream(plainData.getBytes("Windows-31j"));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			CryptoUtil.streamCrypto(bis, bos, c);

			bis.close();
			bos.close();
			
			return bos.toByteArray();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the cipher cannot be set up or the stream fails, an empty array comes back and the
		// matrix is given an empty string.
		return new byte[0];
	}

	private static String getKeySeedString(String loginID, MdlOfflineMatrix matrix) {
		return loginID + KEY_SEED_JOIN_SEPARATOR + matrix.getPassword() + KEY_SEED_JOIN_SEPARATOR + matrix.getPatternNo();
	}
	
	private static String toXmlWinAccount(WinAccount[] accounts) {
		
		StringBuilder retBuffer = new StringBuilder();
		
		for (int i = 0;i < accounts.length;i++) {
			retBuffer.append(toXmlWinAccount(accounts[i]));
		}
		return retBuffer.toString();
	}
	
	private static String toXmlWinAccount(WinAccount account) {
		
		StringBuilder retBuffer = new StringBuilder();
		
		retBuffer.append(XML_START_TAG_WINDOWS_ACCOUNT);
		retBuffer.append(XML_START_TAG_ID);
		String domainUser = account.getDomainUser();
		// A null field becomes an empty element rather than the text "null".
		retBuffer.append((domainUser == null) ? "" : replaceXMLSpecialChar(domainUser));
		retBuffer.append(XML_END_TAG_ID);
		retBuffer.append(XML_START_TAG_PASSWORD);
		String domainPW = account.getDomainPW();
		retBuffer.append((domainPW == null) ? "" : replaceXMLSpecialChar(domainPW));
		retBuffer.append(XML_END_TAG_PASSWORD);
		retBuffer.append(XML_START_TAG_DOMAIN);
		String domainName = account.getDomainName();
		retBuffer.append((domainName == null) ? "" : replaceXMLSpecialChar(domainName));
		retBuffer.append(XML_END_TAG_DOMAIN);
		retBuffer.append(XML_END_TAG_WINDOWS_ACCOUNT);

		return retBuffer.toString();
	}

	private static String replaceXMLSpecialChar(String value) {

		// Ampersands must be replaced first; if they were done later, the "&" inside "&lt;" would
		// turn it into "&amp;lt;". The patterns are plain characters in regex terms and the
		// replacements hold no "$" or backslash, so replaceAll acts as a literal replacement.
		return value.replaceAll("&",XML_SPECIAL_AMPERSAND)
					.replaceAll("<",XML_SPECIAL_LEFT_ANGLE_BRACKET)
					.replaceAll(">",XML_SPECIAL_RIGHT_ANGLE_BRACKET)
					.replaceAll("\"",XML_SPECIAL_STRAIGHT_QUOTATION_MARK)
					.replaceAll("'",XML_SPECIAL_APOSTROPHE);
	}

	private static byte[] genCryptoIV(String password) {

		byte[] hashData = CryptoUtil.hashSHA256(password);

		return CryptoUtil.subArray(hashData,16, 16);
	}

	private static byte[] genCryptoKey(String password) {

		byte[] hashData = CryptoUtil.hashSHA256(password);
		return CryptoUtil.subArray(hashData,0,16);
	}
}
