package jp.co.caldabex.securitybox.gsb.request;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.securitybox.gsb.IllegalRequestException;

/**
 * コンテナのリクエストに合ったリクエストラッパを生成します。
 */
public final class NanakoRequestFactory {

  /**
   * Only static methods; no instances.
   */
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
    // An existing wrapper is reused, so its URI is not decoded a second time and its buffered body
    // stays with it.
    if (req instanceof NanakoRequest) {
      return (NanakoRequest)req;
    }
    String name = req.getClass().getName();
    // The length test is a cheap filter that runs before the full name comparison.
    if (name.length() == CatalinaWrapper.LENGTH && name.equals(CatalinaWrapper.CLASS)) {
      return new CatalinaWrapper(req);
    }
    // The gateway compares header names in lower case ("cookie", "authorization", "host", "via"), as
    // Catalina hands them; other containers keep the client's spelling, so their names are
    // lower-cased here (the values are read case-insensitively by name).
    return new NanakoRequest(req) {
      public Enumeration getHeaderNames() {
        // LinkedHashSet keeps first-seen order and merges names that differ only in case: "Host"
        // and "host" become a single "host".
        LinkedHashSet names = new LinkedHashSet();
        for (Enumeration enume = super.getHeaderNames(); enume.hasMoreElements();) {
          names.add(((String)enume.nextElement()).toLowerCase(Locale.ENGLISH));
        }
        return Collections.enumeration(names);
      }
    };
  }

}
