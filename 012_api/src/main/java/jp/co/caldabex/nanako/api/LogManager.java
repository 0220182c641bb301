/*
 * Records access and operation events as rows of the access_log and operation_log tables. Where
 * each row goes depends on a write switch that is read once when the class loads. The public
 * writers build one escaped insert statement and pass it to writeLog or writeLogSrv. Those send it
 * to the "locallog" connection, to the numbered "logdb" connections (trying the first, then the
 * second), or, in the Srv variants, pass the raw fields to NWAPI. writeAccessLogWithAlert first
 * looks up the user's alert flag and mail address and may send an alert mail before logging.
 */
package jp.co.caldabex.nanako.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.nanako.admin.bean.SendMessage;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.common.RO_log;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class LogManager {

	public static final String revision	= "$Revision: 1.33 $";

	private static Logger logger	= Logger.getLogger(LogManager.class.getName());

	/**
	 * Both fields are shared by every doSendMail call, which replaces them each time, so they hold
	 * the last message template read.
	 */
	static SendMessage message	= null;
	static Hashtable htMessage	= null;

	// "other"カラムの例外用拡張子リスト
	static String[] strExceptionExt = null;

	static {
		// Runs once at class load, so strExceptionExt and writeServer are set before any writer
		// can be called.
		init();
	}
	/**
	 * A failure reading the exception extension list is only logged and leaves strExceptionExt
	 * null, so exceptionExt then returns false for every input.
	 */
	private static void init() {
		logger.debug("init():start!");

		try {
			strExceptionExt = Utilities.getUserProperty("exceptionExt", ',');
		} catch (Exception ex) {
			logger.error("init():userProperty -> exceptionExt load error");
		}

		try {
			// writeServer is declared below but has no initializer, so the value set here is kept.
			// Any exception, including a missing or non-numeric property, falls back to 2, the
			// logdb path.
			writeServer = Integer.parseInt(Utilities.getApplProperty("writeServer"));
		} catch (Exception e) {
			writeServer = 2;
		}

		logger.debug("init():end!");
	}

	// 書き込み先の切り替え (1:locallog, 2:logdb, 3:両方)
	private static int writeServer;

	/**
	 * Only the static methods are used, so no instance is ever made.
	 */
	private LogManager() {
	}

	/**
	 * Stamps the current time and uses the configured writeServer switch.
	 */
	public static void writeAccessLog(String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		writeAccessLog(writeServer, ts, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Same as writeAccessLog, but routes through writeLogSrv, so with switch 2 or 3 the row also
	 * goes to NWAPI instead of logdb.
	 */
	public static void writeAccessLogSrv(String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		writeAccessLogSrv(writeServer, ts, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Keeps the caller's timestamp and uses the configured switch.
	 */
	public static void writeAccessLog(Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {
		writeAccessLog(writeServer, strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	public static void writeAccessLogSrv(Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {
		writeAccessLogSrv(writeServer, strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Every value is quoted, including groupId and the timestamp, which appears as
	 * Timestamp.toString() text. The other string values pass through Utilities.SQLEscape first.
	 */
	public static void writeAccessLog(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("insert into access_log (");
		sbQuery.append("TIME_STAMP, INFO_ORIGIN, LOGIN_ID, GROUP_ID, IP_ADDRESS, ACTION, STATUS, OTHER");
		sbQuery.append(") values ('");
		sbQuery.append(strTime_stamp);
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strInfo_origin));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strLogin_ID));
		sbQuery.append("','");
		sbQuery.append(groupId);
		sbQuery.append("','");
		// A null IP reaches StringBuffer.append as a null String, which appends the four letters
		// null, so the column gets the text 'null' rather than SQL NULL.
		sbQuery.append(strIP_address == null ? null : Utilities.SQLEscape(strIP_address));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strAction));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strStatus));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strOther));
		sbQuery.append("')");

		writeLog(iSwitch, new String(sbQuery));
	}

	/**
	 * Builds the same insert as writeAccessLog, but the statement is used only for locallog. The
	 * separate fields are passed on as well, because writeLogSrv sends them unchanged to NWAPI.
	 */
	public static void writeAccessLogSrv(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("insert into access_log (");
		sbQuery.append("TIME_STAMP, INFO_ORIGIN, LOGIN_ID, GROUP_ID, IP_ADDRESS, ACTION, STATUS, OTHER");
		sbQuery.append(") values ('");
		sbQuery.append(strTime_stamp);
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strInfo_origin));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strLogin_ID));
		sbQuery.append("','");
		sbQuery.append(groupId);
		sbQuery.append("','");
		sbQuery.append(strIP_address == null ? null : Utilities.SQLEscape(strIP_address));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strAction));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strStatus));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strOther));
		sbQuery.append("')");

		writeLogSrv(iSwitch, new String(sbQuery), strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Returns true when the part of strOther before its first "?" ends with any listed extension.
	 * For example, with the list {".gif"} and "img/a.gif?x=1", iPos is 9, exlen is 4, and ".gif"
	 * starts at 5, so it matches. The match is case-sensitive, and an empty entry matches any
	 * string.
	 */
	public static boolean exceptionExt(String strOther) {
		if (strExceptionExt == null || strOther == null) return false;

		// 拡張子は strOther の最後だが、"?"がついている場合がある
		int iPos = strOther.indexOf("?");
		// Without a "?", the whole string is checked.
		if (iPos == -1) iPos = strOther.length();

		for (int i = 0; i < strExceptionExt.length; i++) {
			int exlen = strExceptionExt[i].length();
			// 長さ <= iPos のときだけ match
			if (iPos >= exlen) {
				// The length check above keeps iPos - exlen from going negative.
				if (strOther.startsWith(strExceptionExt[i], iPos - exlen)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same shape as the access log insert, but it targets operation_log and takes the group as a
	 * string. A null group is stored as "0".
	 */
	public static void writeOperationLog(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, String strGroupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("insert into operation_log (");
		sbQuery.append("TIME_STAMP,INFO_ORIGIN,LOGIN_ID,GROUP_ID,IP_ADDRESS,ACTION,STATUS,OTHER");
		sbQuery.append(") values ('");
		sbQuery.append(strTime_stamp);
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strInfo_origin));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strLogin_ID));
		sbQuery.append("','");
		sbQuery.append(strGroupId == null ? "0" : Utilities.SQLEscape(strGroupId));
		sbQuery.append("','");
		sbQuery.append(strIP_address == null ? null : Utilities.SQLEscape(strIP_address));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strAction));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strStatus));
		sbQuery.append("','");
		sbQuery.append(Utilities.SQLEscape(strOther));
		sbQuery.append("')");

		writeLog(iSwitch, new String(sbQuery));
	}

	/**
	 * Converts the int group to its decimal string and delegates.
	 */
	public static void writeOperationLog(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int iGroupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {
		writeOperationLog(iSwitch, strTime_stamp, strInfo_origin, strLogin_ID, String.valueOf(iGroupId), strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Switch 1 writes locallog, 2 writes logdb, and 3 writes both, locallog first. In case 3 a
	 * locallog failure throws before logdb is tried. Any other value writes nothing and throws
	 * nothing.
	 */
	private static void writeLog(int iSwitch, String strQuery) throws Exception, CommonException, SQLException {
		switch (iSwitch) {
		case 1:
			doWrite("locallog", strQuery);
			break;
		case 2:	 //通常
			doWriteLog("logdb", strQuery);
			break;
		case 3:
			doWrite("locallog", strQuery);
			doWriteLog("logdb", strQuery);
			break;
		}
	}

	/**
	 * Same switch as writeLog, except that cases 2 and 3 call NWAPI with the raw fields instead of
	 * inserting into logdb.
	 */
	private static void writeLogSrv(int iSwitch, String strQuery, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws SQLException, CommonException, Exception {
		switch (iSwitch) {
		case 1:
			doWrite("locallog", strQuery);
			break;
		case 2:
			doWriteLogSrv(strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
			break;
		case 3:
			doWrite("locallog", strQuery);
			doWriteLogSrv(strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
			break;
		}
	}

	/**
	 * Takes one connection, inserts, and commits. On failure it logs, rolls back and rethrows. The
	 * connection is returned to the manager in finally on every path where it was obtained.
	 */
	private static void doWrite(String strDBname, String strQuery) throws SQLException, CommonException, Exception {
		ConnectionManager connManager	= ConnectionManager.getInstance();
		Connection conn					= null;

		try {
			conn = connManager.getConnection(strDBname);
			insertDB(conn, strQuery);
			conn.commit();
		} catch (CommonException comex) {
			logger.error("getConnection ERROR!!:---" + comex.getErrorCode());
			throw comex;
		} catch (SQLException sqlex) {
			logger.error("insertDB ERROR!!:---" + sqlex.getMessage());
			conn.rollback();
			throw sqlex;
		} catch (Exception ex) {
			logger.error("doWrite ERROR!!:---" + ex.getMessage());
			if (conn != null) conn.rollback();
			throw ex;
		} finally {
			if (conn != null) {
				connManager.freeConnection(strDBname, conn);
			}
		}
	}

	// strDBname + "1" に書き込み、失敗したら strDBname + "2" に書き込む
	private static void doWriteLog(String strDBname, String strQuery) throws SQLException, CommonException, Exception {
		// Example: if "logdb1" cannot give a connection, the CommonException is logged and the
		// loop moves on to "logdb2". A failure there is rethrown to the caller.
		ConnectionManager connManager	= ConnectionManager.getInstance();
		Connection conn					= null;

		// Runs at most two passes. Each exception branch continues on the first pass and rethrows
		// on the second.
		for (int i = 1; i <= 2; i ++) {
			try {
				conn = connManager.getConnection(strDBname + i);
				insertDB(conn, strQuery);
				conn.commit();

			} catch (CommonException comex) {
				logger.error("getConnection ERROR!!:---" + comex.getErrorCode());
				if (i == 1) continue;
				throw comex;
			} catch (SQLException sqlex) {
				logger.error("insertDB ERROR!!:---" + sqlex.getMessage());
				conn.rollback();
				if (i == 1) continue;
				throw sqlex;
			} catch (Exception ex) {
				logger.error("doWrite ERROR!!:---" + ex.getMessage());
				if (conn != null) conn.rollback();
				if (i == 1) continue;
				throw ex;
			} finally {
				if (conn != null) {
					// Frees the connection under the same numbered name it was taken from. conn is
					// then cleared, so a failed getConnection on the second pass leaves conn null.
					connManager.freeConnection(strDBname + i, conn);
					conn = null;
				}
			}

			// Reached only after a successful commit, so a good first pass never writes to the
			// second database.
			break;
		}
	}

	/**
	 * Makes a new NWAPI on each call. Any status other than 0 becomes an Exception carrying the
	 * returned emsg.
	 */
	private static void doWriteLogSrv(Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception {
		NWAPI nwApi = new NWAPI();

		RO_log roLog = nwApi.writeLog(strTime_stamp, strInfo_origin, strLogin_ID, groupId,  strIP_address, strAction, strStatus, strOther);
		// 0 以外はエラー
		if (roLog.status != 0) {
			logger.debug("NWAPI#writeLog(): others status of " + roLog.emsg);
			throw new Exception(roLog.emsg);
		}

		logger.debug("NWAPI#writeLog(): RET_GOOD");
	}

	/**
	 * Synchronizes on the connection so that threads sharing the same Connection object run their
	 * statements one at a time. The caller commits or rolls back.
	 */
	private static void insertDB(Connection conn, String strQuery) throws SQLException {

		synchronized(conn) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(strQuery);
			stmt.close();
		}
	}

	/**
	 * A null or empty login ID skips the lookup and the mail, and only the access log row is
	 * written.
	 */
	public static void writeAccessLogWithAlert(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther) throws Exception, CommonException, SQLException {

		if (strLogin_ID == null || strLogin_ID.equals("")) {
			;
		} else {
			String loginID = "";
			// The login ID is converted with the realm separator only in ASP mode and only for
			// groups above 100. Group 100 uses the ID as given.
			if ("ON".equals(ServerLicense.isSerialCodeASPMode()) && groupId > 100) {
				// realmの取得
				String strRealmSepa = Utils.getRelmeSeparator();
				loginID = Utils.convLoginID(strLogin_ID, strRealmSepa);
			} else {
				loginID = strLogin_ID;
			}

			// Joins usermaster, lock_info and alias on user and group, and skips rows whose
			// DELETE_FLAG is '1' in any of the three tables.
			String strQuery = "select um.user_id,li.USER_ID,al.USER_ID, um.GROUP_ID,li.GROUP_ID,al.GROUP_ID, li.ALERT,um.MAIL from usermaster um,lock_info li,alias al where (al.LOGIN_ID='" + Utilities.SQLEscape(loginID) + "') and um.group_id='" + groupId + "' and (um.USER_ID=li.USER_ID) and (um.USER_ID=al.USER_ID) and (um.GROUP_ID=li.GROUP_ID) and (um.GROUP_ID=al.GROUP_ID) and (um.DELETE_FLAG!='1' and li.DELETE_FLAG!='1' and al.DELETE_FLAG!='1')";

			String strAlert	= null;
			String strMail	= null;

			try {
				// Only the first row is read. An SQLException becomes RDB022, anything else
				// becomes SYS020, and either way no log row is written.
				User user = new User(strQuery);
				user.first();
				strAlert = user.getString("ALERT");
				strMail  = user.getString("MAIL");
				user.close();
			} catch (SQLException ex) {
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				throw new CommonException("SYS020", ex);
			}

			// Only the exact value "1" sends the alert mail.
			if (strAlert != null && strAlert.equals("1")) {
				String strMail_from;
				try {
					SetupInfo setup = new SetupInfo();
					setup.first();
					strMail_from = setup.getString("MAIL_FROM");
				} catch (SQLException ex) {
					throw new CommonException("RDB022", ex);
				} catch (Exception ex) {
					throw new CommonException("SYS020", ex);
				}
				doSendMail(strLogin_ID, strMail, strMail_from);
			}
		}
		// Logged with strLogin_ID as passed in, not the converted ID, and only after the lookup
		// and any mail have succeeded.
		writeAccessLog(iSwitch, strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Uses message template 3. Each flag key must be present, because a missing key gives null and
	 * the equals call then throws. Any non-empty flag value counts as on.
	 */
	private static void doSendMail(String strLogin_ID, String strMail_to, String strMail_from) throws CommonException, Exception {
		//メール送信
		SendMail sendmail = SendMail.getInstance();

		//メッセージ詳細取得
		message = new SendMessage();
		htMessage = message.getMessage(3);

		// An empty SEND_FLAG sends no mail at all.
		if (!((String)htMessage.get("SEND_FLAG")).equals("")) {

			String strSubject = (String)htMessage.get("SUBJECT");
			StringBuffer sbMsg = new StringBuffer();
			sbMsg.append((String)htMessage.get("CONTENT"));
			sbMsg.append("\n");

			// The login ID line is appended to the body only when LOGIN_ID_FLAG is set.
			if (!((String)htMessage.get("LOGIN_ID_FLAG")).equals("")) {
				sbMsg.append("LoginID : ");
				sbMsg.append(strLogin_ID);
				sbMsg.append("\n");
			}

			//ToUser
			logger.debug("-------To User------" + (String)htMessage.get("TO_USER"));
			logger.debug("-------strMail_to------" + strMail_to);
			logger.debug("-------strMail_from------" + strMail_from);
			// The user's own address receives the mail only when TO_USER is set.
			if (!((String)htMessage.get("TO_USER")).equals("")) {
				sendmail.doSendmail(strMail_to, strMail_from, strSubject, sbMsg.toString());
			}

			// The APPEND_MAIL address receives the same subject and body whenever SEND_FLAG is
			// set, whatever TO_USER holds.
			logger.debug("-------Append------" + (String)htMessage.get("APPEND_MAIL"));
			//AppendTo
			sendmail.doSendmail((String)htMessage.get("APPEND_MAIL"), strMail_from, strSubject, sbMsg.toString());
		}
	}
}
