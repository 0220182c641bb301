/*
 * Builds the reply that sends a change seed. When the record holds a non-empty one, chsd, conf and
 * cchk are appended in that order after st and msg; otherwise only st and msg are written.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * パターンチェンジ要求電文
 * ・Bridge
 *  CLIENT ==> <CHANGE SEED>      bridge
 *  CLIENT <== <PATTERN CHALLENGE bridge
 *
 */
public class PatternChallengeMsg extends BaseXmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(PatternChallengeMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = PatternChallengeMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public PatternChallengeMsg(Locale locale, String language, RO_BridgeKeep ro)
		throws ServletException {
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("PatternChallengeMsg");

		// appendNewElement returns false for a null value, so a record with a change seed but no
		// conf or cchk value ends construction with ServletException.
		if (ro.getChangeSeed() != null && !ro.getChangeSeed().equals("")) {
			// 最も基本的な設定をしておく
			if (!this.appendNewElement4Root(TAG_CHANGESEED, ro.getChangeSeed())) {
				logger.fatal("failed appendNewElement chsd");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
			if (!this.appendNewElement4Root(TAG_CONFTYPE, ro.getConfType())) {
				logger.fatal("failed appendNewElement conf");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
			if (!this.appendNewElement4Root(TAG_CHARCHECK, ro.getCharCheck())) {
				logger.fatal("failed appendNewElement cchk");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
		}
	}
}
