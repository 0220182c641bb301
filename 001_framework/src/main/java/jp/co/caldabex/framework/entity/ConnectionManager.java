/*
 * Keeps one process-wide set of named JDBC connection pools, built from the properties that
 * Utilities.getProperties() returns. getInstance() creates the singleton on its first call. Its
 * constructor registers the listed drivers, builds one pool for each "<name>.url" key (each pool
 * fills on demand) and reads the shared wait, validation and recycling settings. Callers borrow
 * through getConnection(name), which waits up to waitTime ms on the pool's monitor. They hand
 * connections back through freeConnection (for reuse) or destroyConnection (for broken ones);
 * apart from a rejected duplicate return, these lower the pool's checked-out count and wake
 * waiting borrowers. Pools read the outer instance's settings directly, so initialize() sets them
 * all before getInstance() returns, and release() closes idle connections and deregisters the
 * drivers at shutdown.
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
 * コネクションを管理するクラス.
 *
 * このクラスはシングルトンであり、唯一のインスタンスをgetInstance()から取得する.
 * 各処理からコネクションを使用する場合には、getConnection()よりコネクションを取得し、
 * 使用終了後は行儀よくfreeConnection()で返却すること.
 * JDBCドライバとコネクションプールの設定は、プロパティファイルに記述する.
 *
 */
public class ConnectionManager {

    /**
     * ロガーオブジェクトを宣言する.
     */
    private static Logger logger =
            Logger.getLogger(ConnectionManager.class.getName());

    /**
     * デバッグ出力の可否.
     * 関数が呼ばれる毎にロガーの関数を呼び出さなくて済むよう、
     * 予め最初にデバッグ出力が可能であることを降りておく.
     * パフォーマンス向上の為に行う.
     */
    private static boolean LOG_DEBUG = logger.isDebugEnabled();

    /**
     * JDBC drivers registered by loadDrivers, kept so that release() deregisters exactly these
     * instances.
     */
    private Vector drivers = new Vector();
    /**
     * Pools keyed by the text before ".url", e.g. "main" for "main.url"; getConnection,
     * freeConnection and destroyConnection look pools up here, and an unknown name yields null.
     */
    private Hashtable pools = new Hashtable();
    /**
     * Created lazily; the synchronized getInstance() guards the creation.
     */
    private static ConnectionManager instance;
    /**
     * Milliseconds a borrower waits for a connection; the default is 2000, which is also used when
     * the property is not an integer.
     */
    private int waitTime;
    /**
     * Runs validationQuery on an idle connection before it is handed out; enabled only when the
     * property is exactly "1".
     */
    private boolean testOnBorrow;
    /**
     * Runs validationQuery when a connection is returned; the same "1" rule applies.
     */
    private boolean testOnReturn;
    /**
     * SQL run by both checks; the first row of its result is read, and with debug logging a column
     * named version is printed.
     */
    private String validationQuery = null;
    /**
     * Number of returns after which a connection is closed instead of pooled; 0 means no limit.
     */
    private int poolMaxConnectCount;
    /**
     * Maximum age in ms of an idle connection before reuse; configured in minutes and converted in
     * initialize().
     */
    private int poolMaxConnectTime;

    /**
     * コンストラクタ. 各種変数を初期化する.
     */
    private ConnectionManager() {
        // All settings and pools are set up here, before getInstance() hands out the instance.
        initialize();
    }

