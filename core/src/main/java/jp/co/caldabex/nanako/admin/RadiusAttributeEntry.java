/*
 * Inserts, updates or logically deletes one RADIUS attribute row of a client, as chosen by the
 * OPERATION parameter. The operation first selects the action and status codes for the operation
 * log. For insert and update the form fields are validated; on any error a failure log is written
 * and a ValidationException is thrown before the database is touched. The single SQL statement
 * then runs on the "nanakodb" connection and is committed, a failure is rolled back and rethrown,
 * and the connection is always closed. After success the RADIUS clients are refreshed, the request
 * is forwarded to the entry JSP and the success log is written.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.RadiusClient;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * 登録/更新/削除を実行する
 */
public class RadiusAttributeEntry
    extends CommonController {

    private static Logger logger =
        Logger.getLogger(RadiusAttributeEntry.class.getName());

    /**
     * オブジェクトを返す。
     *
     */
    public RadiusAttributeEntry() throws Exception {
        super("RadiusAttributeEntry");
    }

    /**
     * コントロール。
     *
     * @param   params セッション情報を含むデータ。
     * @param   req    HttpServletRequest
     * @param   res    HttpServletResponse
     * @exception ServletException  サーブレット例外
     * @exception IOException       入出力例外
     * @exception SQLException      データベース例外
     * @exception CommonException   入力値妥当性例外
     * @exception Exception         その他の例外
     */
    public void processRequest(Hashtable params, HttpServletRequest req,
                               HttpServletResponse res, ServletConfig config) throws
        ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(getClass().toString() + ":Start!");
        // Both codes stay empty when OPERATION is none of insert, update or delete.
        String strForLogAction = "";
        String strForLogStatus = "";
        req.getSession(false);
        String strOperation = (String)params.get("OPERATION");
        logger.debug("OPERATION=" + strOperation);

        if ("insert".equals(strOperation)) {
            strForLogAction = "OA2907";
            strForLogStatus = "OS0301";
        } else if ("update".equals(strOperation)) {
            strForLogAction = "OA2908";
            strForLogStatus = "OS0302";
        } else if ("delete".equals(strOperation)) {
            strForLogAction = "OA2909";
            strForLogStatus = "OS0307";
        }

        String clientID = (String)params.get("CLIENT_ID");
        logger.debug("Request ClientId is " + clientID);
        // CLIENT_ID and ATTRIBUTE_ID must be integer strings for every operation, or
        // Integer.parseInt throws before any database work; for insert, the parsed ATTRIBUTE_ID is
        // later replaced by the new sequence value.
        int iClientId = Integer.parseInt(clientID);

        String strAttributeId = (String)params.get("ATTRIBUTE_ID");
        int iAttributeId = Integer.parseInt(strAttributeId);
        logger.debug("CLIENT_ID=" + clientID);
        logger.debug("ATTRIBUTE_ID=" + strAttributeId);
        String strAttributeName = null;
        String strAttributeKey = null;
        String strMapValue = null;
        String strMapValueInput = null;
        String strInvalidFlag = null;

        if ("insert".equals(strOperation) || "update".equals(strOperation)) {
            strAttributeName = (String)params.get("ATTRIBUTE_NAME");
            strAttributeKey = (String)params.get("ATTRIBUTE_KEY");
            strMapValue = (String)params.get("MAP_VALUE");
            strMapValueInput = (String)params.get("MAP_VALUE_INPUT");
            strInvalidFlag = (String)params.get("INVALID_FLAG");
            logger.debug("ATTRIBUTE_NAME=" + strAttributeName);
            logger.debug("ATTRIBUTE_KEY=" + strAttributeKey);
            logger.debug("MAP_VALUE=" + strMapValue);
            logger.debug("MAP_VALUE_INPUT=" + strMapValueInput);
            logger.debug("INVALID_FLAG=" + strInvalidFlag);
            // Errors are collected rather than thrown at once, so one request can report a code
            // for each failing field; the else-if chains keep it to at most one code per field.
            ValidationException validex = new ValidationException();

            // Checks run in order: blank, longer than 64 bytes, then checkKana; only the first
            // that fails records its code.
            if (isNullOrEmptyTrim(strAttributeName)) {
                logger.warn("ATTRIBUTE_NAME is null.");
                validex.setErrorList("RCA001");
            } else if (!checkBytesLenString(strAttributeName, 64)) {
                logger.warn("ATTRIBUTE_NAME is out of range.");
                validex.setErrorList("RCA011");
            } else if(!checkKana(strAttributeName)) {
                logger.warn("ATTRIBUTE_NAME is kana.");
                validex.setErrorList("RCA021");
            }

            // The key follows the same pattern, with a 256-byte limit and checkChar as the final
            // test.
            if (isNullOrEmptyTrim(strAttributeKey)) {
                logger.warn("ATTRIBUTE_KEY is null.");
                validex.setErrorList("RCA002");
            } else if (!checkBytesLenString(strAttributeKey, 256)) {
                logger.warn("ATTRIBUTE_KEY is out of range.");
                validex.setErrorList("RCA012");
            } else if (!checkChar(strAttributeKey)) {
                logger.warn("ATTRIBUTE_KEY is not href charactor.");
                validex.setErrorList("RCA031");
            }

            if (isNullOrEmptyTrim(strMapValue)) {
                logger.warn("MAP_VALUE is null.");
                validex.setErrorList("RCA003");
            }

            // MAP_VALUE_INPUT is checked only when MAP_VALUE is exactly "INPUT"; for any other map
            // value it is stored as received, which may be null.
            if ("INPUT".equals(strMapValue)) {
                if (isNullOrEmptyTrim(strMapValueInput)) {
                    logger.warn("MAP_VALUE_INPUT is null.");
                    validex.setErrorList("RCA004");
                } else if (!checkBytesLenString(strMapValueInput, 256)) {
                    logger.warn("MAP_VALUE_INPUT is out of range.");
                    validex.setErrorList("RCA013");
                }else if(!checkKana(strMapValueInput)){
                    logger.warn("MAP_VALUE_INPUT is kana.");
                    validex.setErrorList("RCA022");
                }
            }

            // Any value other than "1", null included, becomes "0", so INVALID_FLAG is written
            // only as "0" or "1".
            if(!"1".equals(strInvalidFlag))
                strInvalidFlag = "0";
            logger.debug("validex.getErrorSize() : " + validex.getErrorSize());

            if (validex.getErrorSize() > 0) {
                strForLogStatus = "OE0401";

                // The failure log pairs the operation's action code with a fixed error status and
                // an empty detail, and the throw that follows leaves the database untouched.
                LogManager.writeOperationLog(2,
                    new Timestamp(System.currentTimeMillis()), "web",
                    mLoginUserEntity.getLoginIDWithRealm(),
                    mLoginUserEntity.getGroupID(),
                    req.getRemoteAddr(), strForLogAction, strForLogStatus,"");
                throw validex;
            }
        }

        // One buffer is reused for the query; delete(0, capacity()) empties it, because
        // StringBuffer.delete clamps an end index past the length.
        StringBuffer sbPrepareQuery = new StringBuffer();

        try {
            // Changes take effect only at the commit after the selected statement; every catch
            // below rolls back, and finally closes the connection on all paths.
            this.createConnection("nanakodb");
            logger.debug("Message--->>>createConnection(\"nanakodb\")");

            if ("insert".equals(strOperation)) {
                sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
                sbPrepareQuery.append(
                    "insert into radius_attribute(ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,");
                sbPrepareQuery.append(
                    "INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG)");
                sbPrepareQuery.append(
                    " VALUES(nextval('RADIUS_ATTRIBUTE_ID'),?,?,?,?,?,?,?,?,?,?)");

                PreparedStatement stmtP = connection.prepareStatement(
                    sbPrepareQuery.toString());

                stmtP.setInt(1, Integer.parseInt(clientID));
                stmtP.setString(2, strAttributeName);
                stmtP.setString(3, strAttributeKey);
                stmtP.setString(4, strMapValue);
                stmtP.setString(5, strMapValueInput);
                stmtP.setString(6, strInvalidFlag);
                stmtP.setTimestamp(7,
                                   new Timestamp(System.currentTimeMillis()));
                stmtP.setTimestamp(8,
                                   new Timestamp(System.currentTimeMillis()));
                stmtP.setString(9, mLoginUserEntity.getLoginIDWithRealm());
                stmtP.setString(10, "0");

                logger.debug("stmtP------" + stmtP.toString());

                int NumOfUpdated = stmtP.executeUpdate();

                logger.debug("NumOfUpdated----" + NumOfUpdated);

                stmtP.close();

                // currval returns the value nextval last produced in this database session, so it
                // reads the ID just inserted; it must run after the insert and on the same
                // connection.
                String strCurrvalQuery =
                    "select currval('RADIUS_ATTRIBUTE_ID')";
                Statement stmtCurrval = connection.createStatement();
                ResultSet rsCurrval = stmtCurrval.executeQuery(strCurrvalQuery);
                rsCurrval.next();
                strAttributeId = rsCurrval.getString("currval");
                iAttributeId = Integer.parseInt(strAttributeId);
                logger.debug("strAttributeId : " + strAttributeId);

            } else if ("update".equals(strOperation)) {
                sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
                sbPrepareQuery.append(
                    "update radius_attribute set ATTRIBUTE_NAME=?,ATTRIBUTE_KEY=?,MAP_VALUE=?,MAP_VALUE_INPUT=?,");
                sbPrepareQuery.append(
                    "INVALID_FLAG=?,UPDATE_DATE=?,UPDATE_ID=?");
                // Only ATTRIBUTE_ID selects the row; CLIENT_ID, REGIST_DATE and DELETE_FLAG are
                // left as stored.
                sbPrepareQuery.append(" where ATTRIBUTE_ID=?");

                PreparedStatement stmtP = connection.prepareStatement(
                    sbPrepareQuery.toString());

                stmtP.setString(1, strAttributeName);
                stmtP.setString(2, strAttributeKey);
                stmtP.setString(3, strMapValue);
                stmtP.setString(4, strMapValueInput);
                stmtP.setString(5, strInvalidFlag);
                stmtP.setTimestamp(6,
                                   new Timestamp(System.currentTimeMillis()));
                stmtP.setString(7, mLoginUserEntity.getLoginIDWithRealm());
                stmtP.setInt(8, iAttributeId);

                logger.debug("stmtP------" + stmtP.toString());
                int NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated----" + NumOfUpdated);
                stmtP.close();
            } else if ("delete".equals(strOperation)) {
                sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
                // Deletion is logical: DELETE_FLAG becomes "1" with a fresh update stamp. The row
                // must match both client and attribute and not already be deleted, so repeating a
                // delete updates 0 rows without an error.
                sbPrepareQuery.append("update radius_attribute set");
                sbPrepareQuery.append(" UPDATE_DATE=?");
                sbPrepareQuery.append(",UPDATE_ID=?");
                sbPrepareQuery.append(",DELETE_FLAG=?");
                sbPrepareQuery.append(" where (CLIENT_ID=?)");
                sbPrepareQuery.append(" and (ATTRIBUTE_ID=?)");
                sbPrepareQuery.append(" and (DELETE_FLAG!='1')");

                PreparedStatement stmtP = connection.prepareStatement(
                    sbPrepareQuery.toString());

                stmtP.setTimestamp(1,
                                   new Timestamp(System.currentTimeMillis()));
                stmtP.setString(2, mLoginUserEntity.getLoginIDWithRealm());
                stmtP.setString(3, "1");
                stmtP.setInt(4, iClientId);
                stmtP.setInt(5, iAttributeId);

                logger.debug("stmtP------" + stmtP.toString());
                int NumOfUpdated = stmtP.executeUpdate();
                logger.debug("NumOfUpdated----" + NumOfUpdated);
                stmtP.close();
            }

            this.connection.commit();

        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +
                         ex.getSQLState());
            ex.printStackTrace();
            this.connection.rollback();

            // A database failure becomes a CommonException whose code depends on the operation.
            if ("insert".equals(strOperation)) {
                throw new CommonException("RDB023");
            } else if ("update".equals(strOperation)) {
                throw new CommonException("RDB025");
            } else if ("delete".equals(strOperation)) {
                throw new CommonException("RDB024");
            }
        } catch (jp.co.caldabex.util.CommonException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            this.connection.rollback();
            throw ex;
        } catch (Exception ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            ex.printStackTrace();
            this.connection.rollback();
            throw new CommonException("SYS020", ex);
        } finally {
            this.closeConnection("nanakodb");
            logger.debug("Message--->>>closeConnection(\"nanakodb\")");
        }

        // RadiusClientをリフレッシュする
        RadiusClient rc = new RadiusClient(mLoginUserEntity.
                                           getLoginIDWithRealm(),
                                           mLoginUserEntity.getGroupID(),
                                           req.getRemoteAddr(), "web");
        ArrayList errList = null;
        try {
            errList = rc.refreshRadiusClient();
        } finally {
            if (rc != null) {
                rc.destroy();
                rc = null;
            }
        }
        // The refresh error list, client ID and operation let the entry JSP report the outcome.
        req.setAttribute("REFRESH_ERR_LIST", errList);
        req.setAttribute("RADIUS_CLIENT_ID",clientID);
        req.setAttribute("OPERATION",strOperation);

        // 画面遷移
        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" +
                                Utilities.getJSPName(
            "JSP.RADIUS_ATTRIBUTE_ENTRY")).forward(req, res);

        logger.info(req.getRemoteAddr() + "," +
                    mLoginUserEntity.getLoginIDWithRealm() + "," +
                    mLoginUserEntity.getGroupID());
        // The success log detail is "attributeId:clientId", for example "15:3" after inserting
        // attribute 15 for client 3; for insert this ID is the sequence value, not the one sent in
        // the request.
        LogManager.writeOperationLog(2,
                                     new Timestamp(System.currentTimeMillis()),
                                     "web",
                                     mLoginUserEntity.getLoginIDWithRealm(),
                                     mLoginUserEntity.getGroupID(),
                                     req.getRemoteAddr(), strForLogAction,
                                     strForLogStatus,
                                     strAttributeId + ":" + clientID);

        logger.debug(getClass().toString() + ":End!");
    }
}
