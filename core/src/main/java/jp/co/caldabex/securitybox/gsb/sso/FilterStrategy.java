package jp.co.caldabex.securitybox.gsb.sso;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;

/**
 * フォーム認証のSSO設定の発動・登録処理です。
 * <p>
 * 登録情報の解析に加え、ログイン画面の判定と
 * 自動ログイン時のリクエストの組み立てを行います。
 *
 * @see FormGet
 * @see FormPost
 */
abstract class FilterStrategy extends AnalyzeStrategy {

  /**
   * 自動ログイン時にバックエンドへ送るリクエストメソッドです。
   * @return GETまたはPOST
   */
  protected abstract String getMethod();

  /**
   * リクエストが自動ログインの対象 (ログイン画面へのアクセス) かを判定します。
   * @param req リクエスト
   * @param sso SSO設定
   * @return 自動ログイン対象の場合true
   */
  protected abstract boolean isAutoLogin(NanakoRequest req, ReferenceSSO sso);

  /**
   * 自動ログイン時にバックエンドへ送るパラメータ
   * (GETの場合はクエリ、POSTの場合はボディ) を返します。
   * @param sso SSO設定
   * @return パラメータ
   */
  protected abstract String getPerformParameter(ReferenceSSO sso);

}
