/*
 * Gives backend connection code a single object that combines the ACL result, the optional SSO
 * result and the normalised client request. The constructor chooses the delegate once. It uses the
 * ResultSSO when that result is in its sign phase and the ResultACL otherwise, and every
 * BackendDecorator method forwards to that choice. ACL configuration getters always read the
 * ResultACL, and getAuthorization passes its SSO references to SSOControl. While an SSO redirect
 * phase is active, getLocation builds a URL back through this gateway from the client's scheme and
 * Host header.
 */
package jp.co.caldabex.securitybox.gsb.backend;

import java.io.IOException;

import javax.servlet.ServletInputStream;

import jp.co.caldabex.securitybox.gsb.acl.Permission;
import jp.co.caldabex.securitybox.gsb.acl.ResultACL;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;
import jp.co.caldabex.securitybox.gsb.sso.ResultSSO;
import jp.co.caldabex.securitybox.gsb.sso.SSOControl;

/**
 * バックエンド接続へ
 * 打ち込むパラメータの窓口です。
 * クライアントから見てSSOリダイレクト中なのか、
 * バックエンドWEBサーバーへの
 * 紐付けがすんでいるのかなどの情報を提供します。
 */
public class BackendRequest implements BackendDecorator {

  private NanakoRequest req;
  private ResultACL resultACL;
  private ResultSSO resultSSO;
  /**
   * Assigned only in the constructor, so later phase changes in resultSSO do not switch the
   * delegate.
   */
  private BackendDecorator backend;

  public BackendRequest(NanakoRequest req,ResultACL resultACL,ResultSSO resultSSO) {
    this.req = req;
    this.resultACL = resultACL;
    this.resultSSO = resultSSO;
    // resultSSO may be null, and the ACL is used then; resultACL is dereferenced by most getters
    // and must not be null.
    if (resultSSO != null && resultSSO.isPhaseSign()) {
      backend = resultSSO;
    } else {
      backend = resultACL;
    }
  }

  /**
   * フリーコンテンツかチェックします。
   * @return フリーコンテンツ
   */
  public boolean isFreeContents() {
    // The constant is the receiver, so a null permission gives false rather than an exception.
    return Permission.FREE_CONTENTS.equals(getPermission());
  }

  /**
   * アクセス権を返します。
   * @return 認証権限
   */
  public Permission getPermission() {
    return resultACL.getPermission();
  }

 /**
  * ブラウザからのバーチャルパスです。
  * @return バーチャルパス
  */
  public String getVirtualPath() {
    return resultACL.getVirtualPath();
  }

  /**
   * バックエンドへ接続するときの
   * 実物のパスです。
   * @return 実パス
   */
  public String getRealPath() {
    return resultACL.getRealPath();
  }

  /**
   * TCPベースのプロトコルです。
   * @return プロトコル
   */
  public String getScheme() {
    return resultACL.getScheme();
  }

  /**
   * バックエンドWEBサーバーのホストです。
   * @return ホスト
   */
  public String getHost() {
    return resultACL.getHost();
  }

  /**
   * バックエンドに飛ばすヘッダーの情報を
   * 得ます。
   * @return ヘッダー用コンテキスト部
   */
  public String getContextPath() {
    return resultACL.getContextPath();
  }

  /**
   * バックエンドに最終転送さきでのSSO認証補助転送パラメータを返します。
   * @return SSO補助転送パラメータ
   */
  public String getAuthorization() {
    // The array passed is null when the ACL row has no SSO rows.
    return SSOControl.getAuthorization(resultACL.getReferenceSSO());
  }

  /**
   * SSOリダイレクト中の場合に、リダイレクト先のURLを組み立てます。
   * ステータスコードが401と407の場合、
   * またSSOリダイレクト中でない場合はnullを返します。
   * @param rc HTTPステータスコード
   * @return リダイレクト先URL
   */
  public String getLocation(int rc) {
    // Returns null outside the redirect phase and also for status 401 or 407; any other code
    // builds the URL.
    if (resultSSO != null && resultSSO.isPhaseRedirect()) {
      if (rc == 401) {
        return null;
      } else if (rc == 407) {
        return null;
      } else {
        // SSO認証の場合
        String scheme = req.getScheme();
        String host = req.getHeader("host");
        String virtualpath = getVirtualPath();
        String relativePath = resultSSO.getRelativePath();
        String query = resultSSO.getRedirectQuery();
        return new StringBuilder()
            .append(scheme)
            .append("://")
            .append(host)
            .append(virtualpath)
            .append(relativePath)
            .append('?')
            .append(query).toString();
      }
    }
    return null;
  }

  /**
   * プロトコルでContentTypeを見るのは厳しいので
   * 実装メソッドからgetかpostか判断しています。
   * @return true:Content-Type有
   */
  public boolean isInputStream() {
    // The method comes from the delegate, so during the sign phase it is the ResultSSO's method,
    // not the client's; methods other than GET and POST, such as PUT, give false.
    String method = getMethod();
    if ("GET".equals(method)) {
      return false;
    } else if ("POST".equals(method)) {
      return true;
    }
    return false;
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getMethod
   */
  public String getMethod() {
    return backend.getMethod();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getConnectURL
   */
  public String getConnectURL() {
    return backend.getConnectURL();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getRelativePath
   */
  public String getRelativePath() {
    return backend.getRelativePath();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getQueryString
   */
  public String getQueryString() {
    return backend.getQueryString();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getContentType
   */
  public String getContentType() {
    return backend.getContentType();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getContentLength
   */
  public int getContentLength() {
    return backend.getContentLength();
  }

  /**
   * @see jp.co.caldabex.securitybox.gsb.backend.BackendDecorator.getInputStraem
   */
  public ServletInputStream getInputStraem() throws IOException {
    return backend.getInputStraem();
  }

}
