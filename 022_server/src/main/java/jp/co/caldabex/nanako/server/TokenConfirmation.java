/*
 * Confirms a passcode login. It finds the login ID's pending receipt within the session timeout,
 * checks the lock status, and reads the stored transaction type to choose between hash and
 * password checking. It then verifies the password, counting attempts on failure. On success it
 * builds RADIUS attributes from the login user and the client found by the cip address. The
 * receipt's transaction rows are then deleted, the outcome is logged and an RO_token is returned;
 * database exceptions become status 91.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.Group;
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

/**
 * 説明 -- <P>
 * パスコード認証確認クラス
 * </P>
 */
public class TokenConfirmation extends AuthServer {

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.caldabex.nanako.server.AuthServer#serverTran(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected RO_interface serverTran(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// This entry is written once right after parsing, before any database work, and again at
		// the end with the outcome.
		LogItem logItem = new LogItem();
		{
			logItem.setIP(request.getRemoteAddr());
			logItem.setAction("AA0102");
			logItem.setStatus("AS0102");
			logItem.setOther(new String("TOKEN"));
		}
		boolean errorflag = false; // エラーチェックフラグ
		RO_token roToken = new RO_token();
		boolean hashflg = false; // true -- hash, false -- password
		String HashOrPswd = null; // ハッシュ値，パスワード
		String strWhere = "";
		String strIpAddress = null;

