/*
 * Runs the shared server side of the authentication servlets: init reads the logger and the
 * temporary-table timeout from the properties, and doGet/doPost hand each request to the
 * subclass's serverTran and write the returned RO_interface as plain text. The protected helpers
 * let subclasses check lock status, duplicate logins, the password or hash against the row kept
 * under a receipt number, the attack-lock retry count, the success bookkeeping and the transaction
 * time-out. They report results by writing status codes and message keys into the RO objects
 * passed in. Those objects and the shared NanakoDB are owned by the calling subclass.
 */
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

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.RO_token;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Category;

/**
 * 認証に関するサーバサイド処理サーブレットの抽象クラスです。<br>
 */
public abstract class AuthServer extends HttpServlet {
	// Logger
	protected static Category log;
	/**
	 * Static, so it is shared by every subclass; each servlet's init reassigns log and this flag
	 * for its own class, and the last one to run wins.
	 */
	protected static boolean LOGGER_DEBUG;

	/**
	 * Both the content type and the response body depend on this charset, and the length set in
	 * doGet is computed in the response's charset (serverTran may change it, as the Windows
	 * servlets do to Windows-31J).
	 */
	private static final String CONTENT_TYPE = "text/plain; charset=euc-jp";

	/** 一時保管テーブルの削除時間判断に使用 */
	protected static int ctarnTblSesionTimeout = 30;

