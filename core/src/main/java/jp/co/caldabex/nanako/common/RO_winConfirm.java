/*
 * Extends RO_confirm with a domain user and password carried as WU and WP. setReceiveMessage
 * parses ST, CC, CH, DT, EM and CHA into fields inherited from the superclass, plus WU and WP into
 * the private fields. getMessage writes ST, EM, CC, CH, DT, WU, WP and CHA in that order, and
 * doResponseWrite prints that text and returns it. Unknown keys are ignored, and a repeated key
 * keeps its last value.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class RO_winConfirm extends RO_confirm {

	/**
	 * Empty until a WU line arrives; it is written through setDomainUser and read by getMessage
	 * through getDomainUser.
	 */
	private String domainUser = "";
	private String domainPW= "";

	@Override
	public String doResponseWrite(PrintWriter writer) {
	    String strMessage = this.getMessage();
	    writer.print(strMessage);
	    return strMessage;
	}

	@Override
	public void setReceiveMessage(BufferedReader reader) throws IOException {
        String line = null;
        int i;

        while ( ( line = reader.readLine() ) != null ) {
            if((i = line.indexOf('=')) != -1) {
                if (line.substring(0,i).equals("ST")) {
                    String STstring = line.substring(i+1);
                    status = Integer.parseInt(STstring);
                }else if (line.substring(0,i).equals("CC")) {
                    String CCstring = line.substring(i+1);
                    // getBytes() only sizes the array; each slot then holds the digit value, so
                    // CC=51 becomes {5,1}.
                    challenge = CCstring.getBytes();
                    for(int cc = 0; cc < CCstring.length(); cc++){
                        challenge[cc] = (byte)(CCstring.charAt(cc) - '0');
                    }
                }else if (line.substring(0,i).equals("CH")) {
                    String CHstring = line.substring(i+1);
                    chance = Integer.parseInt(CHstring);
                }else if (line.substring(0,i).equals("DT")) {
                    lastDT = line.substring(i+1);
                }else if (line.substring(0,i).equals("EM")) {
                    emsg = line.substring(i+1);
                }else if (line.substring(0,i).equals("WU")) {
                	// Parsed values go through the setters, so an override of setDomainUser or
                	// setDomainPW also sees them.
                	setDomainUser(line.substring(i+1));
                }else if (line.substring(0,i).equals("WP")) {
                	setDomainPW(line.substring(i+1));
                }else if (line.substring(0,i).equals("CHA")) {
                    charcheck = line.substring(i+1);
                }
            }
        }		
	}

	@Override
	public String getMessage() {
        // An empty challenge is replaced by getZeroChallenge() and kept in the inherited field.
        if(challenge.length == 0) challenge = this.getZeroChallenge();
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("ST=" + Integer.toString(status) + "\r\n");
        // EM is written before CC here, while RO_sllconfirm writes CC first, so readers of this
        // output must not assume one key order across reply types.
        sbRes.append("EM=" + this.emsg + "\r\n");
        sbRes.append("CC=");
        for(int i=0; i<challenge.length; i++){
            sbRes.append(Byte.toString(challenge[i]));
        }
        sbRes.append("\r\n");
        sbRes.append("CH=" + Integer.toString(this.chance) + "\r\n");
        sbRes.append("DT=" + this.lastDT + "\r\n");
        sbRes.append("WU=" + this.getDomainUser() + "\r\n");
        // The domain password is written back as received, defaulting to an empty string.
        sbRes.append("WP=" + this.getDomainPW() + "\r\n");
        sbRes.append("CHA=" + this.charcheck + "\r\n");
        return sbRes.toString();
	}

	public String getDomainPW() {
		return domainPW;
	}

	public void setDomainPW(String domainPW) {
		this.domainPW = domainPW;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

}
