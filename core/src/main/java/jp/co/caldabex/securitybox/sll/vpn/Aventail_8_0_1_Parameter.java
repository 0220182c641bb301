/*
 * Holds the login ID, password and realm taken from request parameters, runs automatic
 * authentication against the form action base with them, and copies the cookies it gets back onto
 * the servlet response under the configured cookie domain. checkAll has to run first to fill the
 * credentials, then getSession, which on success stores the cookies here and the authentication
 * path in the SLLInfo, and finally setCookies. getSendObject passes only the realm on to the send
 * object.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Aventail_8_0_1;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * セキュア接続リンク パラメータ管理クラス
 *
 * Aventail バージョン 8.0.1
 *
 */
public final class Aventail_8_0_1_Parameter extends VariableInputParameter {
  public static final String revision = "$Revision: 1.2 $";

  private String username = null;
  private String password = null;
  private String realm    = null;
  /**
   * Stays null until getSession succeeds; setCookies relies on that null to write nothing.
   */
  private Cookie[] cookies = null;

  /**
   * 自動認証を行う。
   * 認証に失敗した場合は、処理結果としてエラーを返す。
   * @param sllInfo     Aventail-8.0.1固有情報
   * @param session     セッション
   */
  public boolean getSession(Aventail_8_0_1_SLLInfo sllInfo, HttpSession session) {
    try {
      // If the session has no CLIENT_ENV attribute the cast yields null, getTerminal then throws,
      // and the catch below turns that into an error result instead of a crash.
      ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
      String userAgent = clEnv.getTerminal();

      Aventail_8_0_1_Autoauth autoAuth = new Aventail_8_0_1_Autoauth(
        sllInfo.getFormActionBase(),
        username,
        password,
        realm);
      // The return value means "error occurred", so a failed authentication returns true and a
      // completed one falls through to false.
      if (!autoAuth.doAutoAuth(userAgent)) {
        return true;
      }
      cookies = autoAuth.getCookies();
      // Storing the authenticator's path changes the shared SLLInfo object as a side effect of
      // this call.
      sllInfo.setActionPath(autoAuth.getAuthPath());

    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
    return false;
  }

  /**
   * Cookieを生成する。
   * CookieがnullとなるのはgetSessionメソッドでエラーが発生したときのみ。
   * すなわちsetCookieは、getSessionがエラーを返した場合、処理を実行しない。
   * @param res     レスポンス
   * @param sllInfo Aventail-8.0.1固有情報
   */
  public void setCookies(HttpServletResponse res, Aventail_8_0_1_SLLInfo sllInfo) {
    if (cookies == null) return;
    for (int i = 0; i < cookies.length; i++) {
      // Each cookie's domain is overwritten with the configured domain before it is added,
      // whatever domain the server sent.
      cookies[i].setDomain(sllInfo.getCookieDomain());
      res.addCookie(cookies[i]);
    }
  }

  /**
   * リクエストパラメータを検査する。
   * @param paramMap  パラメータマップ
   */
  public void checkAll(Map paramMap) {
    // Only the first value of a multi-valued parameter is kept; an absent key leaves the earlier
    // value, which starts as null.
    String[] temp = (String[])paramMap.get("LOGINID");
    if (temp != null) username = temp[0];

    temp = (String[])paramMap.get("PASSWORD");
    if (temp != null) password = temp[0];

    temp = (String[])paramMap.get("realm");
    if (temp != null) realm = temp[0];
  }

  /**
   * SLLServletで使用するない送信オブジェクトを生成する。
   * @return 送信オブジェクト
   */
  public Object getSendObject() {
    SO_sllConfirm_Aventail_8_0_1 so = new SO_sllConfirm_Aventail_8_0_1();
    so.realm = realm;
    return so;
  }

  /**
   * ユーザ名を検査する。
   */
  private void checkUsername() {
  }
  /**
   * パスワードを検査する。
   */
  private void checkPassword() {
  }
  /**
   * レルムを検査する。
   */
  private void checkRealm() {
  }

  //--------------------------------------------------------------------
  // get method

  /**
   * ユーザ名を取得する。
   * @return ユーザ名
   */
  public String getUsername() {
    return username;
  }
  /**
   * パスワードを取得する。
   * @return パスワード
   */
  public String getPassword() {
    return password;
  }
  /**
   * レルムを取得する。
   * @return レルム
   */
  public String getRealm() {
    return realm;
  }
  /**
   * リクエストパラメータの文字列を取得する。
   * @return 文字列
   */
  public String getParametersString() {
    return "";
  }
}
