/*
 * Renders the pattern-based password change page as HTML and inline JavaScript, written to the
 * inherited out stream. setScript and setBody both read the RO_keep object stored under "RO_KEEP"
 * in an existing session, so a session holding it must exist before either runs. The client type
 * decides the path. ActiveX clients get an object control that is given the challenge and the
 * password rules. Other clients get a matrix script plus a Flash or Java applet. The "normal" or
 * "plain" login panel setting picks the row sizes, fonts and input styles throughout.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;

/**
 * パスワード変更のHtmlクラスです
 */

public class NewChangePswdPatternIOHtmlMsg extends HtmlMsg {

	/**
	 * コンストラクタ
	 *
	 * @param clEnv ClientEnv
	 */
	public NewChangePswdPatternIOHtmlMsg(ClientEnv_keep clEnv) {
		super(clEnv);

	}

	/**
	 * JavaScriptを記述します。
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException 入出力エラーが発生すると、スローされます
	 */
	protected void setScript(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// The parent's script output is written first, so the block written here follows it.
		super.setScript(req, res);

		// セッション取得
		HttpSession session = req.getSession(false);
		// セッションオブジェクトからRO_keep取得
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");

		// RCアプレット
		if (LoginServlet.isActiveX(req)) {
			// The control object is written before the script block below, whose lines set
			// properties on the ActiveX control.
			setActiveX(); // ActiveX記述
		}

		out.println("<script language=\"JavaScript\"><!--");
		out.println("\tinit();");

		// JavaScriptメッセージ埋め込み
		setScriptMessage(req, res);

		// 行列に書き込むデータ(byte → 文字列)
		String mxno = "";
		// Each challenge byte becomes its signed decimal text, and the pieces are joined with no
		// separator; for bytes {1, -2, 30} mxno becomes "1-230".
		for (int i = 0; i < roKeep.getChallenge().length; i++) {
			mxno += Byte.toString(roKeep.getChallenge()[i]);
		}

		// ログインIDからドメインを除いた部分も算出
		String loginID = roKeep.getLoginID();
		int posiSeparator = loginID.indexOf(NWAPI.getDomainSeparator());
		if (posiSeparator != -1) {
			loginID = loginID.substring(0, posiSeparator);
		}

		// RCアプレット
		if (LoginServlet.isActiveX(req)) {
			// 行列に書き込むデータ
			out.println(LoginServlet.pswdActivexIdName + ".Mode=\"Check\";");
			// The full login ID, including any domain part, is escaped for a JavaScript string
			// literal before it goes between the quotes.
			out.println("\tSmxClientCtrl.LoginID=\""
				+ Escape.JavaScript.convert(roKeep.getLoginID())
				+ "\";");
			// mxno holds only digits and minus signs, as Byte.toString produces, so it is written
			// without escaping.
			out.println("\tSmxClientCtrl.Mxno=\"" + mxno + "\";");
			out.println("\tSmxClientCtrl.Conf=\""
				+ roKeep.getNewConftype()
				+ "\";");
			out.println("\tSmxClientCtrl.Check=\""
				+ roKeep.getCharcheck()
				+ "\";");
			// The control builds the pattern and returns it as text; split replaces the two-slot
			// array created on the next line, so imgStr ends up with one entry per comma-separated
			// part.
			out.println("\tvar pattern = SmxClientCtrl.GenMatrixPattern();");
			out.println("\timgStr = new Array(2);");
			out.println("\timgStr = pattern.split(\",\");");
		}

		// ボタンイメージ設定(プレロード)
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// Button image names and their preload are set up only for the normal panel; plain
			// panel pages skip both.
			setBtnImgName(10);
			out.println("\timgPreload();");
		}
		out.println("//--></script>");
	}

	/**
	 * <P>
	 * CSSを記述
	 *
	 * @throws IOException 入出力エラーが発生すると、スローされます
	 */
	protected void setCSS() throws IOException {
		// Adds nothing to the parent's CSS.
		super.setCSS();
	}

	/**
	 * <P>
	 * スクリプトファイル名を取得します。
	 *
	 * @return スクリプトファイル名の配列
	 */
	protected String[] getScriptName() {
		// Exactly one script file is returned, chosen by whether the client is a Macintosh.
		String[] scriptName = new String[1];
		
		if (clEnv.isMacintoshClient()) {
			scriptName[0] = "client/NanakoScriptMac.js";
		} else {
			scriptName[0] = "client/NanakoScript.js";
		}

		return scriptName;
	}

	/**
	 * JavaScriptに埋め込むメッセージを記述
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException 入出力エラーが発生すると、スローされます
	 */
	protected void setScriptMessage(HttpServletRequest req,
		HttpServletResponse res) throws IOException {
		super.setScriptMessage(req, res);
		// MSG_NUMBER is created empty and filled from index 1, so slot 0 stays undefined in the
		// page.
		out.println("\tMSG_NUMBER = new Array();");
		out.println("\tMSG_NUMBER[1] = \""
			+ bundle.getScriptMessage("MSG_NUMBER_1") + "\";");
		out.println("\tMSG_NUMBER[2] = \""
			+ bundle.getScriptMessage("MSG_NUMBER_2") + "\";");
		out.println("\tJS_STAT_TIMES = \""
			+ bundle.getScriptMessage("JS_STAT_TIMES") + "\";");
		out.println("\tSTAT_2ND_PSWD = \""
			+ bundle.getScriptMessage("STAT_2ND_PSWD") + "\";");
		out.println("\tSTAT_NG_LENGTH = \""
			+ bundle.getScriptMessage("STAT_NG_LENGTH") + "\";");
		out.println("\tSTAT_NG_POINT = \""
			+ bundle.getScriptMessage("STAT_NG_POINT") + "\";");
		// ActiveX clients get no diagnostic text. For Flash clients the Flash text is stored under
		// the same JS_DIAG_NG_JAVA name, so page script reads one variable whichever applet is
		// used; Flash clients also get an internal-error text.
		if (!LoginServlet.isActiveX(req)) {
			if (LoginServlet.isFlash(req)) {
				out.println("\tJS_DIAG_NG_JAVA = \""
					+ bundle.getScriptMessage("JS_DIAG_NG_FLASH") + "\";");
				out.println("\tJS_DIAG_NG_INTERNAL_FLASH = \""
					+ bundle
						.getScriptMessage("JS_DIAG_NG_INTERNAL_FLASH") + "\";");
			} else {
				out.println("\tJS_DIAG_NG_JAVA = \""
					+ bundle.getScriptMessage("JS_DIAG_NG_JAVA") + "\";");
			}
		}
	}

	/**
	 * <P>
	 * ボディ部分の記述を行う
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException 入出力エラーが発生すると、スローされます
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// セッション取得
		HttpSession session = req.getSession(false);
		// セッションオブジェクトからRO_keep取得
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
		// マウス座標
		String mouse = roKeep.getMouse();

		// ステータス情報取得
		String stat = msg.getEmsg();
		// 処理結果のメッセージをMessageBundleから取得
		if (stat.length() > 0) {
			// A status that contains ":" carries arguments; the helpers split it on the colon into
			// a message code and its arguments before lookup. Without a colon the whole status is
			// used as the code, and an empty status skips lookup and stays empty.
			if (stat.indexOf(":") >= 0) { // パラメータ付？
				String code = Utils.convMessageCode(stat, ":");
				stat = bundle.getMessage(code, Utils.convMessageArgu(
					stat,
					":"));
			} else {
				stat = bundle.getMessage(stat);
			}
		}

		// ActiveX and Macintosh pages put the cursor in the password field on load. Other pages
		// call passTimes(1) on load instead. ActiveX pages get that call from printTimes at the
		// end of the body.
		if (LoginServlet.isActiveX(req) || clEnv.isMacintoshClient()) {
			out
				.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.PASSWORD.focus()\">");

		} else {
			out.println("<body onContextMenu=\"return false\" onLoad=\"passTimes(1)\">");
		}

		// 中央寄せ
		out.println("<div align=\"center\">");

		// フォーム用意
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");
		setTblHeadImg(1);

		out.println("<tr><td>");

		out
			.println("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");

		// 行列
		if (LoginServlet.useLoginPanel.equals("normal")) {

			// The normal panel splits the table into 50% rows and uses the configured FONT_SIZE;
			// the plain branch below uses 55% and 60% rows and a fixed font size of 2.
			out.println("\t<tr height=\"50%\"><td>");

			// 行列表示
			// RCアプレット
			if (LoginServlet.isActiveX(req)) {
				// ActiveX clients draw the matrix with setMatrix and all others with
				// setNewAuthMatrix; both calls use the "addChrApp" name and the mouse coordinates
				// stored in RO_keep.
				setMatrix("addChrApp", mouse);
			} else {
				setNewAuthMatrix("addChrApp", mouse);
			}

			out.println("\t</td></tr>");

			// 行列の後の空白
			out.println("\t<tr height=\"50%\"><td align=\"center\">");
			out.print("<font size=\"");
			out.print(clEnv.getProperty("FONT_SIZE"));
			out.println("\"> ");

		} else {
			out.println("\t<tr height=\"55%\"><td>");

			out.print("<br>");
			// 行列表示
			// RCアプレット
			if (LoginServlet.isActiveX(req)) {
				setMatrix("addChrApp", mouse);
			} else {
				setNewAuthMatrix("addChrApp", mouse);
			}
			out.println("\t</td></tr>");

			out.println("\t<tr height=\"60%\"><td align=\"center\">");
			out.println("<font size=\"2\">");
		}

		// インプットログインIDと変更
		out.print("\t\t");
		out.print(bundle.getMessage("LBL_CHANGE"));
		out.print(" ( ");
		out.print(bundle.getMessage("LBL_LOGIN"));
		out.print(" ");
		// This login ID comes from msg, not from RO_keep, and is HTML-escaped before output.
		out.print(Escape.HTML.convert(msg.getLoginID()));
		out.println(" )<br>");

		// In the plain panel the font opened for the login line is closed here; the password and
		// count sections each open their own.
		if (LoginServlet.useLoginPanel.equals("plain")) {
			out.println("</font>");
		}

		// RCアプレット
		if (LoginServlet.isActiveX(req)) {

			// インプットパスワード
			if (LoginServlet.useLoginPanel.equals("plain")) {
				out.println("<font size=\"2\">");
			}
			if (LoginServlet.useLoginPanel.equals("normal")) {
				out.print("<font size=\"");
				out.print(clEnv.getProperty("FONT_SIZE"));
				out.println("\"> ");
			}
			out.print(bundle.getMessage("LBL_PASSWORD"));
			if (LoginServlet.useLoginPanel.equals("normal")) {
				// Both variants cap input at 64 characters and send key presses to kdown; only the
				// normal panel adds the inputCustom class.
				out
					.println("<input type=\"password\" name=\"PASSWORD\" class=\"inputCustom\" value=\"\" maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown(event.keyCode)\">");
			} else {
				out
					.println("<input type=\"password\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown(event.keyCode)\">");
			}

			out.println("<br>");
			// ボタン設置
			out.print(getButtonTag());
			out.print(bundle.getMessage("BTN_OK"));
			out.println("\" onClick=\"return check()\">");
			out.print(getButtonTag());
			out.print(bundle.getMessage("BTN_CANCEL"));
			out.println("\" onClick=\"return situate('doFixPassword', 'NG')\">");
			out.print(getButtonTag());
			out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
			out.println("\" onClick=\"clearPassword()\"><br>");

			if (LoginServlet.useLoginPanel.equals("plain")) {
				out.println("</font>");
			}
			if (LoginServlet.useLoginPanel.equals("normal")) {
				out.println("</font>");
			}

		} else {
			// Macintosh clients get setHtml, whose kdown call passes only the key code; others get
			// setHtml2, which also passes event.which and an empty string.
			if (clEnv.isMacintoshClient()) {
				setHtml();
			} else {
				setHtml2();
			}
		}

		// 処理結果を表示
		out.print("\t\t<span id=\"STATUS\" class=\"stat\">");
		out.print("&nbsp;");
		// stat is the message looked up above, or empty when there was no status.
		out.print(stat);
		out.println("</span><br>");

		// 残り回数
		out.print("\t\t");
		if (LoginServlet.useLoginPanel.equals("plain")) {
			out.println("<font size=\"2\">");
		}
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.print("<font size=\"");
			out.print(clEnv.getProperty("FONT_SIZE"));
			out.println("\"> ");
		}
		out.println(bundle.getMessage("MSG_PSWD_REGIST"));

		if (LoginServlet.useLoginPanel.equals("normal")) {
			// TIMES is read-only and its onKeyDown returns false, so the user cannot type into it;
			// only the normal panel adds inputCustom.
			out
				.println(" <input type=\"text\" name=\"TIMES\" size=\"8\" class=\"msg inputCustom\" readonly onKeyDown=\"return false\"><br>");
		} else {
			out
				.println(" <input type=\"text\" name=\"TIMES\" size=\"8\" class=\"msg\" readonly onKeyDown=\"return false\"><br>");
		}
		if (LoginServlet.useLoginPanel.equals("plain")) {
			out.println("</font>");
		}
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.println("</font>");
		}

		out.println("\t</td></tr>");
		out.println("\t</table>");
		out.println("</td></tr>");

		setTblFootImg(1);
		out.println("</form>");
		out.println("</div>");

		// Form出力
		setPostForm(res, null);

		// RCアプレットスクリプト記述
		if (LoginServlet.isActiveX(req)) {
			// ActiveX pages start the count here, because their onLoad handler only focuses the
			// password field.
			printTimes();

			// 認証アプレットを実装
		} else {

			// Flashアップレット
			if (LoginServlet.isFlash(req)) {
				// Flash clients get the pattern-check Flash movie; every other non-ActiveX client
				// gets the hidden Java applet from setCCApplet.
				super.setFlash(LoginServlet.pswdChkPtnFlashName);
				// Javaアプレット
			} else {
				setCCApplet();
			}

			// ずれ感知行列スクリプト
			out.println("<script language=\"JavaScript\"><!--");
			// The matrix script uses "addChr", unlike the "addChrApp" name given when the matrix
			// was drawn, and takes its extra arguments from getNewAuthJavaScriptArg in "change"
			// mode.
			out.println(createMatrixJavaScript(
				"addChr",
				mouse,
				getNewAuthJavaScriptArg(req, "change")));
			out.println("//--></script>");
		}

		out.println("</body>");
	}

	/**
	 * CCアプレットを記述します
	 *
	 * @throws IOException 入出力エラーが発生すると、スローされます。
	 */
	protected void setCCApplet() throws IOException {
		// The applet is zero by zero pixels, so it takes no space on the page; MAYSCRIPT lets it
		// work with the page's JavaScript.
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
	 * パスワードチェックのHTML文を生成します
	 */
	protected void setHtml() {

		// インプットパスワード
		out.print(bundle.getMessage("LBL_PASSWORD"));
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out
				.println("<input type=\"password\" name=\"PASSWORD\" class=\"inputCustom\" value=\"\" maxlength=\"64\" onKeyDown=\"return kdown(event.keyCode)\">");
		} else {
			out
				.println("<input type=\"password\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" onKeyDown=\"return kdown(event.keyCode)\">");
		}
		// Each click on the checkbox passes the checkbox itself to setPasswdText; the LBL_LOOKUP
		// label is printed right after it.
		out.println("<input type=\"checkbox\" onClick=\"setPasswdText(this)\">");
		out.print(bundle.getMessage("LBL_LOOKUP"));
		out.println("<br>");

		// ボタン設置
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_OK"));
		out.println("\" onClick=\"return check()\">");
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_CANCEL"));
		out.println("\" onClick=\"return situate('doFixPassword', 'NG')\">");
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
		out.println("\" onClick=\"clearPassword()\"><br>");
	}

	/**
	 * パスワードチェックのHTML文を生成します
	 */
	protected void setHtml2() {

		// インプットパスワード
		out.print(bundle.getMessage("LBL_PASSWORD"));
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out
				.println("<input type=\"password\" name=\"PASSWORD\" class=\"inputCustom\" value=\"\" maxlength=\"64\" onKeyDown=\"return kdown(event.keyCode,event.which,'')\">");
		} else {
			out
				.println("<input type=\"password\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" onKeyDown=\"return kdown(event.keyCode,event.which,'')\">");
		}
		out.println("<input type=\"checkbox\" onClick=\"setPasswdText(this)\">");
		out.print(bundle.getMessage("LBL_LOOKUP"));
		out.println("<br>");

		// ボタン設置
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_OK"));
		out.println("\" onClick=\"return check()\">");
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_CANCEL"));
		out.println("\" onClick=\"return situate('doFixPassword', 'NG')\">");
		out.print(getButtonTag());
		out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
		out.println("\" onClick=\"clearPassword()\"><br>");
	}

	/**
	 * パスワード変更のAPPLETタグを生成します。
	 *
	 * @throws IOException 入出力エラーが発生すると、スローされます。
	 */
	protected void setApplet() throws IOException {
		// Design settings come from the LoginPanelDesign instance, not from clEnv, both for the
		// size choice and for the parameters below.
		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();

		out.print("\t\t<center>");
		out.print("\t\t<applet name=\"APPLET\" codebase=\"");
		out.print(LoginServlet.codeBase);
		out.print("\" code=\"");
		out.print(LoginServlet.pswdPtnAppletName);
		out.print("\" archive=\"");
		out.print(LoginServlet.pswdPtnArchiveName);

		// Plain panels always get 290 by 52. Normal panels grow with FONT_SIZE: 450 by 60 for "5"
		// and 600 by 70 for "6". Any other value falls back to 290 by 52.
		if (!LoginServlet.useLoginPanel.equals("normal")) {
			out.println("\" width=\"290\" height=\"52\" MAYSCRIPT>");
		} else {
			String fontSize = loginPanelDesign.getProperty("FONT_SIZE");
			if (fontSize.equals("5")) { // フォントサイズ5
				out.println("\" width=\"450\" height=\"60\" MAYSCRIPT>");
			} else if (fontSize.equals("6")) { // フォントサイズ6
				out.println("\" width=\"600\" height=\"70\" MAYSCRIPT>");
			} else {
				out.println("\" width=\"290\" height=\"52\" MAYSCRIPT>");
			}
		}

		out.print("\t\t<param name=\"LBL_PASSWORD\" height=\"20\" value=\"");
		out.print(bundle.getMessage("LBL_PASSWORD"));
		out.println("\">");
		out.print("\t\t<param name=\"LBL_LOOKUP\" value=\"");
		out.print(bundle.getMessage("LBL_LOOKUP"));
		out.println("\">");
		out.print("\t\t<param name=\"BTN_OK\" value=\"");
		out.print(bundle.getMessage("BTN_OK"));
		out.println("\">");
		out.print("\t\t<param name=\"BTN_CANCEL\" value=\"");
		out.print(bundle.getMessage("BTN_CANCEL"));
		out.println("\">");
		out.print("\t\t<param name=\"BTN_PSWD_CLEAR\" value=\"");
		out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
		out.println("\">");
		out.print("\t\t<param name=\"FONT_COLOR\" value=\"");
		out.print(loginPanelDesign.getProperty("FONT_COLOR"));
		out.println("\">");
		out.print("\t\t<param name=\"FONT_SIZE\" value=\"");
		out.print(loginPanelDesign.getProperty("FONT_SIZE"));
		out.println("\">");
		out.print("\t\t<param name=\"BOLD_TYPE\" value=\"");
		out.print(loginPanelDesign.getProperty("BOLD_TYPE"));
		out.println("\">");
		out.print("\t\t<param name=\"BACKGROUND_COLOR_INSIDE\" value=\"");
		out.print(loginPanelDesign.getProperty("BACKGROUND_COLOR_INSIDE"));
		out.println("\">");
		out.print("\t\t<param name=\"USELOGINPANEL\" value=\"");
		// Any panel setting other than "normal" is passed to the applet as "plain".
		if (LoginServlet.useLoginPanel.equals("normal")) {
			out.print("normal");
		} else {
			out.print("plain");
		}
		out.println("\">");

		out.println("\t\t</applet>");

		out.print("\t\t</center>");

	}

	/**
	 * ActiveXを記述する
	 *
	 * @throws IOException 入出力エラーが発生すると、スローされます
	 */
	protected void setActiveX() throws IOException {
		out.println("<CENTER>");
		out.println(getActivexID());
		// The object starts in Pattern mode; the script written by setScript later assigns Mode
		// "Check" through the name in LoginServlet.pswdActivexIdName.
		out.print("<PARAM NAME=\"Mode\" VALUE=\"Pattern\">");
		out.println("</OBJECT>");
		out.println("</CENTER>");
	}

	/**
	 * 残り回数を表示
	 *
	 * @throws IOException 入出力エラーが発生すると、スローされます
	 */
	private void printTimes() throws IOException {
		out.println("<script language=\"JavaScript\"><!--");
		// passTimes(1) runs as soon as the browser parses this block at the end of the body.
		out.println("passTimes(1);");
		out.print("//-->");
		out.println("</script>");

	}
}
