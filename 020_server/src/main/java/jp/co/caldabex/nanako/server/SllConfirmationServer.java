/*
 * Handles a seamless confirmation request: it parses the alias, receipt number, hash flag,
 * password or hash and client id, loads a per-client VPN check object unless the api flag is set,
 * and then runs the lock, transaction-time, transaction-type and password checks against one
 * NanakoDB connection. Most steps run only while errorflag is still false. Each step records its
 * outcome in the shared status and emsg fields of RO_sllconfirm, and later steps branch on those
 * fields. When status is not 0, the reception and operation logs are written, and the connection
 * is closed in the finally block.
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
import jp.co.caldabex.util.DevelopmentDebugFlag;

public class SllConfirmationServer extends AuthServer {

	@Override
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Operation log entry. Its action and status start as the pending values and are switched
		// to the success or error codes near the end.
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0102");
		logItem.setStatus("AS0102");
		logItem.setOther(new String("SEAMLESS"));

		logItem.setUserAgent(request.getHeader("User-Agent"));
		boolean errorflag = false;
		RO_sllconfirm roSllconf = new RO_sllconfirm();
		boolean hashflg = false;
		String HashOrPswd = null;

		// These -1 values remain when parsing fails. iClientId also keeps -1 in api mode, where
		// the client lookup is skipped.
		int iReceiptnum = -1;
		int iClientId = -1;
		String strWhere = "";
		boolean isApi = false;

		try {
			logItem.setLoginID(request.getParameter("alias"));
			String receiptstr	= request.getParameter("receipt");
			// A null or non-numeric receipt makes parseInt throw, which lands in the catch below
			// as status 2, EM_PARAM.
			iReceiptnum	= Integer.parseInt(receiptstr);
			String hashflgstr	= request.getParameter("hashflg");
			HashOrPswd	= request.getParameter("hash");
			// A missing hashflg throws NullPointerException here and is also reported as a
			// parameter error. The flag later picks transaction type 3 over 1.
			if(hashflgstr.equals("1")) hashflg = true;
			String isApiStr = request.getParameter("api");
			if(isApiStr!=null && isApiStr.equals("1")) isApi = true;
			if(!isApi) {
				String clientstr	= request.getParameter("cid");
				// A missing or blank cid falls back to the first row of AUTH_API_SAFEBORDER_SQL.
				// With no rows, clientstr stays null and parseInt fails into the catch.
				if(clientstr==null || "".equals(clientstr.trim())){
					log.info("perse error of parameter : cid.");
					RadiusClient rc = new RadiusClient(AUTH_API_SAFEBORDER_SQL);
					if(rc.size()>0) {
						rc.first();
						clientstr = rc.getString("CLIENT_ID");
					}
				}
				iClientId	= Integer.parseInt(clientstr);
			}
			// The group id is derived from the login id with the realm separator, and strWhere is
			// built from it for the later group-name lookup.
			logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(),NanakoDB.strReslmSeparator)); // getGroupId
			strWhere = Utils.makeWhereString(logItem.getGroupId());
			if(DevelopmentDebugFlag.DEBUG) log.debug(logItem.getLoginID() + "," + hashflgstr + "," + iClientId);
		} catch (Exception e) {
			errorflag = true;
			e.printStackTrace();
			roSllconf.status = 2;
			roSllconf.emsg = "EM_PARAM";
			log.error("perse error of parameter.");
		}

		//--------- VPN Check
		// 正当性、アクセスチェック
		LogItem receiptLog = new LogItem();
		receiptLog.setLoginID(logItem.getLoginID());
		receiptLog.setIP(request.getRemoteAddr());
		receiptLog.setAction("AA0102");
		receiptLog.setStatus("AS0102");
		receiptLog.setOther(new String("SEAMLESS"));
		
		SO_sllConfirm soSll = null;
		if(!isApi) {
			try {
				// Exactly one VpnInfo row is required. Any other count gives status 91,
				// EM_SLLINFO_LOAD.
				VpnInfo vpnInfo = new VpnInfo(iClientId);
				if(vpnInfo.size() == 1){
					vpnInfo.first();
					// The factory picks the check object from the discriminate and CLIENT_INFO
					// columns. A null result gives status 3.
					soSll = SO_sllConfirm.getSO_sllConfirm(vpnInfo.getString("discriminate"), vpnInfo.getString("CLIENT_INFO"));
					if(soSll != null){
						soSll.setReceiveMessage(request); // リクエストの引数を渡してインターフェイス化
						if(LOGGER_DEBUG) log.debug(soSll.getSllName() + ": " + soSll.getString());
					}else{
						errorflag = true;
						roSllconf.status = 3;
						roSllconf.emsg = "EM_SLL_PROPS";
						log.error("SO_Sll object is null.");
					}		
				}else{
					errorflag = true;
					roSllconf.status = 91;
					roSllconf.emsg = "EM_SLLINFO_LOAD";
					log.error("SO_Sll generation DB error.");
				} // sizeチェック 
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
		
		NanakoDB db = null;
		try {
			if(!errorflag){
				try{
				db= new NanakoDB();
				}catch (CommonException ce) {
					db = null;
					throw new SQLException(ce.getMessage());
				}
			}

			if(!errorflag){
				// chkStatus returns true for an account lock (status 7) or for any exception
				// raised during the lock check.
				errorflag = chkStatus(logItem, roSllconf, db, "GSB");
			}
			
			// Status 30 in dummy mode regenerates the dummy matrix, writes the log as AE0308 and
			// returns early. The remaining checks are skipped, but the finally block still closes
			// db.
			if(roSllconf.status == 30 && DummyMatrix.isDummyMode()){
				DummyMatrix dummyMatrix = new DummyMatrix(request.getParameter("authMethod"), request.getParameter("matrixGenMode"));
				dummyMatrix.retryGenerateDummyMatrix(logItem, roSllconf);
				logItem.setStatus("AE0308");
				try {
					WriteLog.writeAccessLog(logItem);			// ログの出力
				} catch (Exception e) {
					roSllconf.status = 92;
					roSllconf.emsg = "EM_DB_SVR_DN";
				}
				return roSllconf;
			}
			
			if(!errorflag && !isMaximumAuthTranTimeAlive(iReceiptnum , roSllconf , logItem, db,false)){
				errorflag = true;
			}
			
			if(!errorflag){
				// Transaction type 3 is stored when a hash was sent and 1 otherwise. A false
				// result from the update marks an error.
				errorflag = !db.updtTranType(iReceiptnum , (hashflg)?3:1 , roSllconf);
			}
			
			if(!errorflag){
				errorflag = chkPassword(logItem, roSllconf ,hashflg ,HashOrPswd , iReceiptnum , db);
			}
			
			// Cleared when the alert path has already written both logs, so the final logging
			// block does not write them twice.
			boolean need_aclog = true;
			
			if (roSllconf.status == 21 || roSllconf.status == 22) { // 間違い回数多発アラート用
				// chkAttackLock returns the remaining chance count. If the status afterwards is
				// 39, both logs are written with an alert.
				roSllconf.chance = chkAttackLock(roSllconf, logItem, hashflg,iReceiptnum, db);
				if(roSllconf.status == 39){
					WriteLog.writeAccessLog(receiptLog); // 受付ログは必ず出力する
					WriteLog.writeAccessLogWithAlert(logItem); // アラート付きで操作ログを出力する
					need_aclog = false;
				}				
			}
			
			// The VPN access check runs only for a request that has passed every check so far. If
			// it fails, the log is relabelled AE0403.
			if(!isApi && !errorflag && soSll != null && roSllconf.status == 0){
				errorflag = soSll.chkStatus(roSllconf);	// SO_Sllでアクセスチェックする。
				if(errorflag){
					logItem.setStatus("AE0403");				// 操作ログ（ご利用エラー）の設定
					logItem.setOther("VPN CHECK ERROR.");
				}
			}

			// For statuses 21, 22 and 24, a new challenge is generated and stored for the receipt,
			// whatever errorflag held. The return value then replaces errorflag.
			if (roSllconf.status == 21 || roSllconf.status == 22 || roSllconf.status == 24) { // チャレンジコードの再発行
					RealMatrix realMatrix = new RealMatrix(request.getParameter("authMethod"), request.getParameter("matrixGenMode"));
					errorflag = realMatrix.setRetryChallengeCode(roSllconf, logItem,iReceiptnum, db);
			}
			
			if(!errorflag){
				// A failed registration-date update sets status 91 but leaves errorflag unchanged.
				if(!db.upRegistdate(iReceiptnum, logItem.getLoginID(), db)){
					roSllconf.status = 91;
					roSllconf.emsg = "EM_DB_UNSVTRN";
				}
			}
			
			// DB関連の処理が正常の場合のプログラム
			if (roSllconf.status == 0) {
				// group_nameのget・set
				roSllconf.GPNAMEstr = db.getGroupName(Utils.convLoginID(logItem.getLoginID(),NanakoDB.strReslmSeparator) , strWhere , logItem.getGroupId());
				if(LOGGER_DEBUG) log.debug("group_name = " + roSllconf.GPNAMEstr);
				retGoodProcess(roSllconf, logItem, iReceiptnum, db,false);
				// retGoodProcess can change status, so emsg and the log labels below are chosen
				// from the status it leaves.
				roSllconf.emsg = (roSllconf.status == 0) ?"" :roSllconf.emsg;
				logItem.setAction((roSllconf.status == 0) ?"AA0103" : logItem.getAction());	// 操作ログ（ご利用エラー）の設定
				logItem.setStatus((roSllconf.status == 0) ?"AS0103" : "AE0403");		// 操作ログ（ご利用エラー）の設定
				logItem.setOther((roSllconf.status == 0) ?"SEAMLESS" : roSllconf.emsg);
			}
			
			try {
				if(roSllconf.status !=0 && need_aclog){ 
					// 正常時は、アクセスログは出力しない。
					// 間違い回数多発アラートが出力済みの場合は出力しない。
					WriteLog.writeAccessLog(receiptLog);	
					WriteLog.writeAccessLog(logItem);	// 操作ログの出力
				}
			} catch (Exception e) {
				log.fatal("Exception WriteLog.writeAccessLog = " + e.getMessage());
				// The rethrown exception reaches the generic catch below and becomes status 91,
				// EM_DB_ACCESS.
				throw e;
			}
				
		} catch (SQLException e) {
			log.fatal("Exception DB Access Error = " + e.getMessage());
			// A null db means the connection itself was never opened, so this is reported as
			// server down.
			if(db==null) {
				roSllconf.status = 92;
				roSllconf.emsg = "EM_DB_SVR_DN";
			}else if(db.isDBServerDownErrCode(e)){
				roSllconf.status = 92;
				roSllconf.emsg = "EM_DB_SVR_DN";
			}else{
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
		}finally{
			try {
				// Close failures are only logged, so roSllconf is still returned.
				if (db != null) db.close();
			} catch (Exception e) {
				log.fatal("Exception db.close = " + e.getMessage());
				e.printStackTrace();
			}
		}
		return roSllconf;
	}

	/**
	 * アカウントロックのチェック
	 * @return ロック状態またはチェック失敗の場合はtrueを返す。
	 * @throws Exception
	 */
	private boolean chkStatus(LogItem logItem, RO_basic roBasic, NanakoDB db, String strFrom)
			throws Exception {
		boolean errorFlag = false;
		try{
			errorFlag = chkLockStatus(logItem, roBasic, db, strFrom);
			// Status 7 forces an error even when chkLockStatus itself returned false.
			if(roBasic.status == 7){	// アカウントロック
				errorFlag = true;
			}
		} catch (Exception e) {
			// The exception is swallowed and counted as an error without changing status.
			errorFlag = true;
		}
		return errorFlag;
	}
	
	/**
	 * Lists valid, non-deleted clients on VPN_ID 5 that have a matching vpn_info row, with the
	 * lowest CLIENT_ID first. It is used as the fallback when no cid is sent.
	 */
	private static final String AUTH_API_SAFEBORDER_SQL = "SELECT c.CLIENT_ID,c.VPN_ID FROM radius_client c,vpn_info v" +
			" WHERE c.VPN_ID = v.VPN_ID AND c.CLIENT_ID = v.CLIENT_ID AND v.delete_flag!='1' AND c.delete_flag!='1' AND c.invalid_flag!='1' AND c.VPN_ID='5'" +
			" ORDER BY c.CLIENT_ID";
}
