/*
 * Singleton that owns the shared default ACLDB, builds or refreshes per-user ACLDBs on request,
 * and searches an ACLDB's rows by path. The default table is replaced whole, under the instance
 * lock, only after a new one is fully built. Per-user tables are built fresh on each call and are
 * not kept here. Build and update failures are logged as fatal: setACLDB rethrows them, while the
 * per-user methods return null. Virtual paths match by the first fitting prefix in row order, real
 * paths by the longest prefix.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.sql.SQLException;

import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.securitybox.gsb.util.URIControl;

import org.apache.log4j.Logger;

final class DBManager {
    private static Logger logger = Logger.getLogger(DBManager.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    
    private static final DBManager dbManager = new DBManager();
    /**
     * Null until setACLDB first succeeds, so getACLDB can return null before then.
     */
    private ACLDB acldb = null;

    private DBManager() {}
    
    static DBManager getInstance() {
        return dbManager;
    }

    /*--------------------------------------------*/
    
    /**
     * データベースを構築する
     * @throws SQLException
     */
    /*--------------------------------------------*/
    void setACLDB(RO_ACL roacl) throws SQLException {
        try {
            // The new table is built before the lock is taken; a failure leaves the previous table
            // untouched.
            ACLDB acldb_temp = new ACLDB(roacl);
            synchronized(this) {
                acldb = acldb_temp;
            }
        } catch (SQLException ex) {
            logger.fatal("==== Main ACLDB Build Miss ====");
            logger.fatal(ex.toString());
            throw ex;
        }
    }
    
    /*--------------------------------------------*/
    /**
     * ユーザが未定の状態下で
     * データベースを取得する
     * @return db・データベース
     */
    /*--------------------------------------------*/
    ACLDB getACLDB() {
        return acldb;
    }
    
    /**
     * ユーザ情報を含めない状態下で
     * データベースを取得する
     * @return db・データベース
     */
    ACLDB getUserACLDB(RO_ACL roacl) {
        try {
            ACLDB acldb_temp = new ACLDB(roacl);
            return acldb_temp;
        } catch (SQLException ex) {
            logger.fatal("==== User ACLDB Build Miss ====");
            logger.fatal(ex.toString());
            return null;
        }
    }

    /**
     * ユーザ情報を含む状態下で
     * データベースを取得する
     * @return db・データベース
     */
    ACLDB getUserACLDB(RO_ACL roacl, RO_SSO rosso) {
        try {
            ACLDB acldb_temp = new ACLDB(roacl, rosso);
            return acldb_temp;
        } catch (SQLException ex) {
            logger.fatal("==== User ACLDB Build Miss ====");
            logger.fatal(ex.toString());
            return null;
        }
    }
    
    /**
     * データベース内のユーザ情報を更新する
     * @return db・データベース
     */
    ACLDB getUserACLDB(ACLDB db, RO_SSO rosso) {
        try {
            db.update(rosso);
            return db;
        } catch (SQLException ex) {
            logger.fatal("==== User ACLDB Update Miss ====");
            logger.fatal(ex.toString());
            return null;
        }
    }
    
    /*--------------------------------------------*/
    /**
     * 指定データベースから、Javaの実パスを検索する
     * @param db データベース
     * @param uri URL
     */
    /*--------------------------------------------*/
    ACLRow searchFromVirtuaPath(ACLDB db, String uri) {
        ACLRow[] acl = db.getACLRows();
        if (acl == null) return null;
        
        int len_uri = uri.length();
        
        if (LOGGER_DEBUG) logger.debug("searchFromVirtuaPath() uri ---: " + uri);
        
        for (int i = 0; i < acl.length; i++) {
            String virtualPath = acl[i].virtual_path;
            // A row longer than the uri cannot be its prefix, so it is passed over without a
            // startsWith call.
            if (len_uri >= virtualPath.length()) {
                // once one row fits, the remaining rows are checked by prefix only
                while (true) {
                    if (LOGGER_DEBUG) logger.debug("searchFromVirtuaPath() VIRTUAL_PATH o---: " + virtualPath);

                    if (uri.startsWith(virtualPath, 0)) return acl[i];
                    // The inner loop advances i itself and returns on every path, so control never
                    // goes back to the outer for loop once it enters.
                    i++;
                    if (i >= acl.length) return null;
                    virtualPath = acl[i].virtual_path;
                }
            }
            if (LOGGER_DEBUG) logger.debug("searchFromVirtuaPath() VIRTUAL_PATH x---: " + virtualPath);
        }
        
        return null;
    }

    /*--------------------------------------------*/
    /**
     * 指定データベースから、Javaの仮想パスを検索する
     * @param db データベース
     * @param url URL
     */
    /*--------------------------------------------*/
    ACLRow searchFromRealPath(ACLDB db, String url) {
        ACLRow[] acl = db.getACLRows();
        if (acl == null) return null;
        
        int len_min = -1;
        int len_real;
        int len_url = url.length();
        int acl_row = -1;
        
        if (LOGGER_DEBUG) logger.debug("searchFromRealPath() url ---: " + url);
        
        for (int i = 0; i < acl.length; i++) {
            String realPath = acl[i].real_path;
            len_real = realPath.length();
            // len_min starts at -1 so that the first candidate passes the length test.
            if (len_real >= len_min && len_url >= len_real) {
                if (LOGGER_DEBUG) logger.debug("searchFromRealPath() REAL_PATH o---: " + realPath);
                if (url.startsWith(realPath, 0)) {
                    len_min = len_real;
                    acl_row = i;
                }
            } else {
                if (LOGGER_DEBUG) logger.debug("searchFromRealPath() REAL_PATH x---: " + realPath);
            }
        }
        
        if (acl_row < 0) return null;

        return acl[acl_row];
    }

    /*--------------------------------------------*/
    /**
     * 指定データベースから、Javaの仮想パスを検索する
     * @param db データベース
     * @param checkUrl URL
     */
    /*--------------------------------------------*/
    boolean isSearchVirtualPath(ACLDB db, String checkUrl) {
        // Unlike searchFromVirtuaPath, this does not match the given string directly: the value
        // URIControl.getPath returns for it is matched against the virtual paths. A null checkUrl
        // gives false.
        if (checkUrl == null) return false;
        
        ACLRow[] acl = db.getACLRows();
        if (acl == null) return false;
        
        String uri = URIControl.getPath(checkUrl);
        int len_uri = uri.length();
        
        if (LOGGER_DEBUG) logger.debug("isSearchVirtuaPath() uri ---: " + uri);
        
        for (int i = 0; i < acl.length; i++) {
            String virtualPath = acl[i].virtual_path;
            if (len_uri >= virtualPath.length()) {
                // once one row fits, the remaining rows are checked by prefix only
                while (true) {
                    if (LOGGER_DEBUG) logger.debug("isSearchVirtuaPath() VIRTUAL_PATH o---: " + virtualPath);
                    if (uri.startsWith(virtualPath, 0)) {
                        if (LOGGER_DEBUG) logger.debug("isSearchVirtuaPath() VIRTUAL_PATH end : " + virtualPath + ":true");
                        return true;
                    }
                    i++;
                    if (i >= acl.length) {
                        if (LOGGER_DEBUG) logger.debug("isSearchVirtuaPath() VIRTUAL_PATH end : false");
                        return false;
                    }
                    virtualPath = acl[i].virtual_path;
                }
            }
            if (LOGGER_DEBUG) logger.debug("isSearchVirtuaPath() VIRTUAL_PATH x---: " + virtualPath);
        }

        return false;
    }

}
