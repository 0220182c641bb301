package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * パスワード要求電文
 * ・NANAKO Bridge電文
 *  CLIENT ==> <MATRIX SEED>      bridge
 *  CLIENT <== <CHALLENGE CODE>   bridge
 *
 */
public class ChallengeCodeMsg extends BaseXmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(ChallengeCodeMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = ChallengeCodeMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public ChallengeCodeMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		super(locale, language, ro);

		// The seed, conf and cchk elements are added only when the matrix seed is present;
		// otherwise only the status and message are sent.
		if (LOGGER_DEBUG) logger.debug("ChallengeCodeMsg");

		if (ro.getMatrixSeed() != null && !ro.getMatrixSeed().equals("")) {
			// 最も基本的な設定をしておく
			if (!this.appendNewElement4Root(TAG_MATRIXSEED, ro.getMatrixSeed())) {
				logger.fatal("failed appendNewElement sd");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
			// A null conf type or char check value is rejected by appendNewElement and raises a
			// ServletException.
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
