/*
 * Wraps one driver Connection opened through DriverManager and records when it was created and how
 * many times the pool has taken it back; ConnectionManager's pool reads both to retire old or
 * heavily reused connections. Each delegated JDBC method first calls isConnection, which throws
 * SQLException once close has cleared the inner connection, so any use after close fails instead
 * of reaching the driver. The remaining Connection methods are not delegated and return null,
 * false or 0, or do nothing.
 */
package jp.co.caldabex.framework.entity;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * コネクションラッパークラス。
 * 初期化時と現在の時刻をフィールドにもつwrapperクラス
 * 利用されているメソッドのみ機能させている。
 */
public class SmxDbConnection implements Connection {

	/**
	 * Set to null by close; isConnection relies on this to detect a wrapper that was already
	 * closed.
	 */
	private Connection _conn; // 実体
	/**
	 * Creation time that the pool uses for its age limit; it stays fixed for the wrapper's whole
	 * life.
	 */
	private Date _startTime; // 作成日時
	/**
	 * Starts at 0 and changes only through setConnNum.
	 */
	private long _connNum; // 再利用回数
	/**
	 * Used only in log and error messages.
	 */
	private String _strUser;

	private static Logger logger = Logger.getLogger(SmxDbConnection.class.getName());
	private static boolean LOG_DEBUG = logger.isDebugEnabled();

	/**
	 * コンストラクタ。
	 *  接続DB、ユーザー、パスワードにより、DBへの接続先を指定する。
	 * @param strURL
	 * @param strUser
	 * @param strPassword
	 * @throws SQLException
	 */
	public SmxDbConnection(String strURL, String strUser, String strPassword) throws SQLException {
		try {
			_strUser = strUser;
			// A null user selects the URL-only overload, and strPassword is then ignored.
			if (strUser == null) {
				_conn = DriverManager.getConnection(strURL);
			} else {
				_conn = DriverManager.getConnection(strURL, strUser, strPassword);
			}

			// A null result is turned into an SQLException, so callers have only one kind of
			// failure to handle.
			if (_conn == null) {
				logger.error("create Err a new connection pool (" + strURL + "," + strUser + ")");
				throw new SQLException("DriverManager.getConnection err");
			}

			if (LOG_DEBUG)
				logger.debug("Created a new connection in pool (" + strURL + "," + strUser + ")");
			// Set only after a successful connect; the pool's age limit counts from this moment.
			_startTime = new Date();
			_connNum = 0;
		} catch (SQLException e) {
			logger.error("SmxDbConnection const Err:" + e.getMessage() + " (" + strURL + "," + strUser + ")");
			if (_conn != null) {
				_conn.close();
			}
			// The exception is rethrown unchanged so that ConnectionPool.newConnection can look
			// for a connection reset in its message.
			throw e;
		}
	}

	/**
	 * ConnectionPool adds poolMaxConnectTime to this value and compares the sum with the current
	 * time.
	 */
	public final long getStartTime() {
		return _startTime.getTime();
	}

	/**
	 * Returns true or throws; callers ignore the result and rely on the throw to stop before they
	 * touch a null _conn.
	 */
	private final boolean isConnection() throws SQLException {
		if (_conn == null) {
			throw new SQLException(
				"connection non!(" + _strUser + ",ST=" + _startTime.toString() + ")");
		}
		return true;
	}

	public long getConnNum() {
		return _connNum;
	}

	/**
	 * The pool passes getConnNum() + 1 on each return.
	 */
	public void setConnNum(long num) {
		if (LOG_DEBUG)
			logger.debug(
				"setConnNum("
					+ num
					+ ")("
					+ _strUser
					+ ",ST="
					+ _startTime.toString()
					+ ")");
		_connNum = num;
	}

	public final Statement createStatement() throws SQLException {

		isConnection();
		return _conn.createStatement();
	}

	public final PreparedStatement prepareStatement(String sql) throws SQLException {

		isConnection();
		return _conn.prepareStatement(sql);
	}

	public final CallableStatement prepareCall(String sql) throws SQLException {

		isConnection();
		return _conn.prepareCall(sql);
	}

	public final String nativeSQL(String sql) throws SQLException {

		isConnection();
		return _conn.nativeSQL(sql);
	}

	public final void setAutoCommit(boolean autoCommit) throws SQLException {

		isConnection();
		_conn.setAutoCommit(autoCommit);
	}

	public final boolean getAutoCommit() throws SQLException {

		isConnection();
		return _conn.getAutoCommit();
	}

	public final void commit() throws SQLException {

		isConnection();
		_conn.commit();
	}

	public final void rollback() throws SQLException {

		isConnection();
		_conn.rollback();
	}

	/**
	 * A second close throws from isConnection because _conn is already null; the pool catches and
	 * logs that SQLException wherever it closes.
	 */
	public final void close() throws SQLException {

		isConnection();
		_conn.close();
		_conn = null;
		if (LOG_DEBUG)
			logger.debug(
				"close("
					+ _connNum
					+ ")("
					+ _strUser
					+ ",ST="
					+ _startTime.toString()
					+ ")");
	}

