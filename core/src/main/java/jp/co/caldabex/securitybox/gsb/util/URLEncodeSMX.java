/*
 * Rewrites link URLs in an HTML response held as a byte array, scanning the bytes instead of using
 * a parser. parse copies everything outside '<'...'>' spans unchanged and passes each span to
 * checkTag, which reads it as upper-cased iso-8859-1 text and looks for the first table entry
 * whose tag name starts the span. If that entry's attribute is present, getTagetUriEncode finds
 * its value byte by byte, sends it through URIControl.encodeRedirectURL with the response and
 * request URL, and splices the result back with the original quote. A marker comment is appended,
 * and byteDump and dumpPrint write hex dumps to the error or debug log.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Each instance wraps one response body; parse builds a new array and leaves _ResponseByte
 * unchanged.
 */
public class URLEncodeSMX {
    // パッケージ名を含めたクラス名でロガーを取得
    private static final Logger logger = Logger.getLogger(URLEncodeSMX.class.getName());
    // ロガーレベル判定
    private static final boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /** URLエンコード対象候補のTAG */
    private static final String[][] _CandidateForEncoding = {
        { "A ", " HREF" },
        { "IMG ", " SRC" },
        { "FORM ", " ACTION" },
        { "OBJECT ", " DATA" },
        { "BGSOUND ", " SRC" },
        { "BODY ", " BACKGROUND" },
        { "TABLE ", " BACKGROUND" },
        { "TR ", " BACKGROUND" },
        { "TH ", " BACKGROUND" },
        { "TD ", " BACKGROUND" },
        { "FRAME ", " SRC" },
        { "IFRAME ", " SRC" },
        { "LINK ", " HREF" }
    };

    /**
     * iso-8859-1 turns every byte into the char of the same value and back again, so tags can be
     * handled as strings whatever the page's charset is.
     */
    private static final String _ENCODE_NAME = "iso-8859-1";

    /** ASCIIコード 空白の10進数 */
    private static final byte _BYTE_SPACE = 0x20; // 32
    /** ASCIIコード ダブルクォーテーションの10進数 */
    private static final byte _BYTE_DOUBLE_QUOTATION = 0x22; // 34
    /** ASCIIコード シングルクォーテーションの10進数 */
    private static final byte _BYTE_SINGLE_QUOTATION = 0x27; // 39
    /** ASCIIコード イコールの10進数 */
    private static final byte _BYTE_EQUAL = 0x3d;  // 61
    /** ASCIIコード 不等号（左）の10進数 */
    private static final byte _BYTE_LESS_THEN = 0x3c; // 60
    /** ASCIIコード 不等号（右）の10進数 */
    private static final byte _BYTE_GREATER_THEN = 0x3e; // 62

    /** ダンプモード エラー */
    private static final int _DUMP_MODE_ERR = 0;
    /** ダンプモード デバッグ */
    private static final int _DUMP_MODE_DEBUG = 1;

    /** HTTPレスポンス */
    private HttpServletResponse _res;

    /** リクエストURL情報 */
    private URL _url;

    /** HTMLファイル本体 */
    byte[] _ResponseByte;
    /** HTMLファイルのバイト数 */
    int _ResponseByteLen;

    /**
     * コンストラクタ
     * @param responseByte HTMLファイル
     * @param res HTTPレスポンス
     * @param url リクエストURL情報
     */
    public URLEncodeSMX(byte[] responseByte, HttpServletResponse res, URL url) {
        // responseByte must not be null; the array is kept as given, not copied, and its length is
        // cached for the scan.
        _ResponseByte = responseByte;
        _ResponseByteLen = responseByte.length;

        _res = res;
        _url = url;
    }

