/*
 * Copies an HTML document to an output stream while a Swing HTML parser reports its pieces,
 * rewriting link URLs along the way. The tag, text and comment callbacks each rebuild their piece
 * as a string and pass it to outWriteForString, which turns it back into iso-8859-1 bytes, so a
 * char that holds a raw page byte is written as that same byte. Values of href, src, action and
 * background, except on BASE, go through URIControl.encodeRedirectURL with the response and
 * request URL and are written without entity escaping; other values and all text go through
 * HTMLEscape. Implied start tags are pushed on a stack so their end tags can be dropped,
 * simpleTagFlag passes state from handleSimpleTag to the next handleText, and errCnt counts parser
 * errors for the summary that handleEndOfLineString logs after appending a marker comment.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Stack;

import javax.servlet.http.HttpServletResponse;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * HTMLパース用クラス
 */
public class URLEncodeHTMLParser extends HTMLEditorKit.ParserCallback {

    // パッケージ名を含めたクラス名でロガーを取得
    private static Logger logger = Logger.getLogger(URLEncodeHTMLParser.class
            .getName());
    // ロガーレベル判定
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /** HTTPレスポンス */
    private HttpServletResponse res;

    /** 出力ストリーム */
    private OutputStream out;

    /** 文字コード指定変数 */
    private String encode = "iso-8859-1";

    /** URLHEADER用 */
    private URL url;

    private static char[] tab = { ' ', ' ' };

    /** IMPLIED属性のタグを一時保存する */
    private Stack stack = new Stack();

    /** エラー発生件数 */
    private int errCnt = 0;

    /** タグ 子要素(テキストデータ)を持っているか */
    private boolean simpleTagFlag = false;

    /**
     * コンストラクタ
     *
     * @param res
     *            HTTPレスポンスクラスです
     * @param out
     *            HTMLデータのOutputStreamです
     * @param url
     *            URL情報<br>
     *            HTMLパース中に出てくるURLに対して上記のURL情報からVIRTUALURLを生成するために使用
     */
    public URLEncodeHTMLParser(HttpServletResponse res, OutputStream out,
            URL url) {

        // The response and URL are only read, for rewriting and for the final log line; this class
        // writes to out but never flushes or closes it.
        this.res = res;
        this.out = out;
        this.url = url;
    }

    /**
     * 子要素(テキストデータ)が無いタグのパースイベント
     *
     * @param tag
     *            HTMLタグ文字です。エンドタグの</A>はエンドタグ属性としてATTRIBUTE(エンドタグ属性)に設定されます
     * @param attr
     *            タグ属性のオブジェクトです<br>
     *            属性の値を取得する場合はHTML.Attribute定数を引数とします<br>
     * @param pos
     *            開始位置のインデックスです
     */
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        // Cleared first so that an early return below leaves no pending '>' trim for the next
        // text.
        simpleTagFlag = false;
        if (LOGGER_DEBUG) {
            logger.debug("handleSimpleTag: Start");
        }

        // 暗黙タグの判定
        // 暗黙タグの場合は不要なため戻る
        if (attr.getAttribute(HTMLEditorKit.ParserCallback.IMPLIED) != null) {
            // Implied tags are ones the parser inferred and that are not in the source, so nothing
            // is written; unlike handleStartTag nothing is pushed, because a simple tag gets no
            // end event.
            return;
        }

        // 属性をもっているか?
        if (attr.getAttribute(HTML.Attribute.ENDTAG) != null) {
            // 開始タグと終了タグ(simpletag)があるか?
            // </tag>
            if (LOGGER_DEBUG) {
                logger.debug("handleSimpleTag: TAG=" + tag.toString());
            }
            // A simple tag carrying the ENDTAG attribute is an end tag reported here, so only
            // "</name>" is written and its attributes are ignored.
            outWriteForString("</" + tag.toString() + ">\r\n");
            return;
        }

        // <tag ...>
        outWriteForString("<" + tag.toString());

