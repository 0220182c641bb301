/*
 * Wraps one JDBC connection opened through DriverManager and passes each java.sql.Connection call
 * on to it, after first checking that the inner connection is still held. The constructor opens
 * the connection and records its creation time, and callers may attach a number to it that is used
 * only in log lines. After close(), the inner reference is dropped, so every later call fails with
 * an SQLException instead of reaching the driver. Three calls differ from a plain pass-through:
 * the statement factories that take no result-set options ask for scrollable, updatable results,
 * and commit() and rollback() do nothing while auto-commit is on.
 */
package jp.co.caldabex.framework.entity;

import java.sql.ResultSet;

/**
 * Wrapper of a java.sql.Connection obtained from DriverManager.
 */
public class SmxDbConnection implements java.sql.Connection {
	/**
	 * The connection every call is passed to; null once close() has completed, and isConnection()
	 * checks for that.
	 */
	private java.sql.Connection _conn;
	/**
	 * Set only when the constructor succeeds; logging and the isConnection() message read it
	 * through toString().
	 */
	private java.util.Date _startTime;
	/**
	 * Starts at 0 and changes only through setConnNum(); this class uses it only in debug output.
	 */
	private long _connNum;

	/**
	 * Kept only so that log and exception messages can name the user; the password is never
	 * stored.
	 */
	private String _strUser;

	/** ロガー。 */
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(SmxDbConnection.class.getName());
	/** デバッグログを出力するかどうかのフラグ。true：出力する、false：出力しない。 */
	private static boolean LOG_DEBUG = logger.isDebugEnabled();

	/**
	 * Create a connection through DriverManager.
	 */
	public SmxDbConnection(String strURL, String strUser, String strPassword)
			throws java.sql.SQLException {
		try {
			_strUser = strUser;
			// A null user selects DriverManager.getConnection(url), so any credentials must then
			// come from the URL or the driver's own settings.
			if (strUser == null) {
				// Without a user, connect with the URL only
				_conn = java.sql.DriverManager.getConnection(strURL);
			} else {
				_conn = java.sql.DriverManager.getConnection(strURL, strUser,
						strPassword);
			}
			// This null check throws inside the try block, so the error is logged here and again
			// by the catch below before it reaches the caller.
			if (_conn == null) {
				logger.error("create Err " + "a new connection pool" + " ("
						+ strURL + "," + strUser + ")");
				throw new java.sql.SQLException("DriverManager.getConnection err");
			} else {
				if (LOG_DEBUG) {
					logger.debug("Created " + "a new connection in pool"
							+ " (" + strURL + "," + strUser + ")");
				}
			}
			_startTime = new java.util.Date();
			_connNum = 0;
		} catch (java.sql.SQLException e) {
			logger.error("SmxDbConnection const Err:" + e.getMessage() + " ("
					+ strURL + "," + strUser + ")");
			// A connection that was opened before the failure is closed here before the exception
			// is rethrown.
			if (_conn != null) {
				_conn.close();
			}
			throw e;
		}
	}

	/**
	 * Returns milliseconds since the epoch, taken at the moment the constructor finished opening
	 * the connection.
	 */
	public final long getStartTime() {
		return _startTime.getTime();
	}

	/**
	 * 接続が存在しなければSQLExceptionを投げる
	 * 
	 * @throws SQLException
	 */
	private final boolean isConnection() throws java.sql.SQLException {
		if (_conn == null) {
			throw new java.sql.SQLException("connection non!("
					+ _strUser + ",ST=" + _startTime.toString() + ")");
		}
		return true;
	}

	/**
	 * 接続が存在しなければSQLClientInfoExceptionを投げる
	 * 
	 * @throws SQLClientInfoException
	 */
	private final boolean isClientConnection() throws java.sql.SQLClientInfoException {
		if (_conn == null) {
			throw new java.sql.SQLClientInfoException();
		}
		return true;
	}

	public long getConnNum() {
		return _connNum;
	}

	/**
	 * Only stores the value and logs it, and nothing here checks for duplicates or range; the
	 * counter is owned by whoever calls this.
	 */
	public void setConnNum(long num) {
		if (LOG_DEBUG) {
			logger.debug("setConnNum(" + num + ")(" + _strUser
					+ ",ST=" + _startTime.toString() + ")");
		}
		_connNum = num;
	}

	public final java.sql.Statement createStatement() 
			throws java.sql.SQLException {
		isConnection();
		// Unlike the JDBC default of forward-only and read-only, asks for a scroll-sensitive,
		// updatable result set; a driver that cannot supply it may fall back to another type and
		// add a warning.
		return _conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
	}

	public final java.sql.PreparedStatement prepareStatement(String sql)
			throws java.sql.SQLException {
		isConnection();
		// Uses the same scroll-sensitive, updatable defaults as createStatement().
		return _conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
	}

