/*
 * Loads the fail and success redirect URLs for the Agate3.0 login page from properties during
 * initCustom and exposes them through static getters.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * VIS ApGate3.0 のログイン画面の表示に必要な情報を管理するクラス。<br />
 * プロパティから シングルサインオンに必要な情報をロードする。<br />
 * ログイン画面にて表示するコードの通りに情報を解析する。
 * <p>
 * フォーム入力に使用する各要素のキーは次の通り。
 * ここで変更した場合 VPNサーバに対応したアプリケーションとして動作しない。
 * <pre>
 * | key         |
 * +-------------+
 * | LOGINID     |
 * | PASSWORD    |
 * | fail_url    |
 * | success_url |
 * 
 * </pre>
 * @sll-dependent-file
 * @version $Revision: 1.3 $
 */
public final class Agate_3_0_SLLInfo extends SLLInfo {
	public static final String revision    = "$Revision: 1.3 $";

	private static Logger logger = Logger.getLogger(Agate_3_0_SLLInfo.class.getName());
	private static boolean LOGGER_DEBUG  = logger.isDebugEnabled();

	/**
	 * Agate3.0認証失敗時にredirect指定されているURL
	 */
	private static String failUrl;
	/**
	 * Agate3.0認証成功時に遷移指定されているURL
	 */
	private static String successUrl;

	/**
	 * SLLInfo が生成された後に呼び出される。<br />
	 */
	protected void initCustom(){
		// 変数初期化
		failUrl = getProperty("sll.from.fail_url");
		// A missing property becomes an empty string, so once initCustom has run neither getter
		// returns null.
		if(failUrl == null){
			failUrl = "";
		}
		successUrl = getProperty("sll.from.success_url");
		if(successUrl == null){
			successUrl = "";
		}
	}

	/**
	 * debug内容を出力する。
	 */
	private void logDebug() {
		if (!LOGGER_DEBUG) return;
		logger.debug("==== Agate_3_0_SLLInfo Instance Information ====");
		logger.debug("<failUrl   >: " + failUrl);
		logger.debug("<successUrl >: " + successUrl);
	}
	
	/**
	 * failUrl and successUrl are static, so each initCustom call on any instance overwrites the
	 * values every caller sees; before the first call both getters return null.
	 */
	public static String getFailUrl(){
		return failUrl;
	}

	public static String getSuccessUrl(){
		return successUrl;
	}
}
