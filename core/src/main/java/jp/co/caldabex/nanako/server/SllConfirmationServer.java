/*
 * Handles the seamless confirmation request of a login attempt. Request parameters are parsed into
 * a receipt number, hash flag, API flag and client ID. A DB session then drives a fixed sequence
 * of checks, each of which runs only while errorflag is still false: VPN settings lookup, lock
 * status, transaction time limit, transaction type update, password check, attack lock, VPN
 * consistency check and registration date update. Results go into the status and emsg fields of
 * one RO_sllconfirm, and the finally block closes the DB connection on every path out of the try,
 * including the early dummy-mode return.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.SO_sllConfirm;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;

/**
 * Sll照会サーブレット
 */

public class SllConfirmationServer extends AuthServer {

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

		// Access log entry that collects the outcome; its action, status and other fields are
		// rewritten as the checks progress.
		LogItem logItem = new LogItem();

		// アクセスログ設定
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0102");
		logItem.setStatus("AS0102");
		logItem.setOther(new String("SEAMLESS"));
		logItem.setUserAgent(request.getHeader("User-Agent"));

		boolean errorflag = false;

		RO_sllconfirm roSllconf = new RO_sllconfirm();

		boolean hashflg = false;
		String HashOrPswd = null;
		// -1 marks values not yet parsed; they stay -1 if parsing fails before reaching them.
		int iReceiptnum = -1;
		int iClientId = -1;
		boolean isApi = false;
		/* パラメータ取得 */
		try {
			// 認証共通パラメータ設定
			logItem.setLoginID(request.getParameter("alias"));

			String receiptstr = request.getParameter("receipt");
			// A missing or non-numeric receipt throws NumberFormatException, which is caught below
			// as a parameter error (status 2, EM_PARAM).
			iReceiptnum = Integer.parseInt(receiptstr);

			String hashflgstr = request.getParameter("hashflg");

			HashOrPswd = request.getParameter("hash");

			// hashflg is required: if it is absent, equals throws NullPointerException and the
			// request becomes a parameter error; any value other than "1" means a plain password.
			if (hashflgstr.equals("1"))
				hashflg = true;

			String isApiStr = request.getParameter("api");

			// api is optional; only the exact value "1" selects API mode, which skips the client
			// ID and all VPN handling.
			if (isApiStr != null && isApiStr.equals("1"))
				isApi = true;

			if (!isApi)
			{
				String clientstr = request.getParameter("cid");
				// cid未指定の場合は-1とする
				if ((clientstr == null) ||
					("".equals(clientstr.trim()) == true)) {
		        	log.info("perse error of parameter : cid.");
		        	clientstr = "-1";
		        }
				iClientId = Integer.parseInt(clientstr);
			}

			if (DevelopmentDebugFlag.DEBUG) {
				// The credential is masked as **** so only the login ID, flag and client ID reach
				// the debug log.
				log.debug(logItem.getLoginID() + "," + "****" + ","
						+ hashflgstr + "," + iClientId);
			}
		} catch (Exception e) {
			errorflag = true;
			e.printStackTrace();
			roSllconf.status = 2;
			roSllconf.emsg = "EM_PARAM";
			log.error("perse error of parameter.");
		}

		// 受付時ログ用LogItem
		LogItem receiptLog = new LogItem();

		// Separate receipt-time entry, written just before logItem on failure paths, so a failed
		// attempt leaves both a receipt record and a result record.
		receiptLog.setLoginID(logItem.getLoginID());
		receiptLog.setIP(request.getRemoteAddr());
		receiptLog.setAction("AA0102");
		receiptLog.setStatus("AS0102");
		receiptLog.setOther(new String("SEAMLESS"));

		NanakoDB db = null;

