/*
 * Handles the mobile login ID step. It reads the posted ID, checks it with the login-ID character
 * rules, and renders a page whose ID text box posts to doChallengeCode. recvMessage appends the
 * servlet's first login button name to the parameters, and the same name selects the label of the
 * submit button.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

/**ログインID入力のパラメータチェックと、フォーム表示*/
public class LoginIDIOMobileMsg extends MobileMsg {
	/**
	 * オブジェクトを構築します。
	 * @param clEnv ClientEnv_keep
	 */
	public LoginIDIOMobileMsg(final ClientEnv_keep clEnv) {
		super(clEnv);
	}

	/**
	 * リクエストを解析し、アプレットのパラメータ文字列配列を取得します。
	 * @param req HttpServletRequest
	 * @param servlet LoginServlet
	 * @return アプレットのパラメータ文字列配列
	 * @throws IOException
	 */
	public Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException {
		String[] original = (String[]) super.recvMessage(req, servlet);
		String[] strAry= new String[original.length+1];

		for (int i = 0;i < original.length;i++) {
			strAry[i] = original[i];
		}

		// The first login button name goes after the REPORT value; for example, REPORT "taro"
		// becomes {"taro", name}.
		strAry[strAry.length - 1] = servlet.getLoginButton()[0];
		return strAry;
	}

	/**
	 * 文字列配列のパラメータをチェックします。
	 * @param strAry 文字列配列
	 * @param emsg エラーメッセージ用バッファ
	 * @return true:OK, false:NG
	 */
	public boolean paramCheck(String[] strAry, StringBuffer emsg) {
		final String LoginID = strAry[0];
		// The buffer is emptied first, so that no earlier error key remains in it when the check
		// passes.
		emsg.delete(0, emsg.length());

		// Only strAry[0], the REPORT value, is checked; the appended button name is not.
		String errMsg = charCheck(LoginID, "login");
		if (0 < errMsg.length()) {
			emsg.append(errMsg);
			return false;
		}

		return true;
	}

	/**
	 * ボディタグの内容をセットします。
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res) throws IOException {
		sb.append("<body>");
		sb.append("<div align=\"center\">");

		String stat = msg.getEmsg();
		if (0 < stat.length()) {
			sb.append("<font color=\"#ff0000\">");
			sb.append(bundle.getMessage(stat));
			sb.append("</font><br>");
		}

		sb.append(bundle.getMessage("MSG_LOGIN"));
		sb.append("<br>");

		sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		sb.append("<tr><td align=\"left\">");
		// The label key is BTN_ plus the same button name that recvMessage appends.
		final String btn = "BTN_"+servlet.getLoginButton()[0];
		setPostForm(res, "doChallengeCode", "login", bundle.getMessage(btn));
		setCancel(req);
		sb.append("</td></tr>");
		sb.append("</table>");

		sb.append("</div>");

		sb.append("<hr>");
		if (!(clEnv.getProperty("SHOW_COPYRIGHT").equals("on") &&
					servlet.useLoginPanel.equals("normal"))) {
			sb.append(bundle.getMessage("COPYRIGHT_MOBILE"));
		}
		sb.append("</body>");
	}
}
