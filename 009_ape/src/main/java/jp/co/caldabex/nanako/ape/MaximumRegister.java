/*
 * Holds a user registration limit that arrives as an encrypted string, together with a group ID,
 * an output date range and an encrypted detector code, and checks them against tampering and
 * against the database. Construction runs init, which decrypts the limit through CipherData and
 * parses it as an int. checkTamper rebuilds a DetectorCode from a serial code, today's date and
 * the held fields, and compares its encrypted code to the stored one. compareMaximum2Validness
 * compares the held limit with the active user count from getValidnessUserCount, and
 * setMaximumRegister keeps the int and its encrypted form in step.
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
 * ユーザ最大登録数及び、改ざん対策のデータ保持クラス<br>
 */
public class MaximumRegister  {

  /**
   * ロガー
   */
  Logger logger =Logger.getLogger(MaximumRegister.class.getName());

  /**
   * Formats only the calendar day, so checkTamper's result depends on the current date but not on
   * the time of day.
   */
  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * ユーザ最大登録数
   */
  private int iMaximumRegister   =0;
  /**
   * ユーザ最大登録数（暗号化文字列）
   */
  private String strMaximumRegister =null;

  /**
   * グループID
   */
  private int iGroupID         =0 ;
  /**
   * 改ざん検出コード（暗号化文字列）
   */
  private String strEncDetectorCode  =null;
  /**
   * 出力日開始
   */
  private String strRangeFrom    = null ;
  /**
   * 出力日終了
   */
  private String strRangeTo      = null ;


  /**
   * コンストラクタ<br>
   * @param   maximumRegister：最大ユーザ登録数（暗号化文字列）
   * @param   iGroupID ： グループID
   * @param   rangeFrom ： 出力日開始
   * @param   rangeTo ： 出力日終了
   * @param   detectorCode ： リアルタイム改ざんチェックディジットコード
   * @throws    CommonException 復号結果が数値でない場合スロー
   */
  protected MaximumRegister(String maximumRegister,int iGroupID,String rangeFrom,String rangeTo,String detectorCode) throws CommonException {
    super();

    // All field setup, including decryption of the limit, happens in init.
    init(maximumRegister,iGroupID,rangeFrom,rangeTo,detectorCode);
  }

  /**
   * 初期化処理<br>
   * @param   maximumRegister：最大ユーザ登録数（暗号化文字列）
   * @param   iGroupID ： グループID
   * @param   rangeFrom ： 出力日開始
   * @param   rangeTo ： 出力日終了
   * @param   detectorCode ： リアルタイム改ざんチェックディジットコード
   * @throws    CommonException 復号結果が数値でない場合スロー
   */
  private void init(String maximumRegister,int iGroupID,String rangeFrom,String rangeTo,String detectorCode) throws CommonException {

    // The encrypted string is stored before it is decrypted, but a parse failure throws out of the
    // constructor, so no object is left holding a limit string with no matching int.
    this.strMaximumRegister =maximumRegister;
    try {
      // Only a NumberFormatException from parsing is turned into SYS019, and the log shows the
      // encrypted input rather than the decrypted text.
      this.iMaximumRegister   =Integer.parseInt(CipherData.decrypt(maximumRegister));
    } catch( NumberFormatException nfex ) {
      logger.error("Failed to initializing MaximumRegister! : [ @parseInt -> " + maximumRegister + " ]" );
      throw new CommonException("SYS019");
    }

    this.iGroupID         = iGroupID ;
    this.strRangeFrom       = rangeFrom ;
    this.strRangeTo         = rangeTo ;
    this.strEncDetectorCode   = detectorCode;
  }
  /**
   * 引数として渡される日付の形式チェック<br>
   * 10文字で、5文字目と8文字目が「/」であることを確認する
   * @param date ：対象日
   * @return boolean ：true：形式が正しい　false:形式が正しくない
   */
  protected boolean checkDate(String date)  {
    try{
      // Only the length and the separator positions are checked, not the digits, so both
      // "9999/99/99" and "abcd/ef/gh" pass.
      if( date.length() != 10 )return false;
      if( !date.substring(4, 5).equals("/") ) return false;
      if( !date.substring(7, 8).equals("/") ) return false;
      return true;
    }catch(Exception ex){
      // A null argument makes length() throw, and that lands here, so null gives false.
      return false;
    }
  }

   /**
   * グループID取得
   * @return   グループID
   */
  protected int getGroupID()  {
    return iGroupID;
  }

  /**
   * ユーザ最大登録数
   * @return   ユーザ最大登録数
   */
  protected int getMaximumRegister(){
    return iMaximumRegister;
  }

