/*
 * Keeps named pools of JDBC connections described in the shared application properties. A lazily
 * created single manager registers the listed drivers, builds one ConnectionPool per key ending in
 * .url, and reads the wait time and validation settings that every pool uses. Callers borrow a
 * connection by pool name, with or without a bounded wait, and give it back with freeConnection or
 * drop it with destroyConnection; each pool counts connections out and keeps returned ones in a
 * free list. A pool that sees a connection-reset error on connect stops handing out connections.
 */
package jp.co.caldabex.framework.entity;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class ConnectionManager {

	private static Logger logger = Logger.getLogger(ConnectionManager.class.getName());
	private static boolean LOG_DEBUG = logger.isDebugEnabled();
	private Vector drivers = new Vector();
	private Hashtable pools = new Hashtable();

	class ConnectionPool {
		private Vector freeConnections = new Vector();
		/**
		 * Connections handed out and not yet returned or destroyed; compared with iMaxConnNum,
		 * where 0 means no limit.
		 */
		private int iCheckedOutNum; //現製造接続個数
		private int iMaxConnNum;
		private String strDBName;
		private String strURL;
		private String strUser;
		private String strPassword;
		/**
		 * Set by newConnection on a connection-reset error; once true the get methods return null
		 * and returned connections are closed, and nothing in this class clears it.
		 */
		private boolean poolingNotUseFlag;

		public ConnectionPool(
			String strDBName,
			String strURL,
			String strUser,
			String strPassword,
			int iMaxConnNum) {
				poolingNotUseFlag=false;
			iCheckedOutNum = 0;
			this.strDBName = strDBName;
			this.strURL = strURL;
			this.strUser = strUser;
			this.strPassword = strPassword;
			this.iMaxConnNum = iMaxConnNum;
		}

		public synchronized Connection getConnection() {
			Connection conn = null;
			if (poolingNotUseFlag == true) {
				logger.warn(strDBName + " cannot be used...");
				return null;
			}
			// The oldest free connection is reused first; a closed or failed one is dropped and
			// the method calls itself to try the next free one or open a new one.
			if (freeConnections.size() > 0) {
				conn = (Connection) freeConnections.firstElement();
				freeConnections.removeElementAt(0);
				try {

					if (conn.isClosed()) {
						logger.info("Connection is closed!!");
						conn = getConnection();
						return conn;
					} else {
						// With testOnBorrow the validation query must run and its first row must
						// have a version column; any SQLException closes the connection and
						// retries as above.
						if (testOnBorrow){
							Statement stmt = null;
							ResultSet rs = null;
							long time1 = 0L;
							long time2 = 0L;
							try {
								stmt = conn.createStatement();
								time1 = System.currentTimeMillis();
								rs = stmt.executeQuery(validationQuery);
								//cursor move to 1st row
								rs.first();
								if (LOG_DEBUG) logger.debug("version[getConn] >>> " + rs.getString("version"));
							} catch (SQLException sqlex) {
								logger.error("Getted connection is broken?! --- " + sqlex.getMessage());
								if (LOG_DEBUG) {
									time2 = System.currentTimeMillis();
									logger.debug("testOnBorrow wite time is " + (time2 -time1) + "ms");
								}
								try {
									conn.close();
								} catch (SQLException connsqlex) {
									logger.error("Failed to closing connection!! [getConn] --- " + connsqlex.getMessage());
								}
								conn = null;
								conn = getConnection();
								return conn;
							}
						}
					}
				} catch (SQLException ex) {
					logger.error("Connection is not connection?!:---" + ex.getMessage());
					conn = getConnection();
					return conn;
				}
			} else if (iMaxConnNum == 0 || iCheckedOutNum < iMaxConnNum) {
				conn = newConnection();
			}
			if (conn != null) {
				iCheckedOutNum++;
				logger.info("maxConn="+String.valueOf(iMaxConnNum)+";checkout="+String.valueOf(iCheckedOutNum)+";freeConnSize="+String.valueOf(freeConnections.size()));
			}
			return conn;
		}

		public synchronized Connection getConnection(long timeout) {
			if (poolingNotUseFlag == true) {
				logger.warn(strDBName + " cannot be used...");
				return null;
			}
			// Waits on this pool's monitor, which freeConnection and destroyConnection wake with
			// notifyAll. Elapsed time is checked only after each wait, so with timeout 2000 a wake
			// at 1200 whose retry fails waits up to 2000 more before returning null; with timeout
			// 0 it waits until notified and then returns null without retrying.
			long startTime = new Date().getTime();
			Connection con = null;
			while ((con = getConnection()) == null) {
				if (poolingNotUseFlag == true) {
					return null;
				}
				try {
					logger.warn("##-- Wait getConnection() --##");
					wait(timeout);
				} catch (InterruptedException e) {}
				if ((new Date().getTime() - startTime) >= timeout) {
					// 接続プールからタイムアウトしました。（待時間との超過です）
					return null;
				}
			}
			return con;
		}

		public synchronized void freeConnection(Connection conn) throws CommonException {
			if (conn != null) {
				// Returning a connection already in the free list is refused with RDB029 before
				// the count changes.
				int iFreeNum = freeConnections.size();
				Connection currentConn;
				for (int i = 0; i < iFreeNum; i++) {
					currentConn = (Connection) freeConnections.get(i);
					if (conn == currentConn) {
						logger.error("Returned connection already exists!!");
						throw new CommonException("RDB029");
					}
				}
				Statement stmt = null;
				ResultSet rs = null;
				try {
					if (poolingNotUseFlag == true) {
						try {
							conn.close();
						} catch (SQLException connsqlex) {
							logger.error("Failed to closing connection!! [freeConn] --- " + connsqlex.getMessage());
						}
						conn = null;
					} else {
						// With testOnReturn a failing validation query sends the connection to the
						// catch below, where it is closed instead of pooled.
						if (testOnReturn) {
							stmt = conn.createStatement();
							rs = stmt.executeQuery(validationQuery);
							//cursor move to 1st row
							rs.first();
							if (LOG_DEBUG) logger.debug("version[freeConn] >>> " + rs.getString("version"));
						}
						if (iCheckedOutNum <= 0 || conn == null) {
							logger.error("Illegal return!!");
							throw new CommonException("RDB029");
						}
						freeConnections.addElement(conn);
					}
				} catch (SQLException sqlex) {
					logger.info("Returned connection is broken?! --- " + sqlex.getMessage());
					try {
						conn.close();
						conn = null;
					} catch (SQLException connsqlex) {
						logger.error("Failed to closing connection!! [freeConn] --- " + connsqlex.getMessage());
						conn = null;
					}
				} finally {
					// The count drops on every path through the try, whether the connection was
					// pooled or closed.
					iCheckedOutNum--;
				}
				logger.info("maxConn="+String.valueOf(iMaxConnNum)+";checkout="+String.valueOf(iCheckedOutNum)+";freeConnSize="+String.valueOf(freeConnections.size()));
				// Wakes threads blocked in the timed getConnection so they can retry.
				notifyAll();
			}
		}

		/**
		 * Opens a fresh connection without using the free list, but still under the limit and
		 * still counted; the count only drops again through freeConnection or destroyConnection.
		 */
		public Connection getNewConnection() {
			Connection conn = null;
			if (poolingNotUseFlag == true) {
				logger.warn(strDBName + " cannot be used...");
				return null;
			}
			if (iMaxConnNum == 0 || iCheckedOutNum < iMaxConnNum) {
					conn = newConnection();
			}
			if (conn != null) {
				iCheckedOutNum++;
			}
			return conn;
		}

		private Connection newConnection() {
			Connection conn = null;
			try {
				// With no user setting only the URL is passed to DriverManager.
				if (strUser == null) {
					conn = DriverManager.getConnection(strURL);
				} else {
					conn = DriverManager.getConnection(strURL, strUser, strPassword);
				}
				if (LOG_DEBUG) logger.debug("Created a new connection in pool " + strDBName);
			} catch (SQLException e) {
				// Only an error whose message contains a socket connection reset disables the
				// pool; other failures just return null.
				if (e.getMessage().indexOf("java.net.SocketException: Connection reset") != -1) {
					logger.fatal("Abnormality was detected from the " + strDBName + ".");
					poolingNotUseFlag = true;
				}
				logger.error("Can't create a new connection for " + strURL, e);
				return null;
			}
			return conn;
		}

		/**
		 * Closes and uncounts a connection that is not going back to the free list; a close error
		 * is ignored.
		 */
		public synchronized void destroyConnection(Connection conn) {
			try {
				conn.close();
			} catch (SQLException ex) {
				conn = null;
			}
			iCheckedOutNum--;
			notifyAll();
		}

		/**
		 * Closes only the idle connections in the free list; checked-out connections are not
		 * touched and the count is left as it is.
		 */
		public synchronized void release() {
			Enumeration allConnections = freeConnections.elements();
			while (allConnections.hasMoreElements()) {
				Connection conn = (Connection) allConnections.nextElement();
				try {
					conn.close();
					if (LOG_DEBUG) logger.debug("Closed connection for pool " + strDBName);
				} catch (SQLException e) {
					logger.error("Can't close connection for pool " + strDBName, e);
				}
			}
			freeConnections.removeAllElements();
		}

		private void poolingRelease() {
			Enumeration allConnections = freeConnections.elements();
			while (allConnections.hasMoreElements()) {
				Connection conn = (Connection) allConnections.nextElement();
				try {
					conn.close();
					if (LOG_DEBUG) logger.debug("Closed connection for pool " + strDBName);
				} catch (SQLException e) {
					logger.error("Can't close connection for pool " + strDBName, e);
				}
			}
			freeConnections.removeAllElements();
		}
	}
	private static ConnectionManager instance = null;
	private int waitTime;
	private boolean testOnBorrow;
	private boolean testOnReturn;
	private String validationQuery;

	private ConnectionManager() {
		super();
		validationQuery = null;
		init();
	}

	private void createPools(Properties properties) {
		Enumeration propNames = properties.propertyNames();
		while (propNames.hasMoreElements()) {
			String strKey = (String) propNames.nextElement();
			// Each key ending in .url names a pool, e.g. main.url gives pool main with main.user,
			// main.password and main.maxconn; a missing or non-numeric maxconn becomes 0, which
			// means no limit.
			if (strKey.endsWith(".url")) {
				String strDBName = strKey.substring(0, strKey.lastIndexOf("."));
				String strURL = properties.getProperty(strDBName + ".url");
				String strUser = properties.getProperty(strDBName + ".user");
				String strPassword = properties.getProperty(strDBName + ".password");
				String strMaxconn = properties.getProperty(strDBName + ".maxconn", "0");
				int iMaxconnNum;
				try {
					iMaxconnNum = Integer.valueOf(strMaxconn).intValue();
				} catch (NumberFormatException ex) {
					logger.error("Invalid maxconn value " + strMaxconn + " for " + strDBName);
					iMaxconnNum = 0;
				}
				ConnectionPool pool = new ConnectionPool(strDBName, strURL, strUser, strPassword, iMaxconnNum);
				pools.put(strDBName, pool);
				if (LOG_DEBUG) logger.debug("Initialized pool " + strDBName);
			}
		}
	}

	/**
	 * 接続していたコネクションを破棄する。 コネクションの生死を判断した後に用いる。
	 * @param strDBName
	 * @param conn
	 */
	public void destroyConnection(String strDBName, Connection conn) {
		ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
		if (pool != null) {
			pool.destroyConnection(conn);
		}
	}

	/**
	 * コネクションをプールに返却する。
	 */
	public void freeConnection(String strDBName, Connection conn) throws CommonException {
		ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
		// An unknown pool name or null connection is ignored. The connection's metadata URL and
		// user must match the pool's, so returning it under another pool's name throws RDB029, and
		// a metadata failure becomes SYS019.
		if (pool != null && conn != null) {
			String strConnGetURL = null;
			String strConnGetUserName = null;
			try {
				strConnGetURL = conn.getMetaData().getURL();
				strConnGetUserName = conn.getMetaData().getUserName();
				//コネクションが正しい場合、返却する。
				if (strConnGetURL.equals(pool.strURL) && strConnGetUserName.equals(pool.strUser)) {
					pool.freeConnection(conn);
				} else { //コネクションとプールが一致しない場合、例外を投げる。
					logger.error("Connection and pool are not in a relation!!");
					logger.error("pool.URL = conn.URL >>> " + pool.strURL + " = " + strConnGetURL);
					logger.error("pool.User = conn.User >>> " + pool.strUser + " = " + strConnGetUserName);
					throw new CommonException("RDB029");
				}
			} catch (SQLException sqlex) { //接続できない場合、例外を投げる。
				throw new CommonException("SYS019", sqlex);
			}
		}
	}

	/**
	 * 待たずにプールからコネクションを取得する。
	 */
	public Connection getConnectionNoWait(String strDBName) throws CommonException {
		// Borrows without waiting; null from the pool becomes RDB028 and an unknown name RDB021.
		ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
		Connection conn = null;
		if (pool != null) {
			conn = pool.getConnection();
			if (conn != null) {
				return conn;
			} else { //確立できない場合に例外を投げる
				logger.fatal(Utilities.getMsg("RDB028"));
				throw new CommonException("RDB028");
			}
		} else { //プールが無い場合、例外を投げる
			logger.error(Utilities.getMsg("RDB021"));
			throw new CommonException("RDB021");
		}
	}

	/**
	 * 待時間の間待ってプールからコネクションを取得する。
	 */
	public Connection getConnection(String name) throws CommonException {
		ConnectionPool pool = (ConnectionPool) pools.get(name);
		Connection conn = null;
		if (pool != null) {
			// Uses the waitTime setting as the timeout, with the same error codes as
			// getConnectionNoWait.
			conn = pool.getConnection(waitTime);
			if (conn != null) {
				return conn;
			} else { //確立できない場合に例外を投げる
				logger.fatal(Utilities.getMsg("RDB028"));
				throw new CommonException("RDB028");
			}
		} else { //プールが無い場合、例外を投げる
			logger.error(Utilities.getMsg("RDB021"));
			throw new CommonException("RDB021");
		}
	}

	/**
	 * インスタンスを得る
	 */
	public synchronized static ConnectionManager getInstance() {
		// Lazy creation under the class lock, so init runs once, on the first call.
		if (instance == null) { //クラスインスタンス生成
			instance = new ConnectionManager();
		}
		return instance;
	}

	/**
	 * コネクションを取得する。 ドメインファイルに定義された一覧にのみ対応し、接続する。 コネクションをプールから管理しないため利用時には注意する事。
	 * @param strDBName
	 */
	public Connection getNewConnection(String strDBName) {
		Connection conn = null;
		ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
		if (pool != null) { //コネクションを新しく
			// An unknown name gives null rather than an exception.
			return pool.getNewConnection();
		}
		return conn;
	}

	/*
	 * 対照表文件読み込み、Driver及びPoolの初期化
	 */
	private void init() {
		Properties properties = Utilities.getProperties();
		loadDrivers(properties);

		createPools(properties);
		// waitTime is the millisecond timeout passed to wait, default 2000; a non-numeric value
		// also falls back to 2000.
		String strTime = properties.getProperty("waitTime","2000");
		try{
			waitTime = Integer.valueOf(strTime).intValue();
		} catch (NumberFormatException ex) {
			logger.error("Invalid waitTime value " + strTime);
			waitTime = 2000;
		}
		validationQuery = properties.getProperty("validationQuery","select version();");

		// Only the exact string 1 enables a test, e.g. true or yes turns it off; both default to
		// 1. Pools read these fields when borrowing or returning, so setting them after
		// createPools is enough.
		String strOnBorrow = properties.getProperty("testOnBorrow", "1");
		testOnBorrow = "1".equals(strOnBorrow);

		String strOnReturn = properties.getProperty("testOnReturn", "1");
		testOnReturn = "1".equals(strOnReturn);

		if (LOG_DEBUG) logger.debug("validationQuery: " + validationQuery);
		logger.info("testOnBorrow: " + testOnBorrow);
		logger.info("testOnReturn: " + testOnReturn);
	}

	//JDBCドライバを登録する
	private void loadDrivers(Properties properties) {
		String strDriverClasses = properties.getProperty("drivers");
		// Driver class names are split on whitespace; a class that fails to load or register is
		// logged and skipped, and the rest still load.
		StringTokenizer st = new StringTokenizer(strDriverClasses);
		while (st.hasMoreTokens()) {
			String strDriverClassName = st.nextToken().trim();
			try {
				Driver driver = (Driver) Class.forName(strDriverClassName).newInstance();
				DriverManager.registerDriver(driver);
				drivers.addElement(driver);
				if (LOG_DEBUG) logger.debug("Registred JDBC driver " + strDriverClassName);
			} catch (Exception e) {
				logger.fatal("Can't register JDBC driver: " + strDriverClassName + ", Exception: " + e);
			}
		}
	}

	//全プールのコネクションを閉じ、ドライバの登録を解除する
	public synchronized void release() throws Exception {
		// Closes each pool's idle connections, then deregisters every driver this manager
		// registered.
		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			ConnectionPool pool = (ConnectionPool) allPools.nextElement();
			pool.release();
		}
		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements()) {
			Driver driver = (Driver) allDrivers.nextElement();
			DriverManager.deregisterDriver(driver);
		}
	}

}
