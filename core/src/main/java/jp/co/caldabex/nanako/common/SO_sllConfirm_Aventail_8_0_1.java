/*
 * Adapter for one optional realm field. chkStatus requires the realm to be among the configured
 * sll.form.realm candidates. getPostMessage sends it as a URL-encoded parameter, and getString
 * returns it for storage.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.util.CommonException;

public class SO_sllConfirm_Aventail_8_0_1 extends SO_sllConfirm {
	public String	realm		= null;

	/**
	 *　Aventailのステータスチェック
	 */
	public boolean chkStatus(RO_basic roBasic){
        String[] strRealms = null;
        try{
            strRealms = getArrangementProperty("sll.form.realm.","sll.form.realm.length");
            if(strRealms.length <= 1){ //候補が1件以下の場合、チェックしない
                return false;
            }
            if(chkStrings(strRealms,realm) == false){
                // Returning true signals an error: status 24 with EM_SLL_REALM for an unmatched or
                // null realm, or status 3 when the candidate list cannot be read.
                roBasic.status = 24;
                roBasic.emsg = "EM_SLL_REALM";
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
        // A null or empty realm adds nothing; otherwise the fragment is "&realm=" plus the UTF-8
        // URL-encoded value.
        if(realm!=null&&!realm.equals("")) sb.append("&realm="+URLEncoder.encode(realm, "UTF-8"));
        return sb.toString();
	}

	public void setReceiveMessage(HttpServletRequest request)throws Exception{
        realm = request.getParameter("realm");
	}

	public String getString(){
        StringBuffer sb = new StringBuffer();
        sb.append(realm);
        return sb.toString();
	}
}
