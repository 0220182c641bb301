/*
 * Parses a confirmation reply carrying status, challenge digits, a remaining chance count, a DT
 * string, a GP name, an error message and CHA text. It writes them back in the order ST, CC, CH,
 * EM, DT, GP, CHA. setReceiveMessage updates only the fields whose key appears, so the others keep
 * their defaults: chance stays -1 and the strings stay empty. getMessage fills in an empty
 * challenge before writing.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_sllconfirm extends RO_basic implements RO_interface{

    public byte[] challenge = new byte[0];
    /**
     * -1 remains when no CH line was parsed, and getMessage then writes CH=-1.
     */
    public int chance = -1;
    public String lastDT = "";
    public String GPNAMEstr = "";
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
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("CC")) {
                    String CCstring = line.substring(i+1);
                    // The array is sized by getBytes() and then each slot holds the digit value,
                    // so CC=907 becomes {9,0,7}.
                    challenge = CCstring.getBytes();
                    for(int cc = 0; cc < CCstring.length(); cc++){
                        challenge[cc] = (byte)(CCstring.charAt(cc) - '0');
                    }
                }else if (line.substring(0,i).equals("CH")) {
                    String CHstring = line.substring(i+1);
                    // A non-numeric CH value makes Integer.parseInt throw NumberFormatException,
                    // which ends the parse with the fields read so far already set.
                    chance = Integer.parseInt(CHstring);
                }else if (line.substring(0,i).equals("DT")) {
                    lastDT = line.substring(i+1);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else if (line.substring(0,i).equals("GP")) {
                	GPNAMEstr = line.substring(i+1);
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
        // With no CC received, the challenge comes from getZeroChallenge() and stays stored in the
        // field for later calls.
        if(challenge.length == 0) challenge = this.getZeroChallenge();
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(status) + "\r\n");
        sbRes.append("CC=");
        for(int i=0; i<challenge.length; i++){
            // Bytes are joined as decimal text with no separator, so {9,0,7} is written back as
            // CC=907.
            sbRes.append(Byte.toString(challenge[i]));
        }
        sbRes.append("\r\n");
        sbRes.append("CH=" + Integer.toString(this.chance) + "\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        sbRes.append("DT=" + lastDT + "\r\n");
        sbRes.append("GP=" + GPNAMEstr + "\r\n");
        sbRes.append("CHA=" + this.charcheck + "\r\n");
        return sbRes.toString();
    }

}