		// Any exception while reading parameters or deriving the group id becomes status 2
		// EM_PARAM.
		try {
			String LoginID = request.getParameter("alias");
			// ログインID
			logItem.setLoginID(LoginID);
			HashOrPswd = request.getParameter("hash");

			// パラメータチェック
			String Params = "Login_ID: " + LoginID;
			strIpAddress = request.getParameter("cip");
			if (LOGGER_DEBUG) {
				log.debug("strIpAddress :" + strIpAddress);
			}
			// ログイン情報登録
				logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(),
						NanakoDB.strReslmSeparator));
				strWhere = Utils.makeWhereString(logItem.getGroupId());
				if (LOGGER_DEBUG) {
					log.debug(Params);
				}

			// A failure to write this first entry is only logged; processing continues.
			try {
				WriteLog.writeAccessLog(logItem);
			} catch (Exception e) {
				log.fatal("Exception WriteLog.writeAccessLog = "
						+ e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			errorflag = true;
			roToken.status = 2;
			roToken.emsg = "EM_PARAM";
			log.error("perse error of parameter.");
		}

		int receipt = -1;
		new ComServ();
		NanakoDB db = null;
		try {
			if (!errorflag) {
				// DB接続
				db = new NanakoDB();
				// レシート番号の検索(セッションタイムアウトの時間内)
				receipt = db.searchReceiptNumWhereMinutes(logItem.getLoginID(),ctarnTblSesionTimeout);
				// -1 means no receipt within the timeout, giving 13 EM_ILLEGAL_TRAN. receipt then
				// stays -1, so the deletion further down is skipped.
				if (receipt == -1) {
					roToken.status = 13;
					roToken.emsg = "EM_ILLEGAL_TRAN";
					logItem.setStatus("AE0403");
					logItem.setOther(roToken.emsg);

					errorflag = true;
				}
			}

			// ユーザステータスをチェックする
			if (!errorflag) {
				errorflag = this.chkStatus(logItem, roToken, db, "GSB");
			}

			// トランザクションテーブルでトランザクションタイプの確認
			if (!errorflag) {
				// トランザクションタイプを取得する
				int iTrantype = db.getTranType(receipt);
				if (iTrantype == -1) {
					// エラー処理
					log.error("Error DB getTranType Error ");
					roToken.status = 91;
					roToken.emsg = "EM_DB_ACCESS";
					errorflag = true;
				} else {
					// SllConfirmationServer stores 3 for a hash login and 1 for a password login,
					// so 3 selects hash checking here.
					hashflg = (iTrantype == 3);
					if (LOGGER_DEBUG) {
						log.debug("hashflg = " + hashflg);
					}
				}
			}

			// パスワードチェック
			if (!errorflag) {
				errorflag = chkPassword(logItem, roToken, hashflg,
						HashOrPswd, receipt, db);
			}

			// 認証に失敗した場合
			boolean need_aclog = true;
			// A failed password check (21 or 22) updates the chance count. Status 39 writes an
			// alert entry and suppresses the normal write.
			if (roToken.status == 21 || roToken.status == 22) {
				// 試行回数チェック
				roToken.chance = chkAttackLock(roToken, logItem,
						hashflg, receipt, db);
				if (roToken.status == 39) {
					// グループアカウントのロック判定
					WriteLog.writeAccessLogWithAlert(logItem);
					need_aclog = false;
				}
				
			}
			if (roToken.status == 0) {
				LoginUserEntity loginUser = null;
				// Lookup failures are only printed, so loginUser may be null when passed on. The
				// group name is set only when a group row is found.
				try {
					jp.co.caldabex.nanako.admin.bean.LoginUserEntity beanLoginUserEnt = new jp.co.caldabex.nanako.admin.bean.LoginUserEntity(logItem
							.getLoginID());
					loginUser = beanLoginUserEnt.get();

					Group bGroup = new Group(String.valueOf(loginUser.getGroupID()), "dummy");
					if (bGroup.first()) {
						jp.co.caldabex.nanako.admin.model.Group mGroup = bGroup.get();
						loginUser.setGroupName(mGroup.getGroupName());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// 認証を通過した場合は RadiusClient模型から RadiusAttributeを自動作成 
				RadiusClient rcmodel = RadiusClientManager.getRadiusClient(strIpAddress);

				// With no client for cip, attributeList is left unset while the status stays 0.
				if (rcmodel == null){
					log.error("Radsiu Client Model ip error...");
				}else{
					if (LOGGER_DEBUG) {
						log.debug(rcmodel.toString());
					}
					roToken.attributeList = RadiusAttributeMap.createAttributeInfo(loginUser,rcmodel);
				}
			}

			// 情報回復時不要テーブル情報削除(TRANの内容削除)
			if (receipt != -1) {
				if (!db.delTran(logItem.getLoginID())) {
					log.error("Error at TranTbl delete.");
					//（受付番号の処理失敗を利用者に表示）
					roToken.status = 1;
					roToken.emsg = "EM_DB_DELTRN";
				}
			}
			if (roToken.status == 0) {
				// 成功時メッセージ情報取得
				retGoodProcess(roToken, logItem, receipt, db, true);
				// The fields follow whatever status retGoodProcess leaves; this caller passes true
				// where SllConfirmationServer passes false.
				roToken.emsg = roToken.status == 0 ? "" : roToken.emsg;
				logItem.setAction(roToken.status == 0 ? "AA0103"
						: logItem.getAction());
				logItem.setStatus(roToken.status == 0 ? "AS0103"
						: "AE0403");
				logItem.setOther(roToken.status == 0 ? "TOKEN" : roToken.emsg);
			}
			try {
				// Unlike SllConfirmationServer, a successful outcome is also written here.
				if (need_aclog) {
					WriteLog.writeAccessLog(logItem);
				}
			} catch (Exception e) {
				log.fatal("Exception WriteLog.writeAccessLog = "
						+ e.getMessage());
			}

		} catch (SQLException e) {
			// All three handlers give 91 EM_DB_ACCESS; server-down errors are not told apart here.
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
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				log.fatal("Exception db.close = " + e.getMessage());
				e.printStackTrace();
			}
		}

		return roToken;
	}

	// ユーザステータスチェック
	private boolean chkStatus(LogItem logItem, RO_basic roBasic, NanakoDB db,
			String strFrom) {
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
