/*
 * Packs one user's Windows account records into an XML string and encrypts it with AES in CTR mode
 * for each offline matrix, storing the hex result on that matrix. The key and IV both come from a
 * SHA-256 digest of a seed: the login id, the matrix password and the pattern number, joined by
 * "@". So the same three values always give the same key and IV. Batches whose accounts differ in
 * login id or group id are skipped without error, and encryption failures yield an empty
 * ciphertext instead of an exception.
 */
package jp.co.caldabex.nanako.server.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;

import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.util.Utils;

public class EncryptionWinAccount
{

    /**
     * Joins the seed parts; for login "abc", matrix password "pw" and pattern 3, the seed is
     * "abc@pw@3".
     */
    final private static String KEY_SEED_JOIN_SEPARATOR = "@";
    final private static String XML_START_TAG_WINDOWS_ACCOUNT = "<windowsaccount>";
    final private static String XML_START_TAG_ID = "<id>";
    final private static String XML_END_TAG_ID = "</id>";
    final private static String XML_START_TAG_PASSWORD = "<password>";
    final private static String XML_END_TAG_PASSWORD = "</password>";
    final private static String XML_START_TAG_DOMAIN = "<domain>";
    final private static String XML_END_TAG_DOMAIN = "</domain>";
    final private static String XML_END_TAG_WINDOWS_ACCOUNT = "</windowsaccount>";
    /**
     * Entity replacements used by replaceXMLSpecialChar; they apply to element text only, never to
     * the fixed tags.
     */
    final private static String XML_SPECIAL_AMPERSAND = "&amp;";
    final private static String XML_SPECIAL_LEFT_ANGLE_BRACKET = "&lt;";
    final private static String XML_SPECIAL_RIGHT_ANGLE_BRACKET = "&gt;";
    final private static String XML_SPECIAL_STRAIGHT_QUOTATION_MARK = "&quot;";
    final private static String XML_SPECIAL_APOSTROPHE = "&apos;";

    /**
     * 制限端末用Winアカウント情報暗号化
     *
     * @param mdlWinAccounts
     * @param mdlofflineMatrixs
     * @param loginIDwithRealm
     */
    public static void Encryption(WinAccount[] mdlWinAccounts, MdlOfflineMatrix[] mdlofflineMatrixs,
            String loginIDwithRealm)
    {

        if (mdlofflineMatrixs.length == 0)
        {
            return;
        }

        // Every matrix is encrypted from the same account array, yet each gets its own ciphertext
        // because its password and pattern number enter the key seed.
        for (int i = 0; i < mdlofflineMatrixs.length; i++)
        {
            MdlOfflineMatrix mdlofflineMatrix = mdlofflineMatrixs[i];
            Encryption(mdlWinAccounts, mdlofflineMatrix, loginIDwithRealm);
        }
    }

    /**
     * 制限端末用Winアカウント情報暗号化
     *
     * @param mdlWinAccount
     * @param mdlofflineMatrix
     * @param loginIDwhthRealm
     */
    public static void Encryption(WinAccount[] mdlWinAccount, MdlOfflineMatrix mdlofflineMatrix, String loginIDwhthRealm)
    {

        //同一ユーザか？
        String loginID = getLoginIDArray(mdlWinAccount);
        // An empty array or mixed login ids skips this matrix silently, leaving whatever encrypted
        // data it already had.
        if (loginID == null)
        {
            return;
        }

        //同グループ？
        int groupID = getGroupIDArray(mdlWinAccount);
        if (groupID == -1)
        {
            return;
        }

        // The key seed uses the caller-supplied login-with-realm string, not the loginID checked
        // above.
        String winAccountXml = toXmlWinAccount(mdlWinAccount);
        EncryptionMain(winAccountXml, loginIDwhthRealm, mdlofflineMatrix);
    }

