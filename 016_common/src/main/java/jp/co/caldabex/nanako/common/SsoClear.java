/*
 * Removes single sign-on rows from the nanakodb database. Each clearSsoInfo overload deletes the
 * sso_info rows that match a different mix of sso_ctl_no, user_id and group_id. deleteSso removes
 * the sso_info rows tied to a related system's sso_ctl entries and then flags those sso_ctl
 * entries as deleted. Every method follows the same sequence: borrow the nanakodb connection from
 * ConnectionManager with auto-commit off, run its statements, and commit. On failure it rolls back
 * and wraps the error in a CommonException. Finally it turns auto-commit back on and frees the
 * connection. The methods are static and share no state.
 */
package jp.co.caldabex.nanako.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class SsoClear extends CommonController{

  /**
   * <b>SSO情報のクリア処理</b>
   * <p>・引数のssoCtlNoと一致するSSO_INFOレコードをDELETEする。</p>
   * @param ssoCtlNo SSO管理No
   */
  public static void clearSsoInfo(int ssoCtlNo) throws SQLException,CommonException,Exception {

    // Deletes the sso_info rows whose sso_ctl_no equals ssoCtlNo, in a transaction of its own.
    Logger logger = Logger.getLogger(SsoClear.class.getName());
    logger.debug("SsoClear.clearSsoInfo(int ssoCtl_no):start");

    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection connection = null;
    StringBuffer sbPrepareQuery = new StringBuffer();

    try{
      // A CommonException from getConnection is rethrown unchanged by the catch below, before the
      // second try, so that path neither rolls back nor frees a connection.
      connection = connManager.getConnection("nanakodb");
      // Auto-commit is switched off so the delete takes effect only at the explicit commit, and a
      // failure part way can be rolled back.
      connection.setAutoCommit(false);
      
      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }
    try{

      // StringBuffer.delete clamps its end index to the current length, so passing capacity()
      // empties the buffer whatever it holds.
      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("delete from sso_info where");
      sbPrepareQuery.append(" sso_ctl_no=?");

      // The key is bound as a statement parameter rather than concatenated into the SQL text.
      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      stmtP.setInt(1, ssoCtlNo);
      
      logger.debug("stmtP □> " + stmtP.toString());
      // The returned count of deleted rows is only logged, so a key that matches nothing gives 0,
      // completes normally and still commits.
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----" + NumOfUpdated);

      stmtP.close();

      connection.commit();

    }catch(SQLException ex){
      // An SQLException is rolled back and rethrown as CommonException code RDB025, and any other
      // Exception as code SYS019, with the original kept as the cause.
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB025",ex);
    }catch(Exception e){
      e.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019",e);
    }finally{
      // Runs on success and failure alike: auto-commit is put back on, since it was switched off
      // above, before the connection is handed back to ConnectionManager under the name it was
      // borrowed with.
      connection.setAutoCommit(true);
      connManager.freeConnection("nanakodb",connection);
      connection=null;
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }
  }//clearSsoInfo(int ssoCtlNo)

  /**
   * <b>SSO情報のクリア処理</b>
   * <p>・引数のUseridと一致するSSO_INFOレコードをDELETEする。</b>
   * @param userId 社員番号
   */
  public static void clearSsoInfo(String userId) throws SQLException,CommonException,Exception {

    Logger logger = Logger.getLogger(SsoClear.class.getName());
    logger.debug("SsoClear.clearSsoInfo(String userId):start");

    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection connection = null;
    StringBuffer sbPrepareQuery = new StringBuffer();

    try{
      connection = connManager.getConnection("nanakodb");
      connection.setAutoCommit(false);
      
      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }
    try{

      // Same flow as the ssoCtlNo overload, but the match is on user_id alone, so the user's rows
      // are removed whatever their sso_ctl_no or group.
      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("delete from sso_info where");
      sbPrepareQuery.append(" user_id=?");

      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      stmtP.setString(1, userId);
      
      logger.debug("stmtP □> " + stmtP.toString());
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----" + NumOfUpdated);

      stmtP.close();

      connection.commit();

    }catch(SQLException ex){
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB025",ex);
    }catch(Exception e){
      e.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019",e);
    }finally{
      connection.setAutoCommit(true);
      connManager.freeConnection("nanakodb",connection);
      connection=null;
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }
  }//clearSsoInfo(String userId)

  /**
   * <b>SSO情報のクリア処理</b>
   * <p>・引数のUseridと一致するSSO_INFOレコードをDELETEする。</b>
   * @param userId 社員番号
   * @param groupId グループID
   */
  public static void clearSsoInfo(String userId,String groupId) throws SQLException,CommonException,Exception {

    Logger logger = Logger.getLogger(SsoClear.class.getName());
    logger.debug("SsoClear.clearSsoInfo(String userId):start");

    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection connection = null;
    StringBuffer sbPrepareQuery = new StringBuffer();

    try{
      connection = connManager.getConnection("nanakodb");
      connection.setAutoCommit(false);

      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }
    try{

      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("delete from sso_info where");
      sbPrepareQuery.append(" user_id=?");
      // Both conditions must hold: user "u1" with group "g1" removes only u1's rows in g1 and
      // leaves u1's rows under other groups.
      sbPrepareQuery.append(" and group_id=?");

      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      stmtP.setString(1, userId);
      // groupId is bound as a string here, whereas the three-key overload parses it to an int
      // first.
      stmtP.setString(2, groupId);

      logger.debug("stmtP □> " + stmtP.toString());
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----" + NumOfUpdated);

      stmtP.close();

      connection.commit();

    }catch(SQLException ex){
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB025",ex);
    }catch(Exception e){
      e.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019",e);
    }finally{
      connection.setAutoCommit(true);
      connManager.freeConnection("nanakodb",connection);
      connection=null;
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }
  }//clearSsoInfo(String userId,String groupId)

  /**
   * <b>SSO情報のクリア処理</b>
   * <p>・引数のUseridと一致するSSO_INFOレコードをDELETEする。</b>
   * @param userId 社員番号
   */
  public static void clearSsoInfo(String userId, int ssoCtlNo) throws SQLException,CommonException,Exception {

    Logger logger = Logger.getLogger(SsoClear.class.getName());
    logger.debug("SsoClear.clearSsoInfo(String userId):start");

    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection connection = null;
    StringBuffer sbPrepareQuery = new StringBuffer();

    try{
      connection = connManager.getConnection("nanakodb");
      connection.setAutoCommit(false);

      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }
    try{

      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("delete from sso_info");
      sbPrepareQuery.append(" where user_id=?");
      // Narrows the user's rows to the single sso_ctl_no given.
      sbPrepareQuery.append(" and sso_ctl_no=?");

      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      stmtP.setString(1, userId);
      stmtP.setInt(2, ssoCtlNo);

      logger.debug("stmtP □> " + stmtP.toString());
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----" + NumOfUpdated);

      stmtP.close();

      connection.commit();

    }catch(SQLException ex){
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB025",ex);
    }catch(Exception e){
      e.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019",e);
    }finally{
      connection.setAutoCommit(true);
      connManager.freeConnection("nanakodb",connection);
      connection=null;
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }
  }//clearSsoInfo(String userId,int ssoCtlNo)

  /**
   * <b>SSO情報のクリア処理</b>
   * <p>・引数のUseridと一致するSSO_INFOレコードをDELETEする。</b>
   * @param userId 社員番号
   * @param groupId グループID
   */
  public static void clearSsoInfo(String userId,String groupId, int ssoCtlNo) throws SQLException,CommonException,Exception {

    Logger logger = Logger.getLogger(SsoClear.class.getName());
    logger.debug("SsoClear.clearSsoInfo(String userId):start");

    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection connection = null;
    StringBuffer sbPrepareQuery = new StringBuffer();

    try{
      connection = connManager.getConnection("nanakodb");
      connection.setAutoCommit(false);

      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }
    try{

      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("delete from sso_info");
      sbPrepareQuery.append(" where user_id=?");
      sbPrepareQuery.append(" and sso_ctl_no=?");
      // Placeholders run user_id, sso_ctl_no, group_id, and the setters below bind in that same
      // order.
      sbPrepareQuery.append(" and group_id=?");

      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      stmtP.setString(1, userId);
      stmtP.setInt(2, ssoCtlNo);
      // groupId must be a decimal integer string: "12" binds 12, while "A1" or null makes parseInt
      // throw NumberFormatException. The catch(Exception) below then rolls back and rethrows it as
      // a SYS019 CommonException.
      stmtP.setInt(3, Integer.parseInt(groupId));

      logger.debug("stmtP □> " + stmtP.toString());
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----" + NumOfUpdated);

      stmtP.close();

      connection.commit();

    }catch(SQLException ex){
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB025",ex);
    }catch(Exception e){
      e.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019",e);
    }finally{
      connection.setAutoCommit(true);
      connManager.freeConnection("nanakodb",connection);
      connection=null;
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }
  }//clearSsoInfo(String userId,String groupId,int ssoCtlNo)

  /**
   * <b>NanakoDB::関連システムの削除。</b>
   * <p>・その関連システムに関わる情報をsso_info,sso_ctlから削除する。</p>
   * @param aclNo 関連システムNo
   * @param loginId 登録・更新者ＩＤ
   */
  public static void deleteSso(short aclNo,String loginId) throws SQLException,CommonException,Exception {

    // Deletes the sso_info rows for each sso_ctl entry of related system aclNo, then logically
    // deletes those sso_ctl entries. Both steps share one transaction, so both take effect or
    // neither does.
    Logger logger = Logger.getLogger(SsoClear.class.getName());
    logger.debug("SsoClear.clearSsoInfo(String userId):start");

    ConnectionManager connManager = ConnectionManager.getInstance();
    Connection connection = null;
    StringBuffer sbPrepareQuery = new StringBuffer();
    SsoControl ssoCtl;

    try{
      connection = connManager.getConnection("nanakodb");
      connection.setAutoCommit(false);

      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }
    try {
      //sso_ctlを検索
      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("select SSO_CTL_NO from sso_ctl");
      // aclNo is a short, so concatenating it puts only digits and an optional minus sign into the
      // SQL.
      sbPrepareQuery.append(" where acl_no="+aclNo);
      logger.debug("sbPrepareQuery □> " + sbPrepareQuery.toString());
      // SsoControl is built from the query text and is read below only through size, beforeFirst,
      // next and getInt.
      ssoCtl = new SsoControl(sbPrepareQuery.toString());
      logger.debug("SsoControl.size() ---- " + ssoCtl.size());
      // sso_infoの削除
      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      sbPrepareQuery.append("delete from sso_info where");
      sbPrepareQuery.append(" sso_ctl_no=?");
      // One prepared statement is reused for every sso_ctl_no. If the system has entries 10 and
      // 11, it runs twice, binding 10 and then 11. With no entries it runs zero times, and the
      // update below still runs.
      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      // Moves the cursor before the first row so the loop's first next() lands on row one.
      ssoCtl.beforeFirst();
      while(ssoCtl.next()) {
        stmtP.setInt(1, ssoCtl.getInt("SSO_CTL_NO"));
        logger.debug("stmtP □> " + stmtP.toString());
        int NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated----" + NumOfUpdated);
      }
      stmtP.close();

      //sso_ctlの論理削除
      sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
      // Logical delete: the sso_ctl rows stay in place with DELETE_FLAG set to 1 and the update
      // time and user recorded. Rows already flagged '1' are skipped, so their earlier UPDATE_DATE
      // and UPDATE_ID are kept.
      sbPrepareQuery.append("update sso_ctl set");
      sbPrepareQuery.append(" UPDATE_DATE=?");
      sbPrepareQuery.append(",UPDATE_ID=?");
      sbPrepareQuery.append(",DELETE_FLAG=1");
      sbPrepareQuery.append(" where (ACL_NO=?)");
      sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
      stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      // The update date is taken from this JVM's current clock.
      stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
      stmtP.setString(2, loginId);
      stmtP.setShort(3, aclNo);
      logger.debug("stmtP------"+stmtP.toString());
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----" + NumOfUpdated);

      stmtP.close();

      // A single commit covers both the sso_info deletes and the sso_ctl update.
      connection.commit();

      } catch (SQLException ex){
        ex.printStackTrace();
        connection.rollback();
        throw new CommonException("RDB025",ex);
      } catch (Exception e){
        e.printStackTrace();
        connection.rollback();
        throw new CommonException("SYS019",e);
      } finally {
        connection.setAutoCommit(true);
        connManager.freeConnection("nanakodb",connection);
        connection=null;
        logger.debug("Message--->>>closeConnection(\"nanakodb\")");

      }
  }//deleteSso(short aclNo,String loginId)

}