    /**
     * HTMLエンコード 実行本体
     * @return エンコード後のHTMLファイル
     */
    public byte[] parse() {
        try {
            int startIndex = 0;
            int farstTagIndex = 0;
            int endTagIndex = 0;

            // 出力結果格納用
            ByteArrayOutputStream byteArryOsRcvData = new ByteArrayOutputStream(_ResponseByteLen + 1024);

            if (LOGGER_DEBUG) {
                logger.debug("URLEncodeSMX.parse():_ResponseByteLen=" + _ResponseByteLen);
            }
            // i is the scan position, and startIndex is the first byte not yet copied to the
            // output.
            int i = 0;
            ByteArrayOutputStream byteArryTagData = new ByteArrayOutputStream(256);
            while (true) {
                if (i >= _ResponseByteLen) {
                    // 最後のタグより後ろはそのまま出力
                    byteArryOsRcvData.write(_ResponseByte, startIndex, _ResponseByteLen - startIndex);
                    break;
                }
                if (_BYTE_LESS_THEN != _ResponseByte[i]) {
                    i++;
                    continue;
                }
                farstTagIndex = i; // "<"のトコロ

                // Text between the previous tag and this '<' is copied unchanged.
                byteArryOsRcvData.write(_ResponseByte, startIndex, farstTagIndex - startIndex);

                // Tag終了判別
                endTagIndex = 0;
                int tagScan = 0;
                for (tagScan = farstTagIndex + 1; tagScan < _ResponseByteLen; tagScan++) {
                        if (_BYTE_GREATER_THEN == _ResponseByte[tagScan]) {
                            endTagIndex = tagScan; // ">"のトコロ
                            break;
                        }
                }
                // Zero can mean "not found" because the search starts after the '<', so a real '>'
                // is at index 1 or later.
                if (endTagIndex == 0) {
                    // HTMLタグの終わりが無い場合
                    // 終了タグなしのタグより後ろはそのまま出力
                    byteArryOsRcvData.write(_ResponseByte, farstTagIndex, _ResponseByteLen - farstTagIndex);
                    break;
                }

                // 終了タグが存在するタグをEncode実施する。
                byteArryTagData.reset();
                // The length includes both '<' and '>': a '<' at 10 and a '>' at 25 give 16 bytes.
                byteArryTagData.write(_ResponseByte, farstTagIndex, endTagIndex - farstTagIndex + 1);

                byteArryOsRcvData.write(checkTag(byteArryTagData.toByteArray()));

                // Scanning resumes right after the '>'.
                startIndex = endTagIndex + 1;
                i = endTagIndex + 1;
            }
            byteArryTagData = null;

            // ＨＴＭＬの最後にEncode実施した旨のメッセージを表示
            byteArryOsRcvData.write(addSmxCommnet());

            if (LOGGER_DEBUG) {
                    byteDump(byteArryOsRcvData.toByteArray(), _ENCODE_NAME, "html end", _DUMP_MODE_DEBUG);
            }

            return byteArryOsRcvData.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
            logger.error("IOException : " + e.getMessage());

            // On any write failure the original bytes are returned, so the page goes out without
            // rewriting.
            return _ResponseByte;
        }
    }

    /**
     * タグ内のURLに対してEncode処理実施
     * @param byteTag HTMLファイルのタグ部
     * @return Encode実施後のタグ
     */
    private byte[] checkTag(byte[] byteTag) {
        String strRes;
        try {
            // Upper-casing lets the table match tags in any letter case; the index found in this
            // string is then used as an offset into byteTag.
            strRes = new String(byteTag, 0, byteTag.length, _ENCODE_NAME).toUpperCase();
        } catch (UnsupportedEncodingException ex) {
            strRes = new String(byteTag, 0, byteTag.length).toUpperCase();
        }

        boolean chekFlg = false;
        int targetIndex = 0;

        // "<"の次から
        String tagStr = strRes.substring(1).trim();
        // Table tag names end with a space and attribute names start with one, so "A " matches <a
        // href but not <abbr, and " HREF" needs a space before it. Example: <A HREF="X"> gives
        // tagStr A HREF="X">, indexOf(" HREF") = 2, and targetIndex = 7, the position of '='.
        for (int i = 0; i < _CandidateForEncoding.length; i++) {
            if (tagStr.startsWith(_CandidateForEncoding[i][0])) {
                // 空白マーカー付きでstartsWithしているので同一HTMLタグ判定

                if (0 < (targetIndex = strRes.indexOf(_CandidateForEncoding[i][1]))) {
                    chekFlg = true;
                    targetIndex += _CandidateForEncoding[i][1].length(); // 属性名の分
                }
                // The loop stops at the first row whose tag name matches, whether or not its
                // attribute was found, so at most one attribute per tag is rewritten.
                break;
            }
        }

        tagStr = null;
        strRes = null;

        if (!chekFlg) {
            // リンク等URLエンコード候補以外のパターン
            if (LOGGER_DEBUG) {
                byteDump(byteTag, _ENCODE_NAME, "Tag \u975e\u5bfe\u8c61", _DUMP_MODE_DEBUG);
            }
            // Tags outside the table, or tags lacking the listed attribute, are returned as the
            // same array.
            return byteTag;
        } else {
            // リンク等URLエンコード対象
            if (LOGGER_DEBUG) {
                byteDump(byteTag, _ENCODE_NAME, "Tag \u5bfe\u8c61", _DUMP_MODE_DEBUG);
            }
            // targetIndex points just past the attribute name.
            return getTagetUriEncode(byteTag, targetIndex);
        }
    }

