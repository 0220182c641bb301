package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

/**
 * <p>Title: OmniSwitch_5_1_5_Factory.java</p>
 * <p>Description: OmniSwitch_5_1_5 factory クラス</p>
 * @version $Revision: 1.2 $
 */
public final class OmniSwitch_5_1_5_Factory implements VariableInputParameterFactory {
	/** Revision情報を保持 */
	public static final String	revision	= "$Revision: 1.2 $";
	
	/** VariableInputParameter instance 生成する。
	 * @return VariableInputParameter instance
	 */
	@Override
	public VariableInputParameter newVariableInputParameter() {
		// Each call builds a new parameter object, so values from one request are not shared with
		// another.
		return new OmniSwitch_5_1_5_Parameter();
	}
}
