/*
 * Validates a service definition taken from URL parameters. When every check passes, it inserts
 * the definition into service_info or updates an existing row, depending on whether OPERATION is
 * "insert" or "update". All validation errors are collected into one ValidationException before
 * any database work. If any were found, a failure entry with status OE0401 is logged and the
 * exception is thrown. On success the write is committed on the "nanakodb" connection,
 * createListFile runs, a completion message from the "isb" bundle is set, the entry JSP is
 * forwarded and the operation is logged.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.ServiceInfo;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * <p>Title:ServiceInfoEntry</p>
 */
public class ServiceInfoEntry extends ServiceRegist {

	/**
	 * Loaded once at class initialisation in the admin locale; only the two completion message
	 * keys are read from it.
	 */
	static ResourceBundle rbIsb = ResourceBundle.getBundle("isb", Utilities.getAdminLocale());

	/**
	 * コンストラクタ
	 * @exception Exception INSTANCE化に失敗した
	*/
	public ServiceInfoEntry() throws Exception {
		super("ServiceInfoEntry");
		// Replaces the inherited logger so messages carry this class name.
		logger = Logger.getLogger(ServiceInfoEntry.class.getName());
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, SQLException, CommonException, ValidationException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		// Cleared for each request; an OPERATION other than insert or update leaves both empty,
		// and such a request passes through to commit with no statement run.
		strForLogAction = "";
		strForLogStatus = "";

		//セッション変数の取得
		req.getSession(false);

		//実行者のログインID
		String executor_login_id = mLoginUserEntity.getLoginID();
		//実行者のログインID+Realm
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		//実行者のグループID
		int executor_group_id = mLoginUserEntity.getGroupID();

		//実行処理
		String strOperation = (String)urlParameters.get("OPERATION");

		if (strOperation.equals("insert")) {
			strForLogAction = "OA1602";
			strForLogStatus = "OS0301";
		}
		else if (strOperation.equals("update")) {
			strForLogAction = "OA1603";
			strForLogStatus = "OS0302";
		}
		//サービス番号
		String strService_No = (String)urlParameters.get("SERVICE_NO");
		//サービス名称
		String strService_Name = (String)urlParameters.get("SERVICE_NAME");
		//プロトコル
		String strProtcol_Name = (String)urlParameters.get("PROTCOL_NAME");
		//ポート番号１
		String strPort_No1 = (String)urlParameters.get("PORT_NO1");
		//ポート番号２
		String strPort_No2 = (String)urlParameters.get("PORT_NO2");

		String strComment = (String) urlParameters.get("COMMENT");

		//ポート
		String strPort_No;
		// Joins both ports into the single PORT_NO value: "1000" and "2000" give "1000 2000",
		// while "1000" with an empty second port gives "1000 ", trimmed to "1000".
		strPort_No = strPort_No1 + " " + strPort_No2;
		strPort_No = strPort_No.trim();

		ValidationException validex = new ValidationException();
		//サービス名称のチェック
		if (isNullOrEmpty(strService_Name)) {
			validex.setErrorList("ISB101");
		}
		// Not in an else branch, so the 32-byte limit is checked whatever the emptiness check
		// found.
		if (!checkBytesLenString(strService_Name, 32)) {
			validex.setErrorList("ISB111");
		}

		//プロトコルのチェック
		if (isNullOrEmpty(strProtcol_Name)) {
			validex.setErrorList("ISB102");
		}
		else if(!ServiceInfo.chkProtocol(strProtcol_Name)) {
			// Reached only for a non-empty protocol that ServiceInfo.chkProtocol rejects; a
			// missing protocol reports ISB102 alone.
			validex.setErrorList("ISB112");
		}

		//ポートのチェック
		if (isNullOrEmpty(strPort_No1)) {
			// A second port without a first is rejected with ISB103, while leaving both ports
			// empty raises no error here.
			if (!isNullOrEmpty(strPort_No2)) {
				validex.setErrorList("ISB103");
			}
		}
		else {
			// Each port that is present must pass checkSize for the range 0 to 65535; ISB113
			// covers the first port and ISB114 the second.
			if(!checkSize(strPort_No1, 0, 65535)) {
				validex.setErrorList("ISB113");
			}
		}
		if (!isNullOrEmpty(strPort_No2) && !checkSize(strPort_No2, 0, 65535)) {
			validex.setErrorList("ISB114");
		}

		// コメントのチェック
		if(!checkBytesLenString(strComment, 64)) {
			// The comment gets a 64-byte limit through the same check that caps the name at 32.
			validex.setErrorList("ISB115");
		}


		//範囲チェック
		if (checkSize(strPort_No1, 0, 65535) && checkSize(strPort_No2, 0, 65535) &&
			Integer.parseInt(strPort_No1) >= Integer.parseInt(strPort_No2)) {
			// Added when both ports pass checkSize and the first is not below the second, for
			// example 2000 then 1000, or 80 then 80; a valid pair must ascend.
			validex.setErrorList("ISB123");
		}

		//プリペアクエリ文字列
		StringBuffer sbPrepareQuery = new StringBuffer();

		// 入力Validationにエラーがない場合、service_infoにデータをセット
		if (validex.getErrorSize() == 0) {

			//システムデータベースのコネクションを取得
			try {
				// If opening fails, closeConnection still runs before the exception is rethrown.
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
			} catch (CommonException ex) {
				logger.error(req.getRemoteAddr() + "," +
							 ex.getMessage());
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
				//エラーページ
				throw ex;
			}

			try {
				if(strOperation.equals("insert")) {
					sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
					//INSERT文
					sbPrepareQuery.append("insert into service_info");
					sbPrepareQuery.append(" (SERVICE_NO,SERVICE_NAME,PROTCOL_NAME,PORT_NO,COMMENT,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG)");
					//サービス番号はシーケンスで自動採番
					sbPrepareQuery.append(" values (nextval('SERVICE_NO'),?,?,?,?,?,?,?,'0')");

					//---service_info----------------------------------
					PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());

					// Parameters 1 to 4 are the validated inputs with the combined port string;
					// SERVICE_NO comes from the sequence and DELETE_FLAG is fixed at '0' in the
					// SQL.
					stmtP.setString(1, strService_Name);
					stmtP.setString(2, strProtcol_Name);
					stmtP.setString(3, strPort_No);
					stmtP.setString(4, strComment);
					//登録日付
					stmtP.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
					//編集日付
					stmtP.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
					//編集者
					stmtP.setString(7, executor_login_id);

					logger.debug("stmtP------" + stmtP.toString());
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);

					stmtP.close();
					//---service_info----------------------------------

					//採番されたサービス番号を取得
					String strCurrvalQuery = "select currval('SERVICE_NO')";
					// currval returns the value that nextval produced earlier in the same database
					// session, so this reads back the number just assigned by the insert on this
					// connection.
					Statement stmtCurrval = connection.createStatement();
					ResultSet rsCurrval = stmtCurrval.executeQuery(strCurrvalQuery);
					rsCurrval.next();

					String strCurrval = rsCurrval.getString("currval");
					// Replaces the posted SERVICE_NO so the info log and operation log name the
					// newly created service.
					strService_No = strCurrval;
				}
				else if (strOperation.equals("update")) {
					sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
					//UPDATE文
					sbPrepareQuery.append("update service_info set");
					sbPrepareQuery.append(" UPDATE_DATE=?"); //編集日
					sbPrepareQuery.append(",UPDATE_ID=?"); //編集者
					sbPrepareQuery.append(",SERVICE_NAME=?"); //サービス名称
					sbPrepareQuery.append(",PROTCOL_NAME=?"); //プロトコール
					sbPrepareQuery.append(",PORT_NO=?"); //ポート
					sbPrepareQuery.append(",COMMENT=?"); //コメント
					sbPrepareQuery.append(" where");
					sbPrepareQuery.append(" (SERVICE_NO=?)"); // サービス番号
					// Only a row not flagged deleted is changed; a deleted or unknown number
					// updates 0 rows, which is logged but not treated as an error.
					sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
					PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());

					//編集日
					stmtP.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
					//編集者
					stmtP.setString(2, executor_login_id);
					//サービス名称
					stmtP.setString(3, strService_Name);
					//プロトコール
					stmtP.setString(4, strProtcol_Name);
					//ポート
					stmtP.setString(5,strPort_No);

					stmtP.setString(6,strComment);

					//サービス番号
					stmtP.setInt(7, Integer.parseInt(strService_No));

					logger.debug("stmtP------" + stmtP.toString());
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);

