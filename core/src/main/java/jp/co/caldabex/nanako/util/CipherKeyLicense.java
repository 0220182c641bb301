/*
 * Holds the static encrypting and decrypting ciphers for license codes, built when the class is
 * initialised. The key file is named by the BIN_FILE property. init reads the properties, the hash
 * type and the key path, loads the key and creates both ciphers. On failure it logs and returns,
 * leaving the ciphers as they were.
 */
package jp.co.caldabex.nanako.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.log4j.Category;

/**
 * DESのライセンスキーファイルにより作成される暗号器を使用するための
 * 共通する性質を持つクラス。
 *
 * DESの共通キーファイルにより作成されるBASE64変換のために必要なクラス。
 *
 */
public abstract class CipherKeyLicense extends CipherKey {

	/**
	 * Declared before the static block, so it is already set when init first logs.
	 */
	protected static Category log = Category.getInstance(CipherKeyLicense.class);

	protected static Cipher EnCipher = null;
	protected static Cipher DeCipher = null;
	protected static String KeyFileName = null;
	protected static int Hashtype = 1;
	private static final String _PROPS_DESKEY = "BIN_FILE";

	//
	// 鍵ファイルを読み込み、暗号器と復号器を初期化する
	//
	protected static void init() {

		log.debug("*** Start CipherKeyLicense.java ***");

		//
		// -Dnanako.paramフラグのあるパラメータからnanakosvr.propsを開く。
		//
		if(CipherKeyLicense.readPropertiesFile() == false)
			return;

		//
		// 鍵ファイルを取得
		// propertiesファイルからkeyWordのファイルパス名をget。
		//
		Hashtype = getPropHash();
		KeyFileName = getPropKeyFile(_PROPS_DESKEY);
		if(KeyFileName == null) {
			log.fatal("Properties "+_PROPS_DESKEY+" key missing.");
			return;
		}

		//
		// 鍵ファイルを開いてSecretKeyを得る
		//
		SecretKey key = CipherKey.getKeyFile(KeyFileName);

		// A null cipher from getCipherInstance makes CipherInit throw, which is caught here.
		try {
			log.debug("*** Make makeCipher ("+KeyFileName+") ***");

			//
			// DES/ECB/PKCS5Paddingアルゴリズムの暗号器と復号器を作成
			//
			EnCipher = getCipherInstance();
			CipherInit(EnCipher, Cipher.ENCRYPT_MODE, key);

			DeCipher = getCipherInstance();
			CipherInit(DeCipher, Cipher.DECRYPT_MODE, key);
		}
		catch(Exception e) {
			log.fatal("Error creating cipher.");
			return;
		}
	}

	//static初期化ブロック
	static {
		init();
	}

	public CipherKeyLicense() {
	}

}