    /**
     * コネクションプールを作成する.
     *
     * @param props プロパティファイル
     */
    private void createPools(Properties props) {
        Enumeration e = props.propertyNames();

        /* プロパティを全て読み通して、コネクションプールの設定項目の終端
         * "**.url"を見つけ出す */
        while (e.hasMoreElements()) {
            String strKey = (String) e.nextElement();
            // Each key ending in ".url" defines one pool; keys such as "<name>.user" are read only
            // through that pool's name.
            if (strKey.endsWith(".url")) {
                // プロパティ名を抽出
                String strDBName = strKey.substring(0, strKey.lastIndexOf("."));

                // url, user, password, maxconnectionを抽出
                String strURL      = props.getProperty(strDBName + ".url");
                // A missing user or password gives null; maxconn defaults to "0", which the pool
                // treats as no limit on checked-out connections.
                String strUser     = props.getProperty(strDBName + ".user");
                String strPassword = props.getProperty(strDBName + ".password");
                String strMaxconn
                        = props.getProperty(strDBName + ".maxconn", "0");

                // 最大接続数の検査
                // エラー時は接続数上限を無しとする
                int iMaxconnNum = 0;
                // A non-integer maxconn is logged and also falls back to 0, i.e. unlimited.
                try {
                    iMaxconnNum = Integer.valueOf(strMaxconn);
                } catch (NumberFormatException ex) {
                    logger.error("Invalid maxconn value " + strMaxconn
                            + " for " + strDBName);
                    iMaxconnNum = 0;
                }

                // コネクションプールを作成してHashtableに格納
                ConnectionPool pool = new ConnectionPool(strDBName, strURL,
                        strUser, strPassword, iMaxconnNum);
                // No connection is opened here; the pool creates connections on first demand.
                pools.put(strDBName, pool);
                if (LOG_DEBUG) {
                    logger.debug("Initialized pool " + strDBName);
                }
            }
        }
    }

    /**
     * 選択したコネクションプールに無効となったコネクションを返却する.
     *
     * @param strDBName コネクションプール名
     * @param conn 破棄するコネクション
     */
    public void destroyConnection(String strDBName, Connection conn) {
        // Unknown pool names are ignored; the pool closes conn and lowers its checked-out count.
        ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
        if (pool != null) {
            pool.destroyConnection(conn);
        }
    }

    /**
     * コネクションをプールに返却する.
     * 使用に問題が無いコネクションを選択したプールに返却する.
     *
     * @param strDBName 対応するコネクションプール名
     * @param conn 返却するコネクション
     * @throws CommonException RDB029, SYS019
     */
    public void freeConnection(String strDBName, Connection conn)
            throws CommonException {
        ConnectionPool pool = (ConnectionPool) pools.get(strDBName);
        // A null connection or an unknown pool name makes the call do nothing.
        if (pool != null && conn != null) {
            try {
                // コネクションとプールの対応が取れているかチェック
                String strConnGetURL
                        = conn.getMetaData().getURL();
                String strConnGetUserName
                        = conn.getMetaData().getUserName();

                // The connection's metadata URL and user must equal the pool's, so a connection
                // cannot go into a pool it did not come from; a mismatch throws RDB029 and leaves
                // the pool's count unchanged.
                if (!strConnGetURL.equals(pool.strURL)
                        || !strConnGetUserName.equals(pool.strUser)) {
                    // 対応しないコネクションはプールへの格納を拒否する
                    logger.fatal("Connection and pool are not in a relation!!");
                    logger.fatal("pool.URL = conn.URL >>> "
                            + pool.strURL
                            + " = "
                            + strConnGetURL);
                    logger.fatal("pool.User = conn.User >>> "
                            + pool.strUser
                            + " = "
                            + strConnGetUserName);
                    throw new CommonException("RDB029");
                }

                // The cast requires a connection that a ConnectionPool created; the pool itself
                // rejects duplicate or illegal returns with RDB029.
                pool.freeConnection((SmxDbConnection) conn);
            } catch (SQLException sqlex) {
                // Only metadata failures reach this point as SYS019; the pool handles its own
                // validation SQLExceptions.
                throw new CommonException("SYS019", sqlex);
            }
        }
    }

