/*
 * Gives the authentication server its database access. The work centres on the alias, lock_info,
 * history, service and win_account tables and on CTranTbl, where each in-progress request is one
 * row keyed by a receipt number. A static initializer reads setup_info once, when the class loads,
 * into public static fields. Each instance borrows one pooled connection named nanakodb in its
 * constructor, runs every instance method on it, and hands it back in close(). Many lock_info
 * readers first turn a login ID into a USER_ID through getUserID. Failures are mostly reported
 * through sentinel returns such as -1, -2, -3, null or "" rather than exceptions.
 */
package jp.co.caldabex.nanako.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Category;

/**
 *  DBアクセス
 */
public class NanakoDB
{
	private static Category log = Category.getInstance(NanakoDB.class);
	/**
	 * The debug and info levels are sampled once, at class load, so later changes to the logger
	 * level do not change the methods guarded by these two flags.
	 */
	private static boolean LOGGER_DEBUG = log.isDebugEnabled();
	private static boolean LOGGER_INFO = log.isInfoEnabled();

	// 転送種別ID
	public static final int TTID_CONFIRM = 1;   // 利用者認証
	public static final int TTID_REGPATN = 2;   // 名前と認証方式の登録
	public static final int TTID_TOKENHASH = 3; // Tokenのハッシュ値登録
	public static final int TTID_WINAUTH = 4;   // Windows認証用のパスワード登録
	public static final String getMiniPswdLen = "getMiniPswdLen";
	public static final String getMiniPswdSMLen = "getMiniPswdSMLen";

	// リターンコード
	// 処理結果
	public static final int GOOD = 0;
	/**
	 * Return codes come in blocks of ten per table: RD/WT stand for read/write, and None/Many mean
	 * zero rows or more than one. Within this class, saveNewPattern is the only method that
	 * returns one of these named codes, namely GOOD, ERR_OLD_PSWD, ERR_WT_TransactNone or
	 * ERR_WT_TransactMany; unsaveNewConfType returns GOOD - 3.
	 */
	public static final int ERR_PARAM = 1;
	public static final int ERR_OLD_PSWD = 1001;
	// 利用者関連
	public static final int ERR_RD_UserNone = 10;
	public static final int ERR_RD_UserMany = 11;
	public static final int ERR_WT_UserNone = 12;
	public static final int ERR_WT_UserMany = 13;
	// エイリアス関連
	public static final int ERR_RD_AliasNone = 20;
	public static final int ERR_RD_AliasMany = 21;
	public static final int ERR_WT_AliasNone = 22;
	public static final int ERR_WT_AliasMany = 23;
	// パスワード認証方式連携ファイル関連
	public static final int ERR_RD_AuthentiNone = 30;
	public static final int ERR_RD_AuthentiMany = 31;
	public static final int ERR_WT_AuthentiNone = 32;
	public static final int ERR_WT_AuthentiMany = 33;
	// パスワード関連
	public static final int ERR_RD_PasswordNone = 40;
	public static final int ERR_RD_PasswordMany = 41;
	public static final int ERR_WT_PasswordNone = 42;
	public static final int ERR_WT_PasswordMany = 43;
	// ロック関連
	public static final int ERR_RD_LockInfoNone = 50;
	public static final int ERR_RD_LockInfoMany = 51;
	public static final int ERR_WT_LockInfoNone = 52;
	public static final int ERR_WT_LockInfoMany = 53;
	// トランザクション関連
	public static final int ERR_RD_TransactNone = 60;
	public static final int ERR_RD_TransactMany = 61;
	public static final int ERR_WT_TransactNone = 62;
	public static final int ERR_WT_TransactMany = 63;
	// サービス管理関連
	public static final int ERR_RD_ServContNone = 70;
	public static final int ERR_RD_ServInfoMany = 71;
	public static final int ERR_WT_ServContNone = 72;
	public static final int ERR_WT_ServContMany = 73;
	// 履歴関連
	public static final int ERR_RD_HistoryNone = 80;
	public static final int ERR_RD_HistoryMany = 81;
	public static final int ERR_WT_HistoryNone = 82;
	public static final int ERR_WT_HistoryMany = 83;
	// セットアップ情報関連
	public static final int ERR_RD_SetInfoNone = 90;
	public static final int ERR_RD_SetInfoMany = 91;

	/* SETUP_INFO テーブルから取得する値 {{ */
	public static String SetupInfo_lastlogindspflag = "";
	public static String SetupInfo_datelockalarmdspflg = "";
	public static int SetupInfo_datelockalarmstart = 0;
	public static String strTokenAlarmDisp = "";
	public static String strReslmSeparator = "";
	/* }} */

	private ConnectionManager connMgr;
	/**
	 * Borrowed from the pool in the constructor and returned by close(). Every instance method
	 * queries through this one connection, so the connection's lifetime bounds the object's
	 * usefulness.
	 */
	private Connection connection;

	/**
	 * Runs init() once when the class is first loaded, before any constructor. The setup_info
	 * values are therefore already in place for the first instance.
	 */
	static
	{
		NanakoDB.init();
	}

	/**
	 * Uses its own short-lived pooled connection, not an instance one. Any exception, including a
	 * NullPointerException from trim() on a NULL column, is logged as fatal and swallowed, so
	 * loading the class never fails because of the database. In that case the static fields can be
	 * left partly assigned.
	 */
	static void init()
	{
		log.info("Entert init()");
		boolean exceptionflag = false;
		boolean error = false;

		int count = 0;
		String QueryString =
			"select LAST_LOGIN, TOKEN_ALARM_DISP, DATE_LOCK_ALARM_DISP, DATE_LOCK_ALARM_START, REALM_SEPARATOR from setup_info ;";

		ConnectionManager connMgr = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultset = null;

		try
		{
			log.debug("SQL->" + QueryString);
			connMgr = ConnectionManager.getInstance(); // 接続管理初期化
			connection = connMgr.getConnection("nanakodb");
			statement = connection.createStatement();
			count = 0;
			resultset = statement.executeQuery(QueryString);

			// Each row overwrites the static fields, so only the values of the last row survive.
			while (resultset.next())
			{
				SetupInfo_lastlogindspflag = resultset.getString("LAST_LOGIN").trim();
				SetupInfo_datelockalarmdspflg = resultset.getString("DATE_LOCK_ALARM_DISP").trim();
				SetupInfo_datelockalarmstart = resultset.getInt("DATE_LOCK_ALARM_START");
				strTokenAlarmDisp = resultset.getString("TOKEN_ALARM_DISP").trim();
				// Unlike the other three string columns, REALM_SEPARATOR is stored untrimmed, so
				// any surrounding spaces are kept as part of the separator.
				strReslmSeparator = resultset.getString("REALM_SEPARATOR");
				count++;
			}
			resultset.close();
			statement.close();
			if (count != 1)
			{
				error = true;
			}
		}
		catch (Exception e)
		{
			log.fatal("Exception DB Class Initializer = " + e.getMessage());
			exceptionflag = true;
			log.debug("★ERROR!");
		}

		// The connection is handed back outside the try block. A connection that was obtained is
		// therefore returned to the pool even when the query or the row reading threw.
		if (connection != null)
		{
			try
			{
				connMgr.freeConnection("nanakodb", connection);
			}
			catch (Exception e)
			{
				log.fatal("Exception DB Class Initializer = " + e.getMessage());
				exceptionflag = true;
			}
		}

	}

	/**
	 * Obtains the connection that every instance method uses. Callers must pair each construction
	 * with close(), or the pooled connection is never returned.
	 */
	public NanakoDB() throws CommonException
	{
		connMgr = ConnectionManager.getInstance(); // 接続管理初期化
		connection = connMgr.getConnection("nanakodb");
	}

	/**
	 * Returns the borrowed connection to the pool under the same name, nanakodb. The instance
	 * keeps its reference, so it should not be used after this call.
	 */
	public void close()
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException, CommonException
	{
		connMgr.freeConnection("nanakodb", connection);
	}

	// ライセンス取得処理
	public String getLicense()
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		// Returns LICENSE_CODE only when exactly one license row is not marked deleted. Zero or
		// several such rows give null, and the query is logged as an error. A single row whose
		// code is NULL also yields null.
		Statement st = null;
		ResultSet re = null;
		String ret_str = null;
		int rc = 0;
		// DELETE_FLAG = '1' marks a row deleted. The explicit "is null" test is needed because "!=
		// '1'" is unknown for NULL in SQL and would otherwise drop rows that never had a flag set.
		// The same pair of conditions recurs throughout this class.
		String qu = "select LICENSE_CODE from license where ( DELETE_FLAG is null or DELETE_FLAG != '1' );";
		String MID = "NanakoDB.getLicense(): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		st = connection.createStatement();
		re = st.executeQuery(qu);
		while (re.next())
		{
			ret_str = re.getString(1);
			rc++;
		}
		re.close();
		st.close();
		if (rc != 1)
		{
			log.error(MID + " " + qu);
			ret_str = null;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return ret_str;
	}

