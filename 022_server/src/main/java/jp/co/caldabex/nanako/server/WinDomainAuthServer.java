/*
 * Stores a Windows domain account for a client that has passed the confirmation step. After the
 * origin check it reads alias, receipt, update, winDomain, winUser, winPW and offinfo, opens a
 * connection, and proceeds only when getTranType returns 4 for that login ID and receipt. It then
 * deletes the transaction row, saves the domain account and builds the offline resource into the
 * reply. Status, message and log status are held in locals and copied into the reply and log item
 * in the outer finally, where ReCreateLog rebuilds the access-log entry before it is written.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_winDomainAuth;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

public class WinDomainAuthServer extends AuthServer {
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String stEnc = "Windows-31J";
		// The encoding must be set before the first getParameter call, or Windows user and domain
		// names would be decoded with the container default.
		request.setCharacterEncoding(stEnc);
		
		if (LOGGER_DEBUG) System.out.println("リクエストエンコードチェック(" + stEnc + ")req  =  " + request.getParameter("winUser"));

		/** 処理開始時間 */
		this.DebugTime("WinDomainAuthServer::serverTran start ",request);
		
		/** リターンコード */
		RO_winDomainAuth roRes = new RO_winDomainAuth();

		/** 操作ログ */
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0104");	// アクション(AA0104:トークン取得)
		logItem.setStatus("AS0104");	// ステータス(AS0104:トークン取得)
		logItem.setUserAgent(request.getHeader("User-Agent"));
		
		// 接続先種別
		if ( !LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin()) ) {
			// A non-Windows origin returns status 2 / EM_PARAM before any parameter is parsed or
			// connection opened.
			logItem.setOther("ILLEGAL!! User Agent " );
			logItem.setStatus("");
			try {
				WriteLog.writeAccessLog(logItem);
			} catch (Exception ex) {
				log.error("Exception Log Write = " + ex.getMessage() );
			}
			log.error("ILLEGAL!! User Agent ");
			roRes.status = 2; 
			roRes.emsg = "EM_PARAM";
			return roRes;
		}

		/** ログ書き込み用ステータス */
		String logErrStatus = "";
		
		/** ステータス */
		int roResStatus = 0;
		/** エラー・メッセージ */
		String roResemsg = "";
		
		try {
			// 送信された情報を取得
			String alias = "";
			int receipt = -1;
			String update = "";
			String winDomain = "";
			String winUser = "";
			String winPW = "";
			int grpID = 0;
			String offResource = "";

			

			// A non-numeric receipt sets 2 / EM_PARAM / AE0300 and is rethrown; the outer catch
			// sees a non-zero status and keeps these values.
			try {
				alias = request.getParameter("alias");
				logItem.setLoginID(alias);
				grpID = Utils.convGroupID(alias, NanakoDB.strReslmSeparator); 
				logItem.setGroupId(grpID);
				String receiptstr = request.getParameter("receipt");
				receipt = Integer.parseInt(receiptstr);
				update = request.getParameter("update");
				winDomain = request.getParameter("winDomain");
				winUser = request.getParameter("winUser");
				winPW = request.getParameter("winPW");
				offResource = request.getParameter("offinfo");
			} catch(Exception e) {
				log.fatal("Exception!! serverTran request::Parameter " + e.getMessage() );
				roResStatus = 2; 
				roResemsg = "EM_PARAM";
				logErrStatus = "AE0300";	// ログ・ステータス

				
				throw e;
			}
			if (LOGGER_DEBUG) {
	        StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("alias=");
			paramBuf.append(alias);
			paramBuf.append(", ");
			paramBuf.append("receipt=");
			paramBuf.append(receipt);
			paramBuf.append(", ");
			paramBuf.append("update=");
			paramBuf.append(update);
			
			paramBuf.append(", ");
			paramBuf.append("winDomain=");
			paramBuf.append(winDomain);
			paramBuf.append(", ");
			paramBuf.append("winUser=");
			paramBuf.append(winUser);
			paramBuf.append(", ");
			paramBuf.append("winPW=");
			// The Windows password is masked in the debug line.
			paramBuf.append("****");	// パスワードはログに出さない
			
			paramBuf.append(", ");
			paramBuf.append("offResource=");
			paramBuf.append(offResource);
			
			log.debug(paramBuf.toString());

			}

			// DB関連
			NanakoDB db = null;

			// A CommonException from getConnect reaches the outer catch with roResStatus still 0,
			// so it is reported as 1 / EM_RET_NG with an empty log status.
			try {
				/** DBへの接続、情報取得 */
				db = this.getConnect(logItem, roResStatus, roResemsg);
				// Only transaction type 4, which WinConfirmationServer sets after a successful
				// password check, lets the request proceed; any other value gives 1 / EM_NO_USER /
				// AE0309.
				if (LOGGER_DEBUG) log.debug("getConnected ");
				// Tran情報取得チェック(トークンチェック)
				if ( 4 == db.getTranType(logItem.getLoginID(), receipt) ) {
					
					//ドメインアカウントを取得したらTran情報は不要なので削除
					try {
						if (LOGGER_DEBUG) log.debug("delTran");
						// A failed delete sets 91 but does not stop the account from being saved
						// below.
						if(!db.delTran(receipt,logItem.getLoginID())){
							log.error("Error at TranTbl delete.");
							roResStatus = 91;	// ステータス：DBアクセス失敗
							roResemsg = "EM_DB_DELTRN";	// エラーメッセージ
							logErrStatus = "AE0300";	// ログ・ステータス
						}
					}catch(Exception e){
						log.fatal("Exception delTran = " + e.getMessage() );
						roResStatus = 91;	// ステータス：失敗
						logErrStatus = "AE0300";	// ログ・ステータス
					}

					try{
						if (LOGGER_DEBUG) log.debug("setDomainAccount");
						// update "1" saves password, user and domain, any other value saves the
						// domain only; a null update throws and is reported as 91 / EM_DB_ACCESS /
						// AE0309.
						if(update.equals("1")){
							db.setDomainAccount(winPW, winUser, winDomain, grpID, alias);
						}else{
							db.setDomainAccount(winDomain, grpID, alias);
						}
						// On success this string reaches only the log: ReCreateLog copies it into
						// the other field, then the finally clears emsg for status 0, e.g. CORP,
						// user1 and 1 log as "CORP,user1,1".
						roResemsg = winDomain + "," + winUser + "," + update;
					}catch(Exception e){
						log.fatal("Exception setDomainAccount = " + e.getMessage() );
						roResStatus = 91;	// ステータス：失敗
						roResemsg = "EM_DB_ACCESS";	// エラーメッセージ
						logErrStatus = "AE0309";	// ログ・ステータス
						throw e;
					}
					// 追加 ドメインアカウント変更が必要なオフラインリソースを作成
					try {
						if (LOGGER_DEBUG) log.debug("createOfflineResource");
						this.DebugTime("OfflineResource::createOfflineResource start ",request);

						// A false return keeps the status and only drops the offline data; an
						// exception instead downgrades to warning status 10 / EM_OFF_RESOURCE.
						if ( !OfflineResource.createOfflineResource(roRes.createRO_WinOffline(alias, grpID, receipt), offResource) ) {	// オフラインリソース[作成]
							roRes.clearObjOffline();	// エラーとなったオフラインリソースのデータを破棄する。
						}
						this.DebugTime("OfflineResource::createOfflineResource end   ",request);
					} catch ( Exception ex ) {
						log.error("Exception OfflineResource::createOfflineResource = " + roRes.getObjOffline().getErrMsg() + " " + ex.getMessage() );
						roResStatus = 10;	// ステータス：警告(通信は可能だが、オフラインリソースに作成失敗)
						roResemsg = "EM_OFF_RESOURCE";	// エラーメッセージ：オフラインリソース作成失敗
						logErrStatus = "AE0309";		// ログ・ステータス
						roRes.clearObjOffline();			// エラーとなったオフラインリソースのデータを破棄する。
					}
				} else {
					roResStatus = 1;	// ステータス：失敗
					roResemsg = "EM_NO_USER";	// エラーメッセージ
					logErrStatus = "AE0309";		// ログ・ステータス
				}

			}catch(Exception e){
				throw e;
            }finally{
				try{
					// The connection is closed on every path; a close failure is rethrown and, if
					// status was still 0, becomes 1 / EM_RET_NG.
					if(db != null){ db.close(); }
				}catch(Exception e){
					log.fatal("Exception NanakoDB.close = " + e.getMessage() );
					throw e;
				}
			}

		} catch ( Exception ex ) {
			// Only an exception that left the status at 0 maps to the generic 1 / EM_RET_NG;
			// specific codes set earlier are kept.
			if ( roResStatus == 0 ) {
				log.fatal("Exception serverTran " + ex.getMessage());
				roResStatus = 1;		// ステータス：処理失敗
				roResemsg = "EM_RET_NG";		// エラーメッセージ
			}
		} finally  { // ログ書き込み
			// Runs on every path past the origin check, so each request writes its log entry and
			// the client never sees a message when the status is 0.
			roRes.status = roResStatus;
			roRes.emsg = roResemsg;
			this.ReCreateLog(logItem, roRes, logErrStatus);
			
			try {
				WriteLog.writeAccessLog(logItem);
			} catch ( Exception ex ) {
				log.error("Exception WriteLog.writeAccessLog = " + ex.getMessage());
			}
			roRes.emsg = ( roRes.status == 0 ? "" : roRes.emsg );
		}
		
		/** EndTime記録 */
		this.DebugTime("WinDomainAuthServer::serverTran end   ",request);
		return roRes;
	}
	/**** 処理 END *******************************************************************/
	/**
	 * DB接続
	 * @param arglogItem : ログ・アイテム
	 * @param status : ステータス
	 * @param emsg : エラー・メッセージ
	 * @return : NanakoDB
	 * @throws CommonException
	 */
	private NanakoDB getConnect(LogItem arglogItem, int status, String emsg) throws CommonException {
		// Opens a connection without writing a log entry; a CommonException is logged and
		// rethrown, while any other exception is logged and null is returned.
		NanakoDB CnnDB = null;
		try {
			CnnDB = new NanakoDB();
		} catch ( CommonException ex2 ) {
			status = 92;		// ステータス：DBサーバーダウン
			emsg = "EM_DB_SVR_DN";	// エラーメッセージ：DBサーバーダウン
			log.fatal("Exception getConnect or Log Write = " + ex2.getMessage());
			throw ex2;
		}catch(Exception e){
			log.error("Exception Log Write = " + e.getMessage() );
		}
		return CnnDB;
	}

	/**
	 * 結果のログを再作成する。
	 * @param retlogItem : ログ・アイテム
	 * @param argRO : 返却値インターフェイス
	 * @param errlogStatus : ステータス
	 */
	private void ReCreateLog (LogItem retlogItem, RO_winDomainAuth argRO, String errlogStatus) {
		// Resets the action to AA0104 and the other field to the reply message; the status becomes
		// AS0104 on 0, else the given error status, which is empty for failures that did not set
		// one.
		int status = argRO.status;
		String msg = argRO.emsg;
		
		retlogItem.setAction("AA0104");
		retlogItem.setOther(msg);
		if ( status == 0 ) {
			retlogItem.setStatus("AS0104");	// ログ・ステータス「ドメインアカウント情報セット」
		} else {
			retlogItem.setStatus(errlogStatus);
		}
	}

	/**
	 * 処理時刻をデバッグ出力する
	 * @param st : 処理名
	 * @param request : リクエストデータ
	 */
	private void DebugTime(String st, HttpServletRequest request){
		// Logs the label, epoch milliseconds and the receipt parameter, only when debug logging is
		// on.
		if(LOGGER_DEBUG) log.debug(st + java.lang.System.currentTimeMillis() + "[" + request.getParameter("receipt") + "]");
	}

}
