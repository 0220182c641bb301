/*
 * Opens a scrollable, read-only cursor over the max_register table when constructed and exposes it
 * row by row. Both constructors run init, which builds the select, optionally filters out rows
 * whose temp_delete_flag is '1', executes it and leaves the cursor on the first row. Callers then
 * move with beforeFirst, first or next and read the current row through the column getters. The
 * statement stays open until finalize closes it. The package-visible rs and stmtP fields let
 * MaxRegisterHistory swap in its own query while reusing the same navigation and getters.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * カウンタ [max_register] テーブルに関する機能を定義したクラスです。
 */
public class MaxRegister {

    /**
     * Static and package-visible, so the subclass's init logs through this same logger.
     */
    static Logger   logger      = Logger.getLogger(MaxRegister.class.getName());

    /**
     * max_register の有効レコード種別：すべてのレコード
     */
    protected static final int TYPE_ALL = 0;
    /**
     * max_register の有効レコード種別：「未」仮削除レコード
     */
    protected static final int TYPE_UNDELETE = 1;

    /**
     * Shared cursor state: every navigation method and getter works on whatever row rs currently
     * points at.
     */
    ResultSet   rs          = null;
    PreparedStatement   stmtP;

    /**
     * コンストラクタ
     * @param connNanakoDB
     *          ナナコデータベースのコネクション
     * @param iType
     *          max_register の有効レコード種別
     * @exception CommonException
     */
    protected MaxRegister(Connection connNanakoDB, int iType) throws CommonException{
        init(connNanakoDB, iType);
    }

    /**
     * コンストラクタ
     * @param connNanakoDB
     *          ナナコデータベースのコネクション
     * @exception CommonException
     */
    protected MaxRegister(Connection connNanakoDB) throws CommonException{
        init(connNanakoDB, TYPE_ALL);
    }

    /**
     * 初期化処理（[max_register]テーブルからレコード群を抽出）
     * @param connNanakoDB
     * @param iType
     * @throws CommonException 
     */
    private void init(Connection connNanakoDB, int iType) throws CommonException {
        try {
            // 抽出SQLの作成
            StringBuffer sbQuery = new StringBuffer();  // 抽出SQL文
            sbQuery.append("select COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE,TEMP_DELETE_FLAG from max_register");
            // Any type other than TYPE_ALL adds the filter, not only TYPE_UNDELETE; rows whose
            // flag is NULL also drop out, because the SQL comparison with NULL is not true.
            if( iType != TYPE_ALL ){
                sbQuery.append(" where temp_delete_flag!='1'");
            }
            // The cursor must be scrollable because first and beforeFirst move it backwards, which
            // a forward-only result set would reject.
            stmtP = connNanakoDB.prepareStatement(sbQuery.toString(),
                    java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            rs = stmtP.executeQuery();
            // Places the cursor on row one so getters work straight after construction; the
            // boolean is ignored, so on an empty table there is no current row and getters throw
            // SQLException. A caller looping with next from here would start at row two unless it
            // calls beforeFirst first.
            rs.first();
            logger.debug("stmtP.Query > " + stmtP.toString());
        }
        catch(SQLException sqlex) {
            logger.error("Failed to extracting max_register! : " + sqlex.getMessage());
            // The SQL error text only reaches the log; callers just see error code RDB022.
            throw new CommonException("RDB022");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        logger.debug("stmtP.close()");
        // Closing the statement also closes rs; when this runs depends on garbage collection.
        stmtP.close();
    }

    /**
     * Call before a next() loop to include the first row, since the constructor already moved onto
     * it.
     */
    protected void beforeFirst() throws SQLException { rs.beforeFirst(); }
    protected boolean first() throws SQLException { return rs.first(); }
    protected boolean next() throws SQLException { return rs.next(); }
    protected int getGroupID() throws SQLException { return rs.getInt("GROUP_ID"); }
    protected String getCounter() throws SQLException { return rs.getString("COUNTER"); }
    protected String getRangeFrom() throws SQLException { return rs.getString("RANGE_FROM"); }
    protected String getRangeTo() throws SQLException { return rs.getString("RANGE_TO"); }
    protected String getDetectorCode() throws SQLException { return rs.getString("DETECTOR_CODE"); }
    protected String getTempDeleteFlag() throws SQLException { return rs.getString("TEMP_DELETE_FLAG"); }
}
