/*
 * Static helpers that split URL strings, buffer or peek at input streams, add session IDs to URLs
 * through the servlet response, and drop a dummy query parameter for EZWeb user agents. The three
 * parse helpers split on the first "://". encodeURL and encodeRedirectURL both call pathIndexOf to
 * find where the path starts in spec. They pass only that path to res.encodeRedirectURL and keep
 * the leading part, and any existing jsessionid suffix, unchanged. The EZWeb entry points first
 * call isRemoveEzWebDummyParam and only then filter tokens in removeEzWebDummyParam. The class
 * keeps no per-call state; the log-level flags are read once when the class loads.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 * GSBとして、URIを調整する。
 *
 */
public class URIControl {
    private static Logger logger = Logger.getLogger(URIControl.class.getName());
    /**
     * Read once at class load, so a later change to the log level does not change which debug
     * lines are built.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO = logger.isInfoEnabled();

    /**
     * Ends the scheme; each parse helper looks only at its first occurrence.
     */
    private static final String spr = "://";
    /**
     * Everything from this marker onward is kept verbatim rather than passed to encodeRedirectURL.
     */
    private static final String _backJid = ";jsessionid=";

    /**
     * URLに含まれるスキームの文字列を取得する。
     *
     * @param url URLの文字列
     *
     * @return スキームの文字列。取得できない場合は空文字。
     */
    public static String getScheme(String url) {
        int end = url.indexOf(spr, 0);
        if (end == -1) return "";

        return url.substring(0, end);
    }

    /**
     * URLに含まれるホストの文字列を取得する。
     *
     * @param url URLの文字列
     *
     * @return ホストの文字列。取得できない場合は空文字。
     */
    public static String getHost(String url) {
        int start = url.indexOf(spr, 0);
        if (start == -1) return "";
        start += spr.length();

        int end = url.indexOf('/', start);
        if (end == -1) end = url.length();

        return url.substring(start, end);
    }

    /**
     * URLに含まれるパスの文字列を取得する。
     *
     * @param url URLの文字列
     *
     * @return パスの文字列。取得できない場合はパスとして"/"
     */
    public static String getPath(String url) {
        int start = url.indexOf(spr, 0);
        // With no scheme the whole string is treated as a path, so "a/b" becomes "/a/b". url must
        // be non-empty here because charAt(0) is read.
        if (start == -1) {
            if (url.charAt(0) != '/') url = "/" + url;
            return url;
        }
        start += spr.length();

        start = url.indexOf('/', start);
        if (start == -1) return "/";

        return url.substring(start, url.length());
    }


    /**
     * 本メソッドは、引数 InputStream から必要なだけ InputStream をつくる。
     *
     * @param in InputStream
     * @param size int 読み込みバッファサイズ
     * @param n int コピー数
     *
     * @return InputStream[] 必要なだけ生成されたバイト文字列のストリーム
     *
     * @throws IOException InputStream の操作エラー
     */
    public static InputStream[] getCopyInputStream(InputStream in, int size, int n)
            throws IOException {
        // A null input gives null rather than an array, and n == 0 closes the input and returns an
        // empty array.
        if (in == null) return null;
        InputStream[] is = new InputStream[n];
        if (n == 0) {
            in.close();
            return is;
        }

        // size is only the chunk length for each read. It must be positive for the loop to reach
        // end of stream, because a zero-length read returns 0, not -1.
        byte[] bf = new byte[size];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int c;
        while ((c = in.read(bf, 0, bf.length)) != -1) {
            out.write(bf, 0, c);
        }

        // The whole stream is held in memory once. Each ByteArrayInputStream shares this array but
        // keeps its own position, so the copies can be read independently.
        bf = out.toByteArray();
        for (int i = 0; i < n; i++) {
            is[i] = new ByteArrayInputStream(bf);
        }

        out.flush();
        out.close();
        // The source is drained and closed, so callers must use only the returned copies.
        in.close();

        return is;
    }

    /**
     * 本メソッドは、引数 InputStream からマーキング機能をもつ InputStream を
     * つくる。
     *
     * @param in InputStream
     * @param size int バッファサイズ
     *
     * @return InputStream マーキング機能をもつストリーム
     *
     * @throws IOException InputStream の操作エラー
     */
    public static InputStream getMarkInputStream(InputStream in, int size)
            throws IOException {
        if (in == null) return null;

        if (LOGGER_DEBUG) logger.debug("<MarkSupported>: " + in.markSupported() + "; " + in.getClass().getName());
        // A stream that already supports mark is returned as is. Otherwise the buffer size also
        // bounds how far a later mark can be reset.
        if (in.markSupported()) return in;

        return new BufferedInputStream(in, size);
    }


