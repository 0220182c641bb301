package jp.co.caldabex.nanako.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.LockInfo;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.RO_token;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.server.offline.FlashMatrixGenerator;
import jp.co.caldabex.nanako.server.offline.OfflineMatrixGenerator;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Category;

/**
 * NANAKO
 * This class provide base function of AuthServer Servlet.
 *
 */
public abstract class AuthServer extends HttpServlet {

	/** logger instance. */
	protected static org.apache.log4j.Category log = null;
	/** flag of loggerdebug. */
	protected static boolean LOGGER_DEBUG = false;
    /** matrix resource generator. */
    protected final ThreadLocal<MatrixResourceGenerator> matrixResourceGenerator = new ThreadLocal<MatrixResourceGenerator>();
    /** Content type.*/
    private static final String CONTENT_TYPE =
            "text/plain; charset=euc-jp";
    /** CTranTbl record session timeout time. */
    protected static int ctarnTblSesionTimeout = 30;

	/**
	 * Initial servlet.
	 * @throws ServletException servlet exception
	 */
	public void init() throws ServletException {
		log = Category.getInstance(getClass());
		LOGGER_DEBUG = log.isDebugEnabled();

		// CTranTblの有効時間をCTranTblSessionTimeoutプロパティから取り込む.
        Properties properties = Utilities.getProperties();
        String strCtarnTblSesionTimeout = properties.getProperty("CTranTblSessionTimeout", "30");
        try {
            ctarnTblSesionTimeout = Integer.valueOf(strCtarnTblSesionTimeout);
        } catch (NumberFormatException e) {
            log.error("Invalid whichTimeMinutes value " + strCtarnTblSesionTimeout);
            // defailt値セット.
            ctarnTblSesionTimeout = 30;
        }
	}

	/**
	 * AuthServer process of doGet.
	 * @param request Servlet request
	 * @param response Servlet response
     * @throws ServletException servlet exception
     * @throws IOException IO Exception
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		response.setContentType(CONTENT_TYPE);
		RO_interface ro = serverTran(request, response);
		// Content-Length is the byte count of getMessage() in the JVM default charset, while the
		// content type declares euc-jp; the two agree only when doResponseWrite writes that same
		// text in an encoding of the same byte length.
		response.setContentLength(ro.getMessage().getBytes().length);
		PrintWriter out = response.getWriter();
		String strRes = ro.doResponseWrite(out);
        if (LOGGER_DEBUG) {
            log.debug("\n" + strRes);
        }
		// Closing the writer commits the response; nothing may be written after this point.
		out.close();

	}

	/**
	 * AuthServer process of doPost.
	 * @param request Servlet request
	 * @param response Servlet response
     * @throws ServletException servlet exception
     * @throws IOException IO Exception
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * AuthServer process of serverTran.
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return response object
     * @throws ServletException servlet exception
     * @throws IOException IO Exception
	 */
	protected abstract RO_interface serverTran(
     HttpServletRequest request, HttpServletResponse response
 ) throws ServletException, IOException;

