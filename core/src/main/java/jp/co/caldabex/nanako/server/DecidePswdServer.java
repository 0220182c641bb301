/*
 * Finishes or cancels a password change for an authentication transaction identified by a receipt,
 * and writes one access log entry. serverTran reads the request parameters and resolves the login
 * ID's group. When func is "OK" it takes the stored method and pattern for the receipt: if the new
 * ID equals the stored login ID it replaces the pattern through updtPattern, otherwise it
 * registers a new alias. On success it deletes the transaction record, or for a WIN-origin request
 * marks it with type 4 and builds an offline resource. roFixPw carries the status and message code
 * back, and the database is closed before returning.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.util.Utils;

public class DecidePswdServer extends AuthServer {
	
	
	@Override
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
			
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0201");
		logItem.setStatus("");
		logItem.setOther("");
		logItem.setUserAgent(request.getHeader("User-Agent"));
		
		boolean exceptionflag = false;
		RO_fixPassword roFixPw = new RO_fixPassword();
		int receipt = -1;
		String NewLoginID = "";
		boolean funcPwChange = false;
		String strWhere = "";
		String SMXLoginID = "";
		String offResource = "0";
		int groupID = 0;
		
		try{
			logItem.setLoginID(request.getParameter("alias"));
			SMXLoginID = logItem.getLoginID();
			NewLoginID = request.getParameter("newid");
			String receiptstr = request.getParameter("receipt");
			// A missing or non-numeric receipt, or a missing func, lands in the catch with status
			// 2 and leaves funcPwChange false, so the cancel branch later keeps status 2.
			receipt = Integer.parseInt(receiptstr);
			String funcstr = request.getParameter("func");
			offResource = request.getParameter("offinfo");
			
			if(funcstr.equals("OK")){
				funcPwChange = true;
			}else{
				funcPwChange = false;
			}
			
			
		}catch(Exception e){
			roFixPw.status = 2;
			roFixPw.emsg = "EM_PARAM";
			
			log.error("perse error of parameter. " + e.getMessage() );
		}
		
		NanakoDB db = null;
		
		// If the group lookup fails, db is closed and the method returns at once, with 91 for SQL
		// errors or 92 for others, and writes no access log.
		try{
			db = new NanakoDB();
			
			logItem.setGroupId(db.getGroupId(logItem.getLoginID()));
			groupID = logItem.getGroupId();
			strWhere = Utils.makeWhereString(logItem.getGroupId());
			
		}catch(SQLException e){
			log.fatal("Exception DB getGroupID = " + e.getMessage() );
			
			roFixPw.status = 91;
			roFixPw.emsg = "EM_DB_ACCESS";
			
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				log.debug("Exception db.close() = " + e1.getMessage() );
			}
			log.debug("DB get GroupID failed ... return roFixPw!!");
			return roFixPw;
			
		}catch(Exception e){
			log.fatal("Exception DB constructor or Log Write = " + e.getMessage() );
			
			roFixPw.status = 92;
			roFixPw.emsg = "EM_DB_SVR_DN";
			
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				log.debug("Exception db.close() = " + e1.getMessage() );
			}
			log.debug("DB Initialization failed ... return roFixPw!!");
			return roFixPw;
			
		}
		

		//
		//		認証が終わっている状態がサーバー,receiptでわかったので、その後の処理に必要な値を取り出し処理に入る
		//


		if (funcPwChange) {
			// パスワード変更したい場合

			try {
				if (isMaximumAuthTranTimeAlive(receipt, roFixPw, logItem, db,
						true)) {
					boolean ok = false;
					// Status is preset to 91 here, so every path short of full success reports a
					// database access error.
					roFixPw.status = 91;
					roFixPw.emsg = "EM_DB_ACCESS";

					String LoginID = db.unsaveLoginID(receipt, logItem
							.getLoginID());

					// Each read depends on the one before: no login ID gives method 0, and a
					// method of 0 or less gives a null pattern, so ok ends false.
					int newnumbox = LoginID != null ? db.unsaveNewConfType(
							receipt, logItem.getLoginID()) : 0;
					
					String newpswdinf = newnumbox > 0 ? db.unsaveNewPattern(
							receipt, logItem.getLoginID()) : null;

					// NewPattern stays '' (addTran) until PasswordServer accepts a password, so
					// an empty pattern means none was accepted for this receipt.
					ok = newpswdinf != null && newpswdinf.length() > 0;
					
					if (!ok) {
						roFixPw.emsg = "EM_ILLEGAL_TRAN";
					}

					if (ok && NewLoginID.equals(LoginID)) {
						// 同じLoginIDへのパスワード変更
						roFixPw.emsg = "EM_DB_UPDTUSRINF";
						// The message is set before the call, so any nonzero result other than
						// 1001 reports the operation that failed.
						int st = db.updtPattern(logItem.getLoginID(), logItem
								.getGroupId(), strWhere, newnumbox, newpswdinf);
						roFixPw.emsg = st == 1001 ? "EM_OLD_PSWD" : roFixPw.emsg;
						ok = st == 0;
					}

					if (ok && !NewLoginID.equals(LoginID)) {
						// AliasTblへの登録
						roFixPw.emsg = "EM_DB_ADDALIAS";

						int st = db.addAlias(receipt, logItem.getLoginID(),
								NewLoginID, newnumbox, newpswdinf);
						roFixPw.emsg = st == 1001 ? "EM_OLD_PSWD"
								: roFixPw.emsg;
						ok = st == 0;
					}

					if (ok) {
						// ここにたどり着けば全ての更新が済んいる
						roFixPw.status = 0;
						roFixPw.emsg = "";
					}

				}

			} catch (Exception e) {
				log.fatal("Exception DB update password or addalias = "
						+ e.getMessage());
				roFixPw.status = 91;
				roFixPw.emsg = "EM_DB_ACCESS";
				exceptionflag = true;
			}
		} else {
			// パスワード変更やめた場合
			log.debug("Password change cancel case.");
			// A cancel reports success unless parameter parsing already set status 2.
			if (roFixPw.status != 2) roFixPw.status = 0;
		}

		if (roFixPw.status == 0) {
			if( !LogItem.INFOORIGIN_WIN.equals( logItem.getInfoOrigin() ) ){
				try {
					// 認証トランのレコードを削除します。
					
					if (!db.delTran(receipt, logItem.getLoginID())
							&& funcPwChange) {
						log.error("Error at TranTbl delete.");
	
						roFixPw.status = 91;
						roFixPw.emsg = "EM_DB_DELTRN";
					}
				} catch (Exception e) {
					log.fatal("Exception delTran = " + e.getMessage());
					roFixPw.status = 91;
					roFixPw.emsg = "EM_DB_ACCESS";
					exceptionflag = true;
				}
			} else {
				// インフォオリジンが WIN の場合、認証トランの種別を更新する
				if( !db.updtTranType( receipt, 4, roFixPw ) ){
					exceptionflag = true;
				}
			}
		}

		try {
			
			if (!exceptionflag && roFixPw.status == 0 && funcPwChange) {
				if( LogItem.INFOORIGIN_WIN.equals( logItem.getInfoOrigin() ) ){
					try{
						// If createOfflineResource returns false, only the offline object is
						// cleared and the status stays 0; an exception sets status 10.
						if( !OfflineResource.createOfflineResource(roFixPw.createRO_WinOffline(SMXLoginID, groupID, receipt), offResource) ){
							roFixPw.clearObjOffline();
						}
					}catch(Exception e){
						log.error("Exception OfflineResource::createOfflineResource = " + roFixPw.getObjOffline().getErrMsg() + " " + e.getMessage());
						roFixPw.status = 10;
						roFixPw.emsg ="EM_OFF_RESOURCE" ;
						
						roFixPw.clearObjOffline();
					}
				}

				// Success is logged as AA0202/AS0202 with the new login ID. Other outcomes without
				// an exception use AE0503, with either the cancel note or the message code.
				logItem.setAction("AA0202");
				logItem.setStatus("AS0202");
				logItem.setOther(NewLoginID);

			} else if (!exceptionflag && roFixPw.status == 0
					&& !funcPwChange) {
				logItem.setStatus("AE0503");
				logItem.setOther("変更キャンセル," + NewLoginID);
			} else if (!exceptionflag) {
				logItem.setStatus("AE0503");
				logItem.setOther(roFixPw.emsg);
			}
			
			WriteLog.writeAccessLog(logItem);
			
		
		} catch (Exception e) {
			log.fatal("Exception WriteLog.writeAccessLog = " + e.getMessage());
		}

		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			log.fatal("Exception db.close() = " + e.getMessage() );
		}

		return roFixPw;

	}

}