					stmtP.close();
				}
				//トランザクション確定
				connection.commit();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," +ex.getSQLState());
				ex.printStackTrace();
				connection.rollback();
				// After rollback, insert and update SQL failures are reported with different
				// codes, RDB023 and RDB025.
				if (strOperation.equals("insert")) {
					// 新規登録 エラー
					throw new CommonException("RDB023");
				}
				if (strOperation.equals("update")) {
					// 更新 エラー
					throw new CommonException("RDB025");
				}
			} catch (Exception ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				ex.printStackTrace();
				connection.rollback();
				// Other exceptions, such as NumberFormatException from a non-numeric SERVICE_NO on
				// update, are reported as SYS019.
				throw new CommonException("SYS019");
			} finally {
				// Runs after either commit or rollback, so the connection is released on every
				// outcome.
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}

			// 全Service情報（テキスト）ファイルを編集
			createListFile(req);

			// Outcome of the list-file step, read through getErrMsg, for the JSP to display.
			req.setAttribute("FILE_RESULT", this.getErrMsg());

			//完了メッセージ
			String msg = "";
			// The message stays empty for an operation other than insert or update.
			if (strOperation.equals("insert")) {
				msg = rbIsb.getString("im.completeServiceSetting");
			}
			else if (strOperation.equals("update")) {
				msg = rbIsb.getString("im.completeServiceUpdate");
			}
			req.setAttribute("MSG", msg);

			// Get ServletContext
			ServletContext sc = config.getServletContext();
			// Do dispatch
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SERVICE_INFO_ENTRY")).forward(req, res);

			logger.info(
				req.getRemoteAddr() + "," +
				executor_login_id_realm + "," + strService_No  + "," +
				strOperation
			);

			// strService_No here is the sequence value for an insert and the posted number for an
			// update.
			LogManager.writeOperationLog(
					2,								// Facility
					new Timestamp(System.currentTimeMillis()),	// Time
					"web",												// Service(LogService)
					executor_login_id_realm,	// User
					executor_group_id,						// Group
					req.getRemoteAddr(),							// Remote Address
					strForLogAction,						// Log Action
					strForLogStatus,						// Process Status
					strService_No								// Information
			);
		}
		else {

			// A validation failure overrides the status with OE0401 but keeps the action chosen
			// from OPERATION. It is logged before the throw so rejected input is also recorded.
			strForLogStatus = "OE0401";

			LogManager.writeOperationLog(
					2,								// Facility
					new Timestamp(System.currentTimeMillis()),	// Time
					"web",												// Service(LogService)
					executor_login_id_realm,	// User
					executor_group_id,						// Group
					req.getRemoteAddr(),							// Remote Address
					strForLogAction,						// Log Action
					strForLogStatus,						// Process Status
					strService_No								// Information
			);
			// Carries every collected error code; no database connection was opened on this path.
			throw validex;
		}
	}
}
