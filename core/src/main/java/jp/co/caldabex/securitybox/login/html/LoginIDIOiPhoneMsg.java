/*
 * Phone login-ID screen: reads the submitted ID, checks it, and renders a form that posts to
 * doChallengeCode. recvMessage adds the servlet's first login-button value to the parent's array.
 * setBody uses that same value to choose the button caption key, so both depend on getLoginButton.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

public class LoginIDIOiPhoneMsg extends IPhoneMsg{

	/**
	 * コンストラクタ.
	 *
	 * @param clEnv
	 */
	public LoginIDIOiPhoneMsg(ClientEnv_keep clEnv) {
		super(clEnv);
	}

	/**
	 * リクエストメッセージの受信.
	 *
	 * @param req HttpServletRequest
	 * @return String[]
	 * @throws IOException
	 */
	public Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException{
		// The parent returns a one-element array, so the result is {REPORT value, button value},
		// with the ID at index 0.
		String[] original = (String[])super.recvMessage(req, servlet);
		String[] strAry = new String[original.length + 1];
		for(int i = 0; i < original.length; i++) {
			strAry[i] = original[i];
		}
		strAry[strAry.length - 1] = servlet.getLoginButton()[0];
		return strAry;



	}

	/**
	* ユーザID、ドメインのパラメータチェックを行う.
	*
	* @param strAry
	* @param emsg
	* @return boolean
	*/
	public boolean paramCheck(String[] strAry, StringBuffer emsg) {
		// Only index 0 is checked, under the login rules: at most 256 characters and an optional
		// domain part. emsg is cleared first, so it holds at most one error key.
		String LoginID = strAry[0];

		emsg.delete(0, emsg.length());

		String errMsg = charCheck(LoginID, "login");
		if ( errMsg.length() > 0 ) {
			emsg.append(errMsg);
			return false;
		}

		return true;
	}

	/**
	 * HTMLボディを設定.
	 *
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	protected void setBody(
			HttpServletRequest req,
			HttpServletResponse res
	)
	throws IOException{
		sb.append("<body>");

		// The logo line is written unless SHOW_SMX is on and the panel mode is normal.
		if (!clEnv.getProperty("SHOW_SMX").equals("on") || !LoginServlet.useLoginPanel.equals("normal")) {
		// SHOW_SMX設定時はロゴ画像を表示しない
		    sb.append("<img src=\"");
		    sb.append(LoginServlet.codeBase);
		    sb.append("parts/iphone/smxlogo_15.jpg\" class=\"smx_mark\">SECUREMATRIX<br><br>");
		}

		// The caption key is BTN_ followed by the button value, so a value X looks up BTN_X.
		String btn = "BTN_" + servlet.getLoginButton()[0];
		setPostForm(res, "doChallengeCode", "login",bundle.getMessage(btn));


		//エラーメッセージ文字列生成
		String stat = msg.getEmsg();
		if ( stat.length() > 0 ) {
			sb.append("<font color=\"#ff0000\">");
			sb.append(bundle.getMessage(stat));
			sb.append("</font><br>");
		}

		// ガイダンス情報を設定
        sb.append(bundle.getMessage("MSG_LOGIN"));
		// コピーライトを設定
		setCopyRight();

		sb.append("</body>");
	}
}
