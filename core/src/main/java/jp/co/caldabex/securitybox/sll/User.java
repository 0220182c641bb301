/*
 * Per-session user record that wraps the client environment and a table of attributes. The VPN
 * login parameters are kept under "login.sll.parameters", a key that other code also reads
 * directly.
 */
package jp.co.caldabex.securitybox.sll;

import java.util.Hashtable;

import jp.co.caldabex.securitybox.login.ClientEnv_keep;

public final class User
{
  public static final String revision = "$Revision: 1.1 $";
    
  
  
  private ClientEnv_keep clEnv;
  /**
   * Hashtable rejects null keys and values, so setting either to null throws NullPointerException.
   */
  private Hashtable attr = new Hashtable();
  
  public User( ClientEnv_keep clEnv ) 
  { 
      this.clEnv = clEnv;
  }

  
  public boolean isPswdChange() {
    return clEnv.isOrder( "CHANGE" );
  }
  
  public String getProperty( String key ) {
      return clEnv.getProperty( key );
  }
  
  public VariableInputParameter getVariableInputParameter() {
      return (VariableInputParameter) getAttribute( "login.sll.parameters" );
  }

  public Object setVariableInputParameter( VariableInputParameter params ) {
      return setAttribute( "login.sll.parameters", params );
  }
  
  
    public Object getAttribute(Object key)
    { return attr.get(key); }
    
    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public Object setAttribute(Object key, Object value)
    { return attr.put(key, value); }
      
    public Object removeAttribute(Object key)
    {
      return attr.remove(key);
    }
    
}
