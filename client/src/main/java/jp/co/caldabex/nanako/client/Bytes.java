/*
 * Converts between byte arrays and hexadecimal text: asHex writes two lowercase digits per byte,
 * high nibble first, and asBin reads digits back in pairs.
 */
package jp.co.caldabex.nanako.client;

/** バイナリ型文字列<->バイナリデータ 相互変換クラス */
public final class Bytes{
	/** アスキー文字列<->バイナリデータ相互変換 */
	public static  String  asHex(byte[] bin){
		StringBuffer  sb = new StringBuffer(bin.length<<1);
		int  h,l;
		for(int i=0; i<bin.length; i++){
			// The byte is sign-extended before the shift, so the mask keeps only the high nibble;
			// 0xAB yields "a" then "b".
			h = (bin[i]>>>4) & 0x0f;
			sb.append(Character.forDigit(h, 16));
			l = bin[i]&0x0f;
			sb.append(Character.forDigit(l, 16));
		}
		return(sb.toString());
	}
	public static  byte[]  asBin(String hex){
		int  h,l,i,j;
		int  len = hex.length();
		if((len&1) != 0) 	System.out.println("info: cut odd");
		// An odd trailing digit is dropped, so "abc" yields the single byte 0xab.
		byte[]  bt = new byte[len>>1];
		for(i=0,j=0; i<bt.length; ){
			char  c;
			c = hex.charAt(j++);
			h = Character.digit(c, 16);
			if(h == -1)	System.out.println("error: HexString=" + c);
			c = hex.charAt(j++);
			l = Character.digit(c, 16);
			if(l == -1)	System.out.println("error: HexString=" + c);
			bt[i++] = (byte)((h<<4)&0xf0 | l&0x0f);
		}
		return(bt);
	}
}
