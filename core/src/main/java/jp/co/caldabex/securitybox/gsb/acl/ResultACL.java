/*
 * Combines one matched ACL row with the live servlet request and acts as the BackendDecorator used
 * to reach the backend when no SSO sign phase applies. The constructor wraps each SSO row of the
 * ACL in a ReferenceSSO that points back to this object, or leaves the array null when the row has
 * none. Getters that read the row return stored configuration. The decorator methods read the
 * method, URI, query, content headers and body from the request. getConnectURL joins the backend
 * real path, the part of the request URI after the virtual path, and the query string, which is
 * dropped when SSOControl detects SSO hand-over parameters.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.securitybox.gsb.backend.BackendDecorator;
import jp.co.caldabex.securitybox.gsb.sso.SSOControl;

import org.apache.log4j.Logger;

/**
 * HTTP通信の実データは
 * バックエンドのWEBサーバーに転送するため
 * リクエストからは出来る限りの疎結合にします。
 */
public final class ResultACL implements BackendDecorator {

  private static Logger logger = Logger.getLogger(ResultACL.class.getName());
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  private final ACLRow aclrow;
  /**
   * Null when aclrow.sso_ctl is null; otherwise it has the same length and order as sso_ctl.
   */
  private final ReferenceSSO[] sso;
  private HttpServletRequest req;

  /**
   * このパッケージ内でのみの生成ですから
   * パッケージプライベート指定です。
   */
  ResultACL(ACLRow aclrow, HttpServletRequest req) {
    this.aclrow = aclrow;
    if (aclrow.sso_ctl == null)
      this.sso = null;
    else {
      // An empty sso_ctl gives an empty array, not null, so callers of getReferenceSSO must handle
      // both cases.
      this.sso = new ReferenceSSO[aclrow.sso_ctl.length];
      for (int i = 0; i < sso.length; i++) {
        sso[i] = new ReferenceSSO(aclrow.sso_ctl[i], this);
      }
    }
    // The request is stored after the ReferenceSSO wrappers are built, so each wrapper already
    // holds this object during that loop.
    this.req = req;
    logDebug();
  }

  /**
   * ログを出力します。
   */
  private void logDebug() {
    if (!LOGGER_DEBUG) {
      return;
    }
    logger.debug("==== ResultACL Instance Information ====");
    logger.debug("Permission   : " + aclrow.permission);
    logger.debug("VirtualPath  : " + aclrow.virtual_path);
    logger.debug("RealPath     : " + aclrow.real_path);
    logger.debug("Scheme       : " + aclrow.scheme);
    logger.debug("Host         : " + aclrow.host);
    logger.debug("ContextPath  : " + aclrow.contextPath);
  }

  /**
   * 認証不要保護不要認証必要に関係なく
   * 当該コンテキストのアクセス権です。
   * @return 権限コード
   */
  public Permission getPermission() {
    return aclrow.permission;
  }

  /**
   * ブラウザからの相対ﾊﾟｽを取得します。
   * @return ブラウザ相対ﾊﾟｽ
   */
  public String getVirtualPath() {
    return aclrow.virtual_path;
  }

  /**
   * バックエンドWEBサーバーのルートﾊﾟｽです。
   * @return バックエンドのルートﾊﾟｽ
   */
  public String getRealPath() {
    return aclrow.real_path;
  }

  /**
   * バックエンドWEBサーバーのTCPコネクションのプロトコルです。
   * @return TCPプロトコル バックエンドへこのプロトコルで接続します。
   */
  public String getScheme() {
    return aclrow.scheme;
  }

  /**
   * バックエンドWEBサーバーのホストです。
   * @return バックエンドWEBサーバーのホスト
   */
  public String getHost() {
    return aclrow.host;
  }

  /**
   * バックエンドへ転送する場合のヘッダー設定用に
   * コンテキスト部のパスです。
   * @return コンテキスト部のパス
   */
  public String getContextPath() {
    return aclrow.contextPath;
  }

  /**
   * このアクセス権における,アクセス可能なサービス群を配列化しています。
   * SSO情報が無い場合はnullです。
   * @return SSO管理情報
   */
  public ReferenceSSO[] getReferenceSSO() {
    return sso;
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getMethod
   */
  public String getMethod() {
    return req.getMethod();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getConnectURL
   */
  public String getConnectURL() {
    StringBuffer url = new StringBuffer(64);
    // Example: real path "/app", virtual path "/gw", request URI "/gw/a/b.jsp" and query "x=1"
    // give "/app/a/b.jsp?x=1".
    url.append(getRealPath()).append(getRelativePath());
    String query = getQueryString();
    // No '?' is added when there is no query or when getQueryString suppressed it.
    if (query != null)
      url.append('?').append(query);
    return url.toString();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getRelativePath
   */
  public String getRelativePath() {
    String uri = req.getRequestURI();
    // Removes as many leading characters as the virtual path has, by length alone; virtual path
    // "/gw" with URI "/gw/x" gives "/x", and URI "/gw" gives "".
    return uri.substring(getVirtualPath().length(),uri.length());
  }

  /**
   * SSO引き継ぎパラメータ以外を返します。
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getQueryString
   */
  public String getQueryString() {
    // When an SSO hand-over parameter key is found, the whole query string is withheld, not only
    // that key.
    if (SSOControl.isSSOParamKey(req))
      return null;
    return req.getQueryString();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getContentType
   */
  public String getContentType() {
    return req.getContentType();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getContentLength
   */
  public int getContentLength() {
    return req.getContentLength();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getInputStraem
   */
  public ServletInputStream getInputStraem() throws IOException {
    // If the request passed in is a NanakoRequest that has already buffered its body, this returns
    // a replay of that buffer.
    return req.getInputStream();
  }

}
