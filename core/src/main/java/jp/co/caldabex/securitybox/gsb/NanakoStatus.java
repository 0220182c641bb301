/*
 * Holds the per-session state of the gateway for one client: the session phase, the user's
 * identity and permission, and the per-user ACL/SSO lookup object held in acldb. The constructor
 * starts an unauthenticated session. update(req, id, groupId) replaces the user, ACL object and
 * permission after a login. update(req, regist) then merges API-obtained SSO data into the current
 * acldb. The ACL lookup methods all delegate to DBControl with whatever acldb holds at call time.
 * The class also carries the state saved during a login flow (the SSO result, the held request,
 * news data and a SAML timing start) and the backend session cookies, which it turns into Cookie
 * header values.
 */
package jp.co.caldabex.securitybox.gsb;

import java.util.Date;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.securitybox.gsb.acl.APIControl;
import jp.co.caldabex.securitybox.gsb.acl.DBControl;
import jp.co.caldabex.securitybox.gsb.acl.Permission;
import jp.co.caldabex.securitybox.gsb.acl.ResultACL;
import jp.co.caldabex.securitybox.gsb.sso.RegistSSO;
import jp.co.caldabex.securitybox.gsb.sso.ResultSSO;

import org.apache.log4j.Logger;

/**
 * Nanakoセッション情報のインスタンス生成IF
 */
public final class NanakoStatus
{
    /**
     * Nanakoセッション状態
     */
    public static class Phase
    {
        /** アイドル状態 (初期値) */
        public static final Phase IDLE ;
        /** 認証状態 (ログイン中) */
        public static final Phase AUTH ;
        /** ニュース表示状態 (認証後にニュースがある場合のみ) */
        public static final Phase NEWS ;
        /** 成功状態 */
        public static final Phase SUCCESS ;
        /** Primary の戻りで，SAMLResponseを取得し，送信するかチェック */
        public static final Phase GETSAML ;

        /** ステータス情報 */
        private final String stat ;

        static {
            // The five Phase constants are the only instances, because the constructor is private,
            // so callers can compare phases with == instead of equals.
            IDLE = new Phase("IDLE") ;
            AUTH = new Phase("AUTH") ;
            NEWS = new Phase("NEWS") ;
            SUCCESS = new Phase("SUCCESS") ;
            GETSAML = new Phase("GETSAML");
        }

        private Phase(String stat) {
            this.stat = stat ;
        }

        public String toString() {
            return stat ;
        }
    }



    /** ---------------------------------------------
     *  Variable   クラス変数
     * ---------------------------------------------*/
    private static Logger logger = Logger.getLogger(NanakoStatus.class.getName());
    /**
     * Read once when the class loads, so a later change of the log level does not turn these debug
     * calls on or off.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();



    /**---------------------------------------------
     *  Variable   インスタンス変数 (セッション情報)
     * ---------------------------------------------*/

    /** セッション状態 */
    private Phase status = Phase.IDLE;
    /** URL のパス情報 (Servlet以下) */
    private String path ;

    /** ----- ユーザ情報 ----- **/
    /** User-Agent 情報 */
    private String useragent ;
    /** 基本認証時のユーザID */
    private String ID ;
    /** ACLのグループ番号 (1:認証不要, 0:未設定, 2以上:グループ番号) */
    private int groupID ;
    /** ユーザがローミングかどうかを認証した結果 **/
    private boolean roaming ;

    /** ----- アクセス許可情報 ----- **/
    /**  ユーザのアクセス許可/禁止権限 */
    private Permission permission ;
    /**  ユーザアクセス許可情報 DB (ACL/SSO のユーザキャッシュ(Map)) */
    private Object acldb ;

    /** ----- ゲートウェイ JSESSIONID ----- **/
    /** JSESSIONID Cookie のリスト (Cookie オブジェクトの配列:Vector) */
    private Vector JID = new Vector() ;

    /** ----- ゲートウェイ SAML動作の管理 ----- **/
    /** ルールにより退避する必要があるときに使用 (一種のSAML動作の状態をマネジメント)*/
    private ResultSSO ssokeep = null ;
    /** ルールによりログイン中の要求を実行後に使用 (一種のSAML動作の状態をマネジメント)*/
    private RequestKeep reqkeep = null ;     /** AuthAPIからのSAMLResponseのレスポンス時間を経過時間を計算する時間 **/
    private Date samlResponseStartDate = null;

    /** ----- ゲートウェイ ニュース動作管理 ----- **/
    /** 最新のお知らせデータを退避する。ニュース情報を受け取った時に<h>種別のニュースがある場合にセット **/
    private NewsData newsData = null ;
    /** ログイン中の初回ニュース表示時に true に変更される。2回目以降表示させるときはConfigで回数をチェックする **/
    private boolean isDisplayedNewsOneNum = false ;