    /**
     * 選択したコネクションプールからコネクションを払い出す.
     *
     * @param strName プール名
     * @return コネクション
     * @throws CommonException RDB021, RDB028
     */
    public Connection getConnection(String strName) throws CommonException {
        ConnectionPool pool = (ConnectionPool) pools.get(strName);
        if (pool != null) {
            // Blocks up to waitTime ms; null means no connection could be had for the whole wait,
            // or the pool has been disabled after a connection-reset failure.
            Connection conn = pool.getConnection(waitTime);
            if (conn != null) {
                return conn;
            } else {
                // 接続最大数に到達した為、コネクションプールはコネクションを
                // 作成できなかった時
                logger.fatal(Utilities.getMsg("RDB028"));
                throw new CommonException("RDB028");
            }
        } else {
            // パラメータで渡されたコネクションプールがHashTableに存在しない
            logger.fatal(Utilities.getMsg("RDB021"));
            // The name matches no "<name>.url" property.
            throw new CommonException("RDB021");
        }
    }

    /**
     * ConnectionManagerのインスタンスを返す.
     * シングルトンとしてインスタンスを取得するメソッド
     *
     * @return ConnectionManager (Object)
     */
    public static synchronized ConnectionManager getInstance() {
        // Synchronizing on the class makes concurrent first calls build only one instance.
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * 各種変数の初期化処理.
     */
    private void initialize() {
        // Drivers are registered before the pools are built, and every setting is read here before
        // any borrow can happen.
        Properties props = Utilities.getProperties();

        // JDBCドライバ読込
        loadDrivers(props);

        // コネクションプール作成
        createPools(props);

        // プロパティファイルから値を取得する
        String strTime = props.getProperty("waitTime", "2000");
        // プロパティ変換
        try {
            waitTime = Integer.valueOf(strTime);
        } catch (NumberFormatException ex) {
            // エラー時は2秒に設定
            logger.error("Invalid waitTime value " + strTime);
            waitTime = 2000;
        }
        // プロパティファイルから値を取得する
        String strPoolMaxConnectCount = props.getProperty("poolMaxConnectCount", "10");
        // プロパティ変換
        try {
            poolMaxConnectCount = Integer.valueOf(strPoolMaxConnectCount);
        } catch (NumberFormatException ex) {
            // エラー時は10回に設定
            logger.error("Invalid poolMaxConnection value "
                    + strPoolMaxConnectCount);
            poolMaxConnectCount = 10;
        }
        // プロパティファイルから値を取得する
        String strPoolMaxConnectTime = props.getProperty("poolMaxConnectTime", "110");
        // プロパティ変換
        try {
            poolMaxConnectTime = Integer.valueOf(strPoolMaxConnectTime);
        } catch (NumberFormatException ex) {
            // エラー時は10分に設定
            logger.error("Invalid strPoolMaxConnectTime value "
                    + strPoolMaxConnectTime);
            poolMaxConnectTime = 10;
        }

        // Minutes to milliseconds: the default 110 becomes 110 * 60 * 1000 = 6,600,000 ms, and the
        // fallback 10 becomes 600,000 ms.
        poolMaxConnectTime = poolMaxConnectTime * 60 * 1000;

        // 接触性チェック用SQL文字列取得
        validationQuery = props.getProperty("validationQuery",
                "select version();");

        // Any value other than "1", including "true", disables the check.
        String strOnBorrow = props.getProperty("testOnBorrow", "1");
        testOnBorrow = "1".equals(strOnBorrow);
        String strOnReturn = props.getProperty("testOnReturn", "1");
        testOnReturn = "1".equals(strOnReturn);

        if (LOG_DEBUG) {
            logger.debug("validationQuery: " + validationQuery);
        }
        logger.info("testOnBorrow: " + testOnBorrow);
        logger.info("testOnReturn: " + testOnReturn);

    }

    /**
     * プロパティファイルよりJDBCドライバを読み込む.
     *
     * @param props プロパティ
     */
    private void loadDrivers(Properties props) {
        // Whitespace-separated driver class names; each one is instantiated and registered with
        // DriverManager.
        String strDriverClasses = props.getProperty("drivers");
        StringTokenizer st = new StringTokenizer(strDriverClasses);
        while (st.hasMoreTokens()) {
            String strDriverClassName = st.nextToken().trim();
            try {
                Driver driver = (Driver) (Class
                        .forName(strDriverClassName).newInstance());
                DriverManager.registerDriver(driver);
                drivers.addElement(driver);
                if (LOG_DEBUG) {
                    logger.debug("Registred JDBC driver " + strDriverClassName);
                }
            } catch (Exception e) {
                // A driver that fails is only logged; the remaining names are still tried.
                logger.fatal("Can't register JDBC driver: "
                        + strDriverClassName + ", Exception: " + e);
            }
        }
    }

    /**
     * 全てのコネクションプールを解放する.
     * システムの終了時は必ず行儀よく、これを呼ぶこと
     *
     * @exception Exception
     */
    public synchronized void release() throws Exception {
        // Only idle connections are closed; connections still checked out stay with their holders.
        Enumeration allPools = pools.elements();
        while (allPools.hasMoreElements()) {
            ConnectionPool pool = (ConnectionPool) allPools.nextElement();
            pool.release();
        }
        // Drivers are deregistered after the pools, so idle connections close while their driver
        // is still registered.
        Enumeration allDrivers = drivers.elements();
        while (allDrivers.hasMoreElements()) {
            Driver driver = (Driver) allDrivers.nextElement();
            DriverManager.deregisterDriver(driver);
        }
    }

    /**
     * コネクションプール
     *
     *
     */
    class ConnectionPool {

        /**
         * Idle connections, reused in arrival order: getConnection takes index 0 and
         * freeConnection appends.
         */
        private Vector freeConnections = new Vector();
        /**
         * Connections handed out and not yet returned or destroyed; compared with iMaxConnNum
         * before a new connection is created.
         */
        private int iCheckedOutNum;
        /**
         * The outer freeConnection compares strURL and strUser with a returned connection's
         * metadata.
         */
        private String strDBName, strURL, strUser, strPassword;
        /**
         * 0 means unlimited.
         */
        private int iMaxConnNum;

        /**
         * コネクションプールが利用可能かどうか
         */
        private boolean poolingNotUseFlag = false;

        /**
         * コンストラクタ
         *
         * @param strDBName コネクションプール名
         * @param strURL URL
         * @param strUser ユーザ
         * @param strPassword パスワード
         * @param iMaxConnNum 接続最大数
         */
        public ConnectionPool(String strDBName, String strURL, String strUser,
                String strPassword, int iMaxConnNum) {
            this.iCheckedOutNum = 0;
            this.strDBName = strDBName;
            this.strURL = strURL;
            this.strUser = strUser;
            this.strPassword = strPassword;
            this.iMaxConnNum = iMaxConnNum;
        }

        /**
         * コネクションプールからコネクションを取り出す.
         * スレッドセーフ.
         *
         * @return Connection
         */
        public synchronized Connection getConnection() {
            SmxDbConnection conn = null;

            // A disabled pool hands out nothing, so getConnection(long) returns null too.
            if(poolingNotUseFlag) {
                logger.warn(strDBName + " cannot be used...");
                return null;
            }

            // Each discarded idle connection leads to a recursive call that has already removed it
            // from the list, so the recursion ends when the free list runs empty at the latest.
            if (freeConnections.size() > 0) {
                // プールに空きコネクションがあれば再利用する
                conn = (SmxDbConnection) freeConnections.firstElement();
                freeConnections.removeElementAt(0);

                try {
                    if (conn.isClosed()) {
                        logger.info("Connection is closed!!");
                        // 既に閉じられている場合は再帰的に取得し直す
                        return getConnection();
                    }
                    
                    // Age check: with the default 6,600,000 ms, a connection started 7,200,000 ms
                    // ago is closed and the next one is tried.
                    if (new Date().getTime() > conn.getStartTime()
                            + poolMaxConnectTime) {
                        // 最大接続時間を経過したコネクションを閉じる
                        logger.info("Connection is poolMaxConnectTime!!");
                        try {
                            conn.close();
                        } catch (SQLException connsqlex) {
                            // コネクションが閉じられなかった時の処理
                            logger.error("Connection is poolMaxConnectTime Failed to closing connection!! [getConn] --- "
                                    + connsqlex.getMessage());
                        }
                        // 無効なコネクションをNULLに設定
                        conn = null;
                        // 自分自身で再帰的に取得
                        return getConnection();
                    }


                    // The query runs while the pool's monitor is held, so a slow query delays
                    // every other borrower and returner of this pool.
                    if (testOnBorrow) {
                        long time1 = 0, time2 = 0;
                        // コネクションの接続性を調べる
                        try {
                            Statement stmt = conn.createStatement();
                            time1 = System.currentTimeMillis();
                            ResultSet rs = stmt.executeQuery(
                                    validationQuery);
                            rs.first();
                            if (LOG_DEBUG) {
                                logger.debug(
                                        "version[getConn] >>> "
                                        + rs.getString("version"));
                            }
                            rs.close();
                            stmt.close();
                        } catch (SQLException sqlex) {
                            // The broken connection is closed and another is tried; iCheckedOutNum
                            // is not raised for it.
                            logger.error(
                                    "Getted connection is broken?! --- "
                                    + sqlex.getMessage());
                            if(LOG_DEBUG){
                                time2 = System.currentTimeMillis();
                                logger.debug("testOnBorrow wite time is "
                                        + (time2 - time1) + "ms");
                            }                            
                            try {
                                conn.close();
                            } catch (SQLException connsqlex) {
                                logger.error(
                                        "Failed to closing connection!! [getConn] --- "
                                        + connsqlex.getMessage());
                            }
                            // 無効なコネクションをNULLに設定
                            conn = null;
                            // 自分自身で再帰的に取得
                            Connection connection = getConnection();
                            return connection;
                        }
                    }

                } catch (SQLException ex) {
                    logger.error("Connection is not connection?!:---"
                            + ex.getMessage());
                    // An SQLException from isClosed() is treated like a dead connection: it stays
                    // out of the list and the next one is tried.
                    return getConnection();
                }

            } else if ((iMaxConnNum == 0)
                    || (iCheckedOutNum < iMaxConnNum)) {
                // プールに空きコネクションがなく、最大数未満ならば
                // 新しくコネクションを作成する
                conn = newConnection();
            }

            // conn is null when the free list was empty and either the limit was reached or
            // newConnection failed; e.g. with maxconn 5 and 5 out, nothing is handed out and the
            // count stays at 5.
            if (conn != null) {
                iCheckedOutNum++;
                logger.info("getConnection maxConn=" + String.valueOf(iMaxConnNum)
                        + ";checkout=" + String.valueOf(iCheckedOutNum)
                        + ";freeConnSize=" + String.valueOf(freeConnections.size()));
            }
            return conn;
        }

        /**
         * コネクションプールからコネクションを指定時間内に取り出す.
         *
         * @param timeout 待ち時間
         * @return Connection
         */
        public synchronized Connection getConnection(long timeout) {
                        
            if(poolingNotUseFlag) {
                logger.warn(strDBName + " cannot be used...");
                return null;
            }            
            
            // The deadline is fixed on entry, so the time spent in repeated waits adds up toward
            // timeout.
            long startTime = (new Date()).getTime();
            Connection con;
            // Each pass retries under the monitor; the notifyAll calls in freeConnection and
            // destroyConnection can end the wait early.
            while ((con = getConnection()) == null) {
                
                // Checked after each failed try, because newConnection may have disabled the pool
                // during that try.
                if(poolingNotUseFlag) {
                    return null;
                }                
                
                try {
                    logger.warn("##-- Wait getConnection() --##");
                    // wait releases the monitor so that returns can proceed; an interrupt only
                    // leads on to the deadline check.
                    wait(timeout);
                } catch (InterruptedException e) {
                }
                // Example: with timeout 2000 and a start at t=0, a wake at t=800 retries, while a
                // wake at t=2000 or later returns null.
                if ((new Date()).getTime() - startTime >= timeout) {
                    // Timeout has expired
                    return null;
                }
            }
            return con;
        }

        /**
         * 使用済みのコネクションを返却する.
         * スレッドセーフ.
         *
         * @param conn 使用済みのコネクション
         * @throws CommonException RDB029 二重返却・不正な返却
         */
        public synchronized void freeConnection(SmxDbConnection conn)
                throws CommonException {
            // A null connection is ignored without touching the count or waking waiters.
            if ((conn != null)) {
                //同一オブジェクトを複数回返却しようとする事を防ぐ.
                int iFreeNum = freeConnections.size();
                // Identity check against every idle connection; a duplicate is rejected before the
                // count is lowered.
                for (int i = 0; i < iFreeNum; i++) {
                    SmxDbConnection _conn = (SmxDbConnection) freeConnections.get(i);
                    if (conn == _conn) {
                        logger.fatal("Returned connection already exists!!");
                        throw new CommonException("RDB029");
                    }
                }

                try {
                    
                    // A disabled pool closes returned connections instead of keeping them.
                    if (poolingNotUseFlag) {
                        try {
                            conn.close();
                        } catch (SQLException connsqlex) {
                            logger.error("Failed to closing connection!! [freeConn] --- "
                                    + connsqlex.getMessage());
                        }                        
                        
                        conn = null;
                    } else {
                    
                        // A failing validation query throws SQLException, which is handled below
                        // by closing the connection.
                        if (testOnReturn) {
                            // コネクションの接続性を調べる
                            Statement stmt = conn.createStatement();
                            ResultSet rs = stmt.executeQuery(
                                    validationQuery);
                            rs.first();
                            if (LOG_DEBUG) {
                                logger.debug(
                                        "version[freeConn] >>> "
                                        + rs.getString("version"));
                            }
                            rs.close();
                            stmt.close();
                        }

                    // A return while no connection is checked out is refused with RDB029 after the
                    // connection is closed.
                    if (iCheckedOutNum <= 0 || conn == null) {
                        try {
                            conn.close();
                        } catch (SQLException connsqlex) {
                            logger.error("Failed to closing connection!! [freeConn] --- "
                                    + connsqlex.getMessage());
                        }
                        conn = null;
                        logger.fatal("Illegal return!!");
                        throw new CommonException("RDB029");
                    }

                    // 返却回数の上限なし
                    if(poolMaxConnectCount == 0){
                        // With no limit, every return that passed validation goes back to the idle
                        // list.
                        freeConnections.addElement(conn);
                    }else{
                          // 返却回数を加算
                          conn.setConnNum(conn.getConnNum()+1);
                          // 使用回数が上限内ならば,コネクションをキャッシュに格納
                          if (conn.getConnNum() < poolMaxConnectCount  && conn.getAutoCommit() ) {
                              // Example with poolMaxConnectCount 10: the 9th return sets the count
                              // to 9 and keeps the connection, and the 10th sets it to 10 and
                              // closes it; a connection returned with autocommit off is closed
                              // whatever its count.
                              freeConnections.addElement(conn);
                          }else{
                              // 使用回数が上限を超えた場合は廃棄
                              logger.info("Returned connection num Over = "
                                      + conn.getConnNum());
                              try {
                                  conn.close();
                              } catch (SQLException connsqlex) {
                                  logger.error("Failed to closing connection!! [freeConn] --- "
                                          + connsqlex.getMessage());
                              }
                              conn = null;
                          }
                    }
                    }
                } catch (SQLException sqlex) {
                    // 切断された古いコネクションが返却される場合を考慮
                    logger.info("Returned connection is broken?! --- "
                            + sqlex.getMessage());
                    // A connection whose validation failed is closed and dropped, not pooled.
                    try {
                        conn.close();
                        conn = null;
                    } catch (SQLException connsqlex) {
                        logger.error("Failed to closing connection!! [freeConn] --- "
                                + connsqlex.getMessage());
                        conn = null;
                    }
                } finally {
                    // Runs on every path through the try, including the RDB029 refusal, so each
                    // call that passes the duplicate check lowers the count by one.
                    iCheckedOutNum--;
                }
                logger.info("freeConnection maxConn=" + String.valueOf(iMaxConnNum)
                        + ";checkout=" + String.valueOf(iCheckedOutNum)
                        + ";freeConnSize=" + String.valueOf(freeConnections.size()));
                // Wakes threads waiting in getConnection(long), whether or not the connection was
                // kept.
                notifyAll();
            }
        }

        /**
         * (未使用)<BR>コネクションを取得する.
         * 新しいコネクションを取得する
         *
         * @return Connection
         */
        public Connection getNewConnection() {
            Connection conn = null;
            
            if(poolingNotUseFlag) {
                logger.warn(strDBName + " cannot be used...");
                return null;
            }
            
            // Skips the idle list and opens a new connection when below the limit; the count rises
            // as on a normal borrow, so the connection must come back through freeConnection or
            // destroyConnection.
            if ((iMaxConnNum == 0) || (iCheckedOutNum < iMaxConnNum)) {
                // プールが最大数未満の時
                // 新しくコネクションを作成する
                conn = newConnection();
            }

            if (conn != null) {
                iCheckedOutNum++;
            }
            return conn;
        }

        /**
         * 新しくコネクションを作成する.
         * プライベートメソッド.
         *
         * @return Connection
         */
        private SmxDbConnection newConnection() {
            SmxDbConnection conn = null;
            try {
                // Any SQLException here leaves the count unchanged and makes the method return
                // null.
                conn = new SmxDbConnection(strURL, strUser, strPassword);
            } catch (SQLException e) {
                // Only a failure whose message contains a connection-reset socket error disables
                // the pool; for other failures the method just returns null, and later calls try
                // again.
                if (e.getMessage().indexOf(
                        "java.net.SocketException: Connection reset") != -1) {

                    logger.fatal("Abnormality was detected from the "
                            + strDBName + ".");
                    
                    // Once set, every getConnection variant returns null and returned connections
                    // are closed.
                    poolingNotUseFlag = true;
                }

                logger.fatal("Can't create a new connection for "
                        + strURL, e);

                return null;
            }
            return conn;
        }

        /**
         * 無効となったコネクションを廃棄する.
         * 使用中のカウンタをデクリメントする.
         *
         * @param conn 無効となったコネクション
         */
        public synchronized void destroyConnection(Connection conn) {
            // Closes without validation; the count drops even when close fails.
            try {
                conn.close();
            } catch (SQLException ex) {
                conn = null;
            }
            iCheckedOutNum--;
            notifyAll();
        }

        /**
         * プールのすべてのコネクションを解放する
         */
        public synchronized void release() {
            // Closes every idle connection and empties the list; checked-out connections and
            // iCheckedOutNum are not touched.
            Enumeration allConnections = freeConnections.elements();
            while (allConnections.hasMoreElements()) {
                Connection conn = (Connection) allConnections.nextElement();
                try {
                    conn.close();
                    if (LOG_DEBUG) {
                        logger.debug("Closed connection for pool "
                                + strDBName);
                    }
                } catch (SQLException e) {
                    logger.error("Can't close connection for pool "
                            + strDBName, e);
                }
            }
            freeConnections.removeAllElements();
        }

        /**
         * プールのすべてのコネクションを解放する
         */
        private void poolingRelease() {
            // The same steps as release(), but without taking the pool's monitor.
            Enumeration allConnections = freeConnections.elements();
            while (allConnections.hasMoreElements()) {
                Connection conn = (Connection) allConnections.nextElement();
                try {
                    conn.close();
                    if (LOG_DEBUG) {
                        logger.debug("Closed connection for pool "
                                + strDBName);
                    }
                } catch (SQLException e) {
                    logger.error("Can't close connection for pool "
                            + strDBName, e);
                }
            }
            freeConnections.removeAllElements();
        }        
    }
}
