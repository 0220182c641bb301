package jp.co.caldabex.securitybox.login;

import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.nanako.api.NWAPI;

import org.apache.log4j.Logger;

/**
 * Holds the client state for one login flow: referrer, user agent, requested order, reference
 * number, phase, script/applet flags and edition. Setters turn null strings into "", so the string
 * getters only return null before the matching setter has run.
 */
public class ClientEnv_keep {

	private static Logger logger = Logger.getLogger(ClientEnv_keep.class.getName());
	/**
	 * Read once when the class loads, so a later change of the logger level does not turn the
	 * guarded debug output on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	public static final String LOGIN = "LOGIN";
	public static final String CHANGE = "CHANGE";
	public static final String TOKEN = "TOKEN";
	/**
	 * Lists the three order values that setOrder is meant to receive; isOrder compares against
	 * these strings by equality.
	 */
	public static final String[] oderList = { LOGIN, CHANGE, TOKEN };
	private static String defaultDesign = "0";
	public final NWAPI nwapi = new NWAPI();

	// 接続元(参照ページ)
	private String referrer;
	// 接続端末
	private String userAgent;

	// LOGIN か CHANGE か TOKEN
	private String order;
	// リファレンス番号
	private String referenceNo;
	// 処理番号
	private int phase;
	// JavaScriptの状態
	private boolean javascript;
	// JavaAppletの状態
	private boolean javaapplet;
	// 動作モード
	private String clientEdition;
	// clientデザイン
	private LoginPanelDesign clientDesign;
	// communicate
	private Vector communicate;

	private ClientEnv_keep() {
		// NOP
	}

	public ClientEnv_keep(final HttpServletRequest req) {

		// The query string is expected as a Properties request attribute; if it is absent, prop is
		// null and the first getProperty call throws.
		Properties prop = (Properties) req.getAttribute("QUERY_STRING");
		// Entryパラメータのデバッグログ出力
		logEntry(req);
		// 端末情報
		setReturnAddress(req.getHeader("Referer"));
		setTerminal(req.getHeader("User-Agent"));

		String value;
		boolean script;
		boolean applet;

		// JavaScriptの設定
		value = prop.getProperty("SCRIPT");
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
		// SCRIPT value means false.
		script = Boolean.valueOf(value);
		setJavaScript(script);

		// JavaAppletの設定
		value = prop.getProperty("APPLET");
		applet = Boolean.valueOf(value);
		setJavaApplet(applet);

		// EditonModeの設定
		String edition = null;
		edition = prop.getProperty("EDITION");
		setClientEdition(edition);

		// -------------- 画面デザイン用 クライアント情報の設定 -----------------
		clientDesign = LoginPanelDesign.GetInstance();

		// ブラウザ種別設定
		SpecifyBrowser.reasonOfClient(this);

	}

	/**
	 * Builds the next environment in a chain: referrer and user agent come from this instance, not
	 * from the request, and SCRIPT, APPLET and EDITION fall back to this instance's values when
	 * the query omits them.
	 */
	public ClientEnv_keep newInstance(final HttpServletRequest req) {

		Properties prop = (Properties) req.getAttribute("QUERY_STRING");

		ClientEnv_keep clEnv = new ClientEnv_keep();
		// Entryパラメータのデバッグログ出力
		logEntry(req);

		// チェインの端末情報
		clEnv.setReturnAddress(getReturnAddress());
		clEnv.setTerminal(getTerminal());

		String value;
		boolean script;
		boolean applet;

		// JavaScriptの設定
		value = prop.getProperty("SCRIPT");
		// When SCRIPT is missing, valueOf(null) gives false, which the check below replaces with
		// the current state, so an absent parameter is kept distinct from an explicit "false".
		script = Boolean.valueOf(value);
		// Entryから取得できないときは自身の状態を引き継ぐ
		if (value == null) {
			script = isJavaScript();
		}
		clEnv.setJavaScript(script);

		// JavaAppletの設定
		value = prop.getProperty("APPLET");
		applet = Boolean.valueOf(value);
		// Entryから取得できないときは自身の状態を引き継ぐ
		if (value == null) {
			applet = isJavaApplet();
		}
		clEnv.setJavaApplet(applet);

		// EditonModeの設定
		String edition = null;
		edition = prop.getProperty("EDITION");
		// Entryから取得できないときは自身の状態を引き継ぐ
		if (edition == null) {
			edition = getClientEdition();
		}
		clEnv.setClientEdition(edition);

		// -------------- 画面デザイン用 クライアント情報の設定 -----------------
		clientDesign = LoginPanelDesign.GetInstance();

		// ブラウザ種別設定
		SpecifyBrowser.reasonOfClient(clEnv);

		return clEnv;
	}