    /**---------------------------------------------
     *  Method     生成関数
     * ---------------------------------------------*/

    /**
     * 未認証状態で Nanakoセッション情報を保持するインスタンスを生成します。
     */
    public NanakoStatus(HttpServletRequest req)
    {
        // User-Agent の取得
        useragent = req.getHeader("user-agent");

        // 認証情報初期化 (未認証の状態)
        ID = "";
        // Zero is the unset group value noted on the field, so a new session has no group until
        // update assigns one.
        groupID = 0;
        roaming = false;

        // Calling with no user arguments gives the lookup object for an unauthenticated user; a
        // null result is only logged, and the session is still created.
        acldb = DBControl.getUserACLDB();    // 未認証ユーザとしてDBlookup
        if (acldb == null) {
            logger.fatal("==== ACL が初期化されていません ====");
        }
        // A new session starts with the no-user permission, so isAccessEnabled answers for an
        // anonymous user until update replaces it.
        permission = Permission.NO_USER;  // 未認証ユーザ
        logDebug();
    }


    /**
     * 認証直後に，ユーザ情報を更新するためのメソッドです。
     */
    public synchronized void update(HttpServletRequest req, String id, int groupId)
    {
        // Re-authenticating as the same user returns early, so the existing acldb, group and
        // permission are kept as they are.
        if (ID.equals(id)) {        // ユーザが変更されていない場合は何もしない
            return;
        }

        // ローミング or SSO 判断 (未認証の場合 SSOを検索しない)
        //   ※ ユーザ情報作成時の SSO 検索をエミュレーションしている
        RO_ACL roACL = APIControl.getACL(req, id);
        // When no ACL comes back, the method returns before any field changes, so the session
        // keeps its previous user state.
        if (roACL == null) {
            logger.fatal("==== ACL が更新されていません ====");
            return;                 // ACLは必須(通常ありえない)
        }
        boolean roamingUser = roACL.roamingUser;  // ローミング判定

        Object db_temp = null;
        // A roaming user gets a lookup object built from the ACL alone. A local user needs an SSO
        // record as well; without one, db_temp stays null and the update below is abandoned.
        if (roamingUser) {        // ローミングユーザ
            db_temp = DBControl.getUserACLDB(roACL);
        } else {              // ローカルユーザ
            RO_SSO roSSO = APIControl.getSSO(req, id);
            if (roSSO != null) {        // SSO(API取得) が作成された場合
                db_temp = DBControl.getUserACLDB(roACL, roSSO);
            }
            // API取得SSOがない場合は、ユーザセッション用のSSOを検索しなくてよい
        }
        // All fields are assigned only after the new lookup object exists, so ID, groupID, roaming
        // and permission never describe a user whose acldb failed to build.
        if (db_temp == null) {
            logger.fatal("==== ACL が更新されていません ====");
            return;
        }
        acldb = db_temp;

        // ユーザ情報を更新
        ID = id;
        groupID = groupId;
        roaming = roamingUser;

        // ユーザのアクセス許可権限を更新
        permission = Permission.newInstance(roACL);
        logDebug();

        return;
    }


    /**
     * API のSSO 取得で ユーザ情報を更新するためのメソッドです。
     */
    public synchronized void update(HttpServletRequest req, RegistSSO regist)
    {
        // Roaming users were built from the ACL alone in the other update method, so API SSO data
        // is not merged for them.
        if (roaming) {
            return;     // ローミングユーザの場合は実行する必要がない
        }

        // regist == null の場合は、Proxy認証キャッシュ情報を保持
        if (regist == null || regist.isNoUpdate()) {
            return;
        }

        // ユーザ情報 SSO を更新 (APIControl で SSO が更新される)
        RO_SSO ro = APIControl.setSSO(req, ID, regist);

        Object db_temp = null;
        if (ro != null) {     // SSO(API取得) が更新された場合
            // This builds on the existing acldb instead of doing a fresh lookup, so the ACL part
            // chosen at login is carried forward with the new SSO data.
            db_temp = DBControl.getUserACLDB(acldb, ro);
        }

        if (db_temp == null) {
            logger.fatal("==== ACL が更新されていません ====");
            return;
        }
        acldb = db_temp;

        logDebug();
    }




    /**---------------------------------------------
     *  Method     インスタンスメソッド
     * ---------------------------------------------*/

