/*
 * Reads the cookie domain from the sll.cookie.domain property during initialisation, trimmed, and
 * logs it when debug logging was on at class load. It also holds an action path, which classes in
 * the same package can set through the protected setter.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * セキュア接続リンク 固有情報クラス
 *
 * ASA-5500TLSVPN
 *
 */
public final class CiscoASA_5500_SLLInfo extends SLLInfo {
  public static final String revision = "$Revision: 1.2 $";
  /** ログクラス */
  private static Logger logger = Logger.getLogger(CiscoASA_5500_SLLInfo.class.getName());
  /**
   * Read once when the class loads, so later log-level changes do not affect logDebug.
   */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
  /** Cookieのドメイン名 */
  private String cookieDomain;
  /** アクションパス */
  private String actionPath = null;

  /**
   * 固有情報の初期化メソッド。
   * 初期化処理は
   * 　・共通情報（抽象クラス・SLLInfo）の初期化完了後
   * 　・SLLServletへのデータ設定前
   * のタイミングで実行される。
   * initCustomメソッドは必要に応じて実装すること。
   */
  protected void initCustom() {
    cookieDomain = getProperty("sll.cookie.domain").trim();

    logDebug();
  }
  /**
   * 固有情報を出力する。
   */
  private void logDebug() {
    if (!LOGGER_DEBUG) return;

    logger.debug("==== CiscoASA_5500_SLLInfo Instance Information ====");
    logger.debug("<cookieDomain>: "+ cookieDomain);
  }

  public String getCookieDomain() {
    return cookieDomain;
  }

  public String getActionPath() {
    return actionPath;
  }

  protected void setActionPath(String actionPath) {
    this.actionPath = actionPath;
  }

}
