/*
 * Keeps one process-wide set of JDBC connection pools, one per configured database name, built
 * from the properties that Utilities.getProperties returns. Callers borrow with
 * getConnection(name) and hand the same connection back through freeConnection(name, conn), or
 * through destroyConnection when it is broken; both calls go to the named ConnectionPool. Each
 * pool reuses idle SmxDbConnection wrappers first, dropping those that are closed, too old or fail
 * the validation query, and opens new ones only while it is under its limit. A borrower that finds
 * nothing waits on the pool's monitor until a return wakes it or waitTime runs out; release closes
 * idle connections and deregisters the drivers.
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

/**
 * データベース接続プールクラス。
 */
public class ConnectionManager {

	private static Logger logger = Logger.getLogger(ConnectionManager.class.getName());
 	/**
 	 * Read once when the class loads, so changing the log level later does not switch these debug
 	 * messages on or off.
 	 */
 	private static boolean LOG_DEBUG = logger.isDebugEnabled();

	/** JDBCドライバの登録データ */
	private Vector drivers = new Vector();
	/**
	 * Maps each database name (the key prefix before .url) to its ConnectionPool; it is filled
	 * once in init and only read after that.
	 */
	private Hashtable pools = new Hashtable();
	private static ConnectionManager instance;
	/**
	 * Maximum milliseconds a borrower waits for a connection; the default is 2000, which is also
	 * used when the property is not a number.
	 */
	private int waitTime;
	private boolean testOnBorrow; // borrow時にリクエストを送信して死んだconnectionかどうかを確認する
	private boolean testOnReturn; // return時にリクエストを送信して死んだconnectionかどうかを確認する
	private String validationQuery = null; //コネクションのチェックsql
	/**
	 * Number of returns a connection may have before freeConnection closes it instead of pooling
	 * it; 0 disables the limit.
	 */
	private int poolMaxConnectCount; // コネクションが再利用さられる最大数
	/**
	 * With the default of 110 minutes, init stores 110 × 60 × 1000 = 6,600,000, which borrow
	 * compares against each connection's age.
	 */
	private int poolMaxConnectTime; // コネクションの再利用の最大時間（設定値は分、保持値はミリ秒）

	/*
	 * プロパティからデータベースの接続設定をプールに設定する。
	 * @param p プロパティ
	 */
	private void createPools(Properties p) {
		Enumeration propNames = p.propertyNames();
		while (propNames.hasMoreElements()) {
			String strKey = (String) propNames.nextElement();
			if (strKey.endsWith(".url")) {

				// The name is everything before the last dot, so smx.url yields smx, whose
				// settings are then read from smx.user, smx.password and smx.maxconn.
				String strDBName = strKey.substring(0, strKey.lastIndexOf("."));
				String strURL = p.getProperty(strDBName + ".url");
				String strUser = p.getProperty(strDBName + ".user");
				String strPassword = p.getProperty(strDBName + ".password");
				// A missing maxconn defaults to 0, which the pool treats as no limit on
				// checked-out connections; a value that does not parse also falls back to 0.
				String strMaxconn = p.getProperty(strDBName + ".maxconn", "0");
				int iMaxconnNum;

				try {
					iMaxconnNum = Integer.valueOf(strMaxconn);
				} catch (NumberFormatException ex) {
					logger.error("Invalid maxconn value " + strMaxconn + " for " + strDBName);
					iMaxconnNum = 0;
				}

				// 接続先ごとにプールを作成して登録する。
				ConnectionPool pool = new ConnectionPool(strDBName, strURL, strUser, strPassword, iMaxconnNum);
				pools.put(strDBName, pool);
				if (LOG_DEBUG)
					logger.debug("Initialized pool " + strDBName);
			}
		}
	}

	/**
	 * 壊れたデータベース接続先を破壊する
	 * @param strDBName DB接続簡略名(smx)
	 * @param conn コネクション
	 */
	public void destroyConnection(String strDBName, Connection conn) {
		// Unknown names are ignored; otherwise the pool closes the connection and frees its
		// checked-out slot without putting it back in the free list.
		ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
		if (pool != null) {
			pool.destroyConnection(conn);
		}
	}

