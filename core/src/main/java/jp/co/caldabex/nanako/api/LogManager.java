/*
 * Writes access-log and operation-log rows by building SQL INSERT text for the access_log or
 * operation_log table, and routes each row by a switch value to a local database, a two-step log
 * database, both, or (for the Srv variants) the NWAPI log call instead of the log database. The
 * static initializer loads the extension list used by exceptionExt and the default switch used by
 * overloads that take no iSwitch. Overloads fill in the current time or the default switch and
 * delegate to the nine-argument builders, which escape string fields with Utilities.SQLEscape and
 * pass the text to writeLog or writeLogSrv. writeAccessLogWithAlert first tries to send an alert
 * mail, logs and swallows any failure, then writes the access log. The message and htMessage
 * fields are shared static state overwritten by every mail send.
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
import jp.co.caldabex.nanako.admin.bean.UserAliasLock;
import jp.co.caldabex.nanako.common.RO_log;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ログ管理を行うクラス
 *
 */
public class LogManager{
	public static final String revision = "$Revision: 1.34.4.4.6.1 $";
	private static Logger   logger = Logger.getLogger(LogManager.class.getName());

	/**
	 * Static and reassigned on every doSendMail call, so all threads sharing this class see the
	 * last template loaded.
	 */
	static SendMessage message = null;
	static Hashtable htMessage = null;
	/**
	 * Comma-split user property "exceptionExt"; stays null if loading fails, in which case
	 * exceptionExt returns false for every input.
	 */
	static String[] strExceptionExt = null;

	static {
		// Runs once at class load, so both properties are read before any log method can run and
		// are never reloaded.
		init();
	}
	/**
	 * Declared after the static block but has no initializer, so the value set by init() is kept;
	 * it is the switch (1, 2 or 3) used by overloads that take no iSwitch.
	 */
	private static int writeServer;
	private static void init() {
		logger.debug("init():start!");
		try {
			strExceptionExt = Utilities.getUserProperty("exceptionExt",',');
		} catch (Exception e) {logger.error("init():userProperty -> exceptionExt load error");}
		try {
			writeServer = Integer.parseInt(Utilities.getApplProperty("writeServer"));
		} catch (Exception e) {
			// Used when the property is absent or not an integer, so by default rows go to the log
			// database only.
			writeServer = 2;
		}
		logger.debug("init():end!");
	}

