/*
 * Generic reply that holds a status, an error message and an LC-counted list of LN values in
 * retStrAry. setReceiveMessage reads key=value lines, allocates the list when LC arrives and fills
 * it in arrival order. getMessage writes ST, EM, LC and then one LN line per entry.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_standard extends RO_basic implements RO_interface{

	/**
	 * Stays null until an LC line is parsed; setReceiveMessage also sets it back to null when the
	 * input has no LC line.
	 */
	public String[] retStrAry = null;
	
    /**
     * 内容をPrintWriterに書き出す
     * @param writer 書き出し先のPrintWriter
     * @return 書き出した内容
     * */
    public String doResponseWrite(PrintWriter writer){
        String strMessage = this.getMessage();
        writer.print(strMessage);
        return strMessage;
    }
    /**
     * 変数にメッセージを設定する
     * @param reader 読み込み元のBufferedReader
     * @throws IOException
     * */
    public void setReceiveMessage(BufferedReader reader) throws IOException{
        String line = null;
        int i;
        int iLC = 0;
        int iCNT = 0;
        String[] strLN = null;
        while ( ( line = reader.readLine() ) != null ) {
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else if (line.substring(0,i).equals("LC")) {
                    String LCstring = line.substring(i+1);
                    iLC = Integer.parseInt(LCstring);
                    // LC=0 gives an empty list, and any LN line after it would index past the
                    // array.
                    strLN = new String[iLC];
                }else if (line.substring(0,i).equals("LN")) {
                	// LN lines must follow LC, because strLN is null until LC allocates it; iCNT
                	// tracks the next free slot.
                	strLN[iCNT] = line.substring(i+1);
                    iCNT++;
                }
            }
        }
        // Slots left unfilled because fewer LN lines than LC arrived stay null, and getMessage
        // writes them as LN=null.
        retStrAry = strLN;
    }

    /**
     * @return アプリに渡す文字列
     * */
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(this.status) + "\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        // A null retStrAry is written as an empty list.
        String[] ary = (this.retStrAry != null) ? this.retStrAry : new String[0];
        sbRes.append("LC=" + ary.length + "\r\n");
        for (int i = 0; i < ary.length; i++) {
            sbRes.append("LN=" + ary[i] + "\r\n");
        }
        return sbRes.toString();
    }

}