    /**
     * HTMLタグ内のURLをEncodeする
     * @param targetTagByte URLエンコード対象タグ
     * @param searchStartIndex 検索開始位置
     * @return リンクをエンコードしたTAGバイト
     */
    private byte[] getTagetUriEncode(byte[] targetTagByte, int searchStartIndex) {

        int equalIndex = 0;
        // From just after the attribute name, spaces are skipped up to '='; any other byte, such
        // as the next letter of a longer name, returns the tag unchanged.
        for (int i = searchStartIndex; i < targetTagByte.length; i++) {
            if (_BYTE_EQUAL != targetTagByte[i]) {
                if (_BYTE_SPACE == targetTagByte[i]) {
                    continue;
                }
                // target内にイコール以外出てきたら異常
                return targetTagByte;
            }
            equalIndex = i; // "="のトコロ
            break;
        }
        // '=' can never be at index 0, which holds '<', so 0 means no '=' was found.
        if (equalIndex == 0) {
            byteDump(targetTagByte, _ENCODE_NAME, "Err Not!! =(equal)", _DUMP_MODE_ERR);
            return targetTagByte;
        }

        ByteArrayOutputStream byteArryTargetData = new ByteArrayOutputStream(256);

        // Bytes up to and including '=' are kept as they were, in their original letter case.
        byteArryTargetData.write(targetTagByte, 0, equalIndex + 1);
        int farstUriIndex = 0;
        int endUriIndex = 0;
        int kakkomiMoji = 0; // 1:""   2:''   0:リンクが括られてない
        // The first non-space byte after '=' sets the mode; for an unquoted value, i is stepped
        // back so that in all three modes the URL starts at farstUriIndex + 1. Example: in
        // href=x.html with '=' at 7, the 'x' at 8 gives farstUriIndex 7. Spaces between '=' and
        // the value are not copied.
        for (int i = equalIndex + 1; i < targetTagByte.length; i++) {
            if (_BYTE_SPACE == targetTagByte[i]) {
                  continue;
            } else if (_BYTE_DOUBLE_QUOTATION == targetTagByte[i]) {
                kakkomiMoji = 1; // "の場合
            } else if (_BYTE_SINGLE_QUOTATION == targetTagByte[i]) {
                kakkomiMoji = 2; // 'の場合
            } else{
                i--; // 括弧がついているパターンじゃない場合
                kakkomiMoji = 0;
            }
            farstUriIndex = i; // hrefのある先頭
            break;
        }
        // Zero means that only spaces, or nothing, followed the '='.
        if (farstUriIndex == 0) {
            byteDump(targetTagByte, _ENCODE_NAME, "Err Not Start an enclosur!!", _DUMP_MODE_ERR);
            return targetTagByte;
        }

        int scanEnd;
        // A quoted value ends at the same quote character, and an unquoted one ends at the next
        // space or '>'. The closing byte is not part of the URL and is copied later with the rest
        // of the tag.
        for (scanEnd = farstUriIndex + 1; scanEnd < targetTagByte.length; scanEnd++) {
            if (0 != kakkomiMoji) { // リンクが括弧でくくられてる
                if(kakkomiMoji == 1){   //"で囲まれている
                    if(_BYTE_DOUBLE_QUOTATION == targetTagByte[scanEnd]){
                        endUriIndex = scanEnd; // hrefの終わり
                        break;
                    }
                } else if(kakkomiMoji == 2){
                    if(_BYTE_SINGLE_QUOTATION == targetTagByte[scanEnd]){
                        endUriIndex = scanEnd; // hrefの終わり
                        break;
                    }
                }
            } else { // リンクが括弧でくくられてない
                if (_BYTE_SPACE == targetTagByte[scanEnd]) {
                    endUriIndex = scanEnd;
                    break;
                } else if (_BYTE_GREATER_THEN == targetTagByte[scanEnd]) {
                    endUriIndex = scanEnd;
                    break;
                }
            }
        }
        // If no end is found before the tag's last byte, the tag is left unchanged.
        if (endUriIndex == 0) {
            byteDump(targetTagByte, _ENCODE_NAME, "Err Not End an enclosur!!", _DUMP_MODE_ERR);
            return targetTagByte;
        }

        // Decoded as iso-8859-1, the same charset used to encode it back, so the bytes of a
        // non-ASCII URL are kept during rewriting.
        String strURL;
        try {
            strURL = new String(targetTagByte, farstUriIndex + 1, endUriIndex - (farstUriIndex + 1), _ENCODE_NAME);
        } catch (UnsupportedEncodingException ex) {
            strURL = new String(targetTagByte, farstUriIndex + 1, endUriIndex - (farstUriIndex + 1));
        }
        if (LOGGER_DEBUG) {
            byteDump(strURL, _ENCODE_NAME, "URL\u53d6\u5f97", _DUMP_MODE_DEBUG);
        }

        // The extracted URL is rewritten against the request URL, and the result is used in place
        // of the original text.
        String newStrUrl = URIControl.encodeRedirectURL(_res, _url, strURL);

        // 括弧の付いていたリンクはURLエンコードの文字列が括弧で括られ、括弧がついていないリンクはそのまま移す
        if (LOGGER_DEBUG) {
            byteDump(newStrUrl, _ENCODE_NAME, "URLEncode", _DUMP_MODE_DEBUG);
        }

        // 括弧済みの場合には、括弧をつける（""と''いずれかを判断）
        if(kakkomiMoji == 1){   //"で囲まれている
            // Only the opening quote is added here; the closing one sits at endUriIndex and comes
            // back with the tail. Example: href="a.html" becomes href=" + rewritten URL + ">.
            newStrUrl = "\"" + newStrUrl;
        } else if(kakkomiMoji == 2){
            newStrUrl = "'" + newStrUrl;
        }

        try {
            // Chars of the rewritten URL above 0xFF become '?' in iso-8859-1.
            byteArryTargetData.write(newStrUrl.getBytes(_ENCODE_NAME));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            logger.error("UnsupportedEncodingException : " + e.getMessage());
            // 発生したら変換無し
            return targetTagByte;
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("IOException : " + e.getMessage());
            // 発生したら変換無し
            return targetTagByte;
        }

        // hrefの終わり以降を出力する
        byteArryTargetData.write(targetTagByte, endUriIndex,
                targetTagByte.length - endUriIndex);

        // The result is '<' through '=', the quote if there was one, the new URL, and then the
        // original bytes from the closing delimiter to '>'.
        return byteArryTargetData.toByteArray();

    }

