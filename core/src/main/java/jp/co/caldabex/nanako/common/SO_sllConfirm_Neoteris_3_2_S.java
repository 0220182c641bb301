/*
 * Adapter for one optional authserver field. chkStatus matches it against the configured
 * sll.form.authserver candidates when there are at least two. getPostMessage sends it URL-encoded,
 * and getString returns it for storage.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.util.CommonException;

public class SO_sllConfirm_Neoteris_3_2_S extends SO_sllConfirm {
	public String	authserver		= null;

	/**
	 *　Neoteris v3.2のステータスチェック
	 */
	public boolean chkStatus(RO_basic roBasic){
        String[] strAuthServers = null;
        try{
            strAuthServers = getArrangementProperty("sll.form.authserver.","sll.form.authserver.length");
            if(strAuthServers.length <= 1){ //候補が1件以下の場合、チェックしない
                return false;
            }
            if(chkStrings(strAuthServers,authserver) == false){
                // An unmatched or null authserver sets status 24 with EM_SLL_SERVER; a list that
                // cannot be read sets status 3, and either way true is returned.
                roBasic.status = 24;
                roBasic.emsg = "EM_SLL_SERVER";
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
        // Only a non-empty value is sent, as "&authserver=" followed by the UTF-8 URL-encoded
        // text.
        if(authserver!=null&&!authserver.equals("")) sb.append("&authserver="+URLEncoder.encode(authserver, "UTF-8"));
        return sb.toString();
	}

	public void setReceiveMessage(HttpServletRequest request)throws Exception{
        authserver = request.getParameter("authserver");
	}

	public String getString(){
        StringBuffer sb = new StringBuffer();
        sb.append(authserver);
        return sb.toString();
	}
}
