/*
 * Implements the GET-form variant of the SSO filter strategy. It decides whether a request hits
 * the configured login URL, extracts the parameters to register from requests that hit the
 * configured action URL, and builds the query sent when an SSO setting is performed. isAutoLogin
 * and getRegistParameter both reject non-GET requests first, then compare the ACL's relative path
 * with the configured path, then compare the query string after URIControl strips a User-Agent
 * dependent dummy parameter. A login needs an exact query match, while an action needs the request
 * query to start with, and be longer than, the configured action query; the remainder becomes the
 * parameter. When performing, the stored action query and parameter are joined into the outgoing
 * query, and no header or body content type is produced.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 * SSO設定の発動・登録にフォームGET処理を行う実装
 *
 */

final class FormGet extends FilterStrategy {

  private static Logger logger = Logger.getLogger(FormGet.class.getName());

  /**
   * Both level flags are read once when the class loads, so later changes to the logger level do
   * not change which guarded log calls run.
   */
  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

  private static boolean LOGGER_INFO  = logger.isInfoEnabled();

  // [GET Method]
  @Override
  protected String getMethod() {
    // ResultSSO reads this value: for GET it puts the perform parameter in the query string and
    // builds no request body.
    return "GET";
  }

  /**
   * オートログイン判定
   */
  @Override
  protected boolean isAutoLogin(NanakoRequest req, ReferenceSSO sso) {
    String method = req.getMethod();

    // A null method also fails this check because the literal is on the left of equals.
    if (!"GET".equals(method)) {
      if (LOGGER_DEBUG) {
        logger.debug("isAutoLogin() Not GET Request: " + method);
      }

      return (false);
    }

    // login_path must not be null, since isLoginPath calls equals on it.
    String login_path  = sso.getLoginPath();
    String path        = sso.getResultACL().getRelativePath();

    if (!isLoginPath(login_path, path)) {
      return (false);
    }

    String login_query = sso.getLoginQuery();
    // The dummy parameter tied to the User-Agent header is removed first, so it cannot break an
    // otherwise exact query match.
    String query

    = URIControl.removeEzWebDummyParamForQuery(req.getHeader("User-Agent"),

        req.getQueryString());
    if (!isLoginQuery(login_query, query)) {
      return (false);
    }

    if (LOGGER_INFO) {
      if (login_query == null) {
        logger.info("isAutoLogin() Login Equals: " + path);

      } else {
        logger.info("isAutoLogin() Login Equals: " + path + "?" + login_query);
      }
    }

    return (true);
  }

  private boolean isLoginPath(String login_path, String path) {
    if (LOGGER_DEBUG) {
      logger.debug("isLoginPath() Login Path           : " + login_path);
      logger.debug("isLoginPath() Request Relative Path: " + path);
    }

    if (!login_path.equals(path)) {
      if (LOGGER_DEBUG) {
        logger.debug("isLoginPath() Path UnMatch");
      }

      return (false);
    }

    return (true);
  }

  private boolean isLoginQuery(String login_query, String query) {
    if (LOGGER_DEBUG) {
      logger.debug("isLoginQuery() Login Query  : " + login_query);
      logger.debug("isLoginQuery() Request Query: " + query);
    }

    // A null login query means the login URL has no query, so any non-null request query, even an
    // empty one, fails.
    if (login_query == null) {
      if (query != null) {
        if (LOGGER_DEBUG) {
          logger.debug("isLoginQuery() Query UnMatch");
        }

        return (false);
      }

    } else if (!login_query.equals(query)) {
      if (LOGGER_DEBUG) {
        logger.debug("isLoginQuery() Query UnMatch");
      }

      return (false);
    }

    return (true);
  }

  @Override
  protected boolean isPerformParameterExist(ReferenceSSO sso) {
    // The parameters already stored in the setting are judged by the same rule used for newly
    // captured ones.
    return (isRegistParameterSet(sso.getParameter(), sso.getParameter2()));
  }

  /**
   * SSO設定変更判定
   */
  @Override
  protected boolean isRegistParameterSet(String param, String param2) {

    boolean flg;
    // パラメータが空でなく、param2が未設定の場合のみ登録対象とする
    if (param == null) {
      flg = false;

    } else if (param.length() == 0) {
      flg = false;

    } else if (param2 != null) {
      flg = false;

    } else {
      flg = true;
    }

    // The first parameter is masked as "****" in the log; param2 is written as it is.
    if (LOGGER_DEBUG) {
      logger.debug(new StringBuilder().append("isRegistParameterSet()=")

      .append(flg)

      .append(",").append("param=")

      .append("****")

      .append(",").append("param2=")

      .append(param2)

      .toString());
    }

    return (flg);
  }

