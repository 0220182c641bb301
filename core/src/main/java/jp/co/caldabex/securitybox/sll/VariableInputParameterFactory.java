/*
 * Contract for creating new VariableInputParameter checkers.
 */
package jp.co.caldabex.securitybox.sll;

public interface VariableInputParameterFactory {
  public static final String revision = "$Revision: 1.1 $";
    
  public VariableInputParameter newVariableInputParameter();

}
