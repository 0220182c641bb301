/*
 * Confirms a seamless login for one receipt number and returns the outcome as an RO_sllconfirm
 * whose status and emsg carry the result. It reads the request parameters, fills in a missing
 * client id from a database query, and loads that client's VPN row to build an SO_sllConfirm.
 * Then, on one NanakoDB connection, it runs a chain of steps in order: record the transaction
 * type, check the user's lock status, check the password, count attempts on failure, run the
 * client check, set a retry challenge, update the registration date and fetch the success message.
 * Each step runs only while no earlier step has failed. Database exceptions become status 91 or
 * 92, and the connection is closed in finally.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.RadiusClient;
import jp.co.caldabex.nanako.admin.bean.VpnInfo;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.SO_sllConfirm;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

/**
 * <p>
 * 応答メッセージのstatusは以下の意味になる. 0:正常 2:パラメータ異常 3:例外エラー
 * </P>
 */
public class SllConfirmationServer extends AuthServer {

	/** CLIENT_ID未指定時に使用するクライアント取得SQL **/
	private static final String AUTH_API_SAFEBORDER_SQL = "SELECT c.CLIENT_ID,c.VPN_ID FROM " +
			"radius_client c,vpn_info v WHERE c.VPN_ID = v.VPN_ID AND " +
			"c.CLIENT_ID = v.CLIENT_ID AND v.delete_flag!='1' AND " +
			"c.delete_flag!='1' AND c.invalid_flag!='1' AND c.VPN_ID='5' " +
			"ORDER BY c.CLIENT_ID";

