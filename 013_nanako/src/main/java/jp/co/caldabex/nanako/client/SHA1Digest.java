package jp.co.caldabex.nanako.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 (FIPS 180) through the JRE's java.security.MessageDigest. The result is the standard
 * 20-byte digest, so the client and the server (both through Util.getHash) agree.
 */
public final class SHA1Digest implements Digest {
    private static final int DIGEST_LENGTH = 20;

    private final MessageDigest md;

    public SHA1Digest() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException("SHA-1 not supported: " + e.getMessage());
        }
    }

    public String getAlgorithmName() {
        return "SHA-1";
    }

    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    public void update(byte in) {
        md.update(in);
    }

    public void update(byte[] in, int inOff, int len) {
        md.update(in, inOff, len);
    }

    public int doFinal(byte[] out, int outOff) {
        // digest() also resets the MessageDigest.
        byte[] hash = md.digest();
        System.arraycopy(hash, 0, out, outOff, hash.length);
        return hash.length;
    }

    public void reset() {
        md.reset();
    }
}
