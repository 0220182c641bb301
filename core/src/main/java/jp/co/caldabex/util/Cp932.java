package jp.co.caldabex.util;

/**
 * Maps the characters that Windows (CP932) encodes differently to their JIS forms.
 */
public class Cp932 {

    /** {CP932 form, JIS form} of each character. */
    static final char[][] MAP = {
        {'\uFF5E', '\u301C'}, // WAVE DASH
        {'\u2225', '\u2016'}, // DOUBLE VERTICAL LINE
        {'\uFF0D', '\u2212'}, // MINUS SIGN
        {'\uFFE0', '\u00A2'}, // CENT SIGN
        {'\uFFE1', '\u00A3'}, // POUND SIGN
        {'\uFFE2', '\u00AC'}, // NOT SIGN
        {'\u2015', '\u2014'}, // EM DASH
    };

    /**
     * CP932の文字をJISの文字に変換する。
     * @param s 変換する文字列(nullはそのまま返す)
     * @return 変換後の文字列
     */
    public static String toJIS(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        // Each character is replaced at most once because of the break, so a JIS form is never
        // mapped again, and the length stays the same.
        for (int i = 0; i < chars.length; i++) {
            for (int j = 0; j < MAP.length; j++) {
                if (chars[i] == MAP[j][0]) {
                    chars[i] = MAP[j][1];
                    break;
                }
            }
        }
        return new String(chars);
    }
}
