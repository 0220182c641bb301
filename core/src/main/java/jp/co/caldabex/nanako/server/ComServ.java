/*
 * Server-side helper for challenge-response logins. enCrypt and deCrypt turn strings into
 * uppercase hex ciphertext and back, using the static EnCipher and DeCipher ciphers that this
 * class does not declare. genRandomChallenge and genPattenChallege fill byte arrays with digits
 * 0–9; the genResource and genPatternResource overloads allocate those arrays on the request
 * objects and pass them in. getHashSt then reads digits from such a challenge, at offsets named in
 * a password-info string, to build a one-time password and its hash.
 */
package jp.co.caldabex.nanako.server;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.util.CipherKeyPassWd;

import org.apache.log4j.Category;

/**
 * ComServ Class<br>
 *
 * 独自のAlgorithmによるサーバ側の動作を記述したクラス。
 *
 */
public class ComServ extends CipherKeyPassWd implements MatrixResourceGenerator
{
    private static Category log = Category.getInstance(ComServ.class);

    /**
     * Both flags are captured once when the class loads, so a later change to this category's log
     * level does not switch these guards.
     */
    private static boolean LOGGER_DEBUG = log.isDebugEnabled();
    private static boolean LOGGER_INFO  = log.isInfoEnabled();

    static {
        // init() runs once at class load, so whatever it sets up comes before any call to the
        // methods below.
        init();
    }

    /**
     * パスワード情報文字列パスワードタイプ判定
     * @param pswdinfstr パスワード情報文字列
     * @return 成功：パスワードタイプ、エラー：-1
     */
    public static int getPswdType( String pswdinfstr )
    {
        // Scans entries of the form P+two digits or F+one character. Any P makes the result 1,
        // only F entries or an empty string give 0, and the first other character gives -1 even
        // after a P. Example: "P05Fa" visits i=0 ('P', jumps to 3) and i=3 ('F', jumps to 5), so
        // it returns 1.
        int retval = 0;
        for ( int i = 0; i < pswdinfstr.length(); i++ )
        {
            if ( pswdinfstr.charAt(i) == 'P' )
            { // いわゆるワンタイムパスワード方式
                // Together with the loop's i++, this steps over the P and its two digits.
                i += 2;
                retval = 1;
            }
            else if ( pswdinfstr.charAt(i) == 'F' )
            { // いわゆるパスワード文字列直接指定方式
                i++;
            }
            else
            {
                // An unknown character ends the scan at once, because entry boundaries can no
                // longer be trusted.
                retval = -1;
                break;
            }
        }
        return retval;
    }

    public static String getKeyFileName()
    {
        return KeyFileName;
    }


    /**
     * 暗号化処理
     * @param plainTextStr 対象文字列
     * @return 暗号化文字列
     */
    public static String enCrypt( String plainTextStr )
    {
        final String MID = "ComServ.enCrypt( String plainTextStr ): ";
        if (LOGGER_INFO) log.info("Enter " + MID);

        boolean exceptionflag = false;
        boolean errorflag     = false;

        String cipherTextStr  = new String("");
        String cipherTextHexStr = new String("");

        // With no cipher available the method returns null rather than throwing, and deCrypt does
        // the same.
        if ( EnCipher == null )
        {
            log.error("Can't Encrypt!!");
            return null;
        }

        try
        {
            if (LOGGER_DEBUG) log.debug("plainTextStr = ********");
            if (LOGGER_DEBUG) log.debug("plainTextStr.length() = " + plainTextStr.length());

            byte[] cipherTextBA = null;
            // getBytes() uses the platform default charset, so the bytes that are encrypted depend
            // on that charset.
            cipherTextBA = EnCipher.doFinal( plainTextStr.getBytes() );
            // 埋め込むため1文字に戻す
            for (int i = 0; i < cipherTextBA.length; i++)
            {
                cipherTextStr += ((char)cipherTextBA[i]);
            }

            // 通信するためHex変換で文字列に機械的に変換する
            for (int i = 0; i < cipherTextBA.length; i++)
            {
                // Hexで送信用エンコード
                byte bh, bl;
                // Masking with 0xF0 after int promotion keeps negative bytes correct. Example:
                // byte 0xC3 gives high nibble 12 → 'C' (12+'A'-10) and low nibble 3 → '3'.
                bh = (byte) (((cipherTextBA[i] & 0xF0) >> 4) & 0x0F);
                bh += (bh < 10) ? '0' : 'A'-10;
                bl = (byte) (cipherTextBA[i] & 0x0F);
                bl += (bl < 10) ? '0' : 'A'-10;

                cipherTextHexStr += (char)bh;
                cipherTextHexStr += (char)bl;
            }// end for

            if (LOGGER_DEBUG) log.debug("cipherTextHexStr.length() = " + cipherTextHexStr.length());
            if (LOGGER_DEBUG) log.debug("cipherTextHexStr = " + cipherTextHexStr);
        }
        catch (Exception e)
        {
            log.fatal("Error encrypting. = " + e.getMessage());
            exceptionflag = true;
        }

        if ( exceptionflag || errorflag )
        {
            log.error("Exit  " + MID);
            return null;
        };

        // The hex text is always twice the ciphertext length and uses only 0-9 and A-F, which
        // deCrypt expects.
        return cipherTextHexStr;
    }

