/*
 * Reads the IP and port for the NSAS form action from the sll.from.action.ip and
 * sll.from.action.port properties in initCustom, and serves them through getters.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * <p>Title: Nsas_1_1_0_SLLInfo.java</p>
 * <p>Description: Nsas 1.1.0 に対する SLL の情報を提供するクラス</p>
 * @version $Revision: 1.4 $
 */

public final class Nsas_1_1_0_SLLInfo extends SLLInfo {
	/** Revision情報を保持 */
	public static final String	revision	= "$Revision: 1.4 $";
	
	/** log4j Logger インスタンス */
	private static Logger		logger		= Logger.getLogger(Nsas_1_1_0_SLLInfo.class.getName());
	/** ログ採取を行うかどうかの分岐フラグ */
	private static boolean		LOGGER_DEBUG	= logger.isDebugEnabled();
	
	// プロパティ
	private String actionIp   = null;			//アクション先IP
	private int    actionPort = -1;			//アクション先ポート

	@Override
	protected void initCustom(){
		try {			
			//プロパティ値取得
			this.actionIp = getProperty("sll.from.action.ip");
			// A missing or non-numeric port throws into the catch and leaves actionPort at -1, as
			// does a zero or negative value; actionIp keeps whatever was read before the failure.
			int iPort = Integer.parseInt(getProperty("sll.from.action.port"));
			if(iPort > 0)
				this.actionPort = iPort;

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void logDebug() {
		if (!LOGGER_DEBUG) return;
		logger.debug("==== Nsas_1_1_0_SLLInfo Instance Information ====");
	}

	public String getActionIp(){
		return this.actionIp;
	}
    
    public int getActionPort(){
    	return this.actionPort;
    }	

}