        // Every attribute name is written; its value follows only when it is not the "#DEFAULT"
        // marker, so a valueless attribute stays valueless.
        Enumeration enume = attr.getAttributeNames();
        while (enume.hasMoreElements()) {
            Object key = enume.nextElement();
            Object value = attr.getAttribute(key);
            outWriteForString(" " + key.toString());

            if (value != "#DEFAULT") {
                // Example: for <a href="x.html"> the key is HREF, so the value is replaced by the
                // encodeRedirectURL result before it is quoted.
                boolean htmlEscFlg = isURLtoReplace(tag, key);
                if (htmlEscFlg) {
                    value = getURLtoReplace(value);
                }

                outWriteForString("=\"");
                /**
                 * 文字化け対応 文字コードは、iso-8859-1としているので変換は行わない
                 * URL置き換え対象の属性はそのまま出力し、それ以外はHTMLエスケープ
                 */
                char[] text = (value.toString()).toCharArray();
                String strEsc;
                // Rewritten URLs are copied char for char with chgFlg false, so a '&' in a query
                // string is not turned into &amp;; any other value, such as title="a<b", is
                // escaped to a&lt;b.
                if (htmlEscFlg) {
                    // URLエンコード対象項目の場合は、SJISから変換して無い為日本語(２ＢＹＴＥ文字)とかをHTMLエスケープ対象にしない。
                    strEsc = HTMLEscape(text, 0, text.length, false);
                } else {
                    strEsc = HTMLEscape(text, 0, text.length, true);
                }
                outWriteForString(strEsc);
                outWriteForString(("\""));
            }
        }
        // After this, simpleTagFlag is set so the first handleText that follows drops a leading
        // '>'; the start, end and comment callbacks clear it, and handleText clears it once it has
        // checked it.
        outWriteForString(">\r\n");