	/**
	 * After close this throws rather than returning true; ConnectionPool.getConnection treats that
	 * exception as a dead connection and moves on.
	 */
	public final boolean isClosed() throws SQLException {

		isConnection();
		return _conn.isClosed();
	}

	/**
	 * ConnectionManager.freeConnection reads the URL and user from this to match the connection
	 * with its pool.
	 */
	public final DatabaseMetaData getMetaData() throws SQLException {

		isConnection();
		return _conn.getMetaData();
	}

	public final void setReadOnly(boolean readOnly) throws SQLException {

		isConnection();
		_conn.setReadOnly(readOnly);
	}

	public final boolean isReadOnly() throws SQLException {

		isConnection();
		return _conn.isReadOnly();
	}

	public final void setCatalog(String catalog) throws SQLException {

		isConnection();
		_conn.setCatalog(catalog);
	}

	public final String getCatalog() throws SQLException {

		isConnection();
		return _conn.getCatalog();
	}

	public final void setTransactionIsolation(int level) throws SQLException {

		isConnection();
		_conn.setTransactionIsolation(level);
	}

	public final int getTransactionIsolation() throws SQLException {

		isConnection();
		return _conn.getTransactionIsolation();
	}

	public final SQLWarning getWarnings() throws SQLException {

		isConnection();
		return _conn.getWarnings();
	}
	public final void clearWarnings() throws SQLException {

		isConnection();
		_conn.clearWarnings();
	}
	/**
	 * The pool's validation uses this overload to get a scrollable result set, which first()
	 * needs.
	 */
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

		isConnection();
		return _conn.createStatement( resultSetType, resultSetConcurrency);

	}
	public final PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException {
		isConnection();
		return _conn.prepareStatement( sql, resultSetType, resultSetConcurrency);

	}	
	public final CallableStatement  prepareCall( String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException {
		isConnection();
		return _conn.prepareCall( sql, resultSetType, resultSetConcurrency);

	}
	public final Map<String,Class<?>> getTypeMap() throws SQLException {
		isConnection();
		return _conn.getTypeMap();
	}											
	public final void setTypeMap( Map<String,Class<?>> typeMap)throws SQLException {
		isConnection();
		_conn.setTypeMap(typeMap);
	}			
	public final void setHoldability(int holdability) throws SQLException{
		isConnection();
		_conn.setHoldability(holdability);
	}
	public final int getHoldability() throws SQLException{
		isConnection();
		return _conn.getHoldability();	
	}
	public final Savepoint setSavepoint() throws SQLException{
		isConnection();
		return _conn.setSavepoint();		
	}
	public final Savepoint setSavepoint(String name) throws SQLException{
		isConnection();
		return _conn.setSavepoint(name);	
	}
	public final void rollback(Savepoint savepoint) throws SQLException{
		isConnection();
		_conn.rollback(savepoint);
	}
	public final void releaseSavepoint(Savepoint savepoint) throws SQLException{
		isConnection();
		 _conn.releaseSavepoint(savepoint);
	}
	public final Statement createStatement(int resultSetType, 
										 int resultSetConcurrency, 
										 int resultSetHoldability) throws SQLException{
		isConnection();
		return _conn.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	public final PreparedStatement prepareStatement(String sql, 
                                              int resultSetType, 
                                              int resultSetConcurrency, 
                                              int resultSetHoldability)throws SQLException{
		isConnection();
		return _conn.prepareStatement( sql,  resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	public final CallableStatement prepareCall(String sql, 
                                         int resultSetType, 
                                         int resultSetConcurrency, 
                                         int resultSetHoldability)throws SQLException{
		isConnection();
		return _conn.prepareCall( sql,  resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)throws SQLException{
		isConnection();
		return _conn.prepareStatement( sql, autoGeneratedKeys);
	}
	public final PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException{
		isConnection();
		return _conn.prepareStatement( sql, columnIndexes);
	}
	public final PreparedStatement prepareStatement(String sql, java.lang.String columnNames[]) throws SQLException{
		isConnection();
		return _conn.prepareStatement( sql, columnNames);
	}

	// 以下は未使用のメソッド（機能させていない）
	public Clob createClob() throws SQLException {
		return null;
	}
	public Blob createBlob() throws SQLException {
		return null;
	}
	public NClob createNClob() throws SQLException {
		return null;
	}
	public SQLXML createSQLXML() throws SQLException {
		return null;
	}
	/**
	 * Returns false for any timeout, so a live connection cannot be detected this way; the pool
	 * runs its validation query instead.
	 */
	public boolean isValid(int timeout) throws SQLException {
		return false;
	}
	public void setClientInfo(String name, String value) {
	}
	public void setClientInfo(Properties properties) {
	}
	public String getClientInfo(String name) throws SQLException {
		return null;
	}
	public Properties getClientInfo() throws SQLException {
		return null;
	}
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return null;
	}
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return null;
	}
	/**
	 * Returns null for any interface, including Connection, so callers cannot reach the inner
	 * driver connection through unwrap.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
	public void setSchema(String schema) throws SQLException {
	}
	public String getSchema() throws SQLException {
		return null;
	}
	public void abort(Executor executor) throws SQLException {
	}
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

}
