/*
 * Holds a confirmation reply: challenge digits, a chance count, DT and CHA strings, and the
 * inherited status and error message. setReceiveMessage fills these from KEY=value lines, and
 * getMessage writes the same keys back in that form.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_confirm extends RO_basic implements RO_interface {

	public byte[] challenge;
	public int chance; /* チャンス */
	public String lastDT;
	public String charcheck;

	public RO_confirm() {
		this.challenge = new byte[0];
		this.chance = -1;
		this.lastDT = "";
		this.charcheck = "";
	}

	public String doResponseWrite(PrintWriter oStream) {
        String strMessage = this.getMessage();
        oStream.print(strMessage);
        return strMessage;
	}

	public void setReceiveMessage(BufferedReader read) throws IOException{
		String line;
		int i;

		// Reading runs to end of stream, and the key is the text before the first '='. Lines
		// without '=' or with other keys are skipped, and a repeated key keeps its last value. A
		// non-numeric ST or CH throws NumberFormatException.
		while ( ( line = read.readLine() ) != null ) {
			if ((i = line.indexOf('=')) != -1) {
				if (line.substring(0, i).equals("ST")) {
					String STstring = line.substring(i + 1);
					this.status = Integer.parseInt(STstring);
				}
				else if (line.substring(0, i).equals("CC")) {
					String CCstring = line.substring(i + 1);
					// Each character becomes its digit value, so CC=0427 gives {0, 4, 2, 7}.
					this.challenge = CCstring.getBytes();
					for (int cc = 0; cc < CCstring.length(); cc++) {
						this.challenge[cc] = (byte) (CCstring.charAt(cc) - '0');
					}
				}
				else if (line.substring(0, i).equals("CH")) {
					String CHstring = line.substring(i + 1);
					this.chance = Integer.parseInt(CHstring);
				}
				else if (line.substring(0, i).equals("DT")) {
					this.lastDT = line.substring(i + 1);
				}
				else if (line.substring(0, i).equals("EM")) {
					this.emsg = line.substring(i + 1);
				}
				else if (line.substring(0, i).equals("CHA")) {
					this.charcheck = line.substring(i + 1);
				}

			}
		}

	}

	public String getMessage() {
		// An empty challenge is replaced in the field itself by 256 zeros, so CC then carries 256
		// '0' digits.
		if( challenge.length == 0 ){
			challenge = super.getZeroChallenge();
		}

		StringBuffer sbRes = new StringBuffer();
		/* ステータス */
		sbRes.append("ST=" + Integer.toString(super.status) + LINE_DIM);
		sbRes.append("CC=");
		for (int i = 0; i < this.challenge.length; i++) {
			sbRes.append(Byte.toString(this.challenge[i]));
		}
		sbRes.append(LINE_DIM);
		sbRes.append("CH=" + Integer.toString(this.chance) + LINE_DIM);
		sbRes.append("EM=" + super.emsg + LINE_DIM);
		sbRes.append("DT=" + this.lastDT + LINE_DIM);
		sbRes.append("CHA="+this.charcheck+LINE_DIM );
		return sbRes.toString();

	}
}