    /**
     * セッション情報を debug ログに書き出します。
     * (ログレベルが debug の場合に実行する)
     */
    private void logDebug()
    {
        // Skips building the log strings entirely when debug logging was off at class load.
        if (!LOGGER_DEBUG) {
            return;
        }

        logger.debug("==== NanakoStatus Instance Information ====");
        logger.debug("User-Agent : "+ useragent);
        logger.debug("UserID     : "+ ID);
        logger.debug("GroupID    : "+ groupID);
        logger.debug("Roaming    : "+ roaming);
        logger.debug("Permission : "+ permission);
    }


    /**---------------------  Get /Set Method  ----------------------*/


    /**
     * 現在のセッション状態を返します。
     */
    public Phase getPhase() {
        // The phase is not synchronized like the update methods, so callers that change it
        // concurrently must coordinate themselves.
        return status;
    }

    /**
     * セッション状態を更新します。
     */
    public void setPhase(Phase status) {
        this.status = status;
    }


    /**---------------------------------------------
     *  Method     リクエスト解析アクセス情報の取得
     * ---------------------------------------------*/

    /**
     * URL のパス情報を返します。
     */
    public String getPath() {
        return path;
    }
    /**
     * URL のパス情報を登録します。
     */
    public void setPath(String path) {
        this.path = path;
    }






    /**---------------------------------------------
     *  Method     ユーザ情報の取得
     * ---------------------------------------------*/

    /**
     * User-Agent 情報を返します。
     */
    public String getUserAgent() {
        return useragent;
    }

    /**
     * [get Method] 基本認証時のユーザIDを返します。
     */
    public String getID() {
        return ID;
    }
    /**
     * [get Method] ACLのユーザグループIDを返します。
     */
    public int getGroupID() {
        return groupID;
    }


    /**---------------------------------------------
     *  Method     ----- アクセス許可情報の取得 -----
     * ---------------------------------------------*/

    /**
     * 指定された権限のアクセス許可を持っているかどうかを返します。
     * (ユーザの権限を返すわけではない)
     */
    public boolean isAccessEnabled(Permission permission) {
        if (LOGGER_DEBUG) {
            logger.debug("isAccessEnabled() ---: "+ this.permission +" : "+ permission);
        }
        // The test asks whether the session's own permission implies the requested one, so a
        // broader user permission satisfies a narrower request.
        return this.permission.implies(permission);
    }


    /**
     * 登録された URL のアクセス許可情報を返します。
     */
    public ResultACL getResultACL(HttpServletRequest req, String uri) {
        // The result depends on which lookup object the last successful update installed, so ACL
        // answers change after login without any change here.
        return DBControl.getResultACL(acldb, req, uri);
    }


    /**
     * バーチャルURLから実際の URLを返します。
     * (バーチャルURLを含まない場合は null を返す)
     */
    public String getVirtualPath(HttpServletRequest req, String url) {
        return DBControl.getVirtualPath(acldb, req, url);
    }

     /**
     * バーチャルURLかどうかを返します。
     */
    public boolean isVirtualPath(String url) {
        return DBControl.isVirtualPath(acldb, url);
    }


    /**---------------------------------------------
     *  Method     SAMLレスポンス情報の取得 (ログイン要求時のみ使用)
     * ---------------------------------------------*/

    /**
     * SSO 連携時に，レスポンスした SSO の退避情報を返します。
     */
    public ResultSSO getSSOKeep() {
        return ssokeep;
    }
    /**
     * SSO 連携時に，レスポンスを退避する場合に使用します。
     */
    public void setSSOKeep(ResultSSO ssokeep) {
        this.ssokeep = ssokeep;
    }

    /**
     * SSO連携実行後に，プロキシ要求を実行する場合に使用します。
     */
    public ResultSSO removeSSOKeep() {
        // The saved SSO result is read and cleared in one call, so it is handed to the proxy step
        // at most once.
        ResultSSO temp = ssokeep;
        ssokeep = null;
        return temp;
    }


    /**
     * リクエスト退避情報を返します。
     */
    public RequestKeep getRequestKeep() {
        return reqkeep;
    }
    /**
     * リクエストを退避する場合に使用します。
     */
    public void setRequestKeep(RequestKeep reqkeep) {
        this.reqkeep = reqkeep;
    }
    /**
     * リクエスト退避情報を削除して，元の情報を返します。
     */
    public RequestKeep removeRequestKeep() {
        // Take-and-clear, like removeSSOKeep, so a held request is replayed at most once.
        RequestKeep temp = reqkeep;
        reqkeep = null;
        return temp;
    }

    public void setNewsData(NewsData newsData){
        this.newsData = newsData;
    }

    public NewsData getNewsData(){
        return this.newsData;
    }

