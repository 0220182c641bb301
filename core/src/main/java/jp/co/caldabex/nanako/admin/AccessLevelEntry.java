/*
 * Saves new names for the six access levels with LEVEL_ID 0 to 5, taken from parameters LEVEL0 to
 * LEVEL5. Every name is checked for presence and a 32-byte limit, and all failures are gathered
 * into one ValidationException. If there are no errors, the six updates run on one connection and
 * are committed together. The servlet-context ACCESS_LEVEL list is then reloaded so other screens
 * see the new names, and the request is forwarded and logged as a success. If there are errors, a
 * failure status is logged and the ValidationException is thrown without touching the database.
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
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * The "AccessLevelEntry" Controller
 *
 */
public class AccessLevelEntry extends CommonController {

  static Logger logger = Logger.getLogger(AccessLevelEntry.class.getName());

  
  /**
   * constructor
   */
  public AccessLevelEntry() throws Exception {
    super("AccessLevelEntry");
  }


  @Override
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
    
    super.processRequest(params, req, res, config);
    logger.debug(this.getClass().toString() + " :Start!");
    
	// The status starts empty and is set to the success or error code just before the log is
	// written.
	String strForLogAction = "OA1405";
	String strForLogStatus = "";
    
    // Get URL data
    HttpSession session   = req.getSession(false);
    LoginUser   login     = (LoginUser)session.getAttribute("LOGIN");
    // Array index i is also the LEVEL_ID updated below, so parameter LEVELn renames level n.
    String[] strLevel = new String[6];
    strLevel[0]  = (String)urlParameters.get("LEVEL0");
    strLevel[1] = (String)urlParameters.get("LEVEL1");
    strLevel[2]  = (String)urlParameters.get("LEVEL2");
    strLevel[3]   = (String)urlParameters.get("LEVEL3");
    strLevel[4]   = (String)urlParameters.get("LEVEL4");
    strLevel[5]   = (String)urlParameters.get("LEVEL5");

    // Validation
    ValidationException validex = new ValidationException();
    // Both checks run for every level, so errors for all six levels are reported together. The
    // codes are numbered per level; for example, an empty LEVEL2 adds GSB103, while an over-long
    // one adds GSB113.
    if(isNullOrEmpty(strLevel[0])) {
      validex.setErrorList("GSB101");
    }
    if(checkBytesLenString(strLevel[0], 32) == false) {
      validex.setErrorList("GSB111");
    }
    if(isNullOrEmpty(strLevel[1])) {
      validex.setErrorList("GSB102");
    }
    if(checkBytesLenString(strLevel[1], 32) == false) {
      validex.setErrorList("GSB112");
    }
    if(isNullOrEmpty(strLevel[2])) {
      validex.setErrorList("GSB103");
    }
    if(checkBytesLenString(strLevel[2], 32) == false) {
      validex.setErrorList("GSB113");
    }
    if(isNullOrEmpty(strLevel[3])) {
      validex.setErrorList("GSB104");
    }
    if(checkBytesLenString(strLevel[3], 32) == false) {
      validex.setErrorList("GSB114");
    }
    if(isNullOrEmpty(strLevel[4])) {
      validex.setErrorList("GSB105");
    }
    if(checkBytesLenString(strLevel[4], 32) == false) {
      validex.setErrorList("GSB115");
    }
    if(isNullOrEmpty(strLevel[5])) {
      validex.setErrorList("GSB106");
    }
    if(checkBytesLenString(strLevel[5], 32) == false) {
      validex.setErrorList("GSB116");
    }

    // (An error of the "Validation" was not found)
    StringBuffer sbPrepareQuery = new StringBuffer();
    // The database is written only when no validation error was collected.
    if( validex.getErrorSize() == 0 ) {
      try {
        // Fills the inherited connection field used below. The finally block closes it again
        // whatever the outcome.
        createConnection("nanakodb");
        logger.debug("Message--->>>createConnection(\"nanakodb\")");
        // update
        for(int i = 0 ; i < 6 ; i++ ) {
          // capacity() is at least the current length, and StringBuffer.delete treats an end past
          // the length as the length, so this empties the buffer before it is rebuilt.
          sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
          sbPrepareQuery.append(  "update access_level set")
                        .append(" LEVEL_NAME=?")
                        .append(" where (LEVEL_ID=?)");
          PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
          stmtP.setString(1, strLevel[i]);
          // Binds the loop index as the level ID, so iteration 3 updates the row with LEVEL_ID 3
          // using LEVEL3's text.
          stmtP.setInt(2, i);
          logger.debug("stmtP------" + stmtP.toString());
          // The row count is only logged. A level ID with no row updates nothing and is not
          // treated as an error.
          int NumOfUpdated = stmtP.executeUpdate();
          logger.debug("NumOfUpdated----" + NumOfUpdated);

          // close
          stmtP.close();          
        }
        // A single commit after all six updates, so a failure part-way leaves none of them saved
        // once the catch blocks roll back.
        connection.commit();
      } 
      catch(SQLException ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
        ex.printStackTrace();
        // The SQL error is logged here and the connection rolled back. The thrown RDB025 does not
        // carry the original exception.
        connection.rollback();
        throw new CommonException("RDB025");
      } 
      catch(CommonException ex) {
        // A CommonException is rethrown unchanged after the rollback, keeping its own error code.
        logger.error(req.getRemoteAddr() + "," + ex.getMessage());
        connection.rollback();
        throw ex;
      } 
      catch(Exception ex) {
        logger.error(req.getRemoteAddr() + "," + ex.getMessage());
        ex.printStackTrace();
        connection.rollback();
        throw new CommonException("SYS019");
      } 
      finally {
        closeConnection("nanakodb");
        logger.debug("Message--->>>closeConnection(\"nanakodb\")");
      }

      // Put data to context
      try {
        // Reloads the shared list so the context copy, which the access-control screens also read,
        // matches the names just saved.
        AccessLevel access_level  = new AccessLevel();
        config.getServletContext().setAttribute("ACCESS_LEVEL", access_level);
      } 
      catch(Exception ex) {
        ex.printStackTrace();
        throw new CommonException("SYS019", ex); 
      }

      ServletContext sc = config.getServletContext();
      sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ACCESS_LEVEL_ENTRY")).forward(req, res);
      logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() +","+login.getGroupID());
      
      // The success status is logged only after the forward returns normally.
      strForLogStatus = "OS0303";
      LogManager.writeOperationLog(2,
						new Timestamp(System.currentTimeMillis()),
				  		"web",
				  		login.getOrgLoginID(),
				  		login.getGroupID(),
				  		req.getRemoteAddr(),
				  		strForLogAction,
				  		strForLogStatus,
				  		"");
    } 
    else {	// (An error of the "Validation" was found)
    	
      // On validation failure the error status is logged first, then the collected errors are
      // thrown for the caller to handle.
      strForLogStatus = "OE0401";
      
      LogManager.writeOperationLog(2,
      		new Timestamp(System.currentTimeMillis()),
      		"web",
      		login.getOrgLoginID(),
      		login.getGroupID(),
      		req.getRemoteAddr(),
      		strForLogAction,
      		strForLogStatus,
      		"");
      
      throw validex;
    }
  }

}
