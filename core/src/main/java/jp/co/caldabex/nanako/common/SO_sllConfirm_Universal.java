/*
 * A confirmation variant with no fields of its own: its post message and debug string are empty,
 * reading a request stores nothing, and chkStatus passes every check without touching its
 * argument.
 */
package jp.co.caldabex.nanako.common;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

public class SO_sllConfirm_Universal extends SO_sllConfirm{

  public SO_sllConfirm_Universal() {}


  public String getPostMessage() throws UnsupportedEncodingException{
    StringBuffer sb=new StringBuffer();
    return sb.toString();
  }

  public void setReceiveMessage(HttpServletRequest request) throws Exception{
  }

  public String getString(){
    StringBuffer sb=new StringBuffer();
    return sb.toString();
  }

  /**
   * <p>チェックは行わず、常にfalseを返す。</p>
   */
  public boolean chkStatus(RO_basic reobj){
    return false;
  }

}
