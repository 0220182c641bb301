/*
 * Answers the login-ID step for the applet client. A request whose parsed query has a PROC other
 * than doLoginID gets AppletMsg's reply. Otherwise, including when the query or PROC is absent,
 * the response is an HTML page that embeds the applet named by LoginServlet's static settings. The
 * page hands the applet the request URI, split at its last slash, and the message's reference
 * number, and it defines locate() for the applet to call.
 */
package jp.co.caldabex.securitybox.login.applet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

import org.apache.log4j.Logger;

/**
 * ログインID入力 (アプレット版) のメッセージクラスです。
 * <p>
 * ログイン開始 (PROC=doLoginID) の応答は、ブラウザに対して
 * アプレット (設定 appletName / archiveName / codeBase) を埋め込んだHTMLページを返します。
 * アプレットからの要求 (PROC=doChallengeCode など) には
 * AppletMsg と同じくシリアライズしたメッセージを返します。
 */
public class LoginIDIOAppletMsg extends AppletMsg {
	private static Logger logger = Logger.getLogger(LoginIDIOAppletMsg.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * オブジェクトを構築します。
	 * @param clEnv ClientEnv_keep
	 */
	public LoginIDIOAppletMsg(final ClientEnv_keep clEnv) {
		super(clEnv);
	}

	/**
	 * メッセージを送信します。
	 * ログイン開始の場合はアプレットのページを、それ以外はアプレットへのメッセージを送信します。
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param obj 任意オブジェクト
	 * @param servlet LoginServlet
	 * @throws IOException
	 */
	public void sendMessage(final HttpServletRequest req, final HttpServletResponse res, final Object obj, final LoginServlet servlet) throws IOException {
		// Anything but a Message ends here, with nothing written to the response.
		if (!Message.class.isInstance(obj)) {
			return;
		}

		Properties query = (Properties) req.getAttribute("QUERY_STRING");
		String proc = (query == null) ? null : query.getProperty("PROC");
		if (proc != null && !proc.equals("doLoginID")) {
			// アプレットからの要求への応答
			super.sendMessage(req, res, obj, servlet);
			return;
		}

		logHex((Message) obj);

		// アプレットは servletBase (コンテキストからのパス) と servletName を連結してサーブレットに接続する
		String uri = req.getRequestURI();
		// Example: "/app/login/LoginIO" gives servletBase "/app/login/" and servletName "LoginIO".
		// servletBase keeps its trailing slash, so the two parts join back into the URI.
		int idx = uri.lastIndexOf('/') + 1;
		String servletBase = uri.substring(0, idx);
		String servletName = uri.substring(idx);
		if (req.getHeader("cookie") == null) {
			// Cookie拒否のブラウザではURLにsession-idを付加する
			servletName = res.encodeURL(servletName);
		}
		if (LOGGER_DEBUG) {
			logger.debug("<Applet>: " + LoginServlet.appletName + "," + LoginServlet.archiveName + "," + servletBase + servletName);
		}

		res.setContentType("text/html; charset=UTF-8");
		// The no-cache headers and an Expires of 0 keep the browser from showing a stored copy of
		// the page.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		out.println("<title>SecureMatrix</title>");
		out.println("<script language=\"JavaScript\"><!--");
		// アプレットが終了時に呼び出す遷移関数
		out.println("function locate(url, proc) {");
		out.println("	location.href = url + \"?PROC=\" + proc;");
		out.println("}");
		out.println("//--></script>");
		out.println("</head>");
		out.println("<body>");
		out.println("<div align=\"center\">");
		out.print("<applet code=\"");
		out.print(html(LoginServlet.appletName));
		out.print("\"");
		// The archive and codebase attributes are left out, rather than written empty, when their
		// setting is null or empty.
		if (LoginServlet.archiveName != null && LoginServlet.archiveName.length() > 0) {
			out.print(" archive=\"");
			out.print(html(LoginServlet.archiveName));
			out.print("\"");
		}
		if (LoginServlet.codeBase != null && LoginServlet.codeBase.length() > 0) {
			out.print(" codebase=\"");
			out.print(html(LoginServlet.codeBase));
			out.print("\"");
		}
		// mayscript lets the applet call JavaScript on the page, such as locate().
		out.println(" width=\"480\" height=\"300\" mayscript>");
		out.println("<param name=\"servletBase\" value=\"" + html(servletBase) + "\">");
		out.println("<param name=\"servletName\" value=\"" + html(servletName) + "\">");
		out.println("<param name=\"reference\" value=\"" + html(((Message) obj).getReferenceNo()) + "\">");
		out.println("</applet>");
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");
		out.flush();

		logger.info("---- SendMessage() Passed ----");
	}

	/**
	 * Null becomes an empty string, and other text goes through Escape.convert with Escape.HTML,
	 * as does every value put into an attribute here.
	 */
	private static String html(String str) {
		return (str == null) ? "" : Escape.convert(str, Escape.HTML);
	}
}
