/*
 * Soft-deletes one access-control entry chosen by the ACL_NO request parameter. It marks the
 * access_ctl row deleted, clears the entry's SSO permissions, and removes its grp_permit and
 * vgrp_permit rows, committing once on the inherited connection. Any failure rolls back and
 * surfaces as a CommonException. After the database work it refreshes the ACL URL data through the
 * base class, forwards to the delete JSP with any error text, and only then writes the info and
 * operation logs.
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

import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.SsoClear;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * アクセス制御削除クラス
 *
 */
public class AccessCtlDelete extends AbsAccessCtl {

	/**
	 * constructor
	 *
	 * @exception Exception
	 */
	public AccessCtlDelete() throws Exception {
		super("AccessCtlDelete");
		this.logger = Logger.getLogger(AccessCtlDelete.class.getName());
	}

	/**
	 * リクエスト処理用メソッド
	 *
	 * リクエストを処理します。
	 *
	 * @param params   ハッシュテーブル
	 * @param req   HTTPサーブレットリクエスト
	 * @param res   HTTPサーブレットレスポンス
     * @param config サーブレットコンフィグ
	 * @exception ServletException
	 * @exception IOException
	 * @exception SQLException
	 * @exception CommonException
	 * @exception Exception
	 */
	public void processRequest( Hashtable params
	                          , HttpServletRequest req
	                          , HttpServletResponse res
	                          , ServletConfig config )
				throws ServletException, IOException, SQLException,
				CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug( this.getClass().toString() + " :Start!" );

		// Fixed operation-log action and status codes for a delete; they are written only after a
		// successful forward.
		String strForLogAction   = "OA1404";
		String strForLogStatus   = "OS0307";
		//セッション情報を取得する。
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		String strOperation        = (String)urlParameters.get("OPERATION");
		String strAcl_NO           = (String)urlParameters.get("ACL_NO");

		PreparedStatement stmtP=null;
		StringBuffer sbPrepareQuery = null;
		try{
			sbPrepareQuery = new StringBuffer();
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");

			// A logical delete: the row stays but DELETE_FLAG becomes '1', and the extra condition
			// leaves an already-deleted row untouched, so a repeated request updates zero rows.
			sbPrepareQuery.append ("update access_ctl set      ");
			sbPrepareQuery.append ("       UPDATE_DATE   = ? , ");
			sbPrepareQuery.append ("       UPDATE_ID     = ? , ");
			sbPrepareQuery.append ("       DELETE_FLAG   = ?   ");
			sbPrepareQuery.append ("where  (ACL_NO       = ?)  ");
			sbPrepareQuery.append ("and    (DELETE_FLAG !='1') ");

			stmtP=connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
			stmtP.setString(2, login.getLoginID());
			stmtP.setString(3, "1");
			stmtP.setInt(4, Integer.parseInt(strAcl_NO));
			logger.debug("stmtP------"+stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			stmtP = null;

			// SSOパーミッション削除
			SsoClear.deleteSso(Short.parseShort(strAcl_NO), login.getLoginID());
			
			// Group permissions for the entry are removed outright rather than flagged;
			// vgrp_permit below follows the same pattern.
			stmtP=connection.prepareStatement("delete from grp_permit where ACL_NO = ?");
			stmtP.setString(1, strAcl_NO);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			stmtP = null;

			stmtP=connection.prepareStatement("delete from vgrp_permit where ACL_NO = ?");
			stmtP.setString(1, strAcl_NO);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			stmtP = null;

			// Committed once after all three statements and the SSO call; each catch below calls
			// rollback instead.
			connection.commit();

		}catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage()+","+ex.getSQLState());
			ex.printStackTrace();
			// SQL errors are logged with the client address and SQLState, rolled back, and
			// replaced by the fixed code RDB024, so the original exception is not passed on.
			connection.rollback();
			//SQLExceptionの場合はCommonExceptionに包み込む
			throw new CommonException("RDB024");
		}catch(CommonException ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			connection.rollback();
			throw ex;
		}catch(Exception ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		}finally{
			if ( stmtP != null ){
				stmtP.close();
				stmtP = null;
			}
			// Runs on success and failure alike, so the statement and the named connection are
			// released even while an exception propagates.
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

		//-------------------------
		//URL経路の取得
		//----------------------------

		// エラーフラグ
		boolean[] errFlgs = null;
		// エラーメッセージ
		String errMsg = null;
		try {
			// 処理の実態メソッド
			errFlgs = super.requestACL_URL();
			// エラー情報を取得する
			errMsg = super.getErrMsg(errFlgs);
		}
		catch(CommonException ex) {
			// エラーメッセージ
			ex.printStackTrace();
			// A failure while refreshing the URL data does not abort the request; a generic error
			// row is shown on the next page instead.
			errMsg = STR_ERROR_HTML_HEADER + STR_OTHER_ERROR + "<hr></td></tr>";
		}
		req.setAttribute("REQ_ERR_MSG", errMsg);

		//次の画面に遷移
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ACCESS_CTL_DELETE")).forward(req,res);

  		// These logs run only after the forward returns, so an exception from the JSP dispatch
  		// skips them.
  		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID()+","+login.getGroupID()+","+strAcl_NO+","+strOperation);
  		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),
					     "web", login.getOrgLoginID(),login.getGroupID(), req.getRemoteAddr(),
					     strForLogAction, strForLogStatus, strAcl_NO);
	}

}