	/**
	 * データベース接続の切断を行う
	 * @param strDBName DB接続簡略名(smx)
	 * @param conn コネクション
	 * @throws CommonException
	 */
	public void freeConnection(String strDBName, Connection conn) throws CommonException {
		ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
		// A null connection or an unknown name makes this a no-op.
		if (pool != null && conn != null) {
		    try {	    	
				// The URL and user reported by the driver are compared with the pool's settings,
				// so a connection is not pushed into another database's free list.
				String strConnGetURL = conn.getMetaData().getURL();
				String strConnGetUserName = conn.getMetaData().getUserName();

				if (!((strConnGetURL.equals(pool.strURL))
					&& (strConnGetUserName.equals(pool.strUser)))) {
						
					logger.fatal("Connection and pool are not in a relation!!");
					logger.fatal("pool.URL = conn.URL >>> " + pool.strURL + " = " + strConnGetURL);
					logger.fatal("pool.User = conn.User >>> " + pool.strUser + " = " + strConnGetUserName);
					throw new CommonException("RDB029");
				}
		    	
				// The cast requires a connection obtained from getConnection, since pools hand out
				// only SmxDbConnection wrappers.
				pool.freeConnection((SmxDbConnection) conn);
			} catch (SQLException sqlex) {
				// Metadata failures, such as on a wrapper that is already closed, surface as
				// SYS019, and the pool's count is left unchanged.
				throw new CommonException("SYS019", sqlex);
			}
		}
	}

	/**
	 * データベースのコネクションを取得する。
	 * @param name
	 * @return コネクション
	 * @throws CommonException
	 */
	public Connection getConnection(String name) throws CommonException {
		// Two failures are told apart: RDB021 when no pool is configured for the name, and RDB028
		// when the pool gave nothing within waitTime or is disabled.
		ConnectionPool pool = (ConnectionPool) pools.get(name);
		if (pool != null) {
			Connection conn = pool.getConnection(waitTime);
			if (conn != null) {
				return conn;
			} else {
				logger.fatal(Utilities.getMsg("RDB028"));
				throw new CommonException("RDB028");
			}
		} else {
			logger.fatal(Utilities.getMsg("RDB021"));
			throw new CommonException("RDB021");
		}
	}

	/**
	 * Builds the single manager on the first call; it is synchronized so concurrent first calls
	 * cannot each run init and register the drivers twice.
	 */
	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	private ConnectionManager() {
		init();
	}

	/**
	 * コネクション管理の初期化を行う。
	 * property値を初期化する。
	 */
	private void init() {
		// Drivers are registered before pools are created; pools open no connection here, so the
		// first connection opens only on the first borrow.
		Properties p = Utilities.getProperties();

		loadDrivers(p);// ドライバのロード
		createPools(p);// 接続先の設定をプールに登録

		String strTime = p.getProperty("waitTime", "2000");

		try {
			waitTime = Integer.valueOf(strTime);
		} catch (NumberFormatException ex) {
			logger.error("Invalid waitTime value " + strTime);
			waitTime = 2000;
		}

		String strPoolMaxConnectCount = p.getProperty("poolMaxConnectCount", "10");

		try {
			poolMaxConnectCount = Integer.valueOf(strPoolMaxConnectCount);
		} catch (NumberFormatException ex) {
			logger.error("Invalid poolMaxConnection value " + strPoolMaxConnectCount);
			poolMaxConnectCount = 10;
		}

		String strPoolMaxConnectTime = p.getProperty("poolMaxConnectTime", "110");

		try {
			poolMaxConnectTime = Integer.valueOf(strPoolMaxConnectTime);
		} catch (NumberFormatException ex) {
			logger.error("Invalid strPoolMaxConnectTime value " + strPoolMaxConnectTime);
			// A non-numeric value falls back to 10 minutes, which the next line converts in the
			// same way as a parsed value.
			poolMaxConnectTime = 10;
		}
		poolMaxConnectTime = poolMaxConnectTime * 60 * 1000;

		// The default query returns a column labelled version, which the pool's debug logging
		// reads by name.
		validationQuery = p.getProperty("validationQuery", "select version();");

		String strOnBorrow = p.getProperty("testOnBorrow", "1");
		// Only the exact string 1 turns the check on; any other value, including true, turns it
		// off.
		testOnBorrow = "1".equals(strOnBorrow) ? true : false;

		String strOnReturn = p.getProperty("testOnReturn", "1");
		testOnReturn = "1".equals(strOnReturn) ? true : false;

		if (LOG_DEBUG)
			logger.debug("validationQuery: " + validationQuery);
		logger.info("testOnBorrow: " + testOnBorrow);
		logger.info("testOnReturn: " + testOnReturn);

	}