    /**
     * 復号処理
     * @param cipherTextHexStr 復号対象文字列(16進数文字列)
     * @return 平文文字列
     */
    public static String deCrypt( String cipherTextHexStr )
    {
        final String MID = "ComServ.deCrypt( String plainTextStr ): ";
        if (LOGGER_INFO) log.info("Enter " + MID);

        boolean exceptionflag = false;
        boolean errorflag     = false;

        String plainTextStr = new String("");

        if ( DeCipher == null )
        {
            log.error("Can't Decrypt!!");
            return null;
        }

        try
        {
            if (LOGGER_DEBUG) log.debug("cipherTextHexStr.length() = " + cipherTextHexStr.length());
            if (LOGGER_DEBUG) log.debug("cipherTextHexStr = " + cipherTextHexStr);

            String cipherTextStr= "";

            // One byte for each two hex characters; an odd trailing character is ignored.
            byte[] cipherTextBA = new byte[cipherTextHexStr.length() /2 ];
            byte[] plainTextBA = null;

            // 暗号化文字列に戻す
            for (int i = 0; i < cipherTextBA.length; i++)
            {
                // Hexで送信用デコード
                byte bh, bl;

                bh = (byte)cipherTextHexStr.charAt(2*i);
                // Digits map through '0' and every other character through 'A'-10, so only the
                // uppercase form that enCrypt produces decodes as intended.
                bh -= (bh <= '9') ? '0' : 'A'-10;
                bh <<= 4;
                bl = (byte)cipherTextHexStr.charAt(2*i+1);
                bl -= (bl <= '9') ? '0' : 'A'-10;

                // The shift leaves bh as a possibly negative byte, and adding bl restores the
                // original bits. Example: "C3" gives bh=(byte)192=-64 and bl=3, so -61 = 0xC3.
                cipherTextBA[i] = (byte)(bh + bl);
                cipherTextStr += ((char)cipherTextBA[i]);
            }// end for

            plainTextBA = DeCipher.doFinal( cipherTextBA );
            // 1文字に戻す
            for (int i = 0; i < plainTextBA.length; i++)
            {
                // Each decrypted byte becomes one char, so the result matches the original only
                // when it was single-byte (ASCII) text.
                plainTextStr += ((char)plainTextBA[i]);
            }

            if (LOGGER_DEBUG) log.debug("plainTextStr = ********");
            if (LOGGER_DEBUG) log.debug("plainTextStr.length() = " + plainTextStr.length());
        }

        catch (Exception e)
        {
            log.fatal("Error decrypting." + e.getMessage());
            exceptionflag = true;
        }

        if ( exceptionflag || errorflag )
        {
            log.error("Exit  " + MID);
            return null;
        };

        log.info("Exit  " + MID);

        return plainTextStr;
    }


