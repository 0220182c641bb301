/*
 * Empties the CANDIDATE_SPOOL table on the dirdb connection with one committed statement. It then
 * forwards to the JSP named by JSP.DirectoryEntry with OPERATION DEL and a STATUS of OK or NG. On
 * any failure it rolls back and rethrows as a CommonException. The finally block closes the
 * connection on every path.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * このクラスは、既存のCANDIDATEを削除を実行する為の画面制御に特化したものです。
 * 
 */
public class DirectoryAllDelete extends CommonController {
	
	/**
	 * ログを出力する為のインスタンス
	 */
	static Logger logger  = Logger.getLogger(DirectoryAllDelete.class.getName());
	
	/**
	 * コンストラクタ
	 */
	public DirectoryAllDelete() throws Exception {
		super();
	}
	
	/**
	 * 既存のCANDIDATEを削除を実行する為の画面制御に特化したメソッド
	 * @param params リクエストパラメータ
	 * @param req HttpServletRequestオブジェクト
	 * @param res HttpServletResponseオブジェクト
	 * @param config ServletConfigオブジェクト
	 * @throws ServletException Servlet例外
	 * @throws IOException 入出力例外
	 * @throws SQLException SQLException
	 * @throws CommonException 共通例外
	 * @throws Exception 一般例外
	 */
 	@Override
 	public void processRequest(Hashtable params
									,HttpServletRequest req
   								,HttpServletResponse res
   								,ServletConfig config)
   					throws ServletException
   												,IOException
   												,SQLException
   												,CommonException
   												,Exception {

 		super.processRequest(params, req, res, config);
	    
	    logger.debug(this.getClass().toString() + " :Start!");
			
 		HttpSession session = req.getSession(false);
 		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

 		// There is no WHERE clause: every row of CANDIDATE_SPOOL is removed, whatever the session
 		// or request holds.
 		String strDel = "DELETE FROM CANDIDATE_SPOOL";
 		
 		int NumOfUpdated = 0;
 		
 		try {
 	        // connection, used below, is an inherited field. The finally block pairs this call
 	        // with closeConnection("dirdb").
 	        createConnection("dirdb");
 	        
 	        logger.debug("Message--->>>createConnection(\"dirdb\")");
 	        
	        PreparedStatement stmtP=null;
	        stmtP=connection.prepareStatement(strDel);
	        
	        logger.debug("stmtP------"+stmtP.toString());
	        	        	         	        
	        NumOfUpdated = stmtP.executeUpdate();
	        logger.debug("NumOfUpdated----"+NumOfUpdated);
	        
	        stmtP.close();
	        // The commit runs only after executeUpdate succeeds. Any exception before it reaches a
	        // catch that rolls back.
	        connection.commit();
 		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr()
														+ "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			connection.rollback();
			// SQL errors map to RDB024, a CommonException is rethrown unchanged, and other
			// exceptions map to SYS019.
			throw new CommonException("RDB024");
		} catch (CommonException ex) {
			logger.error(req.getRemoteAddr()
														+ "," + ex.getMessage());
			connection.rollback();
			throw ex;
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr()
														+ "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		} finally {
		    closeConnection("dirdb");
		    logger.debug("Message--->>>closeConnection(\"dirdb\")");
		}	
 		String sarf = "";
 		// STATUS follows the row count. Deleting from an already empty table gives 0 rows and
 		// reports NG even though the statement succeeded.
 		if(NumOfUpdated>0){
 			sarf = "OK";
 		} else {
 			sarf = "NG";
 		}
 		
 		session.setAttribute("LOGIN",login); 
		req.setAttribute("OPERATION","DEL");
		
		req.setAttribute("STATUS",sarf);	
	
		// CODE is always NG for this screen.
		req.setAttribute("CODE","NG");	

		ServletContext sc=config.getServletContext();
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.DirectoryEntry")).forward(req,res);

		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}

}
