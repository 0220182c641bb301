/*
 * Soft-deletes one service control entry, found by SCL_GROUP, SERVICE_NO and HOST_NAME. It sets
 * DELETE_FLAG to '1' together with the update time and the executor's ID, and commits. It then
 * rebuilds the list file through the inherited createListFile and passes its outcome message and
 * the group to the result JSP. An info line and a status OS0307 operation log are written last.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
* Class ServiceControlDelete <br>
* サービスコントロール情報を削除する
*/

public class ServiceControlDelete extends ServiceRegist {

  /**
  * Constructor of class ServiceControlDelete <br>
  * 
  * @throws Exception 例外エラー
  */
  public ServiceControlDelete() throws Exception {
    super("ServiceControlDelete");
    // Replaces the logger field inherited from ServiceRegist so that this class logs under its own
    // name.
    logger=Logger.getLogger(ServiceControlDelete.class.getName());
  }
  
  /**
  * サービスコントロール情報に削除フラグを立て、リストファイルを作り直す<br>
  * 
  * @param params ユーザーパラメータ
  * @param req HttpServletRequest
  * @param res HttpServletResponse
  * @param config ServletConfig
  * @exception javax.servlet.ServletException 例外
  */
  
  public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
    super.processRequest(params,req,res,config);
    logger.debug(this.getClass().toString()+" :Start!");
    
    // Set after super.processRequest, on the fields inherited from ServiceRegist.
    strForLogAction = "OA1704";		// 操作名
    strForLogStatus = "OS0307";		// ステータス
    
    req.getSession(false);

    // The plain login ID is stored as UPDATE_ID, while the realm form is used in both logs.
    String executor_login_id=mLoginUserEntity.getLoginID();
    String executor_login_id_realm=mLoginUserEntity.getLoginIDWithRealm();
    int executor_group_id = mLoginUserEntity.getGroupID();

    String strScl_Group = (String)urlParameters.get("SCL_GROUP");
    String strService_No = (String)urlParameters.get("SERVICE_NO");
    String strHost_Name = (String)urlParameters.get("HOST_NAME");

    StringBuffer sbPrepareQuery = new StringBuffer();
    try{
      createConnection("nanakodb");
      logger.debug("Message--->>>createConnection(\"nanakodb\")");
    }catch (CommonException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage());
      closeConnection("nanakodb");
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
      throw ex;
    }
    //サービスコントロールテーブルのDELETE_FLAGに1を立てる
    try{
      sbPrepareQuery.append("update service_control set");
      sbPrepareQuery.append(" UPDATE_DATE=?");		// Update日付
      sbPrepareQuery.append(",UPDATE_ID=?");			// Update ID
      sbPrepareQuery.append(",DELETE_FLAG=?");		// Delete区分
      sbPrepareQuery.append(" where");
      sbPrepareQuery.append(" (SCL_GROUP=?)");		// WHERE
      sbPrepareQuery.append(" and (SERVICE_NO=?)");	// WHERE
      sbPrepareQuery.append(" and (HOST_NAME=?)");		// WHERE
      // Rows already flagged are excluded, so deleting again updates 0 rows; that count is only
      // logged and is not an error.
      sbPrepareQuery.append(" and (DELETE_FLAG!='1')");	// WHERE
      PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
      
      stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
      stmtP.setString(2,executor_login_id);
      stmtP.setString(3,"1");
      // A non-numeric SCL_GROUP or SERVICE_NO throws NumberFormatException, which the generic
      // catch turns into a rollback and SYS019.
      stmtP.setInt(4,Integer.parseInt(strScl_Group));
      stmtP.setInt(5,Integer.parseInt(strService_No));
      stmtP.setString(6,strHost_Name);
      
      logger.debug("stmtP------"+stmtP.toString());
      
      int NumOfUpdated = stmtP.executeUpdate();
      logger.debug("NumOfUpdated----"+NumOfUpdated);
      
      stmtP.close();
      
      connection.commit();
    }catch (SQLException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB024");
    }catch (Exception ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage());
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019");
    }finally{
      // Closes the connection on success and on both failure paths.
      closeConnection("nanakodb");
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }

    //新しいリストファイル作成
    createListFile(req);

    req.setAttribute("FILE_RESULT",getErrMsg());
    req.setAttribute("SCL_GROUP",strScl_Group);
    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SERVICE_CONTROL_DELETE")).forward(req, res);
    logger.info(req.getRemoteAddr()+","+executor_login_id_realm+","+strScl_Group+","+strService_No+","+strHost_Name+","+"delete");
    // log 取得
    LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", executor_login_id_realm, executor_group_id, req.getRemoteAddr(), strForLogAction, strForLogStatus, (strService_No+":"+strHost_Name+":"+strScl_Group));
    return;
  }
}
