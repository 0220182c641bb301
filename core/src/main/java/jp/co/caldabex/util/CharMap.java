package jp.co.caldabex.util;

/**
 * Character table to perform string conversion.
 */
public class CharMap {

    /** Table. */
    char[][] charTable;

    /**
     * Constructor.
     */
    public CharMap() {
        // 512 pages of 128 entries each cover all 65536 char values; pages are created lazily by
        // put, so an empty map maps every char to itself.
        charTable = new char[0x200][];
    }

    /**
     * Get character.
     * @param x Index number
     * @return Character. If no entry => the character is unchanged.
     */
    public char at(final int x) {
        // The high bits pick the page; an int above 0xFFFF or below zero is out of range and
        // throws ArrayIndexOutOfBoundsException.
        char[] p = charTable[x >> 7];
        if (p == null) {
            return (char)x;
        }
        return p[x & 0x7F];
    }

    /**
     * Alloc if new page.
     * @param x  index.
     * @return new page.
     */
    char[] newPage(final int x) {
        // A new page starts as the identity mapping, so only the entries later written by put
        // differ from their index.
        char[] p = new char[0x80];
        // Start of the 128-char block containing x, e.g. 0x3042 gives 0x3000.
        int q = (x & ~0x7F);
        for (int i = 0; i < p.length; i++) {
            p[i] = (char)(q + i);
        }
        charTable[x >> 7] = p;
        return p;
    }

    /**
     * Put converted character.
     * @param x index.
     * @param a character to convert to.
     */
    public void put(final int x, final char a) {
        char[] p = charTable[x >> 7];
        if (p == null) {
            p = newPage(x);
        }
        p[x & 0x7F] = a;
    }
}
