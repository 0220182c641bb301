/*
 * Checks a client's answer to a pattern challenge and, if it is right, records a requested login
 * ID change and new type for that user. serverTran reads the request parameters, turns the
 * challenge into digits, loads the user's stored pattern from NanakoDB, and compares the answer
 * with the password or hash that ComServ.getHashSt derives. Once those steps pass, it builds a new
 * pattern resource. On a correct answer it then stores a receipt, a transaction, the new ID, the
 * new type and that resource. Results go back as status codes and error keys in
 * RO_getPatternChallenge, and the database connection is closed in a finally block.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;

public class PatternServer extends AuthServer {
	@Override
	protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LogItem logItem = new LogItem();
		logItem.setIP(request.getRemoteAddr());
		logItem.setAction("AA0201");
		logItem.setStatus("AS0201");
		logItem.setOther("");
		logItem.setUserAgent(request.getHeader("User-Agent"));

		RO_getPatternChallenge roPatChall = new RO_getPatternChallenge();

		boolean exceptionflag = false;
		boolean errorflag = false;
		boolean hashflg = false;
		String HashOrPswd = "";
		String challengestr = "";
		String strCharCheck = "";
		String NewLoginID = "";
		int newconftype = -1;
		String strWhere = "";
		try {
			String LoginID = request.getParameter("alias");
			logItem.setLoginID(LoginID);
			challengestr = request.getParameter("challenge");
			strCharCheck = request.getParameter("charcheck");
			String hashflgstr = request.getParameter("hashflg");
			// If hashflg is missing, this throws a NullPointerException, and a non-numeric newtype
			// fails in parseInt below. Both land in the catch and give status 2 with EM_PARAM.
			hashflg = hashflgstr.equals("1");
			HashOrPswd = request.getParameter("hash");
			NewLoginID = request.getParameter("newid");
			String newconftypestr = request.getParameter("newtype");
			newconftype = Integer.parseInt(newconftypestr);
			String fromDomain = request.getParameter("fdom");

			// The answer is written as **** so the debug line never holds the password or hash.
			String Params = LoginID + "," + challengestr + "," + strCharCheck + "," + hashflgstr + "," + "****"
					+ "," + NewLoginID + "," + newconftypestr + "," + fromDomain;
			logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(), NanakoDB.strReslmSeparator));
			strWhere = Utils.makeWhereString(logItem.getGroupId());
			if (LOGGER_DEBUG)
				log.debug(Params);

			setMatrixResourceGenerator(request);

		} catch (Exception e) {
			errorflag = true;
			roPatChall.status = 2;
			roPatChall.emsg = "EM_PARAM";
			log.error("perse error of parameter.");
		}

		// After a parameter error the decoded challenge is empty, so the byte array below has
		// length zero.
		String decChallenge = errorflag ? ""
				: matrixResourceGenerator.get().decodeChallengeCode(strCharCheck, logItem, challengestr);

		byte[] challenge = new byte[decChallenge.length()];
		// Each character becomes its digit value, so "305" gives {3, 0, 5}.
		for (int i = 0; i < challenge.length; i++) {
			challenge[i] = (byte) (decChallenge.charAt(i) - '0');
		}
		NanakoDB db = null;
		try {
			db = new NanakoDB();

			// The first access log entry, with status AS0201, is written before any check. If it
			// fails, this is handled like a failed connection: status 92.
			WriteLog.writeAccessLog(logItem);

		} catch (Exception e) {
			log.fatal("Exception DB constructor or Log Write = " + e.getMessage());
			roPatChall.status = 92;
			roPatChall.emsg = "EM_DB_SVR_DN";
			exceptionflag = true;
		}

		ComServ comserv = new ComServ();

		String pwinfstr = "";
		if (!exceptionflag && !errorflag) {
			try {

				// A null pattern means there is no stored user information, giving status 91.
				pwinfstr = db.getPattern(Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator), strWhere);
				if (pwinfstr == null) {
					errorflag = true;
					roPatChall.status = 91;
					roPatChall.emsg = "EM_DB_GETUSRINF";
				}
			} catch (Exception e) {
				log.fatal("Exception UsrTbl =" + e.getMessage());
				roPatChall.status = 91;
				roPatChall.emsg = "EM_DB_ACCESS";
				exceptionflag = true;
			}
		}

		try {
		if (!exceptionflag && !errorflag) {
			// Index 0 holds the expected password and index 1 the expected hash, both computed
			// from the challenge digits and the stored pattern.
			String[] OneTimePassword = comserv.getHashSt(challenge, pwinfstr);
			String pswdstr = OneTimePassword[0];
			String hashstr = OneTimePassword[1];
			if (LOGGER_DEBUG) {
				log.debug("HashOrPswd=****");
				log.debug("pswdstr   =****");
				log.debug("hashstr   =****");
			}

			// A password answer is upper-cased unless the group's char_check is "1". Hash answers
			// are compared exactly as sent.
			if (!hashflg && !Pwp.getPwp(logItem.getGroupId()).getChar_check().equals("1")) {
				HashOrPswd = HashOrPswd.toUpperCase();
			}

			if (hashflg) {
				roPatChall.status = HashOrPswd.equals(hashstr) ? 0 : 21;
				roPatChall.emsg = "EM_HASH";
			} else {
				roPatChall.status = HashOrPswd.equals(pswdstr) ? 0 : 22;
				roPatChall.emsg = "EM_PSWD";
			}

			// The error key is kept only on failure, so a match returns an empty emsg.
			roPatChall.emsg = (roPatChall.status == 0) ? "" : roPatChall.emsg;

		}

		String ChalCodeRegstr = new String("");
		if (!exceptionflag && !errorflag) {

			String strcheck = Pwp.getPwp(logItem.getGroupId()).getChar_check();
			roPatChall.charcheck = strcheck;
			boolean char_check = strcheck.equals("1");

			// This also runs after a wrong answer (status 21 or 22), but the result is saved only
			// when the status is 0.
			ChalCodeRegstr = matrixResourceGenerator.get().genPatternResource(roPatChall, char_check, logItem, newconftype);
		}

		if (roPatChall.status == 0) {
			boolean ok = true;

			try {
				String UserIDofLoginID = new String();
				String UserIDofNewLoginID = new String();
				// Each step runs only if every step before it succeeded. The first failure sets
				// the status and skips the rest.
				if (ok) {
					UserIDofLoginID = db.getUserID(Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator),
							strWhere);
					// From getUserID, null is reported as no user and an empty string as more than
					// one user.
					if (UserIDofLoginID == null) {
						ok = false;
						roPatChall.status = 91;
						roPatChall.emsg = "EM_DB_USERNONE" + logItem.getLoginID();
					} else if (UserIDofLoginID.equals("")) {
						ok = false;
						roPatChall.status = 91;
						roPatChall.emsg = "EM_DB_USERMANY" + logItem.getLoginID();
					}
				}

				if (ok) {
					UserIDofNewLoginID = db.getUserID(Utils.convLoginID(NewLoginID, NanakoDB.strReslmSeparator),
							strWhere);
					// A new ID with no user is accepted, and so is one that maps to the same user.
					// It is rejected with status 40 only if it belongs to another user.
					if (UserIDofNewLoginID != null) {
						if (UserIDofNewLoginID.equals("")) {
							ok = false;
							roPatChall.status = 91;
							roPatChall.emsg = "EM_DB_USERMANY" + NewLoginID;
						}
					}
				}

				if (ok) {
					if (UserIDofNewLoginID != null) {
						if (!UserIDofNewLoginID.equals(UserIDofLoginID)) {
							ok = false;
							roPatChall.status = 40;
							roPatChall.emsg = "EM_AID_EXIST";
						}
					}
				}

				if (ok) {
					// A receipt number of 0 counts as failure, with status 99.
					roPatChall.receipt = db.getReceiptNum(logItem.getLoginID());
					if (roPatChall.receipt == 0) {
						ok = false;
						roPatChall.status = 99;
						roPatChall.emsg = "EM_RECEITGET";
					}
				}

				if (ok) {
					// The receipt, new ID, type and challenge are all saved under the same receipt
					// number, in this order.
					if (!db.addTran(roPatChall.receipt, logItem.getLoginID(), 2)) {
						ok = false;
						roPatChall.status = 91;
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}

				if (ok) {
					if (!db.saveNewLoginID(roPatChall.receipt, logItem.getLoginID(), NewLoginID)) {
						ok = false;
						roPatChall.status = 91;
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}

				if (ok) {
					if (!db.saveNewConfType(roPatChall.receipt, logItem.getLoginID(), newconftype)) {
						ok = false;
						roPatChall.status = 91;
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}

				if (ok) {
					if (!db.saveChallenge(roPatChall.receipt, logItem.getLoginID(), ChalCodeRegstr)) {
						ok = false;
						roPatChall.status = 91;
						roPatChall.emsg = "EM_DB_SVNEWINF";
					}
				}

				errorflag = !ok;
				if (!errorflag && !errorflag && LOGGER_DEBUG)
					log.debug("challenge & new box num saved.");

				if (errorflag)
					log.error("Error at TranTbl saveNewLoginID etc.");

			} catch (Exception e) {
				log.fatal("Exception at TranTbl saveNewLoginID etc. =" + e.getMessage());
				roPatChall.status = 91;
				roPatChall.emsg = "EM_DB_ACCESS";
			}

		}

		try {
			// A second access log entry, AE0503 with the error key, is written only for a non-zero
			// status.
			if (roPatChall.status != 0) {
				logItem.setStatus("AE0503");
				logItem.setOther(roPatChall.emsg);
				WriteLog.writeAccessLog(logItem);
			}
		} catch (Exception e) {
			log.fatal("WriteLog.writeAccessLog = " + e.getMessage());
		}

		} finally {
			// Closing here releases the connection on every path out of the main try, including
			// early failures.
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				log.fatal("Exception db.close = " + e.getMessage());
			}
		}

		return roPatChall;
	}
}
