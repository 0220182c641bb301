/*
 * Answers a getChallenge request by filling an RO_getChallenge through a chain of guarded stages.
 * Each stage runs only while both exceptionflag and errorflag are false, so the first failure
 * skips every later stage. The stages, in order, are: DB connection, duplicate-login check, lock
 * check, auth-type lookup, challenge generation, and hash storage with password-expiry and
 * date-lock alarms. A status/emsg pair such as 91, 92 or 23 records the failure. The method then
 * clears the status on success, writes any error log and closes the connection, and always returns
 * the result object.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;

/**********************************************************************
 * getChallenge要求のサーバー処理.
 **********************************************************************/

public class ChallengeServer extends AuthServer {
	
	/********************************************************************
	 * サブクラスからサーバーメインとして公開されるメソッド.
	 * @exception IOException
	 * @exception ServletException
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return RO_interface
	 *******************************************************************/
	@Override
	protected RO_interface serverTran(HttpServletRequest request,
									  HttpServletResponse response ) 
							throws ServletException, IOException {
		String From    = request.getParameter("from");
		String fromDomain = request.getParameter("fdom");
		// matrixResourceGenerator.get() is read in the resource stage further down, so this call
		// from the request comes before any stage runs.
		setMatrixResourceGenerator(request);
		
		// ログ情報設定
		LogItem logItem = new LogItem();
		logItem.setLoginID(request.getParameter("alias"));
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0101");		// ACTION (ログイン試行）
		logItem.setStatus("AS0101");		// 正常処理（ログイン試行）
		logItem.setOther(From + "," + fromDomain);			
		// The group ID is derived from the login ID and realm separator, and it keys every
		// Pwp.getPwp lookup and the where string built further down.
		logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(), NanakoDB.strReslmSeparator));
		logItem.setUserAgent( request.getHeader("User-Agent"));

		if (LOGGER_DEBUG) log.debug( logItem.getLoginID() + "," + From 
												 + "," + fromDomain );

		RO_getChallenge roChal = new RO_getChallenge();
		// null以外をデフォルト値としてセットしておく.
		roChal.groupId     = 0;
		// exceptionflag marks caught exceptions and errorflag marks failed checks; every later
		// stage tests both.
		boolean exceptionflag=false;		// 例外発生フラグ
		boolean errorflag=false;			// エラー発生フラグ

		NanakoDB db=null; 

		/*** データベース接続処理 ***/
		if (!exceptionflag && !errorflag) {
			try {
				// Opening the connection also writes the login-attempt access log (AS0101), and a
				// failure in either yields status 92.
				db = getConnectDB(logItem, roChal, db);
				// The token alarm is shown only when the setup value is exactly "1".
				roChal.tokenAlarmDisp = NanakoDB.strTokenAlarmDisp.equals("1") ? true:false;
				
			} catch(Exception e) {
				roChal.status = 92; 
				roChal.emsg   = "EM_DB_SVR_DN";	/* DBサーバーダウンエラー */
				exceptionflag = true;
			}
		}
		
		if (!exceptionflag && !errorflag) {
			// Duplicate-login checking runs only for requests whose "from" is "ISB"; a missing
			// "from" parameter skips it.
			if ("ISB".equals(From)) { /* ISBから来た場合のみ */
				try {
					/* 重複ログインチェック */
					errorflag = chkDuplicateLogin(logItem.getLoginID(), roChal, db);
				} catch(SQLException sqe) {
					exceptionflag = true;
					if( db.isDBServerDownErrCode( sqe ) ){
						roChal.status = 92; 
						roChal.emsg   = "EM_DB_SVR_DN";
					}
				} catch(Exception e) {
					exceptionflag = true;
				}
			}
		}


		boolean need_aclog=true;							// アクセスログ記録要否
		//	アカウントロック・パスワード新規登録のチェック
		if (!exceptionflag && !errorflag) {
			try {
				errorflag = chkLockStatus(logItem, roChal, db, From);
				roChal.groupId = logItem.getGroupId();
				// The group ID and mouse setting are copied into the response even when the lock
				// check reports an error.
				roChal.mouse=Pwp.getPwp(logItem.getGroupId()).getMouse();
				try {
					if (errorflag) {		/* エラーのログ記録   			*/
						need_aclog = false;
						WriteLog.writeAccessLog( logItem );
					}
				} catch(SQLException sqe) {
					exceptionflag = true;
					if( db.isDBServerDownErrCode( sqe ) ){
						roChal.status = 92; 
						roChal.emsg   = "EM_DB_SVR_DN";
					} else {
						roChal.status = 91; 
						roChal.emsg   = "EM_DB_ACCESS";
					}
				} catch (Exception e) {
					log.fatal("WriteLog.writeAccessLog = " + e.getMessage());
					exceptionflag = true;
				}
			} catch(Exception e) {
				exceptionflag = true;
			}
		}

		/* 認証種別とパスワードパターンの取得 */
		String pwinfstr="";
		// It is built regardless of the flags, and is reused by the conf-type, password-term and
		// date-lock queries.
		String strWhere=Utils.makeWhereString(logItem.getGroupId());
		if (!exceptionflag && !errorflag) {
			try {
				// ret[0] is parsed as the auth type and ret[1] is the password pattern; a
				// non-numeric ret[0] lands in the generic catch as EM_DB_ACCESS.
				String[] ret = new String[2];
				ret = db.getConfTypeAndPattern(Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator), strWhere);
				roChal.conftype = Integer.parseInt(ret[0]);
				pwinfstr        = ret[1];

				if (roChal.conftype <= 0 || pwinfstr == null) {
					errorflag      = true;
					roChal.status  = 91; 
					roChal.emsg    = "EM_DB_GETUSRINF";
				}
			} catch(SQLException sqe) {
				exceptionflag = true;
				if( db.isDBServerDownErrCode( sqe ) ){
					roChal.status = 92; 
					roChal.emsg   = "EM_DB_SVR_DN";
				} else {
					roChal.status = 91; 
					roChal.emsg   = "EM_DB_ACCESS";
				}
			} catch (Exception e) {
				log.fatal("Exception UsrTbl = " + e.getMessage());
				roChal.status = 91; 
				roChal.emsg   = "EM_DB_ACCESS";
				exceptionflag = true;
			}
		}

		ComServ comserv=new ComServ();
		// The 256-byte default is replaced by whatever genResource returns.
		byte[] challenge = new byte[256];

		/*** マトリクスリソースの生成 ***/
		if (!exceptionflag && !errorflag) {
			// 文字数チェック設定
			String strcheck=Pwp.getPwp(logItem.getGroupId()).getChar_check();
			roChal.charcheck = strcheck;
			boolean char_check=strcheck.equals("1");
			
			challenge = matrixResourceGenerator.get().genResource(roChal, char_check, logItem );
			
			roChal.pswdtype = ComServ.getPswdType(pwinfstr);
			// The default case comes first and has no break, so after recording status 23 it falls
			// into the shared break; only password types 0 and 1 pass. For example, type 2 sets
			// errorflag and EM_PSWD_IMG.
			switch (roChal.pswdtype) {
			default:
				errorflag = true;
				log.error("Error Password Pattern = " + pwinfstr);

				roChal.status = 23;
				roChal.emsg   = "EM_PSWD_IMG";
			case 0:
			case 1:
				break;	
			}
		}
		/* ハッシュ生成 */
		if (!exceptionflag && !errorflag) {
			// Element 0 is the expected answer and element 1 is the hash, and both are stored
			// together under the receipt number.
			String[] OneTimePassword 
					= comserv.getHashSt(challenge, pwinfstr);
			String 	strAnswer = OneTimePassword[0];
			String 	hashdata = OneTimePassword[1];

			try{
				roChal.receipt = db.getReceiptNum(logItem.getLoginID());
				// A receipt of zero or less skips addTransaction and counts as a failure, giving
				// 91 with EM_DB_SVHASH.
				boolean ok = (roChal.receipt > 0) ? db.addTransaction(roChal.receipt, logItem.getLoginID(), 1, strAnswer, hashdata) : false;
				if (ok == false) {
					errorflag = true;
				}
				if (!errorflag && LOGGER_DEBUG) {
						log.debug( "Saved Hash Code as : " + hashdata );
				}
				if (errorflag) {
					log.error("Error at TranTbl saveHash.");

					roChal.status = 91; 
					roChal.emsg   = "EM_DB_SVHASH";
				} else {
					/* パスワード有効期限の取得 */
					roChal.pswdterm = db.getPswdTerm(Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator),strWhere);
					// pswdterm is read as epoch milliseconds.
					Date limitdate=new Date(roChal.pswdterm);
					Calendar lc = Calendar.getInstance();
					lc.setTime(limitdate);
					Calendar tc = Calendar.getInstance();
					// tc becomes today at 23:59:59.999, and the group's alarm days are added to it
					// below: the fixed-password alarm for type 0, the image alarm otherwise.
					tc.set(Calendar.MILLISECOND, 999);
					tc.set(tc.get(Calendar.YEAR), tc.get(Calendar.MONTH)
									, tc.get(Calendar.DATE), 23, 59, 59);
					if (LOGGER_DEBUG) {
						log.debug("The remaining days : " 
										+ (lc.getTimeInMillis() 
											- System.currentTimeMillis()) 
										/ (24 * 60 * 60 * 1000L));
					}
					// 本日末にアラーム日数を加えた日より期限が後ならアラーム不要
					tc.add(Calendar.DATE,(roChal.pswdtype == 0)
									? Pwp.getPwp(logItem.getGroupId()).getFixpw_alarm()
									: Pwp.getPwp(logItem.getGroupId()).getImagepw_alarm());
					// If expiry falls after end-of-today plus the alarm days, pswdterm is zeroed
					// so no alarm shows. With 7 alarm days, an expiry 10 days away is cleared and
					// one 3 days away is kept, unless it is type 1 and the image validity flag is
					// not "1".
					if(tc.getTimeInMillis() < lc.getTimeInMillis()){
						roChal.pswdterm = 0;
					}else{
						if((roChal.pswdtype == 1)
							&& !Pwp.getPwp(logItem.getGroupId()).getImagepw_valid_flag().equals("1")){
							roChal.pswdterm = 0;
						}
					}
				}
			} catch(SQLException sqe) {
				exceptionflag = true;
				if( db.isDBServerDownErrCode( sqe ) ){
					roChal.status = 92; 
					roChal.emsg   = "EM_DB_SVR_DN";
				} else {
					roChal.status = 91; 
					roChal.emsg   = "EM_DB_ACCESS";
				}
			} catch (Exception e) {
				log.fatal("Exception CTranTbl = " + e.getMessage());
				roChal.status = 91; 
				roChal.emsg   = "EM_DB_ACCESS";
				exceptionflag = true;
			}

			/* パスワードロック日取得 */
			try{
				// This block sits in the same guarded branch as the hash step, so it runs whatever
				// that step's try set.
				if( !NanakoDB.SetupInfo_datelockalarmdspflg.equals("1") ) {
				/* 日付ロックアラームダイアログは不要の場合 */
					roChal.datelock     = "";
				} else {
				/* 文字列の日付 */
					String strLockDate = db.getDateLock(Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator),strWhere);
					// The lock date is split on "-" into year, month and day, and the month is
					// made zero-based for Calendar.
					if( strLockDate != null && strLockDate.length() > 0) {
						/* システム日付取得 */
						Calendar cal = Calendar.getInstance();
						int 	year  = cal.get(Calendar.YEAR);
						int 	month = cal.get(Calendar.MONTH);
						int 	date  = cal.get(Calendar.DATE);
						// Both calendars are cleared to midnight, so diff is a whole number of
						// days; a lock on day 15 read on day 10 gives 5.
						cal.clear();
						cal.set(year, month, date);
						/* ロック日付分割 */
						StringTokenizer stLock = new StringTokenizer(strLockDate, "-");
						int lockYear  = Integer.parseInt(stLock.nextToken());
						int lockMonth = Integer.parseInt(stLock.nextToken()) - 1;
						int lockDate  = Integer.parseInt(stLock.nextToken());
						Calendar lockcal = Calendar.getInstance();
						lockcal.clear();
						lockcal.set(lockYear, lockMonth, lockDate);

						Date today   = cal.getTime();
						Date enddate = lockcal.getTime();
						long diff = enddate.getTime() - today.getTime();
						int remainDay=(int)(diff / 1000 / 60 / 60 / 24);
						
						if( LOGGER_DEBUG ) {
							log.debug( "until date lock: " + remainDay );
						}
						roChal.datelock 	= Integer.toString(remainDay);
						// アラーム開始日より前なら表示しない
						cal.add(cal.DATE, NanakoDB.SetupInfo_datelockalarmstart);
						if( cal.getTime().before(enddate) ) 
							roChal.datelock     = "";
					}
				}
			} catch(SQLException sqe) {
				exceptionflag = true;
				if( db.isDBServerDownErrCode( sqe ) ){
					roChal.status = 92; 
					roChal.emsg   = "EM_DB_SVR_DN";
				} else {
					roChal.status = 91; 
					roChal.emsg   = "EM_DB_ACCESS";
				}
			} catch (Exception e) {
				log.fatal("Exception at set date lock = " + e.getMessage());
				roChal.status = 91; 
				roChal.emsg   = "EM_DB_ACCESS";
				exceptionflag = true;
			}
		}

		// On full success the status is zeroed unless it is 7, which an earlier step may set and
		// is kept.
		resetRO_Challenge(roChal, exceptionflag, errorflag);

		try{
			// An AE0309 entry with emsg is written only for errorflag failures not already logged.
			errLogWrite(logItem, roChal, errorflag, need_aclog);
		} catch(Exception e) {
			exceptionflag = true;
		}

		try {
			// db stays null when the constructor threw, so closing is skipped.
			if( db != null ) db.close();
		} catch (Exception e) {
			log.fatal("Exception db.close = " + e.getMessage());
		}

		return (RO_interface)roChal;
	}
	
	
	/**
	* 
	*		エラーメッセージログ記録.
	*		ログ記録に失敗したらfatalログを出力して例外を再送出する.
	* 
	*/
	private void errLogWrite(LogItem logItem, RO_getChallenge roChal, boolean errorflag, boolean need_aclog) throws Exception {
		// Exception-only failures are not logged here, because errorflag is false for them.
		if (errorflag && need_aclog) {
			logItem.setStatus("AE0309");		// ERROR (ログイン試行）
			logItem.setOther(roChal.emsg);
			try {
				WriteLog			.writeAccessLog( logItem );
			} catch (Exception e) {
				log.fatal("Exception Log Write = " + e.getMessage());
				throw e;
			}
		}
	}
	
	/**
	* 
	*		処理結果フラグ設定.正常時は０クリア.
	*		exceptionflagのみtrueの場合はステータス更新済みなのでクリアしない.
	* 
	*/
	private void resetRO_Challenge(RO_getChallenge roChal, boolean exceptionflag, boolean errorflag) {
		if (!exceptionflag && !errorflag) {
			/* エラーが一回も起きていなかったら */
			if( roChal.status != 7 ) {
				/* エラーメッセージのクリア */
				roChal.status = 0;
				roChal.emsg = "";
			}
		}
	}

	/**
	 * The db argument is ignored and replaced by a fresh connection. The log is written only after
	 * that connection succeeds, and any exception is logged as fatal and rethrown to the caller.
	 */
	private NanakoDB getConnectDB(LogItem logItem, RO_getChallenge roChal, NanakoDB db) throws Exception {
		try {
			db = new NanakoDB();		// DB接続
			WriteLog.writeAccessLog( logItem );
		} catch (Exception e) {
			log.fatal("Exception DB constructor or Log Write = " + e.getMessage());
			throw e;
		}
		return db;
	}

}
