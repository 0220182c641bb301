/*
 * Parses ST and EM here and hands every other key=value line to the single-line setReceiveMessage
 * of RO_absOffResourcebasic. getMessage writes ST and EM, then appends the superclass's output.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_winOffResourceCharge extends RO_absOffResourcebasic implements RO_interface{

    /**
     * 内容をPrintWriterに書き出す
     * @param writer 書き出し先のPrintWriter
     * @return 書き出した内容
     * */
    @Override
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
    @Override
    public void setReceiveMessage(BufferedReader reader) throws IOException{
        String line = null;
        int i;
        while ( ( line = reader.readLine() ) != null ) {
            // Lines without '=' are skipped here and never reach the superclass.
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else{
                    // The explicit super call selects the base class's String overload, which
                    // handles the line itself.
                    super.setReceiveMessage(line);
                }
            }
        }
    }

    /**
     * @return アプリに渡す文字列
     * */
    @Override
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(this.status) + "\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        // The base class's text comes after the ST and EM lines.
        sbRes.append(super.getMessage());
        return sbRes.toString();
    }
}
