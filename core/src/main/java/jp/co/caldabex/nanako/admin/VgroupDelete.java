/*
 * Deletes one virtual group identified by the VGROUP_ID URL parameter and then shows the deletion
 * result screen. On a single connection it marks the group row deleted and removes its membership
 * and permission rows, and it commits once after all three statements. Any failure rolls back and
 * is rethrown as a CommonException. After the connection is closed, the cached virtual group list
 * in the servlet context is rebuilt and an operation log entry is written.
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
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 仮想グループ削除処理
 */
public class VgroupDelete extends CommonController {

	static Logger logger = Logger.getLogger( GroupDelete.class.getName() );

	/**
	 * コンストラクタ
	 *
	 */
	public VgroupDelete() throws Exception {
		super( "VgroupDelete" );
	}

	/**
	 * メイン処理
	 *
	 * 仮想グループを削除し、仮想グループ一覧表示画面を表示します。
	 *
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString()+" :Start!");
        // Action and status codes for LogManager. The status is always success, because every
        // failure path throws before the log call.
        String strForLogAction="OA2505";//仮想グループ削除
		String strForLogStatus="OS0307";//成功

		HttpSession session=req.getSession(false);
		LoginUser login =  (LoginUser)session.getAttribute("LOGIN");

		String strOperation=(String)urlParameters.get("OPERATION");
		String strVgrpId=(String)urlParameters.get("VGROUP_ID");
		int NumOfUpdated=0;

		StringBuffer sbQuery=new StringBuffer();
		PreparedStatement stmtP = null;

		try{
			createConnection( "nanakodb" );
            logger.debug("Message--->>>createConnection(\"nanakodb\")");

			//仮想グループを削除
			sbQuery.append("update vgroup set");
		   	sbQuery.append(" UPDATE_DATE=?");
		   	sbQuery.append(",UPDATE_ID=?");
		  	// A logical delete: the row stays but gets DELETE_FLAG '1' with the current time and
		  	// login ID, and the DELETE_FLAG!='1' condition leaves an already deleted group
		  	// untouched.
		  	sbQuery.append(",DELETE_FLAG='1'");
			sbQuery.append(" where (VGROUP_ID=?)");
			sbQuery.append(" and (DELETE_FLAG!='1')");

			stmtP=connection.prepareStatement(sbQuery.toString());
			stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2, login.getLoginID());
			// VGROUP_ID must be numeric. A NumberFormatException here reaches the generic catch,
			// which rolls back and raises SYS019.
			stmtP.setInt(3, Integer.parseInt(strVgrpId));
			logger.debug("stmtP------"+stmtP.toString());

			// The row count is only logged, so the membership and permission deletes below still
			// run when no group row matched.
			NumOfUpdated=stmtP.executeUpdate();
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmtP.close();

			//仮想グループ所属を削除
			sbQuery.delete(0,sbQuery.capacity());
			sbQuery.append("delete from vgrp_belong where VGROUP_ID=?");

			stmtP=connection.prepareStatement(sbQuery.toString());
			stmtP.setInt(1, Integer.parseInt(strVgrpId));
			logger.debug("stmtP------"+stmtP.toString());

			NumOfUpdated=stmtP.executeUpdate();
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmtP.close();

			//仮想グループ特権を削除
			sbQuery.delete(0,sbQuery.capacity());
			sbQuery.append("delete from vgrp_permit where VGROUP_ID=?");

			stmtP=connection.prepareStatement(sbQuery.toString());
			stmtP.setInt(1, Integer.parseInt(strVgrpId));
			logger.debug("stmtP------"+stmtP.toString());

			NumOfUpdated=stmtP.executeUpdate();
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmtP.close();

			// Commit is reached only after all three statements succeed.
			connection.commit();
		}
		catch(SQLException ex) {
	  		logger.error(""+req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
	  		ex.printStackTrace();
  			connection.rollback();
	  		throw new CommonException("RDB024");
	  	}
	  	catch(CommonException ex) {
	  		logger.error(""+req.getRemoteAddr()+","+ex.getMessage());
			connection.rollback();
	  		throw ex;
	  	}
	  	catch(Exception ex) {
	  		logger.error(""+req.getRemoteAddr()+","+ex.getMessage());
	  		ex.printStackTrace();
	  		connection.rollback();
	  		throw new CommonException("SYS019");
	  	}
	  	finally {
			closeConnection( "nanakodb" );
            logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

	  	//実行後、仮想グループ一覧取得
	  	try {
	  		// Rebuilt after the commit so that the servlet-context list other screens read no
	  		// longer includes the deleted group.
	  		Vgroup vgrp = new Vgroup( (byte)1 );
	  		config.getServletContext().setAttribute( "VGROUP", vgrp );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
			throw new CommonException( "SYS019", ex );
		}

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.VGROUP_DELETE" ) ).forward( req, res );
		logger.info(""+req.getRemoteAddr()+","+login.getOrgLoginID()+","+strVgrpId+","+strOperation);
		LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",
			login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction,strForLogStatus,strVgrpId);

	}

}