  /**
   * ユーザ最大登録数の設定（暗号化文字列も更新する）
   * @param   number ： ユーザ最大登録数
   */
  protected void setMaximumRegister(int number) throws CommonException {
    // The int is assigned before encryption, so if encrypt fails the int holds the new number
    // while strMaximumRegister still holds the old encrypted value.
    this.iMaximumRegister = number;
    try {
      this.strMaximumRegister = CipherData.encrypt(String.valueOf(iMaximumRegister));
    } catch( CommonException comex ) {
      logger.error("Failed to setting MaximumRegister! : " + comex.getErrorCode() + " : " + comex.getErrorMessage() );
      throw comex;
    }
  }

  /**
   * 出力日開始
   * @return   文字列：出力日開始
   */
  protected String getRangeFrom(){
    return strRangeFrom;
  }
  /**
   * 出力日終了
   * @return   文字列：出力日終了
   */
  protected String getRangeTo(){
    return strRangeTo;
  }
  /**
   * リアルタイム改ざん検知コード
   * @return   文字列：リアルタイム改ざん検知コード（暗号化文字列）
   */
  protected String getDetectorCode(){
    return strEncDetectorCode;
  }
  /**
   * 改ざんチェック
   * @param   serialcode ：シリアルコード
   * @return   boolean : true(改ざんなし） false(改ざん発見)
   */
  protected boolean checkTamper(String serialcode) throws CommonException {

    // The DetectorCode is built from today's date, so a stored code matches only if it was
    // produced from the same day, serial code, limit, group and range.
    String strPretime =df.format(Calendar.getInstance().getTime());

    DetectorCode dc =new DetectorCode(serialcode,
                      strPretime,
                      iMaximumRegister,
                      iGroupID ,
                      strRangeFrom ,
                      strRangeTo );
    // The result is true only when the rebuilt encrypted code matches the stored one exactly.
    if(strEncDetectorCode.equals(dc.getEncDetectorCode()))
      return true;

    return false;
  }
  /**
   * 現在の有効ユーザ数取得<br>
   * ユーザ管理マスタ（USERMASTER）とロック情報（LOCK_INFO）から取得<br>
   * 取得条件：<br>
   * 削除フラグ（両テーブル）が１でない<br>
   * アクセス不可フラグが１でない<br>
   * 管理者・監査の権限がない<br>
   * グループIDが０以外の場合は該当グループのみ<br>
   *
   * @param   connNanakoDB ：JDBC コネクション
   * @return   int : 有効ユーザ数
   * @throws  CommonException    SQLエラーの場合スロー
   */
  protected int getValidnessUserCount(Connection connNanakoDB) throws CommonException{

    int ret_count =0;
    PreparedStatement stmtP =null ;

    try {
      StringBuffer sbQuery =new StringBuffer();
      sbQuery.append("select count(U.user_id) as CNT");

      sbQuery.append(" from usermaster U,lock_info L");

      // This is an inner join on both user_id and group_id, so a user without a matching lock_info
      // row is not counted.
      sbQuery.append(" where (U.user_id=L.user_id and U.group_id=L.group_id)");
      sbQuery.append(" and (U.delete_flag!=1 and L.delete_flag!=1)");
      sbQuery.append(" and (L.invalid_flag!=1)");

      //管理者の権限があるものは対象外
      sbQuery.append(" and U.admin!='1'");
      //監査の権限があるものは対象外
      sbQuery.append(" and U.audit!='1'");

      // The placeholder is appended only for a non-zero group, and the bind below uses the same
      // test, so parameter 1 exists exactly when it is set. Group 0 counts users across all
      // groups.
      if(iGroupID!=0) sbQuery.append(" and U.group_id=?");

      stmtP = connNanakoDB.prepareStatement(sbQuery.toString());

      if(iGroupID!=0) stmtP.setInt(1,iGroupID);

      logger.debug("stmtP.Query > " + stmtP.toString() );

      ResultSet rs =stmtP.executeQuery();
      // An aggregate count always yields a single row, so the cursor is moved onto it before the
      // column is read.
      rs.first();

      ret_count =rs.getInt("CNT");
      logger.debug("有効なユーザ数 : " + ret_count );
      stmtP.close();
    } catch( SQLException sqlex ) {
      logger.error("Failed to extracting ValidnessUserCount! : " + sqlex.getMessage() );
      throw new CommonException("RDB022");
    }

    return ret_count;
  }
  /**
   * 現在の登録ユーザ数比較<br>
   * ユーザ管理マスタ（USERMASTER）及びライセンスから<br>
   * 現在有効なユーザ数とユーザ最大登録数の比較を行います<br>
   * @param   connNanakoDB ：JDBC コネクション
   * @return  int ： 0（最大登録数以内）１（最大登録数超過）
   * @throws  CommonException    SQLエラーの場合スロー
   */
  protected int compareMaximum2Validness(Connection connNanakoDB) throws CommonException{
    logger.debug("ユーザ最大登録数 : " + iMaximumRegister );
    // Only a strictly greater count is an excess. For example, with a limit of 10, 10 active users
    // gives 0 and 11 gives 1.
    if( getValidnessUserCount(connNanakoDB) > iMaximumRegister ) {
      return 1;
    }
    return 0;
  }
}
