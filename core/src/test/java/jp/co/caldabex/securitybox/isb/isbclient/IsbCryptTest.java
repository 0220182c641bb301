/*
 * Checks IsbCrypt's static getHash and its crypt and decrypt pair. getHash gives lowercase hex
 * digests. Per the assertions, it accepts algorithm names with or without a hyphen and treats an
 * empty name as SHA-1. crypt XORs each byte with the repeated key and writes it as two hex digits;
 * decrypt reverses this.
 */
package jp.co.caldabex.securitybox.isb.isbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** IsbApplet's line encryption: the published digests, the XOR-and-hex form the ISB box reads (stubs/isb). */
public class IsbCryptTest {

    @Test
    public void hashNamesTheDigestAsTheCryptParameterDoes() throws Exception {
        // The same SHA-1 hex is expected for "SHA-1", "sha1" and "", so all three names pick one
        // algorithm.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", IsbCrypt.getHash("SHA-1", "abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", IsbCrypt.getHash("sha1", "abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", IsbCrypt.getHash("", "abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", IsbCrypt.getHash("SHA256", "abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", IsbCrypt.getHash("MD5", "abc"));
    }

    @Test
    public void cryptXorsWithTheRepeatedKeyAndWritesHex() throws Exception {
        IsbCrypt c = new IsbCrypt();
        // 'a'^'k' = 0x0a, 'b'^'e' = 0x07, 'c'^'k' = 0x08 (the key repeats)
        assertEquals("0a0708", c.crypt("ke", "abc"));
        // decrypt turns the hex back into bytes and XORs them with the same key.
        assertEquals("abc", c.decrypt("ke", "0a0708"));

        String key = IsbCrypt.getHash("SHA-1", "user01,5c7959,secret");
        // The non-ASCII characters make the round trip cover multi-byte text.
        String line = c.crypt(key, "challenge 123456 日本");
        assertEquals("challenge 123456 日本", c.decrypt(key, line));
        // Decrypting with a different key must not give the text back.
        assertNotEquals("challenge 123456 日本", c.decrypt(IsbCrypt.getHash("SHA-1", "other"), line));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decryptRefusesWhatIsNotHex() throws Exception {
        // Five hex digits cannot form whole bytes, so decrypt must throw.
        new IsbCrypt().decrypt("ke", "0a070");
    }
}
