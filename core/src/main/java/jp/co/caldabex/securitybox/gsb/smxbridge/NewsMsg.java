/*
 * Builds a reply that adds, under one news element, the news title and lines, then last-login,
 * password-term and date-lock texts localized through the base bundle. Every block sits inside the
 * news-data check, so without news data only st and msg are written. Children are added to news in
 * the order titl, nmsg…, lldt, term, dtlk. Each append finds news by name, so it must stay the
 * only news element. ConfirmOKMsg and FixPasswordOKMsg reuse this constructor unchanged.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * ニュースメッセージ電文
 * ・Bridge ユーザー情報設定時
 *  CLIENT ==> <LOG IN>           bridge
 *  CLIENT <== <NEWS MESSAGE>     bridge
 */
public class NewsMsg extends BaseXmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(NewsMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = NewsMsg.logger.isDebugEnabled();

	/** ニュースタイトルベース定義 */
	private static final int NEWS_START_POS = 1;

	/** 区切り空白 */
	private static final String MSG_SPACE = " ";

	/** 初回ログイン */
	private static final String MSG_SMX_1ST_LOGIN = "SMX_1ST_LOGIN";

	/** LAST DATE */
	private static final String MSG_LBL_LAST_DATE = "LBL_LAST_DATE";
	/** LAST DATE:初回ログイン判断ワード */
	private static final String LASTDT_1ST_CHECK = "1970";
	/** LAST DATE:省略記号 */
	private static final char LASTDT_DELIMIT_WORD = '.';

	/** PASSWORD TERM */
	private static final String MSG_LBL_PSWD_TERM = "LBL_PSWD_TERM";
	/** もう期限切れ */
	private static final String MSG_SMX_PSWD_NOW = "SMX_PSWD_NOW";
	/** 本日期限 */
	private static final String MSG_SMX_PSWD_TODAY = "SMX_PSWD_TODAY";
	/** 期限日数 */
	private static final String MSG_SMX_PSWD_TERM = "SMX_PSWD_TERM";
	/** １日の単位をミリ秒で */
	private static final long TERM_DAY = 1000 * 60 * 60 * 24;

	/** DATE LOCK */
	private static final String MSG_LBL_DATE_LOCK = "LBL_DATE_LOCK";
	/** 日付：本日 */
	private static final String DATE_TODAY = "0";

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro	：RO電文
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public NewsMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		super(locale, language, ro);

		if (LOGGER_DEBUG) logger.debug("NewsMsg");

		// ニュースメッセージをセットする
		if (ro.getNewsData() != null) {
			// ニュースの項目を生成
			if (!this.appendNewElement4Root(TAG_NEWS)) {
				logger.fatal("failed appendNewElement4Root news");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}

			String[] news = ro.getNewsData();
			// The first array entry is taken as the title and written as titl, ahead of the
			// message lines.
			if (!this.appendNewElement(TAG_NEWS, TAG_NEWSTITLE, news[0])) {
				logger.fatal("failed appendNewElement4Root titl");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}

			// タイトル情報以降をセットする
			Map<String, String> attrs = new HashMap<String, String>();
			for (int i = 1; i < news.length; i++) {
				// The remaining entries become nmsg elements numbered from zero. For example,
				// {"T","a","b"} gives a with order 0 and b with order 1. Each put replaces the
				// single order key in the reused map.
				attrs.put(ATTR_ORDER, String.valueOf(i - 1));
				if (!this.appendNewElement(TAG_NEWS, TAG_NEWSMSG, news[i], attrs)) {
					logger.fatal("failed appendNewElement nmsg");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}

			// 前回ログイン日時をセットする
			if (ro.getLastDT() != null && !ro.getLastDT().equals("")) {
				StringBuilder sb = new StringBuilder();
				String lastDT = ro.getLastDT();
				// A value beginning with "1970" yields the first-login text. Otherwise the label,
				// a space and the value up to its last '.' are written; for example, "10:20:30.0"
				// becomes "10:20:30".
				if (lastDT.startsWith(LASTDT_1ST_CHECK)) {
					sb.append(this.createBundleMessage(MSG_SMX_1ST_LOGIN));
				} else {
					int len = lastDT.lastIndexOf(LASTDT_DELIMIT_WORD);
					sb.append(this.createBundleMessage(MSG_LBL_LAST_DATE) + MSG_SPACE);
					sb.append(lastDT.substring(0, len));
				}

				if (!this.appendNewElement(TAG_NEWS, TAG_LASTLOGINDATE, sb.toString())) {
					logger.fatal("failed appendNewElement lldt");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}

			// パスワードの有効期限をセットする
			if (ro.getPswdTerm() != 0L) {
				StringBuilder sb = new StringBuilder();
				// A term of 0 skips this block. Otherwise the stored millisecond value minus the
				// current time selects the text: below 0 means expired, below 86,400,000 means
				// today, and anything else gives whole days rounded down. For example, 216,000,000
				// ms left gives 2.
				long term = ro.getPswdTerm() - System.currentTimeMillis();

				sb.append(this.createBundleMessage(MSG_LBL_PSWD_TERM) + MSG_SPACE);
				// 期限が切れている
				if (term < 0) {
					sb.append(this.createBundleMessage(MSG_SMX_PSWD_NOW));
				// １日以内
				} else if (term < TERM_DAY) {
					sb.append(this.createBundleMessage(MSG_SMX_PSWD_TODAY));
				} else {
					term /= TERM_DAY;
					sb.append(this.createBundleMessage(MSG_SMX_PSWD_TERM, String.valueOf(term)));
				}

				if (!this.appendNewElement(TAG_NEWS, TAG_PASSWORDTERM, sb.toString())) {
					logger.fatal("failed appendNewElement term");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}

			// 変換シードのロック条件
			if (ro.getDateLock() != null && !ro.getDateLock().equals("")) {
				StringBuilder sb = new StringBuilder();
				String dateLock = ro.getDateLock();

				sb.append(this.createBundleMessage(MSG_LBL_DATE_LOCK) + MSG_SPACE);
				// 本日の場合
				if (dateLock.equals(DATE_TODAY)) {
					// "0" selects the same today text as the password term. Any other string is
					// passed unchanged as the day-count argument of SMX_PSWD_TERM.
					sb.append(this.createBundleMessage(MSG_SMX_PSWD_TODAY));
				} else {
					sb.append(this.createBundleMessage(MSG_SMX_PSWD_TERM, dateLock));
				}

				if (!this.appendNewElement(TAG_NEWS, TAG_DATELOCK, sb.toString())) {
					logger.fatal("failed appendNewElement dtlk");
					throw new ServletException(EXCEPTION_ILLEGAL);
				}
			}
		}
	}
}
