/*
 * Holds the parameter values captured from a request together with the stored SSO setting they
 * belong to. Instances come only from newInstance, which compares the captured param and param2
 * with the stored ones using a null-aware equality and returns null when both match, so a non-null
 * result means the setting differs. isNoUpdate repeats that comparison against whatever the
 * ReferenceSSO holds when it is called.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 *
 * SSO情報を保有するクラス<br>
 *
 * @see jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO
 */

public final class RegistSSO {

  private static Logger logger = Logger.getLogger(RegistSSO.class.getName());

  /**
   * Read once at class load, so later logger level changes are not seen here.
   */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  private ReferenceSSO sso;

  private String param;

  private String param2;

  private RegistSSO(ReferenceSSO sso, String param, String param2) {
    this.sso    = sso;
    this.param  = param;
    this.param2 = param2;

    logDebug();
  }

  private void logDebug() {
    if (!LOGGER_DEBUG) {
      return;
    }

    logger.debug("==== RegistSSO Instance Information ====");

    logger.debug(new StringBuilder()

    .append("No         : ")

    .append(sso.getNo())

    .toString());

    // The first parameter is logged only under the development flag; param2 is logged whenever
    // debug is enabled.
    if (DevelopmentDebugFlag.DEBUG) {
      logger.debug(new StringBuilder()

      .append("Parameter  : ")

      .append(param)

      .toString());
    }

    logger.debug(new StringBuilder()

    .append("Parameter2 : ")

    .append(param2)

    .toString());

  }

  static RegistSSO newInstance(ReferenceSSO sso,
      String req_param, String req_param2) {
    String sso_param  = sso.getParameter();
    String sso_param2 = sso.getParameter2();

    if (DevelopmentDebugFlag.DEBUG) {
      logger.debug(new StringBuilder()

      .append("newInstance()")

      .append(": ")

      .append("new=")

      .append(req_param)

      .append(",").append(req_param2)

      .append(";").append("old=")

      .append(sso_param)

      .append(",").append(sso_param2)

      .toString());
    }

    // A difference in either value is enough; e.g. stored ("u1", null) and captured ("u1", "x")
    // give a new instance, while identical pairs give null.
    if (!equalString(req_param, sso_param)
        || !equalString(req_param2, sso_param2)) {
      return (new RegistSSO(sso, req_param, req_param2));
    }

    return (null);

  }

  /**
   * Two nulls count as equal and a null never equals a non-null string; the length check only
   * short-cuts the equals call.
   */
  private static boolean equalString(String str1, String str2) {
    if (str1 == null) {
      if (str2 != null) {
        return (false);
      }

    } else if (str2 == null) {
      return (false);

    } else if (str1.length() != str2.length()) {
      return (false);

    } else if (!str1.equals(str2)) {
      return (false);
    }

    return (true);
  }

  public int getNo() {
    return (sso.getNo());
  }

  public String getParameter() {
    return (param);
  }

  public String getParameter2() {
    return (param2);
  }

  public boolean isNoUpdate() {
    // True only when both held values equal the setting's current values.
    return ((equalString(sso.getParameter(), param))

    && (equalString(sso.getParameter2(), param2)));
  }

}
