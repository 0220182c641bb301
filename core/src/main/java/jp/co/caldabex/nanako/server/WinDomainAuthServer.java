/*
 * Stores the Windows domain account chosen on the client for a user whose transaction is
 * confirmed, then builds the offline resource data. serverTran rejects clients whose User-Agent
 * origin is not WIN, reads the parameters in Windows-31J and opens a NanakoDB connection. It
 * proceeds only when the transaction record has type 4, which the confirmation step sets on
 * success. Each step writes its outcome into three local variables: status, message and log error
 * status. A finally block copies these into the response and writes one access-log record through
 * ReCreateLog.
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
import jp.co.caldabex.util.DevelopmentDebugFlag;

public class WinDomainAuthServer extends AuthServer {
	/**
	 * Returns status 0 on success, 1 for no eligible transaction or an unexpected failure, 2 for
	 * bad parameters, 10 for an offline-resource failure, or 91 for database errors.
	 */
	@Override
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {


	    // charset対応(Win)
	    String stEnc = "Windows-31J";
	    // Must run before the first getParameter call, because the servlet container decodes
	    // parameters once and ignores a later encoding change.
	    request.setCharacterEncoding(stEnc);
	    if ( LOGGER_DEBUG ) {
	        // リクエストのエンコードチェック
	        System.out.println("リクエストエンコードチェック(" + stEnc + ")req  =  " + request.getParameter("winUser"));
	    }
		this.DebugTime("WinDomainAuthServer::serverTran start ", request);
		
		RO_winDomainAuth roRes = new RO_winDomainAuth();
		
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0104");
		logItem.setStatus("AS0104");

		logItem.setUserAgent(request.getHeader("User-Agent"));

        // check User-Agent of request
        if ( !LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin())) {
            // write access log.
            logItem.setOther( "ILLEGAL!! User Agent " );
            // This rejection happens before the try block, so no database connection is opened and
            // the finally logging below does not run.
            logItem.setStatus("");
            try {
                WriteLog.writeAccessLog(logItem);
            }catch (Exception e) {
                log.error( "Exception Log Write = " + e.getMessage() );
            }
            log.error( "ILLEGAL!! User Agent " );
            roRes.status = 2;
            roRes.emsg = "EM_PARAM";
            return roRes;
        }

		

		// Accumulated outcome; the outer finally copies these into roRes, and logErrStatus becomes
		// the log status whenever the result is non-zero.
		int roResStatus = 0;
		
		String roResemsg = "";
		
		String logErrStatus = "";
		
		try {
			String alias = "";
			int receipt = -1;
			String update = "";
			String winDomain = "";
			String winUser = "";
			String winPW = "";
			int grpID = 0;
			String offResource = "";
			
			try {
				alias = request.getParameter("alias");
				logItem.setLoginID(alias);
	
				String receiptstr = request.getParameter("receipt");
				// A missing or non-numeric receipt throws here; the catch records status 2 and
				// rethrows so the remaining steps are skipped.
				receipt = Integer.parseInt(receiptstr);
	
				update = request.getParameter("update");
	
				winDomain = request.getParameter("winDomain");
	
				winUser = request.getParameter("winUser");
	
				winPW = request.getParameter("winPW");
	
				offResource = request.getParameter("offinfo");
	
			} catch (Exception e) {
				
				log.fatal("Exception!! serverTran request::Parameter " + e.getMessage());
				roResStatus = 2;
				roResemsg = "EM_PARAM";
				logErrStatus = "AE0300";
				// The outer catch keeps status 2 because it replaces the status only when it is
				// still 0.
				throw e;
			}
	
			if (DevelopmentDebugFlag.DEBUG) { // DEBUGの場合だけ値を表示させる
			    StringBuffer sb = new StringBuffer();
			    sb.append("alias=");
			    sb.append(alias);
			    sb.append(", ");
			    sb.append("receipt=");
			    sb.append(receipt);
			    sb.append(", ");
			    sb.append("update=");
			    sb.append(update);
			    sb.append(", ");
			    sb.append("winDomain=");
			    sb.append(winDomain);
			    sb.append(", ");
			    sb.append("winUser=");
			    sb.append(winUser);
			    sb.append(", ");
			    sb.append("winPW=");
			    sb.append("****");
			    sb.append(", ");
			    sb.append("offResource=");
			    sb.append(offResource);
				log.debug(sb.toString());
				
			}
			
	
			NanakoDB db = null;
	
			try {
		
				//--- DB の操作は finallyで接続を閉じるようにする
				db = new NanakoDB();
				
				if (LOGGER_DEBUG) 
				    log.debug("getConnected ");
				
				// The group ID comes from the alias and is used both for the log record and to key
				// the stored account.
				grpID = db.getGroupId(alias);
				logItem.setGroupId(grpID);
				
				// TranTblの該当レコードのタイプをチェックする
				if ( 4 == db.getTranType(logItem.getLoginID(), receipt) ) {
					try {
						if ( LOGGER_DEBUG ) 
						    log.debug("delTran");
						// A failed delete records status 91 but does not stop the account update
						// that follows.
						if( ! db.delTran( receipt, logItem.getLoginID() ) ){
					        log.error( "Error at TranTbl delete." );
							roResStatus = 91;
	                     	roResemsg = "EM_DB_DELTRN";
							logErrStatus = "AE0300";
					    }			
					}
					catch(Exception e){
					    log.fatal( "Exception delTran = " + e.getMessage() );
						roResStatus = 91;
						logErrStatus = "AE0300";
					}
			
					try {
						if ( LOGGER_DEBUG )
						    log.debug("setDomainAccount");
						
						// update "1" stores password, user and domain; any other value stores only
						// the domain. A null update throws NullPointerException and is reported by
						// the outer catch.
						if(update.equals("1")){
							db.setDomainAccount(winPW, winUser, winDomain, grpID, Utils.convLoginID( alias, NanakoDB.strReslmSeparator ));
						}else{
							db.setDomainAccount(winDomain, grpID, Utils.convLoginID( alias, NanakoDB.strReslmSeparator ));
						}
						// For example, domain "D", user "u" and update "1" give "D,u,1". That text
						// becomes the log's Other field and is cleared from the response when the
						// status is 0.
						roResemsg = winDomain + "," + winUser + "," + update;
			
					} catch (Exception e) {
						log.fatal("Exception setDomainAccount = " + e.getMessage());
						roResStatus = 91;
						roResemsg = "EM_DB_ACCESS";
						logErrStatus = "AE0309";
						throw e;
					}
					try {
						
						if ( LOGGER_DEBUG ) 
						    log.debug("createOfflineResource");
						this.DebugTime( "OfflineResource::createOfflineResource start " , request);
						// A false return only clears the offline object; the status stays as it
						// was.
						if(!OfflineResource.createOfflineResource(roRes.createRO_WinOffline(alias, grpID, receipt),
								offResource)){
							roRes.clearObjOffline();
						}
						this.DebugTime( "OfflineResource::createOfflineResource end   " , request);
						
					} catch (Exception e) {
			
						log.error("Exception OfflineResource::createOfflineResource = "
								+ roRes.getObjOffline().getErrMsg() + " "
								+ e.getMessage());
			
						roResStatus = 10;
						roResemsg = "EM_OFF_RESOURCE";
						logErrStatus = "AE0309";
						roRes.clearObjOffline();
					}
				} else {
					// Any transaction type other than 4, meaning confirmation did not succeed, is
					// reported as EM_NO_USER.
					roResStatus = 1;
					roResemsg = "EM_NO_USER";
					logErrStatus = "AE0309";
				}
			} catch (Exception e) {
			    throw e;
			}
			finally {
			    try {
					if (db != null) 
					    db.close();
			    }
				catch (Exception e) {
				    log.fatal("Exception NanakoDB.close = " + e.getMessage());
					// A close failure is rethrown to the outer catch, which sets EM_RET_NG only if
					// no earlier step set a status.
					throw e;
				}
			}
			
		} catch (Exception e) {
		    // In this case logErrStatus is still "", so the access-log record is written with an
		    // empty status.
		    if ( roResStatus == 0 ) {
				log.fatal("Exception serverTran " + e.getMessage());
				roResStatus = 1;
				roResemsg = "EM_RET_NG";
				
		    }
		}finally {
			
			roRes.status = roResStatus;
			roRes.emsg = roResemsg;
			
			ReCreateLog(logItem, roRes, logErrStatus);
			
			try{
				WriteLog.writeAccessLog(logItem);
			}catch(Exception e){
				log.error("Exception WriteLog.writeAccessLog = " + e.getMessage());
			}
			// The message is cleared only after the log write, so a successful record still keeps
			// the domain,user,update text.
			if ( roRes.status == 0 )
				roRes.emsg = "";
		}
	

		this.DebugTime("WinDomainAuthServer::serverTran end   ", request);

	    return roRes;
	}
	
	/**
	 * Fills the final log record: the action is fixed to AA0104, Other takes the response message,
	 * and the status is AS0104 on success or the supplied error status otherwise.
	 */
	private void ReCreateLog( LogItem retlogItem, RO_winDomainAuth argRO, String errlogStatus ) {

		int status = argRO.status;
		String msg = argRO.emsg;


		retlogItem.setAction("AA0104");
		retlogItem.setOther( msg );
		
		if(status == 0){
			
			retlogItem.setStatus("AS0104");
			
		} else{
			
			retlogItem.setStatus( errlogStatus );
		
		}
		
	}
		
	

	
	/**
	 * Debug-only timing line with epoch milliseconds and the receipt parameter.
	 */
	private void DebugTime(String st, HttpServletRequest request){
	    if ( LOGGER_DEBUG ) 
	        log.debug(st + System.currentTimeMillis() + "[" + request.getParameter("receipt") + "]");
	}

}
