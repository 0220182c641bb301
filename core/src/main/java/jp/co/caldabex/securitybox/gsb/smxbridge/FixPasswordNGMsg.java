package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * パスワード変更NG時電文
 *  ・NANAKO Bridge電文
 *  CLIENT ==> <PASSWORD>             bridge
 *  CLIENT <== <FIX PASSWORD NG code> bridge
 *
 */
public class FixPasswordNGMsg extends BaseXmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(FixPasswordNGMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = FixPasswordNGMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public FixPasswordNGMsg(Locale locale, String language, RO_BridgeKeep ro)
		throws ServletException {
		// The response carries only the status and message built by BaseXmlMsg.
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("FixPasswordNGMsg");
	}
}
