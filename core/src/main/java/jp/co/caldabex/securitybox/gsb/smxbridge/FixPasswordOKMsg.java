package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * パスワード設定OKメッセージ
 * ・Bridge電文
 *  CLIENT ==> <PASSWORD>            bridge
 *  CLIENT <== <FIX PASSWORD OK code>bridge
 *
 */
public class FixPasswordOKMsg extends NewsMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(FixPasswordOKMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = FixPasswordOKMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public FixPasswordOKMsg(Locale locale, String language, RO_BridgeKeep ro)
		throws ServletException {
		// The news block from NewsMsg is included when news data is present.
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("FixPasswordOKMsg");
	}
}