	public final java.sql.CallableStatement prepareCall(String sql)
	throws java.sql.SQLException {
		isConnection();
		// Uses the same result-set defaults as the other factories that take only SQL.
		return _conn.prepareCall(sql, ResultSet.TYPE_SCROLL_SENSITIVE,
		ResultSet.CONCUR_UPDATABLE);
	}

	public final String nativeSQL(String sql)
	throws java.sql.SQLException {
		isConnection();
		return _conn.nativeSQL(sql);
	}

	public final void setAutoCommit(boolean autoCommit) 
	throws java.sql.SQLException {
		isConnection();
		_conn.setAutoCommit(autoCommit);
	}

	public final boolean getAutoCommit()
	throws java.sql.SQLException {
		isConnection();
		return _conn.getAutoCommit();
	}

	public final void commit() throws java.sql.SQLException {
		isConnection();
		// With auto-commit on, the commit never reaches the driver, so the call does nothing
		// instead of raising the driver's error.
		if(false == _conn.getAutoCommit()) {
			_conn.commit();
		}
	}

	public final void rollback() throws java.sql.SQLException {
		isConnection();
		// Follows the same auto-commit rule as commit(), which rollback(Savepoint) does not
		// follow.
		if(false == _conn.getAutoCommit()) {
			_conn.rollback();
		}
	}

	public final void close() throws java.sql.SQLException {
		isConnection();
		// If the driver's close throws, _conn keeps its reference and the wrapper still counts as
		// open.
		_conn.close();
		// Clearing the reference means that a second close(), or isClosed() after close(), throws
		// from isConnection() instead of returning normally.
		_conn = null;
		if (LOG_DEBUG) {
			logger.debug("close(" + _connNum + ")("
					+ _strUser + ",ST=" + _startTime.toString() + ")");
		}
	}

	public final boolean isClosed() throws java.sql.SQLException {
		// Returns true only when the driver itself reports the connection closed; after this
		// wrapper's close() the method throws instead.
		isConnection();
		return _conn.isClosed();
	}

	public final java.sql.DatabaseMetaData getMetaData()
	throws java.sql.SQLException {
		isConnection();
		return _conn.getMetaData();
	}

	public final void setReadOnly(boolean readOnly)
	throws java.sql.SQLException {
		isConnection();
		_conn.setReadOnly(readOnly);
	}

	public final boolean isReadOnly()
	throws java.sql.SQLException {
		isConnection();
		return _conn.isReadOnly();
	}

	public final void setCatalog(String catalog)
	throws java.sql.SQLException {
		isConnection();
		_conn.setCatalog(catalog);
	}

	public final String getCatalog()
	throws java.sql.SQLException {
		isConnection();
		return _conn.getCatalog();
	}

	public final void setTransactionIsolation(int level) 
	throws java.sql.SQLException {
		isConnection();
		_conn.setTransactionIsolation(level);
	}

	public final int getTransactionIsolation() 
	throws java.sql.SQLException {
		isConnection();
		return _conn.getTransactionIsolation();
	}

	public final java.sql.SQLWarning getWarnings() 
	throws java.sql.SQLException {
		isConnection();
		return _conn.getWarnings();
	}

	public final void clearWarnings() 
	throws java.sql.SQLException {
		isConnection();
		_conn.clearWarnings();
	}

	public final java.sql.Statement createStatement(
			int resultSetType, int resultSetConcurrency)
	throws java.sql.SQLException {
		isConnection();
		// Passes the caller's type and concurrency through unchanged, unlike the no-option factory
		// above.
		return _conn.createStatement(resultSetType, resultSetConcurrency);
	}

