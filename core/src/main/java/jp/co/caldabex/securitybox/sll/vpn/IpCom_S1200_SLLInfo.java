/*
 * Supplies the SLLInfo subclass for this VPN type without adding settings of its own. initCustom
 * does nothing, and logDebug only writes a header line when debug logging was enabled at class
 * load.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * IpCom_S1200_SLLInfo<br>
 *<br>
 * 共通のSLL画面を使用するIpCom_S1200系に固有の文言や設定を管理する。<br>
 */
public class IpCom_S1200_SLLInfo extends SLLInfo {
	public static final String revision = "$Revision: 1.1 $";

	/** ロガー */
	private static Logger logger = Logger.getLogger(IpCom_S1200_SLLInfo.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	protected void initCustom() {
	}

	/**
	 * ログ用
	 */
	private void logDebug() {
		if( !LOGGER_DEBUG ) return;
		logger.debug("==== IpCom_S1200_SSLInfo Instance Information ====");
	}

}
