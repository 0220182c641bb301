package jp.co.caldabex.nanako.client;

/**
 * SHA-1 (FIPS 180): the standard 20-byte digest.
 */
public final class SHA1Digest extends JdkDigest {
    public SHA1Digest() {
        // Passes the JDK algorithm name "SHA-1" to JdkDigest.
        super("SHA-1");
    }
}
