/*
 * Static entry points tie requests to SSO. getResultSSO tries, in order, an existing kept SSO, a
 * login-page hit, and then the capture of a submitted action; it returns a ResultSSO only from the
 * first two. registAuthorization captures Basic credentials when an Authorization header is
 * present. Both store captured data in the session's NanakoStatus through update, and every lookup
 * goes to the shared SSOManager singleton.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.gsb.NanakoStatus;
import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.acl.ResultACL;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;

/**
 * SSO情報コントロールクラス。<BR>
 *
 * SSOは以下の流れとなる。<BR>
 *
 * <DL>
 *   <DT>1.BASIC認証のユーザ・パスワードの保持
 *   <DT>2.SSO認証情報のDB登録
 *   <DT>3.SSOログイン実行時のBASIC認証情報の保持
 *   <DT>4.SSOのアクション URI<BR>(SSOログインからのURI、または、SMX_SSO=xxでチェック<BR>してIndexページからのリダイレクトURIを判定)
 * </DL>
 *
 */
public final class SSOControl {
	/**
	 * Query prefix marking an SSO redirect; ResultSSO.getRedirectQuery builds it as, for example,
	 * "SMX_SSO=100".
	 */
	static final String PARAM_KEY = "SMX_SSO=";

	private static final SSOManager ssoManager = SSOManager.getInstance();

	private SSOControl() {}

	/**
	 * Nanako状態クラスを取得する。
	 * @param req リクエスト
	 * @return Nanako状態クラスインスタンス
	 */
	static NanakoStatus getNanakoStatus(NanakoRequest req) {
		// getSession(false) creates no session, so callers must reach here only with an existing
		// session whose "Nanako" attribute is a NanakoStatus.
		HttpSession session =  req.getSession(false);
		return (NanakoStatus)session.getAttribute("Nanako");
	}

	/**
	 * SSO認証のアクションURIであるかを判定する。
	 * @param req リクエスト
	 * @return SSO認証のアクションURIの場合にはtrue、それ以外はfalse
	 */
	public static boolean isSSOParamKey(HttpServletRequest req) {
		String query = req.getQueryString();
		// Only a match at the very start of the query counts, so "a=1&SMX_SSO=100" returns false.
		return query != null && query.startsWith(PARAM_KEY);
	}

	/**
	 * SSO認証を行う。<BR>
	 * @param req リクエスト
	 * @param acl 結果URIのACL
	 * @return SSO認証リダイレクタ
	 */
	public static ResultSSO getResultSSO(NanakoRequest req, ResultACL acl) {
		ReferenceSSO[] sso = acl.getReferenceSSO();
		// A null array means the ACL has no SSO configuration, so no SSO step runs.
		if ( sso == null ) return null;

		//
		// 認証されているかの判定
		//
		ResultSSO result = ssoManager.getResultSSOOfSSOkeep(req);
		if ( result != null ) return result;

		//
		// ログイン画面からのアクセスであるかの判定
		//
		result = ssoManager.getResultSSOOfLoginPage(req, sso);
		if ( result != null ) return result;

		//
		// 実行アクションの登録による認証の判定
		//
		RegistSSO regist = ssoManager.getRegistSSOOfActionPage(req, sso);
		// Capturing an action never produces a ResultSSO. The method still returns null after the
		// session status is updated.
		if ( regist != null ) getNanakoStatus(req).update(req, regist);

		return null;
	}

	/**
	 * BASIC認証のユーザ・パスワードを取得する。
	 * @param sso SSO認証情報
	 * @return BASIC認証のユーザ・パスワード
	 */
	public static String getAuthorization(ReferenceSSO[] sso) {
		if ( sso == null ) return null;
		return ssoManager.getAuthorizationOfBasicAuth(sso);
	}

	/**
	 * BASIC認証のユーザ・パスワードの登録を行う。
	 * @param req リクエスト
	 * @param acl 結果URIのACL
	 */
	public static void registAuthorization(NanakoRequest req, ResultACL acl) {
		// Authorization ヘッダのチェック
		String auth = req.getHeader("authorization");
		// Basic credentials are read only from requests that carry an Authorization header.
		if ( auth == null ) return;

		ReferenceSSO[] sso = acl.getReferenceSSO();
		if ( sso == null ) return;

		RegistSSO regist = ssoManager.getRegistSSOOfBasicAuth(req, sso);
		// Null here covers both "nothing to capture" and "same values as already stored", so no
		// update is made.
		if ( regist == null ) return;

		getNanakoStatus(req).update(req, regist);
	}

}
