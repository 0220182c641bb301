/*
 * Rewrites cookie header strings passed between browser and backend: removeCookie drops named
 * entries from a Cookie header, and changeHeaderValue rewrites one Set-Cookie value so its Path
 * fits the browser-side virtual path. Both split on ';' and rebuild with concat, returning the
 * input unchanged when nothing was altered. changeHeaderValue reads the "BackendRequest" attribute
 * and the session's NanakoStatus, and hands a JSESSIONID cookie to NanakoStatus.setJID instead of
 * returning it. The logging flags are static, so loggerOff affects every caller.
 */
package jp.co.caldabex.securitybox.gsb;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.gsb.backend.BackendRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * GSB用Cookie処理クラス
 *
 */
final public class GsbCookie {
    /** ロガー */
    private static Logger logger = Logger.getLogger(GsbCookie.class.getName());

    /** ロガーデバッグ出力フラグ */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /** エラーロガー出力フラグ */
    private static boolean LOGGER_ERROR = logger.isEnabledFor(Level.ERROR);

    /**
     * ロガーを出力しないようにする
     */
    public static void loggerOff() {
        // Only clears the flags; nothing here sets them back.
        LOGGER_DEBUG = false;
        LOGGER_ERROR = false;
    }

    /**
     * Cookie要素からキーが一致するか判定する
     * @param elem Cookie要素
     * @param key キー
     * @param emp キーが無い場合の判定
     * @return true:一致
     */
    private static boolean containsKey(String elem, String key, boolean emp) {
        // The key is the text before the first '=' (or the whole element), trimmed of spaces only
        // and compared ignoring case; for " jsessionid =x" the trimmed span is 1..11, length 10
        // equals "JSESSIONID", so it matches.
        int idx = elem.indexOf('=',0);
        if (idx == -1) {
            idx = elem.length();
        }

        int st = 0;
        int ed = idx;
        for (; st<ed;st++) {
            if (elem.charAt(st)!=' ') {
                break;
            }
        }
        for (; st<ed;ed--) {
            if (elem.charAt(ed-1)!=' ') {
                break;
            }
        }

        int len = ed - st;
        if (len != key.length()) {
            if (len == 0) {
                // An empty key, as in "=x" or all spaces, returns emp; removeCookie passes true,
                // so such elements are removed.
                return emp;
            }
            return false;
        }
        if (!elem.regionMatches(true, st, key, 0, len)) {
            return false;
        }
        return true;
    }

    /**
     * Cookie要素からキーと値を両方取り出す。
     * キーが無い場合はキーを""として戻す。
     * "="が無い場合は値をnullとして戻す。
     * @param elem Cookie要素
     * @return キー・値を文字列配列にして戻す。
     */
    private static String[] getKeyValue(String elem) {
        // A null value means no '=', "" means '=' with nothing after it; "Secure" gives {"Secure",
        // null} and " Path = /a " gives {"Path", "/a"}.
        String[] keyVal = {"",null};

        int idx = elem.indexOf('=',0);
        if (idx == -1) {
            idx = elem.length();
        } else {
            keyVal[1] = "";
        }

        int st = 0;
        int ed = idx;
        for (; st<ed;st++) {
            if (elem.charAt(st)!=' ') {
                break;
            }
        }
        for (; st<ed;ed--) {
            if (elem.charAt(ed-1)!=' ') {
                break;
            }
        }
        if (st < ed) {
            keyVal[0] = elem.substring(st, ed);
        }

        // With no '=', idx+1 is past the end, both loops do nothing and the value stays null.
        st = idx+1;
        ed = elem.length();
        for (; st<ed;st++) {
            if (elem.charAt(st)!=' ') {
                break;
            }
        }
        for (; st<ed;ed--) {
            if (elem.charAt(ed-1)!=' ') {
                break;
            }
        }
        if (st < ed) {
            keyVal[1] = elem.substring(st, ed);
        }
        if (LOGGER_DEBUG) {
            if (keyVal[1] == null) {
                logger.debug("Element: " + keyVal[0]);
            } else {
                logger.debug("Element: " + keyVal[0] + "=" + keyVal[1]);
            }
        }
        return keyVal;
    }

    /**
     * Cookieの文字列配列(要素間に「;」を挿入)をCookieヘッダ用
     * 文字列に接続して戻す。
     * 要素が無い場合は、空文字列で戻す。
     * @param al Cookie文字列配列
     * @return Cookieヘッダ設定用文字列
     */
    private static String concat(ArrayList al) {
        final int size = al.size();
        if (size==0) {
            return "";
        }
        StringBuffer rev = new StringBuffer(64);
        for (int i=0; i<size; i++) {
            String elem = (String)al.get(i);
            // Elements keep their own leading spaces, so "a" and " b" join as "a; b".
            if (rev.length()>0) {
                rev.append(";");
            }
            rev.append(elem);
        }
        return rev.toString();
    }

    /**
     * Cookieヘッダー設定用文字列から指定したキーが一致するCookie要素を
     * 削除して戻す。
     * @param token  Cookie:ヘッダー用文字列
     * @param key  キー
     * @return 処理された Cookie:ヘッダー用文字列
     */
    public static String removeCookie(String token, String key)  {
        ArrayList al = new ArrayList();
        boolean rmflg = false;
        final int len = token.length();
        int start = 0;
        while (start<len) {
            int end = token.indexOf(';', start);
            if (end == -1) {
                end = len;
            }
            // An empty segment is dropped and marks the string changed, so "a=1;;b=2" with no key
            // match returns "a=1;b=2"; a trailing ';' ends the loop without setting the flag.
            if (start == end) {
                if (LOGGER_DEBUG) {
                    logger.debug("remove Cookie:");
                }
                rmflg = true;
                //要素区切りがある場合は先に進める
                ++start;
                continue;
            }
            String elem = token.substring(start,end);
            if (containsKey(elem, key, true)) {
                if (LOGGER_DEBUG) {
                    logger.debug("remove Cookie:" + elem);
                }
                rmflg = true;
            } else {
                al.add(elem);
            }
            start = end+1;
        }
        if (!rmflg) {
            // The input is returned as is when nothing was removed; if every element was removed
            // the result is "".
            return token;
        }
        return concat(al);
    }

