/*
 * Handles the Windows client's confirmation step of an authentication transaction and, on success,
 * returns the stored Windows domain account for the user. serverTran reads the request parameters
 * and opens a NanakoDB connection. It then checks lock state, the client's User-Agent origin,
 * transaction time and the password. On a retry status it updates attack-lock counters and issues
 * a new challenge code. On status 0 it marks the transaction as type 4 and looks up the domain
 * account. The connection is closed and an access-log record is written on every path that opened
 * one.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_winConfirm;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

/**
 * Authentication servlet step for the Windows client; the shared checks and helpers it calls come
 * from AuthServer.
 */
public class WinConfirmationServer extends AuthServer {
    
    
    
	/**
	 * Returns roConf with status 0 on success, otherwise an error status and message key. Each
	 * stage runs only if no earlier stage set errorflag or exceptionflag, and later stages branch
	 * on roConf.status.
	 */
	@Override
	protected RO_interface serverTran( HttpServletRequest request,
		    HttpServletResponse response )
			throws ServletException, IOException{
		this.DebugTime( "WinConfirmationServer::serverTran start " , request );
	    RO_winConfirm roConf = new RO_winConfirm();
	    
	    LogItem logItem = new LogItem();
	    logItem.setIP(request.getRemoteAddr());
	    // Starting action and status codes for the access log; on success they are replaced by
	    // AA0103/AS0103 further down.
	    logItem.setAction("AA0102");
	    logItem.setStatus("AS0102");
	    logItem.setUserAgent(request.getHeader("User-Agent"));
	    

	    // exceptionflag marks connection, log-write or unexpected failures; errorflag marks a
	    // rejected request. Both gate the password check.
	    boolean exceptionflag = false;  
	    boolean errorflag = false;  // throw 処理の代わりにERRORの場合にTrueをセット
	    int receipt = -1;
	    boolean hashflg = false;
	    String HashOrPswd = "";
	    String domain = "";
	    String LoginID = "";
	    int groupID = 0; 

	    try {
            // リクエストパラメータのログ出力
            if (LOGGER_DEBUG) {
                writeLogReqParam(request);
            }

	         LoginID = request.getParameter("alias");
		     logItem.setLoginID(LoginID);
		     String receiptstr = request.getParameter("receipt");
		     // A missing or non-numeric receipt throws NumberFormatException here, which lands in
		     // the catch with status 2 / EM_PARAM.
		     receipt = Integer.parseInt( receiptstr );
		     HashOrPswd = request.getParameter("hash");
		     domain = request.getParameter("domain");

		     String conftypestr = request.getParameter("conftype");

		     String hashflgstr = request.getParameter("hashflg");
		     // Only the exact string "1" selects hash mode. A missing hashflg throws
		     // NullPointerException and is treated as a parameter error.
		     hashflg = hashflgstr.equals("1");
		     
		     // new StringBuffer(null) throws NullPointerException, so a missing conftype is also
		     // rejected as a parameter error.
		     StringBuffer sb = new StringBuffer(conftypestr);
		     sb.append(",");
		     sb.append(hashflgstr);
		     logItem.setOther(sb.toString());
		  
	    }catch(Exception e){
		    errorflag = true;
			e.printStackTrace();
		    roConf.status = 2;
		    roConf.emsg = "EM_PARAM";
		    log.fatal( "Exception!! serverTran request::Parameter " + e.getMessage() );
	    }
	    NanakoDB db = null;

	    if( !errorflag  ){
	        try{
	            // On failure getConnect has already set status 92 / EM_DB_SVR_DN before throwing,
	            // so only the flag is needed here.
	            db = getConnect( logItem, roConf );
	        }catch(CommonException e ){
                exceptionflag = true;
            }
            
            // 処理開始でもログを記録する
            LogItem logBegin = logItem.copy();
            
            if(!exceptionflag){
                try{
                    errorflag = this.chkLockStatus( logItem, roConf, db, "WIN" );
                    // logBegin was copied before chkLockStatus filled in the group ID, so that ID
                    // is copied across explicitly; groupID is kept for the domain-account lookup.
                    logBegin.setGroupId(logItem.getGroupId());
                    groupID = logItem.getGroupId(); 

                }catch(Exception e){
                    errorflag = true;
                    roConf.status = 91;
                    log.fatal( "Exception at lock status check = " + e.getMessage() );
                }
            }

            // check User-Agent of request
            // ilegal access
            if ( !LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin())) {
                // write access log.
                logItem.setOther( "ILLEGAL!! User Agent " );
                // The rejected-client record is written with an empty status. This check runs only
                // when the parameters parsed, so a parameter error skips it.
                logItem.setStatus("");
                try {
                    WriteLog.writeAccessLog(logItem);
                }catch (Exception e) {
                    log.error( "Exception Log Write = " + e.getMessage() );
                }
                log.error( "ILLEGAL!! User Agent " );
                roConf.status = 2;
                roConf.emsg = "EM_PARAM";
                try {
                    if ( db != null ) {
                        db.close();
                    }
                }catch (Exception e) {
                    log.fatal( "Exception db.close = " + e.getMessage() );
                }
                // Returns before the start record (logBegin) is written and before any password
                // check.
                return roConf;
            }

            if(! exceptionflag){
                try{
                    // A failed start-record write sets exceptionflag, which later skips
                    // chkPassword.
                    WriteLog.writeAccessLog( logBegin );
                }catch(Exception e ){
                    exceptionflag = true;
                }
            }

            if ((roConf.status == 30) && DummyMatrix.isDummyMode()) { // 30:ダミーマトリクス無し
                DummyMatrix dummyMatrix = new DummyMatrix(
                        request.getParameter("authMethod"),
                        request.getParameter("matrixGenMode"));
                // This path regenerates the dummy matrix, logs AE0308, closes the connection and
                // returns without the password check.
                dummyMatrix.retryGenerateDummyMatrix(logItem, roConf);
                logItem.setStatus("AE0308");
                
                try {
                    WriteLog.writeAccessLog(logItem);
                }catch (Exception e) {
                    roConf.status = 92;
                    roConf.emsg = "EM_DB_SVR_DN";
                }
                
                try {
                    if ( db != null ) {
                        db.close();
                    }
                }catch (Exception e) {
                    roConf.status = 92;
                    roConf.emsg = "EM_DB_SVR_DN";
                    log.fatal( "Exception db.close = " + e.getMessage() );
                }
                return roConf;
            }
		}

