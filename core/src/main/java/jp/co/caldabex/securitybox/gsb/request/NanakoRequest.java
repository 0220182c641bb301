/*
 * Wraps a servlet request so the rest of the gateway sees a decoded, normalised request URI and
 * can read the body more than once. The constructor strips a ";jsessionid=" path parameter, then
 * URL-decodes and normalises the URI through GsbURLDecoder. It throws IllegalRequestException when
 * any of these steps yields null. isOptimizeURI reports whether decoding or normalising changed
 * the string. getRequestURL is built once from the scheme, the Host header and the normalised URI.
 * The body is read into a byte array on the first call to getInputStreamCopy or
 * getInputStreamBuffer, and after that getInputStream replays the buffer instead of the container
 * stream.
 */
package jp.co.caldabex.securitybox.gsb.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jp.co.caldabex.securitybox.gsb.IllegalRequestException;
import jp.co.caldabex.securitybox.gsb.util.GsbURLDecoder;

import org.apache.log4j.Logger;

/**
 * リクエストURIを正規化し、
 * リクエストストリームを再生可能にするリクエストラッパです。
 */
public class NanakoRequest extends HttpServletRequestWrapper {

  private static Logger logger = Logger.getLogger(NanakoRequest.class.getName());
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  static String separator = "://";

  /**
   * The wrapped original request; the path getters below return its values directly, not values
   * derived from the normalised URI.
   */
  HttpServletRequest req;
  /**
   * Set only while getOptimizeURI runs during construction.
   */
  boolean optimize = false;

  // 正規化されたRequestURIです
  String requestURI = null;

  // 組み立て済みのリクエストURL
  boolean requestURL_flag = false;
  String requestURL = null;

  // バッファ済みのリクエストストリーム
  boolean inputStream_flg = false;
  byte[] inputStream = null;

  NanakoRequest(HttpServletRequest req) throws IllegalRequestException{
    super(req);
    this.req = req;
    requestURI = getOptimizeURI(req.getRequestURI());
    if (requestURI == null) {
      throw new IllegalRequestException(req);
    }
  }

  /**
   * URIをデコードして正規化します。
   * デコードまたは正規化に失敗した場合はnullを返します。
   * 変化した場合は最適化フラグを立てます。
   *
   * @param orguri URI
   * @return 正規化URI
   */
  private String getOptimizeURI(String orguri) {
    if (LOGGER_DEBUG) {
      logger.debug("RequestURI: " + orguri);
    }
    if (orguri == null) {
      return null;
    }
    // セッションIDのパスパラメータ(;jsessionid=...)はパスに含めない
    int sid = orguri.indexOf(";jsessionid=");
    if (sid >= 0) {
      // Example: "/app/a.jsp;jsessionid=ABC" becomes "/app/a.jsp"; everything from the marker
      // onward is dropped.
      orguri = orguri.substring(0, sid);
    }
    // URLデコード
    String decuri = GsbURLDecoder.decode(orguri);
    if (decuri == null) {
      return null;
    }
    // Compared by identity, so optimize is set whenever the decoder returns a different String
    // object; the same identity test applies after normalising.
    if (decuri != orguri) {
      optimize = true;
      if (LOGGER_DEBUG) {
        logger.debug("DecodeURI: " + decuri);
      }
    }
    // パスの正規化
    String opturi = GsbURLDecoder.optimize(decuri);
    if (opturi == null) {
      return null;
    }
    if (opturi != decuri) {
      optimize = true;
      if (LOGGER_DEBUG) {
        logger.debug("OptimizeURI: " + opturi);
      }
    }
    return opturi;
  }

  /**
   * 最適化URIになった場合に、
   * いま一度SecurityBoxにアクセス権を問うための
   * チェックフラグがたちます。
   */
  public boolean isOptimizeURI() {
    return optimize;
  }

  /**
   * 正規化したリクエストURIを返します。
   */
  public String getRequestURI() {
    return requestURI;
  }

  /**
   * スキーム、hostヘッダー、正規化したリクエストURIから
   * リクエストURLを組み立てて返します。
   */
  public StringBuffer getRequestURL() {
    if (!requestURL_flag) {
      requestURL_flag = true;
      // The URL is built from the Host header and the normalised URI rather than the container's
      // own URL; each call copies the cached string into a new StringBuffer, so a caller's edits
      // do not change the cache.
      requestURL = req.getScheme()
                 + separator
                 + getHeader("host")
                 + requestURI;
    }
    return new StringBuffer(requestURL);
  }

  /**
   * 元のリクエストのコンテキストパスを返します。
   */
  public String getContextPath() {
    return req.getContextPath();
  }

  /**
   * 元のリクエストのサーブレットパスを返します。
   */
  public String getServletPath() {
    return req.getServletPath();
  }

  /**
   * 元のリクエストのパス情報を返します。
   */
  public String getPathInfo() {
    return req.getPathInfo();
  }

  /**
   * 元のリクエストの物理パスを返します。
   *
   * @return 物理パス
   */
  public String getPathTranslated() {
    return req.getPathTranslated();
  }

  /**
   * リクエストストリームを取得します。
   * @return リクエストストリーム
   */
  public ServletInputStream getInputStream() throws IOException {
    // Until bufferInputStream has run, callers get the container's own stream; afterwards each
    // call gets a new replay of the same bytes.
    if (!inputStream_flg) {
      // 元のリクエストのストリーム
      return req.getInputStream();
    } else {
      // バッファから再生したストリーム
      return new NanakoInputStream(inputStream);
    }
  }

  /**
   * リクエストストリームを全てバッファし、
   * そのコピーを返します。
   *
   * @return リクエストストリームのコピー
   */
  public ServletInputStream getInputStreamCopy() throws IOException {
    bufferInputStream();
    return new NanakoInputStream(inputStream);
  }

  /**
   * リクエストストリームのバッファを取得します。
   * @return リクエストストリームのバッファ
   */
  public byte[] getInputStreamBuffer() throws IOException {
    bufferInputStream();
    // Returns the buffer array itself, the same one that later replays read from.
    return inputStream;
  }

  /**
   * リクエストストリームを一度だけ読み切ってバッファに保持します。
   */
  private void bufferInputStream() throws IOException {
    if (inputStream_flg) {
      return;
    }
    // Set before reading so the body is read from the container at most once per request.
    inputStream_flg = true;

    InputStream in = req.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    int length = req.getContentLength();
    int avail = in.available();

    // Sets only the chunk size, since the loop reads until end of stream: a content length of 300
    // gives 300, 5000 gives 1024, and length -1 with nothing available gives 0, then 1024.
    int size = length > avail ? length : avail;
    if (size > 1024 || size < 1) {
      size = 1024;
    }
    byte[] bf = new byte[size];

    int c;

    while ((c = in.read(bf,0,bf.length)) != -1) {
      out.write(bf,0,c);
    }

    out.flush();
    inputStream = out.toByteArray();
    out.close();
    // The container stream is closed once its contents are in the buffer.
    in.close();
  }

}
