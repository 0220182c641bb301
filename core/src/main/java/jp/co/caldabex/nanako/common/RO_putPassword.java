/*
 * Carries a password-step reply: status, challenge digits, error message, PW text and CHA text.
 * setReceiveMessage parses key=value lines into these fields, and getMessage writes them back in
 * the order ST, CC, EM, PW, CHA. doResponseWrite prints that text and returns it. Unknown keys and
 * lines without '=' are ignored, and a repeated key keeps its last value.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_putPassword extends RO_basic implements RO_interface{

    public byte[] challenge = new byte[0];
    public String pswdinf = "";
    public String charcheck = "";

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
            // The key is the text before the first '=', so any '=' inside a value is kept in the
            // value.
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("CC")) {
                    String CCstring = line.substring(i+1);
                    // getBytes() only sizes the array; every slot is then replaced by the
                    // character's offset from '0', so CC=42 becomes {4,2}.
                    challenge = CCstring.getBytes();
                    for(int cc = 0; cc < CCstring.length(); cc++){
                        challenge[cc] = (byte)(CCstring.charAt(cc) - '0');
                    }
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else if (line.substring(0,i).equals("PW")) {
                    pswdinf = line.substring(i+1);
                }else if (line.substring(0,i).equals("CHA")) {
                	charcheck = line.substring(i+1);
                }
            }
        }
    }

    /**
     * @return アプリに渡す文字列
     * */
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(status) + "\r\n");
        sbRes.append("CC=");
        // Unlike RO_getPatternChallenge, an empty challenge is not filled in here, so with no CC
        // received the line is written as just CC=.
        for(int i=0; i<challenge.length; i++){
            sbRes.append(Byte.toString(challenge[i]));
        }
        sbRes.append("\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        // The PW value is written exactly as received, or as an empty string if no PW line
        // arrived.
        sbRes.append("PW=" + this.pswdinf + "\r\n");
        sbRes.append("CHA=" + this.charcheck + "\r\n");
        return sbRes.toString();
    }

}
