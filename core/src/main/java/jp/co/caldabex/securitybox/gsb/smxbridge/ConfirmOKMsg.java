package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 認証成功時電文
 *  ・NANAKO Bridge電文
 *  CLIENT ==> <LOGOUTREQUEST>    bridge
 *  CLIENT <== <CONFIRM OK CODE>  bridge
 *
 */
public class ConfirmOKMsg extends NewsMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(ConfirmOKMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = ConfirmOKMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public ConfirmOKMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		// All content comes from NewsMsg. This class only marks the confirm-OK response type.
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("ConfirmOKMsg");
	}
}