    /**
     * HTMLファイル末尾にEncode済みの旨を記録する
     * @return Encode済みの情報
     */
    private byte[] addSmxCommnet() {
        // The marker text is ASCII only, so the platform charset gives the same bytes in any
        // ASCII-based charset; it comes after everything, including any closing html tag.
        return ("<!-- This HTML document. It was rewritten by SecureMatrix. -->")
                .getBytes();
    }

    /**
     * 文字列のダンプ情報を出す（バイナリ引数）
     * @param buf ダンプ対象（バイナリ）
     * @param encodeType ダンプする文字列の文字コード
     * @param title 区切り線に出力する対象指定文字列
     * @param mode ダンプ出力先モード
     */
    public void byteDump(byte[] buf, String encodeType, String title, int mode) {
        // Decodes the bytes with the given charset, or with the platform default if that charset
        // is unknown, and dumps the resulting string.
        String strRes;
        try {
            strRes = new String(buf, 0, buf.length, encodeType);
        } catch (UnsupportedEncodingException ex) {
            strRes = new String(buf, 0, buf.length);
        }
        byteDump(strRes, encodeType, title, mode);
    }

    /**
     * 文字列のダンプ情報を出す（文字列引数）
     * @param strRes ダンプ対象（文字列）
     * @param encodeType ダンプする文字列の文字コード
     * @param title 区切り線に出力する対象指定文字列
     * @param mode ダンプ出力先モード
     */
    public void byteDump(String strRes, String encodeType, String title,
            int mode) {

        // Builds one message made of a header, rows of 16 chars and a footer, and hands it to
        // dumpPrint in a single call.
        int i = 0;
        boolean endflg = false;
        String strHex;

        //最後に出力する文字
        StringBuffer sbDump = new StringBuffer();
        sbDump.append("ByteDump OutPut\n----- ");
        sbDump.append(title);
        sbDump.append(" Start ByteDump EncpdeType : ");
        sbDump.append(encodeType);
        sbDump.append("------------------\n");

        while (true) {
            // 1列分の文字列
            StringBuffer sb1 = new StringBuffer();
            // 1列分のByteコード
            StringBuffer sb2 = new StringBuffer();
            int j = i;
            for (j = i; j < i + 16; j++) {
                if (j > strRes.length() - 1) {
                    endflg = true;

                    // A short last row is padded with three spaces per missing char to keep the
                    // text column aligned: 5 chars in the row give 11 pads, and a length that is a
                    // multiple of 16 ends with a row of 16 pads.
                    for (int pad = 0; pad < ((i + 16) - j); pad++) {
                        sb2.append("   ");
                    }

                    break;
                }

                if (('\n' == strRes.charAt(j)) || ('\r' == strRes.charAt(j))
                        || ('\t' == strRes.charAt(j))) {
                    // 改行とかタブは.に置換
                    sb1.append('.');
                } else {
                    sb1.append(strRes.charAt(j));
                }

                // Each char's hex code is padded to at least two digits.
                strHex = Integer.toHexString(strRes.charAt(j));
                switch(strHex.length()){
                case 0:
                    strHex = "00";
                    break;
                case 1:
                    strHex = "0" + strHex;
                    break;
                default:
                    break;
                }
                sb2.append(strHex);
                sb2.append(" ");
                strHex = null;
            }

            // The row offset is padded to four hex digits, so 16 becomes "0010".
            strHex = Integer.toHexString(i);
            switch(strHex.length()){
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
            default:
                break;
            }
            sbDump.append("0x");
            sbDump.append(strHex);
            sbDump.append("    ");
            sbDump.append(sb2.toString());
            sbDump.append("  ");
            sbDump.append(sb1.toString());
            sbDump.append("\n");

            strHex = null;

            sb1 = null;
            sb2 = null;
            if (endflg) {
                sbDump.append("------------------ ");
                sbDump.append(title);
                sbDump.append(" End ByteDump EncpdeType : ");
                sbDump.append(encodeType);
                sbDump.append("--------");
                dumpPrint(sbDump.toString(), mode);
                sbDump = null;
                break;
            }
            i = i + 16;
        }
    }

    /**
     * ログ出力 分岐処理メソッド
     * @param dump ログ出力内容（文字列）
     * @param mode ログ出力先モード
     */
    private void dumpPrint(String dump, int mode){

           // _DUMP_MODE_ERR goes to the error level and any other mode to debug; error dumps are
           // made even when debug logging is off, because their calls are not guarded.
           switch(mode){
               case _DUMP_MODE_ERR:
                   logger.error(dump);
                break;
            default:
                logger.debug(dump);
                break;
           }

    }
}