    /**
     * Set-Cookieヘッダの要素を処理して、新しいResponseのヘッダ値
     * として戻す。
     * ・パスはバックエンドのコンテキスト部をブラウザ側の仮想パスに置き換える。
     * ・Domain要素と空の要素は削除する。
     * ・JSESSIONIDの場合は、内部管理として空文字列を戻す。
     * @param req	HttpRequest
     * @param token	Set-Cookieヘッダの要素
     * @return	新しい Set-Cookieヘッダの値
     */
    public static String changeHeaderValue(HttpServletRequest req, String token) {
        // Needs the BackendRequest attribute and a session holding NanakoStatus, both set by
        // GsbAuthFilter for requests that passed accessControl.
        BackendRequest backReq = (BackendRequest)req.getAttribute("BackendRequest");
        HttpSession session = req.getSession(false);
        NanakoStatus nanako = (NanakoStatus) session.getAttribute("Nanako");

        ArrayList al = new ArrayList();
        boolean rmflg = false;
        String temp_name = null;
        String temp_value = null;
        String temp_path = null;
        boolean temp_secure = false;
        final int len = token.length();
        int start = 0;
        while (start<len) {
            int end = token.indexOf(';', start);
            if (end == -1) {
                end = len;
            }
            if (start == end) {
                if (LOGGER_DEBUG) {
                    logger.debug("remove Set-Cookie:");
                }
                rmflg = true;
                //要素区切りがある場合は先に進める
                ++start;
                continue;
            }
            String elem = token.substring(start,end);
            String[] keyVal = getKeyValue(elem);
            String key = keyVal[0];
            String value = keyVal[1];
            // With context path /app and virtual path /v: Path=/v stays, Path=/app becomes
            // Path=/v, Path=/app/x becomes Path=/v/x, and any other value becomes Path=/v.
            if (key.equalsIgnoreCase("Path")) {
                String cpath = backReq.getContextPath();
                String vpath = backReq.getVirtualPath();
                if (value.equals(vpath)) {
                    //仮想パスと一致する場合は値のまま
                    temp_path = value;
                    if (LOGGER_DEBUG) {
                        logger.debug("equal Set-Cookie: " + elem);
                    }
                    al.add(elem);
                } else if (value.startsWith(cpath, 0)) {
                    //アプリケーション・コンテキストを含む場合、ブラウザ
                    //からのパスに換える。
                    if (value.length() == cpath.length()) {
                        temp_path = vpath;
                    } else {
                        temp_path = vpath + value.substring(cpath.length());
                    }
                    String newelem = key + "=" + temp_path;
                    if (LOGGER_DEBUG) {
                        logger.debug("replace Set-Cookie: " + newelem);
                    }
                    al.add(newelem);
                    rmflg = true;
                } else {
                    //全く異なる場合、仮想パスの値で固定
                    temp_path = vpath;
                    String newelem = key + "=" + temp_path;
                    if (LOGGER_DEBUG) {
                        logger.debug("alter Set-Cookie: " + newelem);
                    }
                    al.add(newelem);
                    rmflg = true;
                }
            } else if ( key.equalsIgnoreCase("JSESSIONID") ) {
                // The JSESSIONID name and value are held back; after the loop they go to
                // NanakoStatus and the header value becomes "", so this cookie does not reach the
                // browser through the return value.
                temp_name = key;
                temp_value = value;
                al.add(elem);
                //この場合、そのまま、かつ動的にJSIDのパスを次処理で設定する。
            } else if ( key.equalsIgnoreCase("Secure") ) {
                temp_secure = true;
                al.add(elem);
            } else if (key.length() == 0 || key.equalsIgnoreCase("Domain") ) {
                //キーが無い物とDomain要素は受け付けない
                if (LOGGER_DEBUG) {
                    // Keyless elements and Domain are dropped, so the cookie falls back to the
                    // host the browser used.
                    logger.debug("remove Set-Cookie: " + elem);
                }
                rmflg = true;
            } else {
                al.add(elem);
            }

            start = end+1;
        }

        if (temp_name != null) {
            if (temp_path == null) {
                // Without a Path attribute the JID path is the request URI up to and including its
                // last '/', so /v/dir/page gives /v/dir/.
                int idx = req.getRequestURI().lastIndexOf('/');
                if (idx == -1) {
                    temp_path = "/";
                } else {
                    temp_path = req.getRequestURI().substring(0,idx+1);
                }
            }
            nanako.setJID(temp_name, temp_value, temp_path, null, temp_secure);
            return "";
        }

        //セキュア接続でセキュア属性無しの場合には、セキュア属性を付与する。
        if (!temp_secure && req.isSecure()) {
            // Runs only when no JSESSIONID was found; a secure request whose cookie lacks Secure
            // gets it appended.
            al.add("Secure");
            rmflg = true;
        }
        if (!rmflg) {
            // Unchanged only when nothing was dropped, rewritten or added; a Path equal to the
            // virtual path alone keeps the original string.
            return token;
        }
        return concat(al);
    }

}
