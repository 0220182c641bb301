package jp.co.caldabex.nanako.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 (RFC 1321) through the JRE's java.security.MessageDigest. Update may be called several
 * times; Final returns the 16-byte digest and starts a new message.
 */
public final class MD5 {
    private final MessageDigest md;

    public MD5() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException("MD5 not supported: " + e.getMessage());
        }
    }

    /**
     * Adds the whole array to the message.
     */
    public void Update(byte[] bytes) {
        // An empty array adds nothing; a null array throws NullPointerException.
        md.update(bytes, 0, bytes.length);
    }

    /**
     * Finishes the message and returns its 16-byte digest.
     */
    public byte[] Final() {
        // digest() resets, so the next Update starts a new message.
        return md.digest();
    }
}