	protected RO_interface serverTran(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Action and status start as AA0102/AS0102 and become AA0103/AS0103 only when the success
		// block near the end keeps status 0.
		LogItem logItem = new LogItem();
		{
			logItem.setIP(request.getRemoteAddr());

			logItem.setAction("AA0102");
			logItem.setStatus("AS0102");

			logItem.setOther(new String("SEAMLESS"));
			logItem.setUserAgent(request.getHeader("User-Agent"));
		}
		boolean errorflag = false; // エラーチェックフラグ
		RO_sllconfirm roSllconf = new RO_sllconfirm();
		boolean hashflg = false; // true -- hash, false -- password
		String HashOrPswd = null; // ハッシュ値，パスワード
		int iReceiptnum = -1; // 受付番号
		int iClientId = -1; // クライアントID
		String strWhere = "";
		boolean isApi = false;			//API認証
		{
			// Any exception here becomes status 2 EM_PARAM. This includes a missing hashflg, since
			// equals is then called on null, and a receipt or cid that is not a number.
			try{
				logItem.setLoginID(request.getParameter("alias"));
		        String receiptstr = request.getParameter("receipt");
		        iReceiptnum = Integer.parseInt(receiptstr);

		        String hashflgstr = request.getParameter("hashflg");
		        HashOrPswd = request.getParameter("hash");

		        if(hashflgstr.equals("1")) {
					hashflg = true;
				}

		        String isApiStr = request.getParameter("api");
		        if(isApiStr != null && isApiStr.equals("1")){
		        	isApi = true;
		        }

				// API requests never read cid, so iClientId stays -1 and the VPN lookup below is
				// not run for them.
				if(!isApi){
			        String clientstr = request.getParameter("cid");
			        // CLIENT_IDが設定されていなければ、現在登録されているCLIENTから取得する
			        if (clientstr == null || "".equals(clientstr.trim())) {
			        	log.info("perse error of parameter : cid.");
			        	// 共通
			        	RadiusClient rc = new RadiusClient(AUTH_API_SAFEBORDER_SQL);
			        	// Takes the first row in CLIENT_ID order. With no rows, clientstr stays
			        	// null or blank, and parseInt below throws, which gives status 2.
			        	if( rc.size() > 0 ){
						    rc.first();
							clientstr = rc.getString("CLIENT_ID");
			        	}

			        }
			        iClientId = Integer.parseInt(clientstr);
				}
		        // ログイン情報登録
				setMatrixResourceGenerator(request);
				// The group id comes from the login ID split on the realm separator; strWhere
				// built from it is used later by getGroupName.
				logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(),
						NanakoDB.strReslmSeparator));
				strWhere = Utils.makeWhereString(logItem.getGroupId());
				if (LOGGER_DEBUG) {
					log.debug(logItem.getLoginID() + ","
							+ hashflgstr + "," + iClientId);
				}
			} catch (Exception e) {
				errorflag = true;
				e.printStackTrace();
				roSllconf.status = 2;
				roSllconf.emsg = "EM_PARAM";
				log.error("perse error of parameter.");
			}
		}

		// ERRORが発生してもログ出力
		LogItem receiptLog = new LogItem();

		// A second entry that keeps the pre-authentication action and status; it is written
		// together with logItem only on failure paths.
		receiptLog.setLoginID(logItem.getLoginID());
		receiptLog.setIP(request.getRemoteAddr());
		receiptLog.setAction("AA0102");
		receiptLog.setStatus("AS0102");

		receiptLog.setOther(new String("SEAMLESS"));

		// クライアントインフォメーションバリュークラス （プロパティファイル読み込み）
		SO_sllConfirm soSll = null;

		if(!isApi){
			try {
				VpnInfo vpnInfo = new VpnInfo(iClientId);
				// Exactly one VPN row is required; zero rows or several rows give status 91
				// EM_SLLINFO_LOAD.
				if (vpnInfo.size() == 1) {

					vpnInfo.first();
					soSll = SO_sllConfirm.getSO_sllConfirm(vpnInfo.getString("discriminate"),
							vpnInfo.getString("CLIENT_INFO"));

					// A null result is only logged and does not set errorflag, so authentication
					// goes on and the client check further down is skipped.
					if (soSll != null) {
						soSll.setReceiveMessage(request);
						if (LOGGER_DEBUG) {
							log.debug(soSll.getSllName() + ": " + soSll.getString());
						}
					} else {
						log.error("SO_Sll object is null.");
					}
				} else {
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

		// Every later step is gated on errorflag, so the first failing step decides status and
		// emsg.
		NanakoDB db = null;
		try {
			if (!errorflag) {
				try {
					db = new NanakoDB();
				} catch(CommonException ce) {
					db = null;
					// The connection failure is rethrown while db is still null, so the
					// SQLException handler below reports 92 EM_DB_SVR_DN.
					throw new SQLException(ce.getMessage());
				}
			}
			// トランザクションタイプを更新する
			if (!errorflag) {
				// Stores 3 for a hash login and 1 for a password login against the receipt;
				// updtTranType returns true on success, hence the negation.
				errorflag = !db.updtTranType(iReceiptnum,
						(hashflg ? 3
								: 1), roSllconf);
			}

			// ユーザステータスをチェックする
			if (!errorflag) {
				errorflag = this.chkStatus(logItem, roSllconf, db, "GSB");
			}

			// パスワードチェック
			if (!errorflag) {
				errorflag = chkPassword(logItem, roSllconf, hashflg,
						HashOrPswd, iReceiptnum, db);
			}

			// 認証に失敗した場合
			boolean need_aclog = true;
			// Statuses 21 and 22 follow a failed password check. chkAttackLock returns the
			// remaining chance count and can move the status to 39.
			if (roSllconf.status == 21 || roSllconf.status == 22) {
				// 試行回数チェック
				roSllconf.chance = chkAttackLock(roSllconf, logItem,
						hashflg, iReceiptnum, db);
				// With status 39 both entries are written here with an alert, and need_aclog stops
				// them from being written a second time below.
				if (roSllconf.status == 39) {
					// グループアカウントのロック判定
					WriteLog.writeAccessLog(receiptLog);
					WriteLog.writeAccessLogWithAlert(logItem);
					need_aclog = false;
				}
			}

			//参照クライアントチェック
			if (!isApi && !errorflag && soSll != null) {
				if (roSllconf.status == 0) {
					errorflag = soSll.chkStatus(roSllconf);
					if (errorflag) {
						logItem.setStatus("AE0403");
						logItem.setOther("VPN CHECK ERROR.");
					}
				}
			}

			// Runs whatever errorflag is, and its return value replaces errorflag, so it decides
			// whether the registration date update below runs.
			if (roSllconf.status == 21 || roSllconf.status == 22
					|| roSllconf.status == 24) {
				// 再試行用のチャレンジコードを設定
				errorflag = setRetryChallengeCode(roSllconf, logItem,
						iReceiptnum, db);
			}

			// 最終ログイン日時を更新
			if (!errorflag) {
				// A failure here sets 91 EM_DB_UNSVTRN, which also skips the success block that
				// follows.
				if (!db.upRegistdate(iReceiptnum, logItem.getLoginID(), db)) {
					roSllconf.status = 91;
					roSllconf.emsg = "EM_DB_UNSVTRN";
				}
			}

			if (roSllconf.status == 0) {
				// グループ名
				roSllconf.GPNAMEstr = db.getGroupName(Utils.convLoginID(
						logItem.getLoginID(), NanakoDB.strReslmSeparator),
						strWhere, logItem.getGroupId());
				if (LOGGER_DEBUG) {
					log.debug("group_name = " + roSllconf.GPNAMEstr);
				}
				// 成功時メッセージ情報取得
				retGoodProcess(roSllconf, logItem, iReceiptnum, db, false);
				// retGoodProcess can change the status, so emsg and the log fields are set from
				// the status it leaves.
				roSllconf.emsg = roSllconf.status == 0 ? "" : roSllconf.emsg;
				logItem.setAction(roSllconf.status == 0 ? "AA0103"
						: logItem.getAction());
				logItem.setStatus(roSllconf.status == 0 ? "AS0103"
						: "AE0403");
				logItem.setOther(roSllconf.status == 0 ? "SEAMLESS"
						: roSllconf.emsg);
			}

			// ログ出力
			try {
				// A successful login writes nothing here; a failure writes both entries unless
				// they were already written for status 39.
				if (roSllconf.status != 0 && need_aclog) {
					WriteLog.writeAccessLog(receiptLog);
					WriteLog.writeAccessLog(logItem);
				}
			} catch (Exception e) {
				log.fatal("Exception WriteLog.writeAccessLog = "
						+ e.getMessage());
				// The rethrown exception reaches the generic handler below, which sets 91
				// EM_DB_ACCESS.
				throw e;
			}

		} catch (SQLException e) {
			log.fatal("Exception DB Access Error = " + e.getMessage());
			// A null db means no connection was made, which is reported as server down; otherwise
			// isDBServerDownErrCode chooses between 92 and 91.
			if (db == null) {
				roSllconf.status = 92;
				roSllconf.emsg = "EM_DB_SVR_DN";
			} else {
				if (db.isDBServerDownErrCode(e)) {
					roSllconf.status = 92;
					roSllconf.emsg = "EM_DB_SVR_DN";
				} else {
					roSllconf.status = 91;
					roSllconf.emsg = "EM_DB_ACCESS";
				}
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
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				log.fatal("Exception db.close = " + e.getMessage());
				e.printStackTrace();
			}
		}

		return roSllconf;
	}

	private boolean chkStatus(LogItem logItem, RO_basic roBasic, NanakoDB db,
			String strFrom) throws Exception {
		// Returns true on error: when chkLockStatus reports one, when the status becomes 7, or
		// when any exception is thrown.
		boolean errorFlag = false;
		try {
			// LockStatusの確認(ユーザステータスをチェックする)
			errorFlag = this.chkLockStatus(logItem, roBasic, db, strFrom);
			if (roBasic.status == 7) {
				errorFlag = true;
			}
		} catch (Exception e) {
			// 例外
			errorFlag = true;
		}

		return errorFlag;
	}

}
