/*
 * Registers or edits a profile group from the submitted ID, name and description, and writes an
 * operation log either way. The name is checked for being empty, blank-only, too long, or already
 * used by another non-deleted group, and every failure is gathered into one ValidationException.
 * With no errors, the vgroup row is inserted or updated and committed on the "nanako" connection.
 * The shared pulldown list in the servlet context is then rebuilt and the request is forwarded to
 * the entry JSP. After an insert, the new sequence value replaces the ID, so the success logs
 * record the created group.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * プロファイルグループ登録用CSELController
 **/
public class VgroupEntry extends CommonController {
    // ロガー
    static Logger logger = Logger.getLogger(VgroupEntry.class.getName());

    public VgroupEntry() throws Exception {
        super("VgroupEntry");
    }

    @Override
    public void processRequest(Hashtable params, HttpServletRequest req,
            HttpServletResponse res, ServletConfig config)
            throws ServletException, IOException, SQLException,
            CommonException, Exception {
        // 継承元メソッドの呼び出し
        super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString() + " :Start!");

        //プロファイルグループ登録ログ出力用
        String strForLogAction = "";
        String strForLogStatus = "";

        // セッションを取得
        HttpSession session = req.getSession(false);
        // ログインユーザ情報を取得
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        // 遷移種別を取得 
        String strOperation = (String) urlParameters.get("OPERATION");

        // Only "insert" and "update" set the log action and status; any other value leaves both
        // empty, runs no SQL, and still reaches the forward and the logs.
        if (strOperation.equals("insert")) {
            //追加の場合
            strForLogAction = "OA2502";
            strForLogStatus = "OS0301";
        } else if (strOperation.equals("update")) {
            //変更の場合
            strForLogAction = "OA2503";
            strForLogStatus = "OS0302";
        }

        // プロファイルグループIDを取得
        String strVgroupId = (String) urlParameters.get("VGROUP_ID");
        // プロファイルグループ名を取得
        String strVgroupName = (String) urlParameters.get("VGROUP_NAME");
        // プロファイルグループ説明を取得
        String strVgroupOther = (String) urlParameters.get("VGROUP_OTHER");

        // 入力チェック
        ValidationException validex = new ValidationException();

