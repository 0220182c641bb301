/*
 * Renders the page where a user enters a password against a matrix pattern, either for login or
 * for a password change, through the HtmlMsg steps for script, script messages, stylesheet and
 * body. setScript and setBody both read the RO_keep object stored under the session attribute
 * RO_KEEP, so they need an existing session that holds it. Each step branches on the client type
 * LoginServlet reports. ActiveX clients get a control fed with the challenge and login data; other
 * clients get a Flash object or Java applet plus generated matrix JavaScript.
 * LoginServlet.useLoginPanel decides between the configured and the fixed font size, and whether
 * button images are preloaded.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;

public class NewPasswordCheckIOHtmlMsg extends HtmlMsg {

	/**
	* コンストラクタ
	* @param clEnv クライアント環境
	*/
	public NewPasswordCheckIOHtmlMsg(ClientEnv_keep clEnv) {
		super(clEnv);
	}
	
	/**
	* 独自スクリプトを設定する
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @throws IOException 出力エラーを通知
	*/
	protected void setScript(HttpServletRequest req,HttpServletResponse res) throws IOException {
		// The parent's script output comes first, and the ActiveX object tag is written outside
		// the script block, so the control is already on the page before the script below runs.
		super.setScript(req, res);
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP"); 				
		if(LoginServlet.isActiveX(req)) {
			setActiveX();
		}
		out.println("<script language=\"JavaScript\"><!--");

		out.println("	init();");
		setScriptMessage(req, res);
		if(LoginServlet.isActiveX(req)) {
			String mxno = "";
			// Mxno is every challenge byte written as a signed decimal with no separator; for
			// bytes {3, -12, 40} it becomes "3-1240".
			for(int i=0;i<roKeep.getChallenge().length;i++) {
				mxno += Byte.toString(roKeep.getChallenge()[i]);
			}
			String loginID = roKeep.getLoginID();
			int posiSeparator = loginID.indexOf(NWAPI.getDomainSeparator());
			if (posiSeparator != -1) {
				loginID = loginID.substring(0, posiSeparator);
			}
			// Puts the client control in check mode and gives it the escaped login ID, the
			// challenge digits and the stored conftype and charcheck values; the pattern it
			// generates becomes the single entry of imgStr.
			out.println(LoginServlet.pswdActivexIdName + ".Mode=\"Check\";");
			out.println("	SmxClientCtrl.LoginID=\"" + Escape.JavaScript.convert(roKeep.getLoginID()) + "\";");
	        out.println("	SmxClientCtrl.Mxno=\"" + mxno + "\";");
	        out.println("	SmxClientCtrl.Conf=\"" + roKeep.getConftype() + "\";");
	        out.println("	SmxClientCtrl.Check=\"" + roKeep.getCharcheck() + "\";");
	        out.println("	var pattern = SmxClientCtrl.GenMatrix();");
	        out.println("	imgStr = new Array(1);");
	        out.println("	imgStr[0] = pattern;");
		}
		// Only the normal panel sets the button image name and preloads images.
		if (LoginServlet.useLoginPanel.equals("normal")) {
			setBtnImgName(10);
			out.println("	imgPreload();");
		}
		out.println("//--></script>");
	}

	/**
	* 独自スクリプト用のメッセージを設定する
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @throws IOException 出力エラーを通知
	*/
	protected void setScriptMessage(HttpServletRequest req,HttpServletResponse res) throws IOException {
		super.setScriptMessage(req, res);
		// The encode messages are written for every client; the diagnostic messages below are
		// written only for non-ActiveX clients.
		out.println("	JS_STAT_ENCODE = \"" + bundle.getScriptMessage("JS_STAT_ENCODE") + "\";");
		out.println("	JS_DIAG_NG_ENCODE = \"" + bundle.getScriptMessage("JS_DIAG_NG_ENCODE") + "\";");
		if (!LoginServlet.isActiveX(req)) {
			if(LoginServlet.isFlash(req)){
				// Flash clients get the Flash wording under the same JS_DIAG_NG_JAVA and
				// JS_DIAG_NG_CHANGE names, so page script reads one variable whatever the plug-in,
				// plus a Flash-only internal error message.
				out.println("	JS_DIAG_NG_JAVA = \"" + bundle.getScriptMessage("JS_DIAG_NG_FLASH") + "\";");
				out.println("	JS_DIAG_NG_CHANGE = \"" + bundle.getScriptMessage("JS_DIAG_NG_CHANGE_FLASH") + "\";");
				out.println("	JS_DIAG_NG_INTERNAL_FLASH = \"" + bundle.getScriptMessage("JS_DIAG_NG_INTERNAL_FLASH") + "\";");
			} else {
				out.println("	JS_DIAG_NG_JAVA = \"" + bundle.getScriptMessage("JS_DIAG_NG_JAVA") + "\";");
				out.println("	JS_DIAG_NG_CHANGE = \"" + bundle.getScriptMessage("JS_DIAG_NG_CHANGE") + "\";");
			}
		}
	}

	/**
	 * 独自スタイルシートファイルを指定する
	 * @throws IOException 出力エラーを通知
	 */
	protected void setCSS() throws IOException {
		super.setCSS();
	}

	/**
	* 本体部分を設定する
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @throws IOException 出力エラーを通知
	*/
	protected void setBody(HttpServletRequest req,HttpServletResponse res) throws IOException {
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP"); 				
		String mouse = roKeep.getMouse();
		// An empty message code leaves the status blank. The two retry codes take the remaining
		// chance count as a message argument, so two chances left fills in "2"; other codes are
		// resolved without arguments.
		String stat = msg.getEmsg();
		if(stat.length() > 0) {
			if(stat.equals("EM_HASH_RETRY") || stat.equals("EM_PSWD_RETRY")) {
				stat = bundle.getMessage(stat, Integer.toString(msg.getChance()));
			} else {
				stat = bundle.getMessage(stat);
			}
		}
		// Order 0 means login and 1 means password change; a client in neither order falls back to
		// 0. The value picks the header and footer images and the word passed to kdown and check.
		int order = 0;
		if(clEnv.isOrder("LOGIN")) {
 			order = 0;
 		} else if(clEnv.isOrder("CHANGE")) {
 			order = 1;
 		}

		// ActiveX pages focus the password field on load; other clients call appletLoadedOnForcus
		// instead.
		if(LoginServlet.isActiveX(req)) {
			out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.PASSWORD.focus()\">");
		} else {
			out.println("<body onContextMenu=\"return false\" onLoad=\"appletLoadedOnForcus()\">");
		}
		out.println("<div align=\"center\">");
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");
		setTblHeadImg(order);
		out.println("<tr><td>");
		out.println("	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");

		// The normal panel takes its font size from the client property FONT_SIZE, while other
		// panels use size 2 and different row heights. Both branches leave the password input's
		// onKeyDown attribute open for the order word written after them.
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.println("	<tr height=\"50%\"><td>");
			if(LoginServlet.isActiveX(req)) {
				setMatrix("addChr", mouse);
			} else {
				setNewAuthMatrix("addChr", mouse);
			} 
			out.println("	</td></tr>");
			out.println("	<tr height=\"50%\"><td align=\"center\">");
			out.println("		<br>");
			out.print("		");
			out.print("<font size=\"");
			out.print(clEnv.getProperty("FONT_SIZE"));
			out.println("\"> ");
			out.print(bundle.getMessage("LBL_PASSWORD") + "</font>");
			out.print(" <input type=\"password\" name=\"PASSWORD\" class=\"inputCustom\" value=\"\" maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown(event.keyCode,event.which,'");
		} else {
			out.println("	<tr height=\"55%\"><td>");
			out.println("<br>");
			if(LoginServlet.isActiveX(req)) {
				setMatrix("addChr", mouse);
			} else {
				setNewAuthMatrix("addChr", mouse);
			} 
			out.println("	</td></tr>");
			out.println("	<tr height=\"60%\"><td align=\"center\">");
			out.print("		");
			out.println("<font size=\"2\">"+bundle.getMessage("LBL_PASSWORD")+"</font>");
			out.print(" <input type=\"password\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown(event.keyCode,event.which,'");
		}
		if(order == 0) {
 			out.print("LOGIN");
 		} else if(order == 1) {
 			out.print("CHANGE");
 		}
		out.println("')\">");
		// The button label and a closing quote are printed straight after getButtonTag's output,
		// so the label lands inside the attribute that the tag leaves open.
		out.print("		"+getButtonTag());
		out.print(bundle.getMessage("BTN_OK"));
		out.print("\" onClick=\"return check('");
		if(order == 0) {
 			out.print("LOGIN");
 		} else if(order == 1) {
 			out.print("CHANGE");
 		}
		out.println("')\">");
		out.print("		" + getButtonTag());
		out.print(bundle.getMessage("BTN_CANCEL"));
		// Cancel returns to the login ID step through situate.
		out.println("\" onClick=\"return situate('doLoginID','')\"><br>");
		// The status span shows the message resolved at the top, after a non-breaking space.
		out.print("		<span id=\"STATUS\" class=\"stat\">");
		out.print("&nbsp;");
		out.print(stat);
		out.println("</span><br>");
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.println("<br>");
		}
		out.print("		");
		// The help text depends on the order: login shows the authentication and password hints,
		// and change shows the change hints.
		if(order == 0) {
			if (LoginServlet.useLoginPanel.equals("normal")) {
				out.print("<font size=\"");
				out.print(clEnv.getProperty("FONT_SIZE"));
				out.println("\"> ");
				out.println(bundle.getMessage("MSG_PSWD_AUTH"));
				out.println("<br>");
				out.print("		");
				out.print(bundle.getMessage("MSG_PASSWORD")+"</font>");
			} else {
				out.println("<font size=\"2\">"+bundle.getMessage("MSG_PSWD_AUTH")+"</font>");
				out.println("<br>");
				out.print("		");
				out.print("<font size=\"2\">"+bundle.getMessage("MSG_PASSWORD")+"</font>");
			}
			out.println("<br>");
 		} else if(order == 1) {
 			if (LoginServlet.useLoginPanel.equals("normal")) {
 				out.print("<font size=\"");
				out.print(clEnv.getProperty("FONT_SIZE"));
				out.println("\"> ");
 				out.print(bundle.getMessage("MSG_PSWD_CHG"));
 				out.println("</font>");
				out.println("<br>");
				out.print("		");
 				out.print("<font size=\"");
				out.print(clEnv.getProperty("FONT_SIZE"));
				out.println("\"> ");
 				out.print(bundle.getMessage("MSG_PASSWORD_CHG"));
 				out.println("</font>");
 			} else {
 				out.print("<font size=\"2\">"+bundle.getMessage("MSG_PSWD_CHG")+"</font>");
				out.println("<br>");
				out.print("		");
 				out.print("<font size=\"2\">"+bundle.getMessage("MSG_PASSWORD_CHG")+"</font>");
 			}
 		}
		out.println("	</td></tr>");
		out.println("	</table>");
		out.println("</td></tr>");
		setTblFootImg(order);
		out.println("</form>");
		out.println("</div>");

		setPostForm(res, null);

		// Non-ActiveX clients get a Flash object or, only when the client environment allows Java
		// applets, a hidden applet. The matrix JavaScript is written in either case, after the
		// form.
		if (!LoginServlet.isActiveX(req)) {
			if(LoginServlet.isFlash(req)){
				super.setFlash(LoginServlet.pswdChkPtnFlashName);
			} else if(clEnv.isJavaApplet()) {
				setApplet();
			}
			out.println("<script language=\"JavaScript\"><!--");
			out.println(createMatrixJavaScript("addChr", mouse, getNewAuthJavaScriptArg(req, "check")));
			out.println("//--></script>");
		}
		out.println("</body>");
	}

	/**
	 * パスワードチェック用アプレットのタグを出力する
	 */
	protected void setApplet() throws IOException {
		// Writes a zero-size applet named APPLET; MAYSCRIPT lets the applet call into the page's
		// JavaScript.
		out.print("<applet name=\"APPLET\" align=\"left\" codebase=\"");
		out.print(LoginServlet.codeBase);
		out.print("\" code=\"");
		out.print(LoginServlet.pswdChkAppletName);
		out.print("\" archive=\"");
		out.print(LoginServlet.pswdChkArchiveName);
		out.println("\" width=\"0\" height=\"0\" MAYSCRIPT>");
		out.println("</applet>");
	}

	/**
	 * チャレンジレスポンス表示用ActiveXのクラスIDを設定する
	 */
	protected void setActiveX() throws IOException {
		byte[] clngByte=msg.getChallenge();
		StringBuffer challengeSb = new StringBuffer();
		for(int i=0; i<clngByte.length; i++) {
			challengeSb.append(Byte.toString(clngByte[i]));
		}
		// The tag from getActivexID is closed here with </OBJECT> and centred.
		out.println("<CENTER>");
		out.println(getActivexID());
		out.println("</OBJECT>");
		out.println("</CENTER>");
		challengeSb = null;
	}
}
