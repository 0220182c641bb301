/*
 * Holds the three monthly_info dates as strings: the current data range and the start of the next
 * one. One constructor loads them from the first row of the monthly_info table. The other takes
 * them directly. The setters change only the in-memory values until updateMonthlyInfo writes all
 * three back as SQL dates. Those strings must be in the yyyy-mm-dd form that Date.valueOf accepts.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * 月初処理情報 [monthly_info] テーブルに関する機能を定義したクラスです。<BR>
 */
public class MonthlyInfo {

    static Logger   logger      = Logger.getLogger(MonthlyInfo.class.getName());

    /**
     * Holds the text exactly as the driver returns it from getString or as the caller passes it;
     * no format check is made until the update.
     */
    private String rangeFrom    = null;
    private String rangeTo      = null;
    private String nextFrom     = null;

    /**
     * コンストラクタ
     * @param connNanakoDB
     *      ナナコデータベースのコネクション
     * @throws CommonException
     */
    protected MonthlyInfo(Connection connNanakoDB) throws CommonException {

        try {
            // There is no WHERE or ORDER BY, so with several rows whichever row comes first is
            // used.
            String strQuery = "select RANGE_FROM,RANGE_TO,NEXT_FROM from monthly_info";
            PreparedStatement stmtP = connNanakoDB.prepareStatement(strQuery,
                    java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = stmtP.executeQuery();
            logger.debug("stmtP.Query > " + stmtP.toString());
            // The CommonException thrown here is not a SQLException, so it passes straight out of
            // the catch below; an empty table therefore fails with RDB022 after a fatal log entry.
            if( !rs.first() ){
                logger.fatal("Failed to extracting monthly_info! : no records");
                throw new CommonException("RDB022");
            }

            setRangeFrom(rs.getString("RANGE_FROM"));
            setRangeTo(rs.getString("RANGE_TO"));
            setNextFrom(rs.getString("NEXT_FROM"));

            // Reached only when the read succeeds.
            stmtP.close();
        }
        catch(SQLException sqlex) {
            logger.error("Failed to extracting monthly_info! : " + sqlex.getMessage());
            throw new CommonException("RDB022");
        }    
    }

    /**
     * コンストラクタ
     * @param rangeFrom
     *          [monthly_info]テーブルの「RANGE_FROM」（データ保存期間FROM）フィールドの値
     * @param rangeTo
     *          [monthly_info]テーブルの「RANGE_TO」（データ保存期間TO）フィールドの値
     * @param nextFrom
     *          [monthly_info]テーブルの「NEXT_FROM」（次回処理対象FROM）フィールドの値
     */
    protected MonthlyInfo(String rangeFrom, String rangeTo, String nextFrom){
        // No validation: a malformed value is only detected when updateMonthlyInfo calls
        // Date.valueOf.
        setRangeFrom(rangeFrom);
        setRangeTo(rangeTo);
        setNextFrom(nextFrom);
    }

    /**
     * 月初処理情報 [monthly_info] テーブルのレコードを更新する処理です。<BR>
     * @param connNanakoDB
     *      ナナコデータベースのコネクション
     * @throws CommonException
     */
    protected void updateMonthlyInfo(Connection connNanakoDB) throws CommonException {
        try {
            // With no WHERE clause, every row in monthly_info receives the same three values.
            String strUpdateQuery = "update monthly_info set RANGE_FROM=?,RANGE_TO=?,NEXT_FROM=?";
            PreparedStatement stmtP = connNanakoDB.prepareStatement(strUpdateQuery.toString());
            // A null or slash-separated string makes Date.valueOf throw IllegalArgumentException,
            // which the SQLException catch does not handle.
            stmtP.setDate(1, Date.valueOf(getRangeFrom()) );
            stmtP.setDate(2, Date.valueOf(getRangeTo()) );
            stmtP.setDate(3, Date.valueOf(getNextFrom()) );
            // The count is only logged: updating zero rows, for example on an empty table, still
            // counts as success.
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug("stmtP.Query > " + stmtP.toString());
            logger.debug("NumOfUpdated > " + NumOfUpdated);
            stmtP.close();
        }
        catch(SQLException sqlex) {
            logger.error("Failed to initializing monthly_info! : " + sqlex.getMessage());
            // Write failures use RDB025, separate from RDB022 for read failures.
            throw new CommonException("RDB025");
        }
    }

    /**
     * メンバ変数「対象データ保存期間(from)」を設定します。
     * @param rangeFrom
     *          対象データ保存期間（from）
     */
    protected void setRangeFrom(String rangeFrom){
        this.rangeFrom = rangeFrom;
    }

    /**
     * メンバ変数「対象データ保存期間(to)」を設定します。
     * @param rangeTo
     *          対象データ保存期間（to）
     */
    protected void setRangeTo(String rangeTo){
        this.rangeTo = rangeTo;
    }

    /**
     * メンバ変数「次回処理対象(from)」を設定します。
     * @param nextFrom
     *          次回処理対象（from）
     */
    protected void setNextFrom(String nextFrom){
        this.nextFrom = nextFrom;
    }

    /**
     * メンバ変数「対象データ保存期間(from)」を返します。
     * @return 対象データ保存期間（from）
     */
    protected String getRangeFrom(){
        return rangeFrom;
    }

    /**
     * メンバ変数「対象データ保存期間(to)」を返します。
     * @return 対象データ保存期間（to）
     */
    protected String getRangeTo(){
        return rangeTo;
    }

    /**
     * メンバ変数「次回処理対象(from)」を返します。
     * @return 次回処理対象（from）
     */
    protected String getNextFrom(){
        return nextFrom;
    }

}
