package jp.co.caldabex.nanako.client;

/**
 * SHA-256 (FIPS 180-2): the standard 32-byte digest.
 */
public final class SHA256Digest extends JdkDigest {
    public SHA256Digest() {
        // Passes the JDK algorithm name "SHA-256" to JdkDigest.
        super("SHA-256");
    }
}
