/*
 * Reads history counter rows through the cursor and getters inherited from MaxRegister. The
 * one-argument constructor behaves exactly like the parent, over all max_register rows. The
 * two-argument constructor first runs that parent query, then its own init replaces stmtP and rs
 * with a query on max_register_history limited to GROUP_ID 0 and the given RANGE_FROM. From then
 * on the inherited getters read the history rows.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;

/**
 * カウンタ [max_register_history] テーブルに関する機能を定義したクラスです。
 */
public class MaxRegisterHistory extends MaxRegister {

    /**
     * コンストラクタ
     * @param connNanakoDB
     *            ナナコデータベースのコネクション
     * @exception CommonException
     */    
    protected MaxRegisterHistory(Connection connNanakoDB) throws CommonException {
        super(connNanakoDB);
    }

    /**
     * コンストラクタ
     * @param connNanakoDB
     *            ナナコデータベースのコネクション
     * @param range_from
     *            抽出対象の RANGE_FROM
     * @throws CommonException
     */
    protected MaxRegisterHistory(Connection connNanakoDB, String range_from) throws CommonException {
        // super must run first; the parent's private init is a different method, so this call
        // reaches the String overload below, which overwrites stmtP and rs.
        super(connNanakoDB);
        init(connNanakoDB, range_from);
    }

    /**
     * 初期化処理（ [max_register_history] テーブルからレコード群を抽出 ）
     */
    private void init(Connection connNanakoDB, String range_from) throws CommonException {
        try {
            // 抽出SQLの作成
            StringBuffer sbQuery = new StringBuffer();  // 抽出SQL文
            // TEMP_DELETE_FLAG is not selected, so calling the inherited getTempDeleteFlag on this
            // cursor throws SQLException.
            sbQuery.append("select COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE from max_register_history");
            sbQuery.append(" where GROUP_ID=0");
            sbQuery.append(" and RANGE_FROM=?");
            stmtP = connNanakoDB.prepareStatement(sbQuery.toString(),
                    java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // range_from is bound as a string, so it is compared in whatever text form the caller
            // passes.
            stmtP.setString(1, range_from);
            rs = stmtP.executeQuery();
            // As in the parent, the cursor is left on the first match and an empty result is not
            // reported.
            rs.first();
            logger.debug("stmtP.Query > " + stmtP.toString());
        } catch (SQLException sqlex) {
            logger.error("Failed to extracting max_register! : " + sqlex.getMessage());
            throw new CommonException("RDB022");
        }
    }


}
