/*
 * Saves, in one batch, the name and two flags of every service group row. The row count comes from
 * a fresh ServiceGroup load, and form fields SCL_GROUPn, INVALID_FLAGn and INTERNET_FLAGn are read
 * for n from 1 to that count. After every name passes validation, each row whose SCL_GROUP equals
 * n is updated and a single commit covers them all. It then calls createListFile, replaces the
 * application-wide SERVICE_GROUP attribute with a reloaded copy, forwards and writes a success
 * log; on validation errors it logs OE0401 and throws.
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

import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class ServiceGroupEntry extends ServiceRegist {
  public ServiceGroupEntry() throws Exception {
    super("ServiceGroupEntry");
    logger = Logger.getLogger(ServiceGroupEntry.class.getName());
  }

  @Override
  public void processRequest(Hashtable params, HttpServletRequest req,
                             HttpServletResponse res, ServletConfig config
                            ) throws ServletException, IOException, SQLException, CommonException, Exception {
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + " :Start!");

    // The action code is fixed for this screen; the status is set later, once the outcome is
    // known.
    strForLogAction = "OA1502";
    strForLogStatus = "";

    req.getSession(false);

    String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
    int executor_group_id = mLoginUserEntity.getGroupID();

    // This load is outside any try, so its exceptions propagate unwrapped. Its size decides how
    // many rows are read: 3 groups means fields SCL_GROUP1 to SCL_GROUP3.
    ServiceGroup service_group = new ServiceGroup();
    int service_cnt = service_group.size();

    String[] strScl_Group = new String[service_cnt];
    String[] strInvalid_flag = new String[service_cnt];
    String[] strInternet_flag = new String[service_cnt];

    for (int i=0; i<service_cnt; i++) {
      // The field suffixes are 1-based, and a missing field leaves null in its slot.
      strScl_Group[i] = (String) urlParameters.get("SCL_GROUP" + (i + 1));
      strInvalid_flag[i] = (String) urlParameters.get("INVALID_FLAG" + (i + 1));
      strInternet_flag[i] = (String) urlParameters.get("INTERNET_FLAG" + (i + 1));
    }

    ValidationException validex = new ValidationException();

    for (int i=0; i<service_cnt; i++) {
      // パラメータチェック
      if (isNullOrEmpty(strScl_Group[i])) {
        // The 1-based row number is passed as a message parameter, so an empty second row gives
        // ISB201 with "2".
        String[] strParams = { Integer.valueOf((i+1)).toString() };
        validex.setErrorList("ISB201", strParams);
      }
      // Both checks run for every row, so one row can add ISB201 and ISB202 together.
      if (!checkBytesLenString(strScl_Group[i], 32)) {
        String[] strParams = { Integer.valueOf((i+1)).toString() };
        validex.setErrorList("ISB202", strParams);
      }
    }

    StringBuffer sbPrepareQuery = new StringBuffer();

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
        // 1件ずつUPDATE
        for (int i=0; i<service_cnt; i++) {
          // Only the exact value "1" is kept; null, "0" or any other text is stored as "0", so an
          // absent field clears the flag.
          if (strInvalid_flag[i] == null || !strInvalid_flag[i].equals("1")) {
            strInvalid_flag[i] = "0";
          }
          if (strInternet_flag[i] == null || !strInternet_flag[i].equals("1")) {
            strInternet_flag[i] = "0";
          }
          sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
          sbPrepareQuery.append("update service_group set");
          sbPrepareQuery.append(" SCL_NAME=?");
          sbPrepareQuery.append(",INVALID_FLAG=?");
          sbPrepareQuery.append(",INTERNET_FLAG=?");
          // The text from SCL_GROUPn is written into SCL_NAME, and the row is chosen by its
          // position n. Only rows whose SCL_GROUP equals 1 through the count are touched.
          sbPrepareQuery.append(" where (SCL_GROUP=?)");
          PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
          stmtP.setString(1, strScl_Group[i]);
          stmtP.setString(2, strInvalid_flag[i]);
          stmtP.setString(3, strInternet_flag[i]);
          stmtP.setInt(4, (i + 1));
          logger.debug("stmtP------" + stmtP.toString());
          int NumOfUpdated = stmtP.executeUpdate();
          logger.debug("NumOfUpdated----" + NumOfUpdated);
          stmtP.close();
        }
        // One commit after the loop: a failure on any row rolls back every row updated before it.
        connection.commit();
      } catch (SQLException ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
        ex.printStackTrace();
        connection.rollback();
        // Any SQL failure becomes RDB025, whichever row caused it.
        throw new CommonException("RDB025");
      } catch (Exception ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage());
        ex.printStackTrace();
        connection.rollback();
        throw new CommonException("SYS019");
      } finally {
        closeConnection("nanakodb");
        logger.debug("Message--->>>closeConnection(\"nanakodb\")");
      }

      createListFile(req);
      req.setAttribute("FILE_RESULT", this.getErrMsg());

      try {
        // The reload comes after the commit so the context attribute holds the saved values. If it
        // fails, SYS019 is thrown even though the database change is already committed.
        service_group = new ServiceGroup();
        config.getServletContext().setAttribute("SERVICE_GROUP", service_group);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS019", ex);
      }

      ServletContext sc = config.getServletContext();
      sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_GROUP_ENTRY")).forward(req, res);

      logger.info(req.getRemoteAddr() + "," + executor_login_id_realm);

      // The success status is set only after the commit, the reload and the forward have all
      // completed.
      strForLogStatus = "OS0303";
      // ログ登録
      LogManager.writeOperationLog(
        2,                                                    // logVersion,
        new Timestamp(System.currentTimeMillis()),            // logTimestamp
        "web",                                                // deviceID
        executor_login_id_realm,                              // executorID_login_id
        executor_group_id,                                    // executorID_user_group_id
        req.getRemoteAddr(),                                  // executorID_address_from
        strForLogAction,                                      // actionID
        strForLogStatus,                                      // resultStatus
        ""                                                    // targetID
      );
      return;
    }

    // The validation failure path: it is logged with status OE0401 and an empty targetID, then the
    // collected errors are thrown.
    strForLogStatus = "OE0401";

    // ログ登録
    LogManager.writeOperationLog(
      2,                                                    // logVersion,
      new Timestamp(System.currentTimeMillis()),            // logTimestamp
      "web",                                                // deviceID
      executor_login_id_realm,                              // executorID_login_id
      executor_group_id,                                    // executorID_user_group_id
      req.getRemoteAddr(),                                  // executorID_address_from
      strForLogAction,                                      // actionID
      strForLogStatus,                                      // resultStatus
      ""                                                    // targetID
    );

    // The exception carries each recorded code with its row number.
    throw validex;
  }
}
