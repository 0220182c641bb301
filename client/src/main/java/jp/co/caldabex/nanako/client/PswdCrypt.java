package jp.co.caldabex.nanako.client;

/**
 * <p>タイトル: PswdCrypt </p>
 */
public final class PswdCrypt {

    /**
     * 暗号化
     *
     * @param password パスワード
     * @param challenge ハッシュするためのランダム値
     * @return String 暗号化値
     */
    public static String enCrypt(String password,String challenge){

        // パスワード→バイナリデータ
        byte[] data = password.getBytes();

        // バイナリデータ→16進文字列
        String enStr = Bytes.asHex(crypt(data,challenge));

        return enStr;
    }

    /**
     * 複合化
     *
     * @param password パスワード値
     * @param challenge ハッシュするためのランダム値
     * @return String パスワード平文
     */
    public static String deCrypt(String password,String challenge){

        // 16進文字列→バイナリデータ
        byte[] data = Bytes.asBin(password);

        // パスワード平文
        String deStr = new String(crypt(data,challenge));

        return deStr;
    }

    /**
     * パスワード暗号化
     *
     * @param data 対象データ
     * @param challenge ハッシュするためのランダム値
     * @return byte[]
     */
    private static byte[] crypt(byte[] data,String challenge){

        // 暗号鍵→バイナリデータ
        byte[] key = Bytes.asBin(PswdHash.getHash("",challenge));

        // 暗号平文
        byte[] crypt = new byte[data.length];

        // 暗号化
        int j = 0;
        for(int i=0;i<crypt.length;i++){
            // The key repeats cyclically, so a 20-byte key over 25 bytes reuses key bytes 0 to 4
            // for bytes 20 to 24. XOR applied twice restores the data, so deCrypt undoes enCrypt
            // for the same challenge.
            crypt[i]= (byte)(data[i] ^ key[j]);

            j++;
            if(j >= key.length){
                j=0;
            }
        }

        return crypt;
    }
}
