/*
 * Adapter for one optional cadomain field. chkStatus requires it to be among the configured
 * sll.form.cadomain candidates. getPostMessage sends it URL-encoded, and getString returns it for
 * storage.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.util.CommonException;

public class SO_sllConfirm_Safeborder_3 extends SO_sllConfirm {
	public String	cadomain		= null;

	/**
	 *　Safeborderのステータスチェック
	 */
	public boolean chkStatus(RO_basic roBasic){
        String[] strDomain = null;
        try{
        	strDomain = getArrangementProperty("sll.form.cadomain.","sll.form.cadomain.length");
        	// There is no skip for short lists here, so even a single configured domain must
        	// match. With an empty list, chkStrings finds no match and status 24 with
        	// EM_SLL_DOMAIN is set.
        	if(chkStrings(strDomain,cadomain) == false){
        		roBasic.status = 24;
        		roBasic.emsg = "EM_SLL_DOMAIN";
        		return true;
        	}
        }catch(CommonException e){
            roBasic.status = 3;
            roBasic.emsg = "EM_SLL_PROPS";
            return true;
        }
        return false;
	}

	public String getPostMessage() throws UnsupportedEncodingException{
        StringBuffer sb = new StringBuffer();
        // Only a non-empty cadomain is sent, prefixed with "&cadomain=" and UTF-8 URL-encoded.
        if(cadomain!=null&&!cadomain.equals("")) sb.append("&cadomain="+URLEncoder.encode(cadomain, "UTF-8"));
        return sb.toString();
	}

	public void setReceiveMessage(HttpServletRequest request)throws Exception{
        cadomain = request.getParameter("cadomain");
	}

	public String getString(){
        StringBuffer sb = new StringBuffer();
        sb.append(cadomain);
        return sb.toString();
	}
}