    /**
     * 簡易暗算（知力チェック）問題生成メソッド
     * @param challenge 課題記録変数
     * @param char_check 入力文字判断回答バイト判断
     */
    public void genRandomChallenge( byte[] challenge, boolean char_check )
    {
        final String MID = "ComServ.genRandomChallenge( byte[] ): ";
        if (LOGGER_INFO) log.info("Enter " + MID);

        boolean genok = false;
        byte counters[] = new byte[10];

        SecureRandom rnd;
        try
        {  // セキュア・ランダムクラスのインスタンスの取得
            // If SHA1PRNG is not available, the default SecureRandom is used instead.
            rnd = SecureRandom.getInstance("SHA1PRNG"); // 暗号論的に安全なアルゴリズム SHA1PRNG の指定
        }
        catch (NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
            rnd = new SecureRandom(); // NoSuchAlgorithmExceptionが起きた場合のみバックアップ
        }

        {
            for (int k = 0; k < counters.length; counters[k++] = 0);
            for (int i = 0; i < challenge.length; i++)
            {
                // Every position gets a digit from 0 to 9, and counters records how often each
                // digit occurs.
                challenge[i] = (byte)rnd.nextInt(10);
                counters[challenge[i]]++;
            }

            // 偶数の回答の文字のための正解を探す最小回数を選択する。
            int mini_times_even = 0;
            // Compares neighbouring even digits 0/2, 2/4, 4/6, 6/8 and keeps k+2 whenever
            // counters[k] is larger. Example: counts 5,3,4,2,6 for 0,2,4,6,8 give 2, then stay at
            // 2, then 6, then stay at 6. The result is always even.
            for (int k = mini_times_even; k < counters.length - 2; k += 2)
            {
                mini_times_even = (counters[k] <= counters[k+2]) ? mini_times_even : (k+2);
            }

            // 奇数の回答の文字のための正解を探す最小回数を選択する。
            int mini_times_odd = 1;
            // The same scan over 1/3, 3/5, 5/7, 7/9, starting from 1, so the result is always odd.
            for (int k = mini_times_odd; k < counters.length - 2; k += 2)
            {
                mini_times_odd = (counters[k] <= counters[k+2]) ? mini_times_odd : (k+2);
            }

            // 入力文字タイプによって文字が間違えられている可能性に応じて、パターンを決める。
            challenge[challenge.length - 1] = ( char_check )
                    ? (byte)(mini_times_odd  & 0xFF) : (byte)(mini_times_even & 0xFF);
            // The last element was just overwritten with the odd pick when char_check is true and
            // the even pick otherwise; getHashSt reads that parity to decide on uppercasing. The
            // middle element takes the odd pick only when Hashtype is 1. Both overwrites happen
            // after counting.
            challenge[challenge.length / 2 ] = ( Hashtype == 1 )
                    ? (byte)(mini_times_odd  & 0xFF) : (byte)(mini_times_even & 0xFF);

            if (LOGGER_DEBUG)
            {
                for( int k = 0; k < counters.length; k++)
                {
                    log.debug("counters[" + k + "]" + counters[k]);
                }
            }

            if (LOGGER_DEBUG)
            {
                for (int i = 0; i < challenge.length; i++)
                {
                    // Debug layout: a space after every ten digits, a new line every twenty, and
                    // an extra blank line every hundred.
                    if ((i!=0) && ((i % 100)==0)) System.out.println();
                    if ((i!=0) && ((i % 20)==0)) System.out.println();
                    else if ((i!=0) && ((i % 10)==0)) System.out.print(" ");
                    System.out.print(" " + Byte.toString(challenge[i]));
                    if ( (i + 1) == challenge.length ) System.out.println();
                }
            }
        }

        if (LOGGER_INFO) log.info("Exit  " + MID);
    }

