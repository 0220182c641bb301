package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * <p>Title: Neoteris_3_2_S_SLLInfo.java</p>
 * <p>Description: Neoteris 3.2S に対する SLL の情報を提供するクラス</p>
 * @version $Revision: 1.2 $
 */
public final class Neoteris_3_2_S_SLLInfo extends SLLInfo {
	/** Revision情報を保持 */
	public static final String		revision	= "$Revision: 1.2 $";

	/** log4j Logger インスタンス */
	private static Logger			logger		= Logger.getLogger(Neoteris_3_2_S_SLLInfo.class.getName());

	/** ログ採取を行うかどうかの分岐フラグ */
	private static boolean	LOGGER_DEBUG	= logger.isDebugEnabled();

	/** authserver に関するタイプ。プロパティ値から取得。
	 */
	private String		authserverType;

	/** authserver の要素数。プロパティ値から取得。<br>
	 * <ul>これが２以上の場合に通常のselect表示となる。</ul>
	 */
	private int		authserverLength;

	/** authserver のデフォルト値（初期値指定に相当）。プロパティ値から取得。
	 */
	private int		authserverDefault;

	/** authserver のリスト一覧。プロパティ値から取得。<br>
	 * <ul> index=0-authserverLength のリストが取得されている前提。</ul>
	 */
	private String [] authserverList;

	/* (非 Javadoc)
	 * 各クラス独自のフィールド初期化（custom）を行う。<br>
	 * @see jp.co.caldabex.securitybox.sll.SLLInfo#initCustom()
	 */
	@Override
	protected void initCustom() {
		// A missing type leaves null, so both type checks below then return false.
		this.authserverType = getProperty("sll.form.authserver.type");
		try {
			String temp = getProperty("sll.form.authserver.length");
			// A missing, empty or non-numeric length becomes -1. The list loop then reads nothing,
			// and the authserver is not displayed.
			this.authserverLength = (temp != null && temp.length() > 0) ? Integer.parseInt(temp) : -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			this.authserverLength = -1;
		}
		try {
			String temp = getProperty("sll.form.authserver.default");
			// -1 means no default. isAuthServerDefaultEnable rejects any value outside
			// 0..authserverLength-1.
			this.authserverDefault = (temp != null && temp.length() > 0) ? Integer.parseInt(temp) : -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			this.authserverDefault = -1;
		}
		ArrayList pList = new ArrayList();
		// Reads keys sll.form.authserver.0 up to length-1, so the list holds exactly max(length,
		// 0) entries. For example, length 3 reads .0, .1 and .2. An absent key is stored as null.
		for (int i = 0; i < this.authserverLength; i++) {
			pList.add(getProperty("sll.form.authserver." + i));
		}
		this.authserverList = (String [])pList.toArray(new String[pList.size()]);

		logDebug();
	}

	private void logDebug() {
		if (!LOGGER_DEBUG) return;
		logger.debug("==== Neoteris_3_2_S_SLLInfo Instance Information ====");
		logger.debug("<authserverType   >: " + this.authserverType);
		logger.debug("<authserverLength >: " + this.authserverLength);
		logger.debug("<authserverDefault>: " + this.authserverDefault);
		for (int i = 0; i < this.authserverList.length; i++) {
			logger.debug("<authserverList["+i+"]>: " + this.authserverList[i]);
		}
	}

	/** authserverの表示判断を行う。<br>
	 * ２以上 → selectbox表示
	 * @return 表示対象かどうか
	 */
	public boolean isDisplayOfAuthServer() {
		// One entry or fewer is not displayed as a select box.
		return (this.authserverLength >= 2);
	}

	/** authserverのタイプ判定。<br>
	 * 現状とりえるタイプは "text"（text-box表示）または "select-one"（select表示）
	 */
	public boolean isAuthServerTypeOfText() {
		return "text".equals(this.authserverType);
	}
	public boolean isAuthServerTypeOfSelectOne() {
		return "select-one".equals(this.authserverType);
	}

	/** authserver default value 取得。<br>
	 * 指定が正しくない場合は空文字を取得。
	 * @return default value の値
	 */
	public String getAuthServerDefaultValue() {
		if (!isAuthServerDefaultEnable()) {
			return "";
		} else {
			// This index cannot overrun the list, because the list size equals authserverLength
			// whenever the default passes the range check.
			return Escape.HTML.convert(this.authserverList[this.authserverDefault]);
		}
	}

	/** UI描画用：authserverの表示 loop 回数.<br>
	 * 一般的にdisplay on の時に使用する。
	 * @return length
	 */
	public int getAuthServerLength() { return this.authserverLength; }

	/** UI描画用：authserver list 取得。<br>
	 * select box のvalue要素に与えられる値。範囲不正の場合は空文字を返す。
	 * @param idx 配列index値
	 * @return 要素の値
	 */
	public String getAuthServerList(int idx) {
		if (!isAuthServerListEnable(idx)) return "";
		return Escape.HTML.convert(this.authserverList[idx]);
	}

	/** UI描画用：authserver list selected の判別。<br>
	 * select box の option要素に与えられる属性値。
	 * @param idx 配列index値
	 * @return selected の有無文字列。有の場合は "selected" で無の場合 "" を返す。
	 */
	public String getAuthServerDefaultSelected(int idx) {
		// Only the index equal to a valid default gets "selected", so at most one option is
		// marked.
		if (!isAuthServerDefaultEnable() || !isAuthServerListEnable(idx)) {
			return "";
		} else if (this.authserverDefault != idx) {
			return "";
		} else {
			return "selected";
		}
	}

	/** authserver default value enable 判定
	 * @return enable or disable
	 */
	private boolean isAuthServerDefaultEnable() {
		return (this.authserverDefault >= 0 && this.authserverDefault < this.authserverLength);
	}

	/** authserver list enable 判定
	 * @param idx 配列index値
	 * @return enable or disable
	 */
	private boolean isAuthServerListEnable(int idx) {
		return (idx >= 0 && idx < this.authserverList.length);
	}
}
