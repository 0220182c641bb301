/*
 * Base for checks of extra login inputs: subclasses run checkAll on a parameter map, record
 * failures through setErrorCode and supply the object to send.
 */
package jp.co.caldabex.securitybox.sll;

import java.util.Map;

public abstract class VariableInputParameter {
  public static final String revision = "$Revision: 1.1 $";
    
  /**
   * A null value means no error; only subclasses can set it.
   */
  private String errorCode = null;
  
  
  protected void setErrorCode( String errorCode ) {
    this.errorCode = errorCode;
  }
  
  public String getErrorCode() {
    return errorCode;
  }
  
  public abstract void checkAll( Map map );
  
  public abstract Object getSendObject();

}