		/**
		 * AuthServer process of chkLockStatus.
		 * @param logItem LogItem instance
		 * @param roBasic RO_basic instance
		 * @param db NanakoDB instance
		 * @param From start from
		 * @return true: lock  false:unlock
		 * @throws Exception exception
		 */
		protected static boolean chkLockStatus(
		        LogItem logItem, RO_basic roBasic, NanakoDB db, String From
		        ) throws Exception {

            boolean errorflag = false;
            try {

                String strWhere = Utils.makeWhereString(logItem.getGroupId());

                /** instance of Alias. */
                Alias alias =
                    new Alias(
                		Utils.convLoginID(logItem.getLoginID(), NanakoDB.strReslmSeparator),
                		strWhere);
                if (alias != null && alias.size() >= 1) {
                    if (LOGGER_DEBUG) {
                        log.debug("LoginID = "+logItem.getLoginID()+"  UserID = "+alias.getUserID());
                    }
                    /** instance of Privilege. */
                    Privilege privilege =
                        new Privilege(alias.getUserID(), strWhere);
                    /** instance of LockInfo. */
                    LockInfo lockInfo =
                        new LockInfo(alias.getUserID(), strWhere);

                    // Every branch below is an error unless it resets this flag: the
                    // password-expiry case with a forced change, and the final password-change
                    // branch. Those set status 7 yet return false, so the caller continues with a
                    // change request instead of rejecting.
                    errorflag = true;
                    // 無効ユーザのチェック
                    if (lockInfo.isInvalid()) {
                        roBasic.status = 30;
                        roBasic.emsg   = "EM_NO_USER";
                        logItem.setStatus("AE0308");
                        logItem.setOther("無効ユーザ");

                    // ユーザステータスのチェック.
                    } else if (!privilege.isPermit(From)) {
                        roBasic.status = 30;
                        logItem.setStatus("AE0308");
                        // From is compared with equals on the receiver, so a null From throws
                        // here; it is also passed to isPermit first.
                        if (From.equals("ADMIN")) {
                            roBasic.emsg = "EM_NO_PRIVILEGE";
                            logItem.setOther("一般ユーザ");
                        } else {
                            roBasic.emsg = "EM_NO_USER";
                            logItem.setOther("管理監査系ユーザ");
                        }

                    // 強制ロック
                    } else if (lockInfo.isForce()) {
                        roBasic.status = 31;
                        roBasic.emsg   = "EM_LCK_FORCE";
                        logItem.setStatus("AE0303");
                        logItem.setOther("");

                    // アタックロック
                    } else if (lockInfo.isAttack()) {
                        roBasic.status = 39;
                        roBasic.emsg   = "EM_LCK_ATC";
                        logItem.setStatus("AE0301");
                        logItem.setOther("");

                    // 回数ロック
                    } else if (lockInfo.isNum()) {
                        roBasic.status = 32;
                        roBasic.emsg   = "EM_LCK_CNFM";
                        logItem.setStatus("AE0302");
                        logItem.setOther("");
                    // 期間ロック
                    } else if (lockInfo.isDate()) {
                        roBasic.status = 33;
                        roBasic.emsg   = "EM_LCK_DATE";
                        logItem.setStatus("AE0304");
                        logItem.setOther("");
                    // 曜日ロック
                    } else if (lockInfo.isWday()) {
                        roBasic.status = 35;
                        roBasic.emsg   = "EM_LCK_WDAY";
                        logItem.setStatus("AE0306");
                        logItem.setOther("");
                    // 時間ロック
                    } else if (lockInfo.isTime()) {
                        roBasic.status = 34;
                        roBasic.emsg   = "EM_LCK_TIME";
                        logItem.setStatus("AE0305");
                        logItem.setOther("");
                    // パスワードの有効期限のチェック
                    } else if (!alias.isValid()) {
                        // Only when the password type is "0" and the group policy flag is "1" does
                        // an expired password become a forced change (status 7) rather than the
                        // lock error 36.
                        if (alias.getPwType().equals("0") &&
                            Pwp.getPwp(logItem.getGroupId()).getImagepw_valid_tran().equals("1")) {
                            roBasic.status = 7;
                            roBasic.emsg   = "SM_CHPW_VALID";
                            logItem.setOther("パスワード強制変更");
                            errorflag = false;
                        } else {
                            roBasic.status = 36;
                            roBasic.emsg   = "EM_PSWD_LMT";
                            logItem.setStatus("AE0307");
                            logItem.setOther("");
                        }
                    // パスワード変更状態のチェック
                    } else {
                        // This branch is reached only for a user with no invalid, privilege, lock
                        // or expiry condition, so the result is never an error here; at most the
                        // status becomes 7 with a change message.
                        errorflag = false;
                        /** passwd status.*/
                        String strPwChange = alias.getString("PW_CHANGE");
                        // パスワード変更チェック　初期パスワードが設定されPWPの初期パスワード変更抑止が有効時の設定のみ状態->7
                        if (Pwp.getPwp(logItem.getGroupId()).getDefpw_prohibition().equals("1")) {
                        	if(LOGGER_DEBUG) log.debug("enable def password change");
                            // Values "1" and "2" take effect only when the group forbids keeping
                            // the default password; "3", "4" and "9" below apply regardless. If no
                            // value matches, status and emsg keep whatever the caller set.
                            if (strPwChange.equals("1")) {
                                // 初回変更
                                roBasic.status = 7;
                                roBasic.emsg   = "SM_CHPW_ENTRY";
                                if(LOGGER_DEBUG) log.debug("password status 1");
                                logItem.setOther("パスワード強制変更");
                            }else if(strPwChange.equals("2")){
                                // リセット変更
                                roBasic.status = 7;
                                roBasic.emsg   = "SM_CHPW_RESET";
                                if(LOGGER_DEBUG) log.debug("password status 2");
                                logItem.setOther("パスワード強制変更");
                            }
                        }
                        // パスワード変更抑止　状態->7
                        if (strPwChange.equals("3")) {
                            roBasic.status = 7;
                            roBasic.emsg   = "SM_CHPW_PROHI";
                            if(LOGGER_DEBUG) log.debug("password status 3");
                            logItem.setOther("パスワード強制変更");
                        } else if (strPwChange.equals("4")) {
                            // パスワードポリシーによるパスワード変更通知　状態->7
                            roBasic.status = 7;
                            roBasic.emsg   = "SM_CHPW_POLICY";
                            if(LOGGER_DEBUG) log.debug("password status 4");
                            logItem.setOther("パスワード強制変更");
                        } else if (strPwChange.equals("9")) {
                            // パスワード変更要求　状態->7
                            roBasic.status = 7;
                            roBasic.emsg   = "SM_CHPW_ANALYS";
                            if(LOGGER_DEBUG) log.debug("password status 9");
                            logItem.setOther("パスワード強制変更");
                        }
                        if (LOGGER_DEBUG) {
                            log.debug("emsg=" + roBasic.emsg);
                        }
                    }
                } else {
                    // A login ID with no alias row gives the same status and message as an invalid
                    // user, so the response does not reveal whether the ID exists.
                    roBasic.status = 30;
                    roBasic.emsg = "EM_NO_USER";
                    logItem.setStatus("AE0308");
                    logItem.setOther("");
                    errorflag = true;
                }
            } catch (Exception e) {
                // emsg is set before rethrowing so a caller that catches the exception can still
                // report the database failure; status is left untouched.
                roBasic.emsg = "EM_DB_GTLS";
                e.printStackTrace();
                throw e;
            }
			return errorflag;
		}

