/*
 * Phone password screen: checks the submitted password under the password rules and renders a form
 * that posts to doPasswordCheck, followed by the challenge matrix and any error text. recvMessage
 * adds the fixed string "false" after the REPORT value, giving {password, "false"}.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

public class PasswordCheckIOiPhoneMsg extends IPhoneMsg{

	/**
	 * コンストラクタ.
	 *
	 * @param clEnv
	 */
	public PasswordCheckIOiPhoneMsg(ClientEnv_keep clEnv) {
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
		String[] original = (String[])super.recvMessage(req, servlet);
		String[] strAry = new String[original.length + 1];
		for(int i = 0; i < original.length; i++) {
			strAry[i] = original[i];
		}
		strAry[strAry.length - 1] = "false";
		return strAry;

	}

	/**
	* パスワードのパラメータチェックを行う.
	*
	* @param strAry
	* @param emsg
	* @return boolean
	*/
	public boolean paramCheck(String[] strAry, StringBuffer emsg) {
		// Only index 0 is checked. emsg is emptied first and receives at most one key, for example
		// STAT_NG_CHAR.
		String password = strAry[0];

		emsg.delete(0, emsg.length());

		String errMsg = charCheck(password, "password");
		if ( errMsg.length() > 0 ) {
			emsg.append(errMsg);
			return false;
		}

		return true;
	}

	protected void setBody(
			HttpServletRequest req,
			HttpServletResponse res
	) throws IOException{
			sb.append("<body>");

			// The form is appended before the matrix, so the input box appears above the grid.
			setPostForm(res, "doPasswordCheck", "password", bundle.getMessage("BTN_CERT"));
			setMatrix();

			String stat = msg.getEmsg(); //エラー番号
			if ( stat.length()> 0 ) {
				//リトライオーバーはリトライ回数も表示する
				if( stat.equals("EM_HASH_RETRY") || stat.equals("EM_PSWD_RETRY") ){
					stat = bundle.getMessage(stat,Integer.toString(msg.getChance()));
				} else {
					stat = bundle.getMessage(stat);

				}
				sb.append("<font color=\"#ff0000\">");
				sb.append(stat);
				sb.append("</font><br>");
			}

			// ガイダンス情報を設定
	        sb.append(bundle.getMessage("MSG_PASSWORD"));

			// コピーライトを設定
			setCopyRight();
			sb.append("</body>");
	}

}
