package jp.co.caldabex.nanako.util;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Byte array to text conversions: Base64, and a Base32 form (MyBase32) for codes typed by hand.
 */
public class Conversion {

    /** The 32 characters of MyBase32, 5 bits each. */
    private static final String MY_BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** Base64 with a line feed every 76 characters. */
    public static String byteArrayToBase64String(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    public static String byteArrayToBase64StringNoLineFeed(byte[] data) {
        // This uses the same Base64 alphabet without line feeds.
        return Base64.getEncoder().encodeToString(data);
    }

    /** MyBase32 without padding: 16 bytes give 26 characters. */
    public static String ByteArrayToMyBase32String(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            // Older bits shift off the top of the int. Only the lowest bits+8, at most 12, are
            // still needed.
            buffer = (buffer << 8) | (data[i] & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(MY_BASE32.charAt((buffer >> bits) & 0x1f));
            }
        }
        // The last 1 to 4 bits are padded with zeros on the right. For example, 16 bytes are 128
        // bits: 25 full characters plus 3 bits, so 26.
        if (bits > 0) {
            sb.append(MY_BASE32.charAt((buffer << (5 - bits)) & 0x1f));
        }
        return sb.toString();
    }

    /** The reverse of ByteArrayToMyBase32String; a character outside the alphabet throws. */
    public static byte[] MyBase32StringToByteArray(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < str.length(); i++) {
            // Lowercase input is accepted.
            int value = MY_BASE32.indexOf(Character.toUpperCase(str.charAt(i)));
            if (value < 0) {
                throw new IllegalArgumentException("not a MyBase32 character: " + str.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            // Fewer than 8 leftover bits at the end are dropped, so 26 characters (130 bits)
            // decode back to 16 bytes.
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