        // 子要素(テキストデータ)有り＆１回目のテキストデータを出力している
        // ことを明示的にフラグを立てる
        simpleTagFlag = true;
    }

    /**
     * 開始タグと終了タグが必要なタグのパースイベント<br>
     * IMPLIED属性を持つタグは出力せずにスタックに積む
     *
     * @param tag HTMLタグ文字です.
     * @param attr タグ属性のオブジェクトです<br>
     *        属性の値を取得する場合はHTML.Attribute定数を引数とします<br>
     * @param pos 開始位置のインデックスです
     */
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        // Cleared so that text following a start tag is never trimmed.
        simpleTagFlag = false;
        if (LOGGER_DEBUG) {
            logger.debug("handleStartTag: Start");
        }

        // An implied start tag is not written; it is pushed so that the matching end tag, also
        // inferred, can be swallowed in handleEndTag.
        if (attr.getAttribute(HTMLEditorKit.ParserCallback.IMPLIED) != null) {
            if (LOGGER_DEBUG) {
                logger.debug("handleStartTag: IMPLIED " + tag.toString());
            }
            // IMPLIEDが入っているタグはスタックしておいて
            // 後で同じエンドのタグが来た時に消す
            stack.push(tag);
            return;
        }

        // Attributes are handled as in handleSimpleTag, but no flag is set afterwards.
        outWriteForString("<" + tag.toString());

        Enumeration enume = attr.getAttributeNames();
        while (enume.hasMoreElements()) {
            Object key = enume.nextElement();
            Object value = attr.getAttribute(key);
            outWriteForString(" " + key.toString());

            if (value != "#DEFAULT") {
                boolean htmlEscFlg = isURLtoReplace(tag, key);
                if (htmlEscFlg) {
                    value = getURLtoReplace(value);
                }
                outWriteForString("=\"");

                /**
                 * 文字化け対応 文字コードは、iso-8859-1としているので変換は行わない
                 * URL置き換え対象の属性はそのまま出力し、それ以外はHTMLエスケープ
                 */
                char[] text = (new String(value.toString())).toCharArray();
                String strEsc;
                if (htmlEscFlg) {
                    // URLエンコード対象項目の場合は、SJISから変換して無い為日本語(２ＢＹＴＥ文字)とかをHTMLエスケープ対象にしない。
                    strEsc = HTMLEscape(text, 0, text.length, false);
                } else {
                    strEsc = HTMLEscape(text, 0, text.length, true);
                }
                // The value and the closing quote go out in one write.
                outWriteForString(strEsc + "\"");
            }
        }
        outWriteForString(">\r\n");
    }

    /**
     * 終了タグのパースイベント
     *
     * @param tag
     *            HTMLタグ文字です。
     * @param pos
     *            開始位置のインデックスです
     */
    public void handleEndTag(HTML.Tag tag, int pos) {
        simpleTagFlag = false;
        if (LOGGER_DEBUG) {
            logger.debug("handleEndTag: Start");
        }

        // 直前に開くタグがimplied属性を持っていて終わるタグが一致したら表示しない
        if (!stack.empty() && stack.peek() == tag) {
            if (LOGGER_DEBUG) {
                logger.debug("handleEndTag: IMPLIED " + tag);
            }
            // Only the top of the stack is compared. Example: implied HTML then implied BODY are
            // pushed; the BODY end pops BODY and the HTML end pops HTML, while an explicit </p>
            // that arrives while BODY is on top is written.
            stack.pop();
            return;
        }

        // Any end tag that does not match the stack top is written as "</name>" followed by CRLF.
        outWriteForString("</" + tag.toString() + ">\r\n");
    }

    /**
     * テキストデータのパースイベント
     *
     * @param data
     *            テキストのcharの値です
     * @param pos
     *            開始位置のインデックスです
     */
    public void handleText(char[] data, int pos) {
        if (LOGGER_DEBUG) {
            String debugValue;
            try {
                // For the log only, the chars are taken back to their raw bytes and read as
                // Shift_JIS so Japanese text is legible; the output path never decodes this way.
                debugValue = new String(String.copyValueOf(data).getBytes("iso-8859-1"), "Shift_JIS");
            } catch (UnsupportedEncodingException e) {
                debugValue = String.copyValueOf(data) + "(err: " + e.getMessage() + ")";
            }
            logger.debug("handleText: Start: char=\"" + debugValue + "\"");
        }

        // st is the index of the first char of data to write.
        int st = 0;

        /**
         * 子要素（テキストデータ）を持つタグの直後のテキストで、'>' を一文字目に持つときは、
         * '>'を除外し、2文字以上の場合のみテキストを出力する。
         */
        if (simpleTagFlag) {
            // The flag is used by the first text after a simple tag and then cleared. Example:
            // data ">abc" gives st = 1 and "abc" is written; data ">" writes nothing.
            simpleTagFlag = false;
            if (data[0] == '>') {
                if (data.length == 1) {
                    return;
                }
                st = 1;
            }
        }

        /**
         * 文字化け対応 文字コードは、iso-8859-1としているので変換は行わない
         */
        String strEsc = HTMLEscape(data, st, data.length - st, true);
        // Text is always escaped, and each chunk is followed by CRLF.
        outWriteForString(strEsc + "\r\n");
    }

    /**
     * コメントデータのパースイベント
     *
     * @param data
     *            コメントのcharの値です
     * @param pos
     *            開始位置のインデックスです
     */
    public void handleComment(char[] data, int pos) {
        simpleTagFlag = false;
        if (LOGGER_DEBUG) {
            logger.debug("handleComment: Start: char=\""
                    + String.copyValueOf(data) + "\"");
        }
        // An empty comment produces no output.
        if (data == null || data.length == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        // The comment body is copied unescaped between new delimiters and followed by CRLF.
        sb.append("<!--");
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]);
        }
        sb.append("-->\r\n");

        outWriteForString(sb.toString());
        sb = null;
    }

    /**
     * エラー通知のイベント
     *
     * @param errMsg
     *            エラーメッセージ文字列です.
     * @param pos
     *            開始位置のインデックスです
     */
    public void handleError(java.lang.String errMsg, int pos) {
        if (LOGGER_DEBUG) {
            logger.debug("HandleError: " + errMsg + "; pos=" + pos);
        }
        // Errors are only counted; parsing and output go on, and the total appears in the summary
        // log line.
        errCnt++;
    }

    /**
     * HTML最下段の処理
     *
     * @param eol 改行文字列
     */
    public void handleEndOfLineString(String eol) {
        if (LOGGER_DEBUG) {
            logger.debug("handleEndOfLineString: Start: String=\"" + eol + "\"");
        }
        StringBuffer sb = new StringBuffer();

        // Appended once after the whole document and ended with the line separator the parser
        // passes in.
        sb.append("<!-- This HTML document. It was rewritten by SecureMatrix. -->");
        sb.append(eol);

        outWriteForString(sb.toString());
        sb = null;

        // Logged at info level whatever the debug switch says; res and url must not be null here.
        logger.info("EncodeType: " + res.getCharacterEncoding() + "; HTML Tag Error: " + errCnt + "; Rewrited OK: " + url.toExternalForm());
    }

    /**
     * URLを置き換えるメソッド
     *
     * URLを置き換えるメソッドをURIControl.java内に作成してそれを呼び出すようにしている
     *
     * @param value
     * 				href内に指定されたリンク
     * @return
     * 				URLを書き換えたリンク
     */
    private Object getURLtoReplace(Object value) {
        if (LOGGER_DEBUG) {
            logger.debug(" getURLtoReplace: Start");
        }

        // The string form of the attribute value is rewritten against the request URL, and the
        // result replaces the value before escaping is decided.
        return URIControl.encodeRedirectURL(res, url,value.toString());
    }

    /**
     * URLを置き換える必要があるかどうかチェックするメソッド
     *
     * @param tag
     *            タグ
     * @param key
     *            属性名
     * @return 置き換え対象の場合true
     */
    private boolean isURLtoReplace(HTML.Tag tag, Object key) {
        if (LOGGER_DEBUG) {
            logger.debug(" isURLtoReplace: Start");
        }

        // 置き換えをするURLの属性をチェックしている。
        if ((key == null)) {
            return false;
        }
        // Keys are compared by identity with the HTML.Attribute constants. Example: <img src> and
        // <form action> give true; <base href> gives false, so the document's base URL is kept;
        // attributes outside these four, such as data, are left as they are.
        if ((key == HTML.Attribute.HREF) || (key == HTML.Attribute.SRC)
                || (key == HTML.Attribute.ACTION)
                || (key == HTML.Attribute.BACKGROUND)) {
            // BASE要素は置き換えとしない
            if (tag == HTML.Tag.BASE) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * HTMLタグ内の＜＞などの特殊文字のエスケープ
     *
     * @param value char値
     * @param st スタート位置
     * @param len 文字列長
     * @param chgFlg HTMLエスケープモードフラグ
     *
     * @return エスケープした文字列
     */
    private String HTMLEscape(char[] value, int st, int len, boolean chgFlg) {
        if (LOGGER_DEBUG) {
            try {
                String debugValue = new String(String.copyValueOf(value).getBytes("iso-8859-1"), "Shift_JIS");
                logger.debug("HTMLEscape: Start: char=\"" + debugValue + "\"");
                debugValue = null;
            } catch (UnsupportedEncodingException e) {
                logger.debug("HTMLEscape: Start: char= dump encode err");
            }
        }

        // max is the exclusive end, so st = 1 and len = 3 cover value[1] to value[3].
        int max = st + len;
        // The 16 extra chars leave room for a few entities before the buffer grows.
        StringBuffer newvalue = new StringBuffer(len + 16);
        char c;

        for (int i = st; i < max; i++) {
            c = value[i];

            // Escape mode treats each char as one raw page byte: chars in 0x81-0x9F or 0xE0-0xEF
            // are taken as Shift_JIS lead bytes and copied together with their trail byte
            // unescaped, so a trail byte 0xA0 is not turned into &nbsp;.
            if (chgFlg) {
                // HTMLエスケープをする
                if (((c >= 0x81) && (c <= 0x9F)) || ((c >= 0xE0) && (c <= 0xEF))) {
                    // 1バイト文字以外の1バイト目
                    newvalue.append(value[i]);
                    // i now points at the trail byte; a lead byte in the last position is copied
                    // alone and the loop ends.
                    i++;

                    // 2バイト目の処理無し
                    if (i >= max) break;

                    // A char that is not a valid trail byte is handled again as a single char.
                    if (!(((value[i] >= 0x40) && (value[i] <= 0x7E)) || ((value[i] >= 0x80) && (value[i] <= 0xFC)))) {
                        // This is not a valid trail byte, so stepping back lets the loop's i++
                        // revisit it as a char on its own. Example: 0x82 followed by '<' gives
                        // 0x82 and "&lt;".
                        i--;
                        continue;
                    }
                    newvalue.append(value[i]);
                } else if ((c >= 0xF8) && (c <= 0xF9)) {
                    // 0xF8,0xF9は２バイト分そのまま表示対象
                    newvalue.append(value[i]);
                    // 0xF8 and 0xF9 are paired with a trail byte in the same way.
                    i++;

                    // 2バイト目の処理無し
                    if (i >= max) break;

                    // A char that is not a valid trail byte is handled again as a single char.
                    if (!(((value[i] >= 0x40) && (value[i] <= 0x7E)) || ((value[i] >= 0x80) && (value[i] <= 0xFC)))) {
                        i--;
                        continue;
                    }
                    newvalue.append(value[i]);
                } else if (c == '&') {
                    // These characters become entities, so a value such as a"b cannot close the
                    // attribute quote; a standalone 0xA0 becomes &nbsp;.
                    newvalue.append("&amp;");
                } else if (c == '<') {
                    newvalue.append("&lt;");
                } else if (c == '>') {
                    newvalue.append("&gt;");
                } else if (c == '"') {
                    newvalue.append("&quot;");
                } else if (c == '\'') {
                    newvalue.append("&#39;");
                } else if (c == '\u00a0') {
                    newvalue.append("&nbsp;");
                } else if ((c >= '\u00e0') && (c <= '\u00ff')) {
                    // Only 0xF0-0xF7 and 0xFA-0xFF reach this branch, because 0xE0-0xEF and
                    // 0xF8-0xF9 are taken as lead bytes above; they become decimal references, so
                    // 0xF5 becomes "&#245;".
                    newvalue.append("&#").append(Integer.toString(c)).append(';');
                } else {
                    newvalue.append(value[i]);
                }
            } else {
              // エスケープしない
              newvalue.append(value[i]);
            }
        }
        return newvalue.toString();
    }

    /**
     * OutPutStreamに文字列を出力する
     * 
     * @param sendMsg
     *            printしたい文字列
     */
    private void outWriteForString(String sendMsg) {
        byte[] buf;
        try {
            // iso-8859-1 maps each char up to 0xFF to a byte of the same value, which restores the
            // page bytes; a char above 0xFF becomes '?'.
            buf = sendMsg.getBytes(encode);
            if (LOGGER_DEBUG) {
                byteDump(buf, encode, "Send");
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset is not available, the platform default charset is used instead.
            buf = sendMsg.getBytes();
            if (LOGGER_DEBUG) {
                byteDump(buf, encode, "Sned");
            }
            e.printStackTrace();
        }
        try {
            out.write(buf, 0, buf.length);
        } catch (IOException e1) {
            // A write failure is printed and ignored, so later callbacks still try to write.
            e1.printStackTrace();
        }
        buf = null;
    }

    /**
     * デバックダンプ出力
     */
    private void byteDump(byte[] buf, String encodeType, String title) {
        // Dumps the bytes to the debug log in rows of 16: a hex offset, hex codes padded to two
        // digits, then the text with CR, LF and tab shown as '.'.
        String strRes;
        try {
            strRes = new String(buf, 0, buf.length, encodeType);
        } catch (UnsupportedEncodingException ex) {
            strRes = new String(buf, 0, buf.length);
        }
        byte[] byteArray;
        try {
            byteArray = strRes.getBytes(encodeType);
        } catch (UnsupportedEncodingException e) {
            if (LOGGER_DEBUG) {
                logger.debug("ByteDump: getbyteErr");
            }
            byteArray = strRes.getBytes();
        }

        int i = 0;
        boolean endflg = false;

        logger.debug("----- " + title + " Start ByteDump EncpdeType : " + encodeType + "------------------");

        while(true) {
            StringBuffer sb1 = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            for (int j = i; j<i + 16; j++) {
                // The first index past the end stops the dump, so the last row may be short.
                if (j > strRes.length() - 1) {
                    endflg = true;
                    break;
                }

                if (('\n' == strRes.charAt(j)) || ('\r' == strRes.charAt(j)) || ('\t' == strRes.charAt(j))) {
                    // 改行とかタブは.に置換
                    sb1.append('.');
                } else {
                    sb1.append(strRes.charAt(j));
                }
                String strHex = Integer.toHexString(strRes.charAt(j));

                switch (strHex.length()) {
                case 0:
                    strHex = "00";
                    break;
                case 1:
                    strHex = "0" + strHex;
                    break;
                }

                sb2.append(strHex);
                sb2.append(" ");
                strHex = null;
            }

            // Row offsets are padded to four hex digits; for example, the second row starts
            // "0x0010".
            String strHex = Integer.toHexString(i);
            switch (strHex.length()) {
            case 0:
                strHex = "0000";
                break;
            case 1:
                strHex = "000" + strHex;
                break;
            case 2:
                strHex = "00" + strHex;
                break;
            case 3:
                strHex = "0" + strHex;
                break;
            }
            logger.debug("0x" + strHex + "    " + sb2.toString() + "  " + sb1.toString());
            strHex = null;

            sb1 = null;
            sb2 = null;
            if (endflg) {
                logger.debug("------------------ " + title + " End ByteDump EncpdeType : " + encodeType + "--------\n");
                break;
            }
            i = i + 16;
        }
    }
}
