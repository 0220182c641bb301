package jp.co.caldabex.securitybox.gsb.sso;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;

/**
 * SSO設定の登録情報の解析処理です。
 * <p>
 * リクエストから登録U/L/Pを取り出し、
 * 登録済みのSSO情報から実行時のヘッダーを組み立てます。
 *
 * @see BasicAuth
 * @see FilterStrategy
 */
abstract class AnalyzeStrategy {

  /**
   * SSOレコードの実行形式パラメータ情報が登録済みかを判定します。
   * @param sso SSO設定
   * @return 登録済みの場合true
   */
  protected abstract boolean isPerformParameterExist(ReferenceSSO sso);

  /**
   * SSO発動時にバックエンドへ送るヘッダー値を返します。
   * @param sso SSO設定
   * @return ヘッダー値 無い場合はnull
   */
  protected abstract String getPerformHeader(ReferenceSSO sso);

  /**
   * リクエストから登録するパラメータ (PARAM) を取得します。
   * @param req リクエスト
   * @param sso SSO設定
   * @return 登録パラメータ 登録対象外の場合はnull
   */
  protected abstract String getRegistParameter(NanakoRequest req, ReferenceSSO sso);

  /**
   * リクエストから登録するヘッダー情報 (PARAM2) を取得します。
   * @param req リクエスト
   * @param sso SSO設定
   * @return 登録ヘッダー情報 無い場合はnull
   */
  protected abstract String getRegistHeader(NanakoRequest req, ReferenceSSO sso);

  /**
   * 登録パラメータが登録対象として揃っているかを判定します。
   * @param param 登録パラメータ (PARAM)
   * @param param2 登録ヘッダー情報 (PARAM2)
   * @return 登録対象の場合true
   */
  protected abstract boolean isRegistParameterSet(String param, String param2);

}
