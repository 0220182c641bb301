package jp.co.caldabex.util;

/**
 * The character pairs of UnicodeConversion: {a, b} with a the JIS form and b the CP932 form, so
 * btoa turns the CP932 forms read from the database into the JIS ones.
 */
public class UnicodeAB {

    public static final char[][] vs = new char[Cp932.MAP.length][];

    static {
        for (int i = 0; i < vs.length; i++) {
            // Swaps each pair of Cp932.MAP, so both tables always hold the same characters.
            vs[i] = new char[] {Cp932.MAP[i][1], Cp932.MAP[i][0]};
        }
    }
}