    public static void Encryption(WinAccount mdlWinAccount, MdlOfflineMatrix mdlofflineMatrix)
    {

        WinAccount[] accountArray = new WinAccount[]
                {
                        mdlWinAccount
                                };
        // Builds the login-with-realm string by appending what Utils.getRealm returns for the
        // group id written as a decimal string, for example "12" for group 12.
        Encryption(
                accountArray,
                mdlofflineMatrix,
                mdlWinAccount.getLoginID() + Utils.getRealm(Integer.toString(mdlWinAccount.getGroupID())));
    }

    /**
     * ログインIDの配列中要素がすべて同一か判定する
     *
     * @param mdlWinAccount
     * @return すべて同じ場合はそのログインID、空または１つ以上異なる場合は null
     */
    private static String getLoginIDArray(WinAccount[] mdlWinAccount)
    {

        if (0 == mdlWinAccount.length)
        {
            return null;
        }

        // With a single account, a null login id is returned as is and the caller treats it as a
        // mismatch. With two or more accounts, a null first id makes the equals call throw
        // NullPointerException.
        String loginID = mdlWinAccount[0].getLoginID();

        for (int i = 1; i < mdlWinAccount.length; i++)
        {
            if (!loginID.equals(mdlWinAccount[i].getLoginID()))
            {
                return null;
            }
        }
        return loginID;
    }

    /**
     * グループIDの配列中要素がすべて同一か判定する
     *
     * @param mdlWinAccount
     * @return すべて同じ場合はそのグループID、空または１つ以上異なる場合は -1
     */
    private static int getGroupIDArray(WinAccount[] mdlWinAccount)
    {

        if (0 == mdlWinAccount.length)
        {
            return -1;
        }

        // The value -1 is reserved as the mismatch marker checked by the caller.
        int groupID = mdlWinAccount[0].getGroupID();

        for (int i = 1; i < mdlWinAccount.length; i++)
        {
            if (groupID != mdlWinAccount[i].getGroupID())
            {
                return -1;
            }
        }
        return groupID;
    }

    /**
     * Windowsアカウント情報XMLを暗号化し、マトリクスに設定する
     *
     * @param winAccountXml
     * @param loginID
     * @param mdlofflineMatrix
     */
    private static void EncryptionMain(
            String winAccountXml,
            String loginID,
            MdlOfflineMatrix mdlofflineMatrix)
    {

        // キーを生成
        String keySeedString = getKeySeedString(loginID, mdlofflineMatrix);

        // 暗号鍵を生成
        byte[] cryptoKey = genCryptoKey(keySeedString);

        // CTR modeのIVを生成
        byte[] cryptoIV = genCryptoIV(keySeedString);

        byte[] cryptoData = encryptoData(winAccountXml, cryptoKey, cryptoIV);
        // Ciphertext is stored as hex text; after an encryption failure, an empty array is what
        // gets hex-encoded and stored.
        String encryptoDataHex = CryptoUtil.arrayToHexString(cryptoData);

        mdlofflineMatrix.setEncriptData(encryptoDataHex);
    }