		if(!errorflag){
	        // A false result means the transaction is no longer usable; the helper sets the
	        // response status itself.
	        if( ! isMaximumAuthTranTimeAlive( receipt, roConf, logItem, db, false ) ) {
                errorflag = true;
            }
		}


		/************************************
		 * chkPassword
		 ***********************************/
		if( !exceptionflag && !errorflag ){
			try{
			    // chkPassword returns true when the password is rejected, and it writes the
			    // outcome into roConf.status.
			    errorflag = chkPassword( logItem, roConf, hashflg, HashOrPswd, receipt, db );
			} catch( Exception e ){
				e.printStackTrace();
				log.fatal( "Exception at password check = " + e.getMessage() );
				roConf.status = 91;
				exceptionflag = true;
			}
		}

        
        /************************************
		 * chkAttackLock
		 ***********************************/
	    boolean need_aclog = true;
		
	    // Statuses 21 and 22 are the retry cases; chkAttackLock returns the remaining chance count
	    // and may raise status to 39.
	    if(roConf.status == 21 || roConf.status == 22 ){
	        try{
	            roConf.chance = chkAttackLock( roConf, logItem, hashflg, receipt, db );

	            if ( roConf.status == 39 ) { //パスワードロック発生
	                // write log
	                WriteLog.writeAccessLogWithAlert(logItem);
	                // The alert write already logged this request, so the final access-log write
	                // at the end is skipped.
	                need_aclog = false;
	            }

	        }
	        catch(Exception e){
	            roConf.status = 91;
	            log.fatal( "Exception at set attack lock = " + e.getMessage() );
	            exceptionflag = true;
	        }
	    }

        // RealUserの場合のみ
        if ( roConf.status == 21 || roConf.status == 22 ) {
            try {
                RealMatrix realMatrix = new RealMatrix(
                        request.getParameter("authMethod"),
                        request.getParameter("matrixGenMode"));
                // Runs only if the status is still 21 or 22 after the attack-lock check, so a lock
                // (39) issues no new challenge.
                errorflag = realMatrix.setRetryChallengeCode(roConf, logItem, receipt, db);
            } catch (Exception e) {
                e.printStackTrace();
                log.fatal( "Exception at set retry challenge code = " + e.getMessage() );
                roConf.status = 91;
                exceptionflag = true;
            }
        }
        
        
		// A locked account (39) has its transaction record deleted. On success the record's type
		// is set to 4, which WinDomainAuthServer requires before it stores a domain account.
		if(roConf.status == 39){
		    try{    
			    if( ! db.delTran( receipt, logItem.getLoginID() ) ){
			        log.error( "Error at TranTbl delete." );
			        roConf.status = 91;
                     roConf.emsg = "EM_DB_DELTRN";
			    }			
			}
			catch(Exception e){
			    log.fatal( "Exception delTran = " + e.getMessage() );
				roConf.status = 91;
				exceptionflag = true;
			}
		}else{
			if ( roConf.status == 0 ) {
				if( ! db.updtTranType( receipt, 4, roConf ) ) {
					exceptionflag = true;
				}
			}
		}

		
		try{
			if ( roConf.status == 0 ) {

			    // 登録されているドメインアカウントを取得する
                
                try {
				    // 取得したログインＩＤ、ドメイン名で検索をかける
				    WinAccount[] winAccounts = null;
				    // Looks up accounts by the converted login ID, the group ID from the lock
				    // check and the requested domain.
				    jp.co.caldabex.nanako.admin.bean.WinAccount winAccountBean = new jp.co.caldabex.nanako.admin.bean.WinAccount(Utils.convLoginID(LoginID, NanakoDB.strReslmSeparator), groupID, domain); 				    
				    winAccounts = winAccountBean.getListByArgs();
                    // A null result leaves the domain user and password unset, while an empty
                    // array sets both to "".
                    if(winAccounts != null){
				    
    				    // With, for example, two matching accounts, the first one's user and
    				    // password are returned and a warning is logged.
    				    if(winAccounts.length > 0){
    						// 該当リソース毎のドメインアカウントを取得する
    				        roConf.setDomainUser( winAccounts[0].getDomainUser());
    						roConf.setDomainPW( winAccounts[0].getDomainPW());
    						if ( winAccounts.length > 1) {
    						    log.warn("Error at WinAccount getListByArgs. plural Accounts!! ");						    
    						}
    					}
    					else {	
    			        	if ( LOGGER_DEBUG ) {
    						    log.debug("No registed Win Account ");
    						}
    						// ドメインアカウントを設定しない
    						roConf.setDomainUser( "" );
    						roConf.setDomainPW( "" );
    					}
				    }
				}
				catch (Exception e) {
				    roConf.status = 91;
			 		log.fatal( "Exception WinAccount::getListByArgs = " + e.getMessage() );
			 		// The outer catch only prints the stack trace, so retGoodProcess and the
			 		// log-field updates below are skipped. The final log still records AE0403
			 		// because the status is now 91.
			 		throw e;				    
				}
				try{

					retGoodProcess( roConf, logItem, receipt, db, true );
				}catch(Exception e ){
					e.printStackTrace();
					log.fatal( "Exception retGoodProcess = " + e.getMessage() );
					roConf.status = 91;
					exceptionflag = true;
				}
					
				// Success yields action AA0103, status AS0103 and empty message fields. Failure
				// keeps the action and logs AE0403 with the message key as Other.
				roConf.emsg = roConf.status == 0 ? "" : roConf.emsg;

				logItem.setAction(  roConf.status == 0 ? "AA0103" : logItem.getAction() ); 
				logItem.setStatus( roConf.status == 0 ? "AS0103" : "AE0403" );
				logItem.setOther(  roConf.status == 0 ? "" : roConf.emsg );
				
			}
		}catch(Exception e){
				e.printStackTrace();
		}
		
