/*
 * Builds offline one-time-password matrices, each made of a pattern number and a 256-digit
 * challenge code. Both are derived only from the pattern prefix, a call counter and the login ID,
 * with no random source in this class. getPatternNo hashes prefix@counter, and
 * generateChallengeCode hashes patternNo@loginID, expands that seed through CryptoUtil and then
 * writes marker digits for the hash type and for case checking. genOfflineMatrixForPatternChange
 * searches numeric prefixes for a short code in which no digit appears more than nine times, and
 * it also returns a derived second code. The counter and the prefix are mutable fields, so calls
 * made on one instance affect each other.
 */
package jp.co.caldabex.nanako.client.offline;

import java.text.DecimalFormat;

/**
 * <p>
 * OTPを作成する。
 * その際に用いるチャレンジコードを作成する。
 * </p>
 * 
 */
public class OfflineMatrixGenerator {

    /**
     * Must not exceed the length of the digit string that getRandomString returns, or the
     * substring in generateChallengeCode throws.
     */
    private static final int CHALLENGE_CODE_LENGTH = 256;

    private static final String PATTERN_NO_SEPARATOR = "@";

    private static final int HASH_TYPE_REPLACE_INDEX = 128;

    /**
     * 255 is the last index of the 256-digit code, and 128 lies in its middle.
     */
    private static final int CHAR_CHECK_REPLACE_INDEX = 255;

    private static final int CHECK_CASE = 0;

    private static final int IGNORE_CASE = 1;

    /**
     * These codes overlap with the case codes (SHA256 and CHECK_CASE are both 0), so a value means
     * nothing without knowing which parameter it is passed as.
     */
    private static final int SHA256 = 0;

    private static final int SHA1 = 1;


    private String _patternPrefix;

    private String _loginID;

    private int _generateNum;

    private int _enmCharCheck;

    private int _enmHashType;

    /**
     * Leaves the prefix and the login ID null, so StringBuffer appends the text null when this
     * instance builds a pattern number.
     */
    public OfflineMatrixGenerator() {
    }

    /**
     * Only the exact string "1" selects CHECK_CASE (0); null, "0" or any other text gives
     * IGNORE_CASE.
     */
    public static int getCharCheck(String strCharChk ) {
        if("1".equals(strCharChk)){
            return CHECK_CASE;
        }else{
            return IGNORE_CASE;
        }
    }

    /**
     * Here "1" maps to SHA1 (1), while getCharCheck maps "1" to 0; any other text, null included,
     * gives SHA256.
     */
    public static int getHashType(String strHashType) {
        if("1".equals(strHashType)){
            return SHA1;
        }else{
            return SHA256;
        }
    }

    public OfflineMatrixGenerator(String patternPrefix, String loginID, int enmCharCheck, int enmHashType) {
        _patternPrefix = patternPrefix;
        _loginID = loginID;
        _generateNum = 0;
        _enmCharCheck = enmCharCheck;
        _enmHashType = enmHashType;
    }

    private String getPatternNo() {
        // The post-increment uses the current counter and then advances it: with prefix 0000000123
        // the first call hashes 0000000123@0 and the next one 0000000123@1.
        String patternNo = new StringBuffer().append(_patternPrefix).append(PATTERN_NO_SEPARATOR).append(String.valueOf(_generateNum++)).toString();
        return CryptoUtil.arrayToHexString(CryptoUtil.hashSHA256(patternNo));
    }

    public MdlOfflineMatrix genOfflineMatrix() {
        return getInstanceMdlOfflineMatrix(getPatternNo());
    }

    /**
     * Resetting the counter makes the result depend only on the prefix and the login ID, and
     * leaves the counter at 1 afterwards.
     */
    public MdlOfflineMatrix genOfflineMatrixFixedGN() {
        //private変数　_generateNumを初期化する
        _generateNum = 0;
        return this.genOfflineMatrix();
    }

    private MdlOfflineMatrix getInstanceMdlOfflineMatrix(String patternNo) {
        MdlOfflineMatrix matrix = new MdlOfflineMatrix();
        matrix.setPatternNo(patternNo);
        matrix.setChallengeCode(generateChallengeCode(patternNo));
        return matrix;
    }