	public final java.sql.PreparedStatement prepareStatement(
			String sql,
			int resultSetType,
			int resultSetConcurrency)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareStatement(sql,resultSetType,resultSetConcurrency);
	}

	public final java.sql.CallableStatement prepareCall(
			String sql, int resultSetType, int resultSetConcurrency)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareCall(sql,resultSetType,resultSetConcurrency);
	}

	public final java.util.Map<String, Class<?>> getTypeMap()
	throws java.sql.SQLException {
		isConnection();
		return _conn.getTypeMap();
	}

	public final void setTypeMap(java.util.Map<String, Class<?>> map) 
	throws java.sql.SQLException {
		isConnection();
		_conn.setTypeMap(map);
	}

	public final void setHoldability(int holdability)
	throws java.sql.SQLException {
		isConnection();
		_conn.setHoldability(holdability);
	}

	public final int getHoldability()
	throws java.sql.SQLException {
		isConnection();
		return _conn.getHoldability();
	}
	public final java.sql.Savepoint setSavepoint()
	throws java.sql.SQLException {
		isConnection();
		return _conn.setSavepoint();
	}
	public final java.sql.Savepoint setSavepoint(String name)
	throws java.sql.SQLException {
		isConnection();
		return _conn.setSavepoint(name);
	}

	public final void rollback(java.sql.Savepoint savepoint)
	throws java.sql.SQLException {
		isConnection();
		// Passes the call on even when auto-commit is on, so the driver decides what happens.
		_conn.rollback(savepoint);
	}
	public final void releaseSavepoint(java.sql.Savepoint savepoint)
	throws java.sql.SQLException {
		isConnection();
		_conn.releaseSavepoint(savepoint);
	}

	public final java.sql.Statement createStatement(
			int resultSetType, 
			int resultSetConcurrency, 
			int resultSetHoldability)
	throws java.sql.SQLException {
		isConnection();
		return _conn.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability);
	}

	public final java.sql.PreparedStatement prepareStatement(
			String sql, 
			int resultSetType, 
			int resultSetConcurrency, 
			int resultSetHoldability)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareStatement(sql,resultSetType,
				resultSetConcurrency,resultSetHoldability);
	}
	public final java.sql.CallableStatement  prepareCall(
			String sql, 
			int resultSetType, 
			int resultSetConcurrency, 
			int resultSetHoldability)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareCall(sql,resultSetType,
				resultSetConcurrency,resultSetHoldability);
	}

	public final java.sql.PreparedStatement prepareStatement(
			String sql, int autoGeneratedKeys)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareStatement(sql,autoGeneratedKeys);
	}

	public final java.sql.PreparedStatement prepareStatement(
			String sql, int[] columnIndexes)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareStatement(sql,columnIndexes);
	}

	public final java.sql.PreparedStatement prepareStatement(
			String sql, String[] columnNames)
	throws java.sql.SQLException {
		isConnection();
		return _conn.prepareStatement(sql,columnNames);
	}

	@Override
	public java.sql.Array createArrayOf(String typeName, Object[] elements)
			throws java.sql.SQLException {
		isConnection();
		return _conn.createArrayOf(typeName, elements);
	}
	@Override
	public java.sql.Blob createBlob()
			throws java.sql.SQLException {
		isConnection();
		return _conn.createBlob();
	}
	@Override
	public java.sql.Clob createClob()
			throws java.sql.SQLException {
		isConnection();
		return _conn.createClob();
	}
	@Override
	public java.sql.NClob createNClob()
			throws java.sql.SQLException {
		isConnection();
		return _conn.createNClob();
	}
	@Override
	public java.sql.SQLXML createSQLXML()
			throws java.sql.SQLException {
		isConnection();
		return _conn.createSQLXML();
	}
	@Override
	public java.sql.Struct createStruct(String typeName, Object[] attributes)
			throws java.sql.SQLException {
		isConnection();
		return _conn.createStruct(typeName, attributes);
	}
	@Override
	public java.util.Properties getClientInfo() 
			throws java.sql.SQLException {
		isConnection();
		return _conn.getClientInfo();
	}
	@Override
	public String getClientInfo(String name) 
			throws java.sql.SQLException {
		isConnection();
		return _conn.getClientInfo(name);
	}
	@Override
	public boolean isValid(int timeout) 
			throws java.sql.SQLException {
		isConnection();
		return _conn.isValid(timeout);
	}
	@Override
	public void setClientInfo(java.util.Properties properties) 
			throws java.sql.SQLClientInfoException {
		// The check raises SQLClientInfoException because of the throws clause that setClientInfo
		// must keep.
		isClientConnection();
		_conn.setClientInfo(properties);
	}
	@Override
	public void setClientInfo(String name, String value) 
			throws java.sql.SQLClientInfoException {
		isClientConnection();
		_conn.setClientInfo(name,value);
	}

	/**
	 * Asks the inner connection, so the answer describes the driver's object rather than this
	 * wrapper.
	 */
	public boolean isWrapperFor(Class<?> iface)
			throws java.sql.SQLException {
		isConnection();
		return _conn.isWrapperFor(iface);
	}
	
	public <T> T unwrap(Class<T> iface)
			throws java.sql.SQLException {
		isConnection();
		// Returns what the inner connection unwraps to; this wrapper is never returned itself.
		return _conn.unwrap(iface);
	}

	public void setSchema(String schema)
			throws java.sql.SQLException {
		isConnection();
		_conn.setSchema(schema);
	}

	public String getSchema()
			throws java.sql.SQLException {
		isConnection();
		return _conn.getSchema();
	}

	public void abort(java.util.concurrent.Executor executor)
			throws java.sql.SQLException {
		isConnection();
		// The inner reference is kept after abort, so later calls still reach the driver, which
		// decides how to respond.
		_conn.abort(executor);
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds)
			throws java.sql.SQLException {
		isConnection();
		// The timeout is passed on unchanged; this class checks neither its sign nor its size.
		_conn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout()
			throws java.sql.SQLException {
		isConnection();
		return _conn.getNetworkTimeout();
	}
}