	/**
	 * AuthServer process of chkDuplicateLogin.
	 * @param LoginID LoginID
     * @param roChal RO_getChallenge instance
     * @param db NanakoDB instance
	 * @return true: duplicate , false : not duplicate
     * @throws Exception exception
	 */
	protected boolean chkDuplicateLogin(String LoginID,
	                                    RO_getChallenge roChal,
	                                    NanakoDB db) throws Exception {
		boolean errorflag = false;

		boolean duplicate = true;

		try {
			 // duplicate starts as true, but an exception is rethrown rather than swallowed, so
			 // that default never reaches the check below.
			 duplicate = db.chkDupLogin(LoginID);
		} catch (Exception e) {
		    /** Exception. */
			Exception e1 = e;
			log.fatal("Exception from chkDupLogin = "
			        + e1.getMessage());
			throw e;
		}
		if (duplicate) {
			roChal.status = 50;
			roChal.emsg   = "EM_DUP_LOGIN";
			errorflag = true;
		}
		return errorflag;
	}

		/**
		 * AuthServer process of retGoodProcess.
		 * @param roToken RO_token instance
		 * @param logItem LogItem instance
		 * @param sessionID session ID
		 * @param db  NanakoDB instance
		 * @param updateFlag true:  update flag false:
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected void retGoodProcess(RO_token roToken,
		                              LogItem logItem,
		                              int sessionID,
		                              NanakoDB db,
		                              boolean updateFlag
 ) throws FileNotFoundException, ClassNotFoundException, IOException, SQLException {
			RO_confirm roConf = new RO_confirm();
			roConf.status = roToken.status;
			roConf.emsg = roToken.emsg;
			roConf.chance = roToken.chance;
			roConf.lastDT = roToken.lastDT;
			// The RO_token fields are copied into an RO_confirm, processed by the RO_confirm
			// overload, then copied back, so all three overloads share one implementation.
			retGoodProcess(roConf, logItem, sessionID, db, updateFlag);
			roToken.status = roConf.status;
			roToken.emsg = roConf.emsg;
			roToken.chance = roConf.chance;
			roToken.lastDT = roConf.lastDT;
		}

		/**
		 * AuthServer process of retGoodProcess.
		 * @param roSllconf RO_sllconfirm instance
		 * @param logItem LogItem instance
		 * @param sessionID session ID
		 * @param db NanakoDB instance
		 * @param updateFlag true:  update flag false:
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected void retGoodProcess(RO_sllconfirm roSllconf,
		                              LogItem logItem,
		                              int sessionID,
		                              NanakoDB db,
		                              boolean updateFlag)
	throws FileNotFoundException, ClassNotFoundException, IOException, SQLException {
			RO_confirm roConf = new RO_confirm();
			roConf.status = roSllconf.status;
			roConf.emsg = roSllconf.emsg;
			roConf.challenge = roSllconf.challenge;
			roConf.chance = roSllconf.chance;
			roConf.lastDT = roSllconf.lastDT;
			// Same copy-in, copy-out pattern as for RO_token, with the challenge field carried as
			// well.
			retGoodProcess(roConf, logItem, sessionID, db, updateFlag);
			roSllconf.status = roConf.status;
			roSllconf.emsg = roConf.emsg;
			roSllconf.challenge = roConf.challenge;
			roSllconf.chance = roConf.chance;
			roSllconf.lastDT = roConf.lastDT;
		}

		/**
		 * AuthServer process of retGoodProcess.
		 * @param roConf RO_confirm instance
		 * @param logItem LogItem item
		 * @param sessionID session ID
		 * @param db NanakoDB instance
		 * @param updateFlag true:  update flag false:
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected void retGoodProcess(RO_confirm roConf,
		                              LogItem logItem,
		                              int sessionID,
		                              NanakoDB db,
		                              boolean updateFlag)
		throws FileNotFoundException, ClassNotFoundException, IOException, SQLException {
            /** user id. */
			String strUserId = null;
			int retrycount = 0;
			/** conflimit. */
			int conflimit = 0;
			int conftimes = 0;
			int accessflag = 0;

