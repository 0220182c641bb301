/*
 * Sends one HTTPS GET to a fixed path under the given host URL, with redirects off, and turns the
 * Set-Cookie headers of that response into servlet Cookie objects for the caller. A static
 * initialiser prepares one TLS socket factory and hostname verifier that every instance shares.
 * doAutoAuth creates a ContentState that carries the connection, the cookies gathered so far and
 * the body between get and analyzeCookie. It then copies those cookies into the instance for
 * getCookies.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

/**
 * 自動認証を行うクラス。
 * コンストラクタには、自動認証に必要な引数を与える。
 *
 * ASA-5500TLSVPN
 *
 */
public class CiscoASA_5500_Autoauth {
  private static Logger logger = Logger.getLogger(CiscoASA_5500_Autoauth.class.getName());
  /**
   * Shared by all instances and set once in the static block; if init throws, both stay null and
   * the error is only logged.
   */
  private static SSLSocketFactory factory;
  private static HostnameVerifier allhost;

  private String authPath = null;
  private Cookie[] cookies = null;

  /** ホスト接続URL */
  private String strHost = null;
  /** ログインID */
  private String loginId = null;
  /** パスワード */
  private String password = null;

  static {
    try {
      init();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("CiscoASA Autoauth initialize error!");
    }
  }

  /**
   * コンストラクタ
   * @param strHost   ホスト接続URL
   * @param loginId   ユーザ名
   * @param password  パスワード
   */
  public CiscoASA_5500_Autoauth(
    String      strHost,
    String      loginId,
    String      password) throws IOException, NoSuchAlgorithmException, KeyManagementException {

    logger.debug( "host:"+ strHost +
                ", alias:"+ loginId
                );
    // 変数の初期化
    this.strHost = strHost;
    this.loginId = loginId;
    this.password = password;
    // Starting with an empty array means getCookies returns a non-null array even before
    // doAutoAuth runs.
    cookies = new Cookie[0];
  }

  /**
   * 認証を行う。
   * @param strUserAgent    UA
   * @return true=成功/false=失敗
   */
  public boolean doAutoAuth(
    String strUserAgent) throws IOException, NoSuchAlgorithmException, KeyManagementException, Exception {
    ContentState cs     = new ContentState();
    String       strNextUrl = "/+webvpn+/index.html" ;
    logger.info( "pre Access" );
    get( strHost + strNextUrl, cs );
    // Must follow get, because it reads the header fields of the connection that get left in cs.
    cs.analyzeCookie();
    cookies = cs.getCookies();

    logger.info("CiscoASA auto authentication ... OK");
    return true;
  }

  /**
   * 証明書の検証と、ホストの比較を行うためのObjectを作る
   */
  static private void init() throws NoSuchAlgorithmException, KeyManagementException {
    // Passing null key and trust managers makes the TLS context use the JVM defaults, and the
    // verifier is the default one, so certificates and host names are checked the standard way.
    allhost = HttpsURLConnection.getDefaultHostnameVerifier();
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(null, null, new java.security.SecureRandom());
    factory = sc.getSocketFactory();
  }

  /**
   *  通信状態の保持を管理
   *  HttpURLConnectionとCookie、コンテントを管理
   */
  private class ContentState {
    private HttpsURLConnection conn = null;
    private ArrayList cookiesList;
    private String content = null;
    private ContentState() {
      cookiesList = new ArrayList(0);
    }
    /**
     * Cookies A=1 and B=2 give "A=1; B=2"; an empty list gives an empty string, which get still
     * sends as the Cookie header.
     */
    private String getCookieStrings() {
      StringBuffer sbRet = new StringBuffer();
      Cookie cookiTmp = null;
      for (int i = 0; i < cookiesList.size(); i++) {
        cookiTmp = (Cookie)cookiesList.get(i);
        if (i > 0) {
          sbRet.append("; ");
        }
        sbRet.append(cookiTmp.getName() + "=" + cookiTmp.getValue());
      }
      return sbRet.toString();
    }
    /**
     * レスポンスヘッダを解析し、Cookieを生成する。
     * @return Set-Cookieヘッダの数
     */
    private int analyzeCookie() {
      int iRet = 0;
      Cookie[] cookies = null;
      Map map = conn.getHeaderFields();
      // The key is looked up with exactly this spelling; without such a header nothing is added
      // and 0 is returned.
      List list = (List)map.get("Set-Cookie");
      if (list == null) {
        return 0;
      }
      iRet = list.size();
      logger.debug( "Cookie size: "+ list.size() );
      cookies = new Cookie[ list.size() ];
      for ( int keyIndex = 0; keyIndex < list.size(); keyIndex++ )
      {
        String strLine = (String)list.get( keyIndex );
        Cookie cookie = null;
        // Each header line is split on semicolons; the first segment supplies the name and value,
        // and later segments set attributes on that cookie.
        String[] strValues = strLine.split(";");
        for (int i = 0; i < strValues.length; i++) {
          // Group 1 is everything before the first '=' and group 2 the rest, so " path=/a" gives "
          // path" and "/a", and "secure" gives "secure" and an empty string.
          Pattern pattern = Pattern.compile("([^=]+)=?(.*)");
          Matcher matcher = pattern.matcher( strValues[i] );
          if (!matcher.find()) continue;

          if (matcher.group( 1 ).trim().equalsIgnoreCase( "path" )) {
            // PATH
            cookie.setPath(matcher.group( 2 ));
          } else if (matcher.group( 1 ).trim().equalsIgnoreCase( "expires" )) {
            // MaxAge
            int iMaxAge;
            try {
              Date currentDate = new Date();
              DateFormat expireDate = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
              Date expiresDate = expireDate.parse( matcher.group( 2 ).trim());
              // An expiry one hour ahead gives 3600 seconds; a past date is clamped to 0 and a
              // very distant date to Integer.MAX_VALUE, while an unparsable date also ends up as
              // 0.
              iMaxAge = (int)Math.min( Integer.MAX_VALUE, Math.max( 0L, (expiresDate.getTime() - currentDate.getTime()) / 1000 ));
            } catch ( ParseException e ) {
              iMaxAge = 0;
            }
            cookie.setMaxAge( iMaxAge );
          } else if (matcher.group( 1 ).trim().equalsIgnoreCase( "domain" )) {
            // DOMAIN
            cookie.setDomain( matcher.group( 2 ) );
          } else if (matcher.group( 1 ).trim().equalsIgnoreCase( "secure" )) {
            // SECURE
            cookie.setSecure( true );
          } else if (i == 0) {
            // NAME=VALUE
            cookie = new Cookie( matcher.group( 1 ), matcher.group( 2 ));
          }
        }
        addCookie( cookie );
      }
      return iRet;
    }
    /**
     * Cookieの追加.
     * NAME、PATHが同じ物は、後の物を優先する
     * （＝一個前の物を置き替えたい）
     * PATHがないものは、"/" が指定されたものとする
     */
    private void addCookie(Cookie cook) {
      // A missing path counts as "/" so that it matches the same cookie sent again with path=/.
      if (cook.getPath() == null) {
        cook.setPath( "/" );
      }
      Cookie cookiTmp = null;
      for (int i = 0; i < cookiesList.size(); i++) {
        cookiTmp = (Cookie)cookiesList.get(i);
        if (!cookiTmp.getName().equals( cook.getName() )) continue;
        // An existing A with path / followed by a new A with path / is replaced in place; a new A
        // with path /x is appended alongside it.
        if ((cookiTmp.getPath() == null) || (!cookiTmp.getPath().equals( cook.getPath() ))) continue;
        // Cookieの置き替え
        logger.debug("cookie replace: " + cookiTmp.getName() + "=" + cookiTmp.getValue() + "; path=" + cookiTmp.getPath());
        cookiesList.set( i, cook );
        return;
      }
      cookiesList.add( cook );
    }



