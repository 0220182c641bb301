/*
 * Parses a line-based key=value reply into status, receipt, challenge digits, error message and
 * CHA text, then writes the same keys back out in a fixed order for the app. setReceiveMessage
 * fills the public fields and the inherited status and emsg, and getMessage serializes them;
 * doResponseWrite prints that text and returns it. The reader must be consumed first for received
 * values to appear. Keys not listed are ignored, and a repeated key overwrites the earlier value.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_getPatternChallenge extends RO_basic implements RO_interface{

	public int receipt = 0;
    public byte[] challenge = new byte[0];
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
            // Lines without '=' are skipped; the key is the text before the first '=', so a value
            // may itself contain '='.
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String value = line.substring(i+1);
                    status = Integer.parseInt(value);
                }else if (line.substring(0,i).equals("RC")) {
                    String value = line.substring(i+1);
                    // Integer.parseInt throws NumberFormatException for a non-numeric RC, and it
                    // propagates out of this method.
                    receipt = Integer.parseInt(value);
                }else if (line.substring(0,i).equals("CC")) {
                    String value = line.substring(i+1);
                    // getBytes() only sizes the array; each slot is then overwritten with the
                    // character's offset from '0', so "305" becomes {3,0,5}.
                    challenge = value.getBytes();
                    for(int cc = 0; cc < value.length(); cc++){
                        challenge[cc] = (byte)(value.charAt(cc) - '0');
                    }
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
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
        // With no challenge received, getZeroChallenge() from the base class fills in, and that
        // result is stored back into the field.
        if(challenge.length == 0) challenge = this.getZeroChallenge();
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(status) + "\r\n");
        sbRes.append("RC=" + receipt + "\r\n");
        sbRes.append("CC=");
        for(int i=0; i<challenge.length; i++){
            // Each byte is written as its decimal value with no separator, so {3,0,5} gives CC=305
            // again.
            sbRes.append(Byte.toString(challenge[i]));
        }
        sbRes.append("\r\n");
        sbRes.append("EM=" + emsg + "\r\n");
        sbRes.append("CHA=" + charcheck + "\r\n");
        return sbRes.toString();
    }
    
}
