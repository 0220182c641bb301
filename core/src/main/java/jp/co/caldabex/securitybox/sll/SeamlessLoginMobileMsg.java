/*
 * Handles the password-check step of seamless login for mobile and full-HTML terminals.
 * recvMessage reads the PASSWORD and TYPE query values into a two-element array, paramCheck
 * validates the password characters, and sendMessage forwards to a mobile or iPhone page. When
 * TYPE is "2", the password is decrypted with a challenge string built from the session's RO_KEEP
 * attribute, so that session and attribute must already exist.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.client.PswdCrypt;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.securitybox.login.html.MobileMsg;

public class SeamlessLoginMobileMsg extends MobileMsg {
	/**
	 * For Version Control System "$Revision: 1.2 $"
	 */
	public static final String revision = "$Revision: 1.2 $";

	public SeamlessLoginMobileMsg(ClientEnv_keep clEnv) {

		super(clEnv);
	}

	public Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException {

		// The bundle is rebuilt on each call from the request locale, so messages follow the
		// current client's language.
		bundle = new MessageBundle(baseNames, req.getLocale());
		Properties prop = (Properties) req.getAttribute("QUERY_STRING");

		// Slot 0 holds the password and slot 1 a "true"/"false" flag derived from TYPE; any other
		// TYPE, including a missing one, leaves the raw value or null in slot 1.
		String[] strAry = new String[2];
		strAry[1] = prop.getProperty("TYPE");

		strAry[0] = prop.getProperty("PASSWORD");

		if ("0".equals(strAry[1])) {
			// １回目 または 全角変換済の場合
			strAry[1] = "false";
		} else if ("1".equals(strAry[1])) {
			// 半角コード入力済
			strAry[1] = "true";
		} else if ("2".equals(strAry[1])) {
			// 無害化された文字列の時、復号する
			strAry[0] = PswdCrypt.deCrypt(strAry[0], getChallengeString(req));

			strAry[1] = "false";
		}

		return strAry;
	}

	/**
	 * Joins the decimal text of each challenge byte with no separator, so the bytes {12, -5, 7}
	 * give "12-57"; getSession(false) means a session must already exist.
	 */
	private String getChallengeString(HttpServletRequest req) {

		HttpSession session = req.getSession(false);

		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
		byte[] challenge = roKeep.getChallenge();

		StringBuffer pattern = new StringBuffer(challenge.length);
		for (int i = 0; i < challenge.length; i++) {
			pattern.append(Byte.toString(challenge[i]));
		}

		return pattern.toString();
	}

	public void sendMessage(HttpServletRequest req, HttpServletResponse res, Object obj,
			LoginServlet servlet) throws IOException {

		// obj must be the client Message type; the servlet path is recorded so the page can post
		// back to the same login servlet.
		Message msg = new Message((jp.co.caldabex.nanako.client.Message) obj);
		msg.setLoginPath(servlet.getServletPath());

		AttributeAdapter.setMessage(req, msg);

		try {
			String path = "/WEB-INF/jsp/hybrid/SLLPswdChkMobile.jsp";
			// iPhone user agents get their own page, and all other terminals get the generic
			// mobile page.
			if (SpecifyBrowser.isIPhone(req.getHeader("User-Agent"))) {
				path = "/WEB-INF/jsp/hybrid/SLLPswdChkIPhone.jsp";
			}
			req.getRequestDispatcher(path).forward(req, res);
		} catch (ServletException ex) {
			// A forward failure is only printed and not rethrown, so the caller sees a normal
			// return.
			ex.printStackTrace();
		}
	}

	/**
	 * PASSWORDチェック
	 * 
	 * @param strAry
	 *            画面入力データ
	 * @param emsg
	 *            エラーメッセージ
	 * @return 結果
	 */
	public boolean paramCheck(String[] strAry, StringBuffer emsg) {

		String password = strAry[0];

		// The buffer is cleared first so that it holds only this call's error.
		emsg.delete(0, emsg.length());

		// ブランクチェックをしない
		// PASSWORDの文字チェック
		String errMsg = charCheck(password, "password");
		// charCheck signals success with an empty string; any text is the error to report.
		if (errMsg.length() > 0) {
			emsg.append(errMsg);
			return false;
		}

		return true;
	}

}
