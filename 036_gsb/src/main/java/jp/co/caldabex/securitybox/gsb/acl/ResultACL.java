/*
 * Wraps one matched ACL row together with the current servlet request, exposing the row's stored
 * settings and values read live from the request. The constructor wraps each SSO row of the ACL
 * row in a ReferenceSSO that points back to this instance. getConnectURL builds the backend
 * address from the real path, the part of the request URI after the virtual path, and the query
 * string. getQueryString drops the query when SSOControl.isSSOParamKey reports the request.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.securitybox.gsb.backend.BackendDecorator;
import jp.co.caldabex.securitybox.gsb.sso.SSOControl;

import org.apache.log4j.Logger;

/**
 * ACLのデータおよびアクセス環境に関する情報が格納されている集合クラスです。
 */
public final class ResultACL implements BackendDecorator {
	
	private static Logger logger = Logger.getLogger(ResultACL.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	
	private final ACLRow aclrow;
	private final ReferenceSSO[] sso;
	private HttpServletRequest req;
	
	/**
	 * コンストラクタ
	 */
	ResultACL(ACLRow aclrow, HttpServletRequest req) {
		this.aclrow = aclrow;
		
		// With no SSO rows, sso stays null rather than an empty array, so callers of
		// getReferenceSSO must check for null.
		if (aclrow.sso_ctl == null) {
			sso = null;
		} else {
			sso = new ReferenceSSO[aclrow.sso_ctl.length];
			for (int i=0; i < sso.length; i++) {
				// Passing this before req is set works because the ReferenceSSO constructor only
				// stores the reference and logs fields of its own row.
				sso[i] = new ReferenceSSO(aclrow.sso_ctl[i], this);
			}
		}
		
		this.req = req;
		logDebug();
	}
	
	private void logDebug() {
		if (!LOGGER_DEBUG) { return; }
		
		logger.debug("==== ResultACL Instance Information ====");
		logger.debug("Permission   : " + aclrow.permission);
		logger.debug("VirtualPath  : " + aclrow.virtual_path);
		logger.debug("RealPath     : " + aclrow.real_path);
		logger.debug("Scheme       : " + aclrow.scheme);
		logger.debug("Host         : " + aclrow.host);
		logger.debug("ContextPath  : " + aclrow.contextPath);
	}
	
	/**
	 * このアクセスの権限データを取得します。
	 * @return 権限データ
	 */
	public Permission getPermission() {
		return aclrow.permission;
	}
	
	/**
	 * 仮想のパス文字列を取得します。
	 * @return 仮想のパス文字列
	 */
	public String getVirtualPath() {
		return aclrow.virtual_path;
	}
	
	/**
	 * 冗長化設定のパス文字列を取得します。
	 * @return 冗長化パス文字列
	 */
	public String getRealPath() {
		return aclrow.real_path;
	}
	
	/**
	 * このアクセス環境のプロトコルを取得します。
	 * @return プロトコル
	 */
	public String getScheme() {
		return aclrow.scheme;
	}
	
	/**
	 * このアクセス環境のホスト名を取得します。
	 * @return ホスト名
	 */
	public String getHost() {
		return aclrow.host;
	}
	
	/**
	 * このアクセス環境のパス名を取得します。
	 * @return パス名
	 */
	public String getContextPath() {
		return aclrow.contextPath;
	}
	
	/**
	 * 紐付いたSSOが存在する場合、SSOに関する情報オブジェクトを取得します。<br>
	 * <p>
	 * SSOが定義されていない場合は「null」が返されます。
	 * </p>
	 * @return SSOに関する情報オブジェクトの配列
	 */
	public ReferenceSSO[] getReferenceSSO() {
		return sso;
	}
	
	/**
	 * このアクセス時のリクエストメソッドを取得します。。
	 * @return リクエストメソッド
	 */
	public String getMethod() {
		return req.getMethod();
	}
	
	/**
	 * このアクセスURLと対象URLとの接続URLを取得します。。
	 * @return 接続URL
	 */
	public String getConnectURL() {
		StringBuffer url = new StringBuffer(64);
		url.append(getRealPath()).append(getRelativePath());
		
		String query = getQueryString();
		if (query != null) {
			url.append('?').append(query);
		}
		return url.toString();
	}
	
	/**
	 * パスとの相対パスを取得します。。
	 * @return 相対パス
	 */
	public String getRelativePath() {
		String uri = req.getRequestURI();
		// The request URI is expected to begin with the virtual path. The result is everything
		// after it, so "/v/a.jsp" with virtual path "/v" yields "/a.jsp".
		return uri.substring(getVirtualPath().length(), uri.length());
	}
	
	/**
	 * このアクセスURLに付随するクエリ文字列を取得します。。
	 * @return クエリ文字列
	 */
	public String getQueryString() {
		// For such requests the query is withheld, so getConnectURL appends no '?' at all.
		if (SSOControl.isSSOParamKey(req)) {
			return null;
		} else {
			return req.getQueryString();
		}
	}
	
	/**
	 * このアクセスURLに付随するクライアントのコンテンツ内容がどの様なタイプなのかを取得します。。
	 * @return コンテンツタイプ
	 */
	public String getContentType() {
		return req.getContentType();
	}
	
	/**
	 * このアクセスURLに付随するクライアントのコンテンツ内容のバイト長さを取得します。。
	 * @return コンテンツ長
	 */
	public int getContentLength() {
		return req.getContentLength();
	}
	
	/**
	 * このアクセスURLに付随するクライアントのコンテンツ内容のストリームを取得します。。
	 * @return コンテンツのインプットストリーム
	 */
	public ServletInputStream getInputStraem() throws IOException {
		return req.getInputStream();
	}
	
}
