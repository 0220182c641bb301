/*
 * Supplies the backend connection details used when an SSO setting is performed, joining a
 * FilterStrategy, which fixes the method, query and content type, with the stored ReferenceSSO.
 * The target URL is the result ACL's real path plus the setting's action path, with a query from
 * the strategy for GET or the stored action query for any other method. For POST the strategy's
 * perform parameter becomes the request body, built in the constructor and cached in msgbody. A
 * phase flag starts at REDIRECT and moves to SIGN through setPhaseSign.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import javax.servlet.ServletInputStream;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.backend.BackendDecorator;
import jp.co.caldabex.securitybox.gsb.request.NanakoInputStream;

import org.apache.log4j.Logger;

/*
 * SSO発動時のバックエンド接続情報を提供する実装
 */
public final class ResultSSO implements BackendDecorator {

  private static Logger logger = Logger.getLogger(ResultSSO.class.getName());

  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  /**
   * phase is only ever assigned one of these two constants, which is what the identity checks in
   * isPhaseSign and isPhaseRedirect compare against.
   */
  private static final String PHASE_REDIRECT = "REDIRECT";

  private static final String PHASE_SIGN     = "SIGN";

  private final FilterStrategy filter;

  private final ReferenceSSO sso;

  private byte[] msgbody = null;

  private String phase = PHASE_REDIRECT;

  /**
   * filter must be assigned before getInputStraemBuffer runs, because that method calls getMethod
   * through it.
   */
  ResultSSO(FilterStrategy filter, ReferenceSSO sso) {
    this.filter = filter;
    this.sso    = sso;

    this.msgbody = getInputStraemBuffer();

    logDebug();
  }

  private void logDebug() {
    if (!LOGGER_DEBUG) {
      return;
    }

    logger.debug("==== ResultSSO Instance Information ====");

    logger.debug(new StringBuilder()

    .append("Phase      : ")

    .append(phase)

    .toString());

    logger.debug(new StringBuilder()

    .append("Method     : ")

    .append(filter.getMethod())

    .toString());

    logger.debug(new StringBuilder()

    .append("No         : ")

    .append(sso.getNo())

    .toString());

    logger.debug(new StringBuilder()

    .append("AuthType   : ")

    .append(sso.getAuthType())

    .toString());

  }

  void setPhaseSign() {
    phase = PHASE_SIGN;

    logDebug();
  }

  public boolean isPhaseSign() {
    return (phase == PHASE_SIGN);
  }

  public boolean isPhaseRedirect() {
    return (phase == PHASE_REDIRECT);
  }

  public String getRedirectQuery() {
    // The setting number is written in base 10; e.g. number 12 gives "SMX_SSO=12".
    return ("SMX_SSO="
        + Integer.toString(sso.getNo(), 10));
  }

  public ReferenceSSO getReferenceSSO() {
    return (sso);
  }

  // [BackendDecoratorの実装]

  @Override
  public String getMethod() {
    return (filter.getMethod());
  }

  @Override
  public String getConnectURL() {
    StringBuffer url = new StringBuffer(64);

    // No separator is added between the real path and the action path, so their own slashes must
    // line up.
    url.append(sso.getResultACL().getRealPath())
    .append(getRelativePath());

    String query = getQueryString();
    if (query != null) {
      url.append('?')
      .append(query);
    }

    return (url.toString());
  }

  @Override
  public String getRelativePath() {
    return (sso.getActionPath());
  }

  @Override
  public String getQueryString() {
    // For non-GET methods the stored action query stays in the URL, and for POST the perform
    // parameter goes in the body.
    if (!"GET".equals(getMethod())) {
      return (sso.getActionQuery());
    }

    return (filter.getPerformParameter(sso));

  }

  @Override
  public String getContentType() {
    if (!"POST".equals(getMethod())) {
      return (null);
    }

    return (filter.getPerformHeader(sso));

  }

  @Override
  public int getContentLength() {
    byte[] body = getInputStraemBuffer();
    if (body == null) {
      // -1 means no body, which is the case for every method except POST.
      return (-1);
    }

    return (body.length);
  }

  @Override
  public ServletInputStream getInputStraem() {
    byte[] body = getInputStraemBuffer();
    if (body == null) {
      return (null);
    }

    return (new NanakoInputStream(body));
  }

  // POSTの場合のみ送信ボディを作成し、保持する
  private byte[] getInputStraemBuffer() {
    if (!"POST".equals(getMethod())) {
      return (null);
    }

    if (this.msgbody == null) {
      // getBytes uses the platform default charset; the bytes are built once and reused for the
      // content length and every stream.
      this.msgbody = filter.getPerformParameter(sso).getBytes();
    }

    return (this.msgbody);
  }

}