    private String generateChallengeCode(String patternNo) {

        byte[] randomSeed = genarateRandomSeed(patternNo, _loginID);

        String randomStr = getRandomString(randomSeed);

        //文字列最大桁数でカットする。
        randomStr = randomStr.substring(0, CHALLENGE_CODE_LENGTH);

        // Only indexes 128 and 255 change; every other digit stays as generated.
        String challengeCode = replaceParticularDigits(randomStr);

        return challengeCode;
    }


    private String replaceParticularDigits(String originalChallengeCode) {

        DecimalAppearanceRatio appearanceRatio = new DecimalAppearanceRatio(originalChallengeCode);

        int minEven = appearanceRatio.getMinAppearanceEven();

        // Only the first character of each number's decimal form is used, so each marker is a
        // single character.
        char minEvenChar = String.valueOf(minEven).charAt(0);

        int minOdd = appearanceRatio.getMinAppearanceOdd();

        char minOddChar = String.valueOf(minOdd).charAt(0);

        char[] charArray = originalChallengeCode.toCharArray();

        replaceHashTypeIndex(charArray, minEvenChar, minOddChar, _enmHashType);

        replaceCharCheckIndex(charArray, minEvenChar, minOddChar, _enmCharCheck);

        return new String(charArray);
    }

    private static void replaceHashTypeIndex(char[] charArray, char evenChar, char oddChar, int enmHashType) {

        switch (enmHashType) {
            case SHA256 :
                // SHA256 is marked with the even digit and SHA1 with the odd one; any other value
                // leaves index 128 as generated.
                charArray[HASH_TYPE_REPLACE_INDEX] = evenChar;
                break;

            case SHA1 :
                charArray[HASH_TYPE_REPLACE_INDEX] = oddChar;
                break;

            default :
        }
    }

    private static void replaceCharCheckIndex(char[] charArray, char evenChar, char oddChar, int enmCharCheck) {

        switch (enmCharCheck) {
            case CHECK_CASE :
                // The parity is the reverse of the hash marker: CHECK_CASE gets the odd digit and
                // IGNORE_CASE the even one.
                charArray[CHAR_CHECK_REPLACE_INDEX] = oddChar;
                break;

            case IGNORE_CASE :
                charArray[CHAR_CHECK_REPLACE_INDEX] = evenChar;
                break;

            default :
        }
    }


    /**
     * 乱数種を生成する。
     * @param patternNo ＯＴＰの情報
     * @param loginID ログインＩＤ
     * @return 乱数種
     */
    private static byte[] genarateRandomSeed(String patternNo, String loginID) {

        // Including the login ID means the same pattern number yields different challenge codes
        // for different users.
        StringBuffer str = new StringBuffer();
        str.append(patternNo);
        str.append(PATTERN_NO_SEPARATOR);
        str.append(loginID);

        return CryptoUtil.hashSHA256(str.toString());

    }

    private static String getRandomString(byte[] randomSeed) {

        try {

            // Each rotation is applied to the previous result, so the four seeds are rotated one
            // to four times from the original, and the unrotated seed is never hashed.
            byte[] rotationSeed = randomSeed.clone();
            byte[] onerotSeed = CryptoUtil.rotateLeftOne(rotationSeed);
            byte[] tworotSeed = CryptoUtil.rotateLeftOne(onerotSeed);
            byte[] threerotSeed = CryptoUtil.rotateLeftOne(tworotSeed);
            byte[] fourrotSeed = CryptoUtil.rotateLeftOne(threerotSeed);

            byte[] randomData = null;
            randomData = CryptoUtil.appendByteArray(randomData, genarateHashRandom(onerotSeed));
            randomData = CryptoUtil.appendByteArray(randomData, genarateHashRandom(tworotSeed));
            randomData = CryptoUtil.appendByteArray(randomData, genarateHashRandom(threerotSeed));
            randomData = CryptoUtil.appendByteArray(randomData, genarateHashRandom(fourrotSeed));

            return CryptoUtil.arrayToDecimalRandom(randomData);
        } catch (Throwable t) {
            // Any failure, checked or unchecked, leaves the method unwrapped.
            throw sneakyRethrow(t);
        }
    }

    private static byte[] genarateHashRandom(byte[] seed) {
        return CryptoUtil.hashSHA256(seed);
    }


