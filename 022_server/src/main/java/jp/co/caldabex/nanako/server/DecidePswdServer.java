/*
 * Servlet step that confirms or cancels a pending pattern change or user registration. A func of
 * "OK" confirms the change; any other value counts as a cancel. On confirmation, the receipt
 * number is used to look up the saved login ID, authentication type and new pattern. A newid equal
 * to that saved login selects a pattern update; any other newid registers a new alias. On success
 * the transaction record is retyped for Windows clients or deleted for others, Windows clients
 * receive an offline resource, and an access log entry records the outcome. status and emsg on the
 * returned RO_fixPassword carry the result, and exceptionflag makes the later steps skip their
 * work.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.util.Utils;

/**
* パスワード設定・登録サーバ
* パスワード変更
* ユーザ登録に伴うパスワード設定
* オフライン用リソース作成
*/
public class DecidePswdServer extends AuthServer
{

	/**
	* パスワード設定・登録処理
	*
	* リクエストパラメータ alias, newid, receipt, func, offinfo を読み込み、
	* func が "OK" の場合は取引情報に保存されたパターンでパスワード変更
	* またはユーザ登録を行い、それ以外はキャンセルとして扱う。
	*
	* @return RO_fixPassword
	*/
	@Override
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		// The action starts as AA0201 and becomes AA0202 only on a confirmed success.
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0201");
		logItem.setStatus("");
		logItem.setOther("");
		
		logItem.setUserAgent(request.getHeader("User-Agent"));
		boolean exceptionflag = false;



		//////////////////////////////////////////////////////
		//初期化
		//////////////////////////////////////////////////////			



		// リターンクラス生成
		RO_fixPassword roFixPw =new RO_fixPassword();
		
		// These defaults stay in place when parsing fails, so funcPwChange remains false and the
		// flow goes down the cancel path with status 2.
		String NewLoginID = "";		// 新しいログインID
		boolean funcPwChange = false;
		String strWhere = "";
		String SMXLoginID = "";
		String offResource = "0";
		int groupID = 0;
		int receipt = -1;


