/*
 * Holds the gateway state of one user: the processing phase, login ID, group, roaming flag,
 * permission and the ACL database object used for access checks. It also holds items kept between
 * requests (an SSO result, the request before login, notice data) and a list of cookies. The
 * constructor starts as an anonymous user with the default ACL database. update(req, id, groupId)
 * fetches the ACL through APIControl, and for non-roaming users also the SSO data, then builds a
 * new database; the identity is changed only when that build succeeds. update(req, regist) adds an
 * SSO registration to the current database. Access checks pass through to Permission.implies and
 * DBControl with whatever acldb holds at the time.
 */
package jp.co.caldabex.securitybox.gsb;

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
 * ゲートウェイセキュリティボックスにおけるユーザ情報に関する処理を集約したクラス。
 */
public final class NanakoStatus
{
  /**
   * ユーザの処理状態を定義。
   */
  public static class Phase
  {
    /**
     * ユーザ情報クラス生成直後の状態。
     * <br>ゲートウェイのアカウント設定が行われていない。
     */
    public static final Phase IDLE = new Phase("IDLE");
    
    /**
     * ユーザの認証を実行した状態。
     * <br>認証とゲートウェイのアカウント設定が完了した
     */
    public static final Phase AUTH = new Phase("AUTH");

    /**
     * 告知ページ(報せ)へのリダイレクト状態。
     * <br>告知情報の取得と表示を行う状態
     */
    public static final Phase NEWS = new Phase("NEWS");
    
    /**
     * ユーザが正常に接続している状態。
     * <br>ユーザが要求する各リソースの取得が行える状態
     */
    public static final Phase SUCCESS = new Phase("SUCCESS");
    
    /**
     * Phases are single shared instances compared by identity; stat is only their printable name.
     */
    private final String stat;
    private Phase(String stat)
    {
      this.stat = stat;
    }
    public String toString()
    {
      return stat;
    }
  }

  // ロガーインスタンス
  private static Logger logger = Logger.getLogger(NanakoStatus.class.getName());
  // デバッグロガー出力有効
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
  // 情報ロガー出力有効
  private static boolean LOGGER_INFO = logger.isInfoEnabled();

  // ユーザの処理状態を保持。(デフォルト：IDLE)
  private Phase status = Phase.IDLE;
  // ユーザがアクセスしているリソースのパス
  private String path;
  
  // ユーザが使用しているブラウザの情報(User-Agent)
  private String useragent;
  
  // ゲートウェイユーザのログインID
  private String ID;
  // ゲートウェイユーザの所属するグループID
  private int groupID;
  // 社外ユーザの場合に true となる
  private boolean roaming;
  // ユーザ権限
  private Permission permission;
  // アクセス権DB
  private Object acldb;

  /**
   * Cookie objects, at most one for each combination of name, path and secure flag, as setJID
   * keeps them.
   */
  private Vector JID = new Vector();  //Vector<Cookie>
  /**
   * Set with the set methods and handed off with the remove methods, which return the value and
   * clear it so it is used once.
   */
  private ResultSSO ssokeep = null;
  private RequestKeep reqkeep = null;
  private NewsData newsData = null;
  
  /**
   * 処理状態を初期化。
   */
  public NanakoStatus(HttpServletRequest req)
  {
    // ユーザのブラウザ情報を取得
    // ユーザ情報を代入
    useragent = req.getHeader("user-agent");
    // Empty ID stands for "no user"; the first update with a non-empty ID always rebuilds, while
    // an update with "" returns at once.
    ID	 = "";
    groupID = 0;
    roaming = false;

    // Default database before login; if it is null, the failure is only logged and later DBControl
    // calls receive null.
    acldb = DBControl.getUserACLDB();
    if (acldb == null)
      logger.fatal("==== ACL が初期化されていません ====");

    // Stays NO_USER until an update with a new ID succeeds.
    permission = Permission.NO_USER;
    logDebug();
  }

