/*
 * Supplies a new Agate_3_0_Parameter on every newVariableInputParameter call, so each caller of
 * this VariableInputParameterFactory gets its own instance to fill from submitted form values.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * VIS ApGate3.0 対応 VariableInputParameter のインスタンスをつくる OBJECTファクトリ。
 * @sll-dependent-file
 * @version $Revision: 1.2 $
 */
public final class Agate_3_0_Factory implements VariableInputParameterFactory {
	public static final String revision    = "$Revision: 1.2 $";
	public Agate_3_0_Factory(){
	}
	public VariableInputParameter newVariableInputParameter(){
		return new Agate_3_0_Parameter();
	}
}
