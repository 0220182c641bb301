/*
 * Holds the result of a database call; the default status of -3 means failure until a caller
 * overwrites it.
 */
package jp.co.caldabex.nanako.server;

public class RO_DB {
	/** 正常時は 0 非常は 0 以外 */
	public int status;
	public String emsg;
	public int retInt;
	public String retStr;
	public String[] retStrAry;

	public RO_DB() {
		status = -3;
		emsg = "EM_DEFAULT";
		retInt = 0;
		retStr = null;
		retStrAry = null;
	}

}
