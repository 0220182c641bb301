/*
 * Static entry point to the authentication server API: each call logs at info level and hands off
 * to a newly created NWAPI2.
 */
package jp.co.caldabex.securitybox.gsb.sp;

import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_SP;
import jp.co.caldabex.nanako.common.RO_SPFederation;

import org.apache.log4j.Logger;

/**
 * SPの認証サーバ用コントロールクラス
 *
 */
public class SPAPIControl {

	private static Logger logger = Logger.getLogger( SPAPIControl.class.getName() );
	/**
	 * Read once at class load, so a log level changed later does not turn these messages on or
	 * off.
	 */
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	private SPAPIControl(){}

	/**
	 * RO_SPを提供します。
	 * @return RO_SP
	 */
	public static RO_SP getSP() {
		if( LOGGER_INFO ) logger.info( "getSP(): " );
		return (new NWAPI2()).getSP();
	}
	
	/**
	 * 該当ユーザーのRO_SPFederationを提供します。<br>
	 * @param id uid属性の値
	 * @param spno	SPの番号
	 * @return RO_SPFederation
	 */
	public static RO_SPFederation getSPFederation( String id, int spno ) {
		if( LOGGER_INFO ) logger.info( "getSPFederation(): " + id + "," + spno );
		return (new NWAPI2()).getSPFederation( id, spno );
	}
	
}
