/*
 * Creates Aventail_8_0_1_Parameter objects for callers that get VariableInputParameter instances
 * through the VariableInputParameterFactory interface; each call returns a new instance.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

public final class Aventail_8_0_1_Factory implements VariableInputParameterFactory
{
    /** リビジョン情報 */
    public static final String revision = "$Revision: 1.1 $";

    /* (非 Javadoc)
     * @see jp.co.caldabex.securitybox.sll.VariableInputParameterFactory#newVariableInputParameter()
     */
    @Override
	public VariableInputParameter newVariableInputParameter()
    {
        return new Aventail_8_0_1_Parameter();
    }
}
