package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * <p>Title: Neoteris_4_0_SLLInfo.java</p>
 * <p>Description: Neoteris 4.0 に対する SLL の情報を提供するクラス</p>
 * @version $Revision: 1.3 $
 */
public final class Neoteris_4_0_SLLInfo extends SLLInfo {
	/** Revision情報を保持 */
	public static final String		revision	= "$Revision: 1.3 $";

	/** log4j Logger インスタンス */
	private static Logger			logger		= Logger.getLogger(Neoteris_4_0_SLLInfo.class.getName());

	/** ログ採取を行うかどうかの分岐フラグ */
	private static boolean	LOGGER_DEBUG	= logger.isDebugEnabled();

	/** realm に関するタイプ。プロパティ値から取得。
	 */
	private String		realmType;

	/** realm の要素数。プロパティ値から取得。<br>
	 * <ul>これが２以上の場合に通常のselect表示となる。</ul>
	 */
	private int		realmLength;

	/** realm のデフォルト値（初期値指定に相当）。プロパティ値から取得。
	 */
	private int		realmDefault;

	/** realm のリスト一覧。プロパティ値から取得。<br>
	 * <ul> index=0-realmLength のリストが取得されている前提。</ul>
	 */
	private String [] realmList;

	/* (非 Javadoc)
	 * 各クラス独自のフィールド初期化（custom）を行う。<br>
	 * @see jp.co.caldabex.securitybox.sll.SLLInfo#initCustom()
	 */
	@Override
	protected void initCustom() {
		// A missing type leaves null, so neither isRealmTypeOfText nor isRealmTypeOfSelectOne
		// matches.
		this.realmType = getProperty("sll.form.realm.type");
		try {
			String temp = getProperty("sll.form.realm.length");
			// A missing, empty or non-numeric length becomes -1. The loop then reads no entries,
			// and the realm is not displayed.
			this.realmLength = (temp != null && temp.length() > 0) ? Integer.parseInt(temp) : -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			this.realmLength = -1;
		}
		try {
			String temp = getProperty("sll.form.realm.default");
			// -1 means no default. isRealmDefaultEnable rejects any value outside
			// 0..realmLength-1.
			this.realmDefault = (temp != null && temp.length() > 0) ? Integer.parseInt(temp) : -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			this.realmDefault = -1;
		}
		ArrayList pList = new ArrayList();
		// Reads keys sll.form.realm.0 up to length-1, so the list size equals max(realmLength, 0).
		// For example, length 2 reads .0 and .1. Absent keys are stored as null.
		for (int i = 0; i < this.realmLength; i++) {
			pList.add(getProperty("sll.form.realm." + i));
		}
		this.realmList = (String [])pList.toArray(new String[pList.size()]);

		logDebug();
	}

	private void logDebug() {
		if (!LOGGER_DEBUG) return;
		logger.debug("==== Neoteris_4_0_SLLInfo Instance Information ====");
		logger.debug("<realmType   >: " + this.realmType);
		logger.debug("<realmLength >: " + this.realmLength);
		logger.debug("<realmDefault>: " + this.realmDefault);
		for (int i = 0; i < this.realmList.length; i++) {
			logger.debug("<realmList["+i+"]>: " + this.realmList[i]);
		}
	}

	/** realmの表示判断を行う。<br>
	 * ２以上 → selectbox表示
	 * @return 表示対象かどうか
	 */
	public boolean isDisplayOfRealm() {
		// A realm with fewer than two entries is not offered as a select box.
		return (this.realmLength >= 2);
	}

	/** realmのタイプ判定。<br>
	 * 現状とりえるタイプは "text"（text-box表示）または "select-one"（select表示）
	 */
	public boolean isRealmTypeOfText() {
		return "text".equals(this.realmType);
	}
	public boolean isRealmTypeOfSelectOne() {
		return "select-one".equals(this.realmType);
	}

	/** realm default value 取得。<br>
	 * 指定が正しくない場合は空文字を取得。
	 * @return default value の値
	 */
	public String getRealmDefaultValue() {
		if (!isRealmDefaultEnable()) {
			return "";
		} else {
			// This index cannot overrun the list, because the range check uses realmLength, which
			// equals the list size here.
			return Escape.HTML.convert(this.realmList[this.realmDefault]);
		}
	}

	/** UI描画用：realmの表示 loop 回数.<br>
	 * 一般的にdisplay on の時に使用する。
	 * @return length
	 */
	public int getRealmLength() { return this.realmLength; }

	/** UI描画用：realm list 取得。<br>
	 * select box のvalue要素に与えられる値。範囲不正の場合は空文字を返す。
	 * @param idx 配列index値
	 * @return 要素の値
	 */
	public String getRealmList(int idx) {
		if (!isRealmListEnable(idx)) return "";
		return Escape.HTML.convert(this.realmList[idx]);
	}

	/** UI描画用：realm list selected の判別。<br>
	 * select box の option要素に与えられる属性値。
	 * @param idx 配列index値
	 * @return selected の有無文字列。有の場合は "selected" で無の場合 "" を返す。
	 */
	public String getRealmDefaultSelected(int idx) {
		// Only the option whose index equals a valid default is marked, so at most one is
		// "selected".
		if (!isRealmDefaultEnable() || !isRealmListEnable(idx)) {
			return "";
		} else if (this.realmDefault != idx) {
			return "";
		} else {
			return "selected";
		}
	}

	/** realm default value enable 判定
	 * @return enable or disable
	 */
	private boolean isRealmDefaultEnable() {
		return (this.realmDefault >= 0 && this.realmDefault < this.realmLength);
	}

	/** realm list enable 判定
	 * @param idx 配列index値
	 * @return enable or disable
	 */
	private boolean isRealmListEnable(int idx) {
		return (idx >= 0 && idx < this.realmList.length);
	}
}
