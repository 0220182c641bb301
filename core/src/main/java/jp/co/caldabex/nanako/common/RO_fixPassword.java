/*
 * Holds a password-change reply: the inherited status and error message, plus an optional
 * RO_winOffline. That object receives every other received line and appends its own text to the
 * output. It is created while reading or through createRO_WinOffline, and dropped by
 * clearObjOffline.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_fixPassword extends RO_basic implements RO_interface {
    /* RO_winOffline格納オブジェクト */
    private RO_winOffline objOffline = null;

    /***
     * 出力を行う。
     * @param oStream 出力用ストリーム
     * @return 出力した文字
     */
    public String doResponseWrite(PrintWriter oStream) {
        String strMessage = this.getMessage();
        oStream.print(strMessage);
        return strMessage;
    }

    public void setReceiveMessage(BufferedReader read) throws IOException {
        String line;
        int i;

        while ( ( line = read.readLine() ) != null ) {
            if ((i = line.indexOf('=')) != -1) {
                if (line.substring(0, i).equals("ST")) {
                    String stString = line.substring(i + 1);
                    this.status = Integer.parseInt(stString);
                }
                else if (line.substring(0, i).equals("EM")) {
                    this.emsg = line.substring(i + 1);
                }
                else {
                    // Any key other than ST or EM goes to offline handling. The first line that
                    // checkReceiveMessage accepts creates the object with an empty ID and zero
                    // group and receipt, and from then on each such line is forwarded. Lines that
                    // come earlier are lost.
                    if ( (this.objOffline == null) &&
                        RO_winOffline.checkReceiveMessage(line)) {
                        this.createRO_WinOffline("", 0, 0);
                    }

                    if (this.objOffline != null) {
                        this.objOffline.setReceiveMessage(line);
                    }

                }
            }
        }
    }

    public String getMessage() {
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(super.status) + LINE_DIM);
        sbRes.append("EM=" + super.emsg + LINE_DIM);
        // The offline text follows ST and EM, so without an offline object only those two lines
        // are written.
        if (this.getObjOffline() != null) {
            sbRes.append(this.getObjOffline().getMessage());
        }

        return sbRes.toString();
    }

    public RO_winOffline createRO_WinOffline(String SMXLoginID, int groupID,
                                             int receipt) {
        this.objOffline = new RO_winOffline(this, SMXLoginID, groupID, receipt);
        return this.objOffline;
    }

    public RO_winOffline getObjOffline() {
        return this.objOffline;
    }

    public void clearObjOffline() {
        this.objOffline = null;
    }
}
