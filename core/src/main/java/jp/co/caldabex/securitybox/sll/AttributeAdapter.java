/*
 * Static helpers that store and fetch login data under fixed attribute names, either in the
 * HttpSession or in the request. Session values are script file names, encoded script message
 * lines, extra script lines, news, user and access path; request values are the message bundle,
 * charset and result message. The remove methods return a session value and delete it, so
 * JavaScriptServlet consumes the script data only once. setDefaultAttribute writes to a session
 * that must already exist, and the access path is stored relative to
 * VpnClientManager.getServletBase(), ending with a slash.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.sll.radiusclient.VpnClientManager;

/**
 * HttpSessionのattribute配置場所用アダプタOV.
 *
 */
public final class AttributeAdapter {

    /** CVS用リビジョン文字列OV　*/
        public static final String revision = "$Revision: 1.4 $";

    /**
     * インスタンス化禁止OV.
     */
    private AttributeAdapter() {
    }

    /**
     * HttpSessionを取得するOV.
     *
     * @param   req リクエストOV
     * @return　ユーザごとのセッションOV
     */
    public static HttpSession getSession(HttpServletRequest req) {
        // getSession(false) returns null instead of creating a session when the client has none.
        return req.getSession(false);
    }

    /**
     * ServletContextを取得するOV.
     *
     * @param   req リクエストOV
     * @return　アプリケーションのサーブレットコンテキストOV
     */
    public static ServletContext getContext(HttpServletRequest req) {
        // No session is created just to reach the context; a request without one yields null.
        HttpSession session = getSession(req);
        if (session == null){
            return null;
        }else{
            return getContext(session);
        }
    }

    /**
     * ServletContextを取得するOV.
     *
     * @param   session セッションOV
     * @return　アプリケーションのサーブレットコンテキストOV
     */
    public static ServletContext getContext(HttpSession session) {
        return session.getServletContext();
    }

    /**
     * 必要なデフォルト属性を設定するOV.
     *
     * @param   req リクエストOV
     * @param   scripts スクリプト名の配列OV
     * @param   messages スクリプト用メッセージの配列OV
     * @param   bundle メッセージバンドルOV
     * @param   charset デフォルト文字コードOV
     */
    public static void setDefaultAttribute(HttpServletRequest req, String[] scripts,
                                           String[] messages, MessageBundle bundle,
                                           String charset) throws IOException {
        // A session must already exist when scripts or messages are given. With getSession(false)
        // and no null check, the first session write needs a live session.
        HttpSession session = req.getSession(false);

        if (scripts != null) {
            session.setAttribute("login.javascript.filenames", scripts);
        }


        // Each message key becomes one JavaScript assignment encoded in charset. For key errMsg
        // whose script message is Bad, the bytes are those of errMsg = "Bad"; and an unknown
        // charset throws UnsupportedEncodingException, an IOException.
        if (messages != null && bundle != null && charset != null) {
            byte[][] buff = new byte[messages.length][];
            for (int i = 0; i < buff.length; i++) {
                buff[i] = (
                    messages[i] + " = \"" + bundle.getScriptMessage(messages[i]) +
                    "\";").getBytes(charset);
            }
            session.setAttribute("login.javascript.messages", buff);
        }

        if (bundle != null) {
            // Bundle and charset go in request scope, so they last only for this request, unlike
            // the session script data above.
            req.setAttribute("login.message.bundle", bundle);
        }

        if (charset != null) {
            req.setAttribute("login.message.charset", charset);
        }
    }
    /**
     * Works like the overload above, except the variable name comes from messages[i] and the text
     * from the bundle entry for msgkey[i]. msgkey must therefore be at least as long as messages.
     */
    public static void setDefaultAttribute(HttpServletRequest req, String[] scripts,
                                           String[] messages, MessageBundle bundle,
                                           String charset,String[] msgkey) throws IOException {
        HttpSession session = req.getSession(false);

        if (scripts != null) {
            session.setAttribute("login.javascript.filenames", scripts);
        }


        if (messages != null && bundle != null && charset != null) {
            byte[][] buff = new byte[messages.length][];
            for (int i = 0; i < buff.length; i++) {
                buff[i] = (
                    messages[i] + " = \"" + bundle.getScriptMessage(msgkey[i]) +
                    "\";").getBytes(charset);
            }
            session.setAttribute("login.javascript.messages", buff);
        }

        if (bundle != null) {
            req.setAttribute("login.message.bundle", bundle);
        }

        if (charset != null) {
            req.setAttribute("login.message.charset", charset);
        }
    }

    /**
     * スクリプト名の配列を取得し、なければnullを返すOV.
     *
     * @return スクリプト名の配列OV
     */
    public static String[] removeScriptNames(HttpSession session) {
        // Read-and-remove: a second call in the same session returns null until the names are set
        // again.
        String[] scripts = (String[])
                           session.getAttribute("login.javascript.filenames");
        if (scripts != null) {
            session.removeAttribute("login.javascript.filenames");
        }
        return scripts;
    }

    /**
     * スクリプト用メッセージの配列を取得し、なければnullを返すOV.
     *
     * @return スクリプト用メッセージの配列OV
     */
    public static byte[][] removeScriptMessages(HttpSession session) {
        byte[][] scripts = (byte[][])
                           session.getAttribute("login.javascript.messages");
        if (scripts != null) {
            session.removeAttribute("login.javascript.messages");
        }
        return scripts;
    }

