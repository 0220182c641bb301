/*
 * Wraps one SSO row that an ACL entry refers to and exposes its fields read-only, keeping a link
 * back to the ResultACL that owns it. Instances are created only inside this package; ResultACL
 * builds one for each row in its sso_ctl array. Each instance writes its fields to the debug log
 * when it is constructed. getParameter, getParameter2 and debug logging read through the row's
 * sso_info object, so that object must not be null when they are called.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import jp.co.caldabex.securitybox.gsb.sso.AuthType;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 * ACLテーブルで参照したSSO接続情報のラッパです。
 */
public final class ReferenceSSO {

  private static Logger logger = Logger.getLogger(ReferenceSSO.class.getName());
  /**
   * Read once when the class loads, so each logDebug call tests this cached flag instead of asking
   * the logger.
   */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  private final SSORow ssorow;
  /**
   * The ResultACL that created this wrapper, returned unchanged by getResultACL so a caller
   * holding only an SSO entry can reach its access entry.
   */
  private final ResultACL acl;

  /**
   * このパッケージ内でのみの生成ですから
   * パッケージプライベート指定です。
   */
  ReferenceSSO(SSORow ssorow, ResultACL acl) {
    this.ssorow = ssorow;
    this.acl = acl;
    // Runs last, after both fields are assigned, because logDebug dereferences ssorow.
    logDebug();
  }

  /**
   * ログを出力します。
   */
  private void logDebug() {
    if (!LOGGER_DEBUG) {
      return;
    }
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
    // The first parameter is logged only when the development debug flag is also set, while
    // Parameter2 is logged whenever debug logging is on.
    if (DevelopmentDebugFlag.DEBUG) {
      logger.debug("Parameter   : " + ssorow.sso_info.getParameter());
    }
    logger.debug("Parameter2  : " + ssorow.sso_info.getParameter2());
  }

  /**
   * 参照元のACL情報へのリンクを得ます。
   * @return ACL情報
   */
  public ResultACL getResultACL() {
    return acl;
  }

  /**
   * ACL_SSOテーブルのNOを返します。
   * @return NO
   */
  public int getNo() {
    return ssorow.sso_ctl_no;
  }

  /**
   * 認証機能を返します。
   * @return 認証機能
   */
  public AuthType getAuthType() {
    return ssorow.sso_auth;
  }

  /**
   * ログインページを返します。
   * @return ログインページ
   */
  public String getLoginPage() {
    return ssorow.sso_login;
  }

  /**
   * アクションページを返します。
   * @return アクションページ
   */
  public String getActionPage() {
    return ssorow.action_page;
  }

  /**
   * 次ページエンティティを返します
   * @return 次ページエンティティ
   */
  public String getPostEntity() {
    return ssorow.post_entity;
  }

  /**
   * ログインページのパスです。
   * @return ログインページパス
   */
  public String getLoginPath() {
    return ssorow.login_path;
  }

  /**
   * ログインページにパラメータがあれば返します。
   * @return パラメータ
   */
  public String getLoginQuery() {
    return ssorow.login_query;
  }

  /**
   * アクションページのパスです。
   * @return アクションページパス
   */
  public String getActionPath() {
    return ssorow.action_path;
  }

  /**
   * 次ページの引き継ぎパラメータがあれば返します。
   * @return パラメータ
   */
  public String getActionQuery() {
    return ssorow.action_query;
  }

  /**
   * BASIC認証の場合に
   * BASIC文字列連結用のSSO情報があれば返します。
   * @return BASIC文字列
   */
  public String getParameter() {
    return ssorow.sso_info.getParameter();
  }

  /**
   * サービス毎の追加情報が必要ならここに返します。
   * @return サービス情報
   */
  public String getParameter2() {
    return ssorow.sso_info.getParameter2();
  }

}
