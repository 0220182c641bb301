/*
 * Verifies a one-time password or hash answered against a pattern challenge and, on success,
 * records a new login ID, authentication type and freshly generated challenge against a
 * transaction receipt. The request flows through stages: read parameters, open the database and
 * write an access log, decode the challenge into digit bytes, load the stored pattern, compare the
 * answer, generate the next challenge, then perform a chain of database writes. Two flags,
 * exceptionflag and errorflag, gate every later stage, so the first failure's status and emsg in
 * roPatChall are what the caller receives. The database is closed in the finally block.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.DevelopmentDebugFlag;

public class PatternServer extends AuthServer{

	/**
	 * Override super class.
	 */
	protected RO_interface serverTran(HttpServletRequest re, HttpServletResponse rs) throws ServletException, IOException{
		// The log item starts with the normal action/status codes; if the final status is nonzero,
		// a second entry is written with status "AE0503".
		LogItem logItem = new LogItem();
		logItem.setIP(re.getRemoteAddr());
		logItem.setAction("AA0201");
		logItem.setStatus("AS0201");
		logItem.setOther("");
		logItem.setUserAgent(re.getHeader("User-Agent"));

		RO_getPatternChallenge roPatChall = new RO_getPatternChallenge();
		// exceptionflag marks database or server failures and errorflag marks bad input or missing
		// data; each stage below runs only while both are false.
		boolean exceptionflag = false;
		boolean errorflag = false;
		boolean hashflg = false;
		String HashOrPswd = "";
		String challengestr = "";
		String strCharCheck = "";
		String NewLoginID = "";
		int newconftype = -1;
		String strWhere = "";

		/* CGIパラメータの読み出し */
		try{
			String LoginID = re.getParameter("alias");
			logItem.setLoginID(LoginID);
			challengestr = re.getParameter("challenge");
			strCharCheck = re.getParameter("charcheck");
			String hashflgstr = re.getParameter("hashflg");
			// A missing hashflg parameter throws here, and a non-numeric newtype throws at
			// parseInt; both land in the catch as a parameter error.
			hashflg = hashflgstr.equals("1");
			HashOrPswd = re.getParameter("hash");
			NewLoginID = re.getParameter("newid");
			String newconftypestr = re.getParameter("newtype");
			newconftype = Integer.parseInt(newconftypestr);
			String fromDomain = re.getParameter("fdom");

			if(LOGGER_DEBUG)
				log.debug(LoginID + "," + challengestr + "," + strCharCheck + "," +
					hashflgstr + "," + "****" + "," + NewLoginID + "," +
					newconftypestr + "," + fromDomain);
		}catch(Exception e){
			// The database is still opened after a parameter error, so the access log entry is
			// written either way.
			errorflag = true;
			roPatChall.status = 2;
			roPatChall.emsg = "EM_PARAM";
			log.error("perse error of parameter.");
		}

		/* DBオープン、アクセスログ書き込み */
		NanakoDB db = null;
		try{
			db = new NanakoDB();
			// The group ID found for the login ID scopes later queries through strWhere and
			// selects the Pwp policy used for case checking.
			logItem.setGroupId(db.getGroupId(logItem.getLoginID()));
			strWhere = Utils.makeWhereString(logItem.getGroupId());
			WriteLog.writeAccessLog(logItem);
		}catch(SQLException e1){
			log.fatal("Exception DB getGroupID = " + e1.getMessage());
			roPatChall.status = 91;
			roPatChall.emsg = "EM_DB_ACCESS";
			exceptionflag = true;
		}catch(Exception e){
			log.fatal("Exception DB constructor or Log Write = " + e.getMessage());
			roPatChall.status = 92;
			roPatChall.emsg = "EM_DB_SVR_DN";
			exceptionflag = true;
		}

		/* リアルマトリックス認証のジェネレーターとしてコード変換を行う */
		RealMatrix realMatrix = new RealMatrix(re.getParameter("authMethod"), re.getParameter("matrixGenMode"));
		byte[] challenge = new byte[0];
		try{
			String decChallenge = realMatrix.getGenerator().decodeChallengeCode(strCharCheck, logItem, challengestr);
			challenge = new byte[decChallenge.length()];
			// Each character becomes its digit value by subtracting '0', e.g. "307" gives {3,0,7};
			// characters that are not digits are not rejected here.
			for(int i=0;i < challenge.length ;i++) challenge[i] = (byte)(decChallenge.charAt(i) - '0');
		}catch(Exception e){
			// Earlier database statuses (91/92) or a parameter status are kept; errorflag is still
			// set so later stages are skipped.
			if(!exceptionflag && !errorflag){
				roPatChall.status = 2;
				roPatChall.emsg = "EM_PARAM";
			}
			errorflag = true;
			log.error("perse error of challenge.");
		}

		ComServ comserv = new ComServ();
		/* ユーザー情報の取得 */
		String pwinfstr = "";
		if(!exceptionflag && !errorflag)
			try{
				// db is non-null here, because a failed constructor sets exceptionflag and this
				// stage is skipped.
				pwinfstr = db.getPattern(Utils.convLoginID(logItem.getLoginID(),NanakoDB.strReslmSeparator),strWhere);
				if(pwinfstr == null){
					errorflag = true;
					roPatChall.status = 91; //EM_DB_GETUSRINFに符号化
					roPatChall.emsg = "EM_DB_GETUSRINF";
				}
			}catch(Exception e){
				log.fatal("Exception UsrTbl =" + e.getMessage());
				roPatChall.status = 91;
				roPatChall.emsg = "EM_DB_ACCESS";
				exceptionflag = true;
			}

		try{
		/* 1次元コードを復号し、認証情報を生成 */
		if(!exceptionflag && !errorflag){
			// getHashSt derives the expected password at index 0 and the expected hash at index 1
			// from the challenge digits and the stored pattern.
			String[] OneTimePassword = comserv.getHashSt(challenge,pwinfstr);
			String pswdstr = OneTimePassword[0];
			String hashstr = OneTimePassword[1];
			if(DevelopmentDebugFlag.DEBUG){
				log.debug("HashOrPswd=" + "****");
				log.debug("pswdstr   =" + "****");
				log.debug("hashstr   =" + "****");
			}
			//ハッシュ値でない時、大文字小文字を区別しないように設定されている場合、HashOrPswdを大文字にする
			if(!hashflg && HashOrPswd != null && !Pwp.getPwp(logItem.getGroupId()).getChar_check().equals("1"))
				HashOrPswd=HashOrPswd.toUpperCase();
			//"認証情報"と"入力されたハッシュ値あるいはパスワード"とを比較し正当性を判断
			if(hashflg){
				// A null answer counts as a mismatch; status 21 means a hash mismatch and 22 a
				// password mismatch.
				roPatChall.status = (HashOrPswd != null && HashOrPswd.equals(hashstr))? 0:21;
				roPatChall.emsg = "EM_HASH";
			}else{
				roPatChall.status = (HashOrPswd != null && HashOrPswd.equals(pswdstr))? 0:22;
				roPatChall.emsg = "EM_PSWD";
			}
			// On success emsg is cleared, so the caller sees an empty message with status 0.
			roPatChall.emsg = (roPatChall.status == 0)? "" : roPatChall.emsg;
		}
		//リアルマトリックス認証用チャレンジコード生成
		String ChalCodeRegstr = new String("");
		// This runs even after a mismatch (21/22), since only the two flags gate it, but the
		// result is stored only on success below.
		if(!exceptionflag && !errorflag){
			String strcheck = Pwp.getPwp(logItem.getGroupId()).getChar_check();
			roPatChall.charcheck = strcheck;
			boolean char_check = (strcheck.equals("1"))? true : false;
			// The returned string is what saveChallenge persists under the receipt.
			ChalCodeRegstr = realMatrix.getGenerator().genPatternResource(roPatChall, char_check, logItem, newconftype);
		}
		//認証成功後処理
		if(roPatChall.status == 0){
			boolean ok = true;
			try{
				String UserIDofLoginID = new String();
				String UserIDofNewLoginID = new String();
				//現在のログインIDに対応するUser-IDの取得
				if(ok){
					UserIDofLoginID = db.getUserID(Utils.convLoginID(logItem.getLoginID(),NanakoDB.strReslmSeparator) ,strWhere);
					// From getUserID, null is reported as no user and an empty string as multiple
					// users.
					if(UserIDofLoginID == null){
						ok = false;
						roPatChall.status = 91; //EM_DB_USERNONEに符号化
						roPatChall.emsg = "EM_DB_USERNONE"+logItem.getLoginID();
					}
					else if(UserIDofLoginID.equals("")){
						ok = false;
						roPatChall.status = 91; //EM_DB_USERMANYに符号化
						roPatChall.emsg = "EM_DB_USERMANY"+logItem.getLoginID();
					}
				}
				//新IDに対応するUser-IDの取得
				if(ok){
					UserIDofNewLoginID = db.getUserID(Utils.convLoginID(NewLoginID,NanakoDB.strReslmSeparator) ,strWhere);
					// A null result for the new ID is accepted, meaning no user holds it yet.
					if(UserIDofNewLoginID != null && UserIDofNewLoginID.equals("")){
						ok = false;
						roPatChall.status = 91; //EM_DB_USERMANYに符号化
						roPatChall.emsg = "EM_DB_USERMANY"+NewLoginID;
					}
				}
				//既にNewIDに対応するUser-IDが存在していた場合エラーになる．
				if(ok && UserIDofNewLoginID != null && !UserIDofNewLoginID.equals(UserIDofLoginID)){
					ok = false;
					roPatChall.status = 40; //EM_AID_EXISTに符号化
					roPatChall.emsg = "EM_AID_EXIST";
				}
				//Tranレコードの取得
				if(ok){
					roPatChall.receipt = db.getReceiptNum(logItem.getLoginID());
					// A receipt number of 0 is treated as failure to obtain one.
					if(roPatChall.receipt == 0){
						ok = false;
						roPatChall.status = 99; //EM_RECEITGETに符号化
						roPatChall.emsg = "EM_RECEITGET";
					}
				}
				//Tranレコードの書き込み
				if(ok){
					if(!db.addTran(roPatChall.receipt,logItem.getLoginID(),2)){
						ok = false;
						roPatChall.status = 91; //EM_DB_SVNEWINFに符号化
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}
				//新LoginIDの書き込み
				if(ok){
					if(!db.saveNewLoginID(roPatChall.receipt,logItem.getLoginID(),NewLoginID)){
						ok = false;
						roPatChall.status = 91; //EM_DB_SVNEWINFに符号化
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}
				//認証タイプの書き込み
				if(ok){
					if(!db.saveNewConfType(roPatChall.receipt,logItem.getLoginID(),newconftype)){
						ok = false;
						roPatChall.status = 91; //EM_DB_SVNEWINFに符号化
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}
				//リアルマトリックス認証用コードの書き込み
				if(ok){
					if(!db.saveChallenge(roPatChall.receipt,logItem.getLoginID(),ChalCodeRegstr)){
						ok = false;
						roPatChall.status = 91; //EM_DB_SVNEWINFに符号化
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}
				errorflag = !ok;
				if(!errorflag && !errorflag && LOGGER_DEBUG) log.debug("challenge & new box num saved.");
				if(errorflag) log.error("Error at TranTbl saveNewLoginID etc.");
			}catch(Exception e){
				log.fatal("Exception at TranTbl saveNewLoginID etc. =" + e.getMessage());
				// errorflag is not set here, but the nonzero status still triggers the error log
				// entry below.
				roPatChall.status = 91;
				roPatChall.emsg = "EM_DB_ACCESS";
			}
		}

		/* 例外またはエラーコードがある場合 エラーログ書き込み */
		try{
			// Any nonzero status, including 21/22 mismatches, is logged with emsg in the other
			// field.
			if(roPatChall.status != 0){
				logItem.setStatus("AE0503");
				logItem.setOther(roPatChall.emsg);
				WriteLog.writeAccessLog(logItem);
			}
		}catch(Exception e){
			log.fatal("WriteLog.writeAccessLog = " + e.getMessage());
		}

		}finally{
		/* DBクローズ */
		try{
			// Runs whether or not earlier stages threw; close failures are only logged.
			if(db != null)
				db.close();
		}catch(Exception e){
			log.fatal("Exception db.close = " + e.getMessage());
		}
		}

		return roPatChall;
	}
}
