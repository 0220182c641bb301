/*
 * Collects what the notice page after login shows: news items fetched from the server through
 * NWAPI2, plus the password term, last login time and date lock taken from the login data. The
 * news is fetched once, in the constructor; if the fetch fails, the object holds no news. The is
 * methods tell the page which parts exist. isNewsOut, which decides whether there is anything to
 * show, does not count the date lock.
 */
package jp.co.caldabex.securitybox.gsb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Logger;

/**
 * 告知ページに関する情報の保持。
 * <p>ログイン時の告知に関する 報せ、パスワード期限、最終ログイン日時、閲覧時間制限 を
 * 一元的に扱う。
 */
public final class NewsData
{
  // ロガーインスタンス
  private static Logger logger = Logger.getLogger(NewsData.class.getName());
  // デバッグロガー出力有効
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  private String[] newsData;
  private int info;
  private long pswdterm;
  private String lastDT;
  private String dateLock;

  /**
   * サーバから 報せ 情報を取得し、NewsData を構築する。
   */
  public NewsData(HttpServletRequest req, RO_keep roKeep)
  {
    // Copies the password term, last login time and date lock from the kept login data.
    this(req, roKeep.getPswdterm(), roKeep.getLastDT(), roKeep.getDateLock());
  }
  
  public NewsData(HttpServletRequest req, long pswdterm, String lastDT, String dateLock)
  {
    // 報せを取得
    RO_NEWS ro = getNews(req);
    // A failed fetch gives null, which is stored as no news with info 0.
    if (ro == null)
    {
      newsData = null;
      info = 0;
    }
    else
    {
      newsData = ro.newsData;
      info = ro.info;
    }
    
    // 認証情報から補う
    this.pswdterm = pswdterm;
    this.lastDT = lastDT;
    this.dateLock = dateLock;
    logDebug();
  }

  private void logDebug()
  {
    if (!LOGGER_DEBUG)
      return;

    logger.debug("==== NewsData Instance Information ====");
    if (newsData != null)
    {
      // Logs the first seven news elements.
      logger.debug("newsData[0]: " + newsData[0]);
      logger.debug("newsData[1]: " + newsData[1]);
      logger.debug("newsData[2]: " + newsData[2]);
      logger.debug("newsData[3]: " + newsData[3]);
      logger.debug("newsData[4]: " + newsData[4]);
      logger.debug("newsData[5]: " + newsData[5]);
      logger.debug("newsData[6]: " + newsData[6]);
    }
    logger.debug("info       : " + info);
    logger.debug("pswdterm   : " + pswdterm);
    logger.debug("lastDT     : " + lastDT);
    logger.debug("dateLock   : " + dateLock);
  }

  private RO_NEWS getNews(HttpServletRequest req)
  {
    try
    {
      // Needs an existing session holding RO_KEEP. If either is missing, the exception is caught
      // below and null is returned.
      TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
      HttpSession session = req.getSession(false);
      RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
      if (ts != null)
        ts.add("#### getNews() Start Time[ms]");
      // The news is looked up by the login ID in the session's RO_keep, not by the values passed
      // to the constructor.
      RO_NEWS ro = (new NWAPI2()).getNews(roKeep.getLoginID());
      if (ts != null)
      {
        ts.add("#### getNews() End Time[ms]");
      }
      return ro;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      logger.error("getNews() Error: " + ex.getMessage());
    }
    return null;
  }

  /**
   * いずれかの報せ情報の存在有無。
   */
  public boolean isNewsOut()
  {
    // True when news, a password term or a last login time is present; the date lock alone does
    // not count.
    return isNewsData() || isPswdTerm() || isLastDateTime();
  }
  
  /**
   * 報せ情報の存在有無。
   */
  public boolean isNewsData()
  {
    // News counts only when the array exists and info is non-zero.
    return (newsData != null && info != 0);
  }
  
  /**
   * 報せ情報の取得。
   */
  public String[] getNewsData()
  {
    return newsData;
  }
  
  /**
   * パスワード期限情報の有無。
   */
  public boolean isPswdTerm()
  {
    // -1 means no password term.
    return (pswdterm != -1);
  }
  
  /**
   * パスワード期限の取得。
   */
  public long getPswdTerm()
  {
    return pswdterm;
  }
  
  /**
   * 最終ログイン日時の存在有無。
   */
  public boolean isLastDateTime()
  {
    // An empty string counts as absent, the same as null.
    return (lastDT != null && lastDT.length() > 0);
  }
  
  /**
   * 最終ログイン日時の取得。
   */
  public String getLastDateTime()
  {
    return lastDT;
  }

  /**
   * 閲覧制限時間の存在有無。
   */
  public boolean isDateLock()
  {
    return (dateLock != null && dateLock.length() > 0);
  }
  
  /**
   * 閲覧制限時間の取得。
   */
  public String getDateLock()
  {
    return dateLock;
  }
}