	/**
	 * Returns true when isbtransaction holds at least one row for the login ID, whatever its
	 * content or delete flag. Only the row count decides the result.
	 */
	public boolean chkDupLogin(String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/chkDupLogin(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		Statement statement = null;
		ResultSet resultset = null;
		boolean retval = true;
		String hope = "";
		int count = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("select LOGIN_ID from isbtransaction");
		sb.append(" where LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("' ;");
		String QueryString = sb.toString();
		statement = connection.createStatement();
		resultset = statement.executeQuery(QueryString);
		while (resultset.next())
		{
			hope = resultset.getString(1);
			count++;
		}
		resultset.close();
		statement.close();
		retval = (count != 0);
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return retval;
	}

	/**
	 * Delegates to DBgetUserID on the shared connection. Any exception is logged as fatal and
	 * turned into null, so callers that test for null or "" treat a lookup failure the same way as
	 * an unknown login.
	 */
	public String getUserID(String LoginID, String strWhere)
	{
		String rstr = null;
		try
		{
			rstr = DBgetUserID.getUserID(connection, LoginID, strWhere);
		}
		catch (Exception e)
		{
			log.fatal("Exception DBLoginID = " + e.getMessage());
		}
		return rstr;
	}

	/**
	 * Passes DBaddAlias's result through unchanged. Any exception becomes -2, which separates a
	 * thrown failure from whatever codes DBaddAlias itself returns.
	 */
	public int addAlias(int receipt, String LoginID, String NewLoginID, int ConfType, String Pattern)
	{
		int rc = -1;
		try
		{
			rc = DBaddAlias.addAlias(connection, receipt, LoginID, NewLoginID, ConfType, Pattern);
		}
		catch (Exception e)
		{
			log.fatal("Exception DBaddAlias = " + e.getMessage());
			rc = -2;
		}
		return rc;
	}

	/**
	 * Follows the same pattern as addAlias: DBupdtPattern's code is returned as is, and any
	 * exception maps to -2.
	 */
	public int updtPattern(String LoginID, int GroupID, String strWhere, int ConfType, String Pattern)
	{
		int rc = -1;
		try
		{
			rc = DBupdtPattern.updtPattern(connection, LoginID, GroupID, strWhere, ConfType, Pattern);
		}
		catch (Exception e)
		{
			log.fatal("Exception DBupdtPattern = " + e.getMessage());
			rc = -2;
		}
		return rc;
	}

	/**
	 * Returns a two-element array. Slot 0 holds METHOD as decimal text and slot 1 the decrypted
	 * IMAGE. If the query does not find exactly one row, or IMAGE is NULL, the result is {"-1",
	 * null} and the query is logged as an error.
	 */
	public String[] getConfTypeAndPattern(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		int ans_method = -1;
		String pat = null;
		int ret_c = 0;
		String MID = "NanakoDB.getConfType(String LOGIN_ID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		StringBuffer sb = new StringBuffer();
		sb.append("select METHOD, IMAGE from alias where LOGIN_ID =");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LOGIN_ID));
		sb.append("'");
		// strWhere is spliced in verbatim between the LOGIN_ID test and the delete-flag test. It
		// must therefore be empty or a complete continuation starting with a connector, e.g. " and
		// COL = 1", which produces "LOGIN_ID ='u1' and COL = 1 and ( DELETE_FLAG ...". Every
		// method that takes strWhere builds its SQL this way.
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
		String qu = sb.toString();
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(qu);
		while (re.next())
		{
			ans_method = re.getInt(1);
			pat = re.getString(2);
			ret_c++;
		}
		re.close();
		st.close();
		// The stored value is trimmed before ComServ.deCrypt, so surrounding whitespace in the
		// column never reaches the decryption.
		if ((ret_c == 1 && pat != null))
		{
			pat = pat.trim();
			pat = ComServ.deCrypt(pat);
		}
		else
		{
			pat = null;
			ans_method = -1;
			log.error(MID + ":" + qu);
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		String[] ret = new String[2];
		ret[0] = String.valueOf(ans_method);
		ret[1] = pat;
		return ret;
	}

	/**
	 * Same lookup as getConfTypeAndPattern, but it returns only the decrypted IMAGE. When there is
	 * no single row, the query is logged only at debug level and null is returned; saveNewPattern
	 * takes null as "no current pattern".
	 */
	public String getPattern(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		int ret_c = 0;
		String pat = null;
		String MID = "NanakoDB.getPattern(String loginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("loginID= " + LOGIN_ID);
		StringBuffer sb = new StringBuffer();
		sb.append("select IMAGE from alias where LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LOGIN_ID));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
		String qu = sb.toString();
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(qu);
		while (re.next())
		{
			pat = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();
		if ((ret_c == 1 && pat != null))
		{
			pat = pat.trim();
			pat = ComServ.deCrypt(pat);
		}
		else
		{
			pat = null;
			if (LOGGER_DEBUG)
				log.debug(MID + " " + qu);
		}
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return pat;
	}

	/**
	 * Returns VALID_TERM as milliseconds since the epoch, or -1 when the login does not match
	 * exactly one row. When a row exists, its VALID_TERM is expected to be non-null, because
	 * getTime() is called on it.
	 */
	public long getPswdTerm(String LoginID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		int ret_c = 0;
		long VALID_TERM = -1;
		String MID = "NanakoDB.getPswdTerm(String loginID ):";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("loginID= " + LoginID);
		StringBuffer sb = new StringBuffer();
		sb.append("select VALID_TERM from alias where LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
		String qu = sb.toString();
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(qu);
		Timestamp StampDate = null;
		while (re.next())
		{
			StampDate = re.getTimestamp(1);
			ret_c++;
		}
		re.close();
		st.close();
		if (ret_c == 1)
		{
			VALID_TERM = StampDate.getTime();
		}
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return VALID_TERM;
	}

	/**
	 * Works in two steps: getUserID resolves the login to a USER_ID, then CONFIRMATION_TIMES is
	 * read from lock_info. The same strWhere goes to both steps, so it must be valid for the user
	 * lookup and for lock_info.
	 */
	public int getConfirmationTimes(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB.getConfirmationTimes(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);
		Statement st = null;
		ResultSet re = null;
		PreparedStatement ps = null;
		String qu = null;
		boolean dbok = false;
		String USER_ID = null;

		int count = 0;
		int retval = 0;
		// A null or empty USER_ID skips the lock_info query entirely. qu then stays null, and the
		// error log prints "null" in place of SQL.
		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));
		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select CONFIRMATION_TIMES  from lock_info where USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			qu = sb.toString();
			st = connection.createStatement();
			count = 0;
			re = st.executeQuery(qu);
			while (re.next())
			{
				retval = re.getInt(1);
				count++;
			}
			re.close();
			st.close();
			dbok = (count == 1);
		}
		// -1 is the failure sentinel, covering both a missing user and a lock_info row count other
		// than one. A stored value of -1 cannot be told apart from a failure.
		retval = ((dbok) ? retval : -1);
		if (!dbok)
			log.error(MID + "= " + qu);
		if (LOGGER_INFO)
			log.info(" Exit " + MID);
		return retval;

	}

	/**
	 * Takes the USER_ID directly, with no getUserID lookup, and binds the count, the current time
	 * and the USER_ID as parameters. Here strWhere is appended after the delete-flag group, yet it
	 * still needs a leading connector. The result is true only when exactly one row changed.
	 */
	public boolean setConfirmationTimes(String UserId, String LOGIN_ID, String strWhere, int time)
		throws SQLException
	{
		PreparedStatement ps = null;
		boolean retval = true;
		int updtcount = 0;
		String qu = null;
		String up = null;
		String MID = "NanakoDB.setConfirmationTimes(String LoginID, int Conftime): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("LoginID  =" + LOGIN_ID);
			log.debug("Conftime= " + time);
		}
		long sys_t = System.currentTimeMillis();
		Timestamp time_data = new Timestamp(sys_t);
		StringBuffer sb = new StringBuffer();
		sb.append("update lock_info set CONFIRMATION_TIMES = ? , UPDATE_DATE= ? ");
		sb.append(" where USER_ID =? and ( DELETE_FLAG != '1' or DELETE_FLAG is null ) ");
		// The fragment lands after the closing parenthesis of the delete-flag test, e.g. "... is
		// null )  and COL = 1;".
		sb.append(strWhere);
		sb.append(";");
		up = sb.toString();
		ps = connection.prepareStatement(up);
		ps.setInt(1, time);
		ps.setTimestamp(2, time_data);
		ps.setString(3, UserId);
		updtcount = ps.executeUpdate();
		ps.close();
		retval = (updtcount == 1);
		if (!retval)
			log.error(MID + "= " + qu);
		if (LOGGER_INFO)
			log.info(" Exit " + MID);
		return retval;

	}

