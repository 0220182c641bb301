/*
 * Sets the HTML content type and no-cache rules in two ways: as HTTP headers on a servlet
 * response, and as matching meta tags written to a Writer inside the page. The meta tag text is
 * held as prebuilt char arrays and written in pieces. The charset is inserted between the pieces
 * only when isCharset accepts it.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * HttpServletResponseのContentTypeおよびCacheに関わる
 * 複雑なHTTPヘッダを簡単に設定するユーティリティです。
 *
 */
public final class ResponseHeader {

    /** Revision番号です。 **/
    public static final String revision =
            "$Revision: 1.1 $";

    /** HTMLのMIMETypeに関わるHTMLタグです。 **/
    private final static char[] htmlMimeTag1 =
            "<meta http-equiv=\"Content-Type\" content=\"text/html".toCharArray();
    /**
     * Written only when a usable charset is given, followed by the charset text itself.
     */
    private final static char[] htmlMimeTag2 =
            ";charset=".toCharArray();
    private final static char[] htmlMimeTag3 =
            "\">".toCharArray();

    /** 非キャッシュの設定に関わるHTMLタグです。 **/
    private final static char[] noCacheTag =
            ("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\r\n"
            + "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n"
            + "<meta http-equiv=\"Expires\" content=\"Thu, 01 Jan 1970 00:00:00 GMT\">").toCharArray();

    /**
     * Content-Typeの設定をします。
     *
     * @param res HttpServletResponse
     * @param charset キャラクターセット. null可
     */
    public static void setHtmlMimeHeader(HttpServletResponse res, String charset) {

        // With "UTF-8" the type becomes "text/html;charset=UTF-8"; with null it is plain
        // "text/html".
        if (isCharset(charset)) {
            res.setContentType("text/html;charset=" + charset);
        } else {
            res.setContentType("text/html");
        }

    }

    /**
     * Content-Typeの設定をするHTMLタグです。
     *
     * @param out Writer
     * @param charset キャラクターセット. null可
     */
    public static void setHtmlMimeTag(Writer out, String charset) throws IOException {

        // For "UTF-8" the pieces produce the tag <meta http-equiv="Content-Type"
        // content="text/html;charset=UTF-8">. For null the charset part is left out.
        out.write(htmlMimeTag1, 0, htmlMimeTag1.length);
        if (isCharset(charset)) {
            out.write(htmlMimeTag2, 0, htmlMimeTag2.length);
            out.write(charset);
        }
        out.write(htmlMimeTag3, 0, htmlMimeTag3.length);

    }

    private static boolean isCharset(String charset) {
        // A null charset and the literal text "charset" are both treated as no charset; any other
        // string is used as given.
        return (charset != null) && !("charset".equals(charset));
    }

    /**
     * キャッシュをしなくなるようにコンテンツの有効期限を設定します。
     *
     * @param res HttpServletResponse
     */
    public static void setNoCacheHeader(HttpServletResponse res) {

        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        // An Expires date of 0 is the epoch, a time already past, so the response counts as
        // expired at once.
        res.setDateHeader("Expires", 0);

    }

    /**
     * キャッシュを作成させないために設定するHTMLタグです。
     *
     * @param out Writer
     */
    public static void setNoCacheTag(Writer out) throws IOException {

        out.write(noCacheTag, 0, noCacheTag.length);

    }
}
