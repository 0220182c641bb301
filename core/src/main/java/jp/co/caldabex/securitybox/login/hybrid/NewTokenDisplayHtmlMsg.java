/*
 * Renders the token display page. It shows a user's matrix pattern again, with a button to request
 * a new token, a close button, and notices about password expiry and access lockout. It follows
 * the same HtmlMsg steps as the password check page: setScript emits the ActiveX control setup,
 * setScriptMessage the diagnostic texts, and setBody the form and plug-in. setScript and setBody
 * both read the RO_keep object under session attribute RO_KEEP from an existing session.
 * outPswdterm and outDateLock turn values from msg into day counts shown in red under the buttons.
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

public class NewTokenDisplayHtmlMsg extends HtmlMsg {

	/**
	* コンストラクタ
	* @param clEnv クライアント環境
	*/
	public NewTokenDisplayHtmlMsg(ClientEnv_keep clEnv) {
		super(clEnv);
	}
	
	/**
	* 独自スクリプトを設定する
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @throws IOException 出力エラーを通知
	*/
	protected void setScript(HttpServletRequest req,HttpServletResponse res) throws IOException {
		super.setScript(req, res);
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP"); 				
		if(LoginServlet.isActiveX(req)) {
			setActiveX();
		}
		out.println("<script language=\"JavaScript\"><!--");

		out.println("	init();");
		setScriptMessage(req, res);
		// The domain separator from NWAPI is passed to page script as an escaped JavaScript
		// string.
		out.println("	DOMAIN_SEPARATOR = \"" + Escape.JavaScript.convert(String.valueOf(NWAPI.getDomainSeparator())) + "\";");
		if(LoginServlet.isActiveX(req)) {
			String mxno = "";
			// Challenge bytes are joined as signed decimals, so {5, -1} gives "5-1".
			for(int i=0;i<roKeep.getChallenge().length;i++) {
				mxno += Byte.toString(roKeep.getChallenge()[i]);
			}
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
		// Flash wording goes under the JS_DIAG_NG_JAVA name, so page script reads one variable for
		// either plug-in; ActiveX clients get neither message.
		if (!LoginServlet.isActiveX(req)) {
			if(LoginServlet.isFlash(req)){
				out.println("	JS_DIAG_NG_JAVA = \"" + bundle.getScriptMessage("JS_DIAG_NG_FLASH") + "\";");
				out.println("	JS_DIAG_NG_INTERNAL_FLASH = \"" + bundle.getScriptMessage("JS_DIAG_NG_INTERNAL_FLASH") + "\";");
			} else {
				out.println("	JS_DIAG_NG_JAVA = \"" + bundle.getScriptMessage("JS_DIAG_NG_JAVA") + "\";");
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
		String stat = msg.getEmsg();
		// Every message code is resolved without arguments; an empty code leaves the status blank.
		if(stat.length() > 0) {
			stat = bundle.getMessage(stat);
		}
		// ActiveX pages focus DEF, which is the re-token button written below.
		if(LoginServlet.isActiveX(req)) {
			out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.DEF.focus()\">");
		} else {
			out.println("<body onContextMenu=\"return false\" onLoad=\"appletLoadedOnForcus()\">");
		}
		out.println("<div align=\"center\">");
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");
		// This page always passes order 0 for its header and footer images.
		setTblHeadImg(0);
		out.println("<tr><td>");
		out.println("	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");
		// The rows are a 16% spacer, the matrix at 50% on the normal panel or 47% otherwise, and
		// the controls at 34%.
		out.println("	<tr height=\"16%\"><td>");
		out.println("	</td></tr>");
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.println("	<tr height=\"50%\"><td>");
		} else {
			out.println("	<tr height=\"47%\"><td>");
		}
		if(LoginServlet.isActiveX(req)) {
			setMatrix("", mouse);
		} else {
			setNewAuthMatrix("", mouse);
		}
		out.println("	</td></tr>");
		out.println("	<tr height=\"34%\"><td align=\"center\">");
		// The login ID is HTML-escaped because it lands inside an attribute value.
		out.print("		<input type=\"hidden\" name=\"LOGIN_ID\" value=\"");
		out.print(Escape.HTML.convert(msg.getLoginID()));
		out.println("\">");

		out.print("		");
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_RETOKEN"));
		// The re-token button runs check with TOKEN, and the close button shuts the window.
		out.println("\" name=\"DEF\" onClick=\"return check('TOKEN')\">");
		out.print("		" + getButtonTag());
		out.print(bundle.getMessage("BTN_CLOSE"));
		out.println("\" onClick=\"window.close()\"><br>");
		out.print("		<span id=\"STATUS\" class=\"stat\">");
		out.print("&nbsp;");
		out.print(stat);
		out.println("</span><br>");
		// Plain panels wrap the notices in size 2 font and normal panels in FONT_SIZE; any other
		// panel value gets no font tag.
		if(LoginServlet.useLoginPanel.equals("plain")){
			out.println("		<font size=\"2\">");
		}
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.print("		<font size=\"");
			out.print(clEnv.getProperty("FONT_SIZE"));
			out.print("\"> ");
		}
		outPswdterm();
		outDateLock();
		if(LoginServlet.useLoginPanel.equals("plain")){
			out.println("		</font>\n");
		}
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.println("		</font>\n");
		}
		out.println("<br>");
		out.println("	</td></tr>");
		out.println("	</table>");
		out.println("</td></tr>");
		setTblFootImg(0);
		out.println("</form>");
		out.println("</div>");

		setPostForm(res, null);

		// Non-ActiveX clients get a Flash object or, only when Java applets are allowed, a hidden
		// applet, followed by the matrix JavaScript.
		if (!LoginServlet.isActiveX(req)) {
			if(LoginServlet.isFlash(req)){
				super.setFlash(LoginServlet.pswdChkPtnFlashName);
			} else if(clEnv.isJavaApplet()) {
				setApplet();
			}
			out.println("<script language=\"JavaScript\"><!--");
			out.println(createMatrixJavaScript("", mouse, getNewAuthJavaScriptArg(req, "check")));
			out.println("//--></script>");
		}
		out.println("</body>");
	}

	/**
	 * パスワードチェック用アプレットのタグを出力する
	 */
	protected void setApplet() throws IOException {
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
	 * SMXセキュリティパネルにパスワード有効期限表示をする
	 */
	public void outPswdterm() throws IOException {

		// A pswdterm of -1 means no expiry, so nothing is written, not even the label.
		long pswdterm =  msg.getPswdterm();
		if ( pswdterm == -1 )
			return;

		 // term is the number of milliseconds left until expiry, measured against
		 // System.currentTimeMillis.
		 long term = pswdterm - System.currentTimeMillis();

		// A negative term shows the expired text, and a term under 86,400,000 ms (one day) shows
		// the today text, both in bold red; longer terms show a day count.
		out.print(bundle.getMessage("LBL_PSWD_TERM") + " ");

		// パスワードは既に期限切れ
		if ( term < 0 ) {
			out.print("<font color=\"#FF0000\"><b>");
			out.print(bundle.getMessage("SMX_PSWD_NOW"));
			out.print("</b></font>");

		// パスワードの有効期限は本日中
		} else if ( term < 86400 * 1000 ) {
			out.print("<font color=\"#FF0000\"><b>");
			out.print(bundle.getMessage("SMX_PSWD_TODAY"));
			out.print("</b></font>");

		// パスワード有効期限
		} else {
			// Whole days remaining, truncated: 200,000,000 ms gives 2 days.
			term /= 86400 * 1000;
			out.print("<font color=\"#FF0000\">");
			out.print(bundle.getMessage("SMX_PSWD_TERM", Integer.toString((int) term )));
			out.print("</font>");
		}
		out.print("<br>\n");
	}

	/**
	 * SMXセキュリティパネルにアクセス禁止期限表示をする
	 */
	public void outDateLock() throws IOException {

		// 期限が設定されていない
		if(msg.getDateLock() == null || msg.getDateLock().length() <= 0) {
			return;
		}
		// A null or empty lock date returns before any output. Otherwise the value is a day count,
		// and a non-numeric string makes parseInt throw NumberFormatException. 0 shows the today
		// text; any other value, negative included, is shown as a count with the same
		// SMX_PSWD_TERM text used for expiry.
		int remainDay = Integer.parseInt(msg.getDateLock());

		out.print(bundle.getMessage("LBL_DATE_LOCK") + " ");

		// 本日ロックされる
		if ( remainDay == 0 ) {
			out.print("<font color=\"#FF0000\"><b>");
			out.print(bundle.getMessage("SMX_PSWD_TODAY"));
			out.print("</b></font>");
		} else {
			out.print("<font color=\"#FF0000\">");
			out.print(bundle.getMessage("SMX_PSWD_TERM", Integer.toString(remainDay)));
			out.print("</font>");
		}
		out.print("<br>\n");
	}

	/**
	 * トークンレスポンス表示用ActiveXのクラスIDを設定する
	 * 
	 * @throws IOException 出力エラーを通知
	 */
	protected void setActiveX() throws IOException {
		// Only the control tag is written, and no challenge is read here.
		out.println("<CENTER>");
		out.println(getActivexID());
		out.println("</OBJECT>");
		out.println("</CENTER>");
	}
}