    /**
     * 簡易暗算（知力チェック）問題生成メソッド
     * @param challenge 課題記録変数
     */
    public void genPattenChallege( byte[] challenge )
    {
        final String MID = "ComServ.genPattenChallege( byte[] ): ";
        if (LOGGER_INFO) log.info("Enter " + MID);

        boolean genok = false;
        byte counters[] = new byte[10];

        SecureRandom rnd;
        try
        {  // セキュア・ランダムクラスのインスタンスの取得
            rnd = SecureRandom.getInstance("SHA1PRNG"); // 暗号論的に安全なアルゴリズム SHA1PRNG の指定
        }
        catch (NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
            rnd = new SecureRandom(); // NoSuchAlgorithmExceptionが起きた場合のみバックアップ
        }

        {
            // Up to 100 attempts to fill the first half; genok stays false if every attempt fails.
            for ( int t = 0; t < 100 && !genok; t++ )
            {
                for (int k = 0; k < counters.length; counters[k++] = 0 );
                for (int i = 0; i < (challenge.length >> 1); i++)
                {
                    challenge[i] = (byte)rnd.nextInt(10);
                    if (LOGGER_DEBUG) {
                        if ((i!=0) && ((i % 100)==0)) System.out.println();
                        if ((i!=0) && ((i % 20)==0)) System.out.println();
                        else if ((i!=0) && ((i % 10)==0)) System.out.print(" ");
                        System.out.print(" " + Byte.toString(challenge[i]));
                        if ( i == ((challenge.length >> 1) - 1) ) System.out.println();
                    }

                    // The post-increment fails on the tenth occurrence, so an accepted half holds
                    // each digit at most nine times.
                    if ( (counters[challenge[i]]++) >= 9 )
                    {
                        if (LOGGER_DEBUG) log.debug(" => " + challenge[i] + " Too many Times.");
                        genok = false;
                        break;
                    }
                    // genok becomes true only after the last index of the first half is written
                    // without failing; an empty half never sets it.
                    if ( i == ((challenge.length >> 1) - 1) )
                    {
                        genok = true;
                        break;
                    }
                }
            }

            // One box per 32 challenge bytes; genPatternResource sizes the array as 32*n, so
            // numbox equals n.
            int numbox = challenge.length >> 5; // /32

            // 真っ直ぐのマトリクスの場合
            if ( !genok )
            {   // マトリクスを選択する。
                // Fixed fallback rows of 16 digits each; joining numbox rows fills exactly the
                // first half. There are four rows, so this covers numbox up to 4.
                String[] box = new String[] {
                    "0123456789012345",
                    "6789012345678901",
                    "2345678901234567",
                    "8901234567890123"
                };
                String tbox = "";
                for (int i = 0; i < numbox; i++)
                {
                    tbox += box[i];
                }

                for (int i = 0; i < tbox.length(); i++ )
                {
                    challenge[i] = (byte)(tbox.charAt(i) - '0');
                }
            }

            for (int i = 0; i < counters.length; i++ )
            {
                counters[i] = 0;
            }

            for (int i = 0; i < (challenge.length >> 1); i++)
            {
                // The second half holds each first-half digit plus its running occurrence count,
                // mod 10. Example: a first half starting 3,3,7 gives 4,5,8. With at most nine
                // occurrences per digit, the offset 1..9 never reproduces the same digit.
                challenge[(challenge.length >> 1) + i] = (byte)((challenge[i] + (++counters[challenge[i]])) % 10);
            }

            if (LOGGER_DEBUG) log.debug("numbox=" + numbox);
            if (LOGGER_DEBUG) log.debug("challenge.length=" + challenge.length);
        }

        if (LOGGER_INFO) log.info("Exit  " + MID);

    }

    // 真のパスワード文字列
    /**
     * ワンタイムパスワードとそのハッシュ値の取得
     * @param cc チャレンジコード配列
     * @param pswdinfstr パスワード情報文字列
     * @return [0]:パスワード文字列、[1]:ハッシュ値
     */
    public String[] getHashSt( byte[] cc, String pswdinfstr )
    {
        final String MID = "ComServ.getHashSt( byte[], String ): ";
        if (LOGGER_INFO) log.info("Enter " + MID);

        if (LOGGER_DEBUG) log.debug("pswdinfstr len = " + pswdinfstr.length());
        if (LOGGER_DEBUG) log.debug("pswdinfstr     = ********");

        Util util = new Util();
        // Starting offset in cc, computed by Util from the challenge itself.
        int posi = util.getPosition(cc);
        int pswdlen = 0;
        // First pass only sizes the password: each P or F entry adds one character, and other
        // characters are stepped over one at a time.
        for ( int i = 0; i < pswdinfstr.length(); i++ )
        {
            if ( pswdinfstr.charAt(i) == 'P' )
            { // いわゆるワンタイムパスワード方式
                pswdlen++;
                i += 2;
            }
            else if ( pswdinfstr.charAt(i) == 'F' )
            { // いわゆるパスワード文字列直接指定方式
                pswdlen++;
                i++;
            }
        }
        byte[] pswd = new byte[pswdlen];
        for ( int i = 0, j = 0; i < pswdinfstr.length(); i++ )
        {
            if ( pswdinfstr.charAt(i) == 'P' )
            { // いわゆるワンタイムパスワード方式
                i++;
                // The two digits after P form an offset pv from 00 to 99, read as decimal.
                int pv = Character.digit(pswdinfstr.charAt(i), 10) * 10;
                i++;
                pv += Character.digit(pswdinfstr.charAt(i), 10);
                int index = posi + pv;
                // Wraps only once. Example: posi=250 and pv=10 in a 256-byte cc give 260 → 4, so
                // posi+pv must stay below twice cc.length.
                index = ( index < cc.length ) ? index : (index - cc.length);
                pswd[j++] = (byte)( cc[index] + '0' );
            }
            else if ( pswdinfstr.charAt(i) == 'F' )
            { // いわゆるパスワード文字列直接指定方式
                i++;
                // An F entry copies the next character's low byte into the password as is.
                pswd[j++] = (byte)pswdinfstr.charAt(i);
            }
        }
        String pswdstr = new String(pswd);
        // An even last challenge digit uppercases the password. When cc comes from
        // genRandomChallenge, this happens exactly when char_check was false.
        if(cc[cc.length - 1] / 2 * 2 == cc[cc.length - 1])
        {
            pswdstr = pswdstr.toUpperCase();
        }
        // The hash is taken over the final (possibly uppercased) password together with the
        // challenge.
        String hexstring = new String(util.getHash(pswdstr,cc));

        String[] OneTimePassword = new String[2];
        OneTimePassword[0] = pswdstr;
        OneTimePassword[1] = hexstring;

        if (LOGGER_DEBUG) log.debug("pswdstr len =" + pswdstr.length());
        if (LOGGER_DEBUG) log.debug("pswdstr     =********");

        if (LOGGER_DEBUG) log.debug("getHashSt generated => " + hexstring);

        if (LOGGER_INFO) log.info("Exit  " + MID);

        return OneTimePassword;
    }

