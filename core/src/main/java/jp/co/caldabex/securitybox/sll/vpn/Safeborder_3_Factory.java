/*
 * Returns a fresh Safeborder_3_Parameter on each call. Through the VariableInputParameterFactory
 * interface, callers get Safeborder form handling without naming the concrete class.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * Safeborder 3.x VariableInputParameter Factory.<br>
 * 
 * @version $Revision: 1.2 $
 */
public final class Safeborder_3_Factory
        implements VariableInputParameterFactory {

    public static final String revision = "$Revision: 1.2 $";

    /*===================================================================*/
    /* Public                                                            */
    /*===================================================================*/
    public VariableInputParameter newVariableInputParameter() {
        // A new instance per call, so values captured by one caller's checkAll are not seen by
        // another caller.
        return new Safeborder_3_Parameter();
    }
}
