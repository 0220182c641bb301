/*
 * Handles Basic authentication for SSO. The credential after "Basic " in the client's
 * Authorization header becomes the SSO record's PARAM, and getPerformHeader puts "Basic " back in
 * front of the stored PARAM for the backend. A stored record counts as ready by the same non-empty
 * test used at registration, and PARAM2 plays no part in it.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;

import org.apache.log4j.Logger;

/**
 * SSO設定の基本認証 (BASIC認証) の解析処理です。
 * <p>
 * クライアントが送ったAuthorizationヘッダーの資格情報 ("Basic "に続く部分) を
 * 登録パラメータとし、SSO発動時には "Basic " と連結してAuthorizationヘッダーにします。
 */
final class BasicAuth extends AnalyzeStrategy {

  private static Logger logger = Logger.getLogger(BasicAuth.class.getName());

  /**
   * Read once when the class loads, so a later change of log level does not reach this guard.
   */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  /** Authorizationヘッダーの認証方式 */
  private static final String BASIC = "Basic ";

  @Override
  protected boolean isPerformParameterExist(ReferenceSSO sso) {
    return (isRegistParameterSet(sso.getParameter(), sso.getParameter2()));
  }

  /**
   * 登録済みの資格情報からAuthorizationヘッダー値を組み立てます。
   */
  @Override
  protected String getPerformHeader(ReferenceSSO sso) {
    String param = sso.getParameter();
    if (param == null) {
      return (null);
    }

    return (BASIC + param);
  }

  /**
   * リクエストのAuthorizationヘッダーから資格情報を取り出します。
   * BASIC認証以外の場合はnullです。
   */
  @Override
  protected String getRegistParameter(NanakoRequest req, ReferenceSSO sso) {
    String auth = req.getHeader("authorization");
    if (auth == null) {
      return (null);
    }

    // Matches "Basic " case-insensitively, including its space: "basic dXNl" passes, while "Bearer
    // x" and a bare "Basic" do not.
    if (!auth.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
      if (LOGGER_DEBUG) {
        logger.debug("getRegistParameter() Not Basic Authorization");
      }

      return (null);
    }

    String param = auth.substring(BASIC.length()).trim();

    // A header of only "Basic " and blanks trims to empty and gives null, so nothing is
    // registered.
    return ((param.length() == 0) ? null : param);
  }

  /**
   * 基本認証ではヘッダー情報は登録しません。
   * @return 常にnull
   */
  @Override
  protected String getRegistHeader(NanakoRequest req, ReferenceSSO sso) {

    return (null);

  }

  @Override
  protected boolean isRegistParameterSet(String param, String param2) {
    boolean flg = (param != null && param.length() > 0);

    if (LOGGER_DEBUG) {
      logger.debug("isRegistParameterSet()=" + flg + ",param=****,param2=" + param2);
    }

    return (flg);
  }

}
