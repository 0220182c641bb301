/*
 * Adapter for one optional group field from the login request. setReceiveMessage re-decodes it as
 * UTF-8, and chkStatus requires it to be among the configured sll.form.group candidates.
 * getPostMessage sends it URL-encoded, and getString returns it for storage.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.util.CommonException;

public class SO_sllConfirm_Neoteris_3_2_L extends SO_sllConfirm {
	public String	group		= null;

	/**
	 *　Neoteris v3.2のステータスチェック
	 */
	public boolean chkStatus(RO_basic roBasic){
		String[] strGroups = null;
        try{
            strGroups = getArrangementProperty("sll.form.group.","sll.form.group.length");
            if(strGroups.length <= 1){ //候補が1件以下の場合、チェックしない
                return false;
            }
            if(chkStrings(strGroups,group) == false){
                // A group outside the list, or a null group, sets status 24 with EM_SLL_GROUP; an
                // unreadable list sets status 3, and both cases return true.
                roBasic.status = 24;
                roBasic.emsg = "EM_SLL_GROUP";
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
        if(group!=null&&!group.equals("")) sb.append("&group="+URLEncoder.encode(group, "UTF-8"));
        return sb.toString();
	}

	public void setReceiveMessage(HttpServletRequest request)throws Exception{
        group = request.getParameter("group");
        if(group != null)
            group = new String(group.getBytes("8859_1"), "UTF-8");
	}

	public String getString(){
        StringBuffer sb = new StringBuffer();
        sb.append(group);
        return sb.toString();
	}
}
