/*
 * Reads the cookie domain and the realm form settings from properties during initialisation and
 * exposes them to the form page as escaped realm names, a default selection and display flags.
 * initCustom fills realmLength and realmDefault, using -1 when a value is missing, empty or not
 * numeric. It then reads that many realm entries numbered from 0. The accessors check indices
 * against these values, so an out-of-range request returns an empty string instead of throwing.
 * actionPath is written later through the protected setter, after authentication.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * セキュア接続リンク 固有情報クラス
 *
 * Aventail バージョン 8.0.1
 *
 */
public final class Aventail_8_0_1_SLLInfo extends SLLInfo {
  public static final String revision = "$Revision: 1.1 $";
  /** ログクラス */
  private static Logger logger = Logger.getLogger(Aventail_8_0_1_SLLInfo.class.getName());
  /**
   * Read once when the class loads, so a later change of the log level does not turn this instance
   * logging on or off.
   */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
  /** Cookieのドメイン名 */
  private String cookieDomain;
  /** Realmの表示タイプ */
  private String realmType;
  /** Realmリストの長さ */
  private int realmLength;
  /** Realmのデフォルト選択値 */
  private int realmDefault;
  /** Realmリスト */
  private String[] realmList;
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

    realmType = getProperty("sll.form.realm.type");
    // realm数を取得
    try {
      String temp = getProperty("sll.form.realm.length");
      // For example " 3 " gives 3, an empty or missing value gives -1, and "abc" throws
      // NumberFormatException, which the catch maps to -1.
      realmLength = (temp == null || temp.length() <= 0) ? -1 : Integer.parseInt(temp.trim());

    } catch (NumberFormatException ex) {
      ex.printStackTrace();
      realmLength = -1;
    }
    // realmのデフォルト値を取得
    try {
      String temp = getProperty("sll.form.realm.default");
      realmDefault = (temp == null || temp.length() <= 0) ? -1 : Integer.parseInt(temp.trim());

    } catch (NumberFormatException ex) {
      ex.printStackTrace();
      realmDefault = -1;
    }
    ArrayList list = new ArrayList();
    // With realmLength 3 this reads sll.form.realm.0 to sll.form.realm.2; with -1 or 0 the loop
    // never runs and realmList is empty, so its length always matches a non-negative realmLength.
    for (int i = 0; i < realmLength; i++) {
      list.add(getProperty("sll.form.realm."+ i));
    }
    realmList = (String[])list.toArray(new String[list.size()]);

    logDebug();
  }
  /**
   * 固有情報を出力する。
   */
  private void logDebug() {
    if (!LOGGER_DEBUG) return;

    logger.debug("==== Aventail_8_0_1_SLLInfo Instance Information ====");
    logger.debug("<cookieDomain>: "+ cookieDomain);
    logger.debug("<realmType   >: "+ realmType);
    logger.debug("<realmLength >: "+ realmLength);
    logger.debug("<realmDefault>: "+ realmDefault);
    for (int i = 0; i < realmList.length; i++) {
      logger.debug("<realmList["+ i +"]>: "+ realmList[i]);
    }
  }

  /**
   * The realm chooser is shown only when at least two realms are configured; one realm or none
   * hides it.
   */
  public boolean isDisplayOfRealm() { return realmLength >= 2; }

  public boolean isRealmTypeOfText() { return "text".equals(realmType); }
  public boolean isRealmTypeOfSelectOne() { return "select-one".equals(realmType); }

  public String getRealmDefaultValue() {
    if (!isRealmDefaultEnable()) return "";

    // isRealmDefaultEnable bounds realmDefault by realmLength, which equals realmList.length after
    // initCustom, so the index here stays in range.
    return Escape.HTML.convert( realmList[ realmDefault ] );
  }

  public int getRealmLength() { return realmLength; }

  public String getRealmList(int idx) {
    if (!isRealmListEnable( idx )) return "";

    return Escape.HTML.convert( realmList[ idx ] );
  }
  public String getRealmDefaultSelected(int idx) {
    if (!isRealmDefaultEnable() || !isRealmListEnable( idx )) { return ""; }
    // With realmDefault 1, index 1 gives "selected" and index 0 gives "", which marks exactly one
    // option in a select list.
    if (realmDefault != idx) { return ""; }
    return "selected";
  }
  private boolean isRealmDefaultEnable() {
    return (realmDefault >= 0 && realmDefault < realmLength);
  }
  private boolean isRealmListEnable(int idx) {
    return (idx >= 0 && idx < realmList.length);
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
