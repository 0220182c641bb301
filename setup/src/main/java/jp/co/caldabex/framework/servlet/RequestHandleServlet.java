/*
 * Single entry servlet that sends every GET and POST to a request handler class named by the
 * "HANDLER" parameter. doGet collects the parameters, either from a multipart body or from the
 * ordinary parameters after re-decoding them. It maps the handler name to a class through
 * Utilities.getHandlerName, instantiates that class reflectively and calls processRequest. Each
 * failure path logs the client address with an error code and forwards to an error JSP through
 * displayErrorMessage. displayErrorMessage relies on the ServletContext that init stores, so it
 * needs init to have run.
 */
package jp.co.caldabex.framework.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.RequestHandler;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Cp932;
import jp.co.caldabex.util.MultipartForm;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class RequestHandleServlet extends HttpServlet {

  /**
   * Logger オブジェクト。
   */
  private static Logger logger;
  static {
    logger = Logger.getLogger(RequestHandleServlet.class.getName());
  }

  /**
   * ServletContext のフィールド。 このクラスの init メソッドで初期化を行う。
   */
  protected ServletContext sc;

  /**
   * 破棄: destroy method.
   */
  @Override
  public void destroy() {
    super.destroy();

    logger.debug("Destroy Servlet");
  }

  /**
   * エラーメッセージの表示。
   *
   * @param req
   *          dispatcher.forward用request
   * @param res
   *          dispatcher.forward用response
   * @param messageCode
   *          メッセージコード
   * @param jspName
   *          表示したいエラーメッセージの jsp 名
   * @exception ServletException テンプレートの取得に失敗した場合
   * @exception IOException テンプレートの取得に失敗した場合
   * @exception CommonException 存在しないエラーが呼ばれた場合など
   */
  public void displayErrorMessage(HttpServletRequest req,
      HttpServletResponse res, String messageCode, String jspName)
      throws ServletException, IOException, CommonException {

    // Passes nulls for the SQL-related arguments; the seven-argument form below forwards using
    // only jspName.
    displayErrorMessage(req, res, messageCode, jspName, null, null, null);
  }

  /**
   * エラーメッセージの表示。
   *
   * @param req
   *          dispatcher.forward用request
   * @param res
   *          dispatcher.forward用response
   * @param messageCode
   *          メッセージコード
   * @param jspName
   *          表示したいエラーメッセージの jsp 名
   * @param SQLMessage
   *          SQL例外発生時のエラーメッセージ
   * @param applName
   *          SQL例外発生時のテーブル名
   * @param applDate
   *          SQL例外発生時の null が入っているカラム名
   * @exception ServletException テンプレートの取得に失敗した場合
   * @exception IOException テンプレートの取得に失敗した場合
   * @exception CommonException 存在しないエラーが呼ばれた場合など
   */
  public void displayErrorMessage(HttpServletRequest req,
      HttpServletResponse res, String messageCode, String jspName,
      String SQLMessage, String applName, String applDate)
      throws ServletException, IOException, CommonException {

    // Utilities.getJSPName resolves a key such as "JSP.ERROR" to a page name. The leading "/"
    // makes the path context-relative for the dispatcher. sc must already be set by init.
    sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(req,
        res);
  }

  /**
   * エラーメッセージの表示。
   *
   * @param req
   *          dispatcher.forward用request
   * @param res
   *          dispatcher.forward用response
   * @param comex
   *          エラー情報を持った例外クラス
   * @param jspName
   *          表示したいエラーメッセージの jsp 名
   * @exception ServletException テンプレートの取得に失敗した場合
   * @exception IOException テンプレートの取得に失敗した場合
   * @exception CommonException 存在しないエラーが呼ばれた場合など
   */
  public void displayErrorMessage(HttpServletRequest req,
      HttpServletResponse res, CommonException comex, String jspName)
      throws ServletException, IOException, CommonException {

    // The error JSP reads the exception under the request attribute "EXP".
    req.setAttribute("EXP", comex);
    sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(req,
        res);
  }

  /**
   * エラーメッセージの表示。
   *
   * @param req
   *          dispatcher.forward用request
   * @param res
   *          dispatcher.forward用response
   * @param validex
   *          入力された値のバリデーションチェックで引っかかった場合のエラー情報を
   *          持った例外クラス。
   * @param jspName
   *          表示したいエラーメッセージの jsp 名
   * @exception ServletException テンプレートの取得に失敗した場合
   * @exception IOException テンプレートの取得に失敗した場合
   * @exception CommonException 存在しないエラーが呼ばれた場合など
   */
  public void displayErrorMessage(HttpServletRequest req,
      HttpServletResponse res, ValidationException validex, String jspName)
      throws ServletException, IOException, CommonException {

    // Uses the same "EXP" attribute as the CommonException form, so one page can read either
    // exception type.
    req.setAttribute("EXP", validex);
    sc.getRequestDispatcher("/" + Utilities.getJSPName(jspName)).forward(req,
        res);
  }

  /**
   * ＧＥＴメソッド.
   *
   * @param req
   *          Request
   * @param res
   *          Response
   * @exception ServletException サーブレット例外
   * @exception IOException IO Exception
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    String exceptionMessage = null;
    // Parameters are parsed before anything else, so a multipart body is consumed even when the
    // request is later rejected.
    Hashtable params = getParameters(req);
    String handlerName = (String) params.get("HANDLER");
    HttpSession session = req.getSession(true);
    RequestHandler handler;

    if (session == null) {

      // セッションが無い時の処理
      try {
        // Log lines follow the pattern "remote address, code, message"; the message text comes
        // from Utilities.getMsg.
        logger.error(new StringBuilder().append(req.getRemoteAddr()).append(",")
          .append("SYS001").append(",")
          .append(Utilities.getMsg("SYS001")).toString());

        CommonException comex = new CommonException("SYS001");
        displayErrorMessage(req, res, comex, "JSP.ERROR");

        return;
      } catch (CommonException ex) {
        // A CommonException here comes from the message lookup or the error forward. It is only
        // printed to stderr and the request ends with nothing further written.
        System.err.println("Can not output log-file.");
        return;
      }
    }
    // Without a HANDLER value there is no class to look up, so SYS003 is shown on the error page.
    if (handlerName == null) {

      // Requestハンドラ（処理名）が指定されなかった場合
      try {
        logger.error("SYS003");

        CommonException comex = new CommonException(
            "SYS003");
        displayErrorMessage(req, res, comex, "JSP.ERROR");

        return;
      } catch (CommonException ex) {
        System.err.println("Can not output log-file.");
        return;
      }
    }

    logger.debug("POST.HANDLER=" + handlerName);

    try {
      handler = getRequestHandler(handlerName);
    } catch (CommonException ex) {
      try {
        exceptionMessage = "";

        // The underlying exception's message is logged when the CommonException wraps one;
        // otherwise the field is left empty.
        if (ex.getOriginalException() != null) {
          exceptionMessage = ex.getOriginalException().getMessage();
        }

        // Logged at info level, whereas failures inside processRequest are logged at error level.
        logger.info(req.getRemoteAddr() + "," + ex.getErrorCode() + ","
            + exceptionMessage);
        displayErrorMessage(req, res, ex, "JSP.ERROR");

        return;
      } catch (CommonException comex) {
        System.err.println("Can not output log-file.");
        return;
      }
    }

    try {
      // The handler receives the parsed parameter table rather than re-reading the request, along
      // with the response and this servlet's config.
      handler.processRequest(params, req, res, getServletConfig());
    } catch (CommonException comex) {
      comex.printStackTrace();
      exceptionMessage = "";

      if (comex.getOriginalException() != null) {
        exceptionMessage = comex.getOriginalException().getMessage();
      }

      try {
        logger.error(req.getRemoteAddr() + "," + comex.getErrorCode() + ","
            + exceptionMessage);
        displayErrorMessage(req, res, comex, "JSP.ERROR");
      } catch (CommonException ex) {
        System.err.println("Can not output log-file.");
        return;
      }
    } catch (ValidationException validex) {

      //ＷＡＲＮ出力
      exceptionMessage = "";

      // Resets the error cursor and logs one warning per collected validation error. Each line has
      // the same address, code and message shape.
      validex.beforeFirst();

      while (validex.next()) {
        if (validex.getOriginalException() != null) {
          exceptionMessage = validex.getOriginalException().getMessage();
        }

        logger.warn(req.getRemoteAddr() + "," + validex.getErrorCode() + ","
            + exceptionMessage);
      }

      logger.debug("SIZE=======>>>" + validex.getErrorSize());
      try {
        // The exception supplies its own page key, so validation errors return to a handler-chosen
        // page rather than JSP.ERROR.
        displayErrorMessage(req, res, validex, validex.getValidJSPKey());
      } catch (CommonException ex) {
        System.err.println("Can not output log-file.");
        return;
      }
    } catch (Exception ex) {
      // Any other exception, including runtime exceptions from the handler, is reported under the
      // single code SYS019.
      try {
        ex.printStackTrace();
        logger.error(new StringBuilder().append(req.getRemoteAddr()).append(",")
          .append("SYS019")
          .append(",").append(ex.getMessage()).toString());

        CommonException comex = new CommonException("SYS019");
        displayErrorMessage(req, res, comex, "JSP.ERROR");
      } catch (CommonException ex2) {
        System.err.println("Can not output log-file.");
        return;
      }
    }
  }

  /**
   * ＰＯＳＴメソッド.
   *
   * @param req
   *          Request
   * @param res
   *          Response
   * @exception ServletException サーブレット例外
   * @exception IOException IO Exception
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // POST shares the GET path, so handlers see the same parameter table for both methods.
    doGet(req, res);
  }

  /**
   * パラメータの取得。
   *
   * @param req
   *          dispatcher.forward用request
   * @exception IOException
   *              POSTメソッドのパラメータの取得に失敗した場合や、Multipartform の クラス呼び出しに失敗した場合
   * @return リクエストパラメータを格納したハッシュテーブル
   */
  private Hashtable getParameters(HttpServletRequest req) throws IOException {

    Hashtable params = new Hashtable();
    String contType = req.getContentType();

    // A null content type is taken as a GET; both branches below apply the same decoding.
    if (contType != null) {

      //= multi-part form の取得
      if (req.getContentType().toLowerCase().startsWith("multipart/form-data")) {
        // MultipartForm builds the whole table itself, and its result is returned without the
        // re-decoding used below.
        MultipartForm mf = new MultipartForm(req);
        params = mf.getParametersMulti();

        return params;
      }

      //= POST method のパラメータの取得
      Enumeration e = req.getParameterNames();

      while (e.hasMoreElements()) {

        String key = (String) e.nextElement();
        String[] values = req.getParameterValues(key);
        // Only the first value of a repeated parameter is kept, e.g. "a=1&a=2" gives "1". The
        // ISO-8859-1 bytes are rebuilt into a string with the platform default charset, and the
        // result is then passed through Cp932.toJIS.
        String value = new String(values[0].getBytes("8859_1"));

        params.put(key, Cp932.toJIS(value));
      }
    } else {

      //= GET method のパラメータの取得
      Enumeration e = req.getParameterNames();

      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String[] values = req.getParameterValues(key);
        String value = new String(values[0].getBytes("8859_1"));

        params.put(key, Cp932.toJIS(value));
      }
    }

    return params;
  }

  /**
   * Request ハンドラの取得。
   *
   * @param name
   *          POSTメソッドのパラメータから取得したHANDLERの値
   * @exception CommonException
   *              POSTメソッドのパラメータで指定された処理が見つからなかった場合
   * @return POSTメソッドのパラメータで指定された処理を行うクラス
   */
  private RequestHandler getRequestHandler(String name)
      throws CommonException {

    RequestHandler handler = null;

    try {

      // A handler name "Order" is looked up under the key "HANDLER.Order", and the value is used
      // as a fully qualified class name.
      String className = Utilities.getHandlerName("HANDLER." + name);

      // A new instance is made for every request, which requires a public no-argument constructor.
      // A class that is missing, cannot be built or is not a RequestHandler falls into the generic
      // catch as SYS004.
      handler = (RequestHandler) Class.forName(className).newInstance();

      return handler;
    } catch (CommonException ex) {
      // Rethrown unchanged so that the lookup's own error code reaches doGet instead of being
      // wrapped as SYS004.
      throw ex;
    } catch (Exception ex) {
      throw new CommonException("SYS004", ex);
    }
  }

  /**
   * 初期化: init method.
   *
   * @param config サーブレット・コンフィグ
   * @exception ServletException サーブレット例外
   */
  @Override
  public void init(ServletConfig config) throws ServletException {

    super.init(config);

    // Stored here because every displayErrorMessage overload obtains its dispatcher from sc.
    sc = getServletContext();
  }
}
