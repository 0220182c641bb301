/*
 * Logically deletes one service, chosen by the SERVICE_NO URL parameter, by setting DELETE_FLAG to
 * '1' in service_info and service_control rather than removing rows. Both updates run on one
 * "nanakodb" connection and are committed together. On any failure, rollback is called and RDB024
 * is raised for SQL errors or SYS019 otherwise. The connection is closed in every case. Afterwards
 * createListFile runs and its outcome goes to the delete JSP as FILE_RESULT, and the operation is
 * logged with action OA1604 and status OS0307.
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

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>Title:ServiceInfoDelete</p>
 */
public class ServiceInfoDelete extends ServiceRegist {

	/**
	 * コンストラクタ
	 * @exception Exception
	*/
	public ServiceInfoDelete() throws Exception {
		super("ServiceInfoDelete");
		// Replaces the inherited logger so messages carry this class name.
		logger = Logger.getLogger(ServiceInfoDelete.class.getName());
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		// Inherited fields, set here and read by the operation log call at the end.
		strForLogAction = "OA1604";
		strForLogStatus = "OS0307";

		//セッション変数の取得
		req.getSession(false);

		//実行者のログインID
		String executor_login_id = mLoginUserEntity.getLoginID();
		//実行者のログインID+Realm
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		//実行者のグループID
		int executor_group_id = mLoginUserEntity.getGroupID();
		//サービス番号
		String strService_No = (String)urlParameters.get("SERVICE_NO");

		//プリペアドステートメント
		PreparedStatement stmtP = null;
		//プリペアドクエリ文字列
		StringBuffer sbPrepareQuery = new StringBuffer();


		//システムデータベースのコネクションを取得
		try	{
			// If opening fails, closeConnection still runs before the exception is rethrown, so
			// cleanup happens on this path too.
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");
		} catch	(CommonException ex) {
			logger.error(req.getRemoteAddr() + "," +
						 ex.getMessage());
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			//エラーページ
			throw ex;
		}

		try	{
			//フラグを変更「１」
			sbPrepareQuery.append("update service_info set");

			//編集日付
			sbPrepareQuery.append(" UPDATE_DATE=?");
			//編集者
			sbPrepareQuery.append(",UPDATE_ID=?");
			//削除フラグ
			sbPrepareQuery.append(",DELETE_FLAG=?");

			sbPrepareQuery.append(" where");
			sbPrepareQuery.append(" (SERVICE_NO=?)");
			// The DELETE_FLAG condition skips rows already flagged, so deleting the same service
			// twice updates 0 rows and still succeeds; NumOfUpdated is only logged, never checked.
			sbPrepareQuery.append(" and (DELETE_FLAG!='1')");

			//サービステーブルの論理削除
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
			stmtP.setString(2, executor_login_id);
			stmtP.setString(3, "1");
			// A non-numeric SERVICE_NO makes parseInt throw NumberFormatException, which reaches
			// the general catch and yields SYS019 after rollback.
			stmtP.setInt(4, Integer.parseInt(strService_No));

			logger.debug("stmtP------" + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);

			stmtP.close();

			// capacity() is at least length(), and StringBuffer.delete clamps an end past the
			// length, so this empties the buffer before the second statement is built.
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());

			//フラグを変更「１」
			sbPrepareQuery.append("update service_control set");

			//編集日付
			sbPrepareQuery.append(" UPDATE_DATE=?");
			//編集者
			sbPrepareQuery.append(",UPDATE_ID=?");
			//削除フラグ
			sbPrepareQuery.append(",DELETE_FLAG=?");

			// Uses the same service number and the same not-yet-deleted condition as the
			// service_info update, so both tables are flagged for one service.
			sbPrepareQuery.append(" where (SERVICE_NO=?)");

			sbPrepareQuery.append(" and (DELETE_FLAG!='1')");

			//サービスコントロールテーブルの論理削除
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
			stmtP.setString(2, executor_login_id);
			stmtP.setString(3, "1");
			stmtP.setInt(4, Integer.parseInt(strService_No));

			logger.debug("stmtP------" + stmtP.toString());
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);

			stmtP.close();

			//トランザクション確定
			connection.commit();

		} catch	(SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +ex.getSQLState());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("RDB024");
		} catch	(Exception ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		} finally {
			// Runs after either commit or rollback, so the connection is released on every
			// outcome.
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

		// 全Service情報（テキスト）ファイルを編集
		createListFile(req);

		// createListFile runs only after a successful commit; its outcome is not thrown but read
		// back through getErrMsg for the JSP to show.
		req.setAttribute("FILE_RESULT", this.getErrMsg());

		// Get ServletContext
		ServletContext sc = config.getServletContext();
		// Do dispatch
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_INFO_DELETE")).forward(req, res);

		logger.info(
			req.getRemoteAddr() + "," +
			executor_login_id_realm + "," + executor_group_id + "," + strService_No + "," +
			"delete"
		);

		// The service number goes in the information field so the log records which service was
		// deleted.
		LogManager.writeOperationLog(
				2,								// Facility
				new Timestamp(System.currentTimeMillis()),	// Time
				"web",							// Service(LogService)
				executor_login_id_realm,	// User
				executor_group_id,				// Group
				req.getRemoteAddr(),			// Remote Address
				strForLogAction,				// Log Action
				strForLogStatus,				// Process Status
				strService_No					// Information
		);
	}
}
