/*
 * Builds the password-request reply by choosing one of two payloads. Non-empty password info adds
 * pass and conf. Failing that, a non-empty change seed adds chsd, conf and cchk. With neither,
 * only st and msg are written.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * パスワード要求電文
 * ・NANAKO Bridge電文
 *  CLIENT ==> <MATRIX SEED>      bridge
 *  CLIENT <== <PUT PASSWORD>     bridge
 *
 */
public class PutPasswordMsg extends BaseXmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(PutPasswordMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = PutPasswordMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public PutPasswordMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("PutPasswordMsg");

		// Password info is checked first, so when both values are present the change seed is
		// ignored, and cchk is not sent on this branch.
		if (ro.getPswdInfo() != null && !ro.getPswdInfo().equals("")) {
			if (!this.appendNewElement4Root(TAG_PASSWORDINFO, ro.getPswdInfo())) {
				logger.fatal("failed appendNewElement pass");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
			if (!this.appendNewElement4Root(TAG_CONFTYPE, ro.getConfType())) {
				logger.fatal("failed appendNewElement conf");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
		// ログインパスワードチェンジ
		} else if (ro.getChangeSeed() != null && !ro.getChangeSeed().equals("")) {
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
