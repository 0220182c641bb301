/*
 * Handles the mobile password step. It checks the posted password against the password character
 * rules, then renders a page that shows the challenge matrix beside or above a masked input
 * posting to doPasswordCheck. recvMessage appends the fixed string "false" after REPORT. setMatrix
 * prints the boxes that Util.getDispBoxImage fills from the message's conftype and challenge.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;

/**パスワードのパラメータチェック・フォーム表示*/
public class PasswordCheckIOMobileMsg extends MobileMsg {
	/**
	 * オブジェクトを構築します。
	 * @param clEnv ClientEnv_keep
	 */
	public PasswordCheckIOMobileMsg(ClientEnv_keep clEnv) {
		super(clEnv);
	}

	/**
	 * リクエストを解析し、アプレットのパラメータ文字列配列を取得します。
	 * @param req HttpServletRequest
	 * @param servlet LoginServlet
	 * @return アプレットのパラメータ文字列配列
	 * @throws IOException
	 */
	public Object recvMessage(HttpServletRequest req, LoginServlet servlet)
			throws IOException {
		String[] original = (String[]) super.recvMessage(req, servlet);
		String[] strAry = new String[original.length + 1];

		for (int i = 0; i < original.length; i++) {
			strAry[i] = original[i];
		}

		// The extra element is always "false"; for example, REPORT "pw" becomes {"pw", "false"}.
		strAry[strAry.length - 1] = "false";

		return strAry;
	}

	/**
	 * 文字列配列のパラメータをチェックします。
	 * @param strAry 文字列配列
	 * @param emsg エラーメッセージ用バッファ
	 * @return true:OK, false:NG
	 */
	public boolean paramCheck(String[] strAry, StringBuffer emsg) {
		final String password = strAry[0];
		emsg.delete(0, emsg.length());
		// Passwords are limited to 64 characters drawn from PMT_PASSWORD; an empty one yields
		// STAT_NG_INPUT.
		String errMsg = charCheck(password,"password");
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
	protected void setBody(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		sb.append("<body>");
		sb.append("<div align=\"center\">");
		boolean pdaFlg = SpecifyBrowser.isSidewaysPDA(clEnv.getTerminal());
		String stat = msg.getEmsg();
		if (0 < stat.length()) {
			// The two retry keys take the remaining chance count as a message argument; every
			// other key is looked up without arguments.
			if (stat.equals("EM_HASH_RETRY") || stat.equals("EM_PSWD_RETRY")) {
				stat = bundle.getMessage(stat, Integer
						.toString(msg.getChance()));
			} else {
				stat = bundle.getMessage(stat);
			}
			sb.append("<font color=\"#ff0000\">");
			sb.append(stat);
			sb.append("</font><br>");
		}
		sb.append(bundle.getMessage("MSG_PASSWORD"));
		sb.append("<br>");
		// Terminals that SpecifyBrowser counts as sideways PDAs get the matrix in a cell next to
		// the form; all others get it above the form.
		if(pdaFlg){
		sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		sb.append("<tr><td align=\"center\">");
			setMatrix();
			sb.append("</td><td align=\"left\">");
			setPostForm(res, "doPasswordCheck", "password", bundle
				.getMessage("BTN_CERT"));
			setCancel(req);
			sb.append("</td></tr>");
			sb.append("</table>");
		} else {
			setMatrix();
			sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			sb.append("<tr><td align=\"left\">");
			setPostForm(res, "doPasswordCheck", "password", bundle
				.getMessage("BTN_CERT"));
			setCancel(req);
			sb.append("</td></tr>");
			sb.append("</table>");
		}
		sb.append("</div>");
		sb.append("<hr>");
		if (!(clEnv.getProperty("SHOW_COPYRIGHT").equals("on") && servlet.useLoginPanel
				.equals("normal"))) {
			sb.append(bundle.getMessage("COPYRIGHT_MOBILE"));
		}
		sb.append("</body>");
	}

	/**
	 * マトリックス用の配列をセットします。
	 * @throws IOException
	 */
	protected void setMatrix() throws IOException {
		// conftype sets how many 4 by 4 boxes are drawn; it must be at least 1, because the loop
		// below reads boxImg[0].
		final int conf = msg.getConftype();
		byte[] challenge = msg.getChallenge();
		byte[][][] boxImg = new byte[conf][4][4];

		Util util = new Util();
		util.getDispBoxImage(conf, challenge, boxImg);

		// Output runs row by row across the boxes. Each of the 4 lines holds row j of every box,
		// written as 4 decimal numbers and followed by a space. For example, rows 1,2,3,4 and
		// 5,6,7,8 from two boxes give "1234 5678 " before the <br>.
		for (int j = 0; j < boxImg[0].length; j++) {
			for (int i = 0; i < boxImg.length; i++) {
				for (int k = 0; k < boxImg[i][j].length; k++) {
					sb.append(boxImg[i][j][k]);
				}
				sb.append(" ");
			}
			sb.append("<br>");
		}		
	}
}