		//////////////////////////////////////////////////////
		//引数の読み込み
		//////////////////////////////////////////////////////			
		try {
			logItem.setLoginID(request.getParameter("alias"));		// ログインID
			SMXLoginID = logItem.getLoginID();
			
			NewLoginID = request.getParameter("newid");		// 新しいログインID
			
			String receiptstr = request.getParameter("receipt");		//取引番号
			// A missing or non-numeric receipt throws here; a null func fails at the equals call
			// below, and both end as status 2 with EM_PARAM.
			receipt = Integer.parseInt(receiptstr);

			String func = request.getParameter("func");			// 処理基本情報->処理	
			
			String offinfo = request.getParameter("offinfo");	// オフライン用アイテム発行情報
			offResource = offinfo;

			logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(), NanakoDB.strReslmSeparator)); // 自分のグループIDを取得
			groupID = logItem.getGroupId();
			
			strWhere = Utils.makeWhereString(logItem.getGroupId());

			funcPwChange = func.equals("OK");			// "OK"以外はキャンセル扱い
		}catch(Exception e){
			// 引数不正
			roFixPw.status = 2;
			roFixPw.emsg = "EM_PARAM";

			log.error("perse error of parameter. " + e.getMessage());
		}


		//////////////////////////////////////////////////////
		//DB接続
		//////////////////////////////////////////////////////			
		NanakoDB db = null;
		try {
			// If construction fails, the method returns at once with 92; db is still null, so the
			// close inside is skipped.
			db = new NanakoDB();	
		} catch (Exception e) {
			log.fatal("Exception DB constructor or Log Write = " + e.getMessage());
			
			roFixPw.status = 92;
			roFixPw.emsg = "EM_DB_SVR_DN";
			try {
				if (db != null) db.close();
			} catch (Exception dn) {
                log.debug("Exception db.close() = " + dn.getMessage());
      }
			
            log.debug("DB Initialization failed ... return roFixPw!!");
			return roFixPw;
		}

		
		//////////////////////////////////////////////////////
		//取引情報の正当性チェック、パターン更新またはユーザ登録
		//////////////////////////////////////////////////////			
		try {
			if (funcPwChange) {
				boolean ok = false;

				// 91 is set in advance, so any failure below leaves 91 unless a later branch sets
				// status 0.
				roFixPw.status = 91;
				roFixPw.emsg = "EM_DB_ACCESS";

				//取引コードから情報取得
				String LoginID = db.unsaveLoginID(receipt, logItem.getLoginID());

				int newnumbox = 0;
				if (LoginID != null) {
					newnumbox = db.unsaveNewConfType(receipt, logItem.getLoginID());
				}
				String newpswdinf = null;
				if (newnumbox > 0) {
					newpswdinf = db.unsaveNewPattern(receipt, logItem.getLoginID());
				}

				// エラーチェック
				ok = (newpswdinf != null);
				if (!ok) {
					roFixPw.emsg = "EM_ILLEGAL_TRAN";
				}

				// The two branches below cannot both run: a failed update clears ok, and a
				// successful one means the two IDs are equal, which blocks the registration
				// branch.
				int st;
				// パターン変更タイプ決定、更新
				if (ok && NewLoginID.equals(LoginID)) {
					//ユーザの場合
					roFixPw.emsg = "EM_DB_UPDTUSRINF";
						// パターンの変更
					st = db.updtPattern(logItem.getLoginID(), logItem.getGroupId(), strWhere,newnumbox, 
														newpswdinf);
					// 1001 means the new pattern repeats the current or a recent pattern.
					if (st == 1001){
						roFixPw.emsg = "EM_OLD_PSWD";
					}else{
						roFixPw.emsg = "EM_DB_UPDTUSRINF";
					}
					ok = (st == 0);
				}

				// ユーザ登録に伴うパスワード設定
				if (ok && !NewLoginID.equals(LoginID)) {
					//登録の場合
					//ユーザ登録
					roFixPw.emsg = "EM_DB_ADDALIAS";
					// addAlias uses the same 1001 code for a reused pattern.
					st = db.addAlias(receipt,
														logItem.getLoginID(),
														NewLoginID, 
														newnumbox,
														newpswdinf);
					
					if(st == 1001){
						roFixPw.emsg = "EM_OLD_PSWD";
					}else{
						roFixPw.emsg = "EM_DB_ADDALIAS";
					}
					ok = (st == 0);
				}
				if (ok) {
					roFixPw.status = 0;
					roFixPw.emsg = "";
				}
			} else {
				//クライアントでキャンセルの場合を想定
				log.debug("Password change cancel case.");
				// A cancel succeeds with status 0, but a parameter error keeps its status 2.
				if (roFixPw.status != 2) roFixPw.status = 0;
			}
		} catch (Exception e) {
			log.fatal("Exception DB update password or addalias = " + e.getMessage());
			roFixPw.status = 91;
			roFixPw.emsg = "EM_DB_ACCESS";
			// exceptionflag keeps the offline resource from being built and skips the log status
			// updates.
			exceptionflag = true;
		}
		//////////////////////////////////////////////////////
		//取引情報の削除
		//////////////////////////////////////////////////////			
		if(roFixPw.status == 0) {

			// クライアントがWindowsの場合
			if (LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin())) {
				
				// Tran種別を更新
				if (!db.updtTranType(receipt, 4, roFixPw)) {
				
					// Windows clients have the transaction retyped to 4 rather than deleted, and
					// the receipt is used again below to build the offline object.
					exceptionflag = true;
				}
			}
			else {
				// Tranデータを削除
				try {       
					if(!db.delTran(receipt, logItem.getLoginID())){

						// A failed delete is an error only when confirming; a cancel ignores it.
						if (funcPwChange) {
							log.error("Error at TranTbl delete.");

							roFixPw.status = 91;
							roFixPw.emsg = "EM_DB_DELTRN";
						}
					}
				} catch (Exception e) {
					log.fatal("Exception delTran = " + e.getMessage());
					roFixPw.status = 91;
					roFixPw.emsg = "EM_DB_ACCESS";
					exceptionflag = true;
				}
			}
		}

		//////////////////////////////////////////////////////
		//オフラインアイテム作成
		//////////////////////////////////////////////////////
		try {
			if (!exceptionflag && roFixPw.status == 0 && funcPwChange) {
				// クライアントがWindowsの場合
				if (LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin())) {

					try {
						if (!OfflineResource.createOfflineResource(
							roFixPw.createRO_WinOffline(SMXLoginID, groupID, receipt), offResource)) {
							
							// A false return only drops the offline object, and status stays 0; an
							// exception sets status 10.
							roFixPw.clearObjOffline();
						}
					}
					catch (Exception e) {
						log.error("Exception OfflineResource::createOfflineResource = " + roFixPw.getObjOffline().getErrMsg() + " " + e.getMessage());
						roFixPw.status = 10;
						roFixPw.emsg = "EM_OFF_RESOURCE";
						roFixPw.clearObjOffline();
					}
				}
 
				logItem.setAction("AA0202");
				logItem.setStatus("AS0202");
				logItem.setOther(NewLoginID);
			}
			else if (!exceptionflag && roFixPw.status == 0 && !funcPwChange) {
				logItem.setStatus("AE0503");
				logItem.setOther("変更キャンセル," + NewLoginID);
			}
			else if (!exceptionflag) {
				logItem.setStatus("AE0503");
				logItem.setOther(roFixPw.emsg);
			}
			// The log is written in every case, even after an exception, with whatever fields were
			// set by then.
			WriteLog.writeAccessLog(logItem);
		} catch(Exception e){
			log.fatal("Exception WriteLog.writeAccessLog = " + e.getMessage());
			
		}
		
		try {
			if (db != null) db.close();
        } catch (Exception e) {
            log.fatal("Exception db.close() = " + e.getMessage());
        }
		
		return roFixPw;
	}


}
