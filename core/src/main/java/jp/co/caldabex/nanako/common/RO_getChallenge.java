/*
 * Holds a challenge reply: a receipt, a box count, challenge digits, and the mouse, password,
 * date-lock, token-display, group and CHA values, plus the inherited status and error message.
 * setReceiveMessage fills these from KEY=value lines, and getMessage writes the same twelve keys
 * back as CRLF-terminated lines.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_getChallenge extends RO_basic implements RO_interface {

    public int receipt; /* 認証ID */
    public int conftype; /* BOXの数 */
    public byte[] challenge; /* チャレンジ */
    public String mouse; /* mouse */
    public int pswdtype; /* 認証パスワード種別 */
    public long pswdterm; /* 認証パスワード有効期限 */
    public String datelock;
    public boolean tokenAlarmDisp; /* ハードウェアトークン表示有無 */
    public int groupId; /* ユーザーの所属グループID */
    public String charcheck;

    /**
     * A fresh object prints zeros and empty values, with TAD=0 and GRP=-1. The empty challenge is
     * expanded only when getMessage runs.
     */
    public RO_getChallenge() {
        receipt = 0;
        conftype = 0;
        this.challenge = new byte[0];
        this.mouse = "";
        this.pswdtype = 0;
        this.pswdterm = 0L;
        this.datelock = "";
        this.tokenAlarmDisp = false;
        this.groupId = -1;
        this.charcheck = "";
    }

    public String doResponseWrite(PrintWriter oStream) {
        String strMessage = this.getMessage();
        oStream.print(strMessage);
        return strMessage;
    }

    public void setReceiveMessage(BufferedReader read) throws IOException {
	String line;
	int i;

        // The key is the text before the first '='. Unlisted keys and lines without '=' are
        // ignored, and a repeated key keeps its last value. A non-numeric ST, RC, BOX, PTY, PTM or
        // GRP value throws NumberFormatException and stops reading, leaving the fields set so far
        // in place.
        while ( ( line = read.readLine() ) != null ) {
        if ((i = line.indexOf('=')) != -1) {
            if (line.substring(0, i).equals("ST")) {
        	String str = line.substring(i + 1);
		super.status = Integer.parseInt(str);
		}
		else if (line.substring(0, i).equals("RC")) {
                	String str = line.substring(i + 1);
			this.receipt = Integer.parseInt(str);
		}
		else if (line.substring(0, i).equals("BOX")) {
                	String str = line.substring(i + 1);
			this.conftype = Integer.parseInt(str);
		}
		else if (line.substring(0, i).equals("CC")) {
                	String str = line.substring(i + 1);
			// Each character becomes its digit value, so CC=0912 gives {0, 9, 1, 2}.
			this.challenge = str.getBytes();
			for (int cc = 0; cc < str.length(); cc++) {
				this.challenge[cc] = (byte) (str.charAt(cc) - '0');
			}
		}
		else if (line.substring(0, i).equals("MO")) {
			this.mouse = line.substring(i + 1);
		}
		else if (line.substring(0, i).equals("EM")) { 
			super.emsg = line.substring(i + 1);
		}
		else if (line.substring(0, i).equals("PTY")) {
		        String str = line.substring(i + 1);
			this.pswdtype = Integer.parseInt(str);
		}
		else if (line.substring(0, i).equals("PTM")) {
                	String str = line.substring(i + 1);
			this.pswdterm = Long.parseLong(str);
		}
		else if (line.substring(0, i).equals("DLK")) {
			this.datelock = line.substring(i + 1);
		}
		else if (line.substring(0, i).equals("TAD")) {
                	String str = line.substring(i + 1);
			// Only the exact text 1 turns the flag on; 0, true or an empty value all leave it
			// false.
			this.tokenAlarmDisp = str.equals("1");
		}
		else if (line.substring(0, i).equals("GRP")) {
                String str = line.substring(i + 1);
        this.groupId = Integer.parseInt(str);
        }
		else if (line.substring(0, i).equals("CHA")) {
			this.charcheck = line.substring(i + 1);
		}
        }
        }



    }

    public String getMessage() {
        // An empty challenge is replaced in the field itself by 256 zeros, so a later length check
        // sees 256 entries.
        if( challenge.length == 0 ){
			challenge = super.getZeroChallenge();
		}
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + super.status + LINE_DIM);
        sbRes.append("RC=" + this.receipt + LINE_DIM);
        sbRes.append("BOX=" + this.conftype + LINE_DIM);
        sbRes.append("CC=");
        for (int i = 0; i < this.challenge.length; i++) {
            sbRes.append(Byte.toString(this.challenge[i]));
        }
        sbRes.append(LINE_DIM);
        sbRes.append("MO=" + this.mouse + LINE_DIM);
        sbRes.append("EM=" + super.emsg + LINE_DIM);
        sbRes.append("PTY=" + this.pswdtype + LINE_DIM);
        sbRes.append("PTM=" + this.pswdterm + LINE_DIM);
        sbRes.append("DLK=" + this.datelock + LINE_DIM);
        // The flag is written as 1 or 0, so it parses back to the same value.
        sbRes.append("TAD=" + (this.tokenAlarmDisp ? "1" : "0") + LINE_DIM);
        sbRes.append("GRP=" + this.groupId + LINE_DIM);
        sbRes.append("CHA="+this.charcheck+LINE_DIM);
        return sbRes.toString();


    }

}
