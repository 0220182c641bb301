/*
 * Extends NanakoRequest so that the query string and header names are computed on the first call
 * and cached for the life of the request. CLASS and LENGTH are package-visible constants naming a
 * container facade class and its length.
 */
package jp.co.caldabex.securitybox.gsb.request;

import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.securitybox.gsb.IllegalRequestException;
import jp.co.caldabex.securitybox.gsb.util.StringEnumeration;

/**
 * CatalinaのHttpRequestFacadeの拡張ラッパです。
 */
final class CatalinaWrapper extends NanakoRequest {

  static final String CLASS = "org.apache.catalina.connector.HttpRequestFacade";
  static final int LENGTH = CLASS.length();

  /**
   * The flag tells "not yet read" apart from a cached null result.
   */
  private boolean query_flag = false; // 取得済みフラグ
  private String query = null;

  private boolean headerNames_flag = false; // 取得済みフラグ
  private String[] headerNames = null;

  CatalinaWrapper(HttpServletRequest req) throws IllegalRequestException {
    super(req);
  }

  /**
   * クエリ文字列を返します。
   * 空文字の場合はnullとして扱います。
   */
  public String getQueryString() {
    if (!query_flag) {
      query_flag = true;
      query = req.getQueryString();
      // An empty query becomes null, so a caller that appends "?" plus the query only when it is
      // non-null will not produce a bare "?".
      if (query != null && query.length() == 0) {
        query = null;
      }
    }
    return query;
  }

  /**
   * リクエストヘッダー名のコピーを作成して返します。
   */
  public Enumeration getHeaderNames() {
    if (!headerNames_flag) {
      headerNames_flag = true;
      // The HashSet removes duplicate names but does not keep request order; the snapshot is taken
      // once, and each call gets a fresh enumeration over the same array.
      HashSet set = new HashSet();
      Enumeration enume = req.getHeaderNames();
      while (enume.hasMoreElements()) {
        set.add(enume.nextElement());
      }
      headerNames = (String[])set.toArray(new String[set.size()]);
    }

    return new StringEnumeration(headerNames);
  }

}