		try {
		try {
			if (!errorflag) {
				try {
			// The connection is opened only when parameters parsed. A construction failure is
			// rethrown as SQLException, so the handler below sees db still null and reports 92
			// EM_DB_SVR_DN.
			db = new NanakoDB();
				} catch (CommonException ce) {
					throw new SQLException(ce.getMessage());
        }
			}

			SO_sllConfirm soSll = null;
			if (!isApi)
			{
				try {
					// A null array yields 91 EM_SLLINFO_LOAD, and a null settings object yields 3
					// EM_SLL_PROPS.
					String retData[] = db.getVpnInfo(iClientId);
					if (retData != null) {
						soSll = SO_sllConfirm.getSO_sllConfirm(retData[1],	
								retData[0]);
					if (soSll != null) {
						// SLLの設定情報複写
						soSll.setReceiveMessage(request);

						if (LOGGER_DEBUG) {
							log.debug(soSll.getSllName() + ": "
									+ soSll.getString());
						}
				} else {
						errorflag = true;
						roSllconf.status = 3;
						roSllconf.emsg = "EM_SLL_PROPS";
						log.error("SO_Sll object is null.");
					}
					}else {
						errorflag = true;
						roSllconf.status = 91;
						roSllconf.emsg = "EM_SLLINFO_LOAD";
						log.error("SO_Sll generation DB error.");
					}
				} catch (SQLException se) {
					errorflag = true;
					se.printStackTrace();
				 	roSllconf.status = 92;
				 	roSllconf.emsg = "EM_SLL_PROPS";
					log.error("SO_Sll generation SQLException.");
				} catch (CommonException ce) {
					errorflag = true;
					ce.printStackTrace();
					roSllconf.status = 92;
					roSllconf.emsg = "EM_SLL_PROPS";
					log.error("SO_Sll generation CommonException.");
				} catch (Exception e) {
					errorflag = true;
					e.printStackTrace();
					roSllconf.status = 3;
					roSllconf.emsg = "EM_SLL_PROPS";
					log.error("SO_Sll generation exception.");
				}
			}

			// ロック状態チェック
			if (!errorflag) {
				errorflag = chkStatus(logItem, roSllconf, db, "GSB");
			}
			
			// ダミーモード時はダミーマトリクスで応答する
			if (roSllconf.status == 30 && DummyMatrix.isDummyMode()) {
				DummyMatrix dummyMatrix = new DummyMatrix(request
						.getParameter("authMethod"), request
						.getParameter("matrixGenMode"));
				dummyMatrix.retryGenerateDummyMatrix(logItem, roSllconf);
				logItem.setStatus("AE0308");
				try {// アクセスログ書き込み
					WriteLog.writeAccessLog(logItem);
				} catch (Exception e) {
					roSllconf.status = 92;
					roSllconf.emsg = "EM_DB_SVR_DN";
				}
				return roSllconf;
			}

			if (!errorflag && !isMaximumAuthTranTimeAlive(iReceiptnum, roSllconf, logItem, db, false))
				errorflag = true;

			// 送信種別更新
			if (!errorflag) {
				// Records the send type on the transaction row: 3 for a hash, 1 for a password.
				// TokenConfirmation later reads this value back and treats 3 as hash mode.
				errorflag = !db.updtTranType(iReceiptnum,
						hashflg ? 3
								: 1, roSllconf);
			}

			// パスワード認証処理
			if (!errorflag) {
				errorflag = chkPassword(logItem, roSllconf, hashflg,
						HashOrPswd, iReceiptnum, db);
			}

			// 不正アクセスロック処理
			boolean need_aclog = true;

			// Status 21 or 22 after the password check triggers the attack-lock count, whose
			// return becomes the remaining chance count. On escalation to 39, both logs are
			// written here (the result with an alert), and need_aclog stops a second write below.
			if (roSllconf.status == 21 || roSllconf.status == 22) {
				roSllconf.chance = chkAttackLock(roSllconf, logItem,
						hashflg, iReceiptnum, db);
				if (roSllconf.status == 39) {
					WriteLog.writeAccessLog(receiptLog);
					WriteLog.writeAccessLogWithAlert(logItem);
					need_aclog =false;
				}
			}

			// 整合性チェック
			if (!isApi && !errorflag && soSll != null
					&& roSllconf.status == 0) {
				// The VPN consistency check runs only for a non-API request with settings loaded
				// and a fully successful password check.
				errorflag = soSll.chkStatus(roSllconf);
				if (errorflag) {
					logItem.setStatus("AE0403");
					logItem.setOther("VPN CHECK ERROR.");
				}
			}

				// 不正アクセスでチャンレジコードロック時(status=21,22,24)
				// リトライ時の再チャレンジコードが設定されていれば設定する
			if (roSllconf.status == 21 || roSllconf.status == 22
					|| roSllconf.status == 24) {
					// For lock statuses 21, 22 and 24 a retry challenge code is prepared; its
					// result replaces errorflag.
					RealMatrix realMatrix = new RealMatrix(request
						.getParameter("authMethod"), request
							.getParameter("matrixGenMode"));
					errorflag = realMatrix.setRetryChallengeCode(roSllconf, 
							logItem, iReceiptnum, db);
			}


			if (!errorflag
					&& !db.upRegistdate(iReceiptnum, logItem.getLoginID(), db)) {
				roSllconf.status = 91;
				roSllconf.emsg = "EM_DB_UNSVTRN";
			}
		// retGoodProcess can still change status, so emsg and the log fields are chosen
		// afterwards. Status 0 clears emsg and logs AA0103/AS0103; anything else keeps the action
		// and logs AE0403 with emsg.
		if (roSllconf.status == 0) {
			roSllconf.GPNAMEstr = "";
				retGoodProcess(roSllconf, logItem, iReceiptnum, db, false);
				roSllconf.emsg = roSllconf.status == 0 ? ""
						: roSllconf.emsg;
				logItem
						.setAction(roSllconf.status == 0 ? "AA0103"
								: logItem.getAction());
				logItem
						.setStatus(roSllconf.status == 0 ? "AS0103"
								: "AE0403");
				logItem
						.setOther(roSllconf.status == 0 ? "SEAMLESS"
								: roSllconf.emsg);
		}
		try {
					// Failures write the receipt log, then the result log, unless the attack-lock
					// branch already wrote them; on success this method writes no access log
					// itself.
					if(roSllconf.status != 0 && need_aclog) {
						WriteLog.writeAccessLog(receiptLog);
						WriteLog.writeAccessLog(logItem);
					}
		} catch (Exception e) {
			log.fatal("Exception WriteLog.writeAccessLog = "
						+ e.getMessage());
			// Rethrowing hands a log-write failure to the outer handlers: an SQLException goes to
			// the 91/92 mapping, and anything else becomes 91 EM_DB_ACCESS.
			throw e;
		}
		} catch (SQLException e) {
			log.fatal("Exception DB Access Error = " + e.getMessage());
			// A null db means the connection was never opened, which is reported the same way as a
			// server outage.
			if (db == null) {
				roSllconf.status = 92;
				roSllconf.emsg = "EM_DB_SVR_DN";
			} else if (db.isDBServerDownErrCode(e)) {
				roSllconf.status = 92;
				roSllconf.emsg = "EM_DB_SVR_DN";
			} else {
			roSllconf.status = 91;
				roSllconf.emsg = "EM_DB_ACCESS";
			}
			e.printStackTrace();
		} catch (CommonException e) {
			log.fatal("Exception DB Access Error = " + e.getMessage());
			roSllconf.status = 91;
			roSllconf.emsg = "EM_DB_ACCESS";
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			roSllconf.status = 91;
			roSllconf.emsg = "EM_DB_ACCESS";
			e.printStackTrace();
		} catch (Exception e) {
			roSllconf.status = 91;
			roSllconf.emsg = "EM_DB_ACCESS";
			e.printStackTrace();
		}
		} finally {
			try {
				// A close failure is only logged, so it cannot replace the status already set.
				if (db != null) db.close();
			} catch (Exception e) {
				log.fatal("Exception db.close = " + e.getMessage());
				e.printStackTrace();
			}
		}

		return roSllconf;
	}

	/**
	 * ロック状態をチェックします.
	 * 
	 * @param logItem
	 *            ログ情報
	 * @param roBasic
	 *            応答
	 * @param db
	 *            DB
	 * @param strFrom
	 *            呼び出し元
	 * @return エラーフラグ
	 * @throws Exception例外
	 */
	private boolean chkStatus(LogItem logItem, RO_basic roBasic, NanakoDB db,
			String strFrom) throws Exception {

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