    /**
     * バイトストリームより文字列データを読み込む。
     * <p>
     * バイトストリームが mark() 機能をサポートする場合は、
     * 読み込み前に mark() し、読み込み後に reset() する。
     * </p>
     *
     * @param in InputStream
     * @param size int 読み込むバイト数
     *
     * @return String バイトストリームの文字列データ
     *
     * @throws IOException InputStream の操作エラー
     */
    public static String read(InputStream in, int size) throws IOException {
        if (in == null) return null;

        boolean flg = in.markSupported();
        byte[] bt = new byte[size];

        // Mark and reset make this a peek: the next reader sees the same bytes again. Without mark
        // support the bytes are consumed. One read may return fewer than size bytes.
        if (flg) in.mark(bt.length);
        int len = in.read(bt, 0, bt.length);
        if (flg) in.reset();
        if (len == -1) {
            logger.error("======== Can't Reading ========");
            return null;
        }

        // Decodes only the len bytes actually read, with the platform charset.
        return new String(bt, 0, len);
    }


    /**
     * URLが持つ Session ID をURL書き換え
     * <p>
     * 本メソッドでは、<code>HttpServletResponse.encodeRedirectURL()</code> を
     * コールし、URLのパス部分を書き換える。
     * 既に付与された jsessionid はそのまま残す。
     * </p>
     *
     * @param res HttpServletResponse
     * @param context URL の基準URL
     * @param spec URL の新しいURLパス
     *
     * @return 生成されたURL文字列
     *
     */
    public static String encodeURL(HttpServletResponse res,
                                    URL     context,
                                    String  spec) {
        // When the URL cannot be resolved, spec is returned untouched.
        int idx = pathIndexOf(context, spec);
        if (idx == -1) return spec;

        StringBuffer sbUri = new StringBuffer();

        sbUri.append(spec.substring(0, idx));
        String oldUrlPath = spec.substring(idx);

        String oldJid;
        int index1 = oldUrlPath.indexOf(_backJid);
        // A jsessionid found at position 0 is treated like none. Otherwise "/a;jsessionid=X?q"
        // encodes only "/a" and then appends ";jsessionid=X?q".
        if (index1 <= 0) {
            sbUri.append(res.encodeRedirectURL(oldUrlPath));
        } else {
            oldJid = oldUrlPath.substring(index1);
            sbUri.append(res.encodeRedirectURL(oldUrlPath.substring(0, index1)));
            sbUri.append(oldJid);
            oldJid = null;
        }
        oldUrlPath = null;

        if (LOGGER_DEBUG) logger.debug("<encodeURL>: " + sbUri.toString());
        return sbUri.toString();
    }


    /**
     * URLが持つ Session ID をURL書き換え
     * <p>
     * 本メソッドでは、<code>HttpServletResponse.encodeRedirectURL()</code> を
     * コールし、URLのパス部分を書き換える。
     * 既に付与された jsessionid はそのまま残す。
     * </p>
     *
     * @param res HttpServletResponse
     * @param context URL の基準URL
     * @param spec URL の新しいURLパス
     *
     * @return 生成されたURL文字列
     *
     */
    public static String encodeRedirectURL(HttpServletResponse res,
                                    URL     context,
                                    String  spec) {

        // Same steps as encodeURL; only the debug tag differs.
        int idx = pathIndexOf(context, spec);
        if (idx == -1) return spec;

        StringBuffer sbUri = new StringBuffer();

        sbUri.append(spec.substring(0, idx));
        String oldUrlPath = spec.substring(idx);

        String oldJid;
        int index1 = oldUrlPath.indexOf(_backJid);
        if (index1 <= 0) {
            sbUri.append(res.encodeRedirectURL(oldUrlPath));
        } else {
            oldJid = oldUrlPath.substring(index1);
            sbUri.append(res.encodeRedirectURL(oldUrlPath.substring(0, index1)));
            sbUri.append(oldJid);
            oldJid = null;
        }
        oldUrlPath = null;

        if (LOGGER_DEBUG) logger.debug("<encodeRedirectURL>: " + sbUri.toString());
        return sbUri.toString();
    }


