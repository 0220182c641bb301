package jp.co.caldabex.securitybox.gsb.request;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.securitybox.gsb.IllegalRequestException;

/**
 * コンテナのリクエストに合ったリクエストラッパを生成します。
 */
public final class NanakoRequestFactory {

  private NanakoRequestFactory() {
  }

  /**
   * リクエストをラップして返します。
   * CatalinaのHttpRequestFacadeの場合はその拡張ラッパを、
   * それ以外は標準のラッパを返します。
   * 既にラップ済みの場合はそのまま返します。
   *
   * @param req リクエスト
   * @return リクエストラッパ
   * @throws IllegalRequestException URIを正規化できない場合
   */
  public static NanakoRequest getRequestWrapper(HttpServletRequest req) throws IllegalRequestException {
    if (req instanceof NanakoRequest) {
      return (NanakoRequest)req;
    }
    String name = req.getClass().getName();
    if (name.length() == CatalinaWrapper.LENGTH && name.equals(CatalinaWrapper.CLASS)) {
      return new CatalinaWrapper(req);
    }
    return new NanakoRequest(req);
  }

}
