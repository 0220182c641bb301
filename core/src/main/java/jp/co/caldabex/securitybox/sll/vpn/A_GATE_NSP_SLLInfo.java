package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * SSO-A-GATE-NSP　のログイン画面の表示に必要な情報を管理するクラス。
 *
 * <p>
 * プロパティから シングルサインオンに必要な情報をロードする。<br />
 * A-GATE-NSPログイン画面にて表示するコードの通りに情報を解析する。
 * </p>
 *
 * <p>
 * フォーム入力に使用する各要素のキーは次のようになる。<br />
 * 各要素のキーは SSO-A-GATE-NSP 用に固定で、ここで変更した場合 VPNサーバに対応したアプリケーションとして動作しない。
 *
 * <pre>
 * | key      |
 * +----------+
 * | LOGINID  |
 * | PASSWORD |
 * | realm    |
 * </pre>
 *
 * </p>
 *
 * @sll-dependent-file
 * @version $Revision: 1.2 $
 */

public final class A_GATE_NSP_SLLInfo extends SLLInfo {
	public static final String revision = "$Revision: 1.2 $";

	private static Logger logger = Logger.getLogger(A_GATE_NSP_SLLInfo.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	// A-GATE-NSPログイン画面のSELECTに関する情報（初期化のみされ、以降変化することはない）
	private String realmType;
	private int realmLength;
	private int realmDefault;
	private String[] realmList;

	/**
	 * SLLInfo が生成された後に呼び出される。<br />
	 * realmList の初期化を行う。
	 */
	protected void initCustom() {
		// 変数初期化
		realmType = getProperty("sll.form.realm.type");
		// A missing, empty or non-numeric length gives -1, which makes the loop below add nothing
		// and leaves realmList empty.
		try {
			String temp = getProperty("sll.form.realm.length");
			realmLength = (temp != null && temp.length() > 0) ? Integer.parseInt(temp) : -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			realmLength = -1;
		}
		// Same -1 fallback for the default index; -1 is always outside the valid range, so no
		// default is selected.
		try {
			String temp = getProperty("sll.form.realm.default");
			realmDefault = (temp != null && temp.length() > 0) ? Integer.parseInt(temp) : -1;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			realmDefault = -1;
		}
		List realmListTemp = new ArrayList();
		// Entries follow keys sll.form.realm.0 up to length-1; a missing key adds a null element
		// rather than shortening the list, so realmList.length equals realmLength whenever
		// realmLength is positive.
		for (int i = 0; i < realmLength; i++) {
			realmListTemp.add(getProperty("sll.form.realm." + i));
		}
		realmList = (String[])realmListTemp.toArray(new String[realmListTemp.size()]);

		// debug 情報出力
		logDebug();
	}

	/**
	 * initCustomメソッドの最後に、debug内容を出力する。
	 * {@link #initCustom} 参照。
	 */
	private void logDebug() {
		// The debug flag is read once when the class loads, so changing the log level later does
		// not turn this output on.
		if (!LOGGER_DEBUG) return;
		logger.debug("==== A_GATE_NSP_SLLInfo Instance Information ====");
		logger.debug("<realmType   >: " + realmType);
		logger.debug("<realmLength >: " + realmLength);
		logger.debug("<realmDefault>: " + realmDefault);
		for (int i = 0; i < realmList.length; i++)
			logger.debug("<realmList[" + i + "]>: " + realmList[i]);
	}

	/**
	 * プロパティに記載されている情報を元に realm選択パネルの表示/非表示を決定する。
	 *
	 * @return realm選択パネル表示時には true を、非表示時には false を返す。
	 */
	public boolean isDisplayOfRealm() {
		// realmのリストが1個以下であれば表示しない。
		return realmLength >= 2;
	}
	/**
	 * プロパティに記載されている情報を元にrealmのタイプを チェックする。
	 *
	 * @return テキスト入力の場合は true を、テキスト以外の場合は false を返す。
	 */
	public boolean isRealmTypeOfText() {
		// Comparing from the literal side means a null realmType simply gives false.
		return "text".equals(realmType);
	}
	/**
	 * プロパティに記載されている情報を元に realm のタイプをチェックする。
	 *
	 * @return select 入力の場合は true を、select 以外の場合は false を返す。
	 */
	public boolean isRealmTypeOfSelectOne() {
		return "select-one".equals(realmType);
	}

	/**
	 * プロパティに記載されている realm のデフォルト値を HTML エスケープして返す。<br />
	 * cf. {@link #isRealmTypeOfText() },
	 * {@link #isRealmTypeOfSelectOne() },
	 * {@link #getRealmList(int)},
	 * {@link #getRealmLength()}
	 *
	 * @return デフォルト値を返す。（無い場合には空文字が返される。）
	 */
	public String getRealmDefaultValue() {
		// Checking the index first keeps realmList[realmDefault] in range; with length 3 and
		// default 5 this returns an empty string.
		if (!isRealmDefaultEnable()) return "";
		return Escape.HTML.convert(realmList[realmDefault]);
	}
	/**
	 * realmTypeがselectの場合に、selectの表示要素数を返す。
	 *
	 * @return select-one の場合の realm 選択の候補数
	 */
	public int getRealmLength() {
		return realmLength;
	}
	/**
	 * realmTypeがselectの場合に、index番目のselectの表示文字列を返す。
	 *
	 * @param index
	 *          realmList の index 番目
	 *            <li>初期値: 0</li>
	 *            <li>最終値: 『{@link #getRealmLength()} - 1』</li>
	 * @return 指定されたリストの文字列表現<br />(範囲外の場合は空文字が返される。)
	 */
	public String getRealmList(int index) {
		if (!isRealmListEnable(index)) return "";
		return Escape.HTML.convert(realmList[index]);
	}
	/**
	 * index 番目の realm（デフォルト）の選択状態を判断する。<br />
	 * 該当する要素がデフォルトの場合、selected を返す。
	 *
	 * @param index
	 *          realmList のdefault値
	 *            <li>初期値: 0</li>
	 *            <li>最終値: 『{@link #getRealmLength()} - 1』</li>
	 * @return select-one の場合のdefaultの realm 選択 <br />
	 *         (デフォルトでない場合、範囲外の場合には空文字が返される)
	 *
	 */
	public String getRealmDefaultSelected(int index) {
		// Both checks are needed: the default must lie within realmLength and the index within the
		// actual array, and both are empty when the properties are missing.
		if (!isRealmDefaultEnable() || !isRealmListEnable(index)) return "";
		if (realmDefault != index) return "";
		return "selected";
	}

	/**
	 * プロパティに記載されている情報を元にrealmのデフォルト値が有効か否かチェックする。
	 *
	 * @return 有効な場合には true を、そうでない場合には false を返す。
	 */
	private boolean isRealmDefaultEnable() {
		// realmDefault は 0以上 realmLengthより小さい場合有効
		return realmDefault >= 0 && realmDefault < realmLength;
	}
	/**
	 * プロパティに記載されている情報を元にrealmのlistのindex値が有効か否かチェックする。
	 *
	 * @return 有効な場合には true を、そうでない場合には false を返す。
	 */
	private boolean isRealmListEnable(int index) {
		// Checks against the built array, which is empty when realmLength was -1 or 0, so every
		// index then yields an empty string.
		return index >= 0 && index < realmList.length;
	}
}