    /**
     * データを暗号化する
     *
     * @param plainData  暗号化対象データ
     * @param cryptoKey  AES暗号鍵
     * @param cryptoIV   IV
     * @return 暗号化したデータ
     */
    private static byte[] encryptoData(String plainData, byte[] cryptoKey, byte[] cryptoIV)
    {

        try
        {
            Cipher c = CryptoUtil.getEnAesCtrCipher(cryptoKey, cryptoIV);
            // Plaintext bytes use the Windows-31J charset, so the decrypting side must decode with
            // that same charset.
            ByteArrayInputStream bis = new ByteArrayInputStream(plainData.getBytes("Windows-31j"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CryptoUtil.streamCrypto(bis, bos, c);
            bis.close();
            bos.close();
            return bos.toByteArray();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions; callers get an empty array instead of
        // an error.
        return new byte[0];
    }

    /**
     * キーを取得する
     *
     * @param loginID
     * @param matrix
     * @return
     */
    private static String getKeySeedString(String loginID, MdlOfflineMatrix matrix)
    {

        return loginID + KEY_SEED_JOIN_SEPARATOR + matrix.getPassword() + KEY_SEED_JOIN_SEPARATOR + matrix.getPatternNo();
    }



    /**
     * 保有するWindowsアカウント情報を一覧でXML形式で出力する
     *
     * @param accounts
     * @return
     */
    private static String toXmlWinAccount(WinAccount[] accounts)
    {

        StringBuilder retBuffer = new StringBuilder();
        // Records are concatenated in array order with no enclosing root element.
        for(int i=0; i<accounts.length; i++)
        {
            retBuffer.append(toXmlWinAccount(accounts[i]));
        }

        return retBuffer.toString();
    }


    /**
     * PCアカウント情報をXML形式で出力する
     * 
     * @param account
     * @return
     */
    private static String toXmlWinAccount(WinAccount account)
    {

        StringBuilder retBuffer = new StringBuilder();

        retBuffer.append(XML_START_TAG_WINDOWS_ACCOUNT);

        // ユーザーID
        retBuffer.append(XML_START_TAG_ID);
        String domainUser = account.getDomainUser();
        // Null fields become empty elements instead of being left out, so every record has all
        // three child elements.
        retBuffer.append(domainUser == null ? "" : replaceXMLSpecialChar(domainUser));
        retBuffer.append(XML_END_TAG_ID);

        // パスワード
        retBuffer.append(XML_START_TAG_PASSWORD);
        String domainPW = account.getDomainPW();
        retBuffer.append(domainPW == null ? "" : replaceXMLSpecialChar(domainPW));
        retBuffer.append(XML_END_TAG_PASSWORD);

        // ドメイン名
        retBuffer.append(XML_START_TAG_DOMAIN);
        String domainName = account.getDomainName();
        retBuffer.append(domainName == null ? "" : replaceXMLSpecialChar(domainName));
        retBuffer.append(XML_END_TAG_DOMAIN);

        retBuffer.append(XML_END_TAG_WINDOWS_ACCOUNT);

        return retBuffer.toString();
    }

    /**
     * XMLエスケープが必要な文字の置換を行う
     * 
     * 置換する文字
     * &　（アンパサンド）
     * <　左山括弧
     * >　右山括弧
     * "　ダブルクォート
     * '　アポストロフィ
     * 
     * @param value
     * @return
     */
    private static String replaceXMLSpecialChar(String value)
    {
        // The ampersand is replaced first so that the & in the entities added later is not escaped
        // again; for example, a<b&c becomes a&lt;b&amp;c. None of the five characters is special
        // in a regular expression, so replaceAll matches each one literally.
        return value.replaceAll("&",XML_SPECIAL_AMPERSAND)
        .replaceAll("<",XML_SPECIAL_LEFT_ANGLE_BRACKET)
        .replaceAll(">",XML_SPECIAL_RIGHT_ANGLE_BRACKET)
        .replaceAll("\"",XML_SPECIAL_STRAIGHT_QUOTATION_MARK)
        .replaceAll("'",XML_SPECIAL_APOSTROPHE);
    }



    /**
     * IVを生成する
     *
     * IVはシードのSHA-256の後半16byte
     *
     * @param password  シード文字列
     * @return          IV
     */
    private static byte[] genCryptoIV(String password)
    {
        byte[] hashData = CryptoUtil.hashSHA256(password);
        // The IV comes from the same digest as the key, so the seed alone fixes both of them.
        return CryptoUtil.subArray(hashData, 16, 16);
    }

    /**
     * 暗号鍵を生成する
     *
     * 暗号鍵はシードのSHA-256の先頭16byte
     *
     * @param password  シード文字列
     * @return          暗号鍵
     */
    private static byte[] genCryptoKey(String password)
    {
        byte[] hashData = CryptoUtil.hashSHA256(password);
        // Taking 16 bytes gives a 128-bit AES key.
        return CryptoUtil.subArray(hashData, 0, 16);
    }
}
