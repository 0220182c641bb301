/*
 * Runs a SQL query once, in the constructor, and keeps every returned row in memory as a
 * disconnected row set; the rest of the class formats the current row's columns for HTML and
 * JavaScript pages. The connection is either supplied by the caller or borrowed from a named
 * ConnectionManager pool, which gets it back once the rows are copied. Every string getter below
 * goes through the overridden getString, so each value is first passed through
 * UnicodeConversion.btoa. Cursor movement is inherited, so callers position the row before calling
 * the getters.
 */
package jp.co.caldabex.framework.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.UnicodeConversion;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

import com.sun.rowset.CachedRowSetImpl;

public class CachedBean extends CachedRowSetImpl
{
  private static Logger logger = Logger.getLogger(CachedBean.class.getName());

  /**
   * コンストラクター
   * @param conn 接続情報（Connectionオプジェクト)
   * @param SqlStrings 実行するＳＱＬ文
   */
  public CachedBean(Connection conn , String SqlStrings) throws SQLException
  {
    try
    {
      if ( DevelopmentDebugFlag.DEBUG )
      {
        logger.debug("CachedBean=>SQL:"+SqlStrings);
      }
      // The caller owns the connection and must close it; only the statement and result set opened
      // here are closed.
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(SqlStrings);
      populate( rs );
      rs.close();
      stmt.close();
    }
    catch(SQLException ex)
    {
      logger.error( "SQLException,"+ex.getMessage()+","+ex.getSQLState() );
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * コンストラクター
   * @param PoolName DBコネクションプール名称
   * @param SqlStrings 実行するＳＱＬ文
   * @throws CommonException 
   */
  public CachedBean(String PoolName , String SqlStrings) throws CommonException,Exception
  {
    try
    {
      // The class named by the "drivers" application property is loaded before a pooled connection
      // is requested, and any loading failure is rethrown after a message on standard error.
      Class.forName( Utilities.getApplProperty("drivers") );
    }
    catch(ClassNotFoundException ex)
    {
      System.err.println( "Driver class not found. Please check parameter DB.JDBC_DRIVE in Rproperty-file ");
      throw ex;
    }catch (CommonException ex)
    {
      System.err.println("Parameter DB.JDBC_DRIVE not found in property-file");
      throw ex;
    }catch (Exception ex)
    {
      System.err.println("ERR- NO Driver");
      throw ex;
    }
    try
    {
      ConnectionManager connManager = ConnectionManager.getInstance();
      Connection conn = null;
      conn = connManager.getConnection( PoolName );
      try
      {
        if ( DevelopmentDebugFlag.DEBUG )
        {
          logger.debug("CachedBean=>SQL:"+SqlStrings);
        }
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(SqlStrings);
        populate( rs );
        rs.close();
        stmt.close();
      }
      finally
      {
        // Runs whether or not the query succeeds, so the borrowed connection always goes back to
        // the same pool it came from.
        connManager.freeConnection( PoolName,conn );
      }
    }
    catch(SQLException ex)
    {
      logger.error( "SQLException,"+ex.getMessage()+","+ex.getSQLState() );
      ex.printStackTrace();
      throw ex;
    }catch ( CommonException ex)
    {
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * コンストラクター
   * SQL文の?に値を順に渡して実行します（PreparedStatement）。
   * @param PoolName DBコネクションプール名称
   * @param SqlStrings 実行するＳＱＬ文（?を含む）
   * @param params ?に渡す値（先頭から順に1,2,...）
   * @throws CommonException 
   */
  public CachedBean(String PoolName , String SqlStrings, Object[] params) throws CommonException,Exception
  {
    try
    {
      Class.forName( Utilities.getApplProperty("drivers") );
    }
    catch(ClassNotFoundException ex)
    {
      System.err.println( "Driver class not found. Please check parameter DB.JDBC_DRIVE in Rproperty-file ");
      throw ex;
    }
    // The connection is obtained outside the try below, so the finally that frees it only covers
    // failures after this point.
    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection conn = connManager.getConnection( PoolName );
    try
    {
      if ( DevelopmentDebugFlag.DEBUG )
      {
        logger.debug("CachedBean=>SQL:"+SqlStrings);
      }
      PreparedStatement stmt = conn.prepareStatement(SqlStrings);
      try
      {
        // A null params array binds nothing, so the SQL must then contain no placeholders;
        // otherwise params[0] fills the first ?, params[1] the second, and so on.
        for (int i = 0; params != null && i < params.length; i++)
        {
          stmt.setObject(i + 1, params[i]);
        }
        ResultSet rs = stmt.executeQuery();
        populate( rs );
        rs.close();
      }
      finally
      {
        stmt.close();
      }
    }
    catch(SQLException ex)
    {
      logger.error( "SQLException,"+ex.getMessage()+","+ex.getSQLState() );
      ex.printStackTrace();
      throw ex;
    }
    finally
    {
      connManager.freeConnection( PoolName,conn );
    }
  }

  /**
   * コンストラクター
   * プール名に1からlogdbまでの番号を付けて順に実行します。
   * @param PoolName DBコネクションプール名称
   * @param SqlStrings 実行するＳＱＬ文
   * @param logdb プール名に付ける番号の上限
   * @throws CommonException 
   */
  public CachedBean(String PoolName , String SqlStrings,int logdb) 
                                                    throws CommonException,Exception
  {
    try
    {
      Class.forName( Utilities.getApplProperty("drivers") );
    }
    catch(ClassNotFoundException ex)
    {
      System.err.println( "Driver class not found. Please check parameter DB.JDBC_DRIVE in Rproperty-file ");
      throw ex;
    }catch (CommonException ex)
    {
      System.err.println("Parameter DB.JDBC_DRIVE not found in property-file");
      throw ex;
    }catch (Exception ex)
    {
      System.err.println("ERR- NO Driver");
      throw ex;
    }
    // Pools are named PoolName followed by a number, starting at 1; with logdb below 1 no query
    // runs and the bean stays empty.
    for(int i=1;i<=logdb;i++){
    	
    try{
      ConnectionManager connManager = ConnectionManager.getInstance();
      Connection conn = null;
      conn = connManager.getConnection( PoolName+i );
      try
      {
          logger.debug("CachedBean=>SQL:"+SqlStrings);
        
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(SqlStrings);
        populate( rs );
        rs.close();
        stmt.close();
        // Success on pool 1 ends the loop; success on a later pool does not, so the loop then goes
        // on to the next number.
        if(i==1){
        	break;
        }
      }
      finally
      {
        connManager.freeConnection( PoolName+i,conn );
      }
    }
    catch(SQLException ex)
    {
      logger.error( "SQLException,"+ex.getMessage()+","+ex.getSQLState() );
      ex.printStackTrace();
      // A failure on pool 1 is only logged and the loop moves on to pool 2; a failure on any later
      // pool is rethrown and ends construction. For example, with logdb 3, a failure on pool 1
      // leads to a query on pool 2 and then on pool 3.
      if(i!=1){
          throw ex;
      }
    }catch ( CommonException ex)
    {
      ex.printStackTrace();
      if(i!=1){
          throw ex;
      }
    }
    }
  }
  

  /**
   * 指定された文字列の前後の空白（半角・全角）を削除し返します。
   * @param value 削除を行う文字列
   * @return 前後の空白を削除した文字列
   */
  public String deleteSpace(String value) {
      char moji;
      int kazu1=0;
      int kazu2=0;
      // kazu1 becomes the index of the first character that is neither a half-width nor a
      // full-width space. value must not be null, because length() is called on it.
      for(int j=0;j<value.length();j++){
          moji=value.charAt(j);
          if( moji!='　' && moji!=' '){
              kazu1=j;
              break;
          }
      }
      // kazu2 becomes the index of the last such character; for "  ab " this gives kazu1 2 and
      // kazu2 3, so the substring is "ab".
      for(int j=value.length()-1;j>=0;j--){
          moji=value.charAt(j);
          if( moji!='　' && moji!=' '){
              kazu2=j;
              break;
          }
      }
      if(!value.equals("")){
          value=value.substring(kazu1,kazu2+1);
          // When the string is all spaces, both indexes stay 0 and the substring is that single
          // space, so it is cleared here to give "".
          if(value.equals(" ") || value.equals("　")){
              value="";
          }
      }
      return value;
  }
  public static CachedBean findByPrimaryKey(String key)
  {
    CachedBean bean = null;

    return bean;
  }
  /**
  * カラムの値をチェックし、決められた値が存在する
  * とCHECKEDの文字列を返す。
  * @param columnName 列名
  * @return CHECKEDまたは空文字列
  * @throws SQLException
  */
 public String getChecked(String columnName) throws SQLException{
   String s = getString(columnName);

   if( s != null ){
     if( s.equals("1") ){
       // The leading space lets the result be written straight after the other attributes of an
       // input tag. Only the exact value "1" counts as checked.
       return " CHECKED";
     }else{
       return "";
     }
   }else{
     return "";
   }
 }
 
 /**
  * カラムの値をチェックし、決められた値が存在する
  * とCHECKEDの文字列を返す。
  * @param columnName 列名
  * @param val 指定値
  * @return CHECKEDまたは空文字列
  * @throws SQLException
  */
 public String getChecked(String columnName , int val) throws SQLException{
   String s = getString(columnName);

   if( s != null ){
     // With val 1 the box is checked when the value is "1"; with val 0 it is checked when the
     // value is anything else, so "2" is checked; any other val is never checked while the value
     // is non-null.
     if(  (getString(columnName).equals("1") && val==1) ||
          (!getString(columnName).equals("1") && val==0) ){
       return " CHECKED";
     }else{
       return "";
     }
   }else{
     // NULLの場合はval!=1のときCHECKEDとする
     if( val!=1 ){
       return " CHECKED";
     }else{
       return "";
     }
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * 日付文字列を処理します。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getDateString(String columnName) throws SQLException{
   String s = getString(columnName);

   if( s!=null && !s.equals("") ){
     // Keeps the first 10 characters and turns hyphens into slashes, so "yyyy-mm-dd hh:mm:ss"
     // becomes "yyyy/mm/dd". A non-empty value shorter than 10 characters throws
     // StringIndexOutOfBoundsException.
     s = s.substring(0,10);
     s = s.replace('-','/');
     return s;
   }else{
     return "";
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getDateString(String columnName , char param) throws SQLException{
   String strDate = getDateString(columnName);
   // Splits the "yyyy/mm/dd" result on slashes. 'Y', 'M' and 'D' pick a part, any other letter
   // gives "", and an empty column gives "" for every letter because there are no tokens.
   StringTokenizer tokDate = new StringTokenizer(strDate,"/");
   String strYear = "";
   String strMonth = "";
   String strDay = "";

   if( tokDate.hasMoreTokens() ){
     strYear = tokDate.nextToken();
   }
   if( tokDate.hasMoreTokens() ){
     strMonth = tokDate.nextToken();
   }
   if( tokDate.hasMoreTokens() ){
     strDay = tokDate.nextToken();
   }

   switch(param){
     case 'Y':
       return strYear;
     case 'M':
       return strMonth;
     case 'D':
       return strDay;
     default:
       return "";
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * 日付文字列を処理します。
  * キャストを行いません。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getDateStringForInput(String columnName) throws SQLException{
   String s = getString(columnName);

   if( s!=null && !s.equals("") ){
     s = s.substring(0,10);
     s = s.replace('-','/');
     return s;
   }else{
     return "";
   }
 }

 /**
  * 必要な場合、300件以上のデータが切り捨てられたことを表示します。
  * @throws SQLException
  */
 public String getOverflow() throws SQLException{
   int s = super.size();

   // Only a count of exactly 300 rows shows the cut-off notice; 299 or 301 rows return &nbsp; so
   // that a table cell is never empty.
   if(s==300){
     String message = "300件以上のデータは切り捨てられています。";
     return message;
   }else{
     return "&nbsp;";
   }
 }

 /**
  * 指定した列記号の文字列を変換して返す。
  * @param columnName 列名
  * @throws SQLException
  */
 @Override
 public String getString(String columnName) throws SQLException{
   String s = super.getString(columnName);

   // null and "" are returned without conversion, which is why each caller still checks for both.
   if(s!=null && !s.equals("")){
     return UnicodeConversion.btoa.convert(s);
   }else{
     return s;
   }
 }

 /**
  * 文字列をHTML用にEscapeして返す。空の場合は&amp;nbsp;を返す。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getStringForHtml(String columnName) throws SQLException{
   String s = getString(columnName);
   if( s!=null && !s.equals("") ){
     s = Utilities.HTMLEscape(s);
     return s;
   }else{
     // An empty or null value gives &nbsp; so that the table cell keeps its layout.
     return "&nbsp;";
   }
 }

 /**
  * 指定したカラムの文字列をEscapeしてから返す。
  * HTMLの入力文字用に使用する。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getStringForInput(String columnName) throws SQLException{
   String s = getString(columnName);

   // Unlike getStringForHtml, an empty value returns "" rather than &nbsp;, so an input field
   // stays blank.
   if( s == null ){
     return "";
   }

   s = Utilities.HTMLEscape(s);

   return s;
 }

 /**
  * カラムの値をJavscriptの規則に従ってEscapeする。
  * @param columnName 列名
  * @return Escapeした文字列
  * @throws SQLException
  */
 public String getStringForJavascript(String columnName) throws SQLException{
   String s = getString(columnName);

   if(s!=null && !s.equals("") ){
     s = Utilities.JavascriptEscape(s);
     return s;
   }else{
     return "";
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * Timestamp文字列を処理します。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getTimestampString(String columnName) throws SQLException{
   String s = getString(columnName);

   if( s!=null && !s.equals("")){
     // Unlike getDateString, nothing is cut off: every hyphen in the whole value becomes a slash.
     s = s.replace('-','/');
     return s;
   }else{
     return "";
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * 時間文字列を処理します。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getTimeString(String columnName) throws SQLException{
   String s = getString(columnName);

   if( s!=null && !s.equals("") ){
     // Keeps the first 5 characters, so "hh:mm:ss" gives "hh:mm"; a non-empty value shorter than 5
     // characters throws StringIndexOutOfBoundsException.
     s = s.substring(0,5);
     s = s.replace('-','/');
     return s;
   }else{
     return "";
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getTimeString(String columnName , char param) throws SQLException{
   String strTime = getTimeString(columnName);
   // Splits the "hh:mm" result on the colon; 'H' gives the hour, 'M' the minute, and any other
   // letter gives "".
   StringTokenizer tokTime = new StringTokenizer(strTime,":");
   String strHour = "";
   String strMin = "";

   if( tokTime.hasMoreTokens() ){
     strHour = tokTime.nextToken();
   }
   if( tokTime.hasMoreTokens() ){
     strMin = tokTime.nextToken();
   }

   switch(param){
     case 'H':
       return strHour;
     case 'M':
       return strMin;
     default:
       return "";
   }
 }

 /**
  * 指定したカラムの文字列を返す。
  * 時間文字列を処理します。
  * キャストを行いません。
  * @param columnName 列名
  * @throws SQLException
  */
 public String getTimeStringForInput(String columnName) throws SQLException{
   String s = getString(columnName);

   if( s!=null && !s.equals("") ){
     // Takes characters 11 to 15 of a full timestamp, so "yyyy-mm-dd hh:mm:ss" gives "hh:mm"; the
     // value needs at least 16 characters.
     s = s.substring(11,16);
     s = s.replace('-','/');
     return s;
   }else{
     return "";
   }
 }


}