    /**
     * spec 中のオーソリティ部の直後の位置を求める。
     *
     * @param context URL の基準URL
     * @param spec URL の新しいURLパス
     *
     * @return パス部分の開始位置。オーソリティ部が spec に無い場合は 0、
     *         URLを解析できない場合は -1
     *
     */
    private static int pathIndexOf(URL     context, 
                                    String  spec) {

        URL url;
        try { 
            // Relative specs are resolved against context. If context is null, spec must be
            // absolute.
            url = new URL(context, spec);
        } catch (MalformedURLException ex) {
            String uri = null;
            if (context != null) uri = context.toExternalForm();
            logger.error("======== MalformedURLException ========");
            logger.error("<Context>: " + uri);
            logger.error("<Spec>: " + spec);

            return -1;
        }

        String auth = url.getAuthority();
        // A resolved URL with no authority yields -1, so the callers return spec unchanged.
        if (auth == null) return -1;
        int idx = spec.indexOf(auth);
        if (idx == -1) return 0;
        idx += auth.length();

        return idx;
    }
    /**
     * EZWebのダミーパラメータを除去するためURLを加工します。
     * 
     * @param userAgent UserAgent
     * @param url URL
     * 
     * @return EZWebのダミーパラメータを除去したURL
     */
    public static final String removeEzWebDummyParamForURL(String userAgent, String url) {
        if (LOGGER_DEBUG) {
            logger.debug("removeEzWebDummyParamForURL Start");
            logger.debug("removeEzWebDummyParamForURL userAgent: " + userAgent);
            if (DevelopmentDebugFlag.DEBUG) {
                logger.debug("removeEzWebDummyParamForURL url: " + url);
            }
        }
        if (!isRemoveEzWebDummyParam(userAgent, url)) return url;
        int queryIndex = url.indexOf("?");
        // No "?", or a "?" at the very start, leaves the URL as is.
        if (queryIndex < 1) return url;
        queryIndex++;
        // A "?" as the last character means there is no query to filter.
        if (queryIndex >= url.length()) return url;
        
        StringBuffer sb = new StringBuffer(url.substring(0, queryIndex));
        String newQuery = removeEzWebDummyParam(url.substring(queryIndex));
        // When every parameter is removed, the result keeps its trailing "?".
        if (newQuery != null) sb.append(newQuery);
        
        if (LOGGER_DEBUG) logger.debug("removeEzWebDummyParamForURL End: url = " + sb.toString());
        
        return sb.toString();
    }
    
    /**
     * EZWebのダミーパラメータを除去するためクエリ文字列を加工します。
     * 
     * @param userAgent UserAgent
     * @param query クエリ文字列
     * 
     * @return EZWebのダミーパラメータを除去したクエリ文字列
     */
    public static final String removeEzWebDummyParamForQuery(String userAgent, String query) {
        if (LOGGER_DEBUG) {
            logger.debug("removeEzWebDummyParamForQuery Start");
            logger.debug("removeEzWebDummyParamForQuery userAgent: " + userAgent);
            if (DevelopmentDebugFlag.DEBUG) {
                logger.debug("removeEzWebDummyParamForQuery Query: " + query);
            }
        }
        // May return null when every parameter matched the dummy name.
        if (!isRemoveEzWebDummyParam(userAgent, query)) return query;

        return removeEzWebDummyParam(query);
    }
    
    /**
     * EZWebのダミーパラメータを除去する必要があるか判定します。
     * 
     * @param userAgent UserAgent
     * @param query クエリ文字列
     * 
     * @return EZWebのダミーパラメータを除去するか否か
     */
    public static final boolean isRemoveEzWebDummyParam(String userAgent, String query) {
        if (query == null || query.length() == 0) return false;
        if (!SpecifyBrowser.isEzWeb(userAgent)) return false;
        // Containment is tested anywhere in the string, including the path of a full URL, whereas
        // removal matches only at the start of each parameter.
        if (query.indexOf(LoginServlet.ezwebDummyParamName) < 0) return false;
        
        return true;
    }
    
    /**
     * EZWebのダミーパラメータを除去するためクエリ文字列を加工します。
     * 
     * @param query クエリ文字列
     * 
     * @return EZWebのダミーパラメータを除去したクエリ文字列。残るパラメータが無い場合は null
     */
    private static final String removeEzWebDummyParam(String query) {
        if (LOGGER_DEBUG) {
            logger.debug("removeEzWebDummyParam Start");
            logger.debug("removeEzWebDummyParam Query: " + query);
        }
        StringTokenizer st = new StringTokenizer(query, "&");
        // This happens for an empty string or one made only of "&", which is returned unchanged.
        if (st.countTokens() < 1) {
            st = null;
            return query;
        }
        StringBuffer sb = new StringBuffer();
        String param;
        int i = 0;
        while (st.hasMoreTokens()) {
            param = st.nextToken();
            // A prefix test, so a parameter whose name merely begins with the dummy name is also
            // dropped. Empty tokens are skipped, so "a=1&&b=2" becomes "a=1&b=2".
            if (!param.startsWith(LoginServlet.ezwebDummyParamName)) {
                if (i > 0) sb.append("&");
                sb.append(param);
                i++;
            }
            param = null;
        }
        st = null;
        
        if (LOGGER_DEBUG) logger.debug("removeEzWebDummyParam End: url = " + sb.toString());
        // Null signals that no parameter remained; the callers append nothing or pass the null on.
        if (i == 0) return null;
        
        return sb.toString();
    }
}
