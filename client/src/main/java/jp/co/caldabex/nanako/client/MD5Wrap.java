/*
 * Computes an MD5 digest of a whole byte array with a fresh MD5 instance.
 */
package jp.co.caldabex.nanako.client;

public final class MD5Wrap extends MD {
    public byte[] digest(byte[] bytes) {
        MD5 md5 = new MD5();
        md5.Update(bytes);
        return md5.Final();
    }
}
