/*
 * Base for reply objects: a CRLF line ending, a status starting at -3 with an empty error message,
 * their accessors, and a 256-byte array of zeros that subclasses print when their challenge is
 * empty.
 */
package jp.co.caldabex.nanako.common;

/**
 * RO::
 */
public abstract class RO_basic {
	/**
	 * var
	 */
	protected final String LINE_DIM = "\r\n" ;
	public int status = -3; /* ステータス */
	public String emsg = ""; /* エラーメッセージ*/

	/**
	 * 0のみの要素をもつbyte[256]を返す
	 * @return byte[256] all 0
	 */
	protected static byte[] getZeroChallenge(){
		byte[] challenge = new byte[256];
		for( int i=0; i<challenge.length;i++ ){
			challenge[i] = 0;
		}
		return challenge;
	}

	public int getStatus(){
		return this.status;
	}
	public String getEmsg(){
		return this.emsg;
	}
	public void setStatus( int status ){
		this.status = status ;
	}
	public void setEmsg( String emsg ){
		this.emsg = emsg ;
	}

}
