/*
 * Returns a fresh Neoteris_3_2_S_Parameter on every call, giving each request its own holder for
 * the posted login values.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * 【クラスの説明】
 * Neoteris_3_2_S_Parameterファクトリ
 *
 */
public final class Neoteris_3_2_S_Factory implements VariableInputParameterFactory
{
	public static final String revision = "$Revision: 1.1 $";

	public Neoteris_3_2_S_Factory()
	{
	}

	public VariableInputParameter newVariableInputParameter()
	{
		return new Neoteris_3_2_S_Parameter();
	}
}