    /**
     * チャレンジコードのリソースを作成します。
     * @param roChal ビーン
     * @param charCheck  バイト判断
     * @param logItem ログ
     * @return チャレンジコードのリソース
     */
    public byte[] genResource( RO_getChallenge roChal, boolean charCheck, LogItem logItem )
    {
        // Each call replaces the object's challenge with a fresh 256-byte array, and the returned
        // reference is that same array.
        roChal.challenge = new byte[256]; // reset
        genRandomChallenge(roChal.challenge, charCheck);
        return roChal.challenge;
    }

    /**
     * チャレンジコードのリソースを作成します。
     * @param roConf ビーン
     * @param charCheck  バイト判断
     * @param logItem ログ
     * @return チャレンジコードのリソース
     */
    public byte[] genResource( RO_confirm roConf, boolean charCheck, LogItem logItem )
    {
        roConf.challenge = new byte[256]; // reset
        genRandomChallenge(roConf.challenge, charCheck);
        return roConf.challenge;
    }

    /**
     * チャレンジコードのリソースの作成及び調査を行います。
     * 振込暗証マトリクスリソース
     * @param roPatChall ビーン
     * @param charCheck  バイト判断
     * @param logItem ログ
     * @param newconftype 振込暗証マトリクス
     * @return チャレンジコードのリソース
     */
    public String genPatternResource( RO_getPatternChallenge roPatChall, boolean charCheck, LogItem logItem, int newconftype )
    {
        // 2*n*4*4 = 32n bytes, so genPattenChallege derives numbox=n. Example: n=2 gives 64
        // digits, a 32-digit half and two fallback rows.
        roPatChall.challenge = new byte[2*newconftype*4*4]; // reset
        genPattenChallege(roPatChall.challenge);

        String ChalCodeRegstr   = new String("");
        for (int i = 0; i < roPatChall.challenge.length; i++)
        {
            // Each value 0–9 becomes its digit character, so the string length equals the
            // challenge length.
            ChalCodeRegstr += ((char)(roPatChall.challenge[i] + '0'));
        }

        return ChalCodeRegstr;
    }

    /**
     * チャレンジコードのリソースの作成及び調査を行います。
     * 振込暗証マトリクスリソース
     * @param roPutPW ビーン
     * @param charCheck  バイト判断
     * @param logItem ログ
     * @param numbox 振込暗証マトリクス
     * @return チャレンジコードのリソース
     */
    public String genPatternResource( RO_putPassword roPutPW, boolean charCheck, LogItem logItem, int numbox )
    {
        roPutPW.challenge = new byte[2*numbox*4*4]; // reset
        genPattenChallege(roPutPW.challenge);

        String ChalCodeRegstr   = new String("");
        for (int i = 0; i < roPutPW.challenge.length; i++)
        {
            ChalCodeRegstr += ((char)(roPutPW.challenge[i] + '0'));
        }

        return ChalCodeRegstr;
    }

    /**
     * チャレンジコードの復号化（このクラスでは変換せずにそのまま返す）
     * @param strCharCheck 入力文字判断
     * @param logItem ログ
     * @param challengestr チャレンジコード
     * @return challengestr チャレンジコード
     */
    public String decodeChallengeCode( String strCharCheck, LogItem logItem, String challengestr )
    {
        return challengestr;
    }

}
