/*
 * Hashes a password joined with a challenge and returns the digest passed through Bytes.asHex.
 * Digits of the challenge choose the method: the middle character picks SHA-1 when odd or SHA-256
 * when even. The last character upper-cases the password when even and keeps it as is when odd.
 * The challenge must hold at least one character.
 */
package jp.co.caldabex.nanako.client;

import java.security.MessageDigest;

public final class PswdHash{

    /**
     * getHash
     *
     * @param password String
     * @param challenge String
     * @return String
     */
    public static String getHash(String password,String challenge){

        // ハッシュする方法。
        //   Challengeの中央値が偶数→SHA-256 , 奇数→SHA-1
        // ハッシュするデータは、Challengeの最後文字が偶数→大文字に変換, 奇数→そのまま
        //
        // ( ハッシュの選択 )
        String algo = isOn(challenge.charAt(challenge.length() / 2)) ? "SHA-1" : "SHA-256";

        // ( 大小文字変換 )
        if (isOn(challenge.charAt(challenge.length() - 1)) == false) {
            // For challenge 1234, charAt(2) is 3, which is odd, so SHA-1 is chosen. The last
            // character 4 is even, so the password is upper-cased before hashing.
            password = password.toUpperCase();
        }

        // byteデータ取得
        byte[] data = (password + challenge).getBytes();

        // ハッシュ化
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            data = md.digest(data);
        }
        catch (Exception ex) {
          ex.printStackTrace();
          System.out.println("info: retry,");

          MD md = MD.getInstance(algo);
          if(md != null){
              data = md.digest(data);
          }
          else{
              System.out.println("error: UnKwown");
          }
        }

        return Bytes.asHex(data);
    }

    /**
     * 判定
     *
     * @param c 評価文字
     * @return 判定
     */
    private static boolean isOn(char c) {
        int n = Character.digit(c,10);
        if (n == -1){
          System.out.println("error: charcter=" + c);
        }
        // A non-digit gives -1, whose low bit is set, so it counts as odd.
        return (n & 1) != 0;
    }
}
