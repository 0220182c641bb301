/*
 * Builds the reply for a failed credential check. When the record has a non-empty matrix seed, sd,
 * conf and cchk are appended after st and msg, and a remaining-chance count may be added. Without
 * a seed, only the base st and msg are written.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 資格情報チェックエラー時電文
 *  ・Bridge電文
 *  CLIENT ==> <LOGOUTREQUEST>    bridge
 *  CLIENT <== <CONFIRM NG CODE>  bridge
 *
 */
public class ConfirmNGMsg extends BaseXmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(ConfirmNGMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = ConfirmNGMsg.logger.isDebugEnabled();

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public ConfirmNGMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("ConfirmNGMsg");

		// 基本設定をする
		if (ro.getMatrixSeed() != null && !ro.getMatrixSeed().equals("")) {
			if (!this.appendNewElement4Root(TAG_MATRIXSEED, ro.getMatrixSeed())) {
				logger.fatal("failed appendNewElement sd");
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

			// チャレンジ可能回数をセットする
			if (ro.getChance() != -1) {
				// A chance of -1 skips this block. Otherwise ro.getMessage() is used directly as a
				// bundle key, without the colon split of init, with the chance as its one
				// argument, and the result replaces the msg text. For example, chance 2 is
				// formatted into the message as "2", and ch becomes 2.
				if (!this.setMessage(this.createBundleMessage(ro.getMessage(), String.valueOf(ro.getChance())))) {
					logger.fatal("failed setMessage");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
				if (!this.appendNewElement4Root(TAG_CHANCE, ro.getChance())) {
					logger.fatal("failed appendNewElement ch");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}
		}
	}
}
