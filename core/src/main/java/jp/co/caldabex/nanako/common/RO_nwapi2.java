/*
 * Reads a status, an error message and a counted list of lines from key=value text, and writes
 * them back in the same ST, EM, LC, LN layout. LC sizes the list, and each LN after it fills the
 * next slot in arrival order. When no LC arrives, setReceiveMessage leaves info as an empty array,
 * so getMessage has an array to count once reading has run.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_nwapi2 extends RO_basic implements RO_interface{
    
    public String[] info = null;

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
                    // LC must come before the LN lines and bounds how many there are; for example,
                    // LC=2 followed by two LN lines fills slots 0 and 1.
                    iLC = Integer.parseInt(LCstring);
                    strLN = new String[iLC];
                }else if (line.substring(0,i).equals("LN")) {
                    // At most LC LN lines may follow; one more raises
                    // ArrayIndexOutOfBoundsException, and an LN before any LC finds strLN null.
                    strLN[iCNT] = line.substring(i+1);
                    iCNT++;
                }
            }
        }
        // With LC=3 but only two LN lines, info keeps length 3 and its last slot stays null, which
        // getMessage writes as LN=null.
        info = (strLN != null) ? strLN : new String[0];
    }

    /**
     * @return アプリに渡す文字列
     * */
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(this.status) + "\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        // getMessage throws NullPointerException until setReceiveMessage has set info.
        sbRes.append("LC=" + this.info.length + "\r\n");
        for (int i = 0; i < this.info.length; i++) {
            sbRes.append("LN=" + info[i] + "\r\n");
        }
        return sbRes.toString();
    }
    
    
}