			String strWhere;

            strWhere = Utils.makeWhereString(logItem.getGroupId());
            /** convert loginid. */
			String cnvLoginID =
					Utils.convLoginID(
							logItem.getLoginID(), NanakoDB.strReslmSeparator
							);

			try {
				/** get good process alias.*/
				String[] strRet =
						db.getGoodProcessAlias(cnvLoginID, strWhere);
				strUserId = strRet[0];
				roConf.lastDT = strRet[1];
	            // A non-numeric retry count is only printed and leaves retrycount at 0; strUserId
	            // and lastDT were already assigned by then, so processing continues.
	            retrycount = Integer.parseInt(strRet[2]);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

			// The alias update and the confirmation-count increment below both happen only when
			// updateFlag is true; with false this method only reads and fills lastDT.
			if (updateFlag) {
				db.setGoodProcessAlias(cnvLoginID, strWhere);
			}

			/** get good process LockInfo. */
			int[] iRet =
				db.getGoodProcessLockInfo(strUserId, cnvLoginID, strWhere);
			accessflag = iRet[0];
			conflimit = iRet[1];
			conftimes = iRet[2];

			// The count is raised only when the access flag is 1 and both stored values are
			// non-negative; the new value is the stored count plus one, e.g. 4 becomes 5.
			if (conflimit >= 0 && conftimes >= 0 && accessflag == 1 && updateFlag) {
				conftimes++;
				db.setConfirmationTimes(strUserId, cnvLoginID, strWhere, conftimes);
			}
			/** If Last login display flag is not "1", login time set blank. */
			if (!NanakoDB.SetupInfo_lastlogindspflag.equals("1")) {
				roConf.lastDT = "";
			}
		}