    /**
     * Generate offline matrix for fixed length
     * @param length length of offline matrix
     * @return challenge code and its converted second challenge code
     */
    public String[] genOfflineMatrixForPatternChange(int length) {

        String[] challengeCode = new String[2];

        //convert pattern no to long value
        long lpatternPrefix = Long.parseLong(_patternPrefix);
        //get the challenge code by pattern no.
        int maxTrial = 100;

        for (int t = 0; t < maxTrial; t++) {

            // generate new value from _patternPrefix
            DecimalFormat df = new DecimalFormat("0000000000");
            // Pads with zeros to at least ten digits (123 becomes 0000000123) and stores the
            // result in the field, so after a return the instance keeps the prefix that succeeded.
            _patternPrefix = df.format(lpatternPrefix);
            //get offline matrix
            MdlOfflineMatrix mdlOfflineMatrix = this.genOfflineMatrixFixedGN();
            //get challenge code from matrix
            challengeCode[0] = this.extractChallengeCode(mdlOfflineMatrix.getChallengeCode(), length);

            if (isValidForPatternChange(challengeCode[0])) {
                challengeCode[1] = this.genOfflineMatrixForPatternChange2nd(challengeCode[0]);
                return challengeCode;
            }
            lpatternPrefix++;
        }
        //max of trial したので、デフォルトマトリクスを出す。
        return genOfflineMatrixForPatternChangeDefault(length);
    }

    private String[] genOfflineMatrixForPatternChangeDefault(int length) {

        //trial number 超過から、
        //デフォルトのChallengeCodeを返す。
        _patternPrefix = "5579062897";
        // Restarts the search from this fixed prefix and gives it another 100 attempts.
        String[] challengeCode = this.genOfflineMatrixForPatternChange(length);
        return challengeCode;
    }

    /**
     * Keeps the rightmost length characters; length must lie between 0 and the code length of 256,
     * or substring throws.
     */
    private String extractChallengeCode(String challengeCode, int length) {
        //チャレンジコードの右のLENGTH分の文字列を切り出す。
        return challengeCode.substring(challengeCode.length() - length);
    }

    /**
     * 各数字の出現回数が９回以下かどうかを判定
     * @param challengeCode チャレンジ文字列
     * @return 全ての数字が９回以下ならtrue
     */
    private boolean isValidForPatternChange(String challengeCode) {
        //0-9の数を記録する。
        byte[] count = new byte[10];

        // Every character must be a digit from 0 to 9; any other character gives an index outside
        // count and an ArrayIndexOutOfBoundsException.
        byte[] challege = new byte[challengeCode.length()];

        for (int i = 0; i < challengeCode.length(); i++) {
            challege[i] = (byte) (challengeCode.charAt(i) - '0');
        }

        for (int i = 0; i < count.length;) {
            count[i++] = 0;
        }

        for (int i = 0; i < challege.length; i++) {
            // The post-increment compares the old count, so the tenth occurrence of any digit
            // returns false, and no code longer than 90 characters can pass.
            if (count[challege[i]]++ >= 9) {
                return false;
            }
        }
        return true;
    }


    /**
     * 各数字にその出現回数を加えて変換したチャレンジ文字列を生成する
     * @param challengeCode チャレンジ文字列
     * @return 変換後のチャレンジ文字列
     */
    private String genOfflineMatrixForPatternChange2nd(String challengeCode) {

        //0-9の数を記録する。
        byte[] count = new byte[10];

        //チャレンジ文字のバイト配列
        byte[] challege = new byte[challengeCode.length()];

        for (int i = 0; i < challengeCode.length(); i++) {
            challege[i] = (byte) (challengeCode.charAt(i) - '0');
        }

        // 結果チャレンジ文字のバイト配列
        byte[] challege2nd = new byte[challengeCode.length()];

        for (int i = 0; i < count.length;) {
            count[i++] = 0;
        }

        for (int i = 0; i < challege.length; i++) {
            // The pre-increment adds each digit's running occurrence number: 7737 becomes 8940,
            // because the third 7 gives (7+3) mod 10 = 0.
            challege2nd[i] = (byte) ((challege[i] + ++count[challege[i]]) % 10);
        }
        //バイト配列を文字列に置き換える
        String strchallege2nd = "";
        for (int i = 0; i < challege2nd.length; i++) {
            strchallege2nd = new StringBuffer().append(strchallege2nd).append((char)(challege2nd[i] + '0')).toString();
        }

        return strchallege2nd;
    }

    // 例外をラップせずにそのまま再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable is thrown unchanged without a
        // throws clause; the RuntimeException return type only lets callers write throw
        // sneakyRethrow(t), and the method never returns normally.
        throw (T) thrown;
    }


}
