/*
 * Builds a Windows offline resource for the alias and receipt in the request and returns it in the
 * reply, without opening a database connection or checking a transaction. It uses the same origin
 * check, local status fields and finally-block logging as the domain-account server, but passes a
 * fixed "1" as the offline-resource argument instead of a request parameter.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_winOffResourceCharge;
import jp.co.caldabex.nanako.util.Utils;

public class WinOffResourceChargeServer extends AuthServer {
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String stEnc = "Windows-31J";
		// Set before any getParameter call so the alias is decoded as Windows-31J.
		request.setCharacterEncoding(stEnc);
		
		if (LOGGER_DEBUG) System.out.println("リクエストエンコードチェック(" + stEnc + ")req  =  " + request.getParameter("alias"));

		/** 処理開始時間 */
		this.DebugTime("WinOffResourceChargeServer::serverTran start ",request);

		/** リターンコード */
		RO_winOffResourceCharge roRes = new RO_winOffResourceCharge();

		/** 操作ログ */
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		// 操作コードに実装時点では未定
		logItem.setAction("AA????");
		logItem.setStatus("AS????");
		logItem.setUserAgent(request.getHeader("User-Agent"));
		
		// 接続先種別
		if ( !LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin()) ) {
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
			// 送信された情報
			String alias = "";
			int receipt = -1;
			int grpID = 0;

			// A non-numeric receipt sets 2 / EM_PARAM / AE0300 and is rethrown; the outer catch
			// keeps these because the status is no longer 0.
			try {
				alias = request.getParameter("alias");
				logItem.setLoginID(alias);
				grpID = Utils.convGroupID(alias, NanakoDB.strReslmSeparator); 
				logItem.setGroupId(grpID);
				String receiptstr = request.getParameter("receipt");
				receipt = Integer.parseInt(receiptstr);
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
			
			log.debug(paramBuf.toString());
			}

			try {
				if (LOGGER_DEBUG) log.debug("createOfflineResource");
				this.DebugTime("OfflineResource::createOfflineResource start ",request);

				// A false return leaves the status at 0 and only discards the offline data; an
				// exception instead gives warning status 10 / EM_OFF_RESOURCE / AE0309.
				if ( !OfflineResource.createOfflineResource(roRes.createRO_WinOffline(alias, grpID, receipt), "1") ) {	// オフラインリソース[作成]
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

		} catch ( Exception ex ) {
			// Only an exception that left the status at 0 maps to the generic 1 / EM_RET_NG.
			if ( roResStatus == 0 ) {
				log.fatal("Exception serverTran " + ex.getMessage());
				roResStatus = 1;		// ステータス：処理失敗
				roResemsg = "EM_RET_NG";		// エラーメッセージ
			}
		} finally  { // ログ書き込み
			// The locals are copied into the reply before the log is rebuilt, and emsg is cleared
			// for status 0 only after the log entry is written.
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
		this.DebugTime("WinOffResourceChargeServer::serverTran end   ",request);
		return roRes;
	}
	/**** 処理 END *******************************************************************/
	/**
	 * 結果のログを再作成する。
	 * @param retlogItem : ログ・アイテム
	 * @param argRO : 返却値インターフェイス
	 * @param errlogStatus : ステータス
	 */
	private void ReCreateLog (LogItem retlogItem, RO_basic argRO, String errlogStatus) {
		// Sets the action to AA0104 and the other field to the reply message; the log status is
		// AS0104 on 0, else the given error status, which is empty when no step set one.
		int status = argRO.status;
		String msg = argRO.emsg;
		
		retlogItem.setAction("AA0104");
		retlogItem.setOther(msg);
		if ( status == 0 ) {
			retlogItem.setStatus("AS0104");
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