	/**
	 * Uses the same two-step lookup as getConfirmationTimes but reads ATTACK_NUM. It returns -1
	 * when the user is unknown or when lock_info has zero or several matching rows.
	 */
	public int getAttackLimit(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		boolean dbok = false;
		int retval = 0;
		int count = 0;
		String USER_ID = null;
		String qu = null;
		String MID = "NanakoDB.getAttacLimit(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);

		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select ATTACK_NUM from lock_info where USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			qu = sb.toString();
			Statement st = connection.createStatement();
			ResultSet re = st.executeQuery(qu);
			while (re.next())
			{
				retval = re.getInt(1);
				count++;
			}
			re.close();
			st.close();
			dbok = (count == 1);
		}
		retval = ((dbok) ? retval : -1);
		if (!dbok)
			log.error(MID + "= " + qu);
		if (LOGGER_INFO)
			log.info(" Exit " + MID);
		return retval;
	}

	/**
	 * Uses the same two-step lookup again and returns ACCESS_NUM, or -1 on a missing user or a row
	 * count other than one.
	 */
	public int getConfirmationLimit(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		Statement st = null;
		ResultSet re = null;
		boolean dbok = false;
		int retval = 0;
		int count = 0;
		String USER_ID = null;
		String qu = null;
		String MID = "NanakoDB.getConfirmationLimit(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);
		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select ACCESS_NUM from lock_info where USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			qu = sb.toString();

			st = connection.createStatement();
			re = st.executeQuery(qu);
			while (re.next())
			{
				retval = re.getInt(1);
				count++;
			}
			re.close();
			st.close();
			dbok = (count == 1);
		}
		retval = ((dbok) ? retval : -1);
		if (!dbok)
			log.error(MID + "= " + qu);
		if (LOGGER_INFO)
			log.info(" Exit " + MID);
		return retval;

	}

	/**
	 * Resolves the USER_ID, then sets ATTACK_LOCK to '1' and stamps UPDATE_DATE with the current
	 * time. It returns true only when exactly one lock_info row was updated. An unknown user
	 * returns false without touching the table.
	 */
	public boolean setAttackLock(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		Statement st = null;
		ResultSet re = null;
		PreparedStatement ps = null;
		boolean dbok = false;
		int count = 0;
		boolean retval = false;
		String USER_ID = null;
		String qu = null;
		String up = null;
		String MID = "NanakoDB.setAttackLock(String LOGIN_ID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID   = " + LOGIN_ID);

		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			long sys_t = System.currentTimeMillis();
			Timestamp time_data = new Timestamp(sys_t);
			StringBuffer sb = new StringBuffer();
			// Only the timestamp and the USER_ID are bound. strWhere is concatenated, so the
			// statement text changes with each caller's fragment.
			sb.append("update lock_info set ATTACK_LOCK = '1' , UPDATE_DATE= ? ");
			sb.append(" where USER_ID =? ");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			up = sb.toString();
			ps = connection.prepareStatement(up);
			ps.setTimestamp(1, time_data);
			ps.setString(2, USER_ID);
			count = ps.executeUpdate();
			ps.close();
			dbok = (count == 1);
		}
		retval = dbok;
		if (!dbok)
			log.error(MID + "= " + ps);
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return retval;
	}

	/**
	 * Returns the previous LAST_LOGIN_DATE as Timestamp.toString() text. When updateFlg is set, it
	 * then overwrites that column and UPDATE_DATE with the current time. Any row count other than
	 * one, in the read or in the write, yields "".
	 */
	public String getnsetLastDT(String LoginID, String strWhere, boolean updateFlg)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/getnsetLastDT(): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LoginID);
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultset = null;
		String retval = "";
		boolean dbok = true;
		int count = 0;
		String QueryString = "";

		// dbok starts as true, so the select always runs. The flag only carries the read's outcome
		// into the optional update below.
		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select  LAST_LOGIN_DATE  from  alias  where  LOGIN_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(LoginID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			QueryString = sb.toString();
			statement = connection.createStatement();
			resultset = statement.executeQuery(QueryString);
			count = 0;
			while (resultset.next())
			{
				Timestamp TimeStampPrev = resultset.getTimestamp(1);
				retval = TimeStampPrev.toString();
				count++;
			}
			resultset.close();
			statement.close();
			dbok = (count == 1);
		}

		// The read happens before the write, so the caller receives the earlier login time, not
		// the time just stored. The update also runs only when the read found exactly one row.
		if (dbok && updateFlg)
		{
			long sys_t = System.currentTimeMillis();
			Timestamp TimeStampNow = new Timestamp(sys_t);

			StringBuffer sb = new StringBuffer();
			sb.append("update alias set LAST_LOGIN_DATE = ? , UPDATE_DATE = ? ");
			sb.append(" where LOGIN_ID = ? ");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			QueryString = sb.toString();
			preparedStatement = connection.prepareStatement(QueryString);
			preparedStatement.setTimestamp(1, TimeStampNow);
			preparedStatement.setTimestamp(2, TimeStampNow);
			preparedStatement.setString(3, LoginID);
			count = preparedStatement.executeUpdate();
			preparedStatement.close();
			dbok = (count == 1);
		}
		// If the update touches zero or several rows, the already-read previous date is discarded
		// and "" is returned, even though the read succeeded.
		retval = ((dbok) ? retval : "");
		if (!dbok)
			log.error(MID + " SQL= " + QueryString);
		if (LOGGER_DEBUG)
		{
			log.debug("Prev Login Date and Time is " + retval);
		}
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return retval;
	}

	/**
	 * Returns {USER_ID, LAST_LOGIN_DATE text, ATTACK_COUNT text} for the login's alias row. With
	 * several rows, the last one read fills the array. With none, all three entries end up as "".
	 */
	public String[] getGoodProcessAlias(String LoginID, String strWhere) throws SQLException
	{
		String[] strRet = new String[3];
		String MID = "NanakoDB/getGoodProcessAlias(): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LoginID);
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultset = null;
		boolean dbok = true;
		int count = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("select USER_ID, LAST_LOGIN_DATE, ATTACK_COUNT from  alias  where  LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
		String QueryString = sb.toString();
		statement = connection.createStatement();
		resultset = statement.executeQuery(QueryString);
		resultset.beforeFirst();
		count = 0;
		while (resultset.next())
		{
			strRet[0] = resultset.getString(1);
			Timestamp TimeStampPrev = resultset.getTimestamp(2);
			strRet[1] = TimeStampPrev.toString();
			strRet[2] = resultset.getString(3);
			count++;
		}
		resultset.close();
		statement.close();
		if (count != 1)
			log.error(MID + " SQL= " + QueryString);
		if (LOGGER_DEBUG)
		{
			log.debug("user id is " + strRet[0]);
			log.debug("Prev Login Date and Time is " + strRet[1]);
			log.debug("ATTACK_COUNT is " + strRet[2]);
		}
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		// Every null slot becomes "", so callers never see null in the array. They cannot
		// distinguish a missing row from empty values, however.
		for (int i = 0; i < strRet.length; i++)
		{
			if (strRet[i] == null)
				strRet[i] = "";
		}

		return strRet;
	}

	/**
	 * Marks a good login: ATTACK_COUNT goes back to 0, LAST_LOGIN_DATE and UPDATE_DATE get the
	 * current time, and UPDATE_ID gets the login ID. The raw updated-row count is returned, e.g. 0
	 * when no alias matches, with no further checks.
	 */
	public int setGoodProcessAlias(String LoginID, String strWhere) throws SQLException
	{
		String MID = "NanakoDB/setGoodProcessAlias( LoginID , strWhere ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("LoginID = " + LoginID);
			log.debug("strWhere = " + strWhere);
		}
		PreparedStatement ps = null;
		int retrycount = 0;
		int count = 0;
		StringBuffer sb = new StringBuffer();
		// The four new values are bound, while the login ID and strWhere are written into the SQL
		// text. Here strWhere sits before the delete-flag group.
		sb.append("update alias set LAST_LOGIN_DATE = ? , ATTACK_COUNT = ? , UPDATE_DATE = ? , UPDATE_ID = ?");
		sb.append(" where LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' ) ;");
		String update = sb.toString();
		long sys_t = System.currentTimeMillis();
		Timestamp time_data = new Timestamp(sys_t);
		ps = connection.prepareStatement(update);
		ps.setTimestamp(1, time_data);
		ps.setInt(2, retrycount);
		ps.setTimestamp(3, time_data);
		ps.setString(4, LoginID);
		count = ps.executeUpdate();
		ps.close();
		if (LOGGER_DEBUG)
			log.debug("Updated  Num = " + count);
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return count;
	}



	/**
	 * Returns {ACCESS_FLAG, ACCESS_NUM, CONFIRMATION_TIMES} as ints for the given USER_ID, with no
	 * getUserID step. With zero rows the array stays {0, 0, 0}, the Java defaults; with several,
	 * the last row wins. Both cases are only logged.
	 */
	public int[] getGoodProcessLockInfo(String UserId, String LoginID, String strWhere)
		throws SQLException
	{
		int[] iRet = new int[3];
		int retval = 0;
		int count = 0;
		String qu = null;
		String MID = "NanakoDB.getGoodProcessLockInfo(String LoginID, strWhere): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LoginID);
		StringBuffer sb = new StringBuffer();
		sb.append("select ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES from lock_info where USER_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(UserId));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
		qu = sb.toString();
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(qu);
		// getInt returns 0 for SQL NULL, so a NULL column and a stored 0 give the same entry.
		while (re.next())
		{
			iRet[0] = re.getInt(1);
			iRet[1] = re.getInt(2);
			iRet[2] = re.getInt(3);
			count++;
		}
		re.close();
		st.close();
		if (count != 1)
			log.error(MID + " SQL = " + qu);
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return iRet;
	}

	/**
	 * For each non-deleted service_control row of the user that has a HOST_NAME, the method looks
	 * up that SERVICE_NO in service_info and adds the entry "host protocol port". Entries are
	 * packed from index 0 and followed by a null that marks the end; e.g. two usable services give
	 * {"h1 http 80", "h2 ftp 21", null, ...}.
	 */
	public String[] getServiceInfo(String USER_ID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		int USER_ID_c = 0;
		int I_SERVICE_NO = 0;
		int C_PROTOCOL_NAME = 0;
		int C_SERVICE_NO = 0;
		int ans_c = 0;
		String qu = null;
		String S_HOST_NAME = null;
		String PROTOCOL_NAME = null;
		String PORT_NO = null;
		String St_ret = null;
		// The fixed size of 100 gives room for 99 entries plus the terminating null written after
		// each one.
		String St_ans[] = new String[100];
		String MID = "NanakoDB.getServiceInfo(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("USER_ID= " + USER_ID);
		qu = "select SERVICE_NO, HOST_NAME from service_control where USER_ID = '" + Utilities.SQLEscape(USER_ID) + "'" + " and ( DELETE_FLAG != '1' or DELETE_FLAG is null );";
		//Make the statement
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(qu);
		St_ans[0] = null;

		while (re.next())
		{
			// service_controlの検索結果
			I_SERVICE_NO = re.getInt(1);
			S_HOST_NAME = re.getString(2);
			C_SERVICE_NO++;
			if (S_HOST_NAME != null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("select PROTOCOL_NAME, PORT_NO from service_info");
				sb.append(" where SERVICE_NO = ");
				sb.append("'");
				sb.append(I_SERVICE_NO);
				sb.append("'");
				sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");

				qu = sb.toString();
				// The inner query gets its own Statement, because executing a new query on the
				// outer Statement would close the result set re that the loop is still reading.
				st = connection.createStatement();//Make another statement
				ResultSet re_2 = st.executeQuery(qu);
				while (re_2.next())
				{
					//service_infoの検索結果
					PROTOCOL_NAME = re_2.getString(1);
					PORT_NO = re_2.getString(2);
					C_PROTOCOL_NAME++;

				}//while re_2

				re_2.close();// re_2 の クローズ
				if (S_HOST_NAME != null && PROTOCOL_NAME != null && PORT_NO != null)
				{
					St_ret = S_HOST_NAME + " " + PROTOCOL_NAME + " " + PORT_NO;
					St_ans[ans_c] = St_ret.trim();
					St_ret = null;
					ans_c++;
					// Each entry is followed by a null, so a caller can scan until the first null
					// without knowing the count. No entries at all leaves slot 0 null.
					St_ans[ans_c] = null;
				}
			}//if S_HOST_NAME
		}//while re

		re.close();//re のクローズ
		st.close();// St のクローズ
		// Only the values from the last service processed are tested here, and the query logged is
		// the last one built.
		if ((S_HOST_NAME == null || PROTOCOL_NAME == null || PORT_NO == null) && LOGGER_INFO)
		{
			log.info(MID + " qu= " + qu);
		}
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return St_ans;
	}

	/**
	 * Only Func "getOwnAlias" is handled. It returns every non-deleted LOGIN_ID that shares
	 * LoginID's USER_ID, trimmed, with NULL mapped to "". An unknown user, zero rows or any other
	 * Func value returns null. Func must be non-null.
	 */
	public String[] getDBinfo(String LoginID, String strWhere, String Func)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/getDBinfo(): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("LoginID=" + LoginID);
		}
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultset = null;
		String tempstr = "";
		// The temporary buffer holds up to 100 aliases; the result array is then cut to the exact
		// count.
		String temp[] = new String[100];
		String retval[] = null;
		boolean dbok = false;
		int count = 0;
		String UserID = "";

		UserID = getUserID(LoginID, strWhere);
		if (UserID == null || UserID.equals(""))
		{
			retval = null;
			temp = null;
			log.info("Exit " + MID + " retval = null");
			return retval;
		}
		//Query Execute

		String QueryString = "";

		String QSgetOwnAlias = "select LOGIN_ID from alias where USER_ID = '" + Utilities.SQLEscape(UserID) + "'" + strWhere + " and ( DELETE_FLAG != '1' or DELETE_FLAG is null );";

		if (Func.equals("getOwnAlias"))
		{
			QueryString = QSgetOwnAlias;
			statement = connection.createStatement();
			resultset = statement.executeQuery(QueryString);
			while (resultset.next())
			{
				tempstr = resultset.getString(1);
				temp[count++] = (tempstr == null) ? "" : tempstr.trim();
			}
			resultset.close();
			statement.close();
			// An empty result is null, not a zero-length array, so callers must test for null
			// before reading the length.
			retval = (count == 0) ? null : new String[count];
			for (int i = 0; i < count; i++)
				retval[i] = temp[i];
			temp = null;
		}
		else
		{
			retval = null;
			log.info(MID + "Func Error Exit. Func = " + Func);
			return retval;
		}

		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return retval;
	}

	/**
	 * Maps lock_info.ATTACK_FLAG to 1 when its trimmed value equals "1" and to 0 for anything
	 * else, NULL included. It returns -1 when the user is unknown or when the row count is not
	 * exactly one.
	 */
	public int getAttack_flag(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		boolean dbok = false;
		int count = 0;
		int retval = 0;
		String qu = null;
		String USER_ID = null;
		String ATTACK_FLAG = null;
		String ON_FLAG = "1";
		String OFF_FLAG = "0";
		String MID = "NanakoDB.getAttack_flag(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);

		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select ATTACK_FLAG from lock_info where USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			qu = sb.toString();
			Statement st = connection.createStatement();
			ResultSet re = st.executeQuery(qu);
			while (re.next())
			{
				ATTACK_FLAG = re.getString(1);
				// NULL is replaced by "0" before the comparison, so it always yields 0. A stored "
				// 1 " trims to "1" and yields 1.
				ATTACK_FLAG = (ATTACK_FLAG == null) ? OFF_FLAG : ATTACK_FLAG.trim();
				count++;
			}
			re.close();
			st.close();
			dbok = (count == 1);
		}
		// The nested conditional is evaluated only when dbok is true, so ATTACK_FLAG is never null
		// at equals(). With one row read, the loop has always replaced it with a non-null value.
		retval =
			(dbok)
				? ATTACK_FLAG.equals(ON_FLAG) ? 1 : 0
				: -1;
		if (!dbok)
			log.error(MID + " SQL = " + qu);
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return retval;
	}

	/**
	 * Works like getAttack_flag on ACCESS_FLAG: the trimmed value "1" gives 1, any other value or
	 * NULL gives 0, and a missing user or a row count other than one gives -1.
	 */
	public int getAccess_flag(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		boolean dbok = false;
		int retval = 0;
		int count = 0;
		String USER_ID = null;
		String qu = null;
		String ACCESS_FLAG = null;
		String ON_FLAG = "1";
		String OFF_FLAG = "0";
		String MID = "NanakoDB.getAccess_flag(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);
		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select ACCESS_FLAG from lock_info where USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			qu = sb.toString();

			Statement st = connection.createStatement();

			ResultSet re = st.executeQuery(qu);
			while (re.next())
			{
				ACCESS_FLAG = re.getString(1);
				ACCESS_FLAG = (ACCESS_FLAG == null) ? OFF_FLAG : ACCESS_FLAG.trim();
				count++;
			}
			re.close();
			st.close();
			dbok = (count == 1);
		}
		retval =
			(dbok)
				? ACCESS_FLAG.equals(ON_FLAG) ? 1 : 0
				: -1;
		if (!dbok || count != 1)
			log.error(MID + " SQL = " + qu);
		if (LOGGER_INFO)
			log.info("Exit " + MID);
		return retval;
	}

	/**
	 * Creates the CTranTbl row for a receipt with only the receipt, type and login set. Hash,
	 * Password, NewLoginID, Challenge and NewPattern start as '', RetryCount and NewConfType as 0,
	 * and registdate as the current time. The result is true when one row was inserted.
	 */
	public boolean addTran(int Receipt, String LoginID, int TranType)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/addTran( Receipt , LoginID, TranType ):";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + Receipt);
			log.debug("LoginID = " + LoginID);
			log.debug("TranType = " + TranType);
		}
		// registdate is written as text in the same "yyyy-MM-dd HH:mm:ss.SSS000" layout that
		// searchReceiptNumWhereMinutes compares against.
		String nowDate = createStrNowTime();
		int ret = 0;

		StringBuffer sb = new StringBuffer();
		sb.append(
			"INSERT INTO CTranTbl(ReceiptNum, TranType, LoginID,");
		sb.append("Hash, Password, RetryCount, NewLoginID, NewConfType, Challenge, NewPattern, registdate)");
		sb.append("VALUES(");
		sb.append(Receipt);
		sb.append(",");
		sb.append(TranType);
		sb.append(",");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		// In column order this literal supplies Hash '', Password '', RetryCount 0, NewLoginID '',
		// NewConfType 0, Challenge '', NewPattern ''. It then opens the quote for registdate.
		sb.append(",'', '',0 , '', 0 ,'', '','");
		sb.append(nowDate);
		sb.append("');");

		String update = sb.toString();
		if (LOGGER_DEBUG)
			log.debug("NanakoDB/addTran(" + update + ")");
		Statement st = connection.createStatement();
		ret = st.executeUpdate(update);
		st.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + update);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Works like addTran, but also stores Hash and the password in the same insert. The password
	 * is encrypted with ComServ.enCrypt first, and unsavePassword later reverses that with
	 * deCrypt.
	 */
	public boolean addTransaction(
		int Receipt,
		String LoginID,
		int TranType,
		String Password,
		String Hash)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/addTransaction( Receipt , LoginID, TranType ):";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + Receipt);
			log.debug("LoginID = " + LoginID);
			log.debug("TranType = " + TranType);
		}
		String nowDate = createStrNowTime();

		// The password is encrypted before the SQL is built, so only the encrypted form enters the
		// statement and the table.
		Password = ComServ.enCrypt(Password);
		if (LOGGER_DEBUG)
		{
			log.debug("SAVE_PASSWORD  = " + Password);
			log.debug("LENGTH         = " + Password.length());
		}
		int ret = 0;

		StringBuffer sb = new StringBuffer();
		sb.append(
			"INSERT INTO CTranTbl(ReceiptNum, TranType, LoginID,");
		sb.append("Hash, Password, RetryCount, NewLoginID, NewConfType, Challenge, NewPattern, registdate)");
		sb.append("VALUES(");
		sb.append(Receipt);
		sb.append(",");
		sb.append(TranType);
		sb.append(",");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		sb.append(",");
		sb.append("'");
		// A null Hash goes through StringBuffer.append as the four characters null inside the
		// quotes, so the column receives the text 'null', not SQL NULL.
		sb.append(Hash == null ? null : Utilities.SQLEscape(Hash));
		sb.append("'");
		sb.append(",");
		sb.append("'");
		sb.append(Password == null ? null : Utilities.SQLEscape(Password));
		sb.append("'");
		sb.append(",0 , '', 0 ,'', '','");
		sb.append(nowDate);
		sb.append("');");

		String update = sb.toString();
		if (LOGGER_DEBUG)
			log.debug("NanakoDB/addTransaction(" + update + ")");
		Statement st = connection.createStatement();
		ret = st.executeUpdate(update);
		st.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + update);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/*
	 * 転送ID更新処理
	 */
	public boolean updtTranType(int receipt, int TranType, RO_basic roBasic)
	{
		// Changes a receipt's TranType by receipt number alone. When the update does not hit
		// exactly one row, roBasic is set to status 91 with "EM_AUTH_TIMEOUT" before returning
		// false. A SQLException also returns false but leaves roBasic untouched.
		String MID = "NanakoDB#updtTran(receipt, TranType): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + receipt);
			log.debug("TranType = " + TranType);
		}
		boolean errorflag = false;
		int ret = 0;

		StringBuffer sb = new StringBuffer();
		sb.append("update ctrantbl SET trantype=");
		sb.append(TranType);
		sb.append(" WHERE receiptnum=");
		sb.append(receipt);
		sb.append(";");
		String update = sb.toString();
		try
		{
			Statement st = connection.createStatement();
			ret = st.executeUpdate(update);
			st.close();
			// A count of zero means no CTranTbl row exists for the receipt. The caller learns this
			// as an authentication timeout through roBasic.
			if (ret != 1)
			{
				log.error("Error Exit " + MID + update);
				roBasic.status = 91;
				roBasic.emsg = "EM_AUTH_TIMEOUT";
				return false;
			}
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + update);
			log.error(e.getMessage());
			return false;
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);

		return true;
	}

	/*
	 * 転送ID取得処理
	 */
	public int getTranType(int receipt)
	{
		// Reads TranType by receipt number alone. It returns -1 when the row count is not exactly
		// one or on SQLException. Any other exception is printed, and the value read so far is
		// returned, which is -1 if nothing was read.
		String MID = "NanakoDB#getTranType( receipt ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + receipt);
		}

		int trantype = -1;

		StringBuffer sb = new StringBuffer();
		sb.append("select trantype from ctrantbl WHERE receiptnum=");
		sb.append(receipt);
		sb.append(";");
		String QueryString = sb.toString();
		try
		{
			Statement st = connection.createStatement();
			ResultSet re = st.executeQuery(QueryString);
			int ret_c = 0;
			while (re.next())
			{
				trantype = re.getInt("trantype");
				ret_c++;
			}
			// Closing the Statement also closes its ResultSet under JDBC rules, so re needs no
			// separate close.
			st.close();
			if (ret_c != 1)
			{
				return -1;
			}
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + QueryString);
			log.error(e.getMessage());
			return -1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return trantype;
	}

	/**
	 *  registdate更新処理
	 * @param receipt
	 * @param loginID
	 * @param db
	 * @return　更新結果。 true:更新成功 false:更新失敗
	 */
	public boolean upRegistdate(int receipt, String loginID, NanakoDB db)
	{
		// Resets a receipt's registdate to the current time when both the receipt and the login
		// match, returning true for exactly one row. Because searchReceiptNumWhereMinutes filters
		// on registdate, refreshing it keeps the receipt inside that method's time window.
		String MID = "NanakoDB#upRegistdate( receipt, loginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + receipt);
			log.debug("loginID = " + loginID);
		}

		// The new registdate uses the same text layout as the one written at insert time, so later
		// string comparisons stay consistent.
		String nowDate = createStrNowTime();

		boolean errorflag = false;
		int ret = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("update ctrantbl SET registdate='");
		sb.append(nowDate);
		sb.append("' where receiptnum='");
		sb.append(receipt);
		sb.append("' and loginid='");
		sb.append(Utilities.SQLEscape(loginID));
		sb.append("';");
		String update = sb.toString();
		if (LOGGER_DEBUG)
			log.debug("NanakoDB#upRegistdate(" + update + ")");
		try
		{
			Statement st = connection.createStatement();
			ret = st.executeUpdate(update);
			st.close();
			if (ret != 1)
			{
				log.error("Error Exit " + MID + update);
				return false;
			}
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + update);
			log.error(e.getMessage());
			return false;
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Deletes the CTranTbl row for this receipt and login. It returns true only when exactly one
	 * row was deleted; zero or several deletions both return false.
	 */
	public boolean delTran(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/delTran(Receipt, LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + Receipt);
			log.debug("loginID = " + LoginID);
		}
		int ret = 0;

		StringBuffer sb = new StringBuffer();
		sb.append("delete from CTranTbl where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String update = sb.toString();

		Statement st = connection.createStatement();
		ret = st.executeUpdate(update);
		st.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + update);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Deletes every CTranTbl row for the login, whatever the receipt. Unlike the two-argument
	 * form, any count of one or more counts as success, and only zero deletions return false.
	 */
	public boolean delTran(String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/delTran( LoginID ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("loginID = " + LoginID);
		}
		int ret = 0;

		StringBuffer sb = new StringBuffer();
		sb.append("delete from CTranTbl");
		sb.append(" where LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String update = sb.toString();

		Statement st = connection.createStatement();
		ret = st.executeUpdate(update);
		st.close();
		// "< 1" rather than "!= 1", because one login may own several pending receipts.
		if (ret < 1)
		{
			log.error("Error Exit " + MID + update);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Stores Hash into the row chosen by ReceiptNum alone, as a bound parameter. The receipt
	 * number must therefore identify a single row by itself; a result other than one updated row
	 * returns false.
	 */
	public boolean saveHash(int Receipt, String LoginID, String Hash)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/saveHash( Receipt ,LoginID, Hash): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
			log.debug("Hash = " + Hash);
		}
		PreparedStatement ps = null;
		int ret = 0;

		// The match is on receipt only, unlike the unsave readers, which also require the login
		// ID.
		String update = "update CTranTbl set Hash =? where ReceiptNum =?";
		ps = connection.prepareStatement(update);
		ps.setString(1, Hash);
		ps.setInt(2, Receipt);
		ret = ps.executeUpdate();
		ps.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + ps);
			return false;
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Reads back the Hash saved for this receipt and login, trimmed. It returns null when there is
	 * not exactly one matching row or the column is NULL, and logs the query as an error.
	 */
	public String unsaveHash(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/unsaveHash(  Receipt, LoginID ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
		}

		int ret_c = 0;
		String Hash = null;

		StringBuffer sb = new StringBuffer();
		sb.append("select Hash from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			Hash = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();
		// Both conditions are needed: one matching row alone is not enough if its Hash is NULL,
		// since trim() would then be called on null.
		if ((ret_c == 1 && Hash != null))
		{
			if (LOGGER_INFO)
				log.info("Exit  " + MID);
			return Hash.trim();
		}
		else
		{
			log.error("Error Exit " + MID + query);
			return null;
		}
	}

	/**
	 * Encrypts the password with ComServ.enCrypt and stores it by receipt number through a bound
	 * parameter. It returns true only when one row changed.
	 */
	public boolean savePassword(int Receipt, String LoginID, String Password)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/savePassword( Receipt, LoginID, Password): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("loginID = " + LoginID);
			log.debug("password len = " + Password.length());
		}
		// Only the encrypted value is stored; unsavePassword and unsavePasswordAndHash decrypt it
		// when reading.
		Password = ComServ.enCrypt(Password);
		if (LOGGER_DEBUG)
		{
			log.debug("SAVE_PASSWORD  = " + Password);
			log.debug("LENGTH         = " + Password.length());
		}
		PreparedStatement ps = null;
		int ret = 0;

		String update = "update CTranTbl set password =? where ReceiptNum =?";
		ps = connection.prepareStatement(update);
		ps.setString(1, Password);
		ps.setInt(2, Receipt);
		ret = ps.executeUpdate();
		ps.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + ps);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}
	// to handle encryption method
	public String[] unsavePasswordAndHash(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		// Returns {decrypted Password, raw Hash} for the receipt and login. On success only the
		// password is trimmed and decrypted, and the hash is returned as stored. On failure the
		// entries are left as read, e.g. {null, null} for zero rows, or an undecrypted password
		// when only Hash is NULL.
		String MID = "NanakoDB/unsavePassword( Receipt, LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
		}
		String[] strRet = new String[2];
		int ret_c = 0;

		StringBuffer sb = new StringBuffer();
		sb.append("select Password, Hash from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();
		//Make the statement
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			strRet[0] = re.getString(1);
			strRet[1] = re.getString(2);
			ret_c++;
		}
		re.close();
		st.close();
		// Decryption happens only when there is exactly one row and both columns are non-null, so
		// deCrypt is never given null.
		if (!(ret_c == 1 && strRet[0] != null && strRet[1] != null))
		{
			log.error(MID + " " + query);
		}
		else
			strRet[0] = ComServ.deCrypt(strRet[0].trim());

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return strRet;
	}

	/**
	 * Returns the decrypted Password for the receipt and login, trimming it before deCrypt. A row
	 * count other than one, or a NULL column, returns null and logs the query.
	 */
	public String unsavePassword(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/unsavePassword( Receipt, LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
		}
		int ret_c = 0;
		String Pass = null;

		StringBuffer sb = new StringBuffer();
		sb.append("select Password from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			Pass = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();
		// A Password still holding addTran's initial '' passes this test, so deCrypt is called
		// with an empty string.
		if ((ret_c == 1 && Pass != null))
		{
			Pass = ComServ.deCrypt(Pass.trim());
		}
		else
		{
			Pass = null;
			log.error(MID + " " + query);
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return Pass;
	}

	/**
	 * Stores NewLoginID by receipt number alone, as a bound parameter, and returns true for
	 * exactly one updated row.
	 */
	public boolean saveNewLoginID(int Receipt, String LoginID, String NewLoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/saveNewLoginID( Receipt ,LoginID , NewLoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
			log.debug("NewLoginID = " + NewLoginID);
		}
		PreparedStatement ps = null;
		int ret = 0;

		String update = "update CTranTbl set NewLoginID =? where ReceiptNum =?";
		ps = connection.prepareStatement(update);
		ps.setString(1, NewLoginID);
		ps.setInt(2, Receipt);
		ret = ps.executeUpdate();
		ps.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + ps);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Reads NewLoginID for the receipt and login, trimmed. It returns null when the row count is
	 * not one or the value is NULL.
	 */
	public String unsaveNewLoginID(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/unsaveNewLoginID( Receipt, LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
		}

		int ret_c = 0;
		String pat = null;

		StringBuffer sb = new StringBuffer();
		sb.append("select NewLoginID from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			pat = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();
		if ((ret_c == 1 && pat != null))
		{
			if (LOGGER_INFO)
				log.info("Exit  " + MID);
			return pat.trim();
		}
		else
		{
			log.error("Error Exit " + MID + query);
			return null;
		}

	}

	/**
	 * Stores the challenge text by receipt number alone and returns true when exactly one row
	 * changed.
	 */
	public boolean saveChallenge(int Receipt, String LoginID, String NewChallenge)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/saveChallenge( Receipt, LoginID, NewChallenge): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
			log.debug("NewChallenge = " + NewChallenge);
		}
		PreparedStatement ps = null;
		int ret = 0;
		String update = "update CTranTbl set Challenge =? where ReceiptNum =?";

		ps = connection.prepareStatement(update);
		ps.setString(1, NewChallenge);
		ps.setInt(2, Receipt);
		ret = ps.executeUpdate();
		ps.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + ps);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * Reads the Challenge saved for the receipt and login, trimmed, or returns null when the row
	 * is missing, duplicated or NULL.
	 */
	public String unsaveChallenge(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/unsaveChallenge(Receipt,LoginID ): ";
		// Here the entry message is logged at debug level only, while the exit message is still
		// guarded by the info flag.
		if (LOGGER_DEBUG)
		{
			log.debug("Enter " + MID);
			log.debug("Receipt = " + Receipt);
			log.debug("loginID = " + LoginID);
		}
		int ret_c = 0;
		String pat = null;

		StringBuffer sb = new StringBuffer();
		sb.append("select Challenge from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			pat = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();

		if ((ret_c == 1 && pat != null))
		{
			if (LOGGER_INFO)
				log.info("Exit  " + MID);
			return pat.trim();
		}
		else
		{
			log.error("Erroe Exit  " + MID + query);
			return null;
		}
	}

	/**
	 * Stores NewConfType by receipt number, as an int parameter, and returns true when one row was
	 * updated.
	 */
	public boolean saveNewConfType(int Receipt, String LoginID, int NewConfType)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/saveNewConfType(Receipt,LoginID,NewConfType ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
			log.debug("NewConfType = " + NewConfType);
		}
		PreparedStatement ps = null;
		int ret = 0;

		String update = "update CTranTbl set NewConfType =? where ReceiptNum =?";
		ps = connection.prepareStatement(update);
		ps.setInt(1, NewConfType);
		ps.setInt(2, Receipt);
		ret = ps.executeUpdate();
		ps.close();
		if (ret != 1)
		{
			log.error("Error Exit " + MID + ps);
			return false;
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;

	}

	/**
	 * Returns NewConfType for the receipt and login. It returns -3 (GOOD - 3) when the row count
	 * is not one. A NULL column reads as 0 through getInt, which is also addTran's initial value.
	 */
	public int unsaveNewConfType(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/unsaveNewConfType( Receipt, LoginID ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
		}

		int ret = GOOD - 2; //-2;

		int ret_c = 0;

		StringBuffer sb = new StringBuffer();
		sb.append("select NewConfType from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			ret = re.getInt(1);
			ret_c++;
		}
		re.close();
		st.close();
		// With zero rows, ret would otherwise still hold its initial value, so the count check
		// alone decides the error return.
		if (ret_c != 1)
		{
			log.error("Error Exit " + MID + query);
			return GOOD - 3; //-3
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return ret;
	}

	/**
	 * Checks a proposed pattern in three stages and returns at the first failure. First it
	 * compares against NewLoginID's current decrypted pattern, then against every decrypted
	 * OLD_PASSWORD in history. If both checks pass, it writes NewPattern into the receipt's
	 * CTranTbl row. A match at either check returns ERR_OLD_PSWD and leaves CTranTbl unchanged.
	 * NewPattern must be non-null.
	 */
	public int saveNewPattern(
		int Receipt,
		String LoginID,
		String NewLoginID,
		String NewPattern,
		String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/saveNewPattern( Receipt, LoginID , NewLoginID, NewPattern, strWhere ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
			log.debug("NewLoginID = " + NewLoginID);
			log.debug("NewPattern len = " + ((NewPattern == null) ? 0 : NewPattern.length()));
			log.debug("strWhere = " + strWhere);

		}
		Statement statement = null;
		PreparedStatement preparedStatement = null;

		ResultSet resultset = null;
		String qu = "";
		int count = 0;
		int rc = GOOD;
		String OldPassword = "";

		// すでに登録されている確認のため過去のパターンを取得
		if (LoginID.equals(NewLoginID))
		{
			// When the login ID is unchanged, the new pattern is compared with the pattern
			// currently stored for it. equals(null) is false, so a login without a stored pattern
			// passes.
			OldPassword = getPattern(NewLoginID, strWhere);
			rc = (NewPattern.equals(OldPassword)) ? ERR_OLD_PSWD : rc;
		}
		else
		{
			OldPassword = getPattern(NewLoginID, strWhere);
			// For a different login ID, a null current pattern keeps rc at GOOD explicitly, and
			// otherwise the same equality test applies.
			rc =
				(OldPassword == null)
					? rc
					: (NewPattern.equals(OldPassword)) ? ERR_OLD_PSWD : rc;
		}

		// Patternの変更履歴を参照し、過去のパターンと一致しないかを確認
		statement = connection.createStatement();
		if (rc == GOOD)
		{
			count = 0;
			boolean exist = false;
			//SQL実行
			StringBuffer sb = new StringBuffer();
			sb.append("select OLD_PASSWORD from history");
			sb.append(" where LOGIN_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(NewLoginID));
			sb.append("'");
			sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' )");
			sb.append(strWhere);
			// The descending order does not change the outcome, because every history row is
			// scanned and any single match sets exist.
			sb.append(" order by REGIST_DATE desc;");
			qu = sb.toString();
			resultset = statement.executeQuery(qu);
			while (resultset.next())
			{
				OldPassword = resultset.getString(1);
				// NULL and blank history entries become "" and are not decrypted. They can only
				// match an empty NewPattern.
				OldPassword = (OldPassword == null) ? "" : OldPassword.trim();
				if (!OldPassword.equals(""))
				{
					OldPassword = ComServ.deCrypt(OldPassword);
				}

				// exist only ever moves from false to true. Once a row matches, later rows cannot
				// clear it.
				exist = (NewPattern.equals(OldPassword)) ? (true) : (exist);
				count++;
			}
			resultset.close();
			if (exist)
			{
				rc = ERR_OLD_PSWD;
			}

		}
		statement.close();

		// NewPatternをCTranTblにUPDATE
		if (rc == GOOD)
		{
			// NewPattern is stored as given, not encrypted, while the comparisons above were made
			// against decrypted values.
			qu = "update CTranTbl set NewPattern =? where ReceiptNum =?";
			preparedStatement = connection.prepareStatement(qu);
			preparedStatement.setString(1, NewPattern);
			preparedStatement.setInt(2, Receipt);
			count = preparedStatement.executeUpdate();
			preparedStatement.close();
			// Zero and several updated rows map to different codes, so the caller can tell a
			// missing receipt from a duplicated one.
			if (count == 0)
				rc = ERR_WT_TransactNone;
			else if (count > 1)
				rc = ERR_WT_TransactMany;
		}

		// エラーログ
		if (rc == ERR_OLD_PSWD)
		{
			// A reused pattern is logged as a warning, not an error. qu then holds either the
			// empty initial value or the history query, depending on which check matched.
			log.warn("Warning Exit " + qu);
		}
		else if (rc != GOOD)
		{
			log.error("Error Exit " + qu);
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return rc;
	}

	/**
	 * Reads NewPattern for the receipt and login, trimmed, or returns null when the row is
	 * missing, duplicated or NULL.
	 */
	public String unsaveNewPattern(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		int ret_c = 0;
		String pat = null;
		String MID = "NanakoDB/unsaveNewPattern( Receipt, LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("select NewPattern from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			pat = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();
		if ((ret_c == 1 && pat != null))
		{
			if (LOGGER_INFO)
				log.info("Exit  " + MID);
			return pat.trim();
		}
		else
		{
			log.error("Error Exit " + MID + query);
			return null;
		}
	}
	/**
	 * Selects LoginID back from CTranTbl using that same LoginID and the receipt. It therefore
	 * returns the trimmed login only when a row pairs this receipt with this login, and null
	 * otherwise.
	 */
	public String unsaveLoginID(int Receipt, String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		int ret_c = 0;
		String savedLoginID = null;
		String MID = "NanakoDB/unsaveLoginID( Receipt,LoginID ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("select LoginID from CTranTbl");
		sb.append(" where ReceiptNum = ");
		sb.append("'");
		sb.append(Receipt);
		sb.append("'");
		sb.append(" and LoginID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("';");
		String query = sb.toString();

		//Make the statement
		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			savedLoginID = re.getString(1);
			ret_c++;
		}
		re.close();
		st.close();
		if ((ret_c == 1 && savedLoginID != null))
		{
			if (LOGGER_INFO)
				log.info("Exit  " + MID);
			return savedLoginID.trim();
		}
		else
		{
			log.error("Error Exit " + MID + query);
			return null;
		}
	}
	/**
	 * Increments the alias ATTACK_COUNT through setRetry with setType 1. It returns the new count,
	 * e.g. 2 becomes 3 and 3 is returned, or -2 when the alias row is missing, duplicated or not
	 * updated.
	 */
	public int increRetry(int Receipt, String LoginID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/increRetry( Receipt ,LoginID,strWhere ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("LoginID = " + LoginID);
			log.debug("strWhere = " + strWhere);
		}
		int retrycount = 0;

		retrycount = setRetry(Receipt, LoginID, strWhere, 1);
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return retrycount;
	}

	/**
	 * Resets the alias ATTACK_COUNT to 0 through setRetry with setType 0. It returns 0 on success
	 * and -2 on failure.
	 */
	public int resetRetry(int Receipt, String LoginID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/resetRetry( Receipt, LoginID ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
			log.debug("strWhere = " + strWhere);
		}
		int retrycount = 0;

		retrycount = setRetry(Receipt, LoginID, strWhere, 0);
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return retrycount;
	}

	/**
	 * Reads ATTACK_COUNT from the alias row, not RetryCount from CTranTbl, then writes back either
	 * 0 or the old value plus one, along with UPDATE_DATE and UPDATE_ID. The read and the write
	 * are separate statements on the same connection.
	 */
	private int setRetry(int Receipt, String LoginID, String strWhere, int setType)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		String MID = "NanakoDB/setRetry( Receipt , LoginID ,setType ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Receipt = " + Receipt);
			log.debug("LoginID = " + LoginID);
			log.debug("strWhere = " + strWhere);

		}
		PreparedStatement ps = null;
		int retrycount = 0;
		int sdatacount = 0;
		int ddatacount = 0;

		// Both statements share the same WHERE text, so the row that is read is the row that is
		// updated.
		StringBuffer sb = new StringBuffer();
		sb.append("select ATTACK_COUNT from alias");
		sb.append(" where LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' ) ;");
		String query = sb.toString();

		sb = new StringBuffer();
		sb.append("update alias set ATTACK_COUNT = ? , UPDATE_DATE = ? , UPDATE_ID = ?");
		sb.append(" where LOGIN_ID = ");
		sb.append("'");
		sb.append(Utilities.SQLEscape(LoginID));
		sb.append("'");
		sb.append(strWhere);
		sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' ) ;");
		String update = sb.toString();

		Statement st = connection.createStatement();
		ResultSet re = st.executeQuery(query);
		while (re.next())
		{
			retrycount = re.getInt(1);
			log.debug("Original RetryCount = " + retrycount);
			sdatacount++;
		}
		re.close();
		st.close();
		if ((connection != null) && (sdatacount == 1))
		{
			long sys_t = System.currentTimeMillis();
			Timestamp time_data = new Timestamp(sys_t);
			// setType 0 resets, and any other value increments; e.g. a stored 4 with setType 1
			// writes 5.
			retrycount = (setType == 0) ? (0) : (retrycount + 1);
			ps = connection.prepareStatement(update);
			ps.setInt(1, retrycount);
			ps.setTimestamp(2, time_data);
			ps.setString(3, LoginID);
			ddatacount = ps.executeUpdate();
			ps.close();
		}
		// -2 covers both cases: the select found a row count other than one, so ddatacount stayed
		// 0, or the update changed zero or several rows.
		retrycount = ((connection != null) && (ddatacount == 1)) ? (retrycount) : (-2);
		if (LOGGER_DEBUG)
			log.debug("Updated  RetryCount = " + retrycount);
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return retrycount;

	}

	/**
	 * Draws the next value of the receiptseq sequence for a new receipt number. If the call
	 * returns a row count other than one, -3 is returned.
	 */
	public int getReceiptNum(String LoginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		Statement statement = connection.createStatement();
		// nextval advances the sequence on every call, so each call yields a new number whether or
		// not the caller goes on to use it.
		ResultSet resultset = statement.executeQuery("select nextval('receiptseq');");
		int seq = 0;
		int count = 0;
		while (resultset.next())
		{
			seq = resultset.getInt(1);
			if (LOGGER_DEBUG)
			{
				log.debug("Sequence = " + seq);
			}
			count++;
		}
		resultset.close();
		statement.close();
		// -3 is distinct from the -1 used by the receipt search methods.
		if (count != 1)
			seq = -3;
		return seq;
	}

	/**
	 * 直前のトランザクションレコード検索
	 * @param loginID
	 * @return　直前のトランザクションのReceiptNum。異常時は-1。
	 */
	public int searchReceiptNum(String loginID)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		// Returns the ReceiptNum of the login's CTranTbl row with the latest RegistDate, or -1
		// when the login has no rows. Only the first row of the ordered result is read.
		String MID = "NanakoDB.searchReceiptNum( String  LoginID ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("LoginID = " + loginID);
		}

		// RegistDate is written as fixed-width "yyyy-MM-dd HH:mm:ss.SSS000" text by this class, so
		// its ordering follows time order.
		StringBuffer sb = new StringBuffer();
		sb.append("select ReceiptNum from CTranTbl where loginID = '");
		sb.append(Utilities.SQLEscape(loginID));
		sb.append("' ORDER BY RegistDate DESC;");
		String query = sb.toString();

		Statement statement = connection.createStatement();
		ResultSet resultset = statement.executeQuery(query);
		int iReturn = -1;
		// 直前にアクセスが1件もない場合を想定。
		if (resultset.first())
		{
			iReturn = resultset.getInt("ReceiptNum");
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return iReturn;
	}

	/**
	 * 指定分数以内のトランザクションレコード検索
	 * @param loginID
	 * @param minutes
	 * @return　直前のトランザクションのReceiptNum。異常時は-1。
	 */
	public int searchReceiptNumWhereMinutes(String loginID, int minutes)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		// Like searchReceiptNum, but it only considers rows whose RegistDate is later than now
		// minus the given minutes. It returns the newest such ReceiptNum, or -1 when none falls in
		// the window.
		String MID = "NanakoDB.searchReceiptNumWhereMinutes( String  LoginID, int minutes ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("LoginID = " + loginID);
			log.debug("minutes = " + minutes);
		}

		// The digits in the pattern are literal, so milliseconds are padded with three zeros; e.g.
		// 10:15:30.123 becomes "...10:15:30.123000", the same layout createStrNowTime writes.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");
		// The cutoff lies minutes × 60000 ms in the past, e.g. 5 minutes → 300000 ms. The product
		// is computed in int, so it stays exact for minutes up to 35791.
		long time = new Date(new Date().getTime() - (minutes * 60000)).getTime();
		String nowDate = df.format(new Date(time));

		StringBuffer sb = new StringBuffer();
		sb.append("select ReceiptNum from CTranTbl where loginID = '");
		sb.append(Utilities.SQLEscape(loginID));
		// The comparison is strict, so a row registered exactly at the cutoff is excluded.
		sb.append("' and RegistDate > '");
		sb.append(nowDate);
		sb.append("' ORDER BY RegistDate DESC;");
		String query = sb.toString();
		if (LOGGER_DEBUG)
			log.debug("searchReceiptNumWhereMinutes = " + query);

		Statement statement = connection.createStatement();
		ResultSet resultset = statement.executeQuery(query);
		int iReturn = -1;
		// ある時間内にアクセスが1件もない場合を想定。
		if (resultset.first())
		{
			iReturn = resultset.getInt("ReceiptNum");
		}
		resultset.close();
		statement.close();

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return iReturn;
	}

	/**
	 * @param LOGIN_ID
	 * @param strWhere
	 * @return　グループ名（無ければ空文字）
	 */
	public String getGroupName(String LOGIN_ID, String strWhere, int groupId)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		// Resolves the USER_ID, then joins usermaster with groupmaster for that user and the given
		// groupId. It returns the trimmed GROUP_NAME, or "" when the user is unknown or the join
		// yields no row or several rows. strWhere affects only the getUserID step.
		boolean dbok = false;
		int retval = 0;
		int count = 0;
		String USER_ID = null;
		String qu = null;
		String strGroupName = "";
		String MID = "NanakoDB.getGroupName(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);
		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select G.GROUP_NAME from usermaster U, groupmaster G");
			sb.append(" where U.USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			// NOTNULL is PostgreSQL's shorthand for IS NOT NULL. groupId is written as a quoted
			// literal.
			sb.append(" and U.GROUP_ID = G.GROUP_ID and (G.GROUP_ID NOTNULL and G.GROUP_ID = '");
			sb.append(groupId);
			sb.append("' ) and ( U.DELETE_FLAG != '1' or U.DELETE_FLAG is null );");
			qu = sb.toString();
			log.debug("getGroupNameQuery:" + qu);
			Statement st = connection.createStatement();
			ResultSet re = st.executeQuery(qu);
			while (re.next())
			{
				strGroupName = re.getString(1);
				count++;
			}
			re.close();
			st.close();
		}
		// 正常なケースでも、本処理は内部の関数呼び出し時にはグループ情報が無い場合もある。だからデバッグログの出力のみとし、エラーコードは返さない。
		if (count != 1)
		{
			strGroupName = "";
			log.debug(MID + " " + qu);
		}
		else
			strGroupName = strGroupName.trim();

		if (LOGGER_INFO)
			log.info(" Exit " + MID);
		return strGroupName;

	}

	//DB サーバーダウン時のエラーコードチェックを行う
	public boolean isDBServerDownErrCode(SQLException sqe)
	{
		// Walks the whole SQLException chain and logs each link's message, SQLState and vendor
		// code. It returns true if any link's SQLState starts with "08" (the SQL standard
		// connection-exception class) or "XX" (PostgreSQL's internal-error class).
		boolean bAns = false;
		// SQLState が以下のクラスで始まる場合はサーバーダウンとみなす。
		String[] DbSvrDnErrCode = { "08", "XX" };
		StringBuffer sb = new StringBuffer();
		SQLException firstSqe = sqe;

		while (sqe != null)
		{
			sb.append("SQLException : ");
			sb.append("Msg=\"");
			sb.append(sqe.getMessage());
			sb.append(", ");
			sb.append("\"SQLState=\"");
			sb.append(sqe.getSQLState());
			sb.append(", ");
			sb.append("\"ErrorCode=\"");
			sb.append(sqe.getErrorCode());
			sb.append("\"");
			log.error(sb.toString());
			// The buffer is cleared after each log call, so each chained exception appears as its
			// own log line.
			sb.delete(0, sb.length());
			// No early exit: every prefix of every link is checked and logged, and one match is
			// enough for true.
			for (int i = 0; i < DbSvrDnErrCode.length; i++)
			{
				if (sqe.getSQLState().startsWith(DbSvrDnErrCode[i]))
				{
					log.error("SQLState ConnectErr or core : " + sqe.getSQLState());
					bAns = true;
				}
			}
			sqe = sqe.getNextException();
		}
		// The stack trace printed is that of the first exception, since sqe has been advanced to
		// the end of the chain by now.
		if (firstSqe != null)
			firstSqe.printStackTrace();

		return bAns;
	}

	/**
	 *  winAccountテーブル更新処理
	 * @param winPW
	 * @param winUser
	 * @param winDomain
	 * @param grpID
	 * @param SMXid
	 * @return　判定結果 true:情報更新 or 登録 完了
	 */
	public boolean setDomainAccount(String winPW, String winUser, String winDomain, int grpID, String SMXid)
	{
		// Adds or replaces the win_account row identified by login ID, group ID and domain name.
		// An existing row gets its user, password and logon time updated; otherwise a new row is
		// inserted. The helper's boolean is returned, or false if the existence check throws.
		boolean bRet = false;
		String MID = "NanakoDB#setDomainAccount( winPW, winUser, winDomain, grpID, SMXid): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("winPW len = " + ((winPW == null) ? 0 : winPW.length()));
			log.debug("winUser = " + winUser);
			log.debug("winDomain = " + winDomain);
			log.debug("grpID = " + grpID);
			log.debug("SMXid = " + SMXid);
		}

		// 内部変数初期化
		StringBuffer sb = new StringBuffer();

		// TBL名設定
		String strTblName = "win_account";
		// DB抽出 Query
		sb.append("SELECT");
		sb.append("    login_id ");
		sb.append("FROM");
		sb.append("    " + strTblName + " ");
		sb.append("WHERE ");
		sb.append("    login_id = '" + Utilities.SQLEscape(SMXid) + "' AND");
		sb.append("    group_id = '" + grpID + "' AND");
		sb.append("    domain_name = '" + Utilities.SQLEscape(winDomain) + "'");
		// 表示用Query文字列化
		String query = sb.toString();
		if (LOGGER_DEBUG)
		{
			log.debug(query);
		}

		try
		{
			Statement statement = connection.createStatement();
			ResultSet resultset = statement.executeQuery(query);
			// Only whether at least one row exists matters; the selected login_id itself is never
			// read.
			if (resultset.first())
			{
				// データ存在 → 更新処理呼び出し
				bRet = setDomainAccountUpdate(winPW, winUser, winDomain, grpID, SMXid);
			}
			else
			{
				// データ無し → 挿入処理呼び出し
				bRet = setDomainAccountInsert(winPW, winUser, winDomain, grpID, SMXid);
			}
		}
		catch (SQLException e)
		{
			log.error("Error NanakoDB#setDomainAccount " + e.getMessage());
			return false;
		}
		return bRet;
	}

	/**
	 *  winAccountテーブル更新処理: last_logon_dateの更新のみ行う
	 * @param winDomain
	 * @param grpID
	 * @param SMXid
	 * @return 更新結果 true:更新成功 false:更新失敗
	 */
	public boolean setDomainAccount(String winDomain, int grpID, String SMXid)
	{
		// Refreshes only last_logon_date to the current time for the login, group and domain, with
		// all values bound. It returns true only when exactly one win_account row changed; a
		// missing row returns false instead of being inserted.
		String MID = "NanakoDB#setDomainAccount( winDomain, grpID, SMXid): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("winDomain = " + winDomain);
			log.debug("grpID = " + grpID);
			log.debug("SMXid = " + SMXid);
		}

		int ret = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ");
		sb.append("    win_account ");
		sb.append("SET ");
		sb.append("    last_logon_date = ? ");
		sb.append("WHERE ");
		sb.append("    login_id=? AND ");
		sb.append("    group_id=? AND ");
		sb.append("    domain_name=? ");
		sb.append(" ;");
		String update = sb.toString();
		if (LOGGER_DEBUG)
		{
			log.debug(update);
		}

		try
		{
			PreparedStatement ps = connection.prepareStatement(update);
			long sys_t = System.currentTimeMillis();
			Timestamp time_data = new Timestamp(sys_t);
			ps.setTimestamp(1, time_data);
			ps.setString(2, SMXid);
			ps.setInt(3, grpID);
			ps.setString(4, winDomain);
			ret = ps.executeUpdate();
			ps.close();
			if (ret != 1)
			{
				log.error("Error Exit " + MID + update);
				return false;
			}
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + update);
			log.error(e.getMessage());
			return false;
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;
	}

	/**
	 * setDomainAccountの一部
	 * データ挿入処理
	 *
	 * @param winPW
	 * @param winUser
	 * @param winDomain
	 * @param grpID
	 * @param SMXid
	 * @return  処理結果 成功/失敗
	 */
	private boolean setDomainAccountInsert(String winPW, String winUser, String winDomain, int grpID, String SMXid)
	{
		// Inserts the win_account row with every value written into the SQL text after escaping,
		// and last_logon_date as Timestamp.toString() text. It returns true for one inserted row
		// and false otherwise or on SQLException.
		String MID = "NanakoDB#setDomainAccountInsert( winPW, winUser, winDomain, grpID, SMXid): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);

		int ret = 0;

		StringBuffer sb = new StringBuffer();
		// TBL名設定
		String strTblName = "win_account";
		sb.append("INSERT INTO " + strTblName + "(");
		sb.append("login_id,");
		sb.append("group_id,");
		sb.append("domain_name,");
		sb.append("domain_user,");
		sb.append("domain_pw,");
		sb.append("last_logon_date");
		sb.append(") ");
		sb.append("VALUES");
		sb.append(" (");
		sb.append("'" + Utilities.SQLEscape(SMXid) + "',");
		sb.append("'" + grpID + "',");
		sb.append("'" + Utilities.SQLEscape(winDomain) + "',");
		sb.append("'" + Utilities.SQLEscape(winUser) + "',");
		// The domain password is stored exactly as passed in, with no ComServ encryption, unlike
		// the CTranTbl password.
		sb.append("'" + Utilities.SQLEscape(winPW) + "',");
		long sys_t = System.currentTimeMillis();
		Timestamp time_data = new Timestamp(sys_t);
		sb.append("'" + time_data + "'");
		sb.append(")");

		String insert = sb.toString();
		if (LOGGER_DEBUG)
			log.debug(insert);

		try
		{
			Statement st = connection.createStatement();
			ret = st.executeUpdate(insert);
			st.close();
			if (ret != 1)
			{
				log.error("Error Exit " + MID + insert);
				return false;
			}
			if (LOGGER_INFO)
				log.info("Exit  " + MID);
			return true;
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + insert);
			log.error(e.getMessage());

			return false;
		}

	}

	/**
	 * setDomainAccountの一部
	 * データ更新処理
	 *
	 */
	private boolean setDomainAccountUpdate(String winPW, String winUser, String winDomain, int grpID, String SMXid)
	{
		// Updates domain_user, domain_pw and last_logon_date for the login, group and domain using
		// bound parameters. It returns true only when exactly one row changed.
		String MID = "NanakoDB#setDomainAccountUpdate( winPW, winUser, winDomain, grpID, SMXid): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);

		int ret = 0;

		StringBuffer sb = new StringBuffer();

		// TBL名設定
		String strTblName = "win_account";
		// The fragments are joined without separators in places, so the spacing inside each
		// appended piece decides the final SQL text.
		sb.append("UPDATE");
		sb.append("    " + strTblName + " ");
		sb.append("SET");
		sb.append("    domain_user = ?,");
		sb.append("    domain_pw = ?,");
		sb.append("    last_logon_date = ?");
		sb.append("WHERE");
		sb.append("    login_id=? AND");
		sb.append("    group_id=? AND");
		sb.append("    domain_name=?");
		sb.append(" ;");

		String update = sb.toString();
		if (LOGGER_DEBUG)
			log.debug(update);

		try
		{
			PreparedStatement ps = connection.prepareStatement(update);
			long sys_t = System.currentTimeMillis();
			Timestamp time_data = new Timestamp(sys_t);
			ps.setString(1, winUser);
			ps.setString(2, winPW);
			ps.setTimestamp(3, time_data);
			ps.setString(4, SMXid);
			ps.setInt(5, grpID);
			ps.setString(6, winDomain);
			ret = ps.executeUpdate();
			ps.close();
			if (ret != 1)
			{
				log.error("Error Exit " + MID + update);
				return false;
			}
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + update);
			log.error(e.getMessage());
			return false;
		}

		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return true;

	}

	/*
	 * 転送ID取得処理
	 */
	public int getTranType(String loginid, int receipt)
	{
		// Same as getTranType(receipt), but the row must also belong to the given login ID, so
		// another login's receipt yields -1.
		String MID = "NanakoDB#getTranType( receipt ): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
		{
			log.debug("Recipt =" + receipt);
			log.debug("loginid =" + loginid);
		}

		int trantype = -1;

		StringBuffer sb = new StringBuffer();
		sb.append("select trantype from ctrantbl WHERE receiptnum=");
		sb.append(receipt);
		// The login ID is quoted and escaped, while the receipt is an unquoted integer.
		sb.append(" AND loginid='");
		sb.append(Utilities.SQLEscape(loginid));
		sb.append("'");
		sb.append(";");
		String QueryString = sb.toString();
		try
		{
			Statement st = connection.createStatement();
			ResultSet re = st.executeQuery(QueryString);
			int ret_c = 0;
			while (re.next())
			{
				trantype = re.getInt("trantype");
				ret_c++;
			}
			st.close();
			if (ret_c != 1)
			{
				return -1;
			}
		}
		catch (SQLException e)
		{
			log.error("Error Exit " + MID + QueryString);
			log.error(e.getMessage());
			return -1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (LOGGER_INFO)
			log.info("Exit  " + MID);
		return trantype;
	}

	// 日付ロック終了日取得処理
	public String getDateLock(String LOGIN_ID, String strWhere)
		throws ClassNotFoundException, FileNotFoundException, IOException, SQLException
	{
		// Returns lock_info.DATE_LOCK_END as raw text for the resolved user. The result is "" when
		// exactly one row holds NULL, and null when the user is unknown or there are no rows. With
		// several rows, the last value read is returned as is.
		boolean dbok = false;
		int ret_c = 0;
		String qu = null;
		String USER_ID = null;
		String DATE_LOCK_END = null;
		String MID = "NanakoDB.getDateLock(String LoginID): ";
		if (LOGGER_INFO)
			log.info("Enter " + MID);
		if (LOGGER_DEBUG)
			log.debug("LoginID= " + LOGIN_ID);
		USER_ID = getUserID(LOGIN_ID, strWhere);
		dbok = (USER_ID != null) && (!USER_ID.equals(""));

		if (dbok)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("select DATE_LOCK_END from lock_info where USER_ID = ");
			sb.append("'");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
			qu = sb.toString();
			Statement st = connection.createStatement();
			ResultSet re = st.executeQuery(qu);
			while (re.next())
			{
				DATE_LOCK_END = re.getString(1);
				ret_c++;
			}
			re.close();
			st.close();
		}
		else
			log.error(MID + "= " + qu);

		// The ret_c == 1 guard keeps the "" conversion for the single-NULL-row case only. No row
		// at all still returns null, so callers can tell "no lock set" from "no lock row".
		if (ret_c == 1 && DATE_LOCK_END == null)
		{
			DATE_LOCK_END = "";
		}
		if (LOGGER_INFO)
			log.info(" Exit " + MID);
		return DATE_LOCK_END;

	}

	/**
	 * DB時間、日付文字列に編集
	 * @return　日付
	 */
	private String createStrNowTime()
	{
		// Uses local time and a new SimpleDateFormat on each call, so no formatter instance is
		// shared between threads. The output has the same layout as the cutoff built in
		// searchReceiptNumWhereMinutes.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");
		return df.format(new Date());
	}

}
