/*
 * Deletes one SP record, chosen by the numeric SP_ID URL parameter, and then reports the outcome
 * on a JSP. The SP name is read first, and rows for that id are removed from sp_info,
 * sp_grp_permit, sp_vgrp_permit and sp_federation on one pooled connection, which is then
 * committed. If an exception occurs after the connection exists, the work is rolled back, a
 * failure entry is written to the operation log and a CommonException is raised. After a
 * successful delete, ExecReflectAPI.requestInfo_URL is called, any failures it reports are
 * gathered into REQ_ERR_MSG, and the request is forwarded to the JSP; a success entry is logged
 * last.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.Connection;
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

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.util.ExecReflectAPI;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SpInfoCtlDelete extends CommonController{
	static Logger logger =Logger.getLogger(SpInfoCtlDelete.class.getName());
	/**
	 * Loaded once, when the class is initialised, in the admin locale; it supplies the em.failGet
	 * and em.someTrouble message texts used after the delete.
	 */
	static ResourceBundle rbSpfed = ResourceBundle.getBundle("spfed", Utilities.getAdminLocale());
	public SpInfoCtlDelete() throws Exception {
		super("SpInfoCtlDelete");
	}

	public void processRequest(Hashtable parameters,HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException,CommonException,Exception{
		super.processRequest(parameters,req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");

		String log_action = "OA3704";
		// A missing SP_ID gives null here, and Integer.parseInt(null) throws
		// NumberFormatException, so it is handled like non-numeric input.
		String strSpId = (String)super.urlParameters.get("SP_ID");
		int spId = 0;
		Connection con = null;
		PreparedStatement stmtP = null;
		SPInfo spInfo = null;
		String spName ="";

		try{
			spId = Integer.parseInt(strSpId);
		}catch(NumberFormatException nfe){
			logger.error(req.getRemoteAddr()+ "," +nfe.getMessage());
			logger.debug(this.getClass().toString() + " :End!");
			// The SP name is not known yet, so the literal text "SP_ID unknown" is logged in its
			// place.
			OutputLog(req,log_action,"OE0405","SP_ID unknown");
			throw new CommonException("SYS020",nfe);
		}

		try{
			// The name is read before any delete so it can still be logged afterwards. If this
			// lookup throws, spName stays "" and that empty name goes into the failure log.
			spInfo = new SPInfo("SELECT sp_name FROM sp_info WHERE sp_id = "+ spId);
			spName=spInfo.getString("SP_NAME");
			int iNumDeleted = 0;
			createConnection("nanakodb");
			con = getConnection();

			// The four deletes share one connection and one sp_id binding. Rows in the three
			// permit and federation tables are removed along with the sp_info row, and a count of
			// 0 for any table is only logged, never treated as an error.
			stmtP = con.prepareStatement("DELETE FROM sp_info WHERE sp_id = ? ");
			stmtP.setInt(1,spId);
			iNumDeleted = stmtP.executeUpdate();
			logger.debug("stmtP------"+stmtP.toString());
			logger.debug(" Number Of Deleted----"+iNumDeleted);
			stmtP.close();
			stmtP = null;

			stmtP = con.prepareStatement("DELETE FROM sp_grp_permit WHERE sp_id = ? ");
			stmtP.setInt(1,spId);
			iNumDeleted = stmtP.executeUpdate();
			logger.debug("stmtP------"+stmtP.toString());
			logger.debug(" Number Of Deleted----"+iNumDeleted);
			stmtP.close();
			stmtP = null;

			stmtP = con.prepareStatement("DELETE FROM sp_vgrp_permit WHERE sp_id = ? ");
			stmtP.setInt(1,spId);
			iNumDeleted = stmtP.executeUpdate();
			logger.debug("stmtP------"+stmtP.toString());
			logger.debug(" Number Of Deleted----"+iNumDeleted);
			stmtP.close();
			stmtP = null;

			stmtP = con.prepareStatement("DELETE FROM sp_federation WHERE sp_id = ? ");
			stmtP.setInt(1,spId);
			iNumDeleted = stmtP.executeUpdate();
			logger.debug("stmtP------"+stmtP.toString());
			logger.debug(" Number Of Deleted----"+iNumDeleted);
			stmtP.close();
			stmtP = null;

			// The commit is reached only after all four deletes succeed; an exception at any
			// earlier step skips it and falls into a catch block that rolls back.
			con.commit();
		}catch(SQLException ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() +","+ ex.getSQLState());
			if(con != null){
				con.rollback();
			}
			OutputLog(req,log_action,"OE0405",spName);
			// Any SQL failure reaches the caller as code RDB024; the SQL state and message are
			// kept only in the error log.
			throw new CommonException("RDB024");
		}catch(CommonException ex){
			logger.error(req.getRemoteAddr()+","+ex.getMessage());
			if(con != null){
				con.rollback();
			}
			OutputLog(req,log_action,"OE0405",spName);
			// Framework exceptions are rethrown unchanged so their own error code reaches the
			// caller; other unexpected exceptions are mapped to SYS019 below.
			throw ex;
		}catch(Exception ex){
			logger.error(req.getRemoteAddr() +","+ ex.getMessage());
			if(con != null){
				con.rollback();
			}
			OutputLog(req,log_action,"OE0405",spName);
			throw new CommonException("SYS019");
		}finally{
			if(stmtP != null){
				stmtP.close();
				stmtP = null;
			}
			// Runs on both success and failure, so the named "nanakodb" connection is released
			// even after a rollback.
			closeConnection("nanakodb");
		}

		StringBuffer errMsg = new StringBuffer();
		try{
			// Each non-empty string in the result is treated as a target that failed and is added
			// to the message with the em.failGet text. For example, {"", "a"} yields "a" followed
			// by that text, while an all-empty result leaves the message empty.
			String[] ret = ExecReflectAPI.requestInfo_URL("getSP_URL_gsb");

			for(int i=0; i<ret.length; i++){
				if(!ret[i].isEmpty()){
					errMsg.append(ret[i]);
					errMsg.append(rbSpfed.getString("em.failGet"));
					logger.error("Error reflectAPI Call to:"+ret[i]);
				}
			}
		}catch(CommonException e){
			// A CommonException from the call does not undo the delete, which is already
			// committed; it only adds the generic em.someTrouble text to the message.
			errMsg.append(rbSpfed.getString("em.someTrouble"));
			logger.error("Error reflectAPI Call" +e.getErrorMessage());
		}

		// An empty string here means no failures were reported after the delete.
		req.setAttribute("REQ_ERR_MSG",errMsg.toString());

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SP_INFO_CTL_DELETE")).forward(req,res);

		// The success entry is written only after the forward returns normally.
		OutputLog(req,log_action,"OS0307",spName);
	}

	/**
	 * Writes one operation-log entry stamped with the current time and the login and group of the
	 * logged-in user. Any exception is caught and logged, so a logging failure never replaces the
	 * exception or response of the caller.
	 */
	private void OutputLog(HttpServletRequest req,String log_action,String log_status,String spName){
		try{
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			LogManager.writeOperationLog(2
					,ts
					,"web"
					,super.login.getOrgLoginID()
					,super.login.getGroupID()
					,req.getRemoteAddr()
					,log_action
					,log_status
					,spName
			);
		}catch(Exception e){
			logger.error("ERROR!! output OPERATION_LOG");
		}finally{
			logger.debug(this.getClass().toString() + " :End!");
		}
	}
}