  /**
   * 認証、認可判定結果で見つかったACLからSSO設定を発動させる場合の実装
   * SSOの発動時、データベースに登録されているSSO設定で、クエリー情報を作成する
   * アクションのクエリーとパラメータを結合して返す
   */
  @Override
  protected String getPerformParameter(ReferenceSSO sso) {
    String action_query = sso.getActionQuery();
    String param_query  = sso.getParameter();

    if (LOGGER_DEBUG) {
      logger.debug("getPerformParameter() action_query: " + action_query);
      if (DevelopmentDebugFlag.DEBUG) {
        logger.debug("getPerformParameter() param_query : " + param_query);
      }
    }

    // With neither value set there is nothing to send, so a fatal message is logged and null is
    // returned.
    if ((action_query == null) && (param_query == null)) {
      logger.fatal("Program Error: Not SSO Parameter");

      return (null);
    }
    // The parts are joined with no separator, so the action query must carry its own delimiter;
    // e.g. action query "mode=login&" and parameter "id=u1" give "mode=login&id=u1", and when only
    // one is set it is returned alone.
    StringBuffer query = new StringBuffer(64);
    if (action_query != null) {
      query.append(action_query);
    }
    if (param_query != null) {
      query.append(param_query);
    }

    return (query.toString());
  }

  /**
   * 認証、認可判定結果で見つかったACLからSSO設定を発動させる場合の実装
   * SSOの発動時、Mimeタイプを設定する
   */
  @Override
  protected String getPerformHeader(ReferenceSSO sso) {

    // GET sends no body, so no content type is supplied; ResultSSO asks for one only when the
    // method is POST.
    return (null);

  }

  /**
   * アクセスしたURLが登録対象のSSOのURLと比較し、一致した場合、パラメータを返す
   * アクセスしたURLが対象のSSOのURLか判定する
   */
  @Override
  protected String getRegistParameter(NanakoRequest req, ReferenceSSO sso) {
    String method = req.getMethod();

    if (!"GET".equals(method)) {
      if (LOGGER_DEBUG) {
        logger.debug("getRegistParameter() Not GET Request: " + method);
      }
      return (null);
    }

    String action_path  = sso.getActionPath();
    String path         = sso.getResultACL().getRelativePath();

    // action_path must not be null, since isActionPath calls equals on it.
    if (!isActionPath(action_path, path)) {
      return (null);
    }

    String action_query = sso.getActionQuery();
    String query

    = URIControl.removeEzWebDummyParamForQuery(req.getHeader("User-Agent"),

        req.getQueryString());

    if (!isActionQuery(action_query, query)) {
      return (null);
    }

    // isActionQuery accepted only a non-null query that starts with action_query and is strictly
    // longer, so this remainder is never empty; e.g. action query "mode=reg&" and request query
    // "mode=reg&id=u1" yield "id=u1". With no action query the whole query is the parameter.
    String param
    = (action_query == null) ? query
        : query.substring(action_query.length(), query.length());

    // The raw parameter is written only when the development flag is set, and log4j's debug level
    // still applies.
    if (DevelopmentDebugFlag.DEBUG) {
      logger.debug("getRegistParameter() Action parameter: " + param);
    }

    if (LOGGER_INFO) {
      if (action_query == null) {
        logger.info("getRegistParameter() Action Equals: " + path);
      } else {
        logger.info("isRegistAction() Action StartsWith: "
            + path + "?" + action_query);
      }
    }

    return (param);
  }

  /**
   * Path(アクション先)の検査
   */
  private boolean isActionPath(String action_path, String path) {
    if (LOGGER_DEBUG) {
      logger.debug("isActionPath() Action Path          : " + action_path);
      logger.debug("isActionPath() Request Relative Path: " + path);
    }

    if (!action_path.equals(path)) {
      if (LOGGER_DEBUG) {
        logger.debug("isActionPath() Path UnMatch");
      }
      return (false);
    }

    return (true);
  }

  /**
   * Query(アクション先)の検査
   */
  private boolean isActionQuery(String action_query, String query) {
    if (LOGGER_DEBUG) {
      logger.debug("isActionQuery() Action Query : " + action_query);

      if (DevelopmentDebugFlag.DEBUG) {
        logger.debug("isActionQuery() Request Query: " + query);
      }
    }

    // A request without a query string never counts as the action, even when no action query is
    // configured.
    if (query == null) {
      if (LOGGER_DEBUG) {
        logger.debug("isActionQuery() Request Query None");
      }

      return (false);
    }

    if (action_query != null) {
      // Equal length is rejected as well, so the request must add at least one character after the
      // action query prefix.
      if (query.length() <= action_query.length()) {
        if (LOGGER_DEBUG) {
          logger.debug("isActionQuery() Query Length Short");
        }

        return (false);
      }

      if (!query.startsWith(action_query)) {
        if (LOGGER_DEBUG) {
          logger.debug("isActionQuery() Query UnMatch");
        }

        return (false);
      }
    }

    return (true);
  }

  /**
   * SSO設定を登録するときのヘッダ情報
   * 
   * @param req
   * リクエスト
   * @param sso
   * SSO情報
   * @return 常にnull
   */
  @Override
  protected String getRegistHeader(NanakoRequest req, ReferenceSSO sso) {

    return (null);

  }

}
