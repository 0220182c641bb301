/*
 * Handles the token confirmation step that follows a password or hash submission for a login ID.
 * After the lock check it writes a start-of-request access log, finds the pending transaction for
 * the login ID within the session timeout, and reads whether it was sent as a hash. It then
 * verifies the credential and, on success, builds RADIUS attribute data from the login user and
 * the client whose IP arrives as cip. A found transaction is deleted whatever the outcome, and the
 * finally block closes the DB connection.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.RadiusAttributeMap;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.RadiusClient;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_token;
import jp.co.caldabex.nanako.server.manager.RadiusClientManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;

/**
 * トークン認証サーブレット
 */

public class TokenConfirmation extends AuthServer {

	/**
	 * サーブル処理を行います.
	 * 
	 * @param request
	 *            要求
	 * @param response
	 *            応答
	 * @return RO_interface応答
	 * @throws ServletException例外
	 * @throws IOException例外
	 */
	protected RO_interface serverTran(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		LogItem logItem = new LogItem();

		// アクセスログ設定
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0102");
		logItem.setStatus("AS0102");
		logItem.setOther(new String("TOKEN"));

		boolean errorflag = false;

		RO_token roToken = new RO_token();
		boolean hashflg = false;
		String HashOrPswd = null;
		String strIpAddress = null;
		// alias, hash and cip are read without any null check and passed on as given.
		String LoginID = request.getParameter("alias");

		logItem.setLoginID(LoginID);
		HashOrPswd = request.getParameter("hash");

		// Params masks the credential so only the login ID appears in the debug log.
		String Params = "Login_ID: " + LoginID + ", PASSWORD: " + "****";

		//Access Client IP address
		strIpAddress = request.getParameter("cip");

		if (LOGGER_DEBUG)
			log.debug("strIpAddress :" + strIpAddress);
		if (DevelopmentDebugFlag.DEBUG) {
			log.debug(Params);
		}
		int receipt = -1;
		NanakoDB db = null;
		boolean writeAccessLog = false;
		// logBegin is taken from logItem before any DB work and becomes the start-of-request log.
		LogItem logBegin = logItem.copy();
		try {
			db = new NanakoDB();

			errorflag = chkStatus(logItem, roToken, db, "GSB");

			// 開始位置でアクセスログ出力
			logBegin.setGroupId(logItem.getGroupId());
			try {
				// The flag is set before writing, so a failed write here is only logged and not
				// retried in finally. Finally writes logBegin only when execution never got this
				// far, such as when the connection could not be opened.
				writeAccessLog = true;
				WriteLog.writeAccessLog(logBegin);
			} catch (Exception e) {
				log.fatal("Exception WriteLog.writeAccessLog = "
						+ e.getMessage());
				e.printStackTrace();
			}

			// Dummy mode answers a status-30 lock check without a transaction lookup and returns
			// at once; finally still closes the DB.
			if (roToken.status == 30 && DummyMatrix.isDummyMode()) {
				DummyMatrix dummyMatrix = new DummyMatrix("", "");
				dummyMatrix.tokenDummyConfirm(logItem, roToken);
				WriteLog.writeAccessLog(logItem);
				return roToken;
			}

			// 受付番号取得
			if (!errorflag) {
				// The transaction is found by login ID and ctarnTblSesionTimeout, not by a receipt
				// parameter; -1 means none was found, and the request is rejected as 13
				// EM_ILLEGAL_TRAN.
				receipt = db.searchReceiptNumWhereMinutes(logItem.getLoginID(),
						ctarnTblSesionTimeout);
				if (receipt == -1) {
					roToken.status = 13;
					roToken.emsg = "EM_ILLEGAL_TRAN";
					logItem.setStatus("AE0403");
					logItem.setOther("EM_ILLEGAL_TRAN");
					errorflag = true;
				}
			}

			// TranTbl取得処理
			// get trantype(hash or pasword) from TranTbl
			if (!errorflag) {
				int iTrantype = db.getTranType(receipt);
				if (iTrantype == -1) {
					log.error("Error DB getTranType Error ");
					roToken.status = 91;
					roToken.emsg = "EM_DB_ACCESS";
					errorflag = true;
				} else {
					// 3 is the value SllConfirmationServer stores for a hash submission; any other
					// value except -1 means a plain password.
					hashflg = iTrantype == 3 ? true
							: false;
					if (LOGGER_DEBUG) {
						log.debug("hashflg = " + hashflg);
					}
				}
			}

			// パスワード認証処理
			if (!errorflag) {
				errorflag = chkPassword(logItem, roToken, hashflg, HashOrPswd,
						receipt, db);
			}

			// トークンコードロック DB 処理
			boolean need_aclog = true;
			// On escalation to 39, only the alert log is written here, and need_aclog suppresses
			// the normal result log.
			if (roToken.status == 21 || roToken.status == 22) {
				roToken.chance = chkAttackLock(roToken, logItem, hashflg,
						receipt, db);
				if (roToken.status == 39) {
					WriteLog.writeAccessLogWithAlert(logItem);
					need_aclog = false;
				}
			}
			if (roToken.status == 0) {
				LoginUserEntity loginUser = null;
				// Attributes are built only after success. A cip with no matching RADIUS client is
				// logged, but status stays 0 and this method leaves attributeList unset.
				loginUser = db.getLoginUserEntity(Utils.convLoginID(logItem
						.getLoginID(), NanakoDB.strReslmSeparator), logItem.getGroupId());
				RadiusClient rcmodel = RadiusClientManager
						.getRadiusClient(strIpAddress);
				if (rcmodel == null) {
					log.error("Radsiu Client Model ip error...");
				} else {
					if (LOGGER_DEBUG)
						log.debug(rcmodel.toString());

					roToken.attributeList = RadiusAttributeMap
							.createAttributeInfo(loginUser, rcmodel, db);
				}

			}

			// TranTbl削除処理
			if (receipt != -1) {
				// Deletion happens whenever a transaction was found, even after a failed password.
				// A delete failure overrides status with 1 EM_DB_DELTRN, which also keeps
				// retGoodProcess below from running.
				if (!db.delTran(logItem.getLoginID())) {
					log.error("Error at TranTbl delete.");
					roToken.status = 1;
					roToken.emsg = "EM_DB_DELTRN";
				}
			}

			// retGoodProcess can still change status, so emsg and the log action, status and other
			// fields are decided after it.
			if (roToken.status == 0) {
				retGoodProcess(roToken, logItem, receipt, db, true);
				roToken.emsg = roToken.status == 0 ? ""
						: roToken.emsg;
				logItem
						.setAction(roToken.status == 0 ? "AA0103"
								: logItem.getAction());
				logItem
						.setStatus(roToken.status == 0 ? "AS0103"
								: "AE0403");
				logItem
						.setOther(roToken.status == 0 ? "TOKEN"
								: roToken.emsg);
			}

			try {
				// The result log is written on success too; only the attack-lock alert path
				// suppresses it, and a write failure is just logged.
				if (need_aclog)
					WriteLog.writeAccessLog(logItem);

			} catch (Exception e) {
				log.fatal("Exception WriteLog.writeAccessLog = "
						+ e.getMessage());
			}
		} catch (SQLException e) {
			// All three DB-related exception types map to 91 EM_DB_ACCESS; other exceptions are
			// not caught here, though finally still runs.
			log.fatal("Exception DB Access Error = " + e.getMessage());
			e.printStackTrace();
			roToken.status = 91;
			roToken.emsg = "EM_DB_ACCESS";
		} catch (CommonException e) {
			log.fatal("Exception DB Access Error = " + e.getMessage());
			e.printStackTrace();
			roToken.status = 91;
			roToken.emsg = "EM_DB_ACCESS";
		} catch (ClassNotFoundException e) {
			roToken.status = 91;
			roToken.emsg = "EM_DB_ACCESS";
			e.printStackTrace();
		} finally {
			if (!writeAccessLog) {
				try {
					WriteLog.writeAccessLog(logBegin);
				} catch (Exception e) {
					log.fatal("Exception WriteLog.writeAccessLog = "
							+ e.getMessage());
					e.printStackTrace();
				}
			}
			try {
				if (db != null)
					db.close();
			} catch (Exception e) {
				log.fatal("Exception db.close = " + e.getMessage());
				e.printStackTrace();
			}
		}
		return roToken;
	}

	/**
	 * ロック状態をチェックします.
	 * 
	 * @param logItemログ情報
	 * @param roBasic応答
	 * @param db
	 *            DB
	 * @return エラーフラグ
	 */
	private boolean chkStatus(LogItem logItem, RO_basic roBasic, NanakoDB db,
			String strFrom) {

		// Wraps chkLockStatus so it never throws: status 7 is forced to count as an error, and any
		// exception becomes status 91 with the error flag set.
		boolean errorFlag = false;

		try {

			errorFlag = chkLockStatus(logItem, roBasic, db, strFrom);

			if (roBasic.status == 7) {
				errorFlag = true;
			}

		} catch (Exception e) {
			errorFlag = true;
			roBasic.status = 91;
		}

		return errorFlag;
	}

}
