/*
 * Parses a token reply holding a status, a remaining chance count, a DT string, an error message
 * and any number of AT attribute lines. It writes them back as ST, CH, EM, DT, then one AT line
 * per attribute. setReceiveMessage collects the AT values into a new list in arrival order and
 * replaces attributeList only after the reader is exhausted.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class RO_token extends RO_basic implements RO_interface{

    /**
     * Stays -1 when no CH line was parsed.
     */
    public int chance = -1;
    public String lastDT = "";
    /**
     * Raw ArrayList of String values; it is null before the first parse, and getMessage then
     * writes no AT lines.
     */
    public ArrayList attributeList = null;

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
        // A fresh list on each call means a second parse replaces the earlier attributes instead
        // of appending; an IOException mid-read leaves the previous list in place.
        ArrayList atList = new ArrayList();
        while ( ( line = reader.readLine() ) != null ) {
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("CH")) {
                    String CHstring = line.substring(i+1);
                    chance = Integer.parseInt(CHstring);
                }else if (line.substring(0,i).equals("DT")) {
                    lastDT = line.substring(i+1);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else if (line.substring(0,i).equals("AT")) {
                	// Every AT line is kept in order, unlike the scalar keys, where the last value
                	// wins.
                	atList.add(line.substring(i+1));
                }
            }
        }
        this.attributeList = atList;
    }

    /**
     * @return アプリに渡す文字列
     * */
    public String getMessage(){
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(status) + "\r\n");
        sbRes.append("CH=" + Integer.toString(this.chance) + "\r\n");
        sbRes.append("EM=" + this.emsg + "\r\n");
        sbRes.append("DT=" + this.lastDT + "\r\n");
        if(attributeList != null){
            for(int i=0; i < attributeList.size(); i++){
                // The cast to String holds because setReceiveMessage adds only substrings to the
                // list.
                sbRes.append("AT=" + (String)attributeList.get(i) + "\r\n");
            }
        }
        return sbRes.toString();
    }

}