	/**
	 * All members are static; instances are never created.
	 */
	private LogManager(){

	}
	/**
	 * アクセスログの書き込み
	 * @param strInfo_origin 情報元
	 * @param strLogin_ID ログインID
	 * @param groupId グループID
	 * @param strIP_address IPアドレス
	 * @param strAction 動作種別
	 * @param strStatus ステータス
	 * @param strOther その他
	 */
	public static void writeAccessLog( String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{
		// Timestamp taken at call time, so the row records when the caller logged, not when the
		// insert ran.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		writeAccessLog(writeServer, ts, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}
	/**
	 * Same as writeAccessLog, except that for switch 2 or 3 the log-database part goes through
	 * NWAPI rather than the logdb connections.
	 */
	public static void writeAccessLogSrv( String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		writeAccessLogSrv(writeServer, ts, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	public static void writeAccessLog(Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{
		writeAccessLog(writeServer, strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}
	public static void writeAccessLogSrv(Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{
		writeAccessLogSrv(writeServer, strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Every value is wrapped in single quotes except groupId, which is appended as a bare number;
	 * the timestamp goes in through Timestamp.toString, in the form yyyy-mm-dd hh:mm:ss.fffffffff.
	 */
	public static void writeAccessLog(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{

		StringBuffer sbQuery = new StringBuffer();

        sbQuery.append( "insert into access_log (" );
        sbQuery.append( "TIME_STAMP, INFO_ORIGIN, LOGIN_ID, GROUP_ID, IP_ADDRESS, ACTION, STATUS, OTHER" );
        sbQuery.append( ") values ('" );
        sbQuery.append( strTime_stamp );
		sbQuery.append( "','" );
		sbQuery.append( Utilities.SQLEscape(strInfo_origin) );
		sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strLogin_ID) );
        sbQuery.append( "'," );
        sbQuery.append( groupId );
        sbQuery.append( ",'" );
        // A null IP address is appended by StringBuffer as the text null, so the column receives
        // that four-letter string inside the quotes.
        sbQuery.append( strIP_address == null ? null : Utilities.SQLEscape(strIP_address) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strAction) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strStatus) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strOther) );
        sbQuery.append( "')" );

		writeLog(iSwitch, new String(sbQuery));
	}

	public static void writeAccessLogSrv(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{
		StringBuffer sbQuery = new StringBuffer();

        sbQuery.append( "insert into access_log (" );
        sbQuery.append( "TIME_STAMP, INFO_ORIGIN, LOGIN_ID, GROUP_ID, IP_ADDRESS, ACTION, STATUS, OTHER" );
        sbQuery.append( ") values ('" );
        sbQuery.append( strTime_stamp );
		sbQuery.append( "','" );
		sbQuery.append( Utilities.SQLEscape(strInfo_origin) );
		sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strLogin_ID) );
        sbQuery.append( "'," );
        sbQuery.append( groupId );
        sbQuery.append( ",'" );
        sbQuery.append( strIP_address == null ? null : Utilities.SQLEscape(strIP_address) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strAction) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strStatus) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strOther) );
        sbQuery.append( "')" );

		// Passes both the finished SQL (used for the local copy) and the raw fields (used by
		// NWAPI), since the two targets take different inputs.
		writeLogSrv(iSwitch, new String(sbQuery), strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
	}

	/**
	 * Returns true when the part of strOther before the first '?' ends with any configured
	 * extension; e.g. with {".gif"} and "img/a.gif?x=1", iPos is 9, exlen is 4, and
	 * startsWith(".gif", 5) matches. Without a '?' the whole string is tested, and the match is
	 * case-sensitive.
	 */
	public static boolean exceptionExt(String strOther) {
		boolean ret = false;
		if(strExceptionExt == null || strOther == null) return false;
		int iPos = strOther.indexOf("?");
		if(iPos == -1)
			iPos = strOther.length();
		for(int i=0;i<strExceptionExt.length;i++) {
			int exlen = strExceptionExt[i].length();
			// The iPos>=exlen check keeps the start offset from going negative for strings shorter
			// than the extension.
			if(iPos>=exlen && strOther.startsWith(strExceptionExt[i], iPos-exlen)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static void writeOperationLog( int iSwitch,Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, String strGroupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{

		StringBuffer sbQuery = new StringBuffer();

        sbQuery.append( "insert into operation_log (" );
        sbQuery.append( "TIME_STAMP,INFO_ORIGIN,LOGIN_ID,GROUP_ID,IP_ADDRESS,ACTION,STATUS,OTHER" );
        sbQuery.append( ") values ('" );
        sbQuery.append( strTime_stamp );
		sbQuery.append( "','" );
		sbQuery.append( Utilities.SQLEscape(strInfo_origin) );
		sbQuery.append( "','" );
		sbQuery.append( Utilities.SQLEscape(strLogin_ID) );
		sbQuery.append( "'," );
        // A null group ID is written as 0; any other value goes through Long.parseLong, so "007"
        // becomes 7, and non-numeric text throws NumberFormatException before anything is written.
        sbQuery.append( (strGroupId==null)?"0":String.valueOf(Long.parseLong(strGroupId)) );
        sbQuery.append( ",'" );
        sbQuery.append( strIP_address == null ? null : Utilities.SQLEscape(strIP_address) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strAction) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strStatus) );
        sbQuery.append( "','" );
        sbQuery.append( Utilities.SQLEscape(strOther) );
        sbQuery.append( "')" );

		writeLog(iSwitch, new String(sbQuery));
	}

	public static void writeOperationLog( int iSwitch,Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int iGroupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception, CommonException, SQLException
	{
		// The int is turned into text only to be parsed back by the String overload, so both
		// overloads share one builder.
		writeOperationLog( iSwitch, strTime_stamp, strInfo_origin, strLogin_ID, String.valueOf(iGroupId), strIP_address, strAction, strStatus, strOther );
	}

	// iSwitch: 1=ローカル, 2=ログDB, 3=両方
    private static void writeLog( int iSwitch, String strQuery )
		throws Exception, CommonException, SQLException
	{
		// A value other than 1, 2 or 3 writes nothing and raises no error; in case 3 the local
		// write comes first, and if it throws, the log database is not attempted.
		switch(iSwitch)
		{
			case 1:
				doWrite( "locallog", strQuery );
				break;
			case 2:
				doWriteLog( "logdb", strQuery );
				break;
			case 3:
				doWrite( "locallog", strQuery );
				doWriteLog( "logdb", strQuery );
		}
    }

    private static void writeLogSrv( int iSwitch, String strQuery, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther)
		throws SQLException, CommonException, Exception
	{
		// Same routing as writeLog, but the log-database branch calls NWAPI with the raw fields
		// instead of running the SQL text.
		switch(iSwitch)
		{
			case 1:
				doWrite( "locallog", strQuery );
				break;
			case 2:
				doWriteLogSrv( strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther );
				break;
			case 3:
				doWrite( "locallog", strQuery );
				doWriteLogSrv( strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther );
				break;
		}
	}

	/**
	 * Runs one statement in its own transaction on the named pooled connection and commits it
	 * before returning.
	 */
	private static void doWrite( String strDBname, String strQuery )
		throws SQLException, CommonException, Exception
	{
		ConnectionManager connManager = ConnectionManager.getInstance();
		Connection conn = null;


		try
		{
			conn = connManager.getConnection( strDBname );
			conn.setAutoCommit( false );

			insertDB( conn, strQuery );
			conn.commit();
		}
		catch( CommonException comex )
		{
			logger.error("getConnection ERROR!!:---" + comex.getErrorCode() );
			throw comex;
		}
		catch( SQLException sqlex )
		{
			logger.error("insertDB ERROR!!:---" + sqlex.getMessage() );
			conn.rollback();
			throw sqlex;
		}
		catch( Exception ex)
		{
			logger.error("doWrite ERROR!!:---" + ex.getMessage() );
			if( conn!=null ) conn.rollback();
			throw ex;
		}
		finally
		{
			// Auto-commit is restored before the connection goes back to the pool, so the next
			// borrower gets it in its default mode.
			if( conn!=null ) conn.setAutoCommit( true );
			if( conn!=null ) connManager.freeConnection( strDBname, conn );
		}

	}

	// 1番目のDBへ書き込み、失敗した場合のみ2番目のDBへ書き込む
	private static void doWriteLog( String strDBname, String strQuery )
		throws SQLException, CommonException, Exception
	{
		// The pool name is built as strDBname plus 1 or 2, so "logdb" resolves to "logdb1" first
		// and "logdb2" only when the first attempt throws.
		ConnectionManager connManager = ConnectionManager.getInstance();
		Connection conn = null;
		for(int i=1;i<=2;i++)
		{
			int logno = i;
			conn = null;
			try
			{
				conn = connManager.getConnection( strDBname + logno );
				conn.setAutoCommit( false );

				insertDB( conn, strQuery );
				conn.commit();
			}
			catch( CommonException comex )
			{
				logger.error("getConnection ERROR!!:---" + comex.getErrorCode() );
				// Continue still runs the finally block, so the failed first connection is
				// released before the second is tried.
				if (i==1) continue;
				throw comex;
			}
			catch( SQLException sqlex )
			{
				logger.error("insertDB ERROR!!:---" + sqlex.getMessage() );
				// conn holds only this attempt's value here, because it is reset to null at the
				// top of each pass.
				conn.rollback();
				// Only a failure on the second database reaches the caller; a failure on the first
				// is logged and otherwise hidden.
				if (i==1) continue;
				throw sqlex;
			}
			catch( Exception ex)
			{
				logger.error("doWrite ERROR!!:---" + ex.getMessage() );
				if( conn!=null ) conn.rollback();
				if (i==1) continue;
				throw ex;
			}
			finally
			{
				if( conn!=null ) conn.setAutoCommit( true );
				// Freed under the same numbered name it was borrowed from, so each connection
				// returns to its own pool.
				if( conn!=null ) connManager.freeConnection( strDBname + logno, conn );
			}
			// Reached only after a successful commit, which ends the loop so the second database
			// is not also written.
			break;
		}

	}

	private static void doWriteLogSrv( Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther )
		throws Exception
	{

		// A new NWAPI is made per row; a nonzero status becomes a plain Exception carrying emsg,
		// which writeLogSrv passes on to the caller.
		NWAPI nwApi = new NWAPI();

		RO_log roLog = nwApi.writeLog(strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther);
		if(roLog.status != 0)
		{
			logger.debug("NWAPI#writeLog(): others status of " + roLog.emsg );
			throw new Exception(roLog.emsg);
		}
		logger.debug("NWAPI#writeLog(): RET_GOOD" );
    }

	private static void insertDB( Connection conn, String strQuery )
		throws SQLException
	{

		// Locks on the connection object so that threads holding the same Connection run their
		// statements one at a time.
		synchronized( conn ){
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(strQuery);
			stmt.close();
		}
	}

	/**
	 * アラートメールを送信し、アクセスログに書き込む。
	 * メール送信のエラーはログ出力のみ行う。
	 */
	public static void writeAccessLogWithAlert(int iSwitch, Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID, int groupId, String strIP_address, String strAction, String strStatus, String strOther)
		throws CommonException, SQLException, Exception
	{

		// An alert is attempted only for a non-null, non-empty login ID; the access log below is
		// written either way.
		if(strLogin_ID != null && !strLogin_ID.equals(""))
		{
			UserAliasLock user = null;
			String loginID = "";
			try
			{
				// The login ID is converted with Utils.convLoginID and the separator from
				// Utils.getRelmeSeparator before the lookup.
				loginID = Utils.convLoginID(strLogin_ID, Utils.getRelmeSeparator());

				user = new UserAliasLock(loginID, groupId, UserAliasLock.UserAliasLockWhere.ENABLE_ALERT_MAIL);
				user.first();

				SetupInfo setup = new SetupInfo();
				setup.first();

				String toMailAddress = "";

				// The user's MAIL is used only when a matching row exists and its ALERT column
				// equals "1"; otherwise the address stays empty, yet doSendMail is still called so
				// the APPEND_MAIL copy can go out.
				if(user.size() != 0 && user.getString("ALERT") != null && user.getString("ALERT").equals("1"))
				{
					logger.debug("User's mail address is found.");
					toMailAddress = user.getString("MAIL");
				}

				//-- mail send
				logger.debug("toMailAddress : " + toMailAddress);
				doSendMail(strLogin_ID,
								toMailAddress,
								setup.getString("MAIL_FROM")
								);

			}
			catch(CommonException ce)
			{
				// Each failure during lookup or sending is logged and swallowed, so a mail problem
				// never stops the access-log write that follows.
				logger.error("AttackLock alert mail send err(CommonException:" + ce.getMessage() + "), LoginID=" + strLogin_ID);
				ce.printStackTrace();
			}
			catch(SQLException se)
			{
				logger.error("AttackLock alert mail send err(SQLException:" + se.getMessage() + "), LoginID=" + strLogin_ID);
				se.printStackTrace();
			}
			catch(Exception e)
			{
				logger.error("AttackLock alert mail send err(Exception:" + e.getMessage() + "), LoginID=" + strLogin_ID);
				e.printStackTrace();
			}
			finally
			{
				if(user != null)
				{
					// A failure while closing is ignored so that it cannot replace or interrupt
					// the log write.
					try{user.close();}catch(SQLException e){ }
					user = null;
				}
			}
		}

		//---- アクセスログに登録
		writeAccessLog(iSwitch, strTime_stamp, strInfo_origin, strLogin_ID, groupId, strIP_address, strAction, strStatus, strOther );
	}

	private static void doSendMail(String strLogin_ID, String strMail_to , String strMail_from)
		throws CommonException, Exception
	{
		String strSubject = null ;
		StringBuffer sbMsg = new StringBuffer();

		SendMail sendmail = SendMail.getInstance();

		// Loads the template row returned by getMessage(3) into the shared static fields on every
		// send.
		message = new SendMessage();

		htMessage = message.getMessage(3);

		// Any non-empty SEND_FLAG enables sending; an empty one skips both mails.
		if( !((String)htMessage.get("SEND_FLAG")).equals("") )
		{
			strSubject = (String)htMessage.get("SUBJECT");
			sbMsg.append((String)htMessage.get("CONTENT"));
			sbMsg.append("\n");

			// The login ID line is added to the body only when LOGIN_ID_FLAG is non-empty.
			if( !((String)htMessage.get("LOGIN_ID_FLAG")).equals("") )
			{
				sbMsg.append("LoginID : ");
				sbMsg.append(strLogin_ID);
				sbMsg.append("\n");
			}

			logger.debug("-------To User------" + (String)htMessage.get("TO_USER"));
			logger.debug("-------strMail_to------" + strMail_to);
			logger.debug("-------strMail_from------" + strMail_from);
			// The user copy is sent only when TO_USER is non-empty, and then to strMail_to even if
			// that is an empty string.
			if( !((String)htMessage.get("TO_USER")).equals("") )
				sendmail.doSendmail( strMail_to, strMail_from, strSubject, sbMsg.toString() );

			logger.debug("-------Append------" + (String)htMessage.get("APPEND_MAIL"));
			// Once SEND_FLAG is set, this second copy goes to the APPEND_MAIL address whether or
			// not the user copy was sent.
			sendmail.doSendmail( (String)htMessage.get("APPEND_MAIL"), strMail_from, strSubject, sbMsg.toString() );

		}
	}
}
