/*
 * Holds one counter record: a user limit stored encrypted, its group, its date range and an
 * encrypted tamper detection code. Construction decrypts the limit with CipherData and parses it
 * to an int, and keeps the other values as given. checkTamper rebuilds a detection code through
 * DetectorCode from a serial code, today's date and the held values, then compares it with the
 * stored code. compareMaximum2Validness counts valid users in the database through
 * getValidnessUserCount and reports whether that count is above the decrypted limit.
 * setMaximumRegister replaces the limit and re-encrypts it.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * 暗号化された最大ユーザー登録数の復号及び改ざん検知コードとの照合を行うクラスです。
 */
public class MaximumRegister {

    Logger      logger      = Logger.getLogger(MaximumRegister.class.getName());

    /**
     * Gives a 10-character hyphenated year-month-day string; checkTamper feeds it into the
     * generated detection code.
     */
    SimpleDateFormat    df  = new SimpleDateFormat("yyyy-MM-dd");

    private int iMaximumRegister = 0;                   // 復号された最大ユーザー登録数
    /**
     * Kept in step with iMaximumRegister by init and setMaximumRegister.
     */
    private String strMaximumRegister = null;           // 暗号化された最大ユーザー登録数
    private int iGroupID = 0;                           // 登録先のグループID
    private String strRangeFrom = null;                 // 対象データ保存期間の FROM
    private String strRangeTo = null;                   // 対象データ保存期間の TO
    private String strEncDetectorCode = null;           // 暗号化された改ざん検知コード
    /**
     * クラスコンストラクタ
     * @param maximumRegister 暗号化された最大ユーザー登録数
     * @param iGroupID 登録先のグループID
     * @param rangeFrom 対象データ保存期間（開始日）
     * @param rangeTo 対象データ保存期間（終了日）
     * @param detectorCode 改ざん検知コード
     * @throws CommonException
     */
    protected MaximumRegister(String maximumRegister, int iGroupID, String rangeFrom, String rangeTo, String detectorCode) throws CommonException {
        init(maximumRegister, iGroupID, rangeFrom, rangeTo, detectorCode);
    }

    /**
     * 初期化処理（暗号化された最大ユーザー登録数の復号）
     * @param maximumRegister 暗号化された最大ユーザー登録数
     * @param iGroupID 登録先のグループID
     * @param rangeFrom 対象データ保存期間（開始日）
     * @param rangeTo 対象データ保存期間（終了日）
     * @param detectorCode 改ざん検知コード
     * @throws CommonException
     */
    private void init(String maximumRegister, int iGroupID, String rangeFrom, String rangeTo, String detectorCode) throws CommonException {
        // The cipher text is stored before parsing, but a parse failure aborts construction
        // anyway.
        strMaximumRegister = maximumRegister;

        // 最大ユーザー登録数（復号、int変換）
        try {
            // A decrypted value that is not an int, or is outside int range, becomes SYS019; only
            // NumberFormatException is caught, so anything decrypt throws passes up unchanged.
            iMaximumRegister = Integer.parseInt(CipherData.decrypt( maximumRegister ));
        }
        catch (NumberFormatException nfex) {
            logger.error("Failed to initializing MaximumRegister! : [ @parseInt -> " + maximumRegister + " ]");
            throw new CommonException("SYS019");
        }
        this.iGroupID = iGroupID;
        this.strRangeFrom = rangeFrom;
        this.strRangeTo = rangeTo;
        this.strEncDetectorCode = detectorCode;
    }

    /**
     * dateのフォーマットが"yyyy/MM/dd"か否かをチェックします。
     * @param date ユーザから入力されたストリング値（日付）
     * @return チェック結果 true:OK、false:NG
     */
    protected boolean checkDate(String date) {
        // Checks only the length and the slash positions, not the digits: "abcd/ef/gh" passes,
        // while null or a hyphenated value such as df's output fails.
        String strDate = date;

        try {
            //　文字列長のチェック(10文字であること)
            if( strDate.length() != 10 ) {
                return false;
            }
            //　第５文字と第８文字が'/'か否かをチェック
            if (!strDate.substring(4, 5).equals("/") || !strDate.substring(7, 8).equals("/")) {
                return false;
            }
        }
        catch (Exception ex) {
            // Catches the NullPointerException from a null date, which makes it return false
            // rather than throw.
            return false;
        }

        return true;
    }

    /**
     * メンバ変数「登録先のグループID」を返します。<BR>
     * @return 登録先のグループID
     */
    protected int getGroupID() {
        return iGroupID;
    }
    
    /**
     * メンバ変数「最大ユーザー登録数」（復号済み）を返します。
     * @return 最大ユーザー登録数（復号済み）
     */
    protected int getMaximumRegister() {
        return iMaximumRegister;
    }

