/*
 * Keeps the login ID and password from request parameters, runs automatic authentication against
 * the form action base, and writes the cookies it gets back to the response under the configured
 * cookie domain. checkAll is expected first, then getSession, then setCookies; setCookies does
 * nothing until getSession has succeeded. getParametersString renders the two credentials as a
 * comma-separated pair of quoted strings, and the send object gets no fields set here.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.common.SO_sllConfirm_CiscoASA_5500;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * セキュア接続リンク パラメータ管理クラス
 *
 * ASA-5500TLSVPN
 *
 */
public final class CiscoASA_5500_Parameter extends VariableInputParameter {
  public static final String revision = "$Revision: 1.2 $";

  private String username = null;
  private String password = null;
  private Cookie[] cookies = null;

  /**
   * 自動認証を行う。
   * 認証に失敗した場合は、処理結果としてエラーを返す。
   * @param sllInfo     CiscoASA_5500固有情報
   * @param session     セッション
   */
  public boolean getSession(CiscoASA_5500_SLLInfo sllInfo, HttpSession session) {
    try {
      // If the CLIENT_ENV attribute is missing, getTerminal throws on null and the catch returns
      // the error result.
      ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
      String userAgent = clEnv.getTerminal();

      CiscoASA_5500_Autoauth autoAuth = new CiscoASA_5500_Autoauth(
        sllInfo.getFormActionBase(),
        username,
        password);
      // As in the other parameter classes, true means error: a false result from the authenticator
      // becomes true here.
      if (!autoAuth.doAutoAuth(userAgent)) {
        return true;
      }
      cookies = autoAuth.getCookies();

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
   * @param sllInfo CiscoASA_5500固有情報
   */
  public void setCookies(HttpServletResponse res, CiscoASA_5500_SLLInfo sllInfo) {
    if (cookies == null) return;
    for (int i = 0; i < cookies.length; i++) {
      // The configured domain replaces whatever domain each cookie came with, before the cookie is
      // added to the response.
      cookies[i].setDomain(sllInfo.getCookieDomain());
      res.addCookie(cookies[i]);
    }
  }

  /**
   * リクエストパラメータを検査する。
   * @param paramMap  パラメータマップ
   */
  public void checkAll(Map paramMap) {
    String[] temp = (String[])paramMap.get("LOGINID");
    // Only the first value is kept; an absent key leaves the earlier value, which starts as null.
    if (temp != null) username = temp[0];

    temp = (String[])paramMap.get("PASSWORD");
    if (temp != null) password = temp[0];
  }

  /**
   * SLLServletで使用するない送信オブジェクトを生成する。
   * @return 送信オブジェクト
   */
  public Object getSendObject() {
    SO_sllConfirm_CiscoASA_5500 so = new SO_sllConfirm_CiscoASA_5500();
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
   * トンネルグループを検査する。
   */
  private void checkTunnelgroup() {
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
   * リクエストパラメータの文字列を取得する。
   * @return 文字列
   */
  public String getParametersString() {
    CharArray ca = new CharArray();
    // With both credentials null the result is "",""; a non-null value is passed through
    // Escape.JavaScript.convert and wrapped in double quotes, with a comma between the two.
    if (username == null) ca.append( "\"\"" );
    else                  ca.append( "\"" ).append( Escape.JavaScript.convert( username ) ).append( "\"" );
    if (password == null) ca.append( ",\"\"" );
    else                  ca.append( ",\"" ).append( Escape.JavaScript.convert( password ) ).append( "\"" );
    return ca.toString();
  }
}
