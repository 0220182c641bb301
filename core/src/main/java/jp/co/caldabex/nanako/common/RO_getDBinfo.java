package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Response object for the DB info reply: ST, EM, then an LC count followed by that many LN lines.
 */
public class RO_getDBinfo extends RO_basic implements RO_interface{

    public String[] info = new String[0];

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
        // Lines without '=' are skipped, and unknown keys are ignored. Each value is everything
        // after the first '=', so a value may itself contain '='.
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
                    // LC must come before any LN line, since LN writes into the array allocated
                    // here. More LN lines than the LC count throw ArrayIndexOutOfBoundsException.
                    strLN = new String[iLC];
                }else if (line.substring(0,i).equals("LN")) {
                    strLN[iCNT] = line.substring(i+1);
                    iCNT++;
                }
            }
        }
        // If no LC line arrived, info becomes null; getMessage then writes LC=0.
        info = strLN;
    }

    /**
     * @return アプリに渡す文字列
     * */
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(this.status) + "\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        // LC is taken from the array length, so LC=0 with no LN lines is written for an empty
        // or null array.
        String[] ary = (this.info != null) ? this.info : new String[0];
        sbRes.append("LC=" + ary.length + "\r\n");
        for (int i = 0; i < ary.length; i++) {
            sbRes.append("LN=" + ary[i] + "\r\n");
        }
        return sbRes.toString();
    }


}