	/**
	 * 初期化処理を行います。
	 *
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		log = Category.getInstance(this.getClass());
		LOGGER_DEBUG = log.isDebugEnabled();

		// プロパティファイルを読み込みます。
		Properties properties = Utilities.getProperties();

		// ** 要求からの間隔（分）**
		// トランザクション一時保管テーブル削除設定 削除間隔
		String strCtarnTblSesionTimeout = properties.getProperty(
				"CTranTblSessionTimeout", "30");
		// A value such as "45" gives 45 minutes; a missing property falls back to the "30"
		// default, and a non-numeric value such as "abc" is logged and also falls back to 30.
		try {
			ctarnTblSesionTimeout = Integer.valueOf(strCtarnTblSesionTimeout)
					.intValue();
		} catch (NumberFormatException ex) {
			log.error("Invalid whichTimeMinutes value "
					+ strCtarnTblSesionTimeout);
			ctarnTblSesionTimeout = 30;
		}
	}

	/**
	 * GETリクエストによる処理を行います。
	 *
	 * @param request
	 *            - HttpServletRequest
	 * @param response
	 *            - HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Must come before getWriter, because the writer's encoding is fixed when it is obtained.
		response.setContentType(CONTENT_TYPE);
		RO_interface ro = serverTran(request, response);
		// The length is computed in the response's charset, the one the writer uses, so the
		// header matches the body for Japanese text.
		response.setContentLength(ro.getMessage().getBytes(response.getCharacterEncoding()).length);

		// The writer is taken only after the content length is set, so both headers are in place
		// before any body is written.
		PrintWriter writer = response.getWriter();
		String strRes = ro.doResponseWrite(writer);
		if (DevelopmentDebugFlag.DEBUG)
			log.debug("\n" + strRes);

		// Closing the writer commits the response; nothing may be written after this.
		writer.close();
	}

	/**
	 * POSTリクエストをGETと同様に処理します。
	 *
	 * @param request
	 *            - HttpServletRequest
	 * @param response
	 *            - HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST shares the GET path, so both methods accept the same parameters and return the same
		// body.
		doGet(request, response);
	}

	/**
	 * Each subclass builds its whole reply here, and doGet only serialises the returned object, so
	 * any status or message key must already be set on it.
	 */
	protected abstract RO_interface serverTran(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException;

	// AuthServer の共通処理など

	protected static boolean chkLockStatus(LogItem logItem, RO_basic roBasic,
			NanakoDB db, String From) throws Exception {
		// Returns whatever the DB check reports; on a DB exception it stamps EM_DB_GTLS on roBasic
		// and rethrows, so the caller gets both the exception and the message key.
		boolean errorflag = false;
		try {
			errorflag = db.chkLockStatus(logItem, roBasic, From);
		} catch (Exception e) {
			roBasic.emsg = "EM_DB_GTLS";
			e.printStackTrace();
			throw e;
		}
		return errorflag;
	}

	// 多重ログイン チェック
	protected boolean chkDuplicateLogin(String LoginID, RO_getChallenge roChal,
			NanakoDB db) throws Exception {
		// The true default for duplicate is never used, since a failing check rethrows; a
		// duplicate gives status 50 and EM_DUP_LOGIN and returns true.
		boolean errorflag = false;
		boolean duplicate = true;
		try {
			// 多重ログイン チェック
			duplicate = db.chkDupLogin(LoginID);
		} catch (Exception e) {
			log.fatal("Exception from chkDupLogin = " + e.getMessage());
			throw e; 
		}
		if (duplicate == true) { // 多重ログイン
			roChal.status = 50;
			roChal.emsg = "EM_DUP_LOGIN";
			errorflag = true;
		}
		return errorflag;
	}

	// 正しい ユーザエイリアスでの処理 その②
	protected void retGoodProcess(RO_token roToken, LogItem logItem,
			int iReceiptnum, NanakoDB db, boolean updateFlag)
			throws FileNotFoundException, ClassNotFoundException, IOException,
			SQLException {
		// Adapter: copies status, emsg, chance and lastDT into an RO_confirm, runs the RO_confirm
		// overload and copies the same four fields back, so token replies share the success logic.
		RO_confirm roConf = new RO_confirm();
		roConf.status = roToken.status;
		roConf.emsg = roToken.emsg;
		roConf.chance = roToken.chance;
		roConf.lastDT = roToken.lastDT;
		retGoodProcess(roConf, logItem, iReceiptnum, db, updateFlag);
		roToken.status = roConf.status;
		roToken.emsg = roConf.emsg;
		roToken.chance = roConf.chance;
		roToken.lastDT = roConf.lastDT;
	}

	// 正しい ユーザエイリアスでの処理 その①
	protected void retGoodProcess(RO_sllconfirm roSllconf, LogItem logItem,
			int iReceiptnum, NanakoDB db, boolean updateFlag)
			throws FileNotFoundException, ClassNotFoundException, IOException,
			SQLException {
		// Same adapter as the RO_token overload, but it also carries challenge across in both
		// directions.
		RO_confirm roConf = new RO_confirm();
		roConf.status = roSllconf.status;
		roConf.emsg = roSllconf.emsg;
		roConf.challenge = roSllconf.challenge;
		roConf.chance = roSllconf.chance;
		roConf.lastDT = roSllconf.lastDT;
		retGoodProcess(roConf, logItem, iReceiptnum, db, updateFlag);
		roSllconf.status = roConf.status;
		roSllconf.emsg = roConf.emsg;
		roSllconf.challenge = roConf.challenge;
		roSllconf.chance = roConf.chance;
		roSllconf.lastDT = roConf.lastDT;
	}

	// 正しい ユーザエイリアスでの処理
	protected void retGoodProcess(RO_confirm roConf, LogItem logItem,
			int iReceiptnum, NanakoDB db, boolean updateFlag)
			throws FileNotFoundException, ClassNotFoundException, IOException,
			SQLException {
		// roConf.lastDT に最終ログイン成功日時を設定する
		String strUserId = null; // ユーザＩＤ
		// DBからのデータ取得用
		int conflimit = 0;
		int conftimes = 0;
		int accessflag = 0;

		// All three DB calls below are scoped by this group WHERE string and by the login id
		// converted with the realm separator.
		String strWhere = Utils.makeWhereString(logItem.getGroupId()); // Where
	                                                           // a = b,Where
																// c = d ...

		String cnvLoginID = Utils.convLoginID(logItem.getLoginID(),
				NanakoDB.strReslmSeparator);
		// UsrTbl, UsrInfTblの取得
		try {
			// Element 0 is the user id and element 1 the last successful login time; if a
			// NumberFormatException occurs, strUserId stays null and the lock lookup below still
			// runs with it.
			String[] strRet = db.getGoodProcessAlias(cnvLoginID, strWhere);
			strUserId = strRet[0];
			roConf.lastDT = strRet[1]; // 最終ログイン成功日時
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		// 成功ログイン記録
		if (updateFlag == true) {
			// The success is recorded only when updateFlag is set, so a check-only call leaves the
			// stored login record unchanged.
			db.setGoodProcessAlias(cnvLoginID, strWhere);
		}
		// アクセスチェックのため、UsrLock, SysTblの取得
		int[] iRet = db.getGoodProcessLockInfo(strUserId, cnvLoginID, strWhere);
		// Element 0 is the access flag, 1 the confirmation limit and 2 the confirmation count so
		// far.
		accessflag = iRet[0];
		conflimit = iRet[1];
		conftimes = iRet[2];

		// The count is raised only when both values are non-negative, access is allowed (1) and
		// updateFlag is set; for example a count of 3 is written back as 4.
		if (conflimit >= 0 && conftimes >= 0 && accessflag == 1 // アクセスが許可された時＆
																	// LoginOK時
				&& updateFlag == true) {
			conftimes++;
			db.setConfirmationTimes(strUserId, cnvLoginID, strWhere, conftimes);
		}

		// 最終ログイン日時を表示しない設定の場合lastdtには""をセットする
		if (NanakoDB.SetupInfo_lastlogindspflag.equals("1") == false) {
			// Unless the setup flag is exactly "1", the last login time read above is hidden by
			// blanking it.
			roConf.lastDT = "";
		}
	}

	// ハッシュのチェック、パスワードのチェック
	protected boolean chkPassword(LogItem logItem, RO_basic roBasic,
			boolean hashflg, String HashOrPswd, int iReceiptnum, NanakoDB db)
			throws ClassNotFoundException, FileNotFoundException, IOException,
			SQLException {
		// The return value only signals that no stored row was found; a wrong password or hash
		// still returns false and is reported through roBasic.status.
		boolean errorflag = false;
		String savedpswdstr; // パスワード文字列(一時保管テーブルより)
		String savedhashstr; // ハッシュ文字列(一時保管テーブルより)

		// パスワードトランザクションの解除
		// savedpswdstr と savedhashstr は同一行に存在すべき
		String[] strRet = db.unsavePasswordAndHash(iReceiptnum, logItem
				.getLoginID());
		// Element 0 is the saved one-time password and element 1 the saved hash, looked up by
		// receipt number and login id.
		savedpswdstr = strRet[0];
		savedhashstr = strRet[1];
		// If either value is missing the transaction is treated as expired: status 1,
		// EM_AUTH_TIMEOUT, and the comparison is skipped.
		if (savedpswdstr != null && savedhashstr != null) {
			if (DevelopmentDebugFlag.DEBUG) {
				log.debug("rcvhash   len = " + HashOrPswd.length());
				log.debug("SavedHash len = " + savedhashstr.length());
			}
		} else {
			// 一時保管テーブルに値が無かった時
			errorflag = true;
			log.error("Error at TranTbl unsaveHash.");
			roBasic.status = 1;
			roBasic.emsg = "EM_AUTH_TIMEOUT";
		}

		if (errorflag == false) {
			// パスワードの判断 (半角大文字の固定パスワード)
			if (hashflg == false
					&& !(Pwp.getPwp(logItem.getGroupId()).getChar_check()
							.equals("1"))) {
				// Only the received plain password is upper-cased, not the saved one, so "abc1" is
				// compared as "ABC1" unless the group's char_check is "1".
				HashOrPswd = HashOrPswd.toUpperCase();
			}
			if (hashflg == true) {
				// Status 0 means a match; a mismatch gives 21 for a hash and 22 for a plain
				// password, the two codes chkAttackLock reacts to.
				roBasic.status = HashOrPswd.equals(savedhashstr) ? 0 : 21;
			} else {
				roBasic.status = HashOrPswd.equals(savedpswdstr) ? 0 : 22;
			}

			if (roBasic.status == 21 || roBasic.status == 22) {
				roBasic.emsg = hashflg ? "EM_HASH" : "EM_PSWD";
				logItem.setStatus(hashflg ? "AE0401" : "AE0402");
				logItem.setOther("");
			}
		}
		return errorflag;
	}

	// アタックロック チェック
	protected int chkAttackLock(RO_basic roBasic, LogItem logItem,
			boolean hashflg, int iReceiptnum, NanakoDB db)
			throws FileNotFoundException, FileNotFoundException,
			FileNotFoundException, ClassNotFoundException, IOException,
			SQLException {

		// Stays -1 (no chance count shown) unless the attempt failed with status 21 or 22 while
		// attack checking is on.
		int iChance = -1; // チャンス　の表示の有り無しと値を決める
		int retrylimit = 0;
		int retrycount = 0;
		int attackflag = 0;

		// 全ID アタックロックチェック
		String strWhere = Utils.makeWhereString(logItem.getGroupId());
		// Attack checking applies only when the flag read for this login and group is 1; otherwise
		// limit and count stay 0.
		attackflag = db.getAttack_flag(Utils.convLoginID(logItem.getLoginID(),
				NanakoDB.strReslmSeparator), strWhere);
		if (attackflag == 1) { // アタックロックチェックをする設定の場合
			retrylimit = db.getAttackLimit(Utils.convLoginID(logItem
					.getLoginID(), NanakoDB.strReslmSeparator), strWhere); // リトライカウント上限
			// Runs whenever the flag is 1, before the status is looked at, so a successful attempt
			// also goes through the retry counter.
			retrycount = db.increRetry(iReceiptnum, Utils.convLoginID(logItem
					.getLoginID(), NanakoDB.strReslmSeparator), strWhere); // リトライカウント加算

			if (LOGGER_DEBUG) {
				log.debug("retrylimit = " + retrylimit);
				log.debug("retrycount = " + retrycount);
			}
		} // アタック　チェック

		if ((roBasic.status == 21 || roBasic.status == 22)
				&& attackflag == 1) { // →アタックチェック
			// With a limit of 3, a count of 4 locks the account (status 39), while a count of 3
			// only gets the retry message.
			if (retrycount > retrylimit) {
				roBasic.status = 39;
				roBasic.emsg = "EM_LCK_ATC";
				logItem.setOther("アタックロック");

				if (db.setAttackLock(Utils.convLoginID(logItem.getLoginID(),
						NanakoDB.strReslmSeparator), strWhere) == false) {
					// If the lock could not be stored, the reply becomes 91, a DB access error,
					// even though EM_LCK_ATC stays as the message.
					roBasic.status = 91; // DBアクセスエラー
				}
			} else {
				// 認証失敗 リトライ
				roBasic.emsg = hashflg ? "EM_HASH_RETRY" : "EM_PSWD_RETRY";
			}

			// Chances left: limit 3 with count 1 gives 3, count 3 gives 1, and a locking count of
			// 4 gives 0.
			iChance = retrylimit - retrycount + 1; // 表示予定のチャンスカウント
		}

		return iChance;
	}

	/**
	 * 接続から一定時間経過していないかを、システム時刻と一時保管テーブル上の 要求日時と比較により判定します。<br>
	 *
	 * @param receiptNum
	 *            - RECEIPT値
	 * @param roBasic
	 *            - 応答IF
	 * @param logItem
	 *            - ログアイテム
	 * @param db
	 *            - NanakoDB
	 * @param changePwdFlg
	 *            - パスワード変更有無（TRUE：有り、FALSE：無し）
	 * @return 生存可否 (有効な場合：TRUE、経過している場合：FALSE)
	 */
	protected boolean isMaximumAuthTranTimeAlive(int receiptNum,
			RO_basic roBasic, LogItem logItem, NanakoDB db,
			boolean changePwdFlg) {

		// The limit in minutes comes from ctarnTblSesionTimeout, so it depends on init having run.
		boolean tranAliveFlg = false;

		try {
			// AuthTranをgetしてきて、MaximumAuthTranTimeを過ぎてないかを
			// チェック
			if (db.isMaximumAuthTranTimeAlive(receiptNum,
					ctarnTblSesionTimeout)) {
				// 経過していない場合
				tranAliveFlg = true;
			} else {
				// MaximumAuthTranTimeを過ぎている場合
				log.error("MaximumAuthTranTime over : " + logItem.getLoginID());
				// Status 13 with EM_AUTH_TIMEOUT; the log status is AE0403 for a login and AE0503
				// for a password change.
				roBasic.status = 13;
				roBasic.emsg = "EM_AUTH_TIMEOUT";

				if (changePwdFlg == false) {
					logItem.setStatus("AE0403");
					logItem.setOther(roBasic.emsg);
				} else {
					logItem.setStatus("AE0503");
					logItem.setOther(roBasic.emsg);
				}

				tranAliveFlg = false;
			}
		} catch (Exception e) {
			log.fatal("Exception DB Access Error = " + e.getMessage());
			// Any DB failure is swallowed here: status 91 and a false return, and the log item's
			// status is left unchanged.
			roBasic.status = 91;
			roBasic.emsg = "EM_DB_ACCESS";
			tranAliveFlg = false;
		}

		return tranAliveFlg;
	}

}
