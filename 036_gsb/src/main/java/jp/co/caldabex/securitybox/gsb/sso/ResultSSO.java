/*
 * Carries one SSO replay toward a backend. It starts in the redirect phase, and setPhaseSign moves
 * it to the sign phase. The BackendDecorator getters build the target URL, method, query, content
 * type and body from the referenced SSO record through the FilterStrategy. For POST the body is
 * the strategy's perform parameter, encoded once and cached in msgbody. For other methods the
 * body, length and stream are absent.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import javax.servlet.ServletInputStream;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.backend.BackendDecorator;
import jp.co.caldabex.securitybox.gsb.request.NanakoInputStream;

import org.apache.log4j.Logger;

/**
 * SSO認証情報クラス。<BR>
 *
 */
public final class ResultSSO implements BackendDecorator {
	private static Logger logger = Logger.getLogger(ResultSSO.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private static final String PHASE_REDIRECT = "REDIRECT";		/** SSOアクションのリダイレクト */
	private static final String PHASE_SIGN     = "SIGN";			/** SSOアクション */

	private final FilterStrategy filter;
	private final ReferenceSSO sso;

	/**
	 * Only the two phase constants may be assigned here, because isPhaseSign and isPhaseRedirect
	 * compare by reference, not with equals.
	 */
	private String phase;								/** 現在のフェーズ */
	private byte[] msgbody = null;						/** メッセージボディ */

	ResultSSO(FilterStrategy filter, ReferenceSSO sso) {
		phase = PHASE_REDIRECT;
		this.filter = filter;
		this.sso = sso;
		// Filter and sso must already be set, since building the body asks the strategy for the
		// method and the parameter. Later getContentLength and getInputStraem calls reuse these
		// same bytes.
		msgbody = getInputStraemBuffer();
		logDebug();
	}

	private void logDebug() {
		if ( ! LOGGER_DEBUG ) return;

		logger.debug("==== ResultSSO Instance Information ====");
		logger.debug("Phase      : " + phase);
		logger.debug("Method     : " + filter.getMethod());
		logger.debug("No         : " + sso.getNo());
		logger.debug("AuthType   : " + sso.getAuthType());
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// SSO情報の状態
	//
	////////////////////////////////////////////////////////////////////////////

	/** SSOアクションフェーズを設定する */
	void setPhaseSign() {
		phase = PHASE_SIGN;
		logDebug();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// RequestDispatcher用
	//
	////////////////////////////////////////////////////////////////////////////

	/** @return SSOアクションフェーズか。 */
	public boolean isPhaseSign() {
		// A reference comparison is enough because phase only ever holds one of the two constants.
		return phase == PHASE_SIGN;
	}

	/** @return リダイレクトフェーズか。 */
	public boolean isPhaseRedirect() {
		return phase == PHASE_REDIRECT;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Servlet Filter用
	//
	////////////////////////////////////////////////////////////////////////////

	/** @return リダイレクトのクエリー情報 <例>SMX_SSO=100 */
	public String getRedirectQuery() {
		// For example, record number 100 gives "SMX_SSO=100", which is the prefix that
		// SSOControl.isSSOParamKey recognises.
		return SSOControl.PARAM_KEY + Integer.toString(sso.getNo(), 10);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// RequestDispatcherWrapper用
	//
	////////////////////////////////////////////////////////////////////////////

	public ReferenceSSO getReferenceSSO() { return sso; }
	public String getMethod()             { return filter.getMethod(); }
	public String getConnectURL() {
		StringBuffer url = new StringBuffer(64);
		// The URL is the ACL's real path followed by the record's action path. "?query" is
		// appended only when getQueryString returns non-null.
		url.append(sso.getResultACL().getRealPath()).append(getRelativePath());
		String query = getQueryString();
		if ( query != null ) { url.append('?').append(query); }

		return url.toString();
	}
	public String getRelativePath() { return sso.getActionPath(); }
	/**
	 * For GET, the strategy's perform parameter becomes the query string. For any other method the
	 * record's action query is used, and the parameters travel in the body instead.
	 */
	public String getQueryString() {
		// GETメソッド以外はアクションのクエリー
		if ( ! "GET".equals(getMethod()) ) { return sso.getActionQuery(); }

		return filter.getPerformParameter(sso);
	}
	public String getContentType() {
		// POSTメソッドの場合のみ
		if ( ! "POST".equals(getMethod()) ) { return null; }

		return filter.getPerformHeader(sso);
	}
	/**
	 * -1 means no body, which is always the case for methods other than POST.
	 */
	public int getContentLength() {
		byte[] body = getInputStraemBuffer();
		if ( body == null ) { return -1; }

		return body.length;
	}
	public ServletInputStream getInputStraem() {
		byte[] body = getInputStraemBuffer();
		if ( body == null ) { return null; }

		return new NanakoInputStream(body);
	}
	private byte[] getInputStraemBuffer() {
		// POSTメソッドの場合のみ
		if ( ! "POST".equals(getMethod()) ) { return null; }

		// getBytes uses the platform default charset, so for non-ASCII parameters the byte length
		// can differ from the character count.
		if ( msgbody == null ) { msgbody = filter.getPerformParameter(sso).getBytes(); }

		return msgbody;
	}
}
