/*
 * Saves the edited send-message settings for a numbered set of rows. Parameters suffixed
 * 1..SendMessageNumber are read and normalised into parallel arrays, and each rule is checked. The
 * first failure is recorded in a ValidationException, which is thrown after an OE0401 operation
 * log and before any database access. Valid input updates each send_message row by ID in one
 * transaction, then forwards to the result JSP and logs OS0303.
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
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class SendMessageEntry extends CommonController
{
  /**
   * Log lines from this class appear under SetupInfoEntry's logger name.
   */
  static Logger logger=Logger.getLogger(SetupInfoEntry.class.getName());
  /**
   * The action code is fixed; the status field is set to the failure or success code just before
   * each operation-log write.
   */
  protected String strForLogAction = "OA1301";		// 操作名
  protected String strForLogStatus = "";				// ステータス

  public SendMessageEntry()

  throws Exception{
    super("SendMessageEntry");
  }

  public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res,ServletConfig config)

  throws ServletException, IOException, SQLException, CommonException, Exception{

    super.processRequest(params,req,res,config);
    logger.debug(this.getClass().toString()+":Start!");

    HttpSession session = req.getSession(false);
    LoginUser login=(LoginUser)session.getAttribute("LOGIN");

    String strOperation = (String)urlParameters.get("OPERATION");	// OPERATION

    // Not guarded: a missing or non-numeric count throws NumberFormatException out of the method.
    int sendMessageNumber = Integer.parseInt((String)urlParameters.get("SendMessageNumber"));

    ValidationException validex = new ValidationException();	// エラー用
    // The count can't exceed the number of URL parameters. Out of range, for example 50 with 20
    // parameters, records SNM001 and forces 0 so the arrays are empty and the loop is skipped.
    if (sendMessageNumber < 0 || sendMessageNumber > urlParameters.size()) {
      validex.setErrorList("SNM001");
      sendMessageNumber = 0;
    }

    String[] strId = new String[sendMessageNumber];
    String[] strSendFlag = new String[sendMessageNumber];
    String[] strSubject = new String[sendMessageNumber];
    String[] strContent = new String[sendMessageNumber];
    String[] strLoginIdFlag = new String[sendMessageNumber];
    String[] strPasswordFlag = new String[sendMessageNumber];
    String[] strToUser = new String[sendMessageNumber];
    String[] strAppendMail = new String[sendMessageNumber];

    for (int i=0; i<sendMessageNumber; i++) {
      strId[i] = (String)urlParameters.get("ID" + (i+1));
      strSendFlag[i] = (String)urlParameters.get("SEND_FLAG" + (i+1));			// Mail transmit/Not Send
      // Any flag value other than exactly "1", including absent, becomes "0", so the later
      // Integer.parseInt on the flags can't fail.
      if(isNullOrEmpty(strSendFlag[i])||!strSendFlag[i].equals("1")){
        strSendFlag[i] = "0";
      }

      strSubject[i] = (String)urlParameters.get("SUBJECT" + (i+1));
      // Each check breaks out at its first failure, so at most one error is recorded per request
      // and later rows are left unfilled; the exception is thrown before they are used.
      if(isNullOrEmpty(strSubject[i])){
        validex.setErrorList("SNM001");
        break;
      }

      strContent[i] = (String)urlParameters.get("CONTENT" + (i+1));
      // Content that is only whitespace counts as empty, though the untrimmed text is what gets
      // stored.
      if(isNullOrEmpty(strContent[i].trim())){
        validex.setErrorList("SNM002");
        break;
      }

      strLoginIdFlag[i] = (String)urlParameters.get("LOGIN_ID_FLAG" + (i+1));	// Indication of a login ID/Nonindication
      if(isNullOrEmpty(strLoginIdFlag[i])||!strLoginIdFlag[i].equals("1")){
        strLoginIdFlag[i] = "0";
      }

      strPasswordFlag[i] = (String)urlParameters.get("PASSWORD_FLAG" + (i+1));	// Indication of a password/Nonindication
      if(isNullOrEmpty(strPasswordFlag[i])||!strPasswordFlag[i].equals("1")){
        strPasswordFlag[i] = "0";
      }

      strToUser[i] = (String)urlParameters.get("TO_USER" + (i+1));
      if(isNullOrEmpty(strToUser[i])||!strToUser[i].equals("1")){
        strToUser[i] = "0";
      }

      // (Append Mail)
      strAppendMail[i] = (String)urlParameters.get("APPEND_MAIL" + (i+1));
      // Addresses are validated before line breaks are normalised; checkMail is inherited and its
      // rules are not shown.
      if(!checkMail(strAppendMail[i])){
        validex.setErrorList("SNM003");
        break;
      }
      // CRLF is replaced first so it becomes one ";" rather than two. For example, "a@x\r\nb@y"
      // becomes "a@x;b@y".
      strAppendMail[i] = Utilities.substitute(strAppendMail[i], "\r\n", ";");
      strAppendMail[i] = Utilities.substitute(strAppendMail[i], "\r", ";");
      strAppendMail[i] = Utilities.substitute(strAppendMail[i], "\n", ";");

      String strNeceMail = (String)urlParameters.get("NECE_MAIL" + (i+1));	// Email address of needing attention
      // A present NECE_MAIL is put in front of the extra addresses. For example, "n@x" with
      // "a@x;b@y" gives "n@x;a@x;b@y", and with no extras it gives just "n@x".
      if(!isNullOrEmpty(strNeceMail)){
        if(!checkMail(strNeceMail)){
          validex.setErrorList("SNM005");
          break;
        }
        if(isNullOrEmpty(strAppendMail[i])){
          strAppendMail[i] = strNeceMail;
        }else{
          strAppendMail[i] = strNeceMail + ";" + strAppendMail[i];
        }
      } else {
        // The row whose ID is "4" must have a NECE_MAIL address.
        if(strId[i].equals("4")){
          validex.setErrorList("SNM004");
          break;
        }
      }
    }
    // Any error is logged with the failure status under the original login ID, then thrown; no
    // connection has been opened yet.
    if (validex.getErrorSize() > 0){
      strForLogStatus = "OE0401";
      LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
      throw validex;
    }

/////   以降データベース操作   //////////////////////////////////////////////////
    StringBuffer sbPrepareQuery = new StringBuffer();
    try{
      // If opening fails, the connection is closed again before the exception is rethrown.
      createConnection("nanakodb");
      logger.debug("Message □>createConnection(\"nanakodb\")");
    }catch(CommonException comex){
      logger.error(req.getRemoteAddr()+","+comex.getMessage());
      closeConnection("nanakodb");
      logger.debug("Message □>closeConnection(\"nanakodb\")");
      throw comex;
    }

    try{
      for (int i=0; i < sendMessageNumber; i++) {
        // Deleting up to the capacity, which is always at least the length, empties the buffer for
        // this row's SQL.
        sbPrepareQuery.delete(0,sbPrepareQuery.capacity());

        sbPrepareQuery.append("update send_message set");
        sbPrepareQuery.append(" SEND_FLAG=?");								// Sending indication of a mail
        sbPrepareQuery.append(",SUBJECT=?");							// Subject of a mail
        sbPrepareQuery.append(",CONTENT=?");									// Content of a mail text
        sbPrepareQuery.append(",LOGIN_ID_FLAG=?");							// Indication of a LoginID
        sbPrepareQuery.append(",PASSWORD_FLAG=?");						// Indication of a Password
        sbPrepareQuery.append(",TO_USER=?");								// TO USER
        sbPrepareQuery.append(",APPEND_MAIL=?");						// Address to send besides a mailing address
        sbPrepareQuery.append(" where ID=?");									// WHERE
        PreparedStatement stmtP=connection.prepareStatement(sbPrepareQuery.toString());
        stmtP.setInt(1,Integer.parseInt(strSendFlag[i]));
        stmtP.setString(2,strSubject[i]);
        stmtP.setString(3,strContent[i]);
        stmtP.setInt(4,Integer.parseInt(strLoginIdFlag[i]));
        stmtP.setInt(5,Integer.parseInt(strPasswordFlag[i]));
        stmtP.setInt(6,Integer.parseInt(strToUser[i]));
        stmtP.setString(7,strAppendMail[i]);
        // A non-numeric ID throws NumberFormatException here, which the generic catch turns into a
        // rollback and SYS019.
        stmtP.setInt(8,Integer.parseInt(strId[i]));
        logger.debug("stmtP □> " + stmtP.toString());
        int NumOfUpdated = stmtP.executeUpdate();
        logger.debug("NumOfUpdated----"+NumOfUpdated);
        stmtP.close();
      }
      // Committing once after the loop makes all rows succeed or none; either catch rolls back
      // every update from this request.
      connection.commit();
    }catch (SQLException ex){
      logger.error(req.getRemoteAddr()+","+ex.getMessage() + "," + ex.getSQLState());
      ex.printStackTrace();
      connection.rollback();
      throw new CommonException("RDB025");
    }catch (Exception e){
      logger.error(req.getRemoteAddr()+","+e.getMessage());
      e.printStackTrace();
      connection.rollback();
      throw new CommonException("SYS019");
    }finally{
      // Closes the connection on success and on both failure paths.
      closeConnection("nanakodb");
      logger.debug("Message--->>>closeConnection(\"nanakodb\")");
    }

    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SendMessageEntry")).forward(req, res);
    logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
    // log 取得
      strForLogStatus = "OS0303";
    // The success log uses getLoginID, while the failure log above uses getOrgLoginID.
    LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
    return;
  }
}
