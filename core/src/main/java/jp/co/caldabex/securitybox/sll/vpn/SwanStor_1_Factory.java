/*
 * Returns a fresh SwanStor_1_Parameter on each call, so the SLL layer gets SwanStor form handling
 * through the VariableInputParameterFactory interface without naming the concrete class.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * SwanStor(スワンストア) 1.x VariableInputParameter Factory.<br>
 * 
 * @version $Revision: 1.1 $
 */
public final class SwanStor_1_Factory implements VariableInputParameterFactory {

    public static final String revision = "$Revision: 1.1 $";

    /*===================================================================*/
    /* Public                                                            */
    /*===================================================================*/
    public VariableInputParameter newVariableInputParameter() {
        // A new instance per call keeps each caller's captured form values separate.
        return new SwanStor_1_Parameter();
    }
}