    /**
     * メッセージバンドルを取得し、なければnullを返すOV.
     *
     * @param   req リクエストOV
     * @return　メッセージバンドルOV
     */
    public static MessageBundle getMessageBundle(HttpServletRequest req) {
        return (MessageBundle) req.getAttribute("login.message.bundle");
    }

    /**
     * デフォルト文字コードを取得し、なければnullを返すOV.
     *
     * @return デフォルト文字コードOV
     */
    public static String getCharset(HttpServletRequest req) {
        return (String) req.getAttribute("login.message.charset");
    }

    /**
     * スクリプト行の配列に追加するOV.
     *
     * @param   session セッションOV
     * @param   line 文字列OV
     * @param   charset 文字コードOV
     */
    public static void addScriptLines(
        HttpSession session, String line, String charset) throws IOException {
        // The list is created on the first added line and kept in the session. Lines accumulate as
        // encoded byte arrays until removeScriptLines takes the whole list.
        ArrayList scripts = (ArrayList) session.getAttribute(
            "login.javascript.lines");
        if (scripts == null) {
            scripts = new ArrayList();
            session.setAttribute("login.javascript.lines", scripts);
        }
        scripts.add(line.getBytes(charset));
    }

    /**
     * スクリプト行の配列を取得し、なければnullを返すOV.
     *
     * @return スクリプト行のコレクションOV
     */
    public static ArrayList removeScriptLines(HttpSession session) {
        ArrayList scripts = (ArrayList) session.getAttribute(
            "login.javascript.lines");
        if (scripts != null) {
            session.removeAttribute("login.javascript.lines");
        }
        return scripts;
    }

    /**
     * ユーザへのメッセージを設定するOV.
     *
     * @param   req リクエストOV
     * @param   msg メッセージオブジェクトOV
     */
    public static void setMessage(HttpServletRequest req, Message msg) {
        // Result message is request-scoped and is gone after this request.
        req.setAttribute("login.result.message", msg);
    }

    /**
     * ユーザへのメッセージを取得するOV.
     *
     * @param   req リクエストOV
     * @return　メッセージオブジェクトOV
     */
    public static Message getMessage(HttpServletRequest req) {
        return (Message) req.getAttribute("login.result.message");
    }

    /**
     * ログイン成功時の最新情報を設定するOV.
     *
     * @param   session セッションOV
     * @param   news 最新情報オブジェクトOV
     */
    public static void setNews(HttpSession session, News news) {
        // News is session-scoped and stays across requests until removeNews takes it.
        session.setAttribute("login.result.news", news);
    }

    /**
     * ログイン成功時の最新情報をを取得するOV.
     *
     * @param   session セッションOV
     * @return　最新情報オブジェクトOV
     */
    public static News getNews(HttpSession session) {
        return (News) session.getAttribute("login.result.news");
    }

    /**
     * ログイン成功時の最新情報をを取得し、なければnullを返すOV.
     *
     * @param   session セッションOV
     * @return　最新情報オブジェクトOV
     */
    public static News removeNews(HttpSession session) {
        News news = (News) session.getAttribute("login.result.news");
        if (news != null) {
            session.removeAttribute("login.result.news");
        }
        return news;
    }

    /**
     * ログイン成功時のユーザ情報を設定するOV.
     *
     * @param   session セッションOV
     * @param   user ユーザ情報OV
     */
    public static void setUser(HttpSession session, User user) {
        session.setAttribute("login.user.info", user);
    }

    /**
     * ログイン成功時のユーザ情報をを取得するOV.
     *
     * @param   session セッションOV
     * @return　ユーザ情報OV
     */
    public static User getUser(HttpSession session) {
        return (User) session.getAttribute("login.user.info");
    }

    /**
     * ログイン成功時のユーザ情報をを取得し、なければnullを返すOV.
     * @param   session セッションOV
     * @return　ユーザ情報OV
     */
    public static User removeUser(HttpSession session) {
        User user = (User) session.getAttribute("login.user.info");
        if (user != null) {
            session.removeAttribute("login.user.info");
        }
        return user;
    }

    /**
     * ログイン成功時に、認証されているAccessPathを設定するOV.
     *
     * @param   session セッションOV
     * @param   strAccessPath 認証されているアクセスパス
     */
    public static void setAccessPath(HttpSession session, String strAccessPath) {

        // The servlet base is stripped by length, so strAccessPath is expected to start with it,
        // and a shorter string throws StringIndexOutOfBoundsException. With a base of length 4,
        // "/sll/app" becomes "/app" and is stored as "/app/".
        String strTrim = strAccessPath.substring(VpnClientManager.getServletBase().length());
        if(! strTrim.endsWith("/")){
            strTrim = strTrim + "/";
        }
        session.setAttribute("sll.login.accesspath", strTrim);
    }

    /**
     * ログイン成功時に、認証されているAccessPathを取得するOV.
     *
     * @param   session セッションOV
     * @return　認証されているアクセスパス
     */
    public static String getAccessPath(HttpSession session) {
        String strTmp = (String) session.getAttribute("sll.login.accesspath");
        return strTmp;
    }

    /**
     * ログイン成功時に、認証されているAccessPathを取得するOV.
     *
     * @param   req リクエストOV
     * @return　認証されているアクセスパス
     */
    public static String getAccessPath(HttpServletRequest req) {
        // Unlike the other getters, req.getSession() creates a session when none exists, so a
        // request without one gets null here rather than an exception.
        return getAccessPath(req.getSession());
    }
}
