/*
 * Carries only a status code and error message. setReceiveMessage reads ST and EM from key=value
 * lines and ignores all other keys, and getMessage writes them back as two CRLF-terminated lines,
 * which doResponseWrite prints and returns.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_log extends RO_basic implements RO_interface{

    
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
        while ( ( line = reader.readLine() ) != null ) {
            // The key is the text before the first '='; lines without '=' are skipped, and a
            // repeated key keeps the last value.
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }
            }
        }
    }

    /**
     * @return アプリに渡す文字列
     * */
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(this.status) + "\r\n");
        // String concatenation writes a null emsg as EM=null.
        sbRes.append("EM=" + this.emsg + "\r\n");
        return sbRes.toString();
    }
    
}
