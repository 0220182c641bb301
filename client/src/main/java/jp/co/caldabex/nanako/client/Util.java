/*
 * Turns a digit challenge into 4×4 box patterns and hashes a password together with a challenge.
 * getDispBoxImage derives a start offset from the challenge through getPosition and getSum, then
 * copies a run of digits from that offset into the boxes, wrapping at the end. getRegBoxImage
 * copies one fixed half of a longer challenge instead. In getHash, the parity of two challenge
 * digits chooses whether the password is upper-cased and whether SHA-256 or SHA-1 is used, and the
 * result is returned as lowercase hex.
 */
package jp.co.caldabex.nanako.client;

/**
 * 共通関数群
 */
public final class Util {
    // デバグ用
    static final boolean DEBUGMODE = false;     // デバグモード（true:on, false:off）
    static final boolean ENTRYMODE = false;
    static final boolean DISP_PSWD = false;
    static final boolean NON_LOG   = false;

    /**
     * マトリックスイメージを取得（表示用）
     * @param numbox    ボックスの数
     * @param nums      チャレンジ番号
     * @param dispbox   戻り値（数字をマトリックスイメージに返還し、値を書き込みをする配列）
     * @return True
     * @throws IllegalArgumentException     値の範囲が不正
     */
    public static boolean getDispBoxImage(int numbox, byte[] nums, byte[][][] dispbox) {
        
        final String MID = "util.getDispBoxImage( " + numbox + " byte[] cc, byte[][][] dispbox ): ";
        
        // チャレンジ番号の長さをチェック
        if (nums.length != 256) throw new IllegalArgumentException(MID + "Byte array length.");

        // ボックスの数をチェック
        if (numbox != dispbox.length) throw new IllegalArgumentException(MID + "Dispbox length.");

        // Dispbox配列の範囲をチェック
        for (int i = 0; i < numbox; i++) {
            if (dispbox[i].length != 4) throw new IllegalArgumentException(MID + "Line length.");
            for (int j = 0; j < dispbox[i].length; j++) {
                if (dispbox[i][j].length != 4) throw new IllegalArgumentException(MID + "Column length.");
            }
        }
        
        // This is the offset where the run starts, from 0 to 255 for a 256-digit challenge.
        int posi = getPosition(nums);
        
        int s = 0;
        for (int i = 0; i < numbox; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    // Past the end, the index wraps back to the start: with posi 250, the seventh
                    // digit read (s = 6) is nums[0].
                    if (posi + s < nums.length) {
                        dispbox[i][j][k] = nums[posi + s++];
                    } else {
                        dispbox[i][j][k] = nums[(posi + s++) - nums.length];
                    }
                }
            }
        }
        return true;
    }

    /**
     * パターン変更用マトリックスイメージを取得
     * @param time      チャレンジ回数（1または2）
     * @param numbox    ボックスの数
     * @param nums      チャレンジ番号
     * @param dispbox   戻り値（数字をマトリックスイメージに返還し、値を書き込みをする配列）
     * @return          True
     * @throws          IllegalArgumentException    値の範囲が不正
     */
    public static boolean getRegBoxImage(int time, int numbox, byte[] nums, byte[][][] dispbox) {
        
        final String MID = "util.getRegBoxImage( " + time + " " + numbox + " byte[] cc, byte[][][] dispbox): ";

        if (time < 1 || time > 2) throw new IllegalArgumentException(MID + "TIMES.");

        // チャレンジ番号の長さをチェック
        if (nums.length < (2 * numbox * 4 * 4)) {
            throw new IllegalArgumentException(MID + "CHALLENGE LENGTH.");
        }

        // ボックスの数をチェック
        if (dispbox.length != numbox) throw new IllegalArgumentException(MID + "NUM BOX.");

        // Dispbox Arrayの範囲をチェック
        for (int i = 0; i < numbox; i++) {
            if (dispbox[i].length != 4) throw new IllegalArgumentException(MID + "BOX LINE.");
            for (int j = 0; j < 4; j++) {
                if (dispbox[i][j].length != 4) throw new IllegalArgumentException(MID + "BOX COL.");
            }
        }

        // time 1 reads from offset 0 and time 2 from offset numbox*16, so with numbox 3 the second
        // pattern uses nums[48] through nums[95].
        int s = ((time - 1) * numbox * 4 * 4);
        for (int i = 0; i < numbox; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    dispbox[i][j][k] = nums[s++];
                }
            }
        }
        return true;
    }

    /**
     * マトリックスの開始位置を算出
     * @param nums      チャレンジ番号
     * @return          戻り値　位置
     */
    public static int getPosition(byte[] nums) {
        final String MID = "util.getPosition( byte[] cc ): ";

        int sum = getSum(nums);
        // For digit input the sum is never negative, so posi lies in 0..length-1.
        int posi = sum % nums.length;
        return posi;
    }

    /**
     * チャレンジ番号を4桁ずつ循環的に数値化した合計を算出
     */
    private static int getSum(byte[] num) {
        final String MID = "util.getSum ( byte[] cc ): ";

        // numcycl holds the last four digits followed by the first four, so windows that run past
        // the end continue from the start; the challenge needs at least four digits.
        byte[] numcycl = new byte[8];
        for (int i = 0; i < 8; i++) {
            if (i < 4) {
                numcycl[i] = num[(num.length - 4) + i];
            } else {
                numcycl[i] = num[i - 4];
            }
        }
        int sum = 0;
        int tmp = 0;
        for (int i = 0; i < num.length; i++) {
            tmp = 0;
            int order = 1;
            for (int j = 0; j < 4; j++) {
                // Each window of four digits starting at i is read as a number whose first digit
                // is the lowest, so digits 1,2,3,4 give 1+20+300+4000 = 4321. For the last four
                // positions the window is taken from numcycl at offset i-(length-4).
                if (i < num.length - 4) {
                    tmp += num[i + j] * order;
                } else {
                    tmp += numcycl[(i - (num.length - 4)) + j] * order;
                }
                order *= 10;
            }
            sum += tmp;
        }
        return sum;
    }

    /**
     * パターンからユニークな値をハッシュ値を算出
     * <br>ハッシュアルゴリズムの選択
     * @param pswdstr       文字列　パターン文字列
     * @param challenge     チャレンジ番号配列
     * @return              パターンのハッシュ値
     */
    public static String getHash(String pswdstr, byte[] challenge) {
        final String MID = "util.getHash ( " + pswdstr + " byte[] cc ): ";

        // チャレンジ末尾が偶数ならパスワードを大文字に変換
        if (challenge[challenge.length - 1]%2 == 0) {
            pswdstr = pswdstr.toUpperCase();
        }

        StringBuffer concatstr = new StringBuffer();
        concatstr.append(pswdstr);
        for (int i = 0; i < challenge.length; i++) {
            // Each digit is appended as its decimal text, so the challenge {0,3,7} appends "037"
            // after the password.
            concatstr.append(Byte.toString(challenge[i]));
        }

        String digesttype = "";

        String hexstring = "";

        // The middle digit, at index 128 for 256 digits, picks the algorithm: an even digit gives
        // SHA-256 and 64 hex characters, an odd one gives SHA-1 and 40.
        if (challenge[challenge.length/2]%2 == 0) {
            digesttype = "SHA-256";
            SHA256Digest hasher = new SHA256Digest();
            hasher.update(concatstr.toString().getBytes(), 0, concatstr.toString().length());
            byte[] hashBA = new byte[hasher.getDigestSize()];
            hasher.doFinal(hashBA, 0);
            hexstring = byteArrayToHexString(hashBA);
        } else {
            digesttype = "SHA-1";
            SHA1Digest hasher = new SHA1Digest();
            hasher.update(concatstr.toString().getBytes(), 0, concatstr.toString().length());
            byte[] hashBA = new byte[hasher.getDigestSize()];
            hasher.doFinal(hashBA, 0);
            hexstring = byteArrayToHexString(hashBA);
        }
        return hexstring;
    }

    private static String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
    private static String byteToHexString(byte b) {
        int n = b;
        // Adding 256 maps a signed byte to 0..255, so -91 becomes 165, which is high digit 10 and
        // low digit 5, giving "a5".
        if (n < 0) n = 256 + n;
        int d1 = n / 16;
        int d2 = n % 16;
        return new StringBuffer().append(hexDigits[d1]).append(hexDigits[d2]).toString();
    }
    private static String byteArrayToHexString(byte[] ba) {
        String result = "";
        for (int i = 0; i < ba.length; i++) result = new StringBuffer().append(result).append(byteToHexString(ba[i])).toString();
        return result;
    }

}
