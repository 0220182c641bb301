/*
 * Answers a challenge request: it logs the request and opens NanakoDB, then checks lock status (a
 * dummy-matrix mode can return early). It reads the user's confirmation type and password pattern,
 * generates a challenge, and derives a one-time password and hash that are stored under a new
 * receipt number. It then works out the password-expiry and date-lock alarms. exceptionflag and
 * errorflag gate each stage, so the first failure skips the later ones while its status and
 * message key stay in roChal. Finally the status is reset on success, the error is logged once,
 * and the DB is closed.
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

import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.util.Utils;

/**
 * チャレンジ要求に対する処理を行います。
 *
 * 処理： ロック状態等のチェック後、チャレンジを生成し、
 * ワンタイムパスワードとハッシュ値を一時保管テーブルに保存する。
 *
 * 応答：チャレンジおよびRECEIPT
 *
 */
public class ChallengeServer extends AuthServer {

	/**
	 * チャレンジを生成して返します。
	 *
	 * @param request
	 *            - HttpServletRequest
	 * @param response
	 *            - HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 * @return RO_interface
	 */
	@Override
	protected RO_interface serverTran(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Start local Processing
		// Acquiring source request (analyze Request message)
		String From = request.getParameter("from"); // アプリケーション名
		String fromDomain = request.getParameter("fdom"); // ドメイン名

		LogItem logItem = new LogItem(); // ログアイテム
		logItem.setLoginID(request.getParameter("alias")); // ユーザーエイリアス
		logItem.setIP(request.getRemoteAddr()); // リモートアドレスの設定
		logItem.setAction("AA0101"); // チャレンジ
		logItem.setStatus("AS0101"); // チャレンジの開始
		// From is recorded here before the "GSB" default is applied below, so a missing parameter
		// is logged as "null".
		logItem.setOther(From + "," + fromDomain);
		logItem.setUserAgent(request.getHeader("User-Agent"));

		if (LOGGER_DEBUG) {
			log.debug(logItem.getLoginID() + "," + From + "," + fromDomain);
		}

		// 各変数
		RO_getChallenge roChal = new RO_getChallenge();
		// Stays 0 until the lock check supplies the real group id.
		roChal.groupId = 0;

		boolean exceptionflag = false; // lockはDBアクセスの可能性があるため
		// エラー発生時
		boolean errorflag = false;

		// Start Processing
		// Accessing DB
		boolean need_aclog = true;

		NanakoDB db = null;

		// DB のオブジェクトインスタンス
		// check DB-server present
		if (exceptionflag == false && errorflag == false) {
			// If the DB cannot be opened, db stays null and status 92 with exceptionflag skips
			// every DB stage below.
			try {
				db = new NanakoDB();
				// The token alarm is shown only when the setup value is exactly "1".
				roChal.tokenAlarmDisp = (NanakoDB.strTokenAlarmDisp
						.equals("1")) ? true : false;
			} catch (Exception e) {
				// ＤＢにアクセスできなかった時
				roChal.status = 92;
				roChal.emsg = "EM_DB_SVR_DN";
				exceptionflag = true;
				log.fatal("Exception DB constructor or Log Write = "
						+ e.getMessage());

			}
		}

		// The default is applied before chkLockStatus, which receives From.
		if (From == null || From.length() == 0) {
			From = "GSB";
			log.debug("fromParameter is NULL ... set 'GSB'.");
		}

		Pwp curPwp = null;

		// 0.1. add from parameter check check lock status
		if (exceptionflag == false && errorflag == false) { // 各チェックデータのロック
			// The copy keeps the start status AS0101 before the lock check changes logItem; it
			// takes the group id from logItem only after the call.
			LogItem logBegin = logItem.copy();
			try {
				errorflag = chkLockStatus(logItem, roChal, db, From);

				logBegin.setGroupId(logItem.getGroupId());
				WriteLog.writeAccessLog(logBegin);

				roChal.groupId = logItem.getGroupId();
				// Fully qualified because the imported Pwp names a different class.
				curPwp = jp.co.caldabex.nanako.server.manager.Pwp.getPwp(logItem.getGroupId());
				roChal.mouse = curPwp.getMouse();

				// In dummy mode a status of 30 gets a dummy matrix and returns at once, bypassing
				// resetRO_Challenge and errLogWrite, so status 30 reaches the client.
				if (roChal.status == 30 && DummyMatrix.isDummyMode() ) {
					DummyMatrix dummyMatrix = new DummyMatrix(
							request.getParameter("authMethod"),
							request.getParameter("matrixGenMode"));

					dummyMatrix.generateDummyMatrix(logItem, roChal);

					try {
						WriteLog.writeAccessLog(logItem);
					} catch (Exception e) {
						roChal.status = 92;
						roChal.emsg = "EM_DB_SVR_DN";
					}

					try {
						if (db != null) {
							db.close();
						}
					} catch (Exception e) {
						roChal.status = 92;
						roChal.emsg = "EM_DB_SVR_DN";
						log.fatal("Exception db.close = " + e.getMessage());
					}

					return roChal;
				}

				// When the lock check reports an error, it is logged now and need_aclog is cleared
				// so errLogWrite does not log it a second time.
				try {
					if (errorflag == true) {
						need_aclog = false;
						WriteLog.writeAccessLog(logItem);
					}
				} catch (SQLException sqe) {
					exceptionflag = true;
					if (db.isDBServerDownErrCode(sqe)) {
						// ＤＢにアクセスできなかった時
						roChal.status = 92;
						roChal.emsg = "EM_DB_SVR_DN";
					} else {
						roChal.status = 91;
						roChal.emsg = "EM_DB_ACCESS";
					}
				} catch (Exception e) {
					log.fatal("WriteLog.writeAccessLog = " + e.getMessage());
					exceptionflag = true;
				}
			} catch (Exception e) {
				// Overwrites the EM_DB_GTLS key that chkLockStatus set before rethrowing; the
				// start entry is still written, and any failure while writing it is ignored.
				log.fatal("Exception chkLockStatus = " + e.getMessage());
				roChal.status = 91;
				roChal.emsg = "EM_DB_ACCESS";
				try {
					WriteLog.writeAccessLog(logBegin);
				} catch (Exception e1) {
				}
				exceptionflag = true;
			}

		}
		String pwinfstr = ""; // パスワードのイメージ情報文字列
		// Built after the lock stage, so it uses the group id that stage set, or the default if it
		// did not run.
		String strWhere = Utils.makeWhereString(logItem.getGroupId()); // 製品IDによる
																	// Where文章を取得

		// 1. check StaTbl getCONFTYPEvalue
		if (exceptionflag == false && errorflag == false) {
			try {
				// Element 0 is the confirmation type and element 1 the password pattern; a
				// non-numeric type reaches the generic catch as status 91.
				String[] ret = new String[2];
				ret=db.getConfTypeAndPattern(
						Utils.convLoginID(logItem.getLoginID(),
								NanakoDB.strReslmSeparator), strWhere);
				roChal.conftype = Integer.parseInt(ret[0]);
				pwinfstr=ret[1];

				// A type of 0 or less, or no pattern, is treated as bad user data: status 91,
				// EM_DB_GETUSRINF.
				if (roChal.conftype <= 0 || pwinfstr == null ) {
					// 取得データエラー
					errorflag = true;
					roChal.status = 91;
					roChal.emsg = "EM_DB_GETUSRINF";
				}
			} catch (SQLException sqe) {
				exceptionflag = true;
				if (db.isDBServerDownErrCode(sqe)) {
					// ＤＢにアクセスできなかった時
					roChal.status = 92;
					roChal.emsg = "EM_DB_SVR_DN";
				} else {
					roChal.status = 91;
					roChal.emsg = "EM_DB_ACCESS";
				}
			} catch (Exception e) {
				log.fatal("Exception UsrTbl = " + e.getMessage());
				roChal.status = 91;
				roChal.emsg = "EM_DB_ACCESS";
				exceptionflag = true;
			}
		}

		// 2. check CtranTbl saveHash
		ComServ comserv = new ComServ();
		// Replaced by the generator's result; this allocation only serves as the initial value.
		byte[] challenge = new byte[256]; // byte array

		if (exceptionflag == false && errorflag == false) {
			// 2.1 challenge(resource) の生成
			String strcheck = curPwp.getChar_check();
			roChal.charcheck=strcheck;
			// curPwp is always set here, because this stage runs only when the lock stage finished
			// without an exception.
			boolean char_check = strcheck.equals("1");

			RealMatrix realMatrix = new RealMatrix(request.getParameter("authMethod"),
					request.getParameter("matrixGenMode"));
			challenge = realMatrix.getGenerator().genResource(roChal, char_check, logItem);

			// passchar パスワードの画像確認
			roChal.pswdtype = ComServ.getPswdType(pwinfstr);
			// Only pattern types 0 and 1 are accepted; any other value gives status 23 and
			// EM_PSWD_IMG.
			switch (roChal.pswdtype) {
			case 0:
				break;
			case 1:
				break;
			default:
				errorflag = true;
				log.error("Error Password Pattern = " + pwinfstr);
				roChal.status = 23;
				roChal.emsg = "EM_PSWD_IMG";
				break;
			}
		}

		if (exceptionflag == false && errorflag == false) {
			// 2.2 challenge からのワンタイムパスワード, ハッシュ値生成
			String[] OneTimePassword = comserv.getHashSt(challenge, pwinfstr);
			// Element 0 is the one-time password and element 1 its hash; chkPassword later reads
			// such a pair back by receipt number and login id.
			String pswdstr = OneTimePassword[0];
			String hashstr = OneTimePassword[1];
			try {
				roChal.receipt = db.getReceiptNum(logItem.getLoginID());
				boolean ok = false;
				// A receipt of 0 or less skips addTransaction, so ok stays false and the reply
				// becomes 91 with EM_DB_SVHASH.
				if (roChal.receipt > 0) {
					ok = db.addTransaction(roChal.receipt, logItem.getLoginID(),
							1, pswdstr, hashstr);
				}
				if (!ok) {
					errorflag = true;
				}

				if (errorflag == true) {
					// トランザクションテーブルへのデータ追加エラー
					log.error("Error at TranTbl saveHash.");
					roChal.status = 91;
					roChal.emsg = "EM_DB_SVHASH";
				} else {
					// pswdtypeの値によって、fixpw_alarmとimagepw_alarmの値を
					// 使い分ける

					// スタートテーブルからの最大有効日数取得
					roChal.pswdterm = db.getPswdTerm(Utils.convLoginID(logItem
							.getLoginID(), NanakoDB.strReslmSeparator),
							strWhere);

					// pswdterm is read as the expiry time in epoch milliseconds; it is either
					// returned as it is or set to 0 to suppress the alarm.
					Date limitdate = new Date(roChal.pswdterm);		// 期限日の日時
					Calendar lc = Calendar.getInstance();
					lc.setTime(limitdate);
					Calendar tc = Calendar.getInstance();
					tc.set(Calendar.MILLISECOND, 999);		// 当日中まで（23:59:59.999）期限とする
					// tc becomes today at 23:59:59.999; adding the alarm days (fixed or image, by
					// pswdtype) gives the last expiry that still raises an alarm. With 7 days, an
					// expiry further out than a week from tonight is set to 0.
					tc.set(tc.get(Calendar.YEAR), tc.get(Calendar.MONTH), tc.get(Calendar.DATE), 23, 59, 59);

					if (LOGGER_DEBUG) {
						// Integer division truncates, so less than a full day left logs 0.
						log.debug("The remaining days : "
								+ ((lc.getTimeInMillis() - System.currentTimeMillis()) / (60 * 60 * 1000 * 24)));
					}

					// 最大有効期間日時の算出
					tc.add(Calendar.DATE,
						roChal.pswdtype == 0 ?	jp.co.caldabex.nanako.server.manager.Pwp.getPwp(logItem.getGroupId()).getFixpw_alarm():
												jp.co.caldabex.nanako.server.manager.Pwp.getPwp(logItem.getGroupId()).getImagepw_alarm());

					// 残り日数判定
					if (tc.getTimeInMillis() < lc.getTimeInMillis()) {
						// 期限がアラーム期間外の場合		0をセット
						roChal.pswdterm = 0;

					} else if (roChal.pswdtype == 1
							&& !jp.co.caldabex.nanako.server.manager.Pwp.getPwp(logItem.getGroupId()).getImagepw_valid_flag()
									.equals("1")) {
						// 画像ワンタイムパスワードかつ、期限切れを無効とする設定の場合
						roChal.pswdterm = 0;
					}
				}
			} catch (SQLException sqe) {
				exceptionflag = true;
				if (db.isDBServerDownErrCode(sqe)) {
					// ＤＢにアクセスできなかった時
					roChal.status = 92;
					roChal.emsg = "EM_DB_SVR_DN";
				} else {
					roChal.status = 91;
					roChal.emsg = "EM_DB_ACCESS";
				}
			} catch (Exception e) {
				log.fatal("Exception CTranTbl = " + e.getMessage());
				roChal.status = 91;
				roChal.emsg = "EM_DB_ACCESS";
				exceptionflag = true;
			}

			// ロックアラーム表示フラグ
			try {
				// Runs even if the try above set errorflag or exceptionflag, because both blocks
				// sit inside the same outer check.
				if (NanakoDB.SetupInfo_datelockalarmdspflg.equals("1") == false) {
					roChal.datelock = "";
				} else {
					// ロックアラーム期限取得
					String strLockDate = db.getDateLock(Utils.convLoginID(logItem
							.getLoginID(), NanakoDB.strReslmSeparator), strWhere);
					// The lock date is split on "-" into year, month and day numbers.
					if (strLockDate != null && strLockDate.length() > 0) {

						Calendar cal = Calendar.getInstance();
						int year = cal.get(Calendar.YEAR);
						int month = cal.get(Calendar.MONTH);
						int date = cal.get(Calendar.DATE);
						// Clearing and resetting to today's date drops the time of day, so the
						// difference below is whole days.
						cal.clear();
						cal.set(year, month, date);

						StringTokenizer stLock = new StringTokenizer(
								strLockDate, "-");

						int lockYear = Integer.parseInt(stLock.nextToken());
						int lockMonth = Integer.parseInt(stLock.nextToken()) - 1; // カレンダークラスの月は0が1月
						int lockDate = Integer.parseInt(stLock.nextToken());

						Calendar lockcal = Calendar.getInstance();
						lockcal.clear();
						lockcal.set(lockYear, lockMonth, lockDate);

						Date today = cal.getTime();
						Date enddate = lockcal.getTime();

						long diff = enddate.getTime() - today.getTime();
						// A lock date three days after today gives 3.
						int remainDay = (int) (diff / 1000 / 60 / 60 / 24);

						if (LOGGER_DEBUG) {
							log.debug("until date lock: " + remainDay);
						}
						roChal.datelock = Integer.toString(remainDay);
						// The alarm shows only when the lock date falls within datelockalarmstart
						// days; with a start of 7, 10 days left gives "" and 5 gives "5", while
						// exactly 7 is still shown.
						cal.add(Calendar.DATE,
								NanakoDB.SetupInfo_datelockalarmstart);
						if (cal.getTime().before(enddate)) {
							roChal.datelock = "";
						}
					}
				}

			} catch (SQLException sqe) {
				exceptionflag = true;
				if (db.isDBServerDownErrCode(sqe)) {
					// ＤＢにアクセスできなかった時
					roChal.status = 92;
					roChal.emsg = "EM_DB_SVR_DN";
				} else {
					roChal.status = 91;
					roChal.emsg = "EM_DB_ACCESS";
				}
			} catch (Exception e) {
				log.fatal("Exception at set date lock = " + e.getMessage());
				roChal.status = 91;
				roChal.emsg = "EM_DB_ACCESS";
				exceptionflag = true;
			}
		}

		// On full success the status becomes 0 and emsg is cleared, unless the status is 7, which
		// is kept.
		resetRO_Challenge(roChal, exceptionflag, errorflag); // リザルトData
																// reset
																// 外部へ出力するため

		// End Processing
		// Log Process for Error
		try {
			// A failed log write only sets exceptionflag here; the reply already built is returned
			// unchanged.
			errLogWrite(logItem, roChal, errorflag, need_aclog);
		} catch (Exception e) {
			exceptionflag = true;
		}

		// End local processing
		try {
			// Closing failures are only logged and do not change the reply.
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			log.fatal("Exception db.close = " + e.getMessage());
		}

		// Result data return
		return roChal;
	}

	private void errLogWrite(LogItem logItem, RO_getChallenge roChal,
			boolean errorflag, boolean need_aclog) throws Exception {
		// Logs AE0309 with the message key only for errorflag cases not already logged; exception
		// paths are not logged here.
		if (errorflag == true && need_aclog == true) {
			logItem.setStatus("AE0309");
			logItem.setOther(roChal.emsg);
			try {
				WriteLog.writeAccessLog(logItem);
			} catch (Exception e) {
				log.fatal("Exception Log Write = " + e.getMessage());
				throw e;
			}
		}

	}

	private void resetRO_Challenge(RO_getChallenge roChal,
			boolean exceptionflag, boolean errorflag) {
		if (exceptionflag == false && errorflag == false
				&& roChal.status != 7) {
			roChal.status = 0;
			roChal.emsg = "";
		}
	}

}
