/*
 * Handles the confirmation step of a Windows client sign-in. It rejects requests whose log item
 * origin is not the Windows one, parses the alias, receipt, hash, domain and flags, opens a
 * connection, then runs an attack-lock check and a password check. Those two run only while
 * exceptionflag and errorflag stay false; later steps branch on roConf.status, which the inherited
 * chkPassword, chkAttackLock, setRetryChallengeCode and retGoodProcess also set. A wrong password
 * (21 or 22) updates the attack lock and issues a new challenge, a lock (39) deletes the
 * transaction row, and success (0) marks the transaction as type 4 and attaches the stored Windows
 * domain account before retGoodProcess. An access-log entry is written at connection time and
 * another at the end, unless the lock path already wrote an alert entry.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.LockInfo;
import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_winConfirm;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

public class WinConfirmationServer extends AuthServer {
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		/** 処理開始時間 */
		this.DebugTime("WinConfirmationServer::serverTran start ",request);
		
		/** リターンコード */
		RO_winConfirm roConf = new RO_winConfirm();

		/** 操作ログ */
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0102");	// アクション(AA0102:Win認証して処理を許可)
		logItem.setStatus("AS0102");	// ステータス(AS0102:Win認証して処理を許可)
		logItem.setUserAgent(request.getHeader("User-Agent"));

		// 接続先種別
		if ( !LogItem.INFOORIGIN_WIN.equals(logItem.getInfoOrigin()) ) {
			// The origin is checked before any parameter is read or any connection is opened, so a
			// non-Windows client gets status 2 / EM_PARAM with a blank log status.
			logItem.setOther("ILLEGAL!! User Agent " );
			logItem.setStatus("");
			try {
				WriteLog.writeAccessLog(logItem);
			} catch (Exception ex) {
				log.error("Exception Log Write = " + ex.getMessage() );
			}
			log.error("ILLEGAL!! User Agent ");
			roConf.status = 2; 
			roConf.emsg = "EM_PARAM";
			return roConf;
		}

		// フラグ
		boolean exceptionflag = false;	// 例外発生フラグ
		boolean errorflag = false;		// エラーフラグ

		// 送信された情報
		int receipt = -1;		// クライアントで使用している仮番号
		boolean hashflg = false;// パスワードがハッシュ値かどうかのフラグ
		String HashOrPswd = "";	// HashまたはPassword
		String strWhere = "";	// groupIDだけの検索条件
		String domain = "";
		String LoginID ="";
		int groupID = 0;
		
		// Any missing or malformed parameter lands in the catch below: a null hashflg throws on
		// equals, a null conftype throws in the StringBuffer constructor, and a non-numeric
		// receipt throws NumberFormatException; each gives status 2 / EM_PARAM and sets errorflag.
		try {
			if(LOGGER_DEBUG) this.writeLogReqParam(request);
			// 送信された情報出し入れ
			LoginID = request.getParameter("alias");
			logItem.setLoginID(LoginID);
			String receiptstr = request.getParameter("receipt");
			receipt = Integer.parseInt(receiptstr);
			HashOrPswd = request.getParameter("hash");
			domain = request.getParameter("domain");
			String conftypestr = request.getParameter("conftype");
			String hashflgstr = request.getParameter("hashflg");
			// Only the exact string "1" means a hash was sent; any other value is treated as a
			// plain password.
			hashflg = (hashflgstr.equals("1") ? true : false );
			StringBuffer sb = new StringBuffer(conftypestr);
			sb.append(",");
			sb.append(hashflgstr);
			
			// The other field records conftype and hashflg joined by a comma, e.g. conftype 2 and
			// hashflg 1 log as "2,1".
			logItem.setOther(sb.toString());
			logItem.setGroupId( Utils.convGroupID(logItem.getLoginID(), NanakoDB.strReslmSeparator) );
			groupID = logItem.getGroupId();
			// strWhere limits the later Alias and LockInfo lookups to the group parsed from the
			// login ID.
			strWhere = Utils.makeWhereString(logItem.getGroupId());
			setMatrixResourceGenerator(request);
		} catch(Exception e) {
			errorflag = true;
			e.printStackTrace();
			roConf.status = 2;
			roConf.emsg = "EM_PARAM";
			log.fatal("Exception!! serverTran request::Parameter " + e.getMessage() );
		}
		
		// DB関連
		NanakoDB db = null;
		
		// The connection is attempted even after a parameter error, so getConnect still writes the
		// first access-log entry; on CommonException db stays null and getConnect has already set
		// status 92.
		try {
			// DB接続(ログへの記録はここでやる)
			db = this.getConnect(logItem, roConf);
		} catch ( CommonException ex0 ) {
			exceptionflag = true;
		}

		if ( !exceptionflag && !errorflag ) {
			// ユーザー状態のチェック(アタックロック)
			try {
				// エイリアスからユーザー検索
				Alias alias = new Alias(
						Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator)
						, strWhere);
				alias.first();
				// The group ID from the matched alias row replaces the one parsed from the login
				// ID.
				logItem.setGroupId(alias.getInt("GROUP_ID"));
				// アタックロック判定
				LockInfo lockInfo = new LockInfo(alias.getUserID(), strWhere);
				lockInfo.first();
				// A user already attack-locked gets 39 before the password is checked; need_aclog
				// stays true, so the final log records AE0301.
				if ( lockInfo.isAttack() ) {
					roConf.status = 39;	// ステータス：失敗(アタックロック)
					roConf.emsg = "EM_LCK_ATC";	// エラーメッセージ：パスワード間違いでアタックロック中
					logItem.setStatus("AE0301");	// ログ・ステータス「認証失敗」
					logItem.setOther("");	// 「ユーザアカウント」をブランクに、（アタックロックが目的外の処理もロックされてしまうので、「認証失敗」を解除してはいけない。）
					errorflag = true;
				}
			} catch ( SQLException sqe ) {
				exceptionflag = true;
				// isDBServerDownErrCode separates a server outage (92) from other SQL failures
				// (91).
				if(db.isDBServerDownErrCode(sqe)){
					roConf.status = 92;		// ステータス：DBサーバーダウン
					roConf.emsg = "EM_DB_SVR_DN";	// エラーメッセージ：DBサーバーダウン
				} else {
					roConf.status = 91;		// ステータス：DBアクセス失敗
					roConf.emsg = "EM_DB_ACCESS";	// エラーメッセージ：DBアクセス失敗
				}
			} catch ( Exception ex ) {
				log.error("Exception attack lock check.");
				roConf.status = 91;		// ステータス：DBアクセス失敗
				roConf.emsg = "EM_DB_ACCESS";	// エラーメッセージ：DBアクセス失敗
				exceptionflag = true;
			}
		}

		
		/** パスワード認証を行う */
		if ( !exceptionflag && !errorflag ) {
			// chkPassword returns the new errorflag and reports a mismatch through roConf.status,
			// which the next two blocks test for 21 and 22.
			try {
				// パスワード認証
				errorflag = chkPassword(logItem, roConf, hashflg, HashOrPswd, receipt, db);
			} catch(Exception ex) {
				ex.printStackTrace();
				log.fatal("Exception at password check = " + ex.getMessage() );
				roConf.status = 91;			// ステータス：DBアクセス失敗
				exceptionflag = true;
			}
		}
		
		/** パスワード・ミスの際、アタックロック中かどうかのチェックとロックさせる埼その処理を行う */
		boolean need_aclog = true;
		// chkAttackLock stores the remaining attempts in roConf.chance; if it raises the status to
		// 39, the alert entry written here stands in for the final access log.
		if ( roConf.status == 21 || roConf.status == 22 ) {
			try {
				roConf.chance = chkAttackLock(roConf, logItem, hashflg, receipt, db);
				if ( roConf.status == 39 ) {
					WriteLog.writeAccessLogWithAlert(logItem);
					need_aclog = false;		// AcLog済み
				}
			} catch ( Exception ex ) {
				roConf.status = 91;		// ステータス：DBアクセス失敗
				log.fatal("Exception at set attack lock = " + ex.getMessage());
				exceptionflag = true;
			}
		}

		/** パスワード/Hashが間違っていたら、チャレンジ値の再生成・Tran保存 */
		if ( roConf.status == 21 || roConf.status == 22 ) {
			// Runs only when the lock step left the status at 21 or 22, so a user who has just
			// become locked gets no new challenge.
			try {
				errorflag = setRetryChallengeCode(roConf, logItem, receipt, db);
			} catch ( Exception ex ) {
				ex.printStackTrace();
				log.fatal("Exception at set retry challenge code = " + ex.getMessage());
				roConf.status = 91;		// ステータス：DBアクセス失敗
				exceptionflag = true;
			}
		}


		// アタックロックになった場合はtran情報を削除する。
		if ( roConf.status == 39 ) {
			// Status 39 from either the earlier lock check or chkAttackLock removes the
			// transaction row for this receipt and login ID.
			try {
				if(!db.delTran(receipt, logItem.getLoginID())){
					log.error("Error at TranTbl delete.");
					roConf.status = 91;	// ステータス：DBアクセス失敗
					roConf.emsg = "EM_DB_DELTRN";// エラーメッセージ
				}
			} catch(Exception e) {
				log.fatal("Exception delTran = " + e.getMessage() );
				roConf.status = 91;	// ステータス：失敗
				exceptionflag = true;
			}
		} else {
			/** パスワード・チェックでエラーがなく、正常である */
			if ( roConf.status == 0 ) {
				// Type 4 is the value WinDomainAuthServer requires from getTranType before it
				// stores a domain account for this receipt.
				if ( !db.updtTranType(receipt, 4, roConf) ) {	// trantbl.trans_status=4に更新
					exceptionflag = true;
				}
			}
		}


		try {
			/** Winアカウント情報取得 */
			if ( roConf.status == 0 ) {
				WinAccount[] winAccounts = null;
				try {
					jp.co.caldabex.nanako.admin.bean.WinAccount winAccountBean = new jp.co.caldabex.nanako.admin.bean.WinAccount(
							LoginID
							, groupID
							, domain);
					// Only the first account matching login ID, group and domain is used; several
					// matches log a warning, none gives empty strings, and a null array leaves the
					// domain fields unset.
					winAccounts = winAccountBean.getListByArgs();
					if ( winAccounts != null ) {
						if ( winAccounts.length > 0 ) {
							roConf.setDomainUser(winAccounts[0].getDomainUser());
							roConf.setDomainPW(winAccounts[0].getDomainPW());
							if ( winAccounts.length > 1 ) {
								log.warn("Error at WinAccount getListByArgs. plural Accounts!! ");
							}
						} else {
							if(LOGGER_DEBUG) log.debug("No registed Win Account ");
							roConf.setDomainUser("");
							roConf.setDomainPW("");
						}
					}
				} catch ( Exception ex ) {
					roConf.status = 91;			// ステータス：DBアクセス失敗
					log.fatal("Exception WinAccount::getListByArgs = " + ex.getMessage());
					// Rethrowing skips retGoodProcess and the log updates below; the outer catch
					// only prints the trace, so the final log records status 91 as AE0403.
					throw ex;
				}
				
				try {
					retGoodProcess(roConf, logItem, receipt, db, true);
				} catch(Exception e) {
					e.printStackTrace();
					log.fatal("Exception retGoodProcess = " + e.getMessage() );
					roConf.status = 91;	// ステータス：失敗
					exceptionflag = true;
				}
				// ログ書き込み
				roConf.emsg = ( roConf.status == 0 ? "" : roConf.emsg );
				logItem.setAction( roConf.status == 0  ? "AA0103" : logItem.getAction() );
				
				logItem.setStatus( roConf.status == 0  ? "AS0103" : "AE0403" );	// 1.認証処理の後
				logItem.setOther(roConf.status == 0 ? "" : roConf.emsg );
			}
		} catch(Exception e1) {
			e1.printStackTrace();
		}
		
		
		/** ログ書き込み */
		try {
			if ( need_aclog ) {
				// Status 91 from any step overrides the log status with AE0403, including an
				// AE0301 set by the lock check.
				if ( roConf.status == 91 ) {
					logItem.setStatus("AE0403");	// 作業中にエラー発生
				}
				WriteLog.writeAccessLog(logItem);
			}
		} catch ( Exception ex ) {
			log.fatal("Exception WriteLog.writeAccessLog = " + ex.getMessage());
		}
		

		
		/** DB接続を解放 */
		try {
			if ( db != null ) {
				db.close();
			}
		} catch(Exception e) {
			log.fatal("Exception db.close = " + e.getMessage());
		}

		/** EndTime記録 */
		this.DebugTime("WinConfirmationServer::serverTran end   ",request);
		//レスポンスヘッダ付加
		response.setContentType("text/plain; charset=Windows-31J");
		return roConf;
	}
	/**** 処理 END *******************************************************************/
		
	/**
	 * リクエストパラメータ出力
	 * @param request : リクエストデータ
	 */
	private void writeLogReqParam(HttpServletRequest request){
        // Builds one comma-separated name=value line of all six parameters with the hash masked; a
        // missing parameter appears as null.
        StringBuffer paramBuf = new StringBuffer();
        paramBuf.append("alias");
        paramBuf.append("=");
        paramBuf.append( request.getParameter("alias"));
        paramBuf.append(",");
        paramBuf.append("receipt");
        paramBuf.append("=");
        paramBuf.append(request.getParameter("receipt"));
        paramBuf.append(",");
        paramBuf.append("hash");
        paramBuf.append("=");
        paramBuf.append("****");	// パスワード/Hashはログに出さない
        paramBuf.append(",");
        paramBuf.append("domain");
        paramBuf.append("=");
        paramBuf.append(request.getParameter("domain"));
        paramBuf.append(",");
        paramBuf.append("conftype");
        paramBuf.append("=");
        paramBuf.append(request.getParameter("conftype"));
        paramBuf.append(",");
        paramBuf.append("hashflg");
        paramBuf.append("=");
        paramBuf.append(request.getParameter("hashflg"));
		String Params = paramBuf.toString();
		log.debug(Params);
	}

	/**
	 * DB接続
	 * @param arglogItem : ログ・アイテム
	 * @param argroConf : リターンコード
	 * @throws CommonException
	 * @return NanakoDB : NanakoDB
	 */
	private NanakoDB getConnect(LogItem arglogItem, RO_basic argroConf) throws CommonException {
		NanakoDB CnnDB = null;
		// Connects and then writes the access-log entry; a CommonException from either step
		// becomes 92 / EM_DB_SVR_DN and is rethrown, while any other exception is only logged and
		// the connection, possibly null, is returned.
		try {
			CnnDB = new NanakoDB();
			WriteLog.writeAccessLog(arglogItem);
		} catch ( CommonException ex2 ) {
			argroConf.status = 92;		// ステータス：DBサーバーダウン
			argroConf.emsg = "EM_DB_SVR_DN";	// エラーメッセージ：DBサーバーダウン
			log.fatal("Exception getConnect or Log Write = " + ex2.getMessage());
			throw ex2;
		}catch(Exception e){
			log.error("Exception Log Write = " + e.getMessage() );
		}
		return CnnDB;
	}

	/**
	 * 処理時刻をデバッグ出力する
	 * @param st : 処理名
	 * @param request : リクエストデータ
	 */
	private void DebugTime(String st, HttpServletRequest request){
		// Logs the label, the current epoch milliseconds and the receipt parameter in brackets,
		// only when debug logging is on.
		if(LOGGER_DEBUG) log.debug(st + java.lang.System.currentTimeMillis() + "[" + request.getParameter("receipt") + "]");
	}
}
