package jp.co.caldabex.nanako.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A Digest through the JRE's java.security.MessageDigest, so the client and the server (both
 * through Util.getHash) compute the standard digests.
 */
abstract class JdkDigest implements Digest {
    private final MessageDigest md;

    JdkDigest(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1 and SHA-256.
            throw new IllegalStateException(algorithm + " not supported: " + e.getMessage());
        }
    }

    public String getAlgorithmName() {
        return md.getAlgorithm();
    }

    public int getDigestSize() {
        // This gives 20 for SHA-1 and 32 for SHA-256.
        return md.getDigestLength();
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
        // out needs hash.length bytes from outOff. Otherwise arraycopy throws after the digest is
        // already finished and reset.
        System.arraycopy(hash, 0, out, outOff, hash.length);
        return hash.length;
    }

    public void reset() {
        md.reset();
    }
}