	/**
	 * <p>
	 * Entryパラメータをデバッグ出力するメソッド。
	 * </P>
	 * <p>
	 * DEBUG log の出力レベルが DEBUG レベルで動作している場合、渡された HttpServletRequest パラメータから、
	 * QUERY_STRING を取り出しつつ、<EDITION>, <DESIGN>, <APPLET>, < SCRIPT> を、 DEBUG log として出力する。
	 * </p>
	 *
	 * @param req
	 *            HttpServletRequestパラメータ
	 */
	private void logEntry(final HttpServletRequest req) {

		// Returns early so the four property lookups are skipped when debug logging was off at
		// class load.
		if (LOGGER_DEBUG == false) {
			return;
		}

		Properties prop = (Properties) req.getAttribute("QUERY_STRING");

		logger.debug("<EDITION>: " + prop.getProperty("EDITION"));
		logger.debug("<DESIGN>: " + prop.getProperty("DESIGN"));
		logger.debug("<APPLET>: " + prop.getProperty("APPLET"));
		logger.debug("<SCRIPT>: " + prop.getProperty("SCRIPT"));
	}

	/**
	 * Debug出力用
	 */
	public void logDebug() {

		// ログ出力が有効かを先に確認
		if (LOGGER_DEBUG == false) {
			return;
		}
		logger.debug("<ReturnAddress>: " + referrer);
		logger.debug("<Terminal>: " + userAgent);
		logger.debug("<ClientEdition>: " + clientEdition);
		logger.debug("<JavaApplet>: " + javaapplet);
		logger.debug("<JavaScript>: " + javascript);
		logger.debug("<Order>: " + order);
		logger.debug("<Phase>: " + phase);
		logger.debug("<ReferenceNo>: " + referenceNo);
	}

	/**
	 * <p>
	 * 呼び出し元のアドレスを取得するメソッド。
	 * </p>
	 * <p>
	 * 呼び出し元のアドレスをStringとして取得する。
	 * </p>
	 *
	 * @return referrer
	 */
	public String getReturnAddress() {

		return referrer;
	}

	/**
	 * <p>
	 * 呼び出し元のアドレスを設定するメソッド。
	 * </p>
	 * <p>
	 * 呼び出し元のアドレスをStringとして設定する。
	 * </p>
	 *
	 * @param referrer
	 */
	public void setReturnAddress(String referrer) {

		if (referrer == null) {
			referrer = "";
		}
		this.referrer = referrer;
	}

	/**
	 * <p>
	 * 端末情報を取得するメソッド。
	 * </p>
	 * <p>
	 * 端末情報をStringとして取得する。
	 * </p>
	 *
	 * @return userAgent
	 */
	public String getTerminal() {

		return userAgent;
	}

	/**
	 * <p>
	 * 端末情報を設定するメソッド。
	 * </p>
	 * <p>
	 * 端末情報をStringとして設定する。
	 * </p>
	 *
	 * @param userAgent
	 */
	public void setTerminal(String userAgent) {

		if (userAgent == null) {
			userAgent = "";
		}
		this.userAgent = userAgent;
	}

	/**
	 * オーダーの設定(LOGIN・CHANGE・TOKEN)
	 *
	 * @param order
	 */
	public void setOrder(final String order) {

		this.order = order;
	}

	/**
	 * 引数のオーダーが現在のオーダーどうかを返す
	 *
	 * @param order
	 * @return true or false
	 */
	public boolean isOrder(final String order) {

		// Throws NullPointerException if called before setOrder, because order has no default.
		return this.order.equals(order);
	}

