/*
 * Holds the output range start, range end and next-month start dates kept in the monthly_info
 * table. One constructor loads them from the first row of the table, and the other takes them as
 * arguments. updateMonthlyInfo writes whatever the instance currently holds back to the table, so
 * values changed through the setters are persisted only by that call.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * 月別利用監査ファイル出力設定
 * <p>MonthlyInfo.java</p>
*/
public class MonthlyInfo {

  /** ロガー */
  static Logger logger =Logger.getLogger(MonthlyInfo.class.getName());

  /** 出力日開始 */
  private String rangeFrom = null ;
  /** 出力日終了 */
  private String rangeTo = null ;
  /** 次月開始日 */
  private String nextFrom = null ;

  /**
   * Only the first row returned is read. An empty table raises the same RDB022 code as an SQL
   * failure, so callers cannot tell the two apart.
   */
  protected MonthlyInfo(Connection connNanakoDB) throws CommonException {
    super();
    try {
      String strQuery ="select RANGE_FROM,RANGE_TO,NEXT_FROM from monthly_info";
      PreparedStatement stmtP = connNanakoDB.prepareStatement(strQuery);
      ResultSet rs = stmtP.executeQuery();
      logger.debug("stmtP.Query > " + stmtP.toString() );
      if( !rs.first() ) {
        logger.fatal("Failed to extracting monthly_info! : no records" );
        throw new CommonException("RDB022");
      }
      setRangeFrom(rs.getString("RANGE_FROM"));
      setRangeTo(rs.getString("RANGE_TO"));
      setNextFrom(rs.getString("NEXT_FROM"));

      stmtP.close();

    } catch( SQLException sqlex ) {
      logger.error("Failed to extracting monthly_info! : " + sqlex.getMessage() );
      throw new CommonException("RDB022");
    }
  }
  /**
  * 指定値を保持したmonthly_info情報を生成する<br>
  * @param    rangeFrom ：出力日開始
  * @param    rangeTo ：出力日終了
  * @param  nextFrom：　次月開始日
  **/
  protected MonthlyInfo( String rangeFrom, String rangeTo ,String nextFrom ) {
    setRangeFrom(rangeFrom);
    setRangeTo(rangeTo);
    setNextFrom(nextFrom);
  }


  protected void updateMonthlyInfo(Connection connNanakoDB) throws CommonException {
      try{
      // With no WHERE clause, every row in monthly_info receives these three values.
      String strUpdateQuery ="update monthly_info set RANGE_FROM=?,RANGE_TO=?,NEXT_FROM=?";
      PreparedStatement stmtP = connNanakoDB.prepareStatement(strUpdateQuery.toString());

      stmtP.setString(1, getRangeFrom() );
      stmtP.setString(2, getRangeTo() );
      stmtP.setString(3, getNextFrom() );

      // The update count is only logged. An empty table updates zero rows without raising an
      // error.
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("stmtP.Query > " + stmtP.toString() );
      logger.debug("NumOfUpdated > " + NumOfUpdated );

      stmtP.close();

    } catch( SQLException sqlex ) {
      logger.error("Failed to initializing monthly_info! : " + sqlex.getMessage() );
      // Update failures use RDB025, which keeps them apart from the RDB022 used for load failures.
      throw new CommonException("RDB025");
    }
  }


  //sets

  protected void setRangeFrom(String rangeFrom) {
    this.rangeFrom = rangeFrom;
  }

  protected void setRangeTo(String rangeTo) {
    this.rangeTo = rangeTo;
  }

  protected void setNextFrom(String nextFrom) {
    this.nextFrom = nextFrom;
  }

  //gets

  protected String getRangeFrom() {
    return rangeFrom;
  }

  protected String getRangeTo() {
    return rangeTo;
  }

  protected String getNextFrom() {
    return nextFrom;
  }
}
