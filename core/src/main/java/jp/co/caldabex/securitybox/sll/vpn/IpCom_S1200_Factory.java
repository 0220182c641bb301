/*
 * Creates a new IpCom_S1200_Parameter on each call, so each caller gets its own instance to fill
 * from a request.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * 【クラスの説明】 IpCom_S1200_ParameterファクトリClass
 */
public final class IpCom_S1200_Factory implements VariableInputParameterFactory
{
	public static final String revision = "$Revision: 1.1 $";

	public IpCom_S1200_Factory()
	{
	}

	public VariableInputParameter newVariableInputParameter()
	{
		return new IpCom_S1200_Parameter();
	}
}
