/*
 * Adapter with no extra fields; it declares an explicit public no-argument constructor, which the
 * reflective factory needs, and all of its methods return empty strings or false.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

public class SO_sllConfirm_IpCom_S1200 extends SO_sllConfirm {

	public SO_sllConfirm_IpCom_S1200(){
	}

	public String getPostMessage() throws UnsupportedEncodingException{
        StringBuffer sb = new StringBuffer();
        return sb.toString();
	}

	public void setReceiveMessage(HttpServletRequest request)throws Exception{
	}

	public String getString(){
        StringBuffer sb = new StringBuffer();
        return sb.toString();
	}

	public boolean chkStatus(RO_basic roBasic) {
		return false;
	}
}