	/**
	 * DBドライバのロードを行う。drivers属性に値を設定
	 * @param p 設定値
	 */
	private void loadDrivers(Properties p) {
		// The drivers property is a whitespace-separated list of class names; a class that fails
		// to load or instantiate is logged and skipped, so the remaining drivers still register.
		String strDriverClasses = p.getProperty("drivers");
		StringTokenizer st = new StringTokenizer(strDriverClasses);

		while (st.hasMoreTokens()) {
			String strDriverClassName = st.nextToken().trim();

			try {
				Driver driver = (Driver) Class.forName(strDriverClassName).newInstance();
				DriverManager.registerDriver(driver);
				// Each registered Driver is kept so that release can deregister exactly these
				// instances.
				drivers.addElement(driver);
				if (LOG_DEBUG) {
					logger.debug("Registred JDBC driver " + strDriverClassName);
				}
			} catch (Exception e) {
				logger.fatal("Can't register JDBC driver: " + strDriverClassName + ", Exception: " + e);
			}
		}
	}

	/**
	 * コネクションの切断を行う。
	 * @throws Exception
	 */
	public synchronized void release() throws Exception {
		// Pools are drained first and drivers are deregistered after; only idle connections are
		// closed, so connections still checked out stay open.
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

	/**
	 * コネクションプールを管理するクラス（ネストクラス）
	 */
	class ConnectionPool {
		/**
		 * Holds idle wrappers only; borrowed ones are not in here but are counted in
		 * iCheckedOutNum.
		 */
		private Vector freeConnections = new Vector();
		/**
		 * Number of connections currently handed out; the maxconn limit is checked against this,
		 * not against idle plus checked-out.
		 */
		private int iCheckedOutNum = 0;
		private String strDBName;
		private String strURL;
		private String strUser;
		private String strPassword;
		private int iMaxConnNum;
		/**
		 * Set when opening a connection fails with a connection reset; from then on the borrow
		 * methods return null and returned connections are closed instead of pooled.
		 */
		private boolean poolingNotUseFlag = false;

		/**
		 * プールクラスのコンストラクタ。
		 * @param strDBName DB接続簡略名
		 * @param strURL URL
		 * @param strUser ユーザー
		 * @param strPassword パスワード
		 * @param maxConn 最大接続値
		 */
		public ConnectionPool(String strDBName, String strURL, String strUser, String strPassword, int maxConn) {
			this.strDBName = strDBName;
			this.strURL = strURL;
			this.strUser = strUser;
			this.strPassword = strPassword;
			this.iMaxConnNum = maxConn;
		}

		/**
		 * コネクションの取得を行う。（プール内のコネクションを使いまわすため、未使用のもの）
		 * @return データベースコネクション
		 */
		public synchronized Connection getConnection() {
			SmxDbConnection conn = null;

			if (poolingNotUseFlag) {
				logger.warn(strDBName + " cannot be used...");
				return null;
			}

			// Each idle connection that fails a check is dropped and the method calls itself, so
			// it tries the next idle one, and it opens a new connection once the free list is
			// empty.
			if (freeConnections.size() > 0) {
				// Pick the first Connection in the Vector
				// to get round-robin usage
				conn = (SmxDbConnection) freeConnections.firstElement();
				freeConnections.removeElementAt(0);

				// 取り出したコネクションが使用可能か確認する
				try {
					// On a wrapper that was closed through SmxDbConnection.close, isClosed throws
					// SQLException instead of returning true; the outer catch then drops it in the
					// same way.
					if (conn.isClosed()) {
						logger.info("Connection is closed!!");
						return getConnection();
					}

					// pool発行から、一定時間以上経過している場合、閉じて取り直す
					if (new Date().getTime() > (conn.getStartTime() + poolMaxConnectTime)) {
						logger.info("Connection is poolMaxConnectTime!!");

						try {
							conn.close();
						} catch (SQLException connsqlex) {
							logger.error(
								"Connection is poolMaxConnectTime Failed to closing connection!! [getConn] --- "
									+ connsqlex.getMessage());
						}

						conn = null;

						return getConnection();
					}

					// if the connection is broken, retry
					if (testOnBorrow) {
						long time1 = 0;
						long time2 = 0;
						try {
							// rs.first() needs a scrollable result set. The column label "version"
							// fits the default query only.
							Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							time1 = System.currentTimeMillis();
							// Any SQLException from running validationQuery marks the connection
							// as broken, so it is closed and the next idle connection is tried.
							ResultSet rs = stmt.executeQuery(validationQuery);
							rs.first();
							if (LOG_DEBUG)
								logger.debug("version[getConn] >>> " + rs.getString("version"));
							rs.close();
							stmt.close();
						} catch (SQLException sqlex) {
							logger.error("Getted connection is broken?! --- " + sqlex.getMessage());

							if (LOG_DEBUG) {
								time2 = System.currentTimeMillis();
								logger.debug("testOnBorrow wite time is " + (time2 - time1) + "ms");
							}

							try {
								conn.close();

							} catch (SQLException connsqlex) {
								logger.error(
									"Failed to closing connection!! [getConn] --- " + connsqlex.getMessage());
							}

							conn = null;

							return getConnection();
						}

					}
				} catch (SQLException ex) {
					logger.error("Connection is not connection?!:---" + ex.getMessage());
					return getConnection();
				}

			} else if ((iMaxConnNum == 0) || (iCheckedOutNum < iMaxConnNum)) {
				// まだ、コネクションが作成されていない際に実行される。
				conn = newConnection();
			}

			// The count grows only when a connection is actually handed out; with maxconn 5, five
			// checked out and none idle, conn stays null and the caller gets null.
			if (conn != null) {
				iCheckedOutNum++;
				logger.info(
					"getConnection maxConn="
						+ String.valueOf(iMaxConnNum)
						+ ";checkout="
						+ String.valueOf(iCheckedOutNum)
						+ ";freeConnSize="
						+ String.valueOf(freeConnections.size()));
			}
			return conn;
		}

		/**
		 * コネクションの取得を行う。
		 * 
		 * @param timeout
		 * @return Connection コネクション情報
		 */
		public synchronized Connection getConnection(long timeout) {

			if (poolingNotUseFlag) {
				logger.warn(strDBName + " cannot be used...");
				return null;
			}

			// Waits on this pool's monitor, which freeConnection and destroyConnection signal with
			// notifyAll; wait releases the lock so those returns can run in the meantime.
			long startTime = (new Date()).getTime();
			Connection con;
			while ((con = getConnection()) == null) {

				// Checked again because a failed newConnection inside getConnection() can set the
				// flag while this loop runs.
				if (poolingNotUseFlag) {
					return null;
				}

				try {
					logger.warn("##-- Wait getConnection() --##");
					// Each wait may last the full timeout, but the elapsed check below ends the
					// loop; with 2000 ms, a return at 500 ms wakes it for a retry, and if another
					// borrower took that connection, null is returned by about 2000 ms. An
					// interrupt is ignored and leads to the same check.
					wait(timeout);
				} catch (InterruptedException e) {
				}
				if ((new Date()).getTime() - startTime >= timeout) {
					// Timeout has expired
					return null;
				}
			}
			return con;
		}

		/**
		 * 使用したコネクションをフリー状態にする。
		 */
		public synchronized void freeConnection(SmxDbConnection _dbcon) throws CommonException {

			SmxDbConnection dbcon = _dbcon;

			if (dbcon != null) {
				Connection c;
				int iFreeNum = freeConnections.size();
				// Returning a connection that is already idle throws RDB029 before the try, so
				// iCheckedOutNum is not decremented for the duplicate.
				for (int i = 0; i < iFreeNum; i++) {
					c = (Connection) freeConnections.get(i);
					if (dbcon == c) {
						// pooling に存在している
						logger.fatal("Returned connection already exists!!");
						throw new CommonException("RDB029");
					}
				}

				try {
					if (poolingNotUseFlag == true) {
						try {
							dbcon.close();
						} catch (SQLException connsqlex) {
							logger.error(
								"Failed to closing connection!! [freeConn] --- " + connsqlex.getMessage());
						}
						dbcon = null;
					} else {

						// if the connection is broken, drop it
						if (testOnReturn) {
							// With testOnReturn on, a validation failure jumps to the catch below,
							// which closes the connection instead of pooling it.
							Statement stmt = dbcon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							ResultSet rs = stmt.executeQuery(validationQuery);
							rs.first();
							if (LOG_DEBUG)
								logger.debug("version[freeConn] >>> " + rs.getString("version"));
							rs.close();
							stmt.close();
						}

						// A return made while no connection is counted as checked out is rejected
						// with RDB029 after the connection is closed.
						if ((iCheckedOutNum <= 0) || (dbcon == null)) {
							try {
								dbcon.close();
							} catch (SQLException connsqlex) {
								logger.error(
									"Failed to closing connection!! [freeConn] --- " + connsqlex.getMessage());
							}

							dbcon = null;
							logger.fatal("Illegal return!!");
							throw new CommonException("RDB029");
						}

						// Each return increments the wrapper's count and pools it only while the
						// count stays below poolMaxConnectCount; with the default of 10, returns
						// one to nine pool it and the tenth closes it.
						if (poolMaxConnectCount == 0) {
							freeConnections.addElement(dbcon);
						} else {
							dbcon.setConnNum(dbcon.getConnNum() + 1);

							if (dbcon.getConnNum() < poolMaxConnectCount) {
								freeConnections.addElement(dbcon);
							} else {
								logger.info("Returned connection num Over = " + dbcon.getConnNum());

								try {
									dbcon.close();
								} catch (SQLException connsqlex) {
									logger.error(
										"Failed to closing connection!! [freeConn] --- "
											+ connsqlex.getMessage());
								}
								dbcon = null;
							}
						}

					}
				} catch (SQLException sqlex) {
					logger.info("Returned connection is broken?! --- " + sqlex.getMessage());
					try {
						dbcon.close();
						dbcon = null;
					} catch (SQLException connsqlex) {
						logger.error(
							"Failed to closing connection!! [freeConn] --- " + connsqlex.getMessage());

						dbcon = null;
					}
				} finally {
					// Because this is in finally, it runs on every path through the try, including
					// closed, broken and rejected connections, once the duplicate check has
					// passed.
					iCheckedOutNum--;
				}
				logger.info(
					"freeConnection maxConn="
						+ String.valueOf(iMaxConnNum)
						+ ";checkout="
						+ String.valueOf(iCheckedOutNum)
						+ ";freeConnSize="
						+ String.valueOf(freeConnections.size()));
				// Wakes borrowers waiting in getConnection(long) so they try again.
				notifyAll();

			}
		}

		/**
		 * 
		 * @return new connection
		 */
		public Connection getNewConnection() {
			// Opens a fresh connection without looking at idle ones, under the same maxconn limit,
			// and counts it as checked out; unlike getConnection it is not synchronized.
			Connection conn = null;

			if (poolingNotUseFlag) {
				logger.warn(strDBName + " cannot be used...");
				return null;
			}

			if ((iMaxConnNum == 0) || (iCheckedOutNum < iMaxConnNum)) {
				// まだ、コネクションが作成されていない際に実行される。
				conn = newConnection();
			}
			if (conn != null) {
				iCheckedOutNum++;
			}
			return conn;
		}

		/**
		 * 新規コネクションの生成を行う。
		 * @return コネクション
		 */
		private SmxDbConnection newConnection() {
			SmxDbConnection conn = null;
			try {
				// Only a failure whose message contains java.net.SocketException: Connection reset
				// disables the pool; other failures just return null, so a later borrow may try
				// again.
				conn = new SmxDbConnection(strURL, strUser, strPassword);
			} catch (SQLException e) {
				if (e
					.getMessage()
					.indexOf(
						"java.net.SocketException: Connection reset")
					!= -1) {
					logger.fatal("Abnormality was detected from the " + strDBName + ".");
					poolingNotUseFlag = true;
				}
				logger.fatal("Can't create a new connection for " + strURL, e);
				return null;
			}

			return conn;
		}

		/**
		 * コネクションの切断を行うメソッド。
		 * @param conn コネクション
		 */
		public synchronized void destroyConnection(Connection conn) {
			// The slot is freed and waiters are woken even when close fails, and the connection
			// never goes back into the free list.
			try {
				conn.close();
			} catch (SQLException ex) {
				conn = null;
			}
			iCheckedOutNum--;
			notifyAll();
		}

		/**
		 * プールクラスを破壊する。（コネクションを開放する。）
		 */
		public synchronized void release() {
			// Checked-out connections and iCheckedOutNum are left as they are; only the idle list
			// is closed and emptied.
			Enumeration allConnections = freeConnections.elements();
			while (allConnections.hasMoreElements()) {
				Connection con = (Connection) allConnections.nextElement();
				try {
					con.close();
					if (LOG_DEBUG)
						logger.debug("Closed connection for pool " + strDBName);
				} catch (SQLException e) {
					logger.error("Can't close connection for pool " + strDBName, e);
				}
			}
			freeConnections.removeAllElements();
		}

		/**
		 * プールクラスを破壊する。（コネクションを開放する。）
		 * 同期化されていない。未使用。
		 */
		private void poolingRelease() {
			Enumeration allConnections = freeConnections.elements();
			while (allConnections.hasMoreElements()) {
				Connection con = (Connection) allConnections.nextElement();
				try {
					con.close();
					if (LOG_DEBUG)
						logger.debug("Closed connection for pool " + strDBName);
				} catch (SQLException e) {
					logger.error("Can't close connection for pool " + strDBName, e);
				}
			}
			freeConnections.removeAllElements();
		}

	}

}
