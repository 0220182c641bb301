/*
 * Carries a server name and a flag for a confirmation check, and tests the server against lists
 * read through getArrangementProperty. getPostMessage writes the two fields, and setReceiveMessage
 * reads them back from a request. chkStatus returns true after recording a status and message key
 * on the RO_basic passed in, and returns false when the server passes.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.util.CommonException;

public class SO_sllConfirm_Swanstor_1 extends SO_sllConfirm{
  /** メンバー変数。 */
  public String server=null;
  public boolean groupNameUsed=false;

  public SO_sllConfirm_Swanstor_1() {}
  
  public boolean chkStatus(RO_basic roBasic){
    final String mid="SO_sllConfirm_Swanstor_1#chkStatus()";
    String[] strGroups;
    String[] strServs;
    try{
      // With groupNameUsed set, only the group list is consulted and the station list is never
      // read.
      if(groupNameUsed){
        strGroups = getArrangementProperty("sll.form.AreaBeGroup.","sll.form.AreaBeGroup.length");
        if(!chkStrings(strGroups,server)){
          roBasic.status = 24;
          roBasic.emsg="EM_SLL_GROUP";
          return true;
        }else{
          return false;
        } 
      }
      strServs = getArrangementProperty("sll.form.AreaBeStation.","sll.form.AreaBeStation.length");
      if(chkStrings(strServs,server)){
        return false;
      }
    }catch (CommonException e) {
      // Status 3 with EM_SLL_PROPS marks a failure to read either list.
      roBasic.status = 3;
      roBasic.emsg="EM_SLL_PROPS";
      return true;
    }
    // Reached only when server is not matched in the station list.
    roBasic.status = 24;
    roBasic.emsg="EM_SLL_SERVER";
    return true;
  }  


  public String getPostMessage() throws UnsupportedEncodingException{
    StringBuffer sb=new StringBuffer();
    // Example: server "a b" with groupNameUsed true gives "&server=a+b&groupNameUsed=1".
    sb.append("&server="+URLEncoder.encode(server,"UTF-8"));
    sb.append("&groupNameUsed="+(groupNameUsed?"1":"0"));
    return sb.toString();
  }

  public void setReceiveMessage(HttpServletRequest request) throws Exception{
    server = request.getParameter("server");
    // The request must carry groupNameUsed, because equals is called on its value, and only "1"
    // sets the flag.
    groupNameUsed = request.getParameter("groupNameUsed").equals("1");
  }

  public String getString(){
    StringBuffer sb=new StringBuffer();
    sb.append(server);
    sb.append(" ,"+groupNameUsed);
    return sb.toString();
  }
}
