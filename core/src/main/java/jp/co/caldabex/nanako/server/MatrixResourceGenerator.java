package jp.co.caldabex.nanako.server;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;

/**
 * Builds the matrix images shown for challenges. The pattern variants return an encrypted string
 * describing the image content rather than image bytes.
 */
public interface MatrixResourceGenerator {
    /**
     * マトリクス画像を作成し、そのバイナリデータを返す
     * @param getC RO_getChallenge
     * @param charCheck 文字区分チェックの有効無効
     * @param logItem LogItem
     * @return byte[] 画像データ
     */
    byte[] genResource(RO_getChallenge getC, boolean charCheck, LogItem logItem);

    /**
     * マトリクス画像を作成し、そのバイナリデータを返す
     * @param confirm RO_confirm
     * @param charCheck 文字区分チェックの有効無効
     * @param logItem LogItem
     * @return byte[] 画像データ
     */
    byte[] genResource(RO_confirm confirm, boolean charCheck, LogItem logItem);

    /**
     * マトリクス画像を作成し、画像の内容を暗号化した文字列を返す
     * @param getC RO_getPatternChallenge
     * @param charCheck パスワードの文字区分チェックの有効無効
     * @param logItem LogItem
     * @param ResNo int
     * @return String 暗号化した文字列
     */
    String genPatternResource(RO_getPatternChallenge getC, boolean charCheck, LogItem logItem, int ResNo);
    /**
     * Same as the RO_getPatternChallenge variant, used when changing a password. PasswordServer
     * passes the matrix count as ResNo.
     */
    public String genPatternResource(RO_putPassword password, boolean charCheck, LogItem logItem, int ResNo);
    /**
     * Turns a challenge code back into its plain form for the given source domain.
     */
    public String decodeChallengeCode(String inChlCode, LogItem logItem, String fdomain);
}
