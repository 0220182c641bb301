package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * <p>Title: Neoteris_4_0_Factory.java</p>
 * <p>Description: Neoteris_4_0_Factory factory クラス</p>
 * @version $Revision: 1.2 $
 */
public final class Neoteris_4_0_Factory implements VariableInputParameterFactory {
	/** Revision情報を保持 */
	public static final String	revision	= "$Revision: 1.2 $";

	/** VariableInputParameter instance 生成する。
	 * @return VariableInputParameter instance
	 */
	@Override
	public VariableInputParameter newVariableInputParameter() {
		// Each call returns a new parameter object, so input from one request is not carried into
		// another.
		return new Neoteris_4_0_Parameter();
	}
}
