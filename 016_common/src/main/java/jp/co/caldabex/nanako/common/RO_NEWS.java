/*
 * Carries a news reply: seven news text slots and an INFO number. getMessage writes them, with the
 * inherited status and error message, as CRLF-terminated KEY=value lines, and doResponseWrite
 * prints and returns that text.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import jp.co.caldabex.util.CommonException;

/**
 * RO_NEWS
 */
public class RO_NEWS extends RO_basic implements RO_interface  ,RO_basicNWAPI2 {
	/** Container */
    public CommonException exception;
	public String[] newsData;
	public int info;
	public int newsLine;
	/**
	 * Injector
	 */
	public RO_NEWS() {
		// A fresh object prints NEWS0= through NEWS6= with empty values, then INFO=0.
		info = 0;
		newsLine = 7;
		newsData = new String[newsLine];
        for (int i = 0; i < newsLine; i++) {
        	newsData[i] = "";
        }
        exception= new CommonException();
	}

	/***
	 * 出力を行う。
	 * @param oStream 出力用ストリーム
	 * @return 出力した文字
	 */
	public String doResponseWrite(PrintWriter oStream) {
        String strMessage = this.getMessage();
        oStream.print(strMessage);
        return strMessage;

	}

	public void setReceiveMessage(BufferedReader read) throws IOException{}

	public String getMessage() {
        StringBuffer sbRes = new StringBuffer();
        // The loop follows newsData.length rather than newsLine, so an array of three entries
        // assigned by a caller yields only NEWS0 to NEWS2.
        for (int i=0;i<newsData.length;i++) {
        	sbRes.append("NEWS" + i +"=" + newsData[i] + LINE_DIM);
        }
        sbRes.append("INFO=" + Integer.toString(info) + LINE_DIM);
        sbRes.append("ST=" + Integer.toString(status) + LINE_DIM);
        sbRes.append("EM=" + emsg + LINE_DIM);
		return sbRes.toString();
	}

	public CommonException getException(){
		return exception;
	}
	public void setException(CommonException f){
		exception=f;
	}

}