    /**
     * cookies配列を取得する
     * @return cookies cookie配列
     */
    private Cookie[] getCookies() {
      // The array is new on each call, but the Cookie objects in it are the ones held in the list.
      Cookie[] cok;
      cok = new Cookie[ cookiesList.size() ];
      for ( int i = 0; i < cookiesList.size(); i++ ) {
        cok[i] = (Cookie)cookiesList.get(i);
      }
      return cok;
    }
  }

  /**
   * GETメソッドで接続する。
   */
  private void get(String strUrl, ContentState cs) throws Exception {
    logger.info("get " + strUrl);
    StringBuffer sbContent = new StringBuffer();
    String line;
    try {
      URL url = new URL(strUrl);

// 証明書認証・ホスト認証を行う（通信用ライブラリ）
      // HttpsURLConnectionによるセッション通信
      cs.conn = (HttpsURLConnection)url.openConnection();
      // The shared verifier and socket factory are set on each connection, not as JVM-wide
      // defaults.
      cs.conn.setHostnameVerifier(allhost);
      cs.conn.setSSLSocketFactory(factory);

      cs.conn.setRequestProperty( "Cookie", cs.getCookieStrings() );
      cs.conn.setRequestProperty( "Cookie2", "$Version=\"1\"" );
      cs.conn.setRequestProperty( "Connection", "close" );

      cs.conn.setRequestMethod( "GET" );

      // Redirects are not followed, so the headers analyzeCookie reads belong to this exact
      // response, not to a redirect target.
      cs.conn.setInstanceFollowRedirects( false );

      cs.conn.setDoOutput( false );
      cs.conn.setDoInput( true );

      // Reading the header fields connects and sends the request, so it is sent at this point; a
      // status of 400 or above later makes getInputStream throw IOException, which is rethrown.
      printHTTPHeader( cs.conn );

      BufferedReader urlIn = new BufferedReader(
        new InputStreamReader(
          cs.conn.getInputStream())
      );

      while ((line = urlIn.readLine()) != null) {
        // Every line, the last one included, gets a trailing newline.
        sbContent.append(line + "\n");
      }

      logger.debug(strUrl + " content\n" + sbContent.toString());
      cs.content = sbContent.toString();
      urlIn.close();
      cs.conn.disconnect();

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * ヘッダデータをデバッグ出力する
   */
  static void printHTTPHeader( HttpsURLConnection connection ) throws IOException
  {
    // HttpURLConnection lists the status line under a null key, which is logged here as "[null]".
    logger.debug("---HEADER DATA-----");
    String strKey = null;
    Map map = connection.getHeaderFields();
    Iterator iterator = map.keySet().iterator();
    while (iterator.hasNext()) {
      strKey = (String)iterator.next();
      logger.debug("[" + strKey + "]");
      List list = (List)map.get(strKey);
      if (list == null) {
        continue;
      }
      for (int keyIndex = 0; keyIndex < list.size(); keyIndex++) {
        logger.debug("\t" + list.get(keyIndex));
      }
    }
    logger.debug("-------------------");
  }


  //--------------------------------------------------------------------
  // get method
  /**
   * 認証パスを取得する。
   */
  public String getAuthPath() {
    return authPath;
  }
  /**
   * Cookieを取得する。
   */
  public Cookie[] getCookies() {
    return cookies;
  }
}