  /**
   * ユーザ情報を更新してアクセス権DBを再構築する。
   */
  public synchronized void update(HttpServletRequest req, String id, int groupId)
  {
    // Same ID as the current user means the ACL DB is not rebuilt. The ID is assigned only after
    // the lookups succeed, so a failed lookup can be retried with the same ID.
    if (ID.equals(id))
      return;

    // A failed ACL lookup leaves every field unchanged.
    RO_ACL roACL = APIControl.getACL(req, id);
    if (roACL == null)
    {
      logger.fatal("==== ACL が更新されていません ====");
      return;
    }
    
    // If building the DB fails below, the user information, acldb and permission keep their old
    // values.
    Object db_temp = null;
    // Roaming users get a database built from the ACL alone. Internal users also need SSO data; a
    // missing SSO result leaves db_temp null and aborts the update.
    if (roACL.roamingUser)
      // ゲートウェイユーザ(社外ユーザ)
      db_temp = DBControl.getUserACLDB(roACL);
    else
    {
      // ゲートウェイユーザ(社内ユーザ)
      RO_SSO roSSO = APIControl.getSSO(req, id);
      if (roSSO != null)
        db_temp = DBControl.getUserACLDB(roACL, roSSO);
    }
    
    if (db_temp == null)
    {
      logger.fatal("==== ACL が更新されていません ====");
      return;
    }
    
    // ユーザ情報を代入
    ID	 = id;
    groupID = groupId;
    roaming = roACL.roamingUser;
    acldb = db_temp;
    // The permission comes from the same ACL result that built the new database, so the two stay
    // consistent.
    permission = Permission.newInstance(roACL);
    logDebug();
  }

  /**
   * SSO情報を登録してアクセス権DBを再構築する。
   */
  public synchronized void update(HttpServletRequest req, RegistSSO regist)
  {
    // Roaming users have no SSO registration, so it is ignored for them.
    if (roaming)
      return;

    if (regist == null || regist.isNoUpdate())
      return;

    // SSO data is stored under the current ID, and the new database is built on top of the current
    // acldb rather than from scratch.
    RO_SSO ro = APIControl.setSSO(req, ID, regist);
    Object db_temp = null;
    if (ro != null)
      db_temp = DBControl.getUserACLDB(acldb, ro);

    if (db_temp == null)
    {
      logger.fatal("==== ACL が更新されていません ====");
      return;
    }
    
    // Only the database changes here; ID, group and permission are kept.
    acldb = db_temp;
    logDebug();
  }
  
  /**
   * インスタンス情報の出力。
   */
  private void logDebug()
  {
    if (!LOGGER_DEBUG)
      return;

    logger.debug("==== NanakoStatus Instance Information ====");
    logger.debug("User-Agent : " + useragent);
    logger.debug("UserID     : " + ID);
    logger.debug("GroupID    : " + groupID);
    logger.debug("Roaming    : " + roaming);
    logger.debug("Permission : " + permission);
  }

  /**
   * 利用状態の取得。
   */
  public Phase getPhase()
  {
    return status;
  }

  /**
   * 利用状態の切り替え。
   */
  public void setPhase(Phase status)
  {
    // No order between phases is enforced; any phase can be set at any time.
    this.status = status;
  }

  public String getPath()
  {
    return path;
  }
  
  public void setPath(String path)
  {
    this.path = path;
  }

  /**
   * ユーザが使用しているブラウザからの情報(User-Agent)を返す。
   */
  public String getUserAgent()
  {
    return useragent;
  }
  
  /**
   * ログインID(ユーザID)を返す。
   */
  public String getID()
  {
    return ID;
  }
  
  /**
   * 所属するグループIDを返す。
   */
  public int getGroupID()
  {
    return groupID;
  }
  
  /**
   * ユーザ権限のアクセス権を判定する。
   * <p>Permission.implies(perm) のインタフェースに従う
   */
  public boolean isAccessEnabled(Permission permission)
  {
    if (LOGGER_DEBUG)
      logger.debug("isAccessEnabled() ---: " + this.permission + " : " + permission);
    // Before a successful update this checks against NO_USER.
    return this.permission.implies(permission);
  }
  
  /**
   * URI/外部サーバに対するアクセス権の判定。
   */
  public ResultACL getResultACL(HttpServletRequest req, String uri)
  {
    // Uses the database current at call time, so a concurrent update can change the result between
    // calls.
    return DBControl.getResultACL(acldb, req, uri);
  }

