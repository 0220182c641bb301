package jp.co.caldabex.nanako.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import jp.co.caldabex.nanako.server.ComServ;

import org.junit.Test;

/**
 * The applets' digests against published values, and the applets' password hashes against the
 * server's check (ComServ.getHashSt, which ChallengeServer and PatternServer compare with).
 */
public class ClientHashTest {

    /**
     * These are ASCII bytes, so the published "abc" digests apply whatever the platform charset
     * is.
     */
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void digestsGiveThePublishedValues() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Bytes.asHex(MD.getInstance("SHA-1").digest(ABC)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Bytes.asHex(MD.getInstance("SHA-256").digest(ABC)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Bytes.asHex(MD.getInstance("MD5").digest(ABC)));
        // MD knows only SHA-1, SHA-256 and MD5; any other name gives null, not an exception.
        assertEquals(null, MD.getInstance("SHA-512"));

        // streamed byte by byte, written at an offset; doFinal leaves the digest reset for the next message
        SHA1Digest d = new SHA1Digest();
        d.update((byte) 'a');
        d.update(ABC, 1, 2);
        // Two leading bytes stay zero, showing that doFinal writes at the offset and returns the
        // length it wrote, 20 for SHA-1.
        byte[] out = new byte[2 + d.getDigestSize()];
        assertEquals(20, d.doFinal(out, 2));
        assertEquals("0000a9993e364706816aba3e25717850c26c9cd0d89d", Bytes.asHex(out));
        d.update(ABC, 0, 3);
        d.doFinal(out, 0);
        // Only the first 40 hex digits (20 bytes) are new; the last two bytes remain from the
        // earlier write.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Bytes.asHex(out).substring(0, 40));

        MD5 md5 = new MD5();
        md5.Update("a".getBytes());
        md5.Update("bc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Bytes.asHex(md5.Final()));
    }

    @Test
    public void hashChoosesDigestAndCaseByTheChallenge() throws Exception {
        // The challenge holds the digit values 0 to 9, not the characters.
        byte[] cc = digits("1234567890");
        // middle digit cc[5]=6 even: SHA-256; last digit 0 even: upper case
        assertEquals(sha("SHA-256", "AB1234567890"), Util.getHash("ab", cc));
        cc[5] = 7;          // odd middle: SHA-1
        cc[9] = 3;          // odd last: case kept
        // The hashed text is the password, then the challenge digits: "ab" + "1234577893".
        assertEquals(sha("SHA-1", "ab1234577893"), Util.getHash("ab", cc));
    }

    @Test
    public void typedPatternMatchesTheServersCheck() {
        ComServ server = new ComServ();
        // P plus two decimal digits names a cell, and F plus one character is a fixed letter; here
        // there are four cells and the letter k.
        String pswdinf = "P00P17FkP42P63";
        for (int round = 0; round < 4; round++) {
            byte[] cc = new byte[256];
            // The flag alternates, so both kinds of challenge the server makes are covered.
            server.genRandomChallenge(cc, round % 2 == 0);
            String expected = server.getHashSt(cc, pswdinf)[1];

            // what the user types: the digits NanakoApplet shows in the pattern's cells, and the fixed letter
            String typed = typed(pswdinf, cc);
            assertEquals(expected, Util.getHash(typed, cc));
            // SLLApplet (and SeamlessLogin) hash with the challenge as a digit string: the same value
            assertEquals(expected, PswdHash.getHash(typed, digitString(cc)));
            // Rotating the typed characters must change the hash, so the order of the cells
            // counts.
            assertNotEquals(expected, Util.getHash(typed.substring(1) + typed.charAt(0), cc));
        }
    }

    @Test
    public void sllCryptRoundTripsWithTheChallenge() {
        String challenge = "8302948571029384756102938475610293847561";
        String sent = PswdCrypt.enCrypt("userpass1", challenge);
        assertFalse(sent.contains("userpass1"));
        assertEquals("userpass1", PswdCrypt.deCrypt(sent, challenge));
        // A challenge that differs only in its first digit must not give the password back.
        assertNotEquals("userpass1", PswdCrypt.deCrypt(sent, "1" + challenge.substring(1)));
    }

    /** The password NanakoApplet's user types: each P cell read from the displayed 4x4 boxes. */
    private static String typed(String pswdinf, byte[] cc) {
        byte[][][] box = new byte[4][4][4];
        Util.getDispBoxImage(4, cc, box);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pswdinf.length(); ) {
            if (pswdinf.charAt(i) == 'F') {
                sb.append(pswdinf.charAt(i + 1));
                i += 2;
            } else {
                // The two decimal digits are split into three 2-bit indexes: 17 gives
                // box[1][0][1], 42 gives box[2][2][2].
                int no = Integer.parseInt(pswdinf.substring(i + 1, i + 3));
                sb.append(box[(no >> 4) & 3][(no >> 2) & 3][no & 3]);
                i += 3;
            }
        }
        return sb.toString();
    }

    private static byte[] digits(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (s.charAt(i) - '0');
        return b;
    }

    private static String digitString(byte[] cc) {
        StringBuffer sb = new StringBuffer();
        // Each byte is appended as its decimal value, with no separator.
        for (int i = 0; i < cc.length; i++) sb.append(cc[i]);
        return sb.toString();
    }

    private static String sha(String algo, String s) throws Exception {
        return Bytes.asHex(MessageDigest.getInstance(algo).digest(s.getBytes(StandardCharsets.US_ASCII)));
    }
}
