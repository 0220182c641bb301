/*
 * Returns a new Universal_Parameter on each call, so the SLL layer gets Universal form handling
 * through the VariableInputParameterFactory interface without naming the concrete class.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * Universal(タフガードユニバーサル) VariableInputParameter Factory.<br>
 * 
 * @version $Revision: 1.1 $
 */
public class Universal_Factory implements VariableInputParameterFactory {

    public static final String revision = "$Revision: 1.1 $";

    /*===================================================================*/
    /* Public                                                            */
    /*===================================================================*/
    public VariableInputParameter newVariableInputParameter()
    {
        // Unlike the other factories here this class is not final, so a subclass could override
        // this method.
        return new Universal_Parameter();
    }

}
