/*
 * Public entry point for the ACL tables. It holds the singleton DBManager and hands ACLDB
 * instances out as Object, since ACLDB is package-private. Every method that takes an Object first
 * checks that it is an ACLDB and otherwise falls back to null, the unchanged url or false. Lookups
 * map a request URI to a ResultACL, map a backend URL to a gateway URL, or test whether a URL lies
 * under a virtual path.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_SSO;

public final class DBControl {
    static final String HTTP = "http";
    static final String HTTPS = "https";

    private static final DBManager dbManager = DBManager.getInstance();

    private DBControl() {}
    
    
    private static ACLDB getACLDB(Object db) {
        if (!(db instanceof ACLDB)) return null;
        return (ACLDB)db;
    }

    /**
     * Replaces the shared default table. An API or build failure propagates, and the previous
     * table stays in place.
     */
    public static void buildACLDB() throws Exception {
        RO_ACL roacl = APIControl.getACL();
        dbManager.setACLDB(roacl);
    }
    

    /*--------------------------------------------*/
    /**
     * ユーザに応じたアクセス権限およびユーザ用アカウントデータを取得する
     * ユーザ用アカウントを参照しない場合は、
     * デフォルトのデータベースが返される
     * @return db ユーザ用データベース
     */
    /*--------------------------------------------*/
    public static Object getUserACLDB() {
        return dbManager.getACLDB();
    }
    
    public static Object getUserACLDB(RO_ACL roacl) {
        return dbManager.getUserACLDB(roacl);
    }

    public static Object getUserACLDB(RO_ACL roacl, RO_SSO rosso) {
        return dbManager.getUserACLDB(roacl, rosso);
    }
    
    public static Object getUserACLDB(Object obj, RO_SSO rosso) {
        ACLDB db = getACLDB(obj);
        if (db == null) return null;
        return dbManager.getUserACLDB(db, rosso);
    }

    public static ResultACL getResultACL(Object obj
            , HttpServletRequest req, String uri) {
        ACLDB db = getACLDB(obj);
        if (db == null) return null;
        ACLRow aclrow = dbManager.searchFromVirtuaPath(db, uri);
        if (aclrow == null) return null;
        // Identity comparison works here because ACLRow stores the HTTPS constant itself. A
        // plain-HTTP request to an HTTPS-only row gets no result.
        if (!req.isSecure() && aclrow.scheme == HTTPS) return null;
        return new ResultACL(aclrow, req);
    }

    /*--------------------------------------------*/
    /**
     * 実パスのURLを、SecurityBox内の仮想パスのURLに変換する
     */
    /*--------------------------------------------*/
    public static String getVirtualPath(Object obj
            , HttpServletRequest req, String url) {
        ACLDB db = getACLDB(obj);
        if (db == null) return url;
        ACLRow aclrow = dbManager.searchFromRealPath(db, url);
        if (aclrow == null) return url;

        // An HTTPS row forces https in the result; otherwise the incoming request's scheme is
        // kept.
        String scheme = (aclrow.scheme == HTTPS ? HTTPS : req.getScheme());
        String host = req.getHeader("host");
        String virtualpath = aclrow.virtual_path;
        // This substring cannot run past the end, because searchFromRealPath only returns rows
        // whose real_path is a prefix of url.
        String relativePath = url.substring(aclrow.real_path.length(), url.length());

        return scheme + "://" + host + virtualpath + relativePath;
    }

    /*--------------------------------------------*/
    /**
     * URIがSecurityBox内の仮想パスであるか
     * 検索する
     */
    /*--------------------------------------------*/
    public static boolean isVirtualPath(Object obj, String url) {
        ACLDB db = getACLDB(obj);
        if (db == null) return false;
        return dbManager.isSearchVirtualPath(db, url);
    }

}
