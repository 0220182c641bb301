/*
 * Handles a submitted form that adds or changes one row of the service_control table, keyed by SCL
 * group, service number and host name. After super.processRequest runs, the method reads the
 * inherited urlParameters and mLoginUserEntity. It collects every validation error, including a
 * duplicate-key lookup through ServiceControl, into one ValidationException. With no errors it
 * runs one INSERT or UPDATE on the "nanakodb" connection, commits, calls createListFile, forwards
 * to the entry page with a completion message and writes a success operation log. Otherwise it
 * writes a log with status OE0401 and throws the collected errors.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.ServiceControl;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class ServiceControlEntry extends ServiceRegist {
  /**
   * Loaded once for the class in the admin locale; it supplies the completion messages read after
   * a successful insert or update.
   */
  static ResourceBundle rbIsb = ResourceBundle.getBundle("isb", Utilities.getAdminLocale());

  public ServiceControlEntry() throws Exception {
    super("ServiceControlEntry");
    // Replaces the inherited logger so this controller's output is filed under its own class name.
    logger = Logger.getLogger(ServiceControlEntry.class.getName());
  }

  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, jp.co.caldabex.util.ValidationException, Exception {
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + " :Start!");

    // The inherited log codes are cleared first so codes from an earlier call on this object never
    // reach this request's log; an operation other than insert or update leaves them empty.
    strForLogAction = "";
    strForLogStatus = "";

    HttpSession session = req.getSession(false);
    LoginUser login = (LoginUser) session.getAttribute("LOGIN");

    // The plain login ID is stored in UPDATE_ID, while the realm-qualified form and the group ID
    // go only to the logs.
    String executor_login_id = mLoginUserEntity.getLoginID();
    String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
    int executor_group_id = mLoginUserEntity.getGroupID();

    // Operationが’insert’ならINSERT、’update’ならUPDATELOG出力ACTION号セット
    String strOperation = (String) urlParameters.get("OPERATION");
    // OPERATION must be present, because equals is called on it directly; a null value throws
    // before any check runs.
    if (strOperation.equals("insert")) {
      strForLogAction = "OA1702";
      strForLogStatus = "OS0301";
    } else if (strOperation.equals("update")) {
      strForLogAction = "OA1703";
      strForLogStatus = "OS0302";
    }

    String strScl_Group = (String) urlParameters.get("SCL_GROUP");
    String strService_No = (String) urlParameters.get("SERVICE_NO");
    String strHost_Name = (String) urlParameters.get("HOST_NAME");
    String strOld_Service_No = (String) urlParameters.get("OLD_SERVICE_NO");
    String strOld_Host_Name = (String) urlParameters.get("OLD_HOST_NAME");

    ValidationException validex = new ValidationException();

    // パラメータチェック
    if (isNullOrEmpty(strService_No)) {
      validex.setErrorList("ISB001");
    }
    if (isNullOrEmpty(strHost_Name)) {
      validex.setErrorList("ISB002");
    }
    // The host name is also limited by the inherited byte-length check, against a limit of 32.
    if (!checkBytesLenString(strHost_Name, 32)) {
      validex.setErrorList("ISB012");
    }
    // The name must resolve through InetAddress, or ISB013 is recorded; a null or empty name
    // resolves to the loopback address, so in that case only ISB002 reports it.
    try{
      InetAddress.getByName(strHost_Name);
    }catch  (UnknownHostException e){
        validex.setErrorList("ISB013");
    }

    // Operationが’insert’、かつSCLグループとサービス区分とドメイン名が一致するサービス制御情報が既に登録されていたら重複登録エラー
    if (strOperation.equals("insert") && !isNullOrEmpty(strService_No)) {
      ServiceControl service_control = null;
      String strQuery = "";
      try {
        // 数値項目は数値として解釈してから埋め込む
        strQuery = "select SCL_GROUP,SERVICE_NO,HOST_NAME from service_control where (DELETE_FLAG!='1') "
                 + "and (SCL_GROUP=" + (strScl_Group == null ? null : Integer.valueOf(strScl_Group))
                 + ") and (SERVICE_NO=" + (strService_No == null ? null : Integer.valueOf(strService_No))
                 + ") and (HOST_NAME='" + Utilities.SQLEscape(strHost_Name) + "')";
        service_control = new ServiceControl(strQuery);
        // Any row that is not deleted and matches all three keys counts as a duplicate.
        if (service_control.size() != 0) {
          validex.setErrorList("ISB021");
        }
      } catch (SQLException ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
        ex.printStackTrace();
        throw new CommonException("RDB022", ex);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS020", ex);
      }
    }
    // Operationが’update’の場合、サービス区分とドメイン名が変更されていたら
    else if (strOperation.equals("update")) {
      // The check is skipped when the service number and the host are both unchanged, because the
      // row being edited would match itself and be flagged wrongly as a duplicate.
      if (!isNullOrEmpty(strService_No) && (!strService_No.equals(strOld_Service_No) || !strHost_Name.equals(strOld_Host_Name))) {
        // かつSCLグループとサービス区分とドメイン名が一致するサービス制御情報が既に登録されていたら重複登録エラー
        ServiceControl service_control = null;
        String strQuery = "";
        try {
          strQuery = "select SCL_GROUP,SERVICE_NO,HOST_NAME from service_control where (DELETE_FLAG!='1') "
                   + "and (SCL_GROUP=" + (strScl_Group == null ? null : Integer.valueOf(strScl_Group))
                   + ") and (SERVICE_NO=" + Integer.valueOf(strService_No)
                   + ") and (HOST_NAME='" + Utilities.SQLEscape(strHost_Name) + "')";
          service_control = new ServiceControl(strQuery);
          if (service_control.size() != 0) {
            validex.setErrorList("ISB021");
          }
        } catch (SQLException ex) {
          logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
          ex.printStackTrace();
          throw new CommonException("RDB022", ex);
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new CommonException("SYS020", ex);
        }
      }
    }

    StringBuffer sbPrepareQuery = new StringBuffer();
    // Nothing touches the database unless validation recorded no error at all.
    if (validex.getErrorSize() == 0) {
      try {
        createConnection("nanakodb");
        logger.debug("Message--->>>createConnection(\"nanakodb\")");
      } catch (CommonException ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage()) ;
        closeConnection("nanakodb");
        logger.debug("Message--->>>closeConnection(\"nanakodb\")");
        throw ex;
      }
      try {
        // Operationが”insert”ならINSERT
        if (strOperation.equals("insert")) {
          // Deleting up to the capacity clears the whole buffer, because capacity is never smaller
          // than length and delete clamps the end to the length.
          sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
          sbPrepareQuery.append("insert into service_control");
          sbPrepareQuery.append(" (SCL_GROUP,SERVICE_NO,HOST_NAME,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG)");
          // New rows are stored with DELETE_FLAG '0'. REGIST_DATE and UPDATE_DATE come from two
          // separate clock reads, so they can differ by a millisecond.
          sbPrepareQuery.append(" values (?,?,?,?,?,?,'0')");

          PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
          // A null or non-numeric group or service number throws NumberFormatException, which
          // falls to the generic catch: the transaction is rolled back and SYS019 is thrown.
          stmtP.setInt(1, Integer.parseInt(strScl_Group));
          stmtP.setInt(2, Integer.parseInt(strService_No));
          stmtP.setString(3, strHost_Name);
          stmtP.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
          stmtP.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
          stmtP.setString(6, executor_login_id);
          logger.debug("stmtP------" + stmtP.toString());
          int NumOfUpdated = stmtP.executeUpdate();
          logger.debug("NumOfUpdated----" + NumOfUpdated);
          stmtP.close();
        }
        // Operationが”update”ならUPDATE
        else if (strOperation.equals("update")) {
          sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
          sbPrepareQuery.append("update service_control set");
          sbPrepareQuery.append(" UPDATE_DATE=?");
          sbPrepareQuery.append(",UPDATE_ID=?");
          sbPrepareQuery.append(",SERVICE_NO=?");
          sbPrepareQuery.append(",HOST_NAME=?");
          // SET writes the new service number and host, while WHERE finds the row by its old
          // values from OLD_SERVICE_NO and OLD_HOST_NAME; the SCL group itself is never changed.
          // If no row matches, nothing fails, and the count is only logged.
          sbPrepareQuery.append(" where");
          sbPrepareQuery.append(" (SCL_GROUP=?)");
          sbPrepareQuery.append(" and (SERVICE_NO=?)");
          sbPrepareQuery.append(" and (HOST_NAME=?)");
          sbPrepareQuery.append(" and (DELETE_FLAG!='1')");

          PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
          stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
          stmtP.setString(2, executor_login_id);
          stmtP.setInt(3, Integer.parseInt(strService_No));
          stmtP.setString(4, strHost_Name);
          stmtP.setInt(5, Integer.parseInt(strScl_Group));
          stmtP.setInt(6, Integer.parseInt(strOld_Service_No));
          stmtP.setString(7, strOld_Host_Name);
          logger.debug("stmtP------" + stmtP.toString());
          int NumOfUpdated = stmtP.executeUpdate();
          logger.debug("NumOfUpdated----" + NumOfUpdated);
          stmtP.close();
        }
        // One commit covers the single statement; both catch blocks roll it back before they
        // throw.
        connection.commit();
      } catch (SQLException ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
        ex.printStackTrace();
        connection.rollback();
        // Operationが’insert'の場合、INSERT出来なかったエラー
        if (strOperation.equals("insert")) {
          throw new CommonException("RDB023");
        }
        // Operationが’update'の場合、UPDATE出来なかったエラー
        else if (strOperation.equals("update")) {
          throw new CommonException("RDB025");
        }
      } catch (Exception ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage());
        ex.printStackTrace();
        connection.rollback();
        throw new CommonException("SYS019");
      } finally {
        closeConnection("nanakodb");
        logger.debug("Message--->>>closeConnection(\"nanakodb\")");
      }

      // The inherited createListFile runs only after a committed change, and whatever getErrMsg
      // then returns is passed to the page as FILE_RESULT.
      createListFile(req);
      req.setAttribute("FILE_RESULT", this.getErrMsg());

      req.setAttribute("SCL_GROUP", strScl_Group);

      String msg = "";
      if (strOperation.equals("insert")) {
        msg = rbIsb.getString("lb.serviceControlInfoAddEnd");
      } else if (strOperation.equals("update")) {
        msg = rbIsb.getString("lb.serviceControlInfoUpdateEnd");
      }
      req.setAttribute("MSG", msg);

      // The page is forwarded before logging, so the info line and the operation log are written
      // after the response has been handed off.
      ServletContext sc = config.getServletContext();
      sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_CONTROL_ENTRY")).forward(req, res);

      // The log targetID joins service, host and group with colons, for example "10:hostA:3"; the
      // action and status codes are the ones set from OPERATION at the start.
      logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + strScl_Group + "," + strService_No
                + "," + strHost_Name + "," + strOld_Service_No + "," + strOld_Host_Name + "," + strOperation);

      // ログ登録
      LogManager.writeOperationLog(
        2,                                                    // logVersion,
        new Timestamp(System.currentTimeMillis()),            // logTimestamp
        "web",                                                // deviceID
        executor_login_id_realm,                              // executorID_login_id
        executor_group_id,                                    // executorID_user_group_id
        req.getRemoteAddr(),                                  // executorID_address_from
        strForLogAction,                                     // actionID
        strForLogStatus,                                     // resultStatus
        strService_No + ":" + strHost_Name + ":" + strScl_Group// targetID
      );
      // Returning here keeps the success path from reaching the failure log and the throw below.
      return;
    }

    // Reached only when validation recorded errors. The status becomes OE0401, while the action
    // keeps the insert or update code chosen earlier.
    strForLogStatus = "OE0401";

    // ログ登録
    LogManager.writeOperationLog(
      2,                                                    // logVersion,
      new Timestamp(System.currentTimeMillis()),            // logTimestamp
      "web",                                                // deviceID
      executor_login_id_realm,                              // executorID_login_id
      executor_group_id,                                    // executorID_user_group_id
      req.getRemoteAddr(),                                  // executorID_address_from
      strForLogAction,                                     // actionID
      strForLogStatus,                                     // resultStatus
      strService_No + ":" + strHost_Name + ":" + strScl_Group// targetID
    );

    // The exception carries every recorded error code, for the caller to report.
    throw validex;
  }
}