		try{
		    if(need_aclog) {
				// Status 91 forces AE0403 whatever status an earlier step put in the log item.
				if( roConf.status == 91 ){
					logItem.setStatus( "AE0403" );
			    }
				WriteLog.writeAccessLog( logItem );
		    }
		}catch(Exception e){
		    log.fatal( "Exception WriteLog.writeAccessLog = " + e.getMessage());
		}
		try{
		if(db !=null )	db.close();
		}catch(Exception e){
			log.fatal( "Exception db.close = " + e.getMessage() );
		}
		this.DebugTime( "WinConfirmationServer::serverTran end   " , request );
		// charset対応(Win)
		response.setContentType("text/plain; charset=Windows-31J");
	    return roConf;
	}



	/**
	 * ログに書き込むリクエストパラメータを書き込む
	 * @param request
	 */
	private void writeLogReqParam(HttpServletRequest request) {

	    // Builds one comma-separated debug line of the request parameters with the hash value
	    // replaced by ****.
	    StringBuffer paramBuf = new StringBuffer();
	    
	    paramBuf.append("alias=");
        paramBuf.append(request.getParameter("alias"));
        paramBuf.append(",");
        
        paramBuf.append("receipt=");
        paramBuf.append(request.getParameter("receipt"));
        paramBuf.append(",");
        
        paramBuf.append("hash=");
        paramBuf.append("****");
        paramBuf.append(",");
        
        paramBuf.append("domain=");
        paramBuf.append(request.getParameter("domain"));
        paramBuf.append(",");
        
        paramBuf.append("conftype=");
        paramBuf.append(request.getParameter("conftype"));
        paramBuf.append(",");

        paramBuf.append("hashflg=");
        paramBuf.append(request.getParameter("hashflg"));
        
        String Params = paramBuf.toString();
        
	    log.debug(Params);
    }




    /**
	 * Connect to the database.
	 * @param arglogItem
	 * @param argroConf
	 * @return	database connection
	 * @exception CommonException when the connection fails
	 */
	private NanakoDB getConnect( LogItem arglogItem, RO_basic argroConf ) 
					throws CommonException {
		// CommonException is rethrown after status 92 is set. Any other exception is only logged,
		// and null is returned with the status untouched.
		NanakoDB CnnDB = null;
		try{
			CnnDB = new NanakoDB();
		}catch( CommonException e ){
			argroConf.status = 92;
			argroConf.emsg = "EM_DB_SVR_DN";
		    log.fatal( "Exception getConnect or Log Write = " + e.getMessage() );
			throw e;
		}catch( Exception e ){
		    log.error( "Exception Log Write = " + e.getMessage() );
		}
		return CnnDB;
	}
	
	
	/**
	 * Debug-only timing line with the current epoch milliseconds and the receipt parameter, for
	 * matching start and end entries.
	 */
	private void DebugTime( String	st, HttpServletRequest request ){
		if ( LOGGER_DEBUG ) {
		    log.debug( st + System.currentTimeMillis() + "[" + request.getParameter("receipt") + "]");
		}
	}
	
}
