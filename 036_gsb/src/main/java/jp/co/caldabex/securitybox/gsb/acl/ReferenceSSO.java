package jp.co.caldabex.securitybox.gsb.acl;

import jp.co.caldabex.securitybox.gsb.sso.AuthType;

import org.apache.log4j.Logger;

/**
 * SSOに関する情報が格納されている集合クラスです。
 */
public final class ReferenceSSO {
	
	private static Logger logger = Logger.getLogger(ReferenceSSO.class.getName());
	/**
	 * The debug flag is read once at class load, so changing the log level later does not turn
	 * this output on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	
	private final SSORow ssorow;
	/**
	 * Back-reference to the owning ResultACL, which builds each ReferenceSSO with itself as this
	 * argument.
	 */
	private final ResultACL acl;
	
	/**
	 * コンストラクタ
	 */
	ReferenceSSO(SSORow ssorow, ResultACL acl) {
		this.ssorow = ssorow;
		this.acl = acl;
		// Logging runs in the constructor, so ssorow and its sso_info must already be set and
		// non-null when debug is on.
		logDebug();
	}
	
	private void logDebug() {
		if (!LOGGER_DEBUG) { return; }
		
		logger.debug("==== ReferenceSSO Instance Information ====");
		logger.debug("No          : " + ssorow.sso_ctl_no);
		logger.debug("AuthType    : " + ssorow.sso_auth);
		logger.debug("LoginPage   : " + ssorow.sso_login);
		logger.debug("ActionPage  : " + ssorow.action_page);
		logger.debug("PostEntity  : " + ssorow.post_entity);
		logger.debug("LoginPath   : " + ssorow.login_path);
		logger.debug("LoginQuery  : " + ssorow.login_query);
		logger.debug("ActionPath  : " + ssorow.action_path);
		logger.debug("ActionQuery : " + ssorow.action_query);
		// The credential parameter is masked in the debug log; only whether it is set is shown.
		logger.debug("Parameter   : " + (ssorow.sso_info.getParameter() == null ? "null" : "********"));
		logger.debug("Parameter2  : " + ssorow.sso_info.getParameter2());
	}
	
	/**
	 * SSOが関連するaclオブジェクトを取得します。
	 * @return このオブジェクトに格納されているACL情報インスタンス
	 */
	public ResultACL getResultACL() {
		return acl;
	}
	
	/**
	 * SSO設定情報のID値を取得します。
	 * @return ID値
	 */
	public int getNo() {
		return ssorow.sso_ctl_no;
	}
	
	/**
	 * SSOの認証種別を取得します。
	 * @return 認証種別
	 */
	public AuthType getAuthType() {
		return ssorow.sso_auth;
	}
	
	/**
	 * SSOの認証ログイン先のURLを取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return SSO認証ログイン先のURL
	 */
	public String getLoginPage() {
		return ssorow.sso_login;
	}
	
	/**
	 * SSOの認証アクション先のURLを取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return SSO認証アクション先のURL
	 */
	public String getActionPage() {
		return ssorow.action_page;
	}
	
	/**
	 * SSOの認証アクションの送信データを取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return SSO認証アクションの送信データ
	 */
	public String getPostEntity() {
		return ssorow.post_entity;
	}
	
	/**
	 * SSOの認証ログインのパスを取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return ログインパス
	 */
	public String getLoginPath() {
		return ssorow.login_path;
	}
	
	/**
	 * SSOの認証ログインのクエリ文字列を取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return ログインクエリ文字列
	 */
	public String getLoginQuery() {
		return ssorow.login_query;
	}
	
	/**
	 * SSOの認証アクションのパスを取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return アクションパス
	 */
	public String getActionPath() {
		return ssorow.action_path;
	}
	
	/**
	 * SSOの認証アクションのクエリ文字列を取得します。<br>
	 * 主にHTMLフォーム認証で利用されます。<br>
	 * @return アクションクエリ文字列
	 */
	public String getActionQuery() {
		return ssorow.action_query;
	}
	
	/**
	 * SSOのBASIC認証やNTLM認証で利用する認証情報を取得します。
	 * @return 認証情報
	 */
	public String getParameter() {
		// Returns null when the stored value was empty or never set, since SSOInfoRow maps an
		// empty string to null.
		return ssorow.sso_info.getParameter();
	}
	
	/**
	 * SSOの認証で指定するドメインまたはNTLMホストのFQDNを取得します。
	 * @return ドメインまたはNTLMホストFQDN
	 */
	public String getParameter2() {
		return ssorow.sso_info.getParameter2();
	}
	
}