    /**
     * メンバ変数「最大ユーザー登録数」を設定し、暗号化した値も保持します。
     * @param number 最大ユーザー登録数
     * @throws CommonException
     */
    protected void setMaximumRegister(int number) throws CommonException {
        // The int is assigned before encryption, so if encrypt fails the int holds the new number
        // while strMaximumRegister keeps the previous cipher text.
        iMaximumRegister = number;
        try {
            strMaximumRegister = CipherData.encrypt( String.valueOf(iMaximumRegister) );
        }
        catch (CommonException comex) {
            logger.error("Failed to setting MaximumRegister! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            throw comex;
        }
    }

    /**
     * メンバ変数「対象データ保存期間（from）」を返します。
     * @return 対象データ保存期間（from）
     */
    protected String getRangeFrom() {
        return strRangeFrom;
    }

    /**
     * メンバ変数「対象データ保存期間（to）」を返します。
     * @return 対象データ保存期間（to）
     */
    protected String getRangeTo() {
        return strRangeTo;
    }

    /**
     * メンバ変数「暗号化された改ざん検知コード」を返します。
     * @return 暗号化された改ざん検知コード
     */
    protected String getDetectorCode() {
        return strEncDetectorCode;
    }

    /**
     * 復号された最大ユーザー登録数とNANAKOシリアルコードより改ざん検知値を算出し、
     * メンバ変数の暗号化された改ざん検知コードと比較します。
     * @param serialcode NANAKOシリアルコード
     * @return 照合結果 true:改ざんされていない、false:改ざんされている。
     * @throws CommonException
     */
    protected boolean checkTamper(String serialcode) throws CommonException {
        // Starts true and turns false only when the freshly encrypted code differs from the stored
        // one. The generated code takes today's date from df, the decrypted limit, the group ID
        // and both range strings, so a change to any of them changes the result. A null stored
        // code makes equals throw NullPointerException.
        boolean result = true;

        // システム日付
        String strPretime = df.format(Calendar.getInstance().getTime());

        // 改ざん検知値の生成＆暗号化
        DetectorCode dc = new DetectorCode(serialcode, strPretime, iMaximumRegister, iGroupID, strRangeFrom, strRangeTo);

        //　保持している改ざん検知コードと生成した改ざん検知コードを比較
        if (!strEncDetectorCode.equals( dc.getEncDetectorCode() ) ){
            result = false;
        }

        return result;
    }

    /**
     * 有効なユーザーレコード数を取得します。
     * グループIDが0以外の場合は、そのグループのユーザーに限定します。
     * @param connNanakoDB データベースへのコネクション
     * @return 有効なユーザーレコード数
     * @throws CommonException
     */
    protected int getValidnessUserCount(Connection connNanakoDB) throws CommonException {
        int count = 0;
        PreparedStatement stmtP = null;
        try {
            //　有効ユーザ数の取得
            //　条件 : 削除・無効ユーザーを除く + admin を除く + audit を除く
            StringBuffer sbQuery = new StringBuffer();      // クエリ文
            // Counts users that have a matching lock_info row (same user and group), where neither
            // row is deleted, the lock is not invalid, and the user is neither admin nor audit;
            // flags that are NULL also exclude a row.
            sbQuery.append("select count(U.user_id) as CNT");
            sbQuery.append(" from usermaster U,lock_info L");
            sbQuery.append(" where (U.user_id=L.user_id and U.group_id=L.group_id) and (U.delete_flag!='1' and L.delete_flag!='1') and (L.invalid_flag!='1')");
            sbQuery.append(" and U.admin!='1' and U.audit!='1'");
            // Group 0 means every group: only a non-zero ID adds the placeholder. For example, ID
            // 5 adds "and U.group_id=?" bound to 5.
            if( iGroupID != 0 ){
                sbQuery.append(" and U.group_id=?");
            }
            stmtP = connNanakoDB.prepareStatement(sbQuery.toString(),
                    java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // Must test the same condition as the append above, or parameter index 1 would not
            // exist or would go unbound.
            if( iGroupID != 0 ){
                stmtP.setInt(1, iGroupID);
            }
            logger.debug("stmtP.Query > " + stmtP.toString());
            ResultSet rs = stmtP.executeQuery();
            // count always returns exactly one row, so first() lands on it even when no user
            // matches, giving 0.
            rs.first();
            count = rs.getInt("CNT");
            logger.debug("有効なユーザ数 : " + count);
            stmtP.close();
        }
        catch(SQLException sqlex) {
            logger.error("Failed to extracting ValidnessUserCount! : " + sqlex.getMessage());
            // Any SQL failure in the count surfaces as RDB022.
            throw new CommonException("RDB022");
        }
        
        return count;
    }

    /**
     * 復号された最大ユーザー登録数 と 現有効ユーザーレコード数を比較します。
     * @param connNanakoDB データベースへのコネクション
     * @return 比較結果 0:最大ユーザー登録数以下、1:最大ユーザー登録数を超過
     * @throws CommonException
     */
    protected int compareMaximum2Validness(Connection connNanakoDB) throws CommonException {
        logger.debug("ユーザ最大登録数 : " + iMaximumRegister);

        // The test is strict: with a limit of 10, exactly 10 valid users gives 0 and 11 gives 1.
        if( getValidnessUserCount(connNanakoDB) > iMaximumRegister ){
            return 1;
        }
        else{
            return 0;
        }
    }

}
