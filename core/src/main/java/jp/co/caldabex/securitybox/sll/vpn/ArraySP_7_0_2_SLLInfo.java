package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * valuegate のログイン画面の表示に必要な情報を管理するクラス。
 * <p>
 * フォーム入力に使用する各要素のキーは次の通り。<br />
 * ここで変更した場合 VPNサーバに対応したアプリケーションとして動作しない。
 * <pre>
 * | key      |
 * +----------+
 * | LOGINID  |
 * | PASSWORD |
 * 
 * </pre>
 * </p>
 * @sll-dependent-file
 * @version $Revision: 1.3 $
 */
public final class ArraySP_7_0_2_SLLInfo extends SLLInfo {
	public static final String revision    = "$Revision: 1.3 $";

	private static Logger logger = Logger.getLogger(ArraySP_7_0_2_SLLInfo.class.getName());
	private static boolean LOGGER_DEBUG  = logger.isDebugEnabled();

	/**
	 * SLLInfo が生成された後に呼び出される。<br />
	 */
	protected void initCustom(){
	}

	/**
	 * debug内容を出力する。
	 */
	private void logDebug() {
		// The debug flag is read once when the class loads, so later log level changes have no
		// effect here.
		if (!LOGGER_DEBUG) return;
		logger.debug("==== ArraySP_7_0_2_SLLInfo Instance Information ====");
	}
	
}