        // グループ名
        if (isNullOrEmpty(strVgroupName)) {
            // 名前が未入力の場合
            validex.setErrorList("VGR001");
        } else if ((strVgroupName.replaceAll("\u3000", " ").trim().length() == 0)) {
            // 名前が空白のみの場合
            validex.setErrorList("VGR012");
        }
        // This runs separately from the empty and blank checks above, so one name can collect more
        // than one error code, such as VGR012 together with VGR011.
        if (!checkBytesLenString(strVgroupName, 32)) {
            // 32バイトを超える入力の場合
            validex.setErrorList("VGR011");
        }
        // For an update, excluding the group's own ID lets it keep its current name. For example,
        // name "Sales" with ID 5 builds "and VGROUP_NAME = 'Sales' and VGROUP_ID != 5". The ID
        // must parse as an int in both modes, and a non-numeric ID ends in SYS020.
        try {
            // 重複名称のチェック
            // Vgroup(String) takes the condition that follows its own "... where DELETE_FLAG != '1'" (it must start with "and")
            String strSql = "and VGROUP_NAME = '"
                    + Utilities.SQLEscape(strVgroupName)
                    + "' and VGROUP_ID != "
                    + Integer.parseInt(strVgroupId) + "";
            Vgroup vgrp = new Vgroup(strSql);

            // Any row returned means another live group already has this name.
            if (vgrp.size() > 0) {
                validex.setErrorList("VGR021");
            }
        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + ","
                    + ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommonException("SYS020", ex);
        }
        StringBuffer sbPrepareQuery = new StringBuffer();
        // エラーなし
        if (validex.getErrorSize() == 0) {
            try {
                // The inherited connection is opened here, committed after either statement,
                // rolled back in each catch, and always closed in the finally.
                createConnection("nanakodb");
                logger.debug("Message--->>>createConnection(\"nanakodb\")");
                // 追加
                if (strOperation.equals("insert")) {
                    sbPrepareQuery.append("insert into vgroup ");
                    sbPrepareQuery
                            .append("(VGROUP_ID,VGROUP_NAME,OTHER,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG,OWNER_ID) ");
                    sbPrepareQuery
                            .append("values (nextval('VGROUP_ID'),?,?,?,?,?,'0',?)");
                    PreparedStatement stmtP = connection
                            .prepareStatement(sbPrepareQuery.toString());

                    stmtP.setString(1, strVgroupName);
                    stmtP.setString(2, strVgroupOther);
                    // REGIST_DATE and UPDATE_DATE each come from their own clock read, so on
                    // insert they can differ by a millisecond.
                    stmtP.setTimestamp(3, new Timestamp(System
                            .currentTimeMillis()));
                    stmtP.setTimestamp(4, new Timestamp(System
                            .currentTimeMillis()));
                    stmtP.setString(5, login.getLoginID());
                    // OWNER_ID: the login's group (100 for the administrators' groups 1 and 2); VgroupSearchExecute searches by it
                    stmtP.setString(6, String.valueOf(Math.max(100, mLoginUserEntity.getGroupID())));
                    logger.debug("stmtP------" + stmtP.toString());
                    int NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated----" + NumOfUpdated);
                    stmtP.close();

                    //currvalで新しく挿入したレコードのIDを取得
                    String strCurrvalQuery = "select currval('VGROUP_ID')";
                    // currval must be read on the same connection as the nextval in the insert,
                    // and before it is closed, because it returns the value this session's nextval
                    // produced, whatever other sessions did meanwhile.
                    Statement stmtCurrval = connection.createStatement();
                    ResultSet rsCurrval = stmtCurrval
                            .executeQuery(strCurrvalQuery);
                    rsCurrval.next();
                    String strCurrval = rsCurrval.getString("currval");
                    // Later code uses the new ID for the info log and as the first part of the
                    // operation-log memo.
                    strVgroupId = strCurrval;
                } else if (strOperation.equals("update")) {
                    sbPrepareQuery.append("update vgroup set");
                    sbPrepareQuery.append(" VGROUP_NAME=?");
                    sbPrepareQuery.append(",OTHER=?");
                    sbPrepareQuery.append(",UPDATE_DATE=?");
                    sbPrepareQuery.append(",UPDATE_ID=?");
                    // The update matches only a live row with this ID. If the row is deleted or
                    // absent, zero rows change, and that count is only logged.
                    sbPrepareQuery.append(" where (VGROUP_ID=?)");
                    sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
                    PreparedStatement stmtP = connection
                            .prepareStatement(sbPrepareQuery.toString());

                    stmtP.setString(1, strVgroupName);
                    stmtP.setString(2, strVgroupOther);
                    stmtP.setTimestamp(3, new Timestamp(System
                            .currentTimeMillis()));
                    stmtP.setString(4, login.getLoginID());
                    // Parameter 5 is the ID already parsed during the duplicate check, so it
                    // reaches here only in numeric form.
                    stmtP.setInt(5, Integer.parseInt(strVgroupId));
                    logger.debug("stmtP------" + stmtP.toString());
                    int NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated----" + NumOfUpdated);
                    stmtP.close();
                }
                connection.commit();
            } catch (SQLException ex) {
                logger.error(req.getRemoteAddr() + "," + ex.getMessage() + ","
                        + ex.getSQLState());
                ex.printStackTrace();

                // Rolls back, then reports RDB023 for an insert or RDB025 for an update; the
                // SQLException itself goes only to the log.
                connection.rollback();
                if (strOperation.equals("insert"))
                    throw new CommonException("RDB023");
                else if (strOperation.equals("update"))
                    throw new CommonException("RDB025");
            } catch (CommonException ex) {
                logger.error(req.getRemoteAddr() + "," + ex.getMessage());
                // A CommonException raised inside the transaction is rethrown unchanged after the
                // rollback.
                connection.rollback();
                throw ex;
            } catch (Exception ex) {
                logger.error(req.getRemoteAddr() + "," + ex.getMessage());
                ex.printStackTrace();
                connection.rollback();
                throw new CommonException("SYS019");
            } finally {
                closeConnection("nanakodb");
                logger.debug("Message--->>>closeConnection(\"nanakodb\")");
            }

            // リクエストデータ保持用
            String strNextHandler = null;
            String strNextOperation = null;
            // 検索結果のプロファイルグループ
            Vgroup vgroup = null;

            // The session's "VGROUP" holds the previous search result. With none, or an empty one,
            // the search screen is asked to list "all"; otherwise it is asked to "refresh".
            vgroup = (Vgroup) session.getAttribute("VGROUP");
            // 一覧取得
            if ((vgroup == null) || (vgroup.size() == 0)) {
                strNextHandler = "VgroupSearchInput";
                strNextOperation = "all";
            } else {
                strNextHandler = "VgroupSearchInput";
                strNextOperation = "refresh";
            }

            req.setAttribute("HANDLER", strNextHandler);
            req.setAttribute("NEXT_OPERATION", strNextOperation);
            req.setAttribute("OPERATION", strOperation);
            try {
                // The list is rebuilt and stored under the servlet-context key "VGROUP", which
                // VgroupMemberExport also reads, so the new or renamed group appears there.
                Vgroup vgroup_pulldown = new Vgroup((byte) 1);
                config.getServletContext().setAttribute("VGROUP",
                        vgroup_pulldown);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CommonException("SYS019", ex);
            }

            ServletContext sc = config.getServletContext();
            // The forward happens before the logs, so both log writes run only after the JSP
            // returns.
            sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.VGROUP_ENTRY"))
                    .forward(req, res);

            // メッセージログ
            // プロファイルグループ情報登録・編集完了
            logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + ","
                    + strVgroupId + "," + strOperation);
            //管理操作ログ出力
            LogManager.writeOperationLog(2,//LOGTYPE
                    new Timestamp(System.currentTimeMillis()),//LOG_TIME
                    "web",//OPERATION_INTERFACE
                    login.getOrgLoginID(),//LOGINID  
                    login.getGroupID(), //GROUP_ID    
                    req.getRemoteAddr(), //CLIENT_IP
                    strForLogAction, //ACTION  
                    strForLogStatus, //STATUS  
                    (strVgroupId + "," + strVgroupName));//MEMO
        } else {
            // エラーがある場合　
            //失敗
            strForLogStatus = "OE0401";
            //管理操作ログ出力
            LogManager
                    .writeOperationLog(
                            2, //LOGTYPE    
                            new Timestamp(System.currentTimeMillis()),//LOG_TIME 
                            "web",//OPERATION_INTERFACE  
                            login.getOrgLoginID(),//LOGINID       
                            login.getGroupID(), //GROUP_ID       
                            req.getRemoteAddr(), //CLIENT_IP  
                            strForLogAction, //ACTION      
                            strForLogStatus, //STATUS   
                            "");//MEMO 

            // On the failure path, status OE0401 is logged with an empty memo. The exception
            // thrown carries every error code collected above.
            throw validex;
        }
    }
}
