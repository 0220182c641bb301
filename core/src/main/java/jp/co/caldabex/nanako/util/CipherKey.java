/*
 * Static helpers that load the server properties named by the nanako.param system property, read
 * entries from them, deserialize a DES key from a file, and create and initialise
 * DES/ECB/PKCS5Padding ciphers. Subclasses call readPropertiesFile first, then the property
 * getters, then getKeyFile, getCipherInstance and CipherInit. The loaded Properties is one static
 * field shared by every subclass. Failures are logged and reported as false or null rather than
 * thrown.
 */
package jp.co.caldabex.nanako.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.log4j.Category;

/**
 * DESの共通キーファイルにより作成されるBASE64変換のために必要なクラス。
 *
 */
public abstract class CipherKey {

	protected static Category _log = Category.getInstance(CipherKey.class);
	/**
	 * Null until readPropertiesFile runs; the property getters throw NullPointerException before
	 * that.
	 */
	protected static Properties _properties = null;

	//
	// -Dnanako.paramフラグのあるパラメータから取る。
	//
	protected static boolean readPropertiesFile() {

		String tempstr = System.getProperty("nanako.param");
		tempstr = (tempstr != null && !tempstr.equals(""))? tempstr.trim() : null;
		if(tempstr == null) {
			System.out.println("'-D' option parameter error.");
			return(false);
		}
		// No separator is added, so the property must end with a path separator to point inside a
		// directory.
		String filename = tempstr+"nanakosvr.props";
		_log.debug("file name = "+filename);

		_properties = new Properties();
		try {
			_properties.load(new FileInputStream(filename));
		}
		catch(Exception e) {
			_log.fatal("Properties.load error : "+e.getMessage());
			e.printStackTrace();
			return(false);
		}
		return(true);
	}

	//
	// propertiesファイルからHASH設定をgetする。
	//
	protected static int getPropHash() {

		String tempstr = _properties.getProperty("HASH");
		_log.debug("hashtype= "+tempstr);
		//nullか仕様にないものは1
		if(tempstr == null)
			return(1);
		// Only "0", after trimming, gives 0; a missing or any other value gives 1.
		if(tempstr.trim().equals("0"))
			return(0);
		return(1);
	}

	//
	// propertiesファイルからkeyWordのファイルパス名をget。
	// typeは 文字型
	//
	protected static String getPropKeyFile(String keyWord) {

		String tempstr = _properties.getProperty(keyWord);
		return((tempstr != null && !tempstr.equals(""))? tempstr.trim() : null);
	}

	//
	// 鍵ファイルを開いてSecretKeyを得る
	//
	protected static SecretKey getKeyFile(String KeyFileName) {

		SecretKey key = null;

		try {
			try {
				ObjectInputStream keyFile = new ObjectInputStream(new FileInputStream(KeyFileName));
				// The file must hold a serialized SecretKey. Any read or cast failure returns
				// null.
				key = (SecretKey)keyFile.readObject();
				keyFile.close();
				return(key);
			}
			catch(FileNotFoundException e) {
				_log.fatal(KeyFileName+" not found. : "+e.getMessage());
				e.printStackTrace();
				return key;
			}
			catch(Exception e) {
				_log.fatal("Error reading key. : "+e.getMessage());
				e.printStackTrace();
				return key;
			}
		}
		catch(Throwable e) {
			// それ以外の障害は読み込み済みの鍵（通常null）を返す
			return key;
		}
	}

	//
	// DES/ECB/PKCS5Paddingアルゴリズムの暗号器を取得。
	// 受け取る種別を明確にするため戻り値をCipherとする。
	//
	protected static Cipher getCipherInstance() {

		try {
			// Returns null if the algorithm or padding is unavailable, and passing that null to
			// CipherInit throws NullPointerException.
			return(Cipher.getInstance("DES/ECB/PKCS5Padding"));
		}
		catch(NoSuchAlgorithmException e) {
			_log.fatal("Key is invalid.: " + e.getMessage());
			e.printStackTrace();
			return(null);
		}
		catch(NoSuchPaddingException e) {
			_log.fatal("Key is invalid.: " + e.getMessage());
			e.printStackTrace();
			return(null);
		}
	}

	//
	// 暗号器を初期化。暗号・復号、鍵の指定
	//
	protected static void CipherInit(Cipher EnCipher, int cipherMode, SecretKey key) {

		try {
			// An invalid key is logged and swallowed. The cipher stays uninitialised, so a later
			// doFinal throws IllegalStateException.
			EnCipher.init(cipherMode, key);
		}
		catch(InvalidKeyException e) {
			_log.fatal("Key is invalid. : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public CipherKey() {
	}

}