		/**
		 * AuthServer process of chkPassword.
		 * @param logItem LogItem instance
		 * @param roBasic RO_basic instance
		 * @param hashflg true:  hash flag false:
		 * @param hashOrPswd hash or password
		 * @param sessionID session ID
		 * @param db NanakoDB instance
		 * @return error status
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected boolean chkPassword(LogItem logItem,
		                              RO_basic roBasic,
		                              boolean hashflg,
		                              String hashOrPswd,
		                              int sessionID,
		                              NanakoDB db) throws
		                              ClassNotFoundException,
		                              FileNotFoundException,
		                              IOException,
		                              SQLException {

			boolean errorflag = false;
			/** retrinve hash string. */
			String[] strRet =
				db.unsavePasswordAndHash(sessionID, logItem.getLoginID());

            /** saved password string. */
			String savedpswdstr = strRet[0];
            /** saved hash string. */
			String savedhashstr = strRet[1];

			// A missing saved password or hash means the session transaction row is gone or
			// expired, so the result is a timeout (status 1) rather than a mismatch.
			if ((savedpswdstr != null) && (savedhashstr != null)) {
				if (LOGGER_DEBUG) {
					log.debug("rcvhash   len = " + hashOrPswd.length());
					log.debug("SavedHash len = " + savedhashstr.length());
				}
			} else {
				errorflag = true;
				log.error("Error at TranTbl unsaveHash.");
				roBasic.status = 1;
				roBasic.emsg   = "EM_AUTH_TIMEOUT";
			}
			/* %%%%%%% hash or password check %%%%%%%%%  */
			if (!errorflag) {
				// When the group does not enable character checking, a plain password is compared
				// in upper case; hashes are never case-folded. The saved password therefore has to
				// be stored in upper case for a match.
				if (!hashflg && !Pwp
						.getPwp(logItem.getGroupId())
						.getChar_check().equals("1")) {
					hashOrPswd = hashOrPswd.toUpperCase();
				}
				if (hashflg) {
					// Status 0 means a match; 21 is a hash mismatch and 22 a password mismatch.
					// chkAttackLock keys on exactly these two values.
					roBasic.status = (hashOrPswd.equals(savedhashstr))?  0 : 21;
				} else {
					roBasic.status = (hashOrPswd.equals(savedpswdstr))?  0 : 22;
				}
				if (roBasic.status == 21 || roBasic.status == 22) {
					roBasic.emsg = hashflg ?  "EM_HASH" : "EM_PSWD";
					logItem.setStatus(hashflg ?  "AE0401" : "AE0402");
					logItem.setOther("");
				}
			}
			/* %%%%%%%% ここまで %%%%%%%%% */
			return errorflag;
		}

		/**
		 * AuthServer process of chkAttackLock.
         * @param roBasic RO_basic instance
         * @param logItem  logItem instance
         * @param hashflg  true: hashflg false:
         * @param sessionID session ID
         * @param db NanakoDB instance
		 * @return return chances
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected int chkAttackLock(RO_basic roBasic,
		                            LogItem logItem,
		                            boolean hashflg,
		                            int sessionID,
		                            NanakoDB db)
		throws FileNotFoundException, FileNotFoundException, FileNotFoundException, ClassNotFoundException, IOException, SQLException {
            /** chances. */
			int iChance = -1;
            /** retry limit. */
			int retrylimit = 0;
            /** retry count. */
			int retrycount = 0;
            /** attack flags. */
			int attackflag = 0;

			/** where string. */
			String strWhere = Utils.makeWhereString(logItem.getGroupId());
			/** get attack flag. */
			attackflag =
				db.getAttack_flag(
						Utils.convLoginID(
								logItem.getLoginID(),
								NanakoDB.strReslmSeparator),
						strWhere
				);
			// Retry count and limit are read and incremented only for accounts with the attack
			// flag set; otherwise both stay 0 and no chances are reported.
			if (attackflag == 1) {
				/** get attack limit. */
				retrylimit =
					db.getAttackLimit(
							Utils.convLoginID(
									logItem.getLoginID(),
									NanakoDB.strReslmSeparator),
							strWhere
					);
				/** increase retry. */
				retrycount =
					db.increRetry(
							sessionID,
							Utils.convLoginID(
									logItem.getLoginID(),
									NanakoDB.strReslmSeparator), strWhere);
				if (LOGGER_DEBUG) {
					log.debug("retrylimit = " + retrylimit);
					log.debug("retrycount = " + retrycount);
				}
			}
			// The retry counter above is incremented on every call for flagged accounts, including
			// a successful check; only a 21 or 22 status leads to a lock or a chance count.
			if (!((roBasic.status == 21)|| (roBasic.status == 22))) {
			} else {
				if (attackflag == 1) {
					// A lock applies once the count exceeds the limit. With limit 3, counts 1 to 3
					// still allow a retry and count 4 locks.
					if (retrycount > retrylimit) {
						roBasic.status = 39;
						roBasic.emsg   = "EM_LCK_ATC";
						logItem.setOther("アタックロック");
						if (!db.setAttackLock(
								Utils.convLoginID(
										logItem.getLoginID(),
										NanakoDB.strReslmSeparator),
										strWhere)) {
								// If writing the attack lock fails, status 91 replaces 39, but
								// emsg stays "EM_LCK_ATC".
								roBasic.status = 91;
						}
					} else {
						roBasic.emsg = hashflg ?  "EM_HASH_RETRY" : "EM_PSWD_RETRY";
					}
					// The chance count is limit minus count plus one: limit 3 and count 1 give 3,
					// and count 4 gives 0 after the lock. It stays -1 when no chances apply.
					iChance = retrylimit - retrycount + 1;
				}
			}
			/* %%%%%%%% ここまで %%%%%%%%%% */
			return iChance;
		}

		/**
		 * AuthServer process of setRetryChallengeCode.
		 * @param roConf RO_confirm instance
		 * @param logItem LogItem instance
		 * @param sessionID session ID
	     * @param db NanakoDB instance
		 * @return true: error false : not error
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected boolean setRetryChallengeCode(RO_confirm roConf,
		                                        LogItem logItem,
		                                        int sessionID,
		                                        NanakoDB db)
		throws FileNotFoundException, ClassNotFoundException, IOException, SQLException {

			boolean errorflag = false;
			byte[] challenge = new byte[256];
			ComServ comserv = new ComServ();

			/** where string. */
			String strWhere = Utils.makeWhereString(logItem.getGroupId());
			/** check character. */
			String strcheck = Pwp.getPwp(logItem.getGroupId()).getChar_check();
			// charcheck is set on the response before the challenge is generated, so it is sent
			// even if the save fails below.
			roConf.charcheck = strcheck;
			boolean char_check = strcheck.equals("1");
			/** challenge. */
			challenge = matrixResourceGenerator.get().genResource(roConf, char_check, logItem);
			/** pw info string. */
			String pwinfstr = "";
			/** get pattern from DB. */
			pwinfstr =
				db.getPattern(
						Utils.convLoginID(
								logItem.getLoginID(),
								NanakoDB.strReslmSeparator),
								strWhere
				);
			/** password string. */
			String pswdstr = "";
			/** hash string. */
			String hashstr = "";
			// Saving stops at the first failure: the hash is stored only when the password save
			// succeeded.
			if (pwinfstr != null) {
				/** OneTimePassword. */
				String[] OneTimePassword = comserv.getHashSt(challenge, pwinfstr);
				pswdstr = OneTimePassword[0];
				hashstr = OneTimePassword[1];
				errorflag = !db.savePassword(sessionID, logItem.getLoginID(), pswdstr);
				if (!errorflag) {
					errorflag = !db.saveHash(sessionID, logItem.getLoginID(), hashstr);
				}
			}
			// A null pattern gives status 91 but leaves errorflag false, so the caller sees no
			// error from the return value and must also check roConf.status.
			if ((pwinfstr == null) || errorflag) {
				log.error("Error at TranTbl saveHash.");
				roConf.status = 91;
				roConf.emsg   = "EM_DB_SVHASH";
			} else {
				if (LOGGER_DEBUG) {
					log.debug("Saved, Password and Hash Code.");
				}
			}
			return errorflag;
		}

		/**
		 * AuthServer process of setRetryChallengeCode.
		 * @param roSllconf RO_sllconfirm instance
		 * @param logItem LogItem instance
		 * @param sessionID session ID
	     * @param db NanakoDB instance
		 * @return true: error, false : not error
		 * @throws FileNotFoundException FileNotFoundException
		 * @throws ClassNotFoundException ClassNotFoundException
		 * @throws IOException IO Exception
		 * @throws SQLException SQLException
		 */
		protected boolean setRetryChallengeCode(
		        RO_sllconfirm roSllconf,
		        LogItem logItem,
		        int sessionID,
                NanakoDB db
		) throws FileNotFoundException, ClassNotFoundException, IOException, SQLException {
			RO_confirm roConf = new RO_confirm();
			roConf.status = roSllconf.status;
			roConf.emsg   = roSllconf.emsg;
			roConf.challenge = roSllconf.challenge;
			roConf.chance = roSllconf.chance;
			roConf.lastDT = roSllconf.lastDT;
			roConf.charcheck = roSllconf.charcheck;
			// Same copy-in, copy-out pattern as retGoodProcess, with charcheck also carried back
			// so the regenerated challenge and flag reach the RO_sllconfirm response.
			boolean errorflag = setRetryChallengeCode(roConf, logItem, sessionID, db);
			roSllconf.status = roConf.status;
			roSllconf.emsg   = roConf.emsg;
			roSllconf.challenge = roConf.challenge;
			roSllconf.chance = roConf.chance;
			roSllconf.lastDT = roConf.lastDT;
			roSllconf.charcheck = roConf.charcheck;
			return errorflag;
		}

	/**
	 * set reset MatrixResourceGenerator.
	 * @param request Servlet request
	 */
	protected void setMatrixResourceGenerator(HttpServletRequest request) {
        /** authMethod. */
	    String authMethod = request.getParameter("authMethod");
        /** matrixGenMode. */
	    String matrixGenMode = request.getParameter("matrixGenMode");
        // 上位互換機能なので、matrixGenMode=nullで良い.
	    if (matrixGenMode == null) {
            // A request without matrixGenMode is treated as "others", which chooses the offline
            // generator for the "original" method.
            matrixGenMode = "others";
            if (LOGGER_DEBUG) {
            	log.debug(
            	"matrixGenMode is null." +
            	"Different version access." +
            	"Set matrixGenMode=" + matrixGenMode);
            }
	    } else {
	        // matrixGenModeであるパラメータ名を設定する場合の動作を定義する.
            if (LOGGER_DEBUG) {
            	log.debug("matrixGenMode = " + matrixGenMode);
            }
	    }
        // authMethod is required: a request without it throws NullPointerException here. The
        // generator is kept per thread, so concurrent requests each use their own.
        if (authMethod.equals("original")) {
        	if (matrixGenMode.equals("flash")) {
        		// Flash用マトリクス生成.
        		matrixResourceGenerator.set(new FlashMatrixGenerator());
        	} else {
        		// オフライン用マトリクス生成.
        		matrixResourceGenerator.set(new OfflineMatrixGenerator());
        	}
        } else {
        		// 標準のマトリクス生成.
                matrixResourceGenerator.set(new ComServ());
        }
	}
}
