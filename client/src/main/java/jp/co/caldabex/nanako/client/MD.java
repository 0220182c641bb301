/*
 * Picks a message digest by algorithm name and hashes a whole byte array in one call.
 */
package jp.co.caldabex.nanako.client;

public abstract class MD {
    public static MD getInstance(String algorithm) {
        if ("SHA-1".equals(algorithm)) return new SHA1Wrap();
        if ("SHA-256".equals(algorithm)) return new SHA256Wrap();
        if ("MD5".equals(algorithm)) return new MD5Wrap();
        // Any other name, null included, yields null.
        return null;
    }

    public abstract byte[] digest(byte[] bytes);
}