  public String getVirtualPath(HttpServletRequest req, String url)
  {
    return DBControl.getVirtualPath(acldb, req, url);
  }

  /**
   * 仮想パスかの判定。
   */
  public boolean isVirtualPath(String url)
  {
    return DBControl.isVirtualPath(acldb, url);
  }
  
  /**
   * 一時的に保存していたSSO情報を返す。
   */
  public ResultSSO getSSOKeep()
  {
    return ssokeep;
  }

  /**
   * SSO情報を一時的に保存する。
   */
  public void setSSOKeep(ResultSSO ssokeep)
  {
    this.ssokeep = ssokeep;
  }
  
  /**
   * 一時的に保存していたSSO情報を返し、メンバのSSO情報初期化。
   */
  public ResultSSO removeSSOKeep()
  {
    ResultSSO temp = ssokeep;
    ssokeep = null;
    return temp;
  }

  /**
   * ログイン直前のリクエスト情報を返す。
   */
  public RequestKeep getRequestKeep()
  {
    return reqkeep;
  }
  
  /**
   * ログインのリクエスト情報を保持。
   */
  public void setRequestKeep(RequestKeep reqkeep)
  {
    this.reqkeep = reqkeep;
  } 
  
  /**
   * 一時的に保存していたリクエスト情報を返し、リクエスト情報を初期化。
   */
  public RequestKeep removeRequestKeep()
  {
    RequestKeep temp = reqkeep;
    reqkeep = null;
    return temp;
  }
  
  public void setNewsData(NewsData newsData)
  {
    this.newsData = newsData;
  }
  
  public NewsData getNewsData()
  {
    return newsData;
  }
  
  public NewsData removeNewsData()
  {
    NewsData temp = newsData;
    newsData = null;
    return temp;
  }
  
  public String getJID(String findPath, boolean secure)
  {
    // Builds a Cookie header value from the stored cookies whose path is a prefix of findPath.
    // Secure cookies are left out unless secure is true. Matches are joined with ";" and no space;
    // null means no match. For example, with A=1 on "/app" and B=2 on "/x", "/app/p" gives "A=1".
    int findlen = findPath.length();
    if (LOGGER_DEBUG)
      logger.debug("getJID() ---: findPath=" + findPath + "; Secure=" + secure);

    StringBuffer rev = new StringBuffer(64);
    int size = JID.size();
    for (int i = 0; i < size; i++)
    {
      Cookie cook = (Cookie)JID.get(i);
      String path = cook.getPath();
      if (LOGGER_DEBUG)
        logger.debug("getJID() ---: path=" + path);
      
      if ((findlen < path.length()) || !findPath.startsWith(path, 0))
        continue;

      if (!secure && cook.getSecure())
        continue;

      if (rev.length() > 0)
        rev.append(";");
        
      if (LOGGER_DEBUG)
        logger.debug("getJID() ---: " + cook.getName() + "=" + cook.getValue() + "; path=" + path + "; secure=" + cook.getSecure());
      rev.append(cook.getName()).append('=').append(cook.getValue());
    }
    
    if (rev.length() == 0)
      return null;
      
    return rev.toString();
  }

  public void setJID(String name, String value, String path, String domain, boolean secure)
  {
    Cookie cook = null;
    int size = JID.size();
    for (int i = 0; i < size; i++)
    {
      cook = (Cookie)JID.get(i);
      String oldpath = cook.getPath();
      if (LOGGER_DEBUG)
        logger.debug("setJID() ---: path=" + oldpath);

      // A cookie with the same path, secure flag and name has its value replaced in place;
      // otherwise a new cookie is added at the end of the list.
      if (oldpath.equals(path) && (cook.getSecure() == secure) && cook.getName().equals(name))
      {
        if (LOGGER_DEBUG)
          logger.debug("setJID() ---: " + name + "=" + value + "; path=" + path + "; secure=" + secure + " (oldValue=" + cook.getValue() + ")");
        cook.setValue(value);
        return;
      }
    }

    cook = new Cookie(name, value);
    cook.setPath(path);
    cook.setSecure(secure);
    if (LOGGER_DEBUG)
      logger.debug("setJID() ---: " + name + "=" + value + "; path=" + path + "; secure=" + secure);
    JID.add(cook);
  }
}
