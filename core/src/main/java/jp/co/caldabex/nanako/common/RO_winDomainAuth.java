/*
 * Handles a domain authentication reply. ST and EM are kept here, and every other key=value line
 * is forwarded, one line at a time, to an RO_winOffline object that is created lazily. That object
 * is created on the first line that RO_winOffline.checkReceiveMessage accepts, and from then on it
 * receives every later line other than ST and EM. getMessage writes ST and EM and appends the
 * RO_winOffline's own message when one exists.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_winDomainAuth extends RO_basic implements RO_interface {

	/**
	 * Null until setReceiveMessage or createRO_WinOffline creates it; clearObjOffline sets it back
	 * to null.
	 */
	private RO_winOffline objOffline = null;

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
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else{
                	// Lines that arrive before the first accepted line are dropped, because there
                	// is no object yet to receive them.
                	if(objOffline == null && RO_winOffline.checkReceiveMessage(line)){
                		this.createRO_WinOffline("", 0, 0);
                	}
                	// Once the object exists, every remaining line other than ST and EM reaches
                	// it, including lines that checkReceiveMessage would reject.
                	if(objOffline != null){
                		objOffline.setReceiveMessage(line);
                	}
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
        if(getObjOffline() != null){
        	// The offline message is appended after EM, so its lines follow the two status lines.
        	sbRes.append(this.getObjOffline().getMessage());
        }
        return sbRes.toString();
    }

    /**
     * RO_WinOfflineオブジェクトを生成
     * @return 生成したRO_winOfflineオブジェクト
     */
	public RO_winOffline createRO_WinOffline(String SMXLoginID, int groupID, int receipt) {
		// Replaces any existing offline object and passes this instance to it as the first
		// constructor argument.
		objOffline = new RO_winOffline(this, SMXLoginID, groupID, receipt);
		return objOffline;
	}
	
	public RO_winOffline getObjOffline() {
		return objOffline;
	}

	public void clearObjOffline(){
		objOffline = null;
	}

}