	/**
	 * リファレンス番号の設定
	 *
	 * @param referenceNo
	 */
	public void setReferenceNo(String referenceNo) {

		if (referenceNo == null) {
			referenceNo = "";
		}
		this.referenceNo = referenceNo;
	}

	/**
	 * 引数のreferenceNo が現在のreferenceNo と 同じかを返す
	 *
	 * @param referenceNo
	 * @return true or false
	 */
	public boolean isReferenceNo(final String referenceNo) {

		// Throws NullPointerException if setReferenceNo was never called; once set, the value is
		// at least "".
		return this.referenceNo.equals(referenceNo);
	}

	/**
	 * 処理番号の取得
	 *
	 * @return phase
	 */
	public int getPhase() {

		return phase;
	}

	/**
	 * 処理番号の登録
	 *
	 * @param phase
	 */
	public void setPhase(final int phase) {

		this.phase = phase;
	}

	/**
	 * JavaScritp の状態を取得する。
	 *
	 * @return javascript
	 */
	public boolean isJavaScript() {

		return javascript;
	}

	/**
	 * JavaScritp の状態を登録する。
	 *
	 * @param javascript
	 */
	public void setJavaScript(final boolean javascript) {

		this.javascript = javascript;
	}

	/**
	 * JavaApplet の取得
	 *
	 * @return javaapplet
	 */
	// JavaAppletの状態
	public boolean isJavaApplet() {

		return javaapplet;
	}

	/**
	 * JavaApplet の登録
	 *
	 * @param javaapplet
	 */
	public void setJavaApplet(final boolean javaapplet) {

		this.javaapplet = javaapplet;
	}

	/**
	 * @return clientEdition
	 */
	public String getClientEdition() {

		return clientEdition;
	}

	/**
	 *
	 * @param clientEdition
	 */
	public void setClientEdition(String clientEdition) {

		if (clientEdition == null) {
			clientEdition = "";
		}
		this.clientEdition = clientEdition;
	}

	/**
	 * 引数のclientEdition が現在のclientEdition と同じかどうかを返す
	 *
	 * @param clientEdition
	 * @return true or false
	 */
	public boolean isClientEdition(final String clientEdition) {

		// Safe after either constructor path, because both call setClientEdition, which stores ""
		// in place of null.
		return this.clientEdition.equals(clientEdition);
	}

	/**
	 * <p>
	 * 指定されたクライアントデザインのキーを取得するメソッド。
	 * </p>
	 * <p>
	 * 指定されたクライアントデザインのキーを取得する。
	 * </p>
	 *
	 * @param key
	 * @return value
	 */
	public String getProperty(final String key) {

		// Needed for instances made by newInstance, whose clientDesign field is never assigned.
		if (clientDesign == null) {
			clientDesign = LoginPanelDesign.GetInstance();
		}

		String value = null;
		value = clientDesign.getProperty(key);
		// Never returns null: a missing key gives "".
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * CLで取得した既存サーブレットのパラメーターの設定
	 *
	 * @param communicate
	 */
	public void setCommunicate(final Vector communicate) {

		this.communicate = communicate;
	}

	/**
	 * CLで取得した既存サーブレットのパラメーターのゲッター
	 * 取得後は保持している値をクリアする。
	 *
	 * @return communicate
	 */
	public Vector getCommunicate() {

		// Read-once handoff: the second call returns null until setCommunicate is called again.
		Vector communicate = this.communicate;
		this.communicate = null;
		return communicate;
	}

	public boolean isMacintoshClient() {

		if (userAgent == null) {
			return false;
		}
		// Case-insensitive substring match, so any user agent containing "mac" counts, for example
		// "Macintosh".
		boolean blnRet = userAgent.toLowerCase().indexOf("mac") > -1;
		logger.debug("isMacClient() :" + blnRet);
		return blnRet;
	}

	public boolean isMacintoshSafariClient() {

		if (userAgent == null) {
			return false;
		}
		// Safari is reported only for Mac user agents; a Windows agent containing "safari" gives
		// false.
		if (isMacintoshClient() == false) {
			return false;
		}
		boolean blnRet = userAgent.toLowerCase().indexOf("safari") > -1;
		logger.debug("isMacSafariClient() :" + blnRet);
		return blnRet;
	}
}
