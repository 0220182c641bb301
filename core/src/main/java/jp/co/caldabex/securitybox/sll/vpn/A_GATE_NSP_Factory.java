/*
 * Supplies a new A_GATE_NSP_Parameter on every newVariableInputParameter call, so each caller of
 * this VariableInputParameterFactory gets its own instance to fill from submitted form values.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * SSO-A-GATE-NSP 対応 VariableInputParameter のインスタンスをつくる OBJECTファクトリ。
 *
 * @sll-dependent-file
 * @version $Revision: 1.2 $
 */
public final class A_GATE_NSP_Factory implements VariableInputParameterFactory {
	public static final String revision = "$Revision: 1.2 $";
	public A_GATE_NSP_Factory() {
	}
	public VariableInputParameter newVariableInputParameter() {
		return new A_GATE_NSP_Parameter();
	}
}
