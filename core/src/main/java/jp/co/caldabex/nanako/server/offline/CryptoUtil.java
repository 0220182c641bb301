/*
 * Static byte and crypto helpers: AES-CTR cipher setup, running a Cipher over streams or files,
 * SHA-256 hashing, and conversions from byte arrays to hex, binary and decimal text.
 * EncryptionWinAccount hashes a seed, cuts the key and IV out of the hash with subArray, builds a
 * cipher with getEnAesCtrCipher and runs the data through streamCrypto. The only shared state is
 * one lazily created SHA-256 digest, guarded by its synchronized method.
 */
package jp.co.caldabex.nanako.server.offline;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	/**
	 * InputStreamより読みこんだデータを暗号化してOutputStreamに流す
	 * @param ins 読み込み元
	 * @param outs 書き込み先
	 * @param cipher 暗号化に利用するCipher
	 * @throws IOException InputStream,OutputStreamに対するread/writeに失敗した場合
	 */
	public static void streamCrypto(InputStream ins,OutputStream outs,Cipher cipher) throws IOException {
		
		// Closing cis at the end also closes ins, while outs stays open for the caller to flush
		// and close.
		CipherInputStream cis = new CipherInputStream(ins,cipher);

		byte[] b = new byte[8];

		int i = -1;

		while ((i = cis.read(b)) != -1) {
			outs.write(b,0,i);
		}
		cis.close();
	}
	
	public static void fileCrypto(File inFile,File outFile,Cipher cipher) throws IOException {
		FileInputStream fin = new FileInputStream(inFile);
		BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(outFile));
		streamCrypto(fin, bout, cipher);
		
		fin.close();
		bout.close();
	}

	/**
	 * InputStreamより読みこんだデータをHEX形式に変換してOutputStreamに流す
	 * @param ins
	 * @param outs
	 * @throws IOException
	 */
	public static void streamToHex(InputStream ins,OutputStream outs) throws IOException {
		int i  = -1;
		while((i = ins.read()) != -1) {
			// Each input byte becomes two uppercase hex characters; for example, 0x3F writes "3F".
			outs.write(byteToHexString((byte)i).getBytes());
		}
	}

	public static void fileToHex(File inFile,File outFile) throws IOException {
		FileInputStream fin = new FileInputStream(inFile);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
		streamToHex(fin,bos);
		
		bos.close();
		fin.close();
	}

	public static String arrayToHexString(byte[] byteData) {
		
		char[] hexArray = new char[byteData.length*2];

		for (int i = 0;i < byteData.length; i++) {
			// Masking before the shift drops sign extension: byte 0xFF (-1) gives high 15 and low
			// 15, so {0x0A,(byte)0xFF} becomes "0AFF".
			int high = (byteData[i] & 0xf0)>>4;
			int low = byteData[i] & 0xf;
			hexArray[i*2+1] = getHexChar(low);
			hexArray[i*2] = getHexChar(high);
		}
		return String.valueOf(hexArray);
	}
	
	public static String arrayToBinString(byte[] data) {
		// BigInteger reads the bytes as two's complement and testBit follows that form, so each
		// input bit shows up with leading zeros kept. For example, {0x05} gives "00000101" and
		// {(byte)0x80} gives "10000000".
		BigInteger bi = new BigInteger(data);
		int bitSize = data.length * Byte.SIZE;
		StringBuilder retBuffer = new StringBuilder();
		for(int i = 0;i < bitSize;i++) {
			retBuffer.append((bi.testBit(i)) ? "1" : "0");
		}
		return retBuffer.reverse().toString();
	}

	
	private static char getHexChar(int c) {
		switch(c) {
			case 0x0: return '0';
			case 0x1: return '1';
			case 0x2: return '2';
			case 0x3: return '3';
			case 0x4: return '4';
			case 0x5: return '5';
			case 0x6: return '6';
			case 0x7: return '7';
			case 0x8: return '8';
			case 0x9: return '9';
			case 0xa: return 'A';
			case 0xb: return 'B';
			case 0xc: return 'C';
			case 0xd: return 'D';
			case 0xe: return 'E';
			case 0xf: return 'F';
		}
		return '0';
	}

	private static String byteToHexString(byte b) {
		int high = (b & 0xf0)>>4;
		int low = b & 0xf;
		char[] ret = new char[2];
		ret[1] = getHexChar(low);
		ret[0] = getHexChar(high);
		return String.valueOf(ret);
	}
	
	/**
	 * Odd-length input gains a leading zero, so "ABC" is read as "0ABC" and gives
	 * {0x0A,(byte)0xBC}. A pair that is not hex throws NumberFormatException. Unlike the other
	 * helpers, this method needs an instance.
	 */
	public byte[] hexToByteArray(String hexString) throws NumberFormatException{

		if (hexString.length() == 0 ) { return new byte[0]; }

		if ((hexString.length() % 2) > 0) {
			hexString = "0" + hexString;
		}

		byte[] byteArray = new byte[hexString.length()/2];
		String twoDigitHex;

		for(int i = 0; i < byteArray.length; i++) {
			twoDigitHex = hexString.substring(i*2, (i*2) + 2);
			byteArray[i] = (byte) Integer.parseInt(twoDigitHex, 16);
		}
		return byteArray;
	}

	/**
	 * 引数（バイト配列）を符号なし10進数の文字列に変換
	 */
	public static String arrayToDecimalString(byte[] digest) {
		// Signum 1 reads the bytes as unsigned, so {(byte)0xFF} gives "255" and not "-1".
		BigInteger bi = new BigInteger(1, digest);
		return bi.toString();
	}
	
	/**
	 * 引数（バイト配列）を乱数として使用するための10進文字列に変換｡
	 * 先頭からのバイト数から計算される桁数を満たすために0詰め
	 * また､計算される桁数を超える場合は先頭から溢れた分の桁数を除去する
	 * @param digest
	 * @return 整形済み文字列
	 */
	public static String arrayToDecimalRandom(byte[] digest) {
		StringBuilder decString = new StringBuilder(CryptoUtil.arrayToDecimalString(digest));
		// Target length is floor(bits x log10 2): 1 byte gives 2 digits and a 32-byte digest gives
		// 77. With one byte, {0x05} pads "5" to "05" and {(byte)0xFF} trims "255" to "55".
		double figures = Math.floor((double)(digest.length * Byte.SIZE) * Math.log10(2));
		while (decString.length() < figures) {
			decString.insert(0,"0");
		}
		while (figures < decString.length()) {
			decString.deleteCharAt(0);
		}
		return decString.toString();
	}

	public static byte[] rotateLeft(byte[] data,int rotation) {
		// Rotates the whole array as one big-endian bit string, one bit per pass; a rotation of
		// zero or less returns an unchanged copy.
		byte[] retData = data.clone();
		for (int i = 0; i < rotation; i++) {
			retData = rotateLeftOne(retData);
		}
		return retData;
	}

	public static byte[] rotateLeftOne(byte[] data) {
		byte[] retData = new byte[data.length];
		// The top bit of the first byte wraps into the lowest bit of the last byte, so data must
		// hold at least one byte. Walking back from the end, each byte takes in the top bit of the
		// byte after it. For example, {(byte)0x80,0x01} becomes {0x00,0x03}.
		byte topBit = (byte)((data[0] >> 7 != 0 ) ? 1 : 0);
		for (int i = 0;i < data.length;i++) {
			byte b = data[data.length-1-i];
			retData[data.length-1-i] = (byte)((b << 1) | topBit);
			topBit = (byte)((b >> 7 != 0) ? 1 : 0);
		}
		return retData;
	}

	public static Cipher getAesCtrCipher(byte[] key, byte[] iv,int cryptoMode) throws InvalidKeyException, InvalidAlgorithmParameterException{
		Cipher aes;

		try {
			SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv); 
			// CTR needs no padding, so the output is as long as the input; the key must be 16, 24
			// or 32 bytes and the IV 16 bytes. Missing algorithm or padding support is rethrown as
			// an Error, so callers only handle key and IV exceptions.
			aes = Cipher.getInstance("AES/CTR/NoPadding");
			aes.init(cryptoMode, keyspec, ivSpec);
		} catch (NoSuchAlgorithmException nae) {
			throw new Error(nae);
		} catch (NoSuchPaddingException nspe) {
			throw new Error(nspe);
		}
		return aes;

	}
	
	public static Cipher getDeAesCtrCipher(byte[] key,byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		return getAesCtrCipher(key, iv,Cipher.DECRYPT_MODE);
	}
	
	public static Cipher getEnAesCtrCipher(byte[] key,byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		return getAesCtrCipher(key, iv,Cipher.ENCRYPT_MODE);
	}

	public static byte[] subArray(byte[] data,int start,int size) {
		
		// Copies at most size bytes, fewer when the array ends first. From a 32-byte hash, start
		// 16 with size 16 gives 16 bytes, and start 20 with size 16 gives 12.
		int realSize = Math.min(data.length - start, size);
		byte[] retArray = new byte[realSize];
		System.arraycopy(data, start, retArray, 0, realSize);
		return retArray;
	}
	
	private static MessageDigest sha256Digest;
	
	public static byte[] hashSHA256(String inputMessage) {
		// The String is encoded with the platform default charset before hashing.
		return hashSHA256(inputMessage.getBytes());
	}
	
	public synchronized static byte[] hashSHA256(byte[] inputData) {
		try {
			// The shared digest is created on first use; the method lock keeps two threads from
			// using it at once, and reset clears any earlier state.
			if (sha256Digest == null) {
				sha256Digest = MessageDigest.getInstance("SHA-256");
			}
			sha256Digest.reset();
			sha256Digest.update(inputData);
			return sha256Digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw  new Error(e);
		}
	}
	
	public static byte[] getHashMessage(String hashType,byte[] inputData) throws NoSuchAlgorithmException{
		
		MessageDigest md = MessageDigest.getInstance(hashType);
		md.update(inputData);
		return md.digest();
	}

	public static byte[] appendByteArray(byte[] source, byte[] appendix) {
		// A null source counts as empty, so {1,2} plus {3} gives {1,2,3} and null plus {3} gives
		// {3}.
		if (source == null) {
			source = new byte[0];
		}
		byte[] retArray = new byte[source.length + appendix.length];
		System.arraycopy(source, 0, retArray, 0, source.length);
		System.arraycopy(appendix, 0, retArray, source.length, appendix.length);
		return retArray;
	}
}