    public NewsData removeNewsData(){
        // Taking the news also marks the first display as done, so later checks through
        // isDisplayedNewsOneNum see true without a separate call.
        NewsData temp = this.newsData;
        this.newsData = null;
        //初回表示フラグを true にする
        this.isDisplayedNewsOneNum = true;
        return temp;
    }


    /**---------------------------------------------
     *  Method     Jsession 接続情報の取得
     * ---------------------------------------------*/

    /**
     * JSESSIONID Cookie を返します。
     */
    public String getJID(String findPath, boolean secure)
    {
        // Builds a Cookie header value from the stored cookies whose path is a prefix of findPath.
        // Secure cookies are included only when secure is true. Example: a=1 on /app (not secure)
        // and b=2 on /app/sub (secure). For findPath /app/sub/x with secure false the result is
        // a=1; with secure true it is a=1;b=2. It returns null when nothing matches.
        int findlen = findPath.length();
        if (LOGGER_DEBUG) {
            logger.debug("getJID() ---: findPath="+ findPath +"; Secure="+ secure);
        }

        StringBuffer rev = new StringBuffer(64);
        int size = JID.size();
        for (int i=0; i<size; i++) {
            Cookie cook = (Cookie) JID.get(i);
            String path = cook.getPath();
            if (LOGGER_DEBUG) {
                logger.debug("getJID() ---: path="+ path);
            }
            // findPath には，検索対象となるアプリのURIか，ドメインのパス (Secure=false のとき)
            if (findlen < path.length()) {
                continue;
            }
            if (!findPath.startsWith(path, 0)) {
                continue;
            }
            if (secure || !cook.getSecure()) {
                // Pairs are joined with a bare semicolon and no following space.
                if (rev.length() > 0) {
                    rev.append(";");
                }
                if (LOGGER_DEBUG) {
                    logger.debug("getJID() ---: "+ cook.getName() +"="+ cook.getValue() +"; path="+ cook.getPath()+ "; secure="+cook.getSecure());
                }
                rev.append(cook.getName()).append('=').append(cook.getValue());
            }
        }
        if (rev.length() == 0) {
            return null;
        }
        return rev.toString();
    }


    /**
     * JSESSIONID Cookie を登録します。
     */
    public void setJID(String name, String value, String path, String domain, boolean secure)
    {
        // Cookies are keyed by path, secure flag and name together. A match has its value
        // overwritten in place; otherwise a new cookie is appended, so the list never holds two
        // entries with the same key.
        Cookie cook = null;
        int size = JID.size();
        for (int i=0; i<size; i++) {
            cook = (Cookie) JID.get(i);
            String oldpath = cook.getPath();
            if (LOGGER_DEBUG) {
                logger.debug("setJID() ---: path="+ oldpath);
            }
            if (!oldpath.equals(path)) {
                continue;
            }
            if (cook.getSecure() != secure) {
                continue;
            }
            // Cookie の名前チェック
            if (!cook.getName().equals(name)) {
                continue;
            }
            // 既に同じpath/secure/Name の情報がある場合は，value を書き換え
            if (LOGGER_DEBUG) {
                logger.debug("setJID() ---: "+ name +"="+ value +"; path="+ path+ "; secure="+ secure +" (oldValue="+ cook.getValue()+ ")");
            }
            cook.setValue(value);
            return;
        }

        // Cookie オブジェクトを生成
        cook = new Cookie(name, value);
        cook.setPath(path);
        // Because the secure flag is stored here, getJID leaves this cookie out of non-secure
        // header values.
        cook.setSecure(secure);     // true:SSL送信のみ (Web-Cache なし)
        if (LOGGER_DEBUG) {
            logger.debug("setJID() ---: "+ name +"="+ value +"; path="+ path+ "; secure="+ secure);
        }

        // オブジェクトを Vector (JID) に格納する。
        JID.add(cook);
    }

    /**
     * 1回お知らせの表示したかどうかをセットします。
     */
    public void setDisplayedNewsOneNum(){
        // Same flag that removeNewsData sets, for callers that show news without taking it out.
        this.isDisplayedNewsOneNum = true;
    }

   /**
     * 1回お知らせの表示したかどうかを返します。
     */
    public boolean isDisplayedNewsOneNum(){
        return this.isDisplayedNewsOneNum;
    }

    /**
     * Marks the start time used to measure how long the SAMLResponse takes;
     * removeSamlResponseStartDate clears it back to null.
     */
    public void setSamlResponseStartDate(Date samlDate){
        this.samlResponseStartDate = samlDate;
    }

    /**
     * SAMLResponse のレスポンス計測開始時刻を返します。
     */
    public Date getSamlResponseStartDate(){
        return this.samlResponseStartDate;
    }

    public void removeSamlResponseStartDate(){
        this.samlResponseStartDate = null;
    }

}
