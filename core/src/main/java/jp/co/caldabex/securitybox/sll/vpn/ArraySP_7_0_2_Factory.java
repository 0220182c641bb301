/*
 * Supplies a new ArraySP_7_0_2_Parameter on every newVariableInputParameter call, so each caller
 * of this VariableInputParameterFactory gets its own instance to fill from submitted form values.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * valuegate対応 VariableInputParameter のインスタンスをつくる OBJECTファクトリ。
 * @sll-dependent-file
 * @version $Revision: 1.2 $
 */
public final class ArraySP_7_0_2_Factory implements VariableInputParameterFactory {
	public static final String revision    = "$Revision: 1.2 $";
	public ArraySP_7_0_2_Factory(){
	}
	public VariableInputParameter newVariableInputParameter(){
		return new ArraySP_7_0_2_Parameter();
	}
}
