/*
 * Hashes a whole byte array with SHA-1, using a fresh digest per call and an output array sized by
 * getDigestSize.
 */
package jp.co.caldabex.nanako.client;

public final class SHA1Wrap extends MD {
    public byte[] digest(byte[] bytes) {
        SHA1Digest dig = new SHA1Digest();
        dig.update(bytes, 0, bytes.length);
        byte[] result = new byte[dig.getDigestSize()];
        dig.doFinal(result, 0);
        return result;
    }
}
