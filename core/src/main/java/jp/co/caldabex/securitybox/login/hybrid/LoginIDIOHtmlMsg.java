/*
 * Builds the login-ID entry page as HTML and JavaScript by overriding hooks of the HtmlMsg base
 * page, writing everything to the inherited writer out. setScript opens a script block, calls
 * setScriptMessage inside it, and closes it. setBody writes the form with the ID field and its
 * buttons, a status line with any error message, and an optional download link. Text comes from
 * the inherited bundle, and settings from clEnv and static LoginServlet fields. Nearly every block
 * branches on LoginServlet.useLoginPanel: "normal" gets custom-styled buttons and a configurable
 * font size, and any other value gets plain classes and font size 2.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

/**
 *
 * LoginIDIOメッセージ表示ページクラス。
 *
 */
public class LoginIDIOHtmlMsg
extends HtmlMsg {

	// *********************************************************
	// コンストラクタ
	// *********************************************************
	/**
	 *
	 * コンストラクタ。
	 *
	 * @param clEnv クライアント環境インスタンス
	 *
	 */
	public LoginIDIOHtmlMsg(ClientEnv_keep clEnv) {
		// setBody later reads FONT_SIZE, SHOW_SMX, the applet flag and the return address from
		// this client environment.
		super(clEnv);
	}

	// *********************************************************
	// メッセージ表示ページスクリプト設定
	// *********************************************************
	/**
	 *
	 * メッセージ表示ページ スクリプト設定。
	 *
	 * @param req サーブレットリクエスト
	 * @param res サーブレットレスポンス
	 * @throws java.io.IOException
	 *
	 */
	protected void setScript(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// The base page's script output comes first, so the block below follows it in the page.
		super.setScript(req, res);

		out.println("<script language=\"JavaScript\"><!--");
		// The browser runs init() before the assignments below, so those variables are not yet set
		// while init() runs.
		out.println("	init();");

		// スクリプト用メッセージ設定
		setScriptMessage(req, res);

		// 区切り文字
		out.println("	DOMAIN_SEPARATOR = \""+Escape.JavaScript.convert(""+NWAPI.getDomainSeparator())+"\";");

		// 鍵保護機能・メッセージ
		out.println("	ADS_SKP_DL = \""+bundle.getScriptMessage("ADS_SKP_DL")+"\";");
		out.println("	ADS_SKP_DL_AUTO = \""+bundle.getScriptMessage("ADS_SKP_DL_AUTO")+"\";");

		// Only the exact string "normal" selects the image-button path; every other value, "plain"
		// included, skips the preload.
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// ボタン画像を使用する場合
			// ログインボタン イメージプリロード
			setBtnImgName(10);
			out.println("	imgPreload();");
		}

		// This closes the block opened above, so setScriptMessage's assignments must be written
		// between the two.
		out.println("//--></script>");
	}

	// *********************************************************
	// メッセージ表示ページスクリプト用メッセージ設定
	// *********************************************************
	/**
	 *
	 * メッセージ表示ページ用スクリプトメッセージ設定。
	 *
	 * @param req サーブレットリクエスト
	 * @param res サーブレットレスポンス
	 * @throws java.io.IOException
	 *
	 */
	protected void setScriptMessage(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// These are bare assignment lines, valid only inside the script block that setScript has
		// already opened.
		super.setScriptMessage(req, res);

		// ブックマークメッセージ
		out.println("	MSG_BOOKMARK_0 = \"" + bundle.getScriptMessage("MSG_BOOKMARK_0") + "\";");
		out.println("	MSG_BOOKMARK_1 = \"" + bundle.getScriptMessage("MSG_BOOKMARK_1") + "\";");
		out.println("	LBL_NAME = \"" + bundle.getScriptMessage("LBL_NAME") + "\";");
		out.println("	LBL_URL = \"" + bundle.getScriptMessage("LBL_URL") + "\";");
		// This sets the BTN_CLOSE script variable; the Close button in the body looks up its label
		// separately.
		out.println("	BTN_CLOSE = \"" + bundle.getScriptMessage("BTN_CLOSE") + "\";");
	}

	// *********************************************************
	// メッセージ表示ページBODY設定処理
	// *********************************************************
	/**
	 *
	 * メッセージ表示ページBODY設定。
	 *
	 * @param req サーブレットリクエスト
	 * @param res サーブレットレスポンス
	 * @throws java.io.IOException
	 *
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res)
	throws IOException {

		// ログイン失敗時のメッセージ表示
		String stat = msg.getEmsg();
		// Only a non-empty error code is looked up in the bundle; an empty code stays empty, so
		// the status line shows just the leading &nbsp;.
		if (stat.length() > 0) {
			// リソースバンドルからメッセージを取得する。
			stat = bundle.getMessage(stat);
		}

		// ログインボタン
		String[] loginButton = servlet.getLoginButton();

		// ブックマークパス
		String bookmarkPath = servlet.getBookMarkPath(req);


		// The onLoad focus depends on the form name GUID and the field name LOGIN_ID, so renaming
		// either breaks it.
		out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.LOGIN_ID.focus()\">");
		out.println("<div align=\"center\">");
		// Submitting the form does nothing, so every action goes through the check() and kdown()
		// handlers.
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");

		// テーブルヘッド イメージの設定
		setTblHeadImg(0);

	////////////////////////////////////////////////////////////////////////////////
	//
	// ユーザID入力画面
	//
	////////////////////////////////////////////////////////////////////////////////

		out.println("<tr><td>");
		out.println("	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");

		// The rows split the height 25/50/25 in normal mode and 25/47/25 otherwise.
		out.println("	<tr height=\"25%\"><td><br></td></tr>");

		if (LoginServlet.useLoginPanel.equals("normal")) {
			// ボタン画像を使用する場合
			out.println("	<tr height=\"50%\"><td align=\"center\" nowrap>");
		}
		else {
			out.println("	<tr height=\"47%\"><td align=\"center\" nowrap>");
		}

		// ログイン名入力
		out.print("		");
		if (LoginServlet.useLoginPanel.equals("normal")) {
		// ボタン画像を使用する場合
		out.print("<font size=\"");
		// In normal mode the font size comes straight from the FONT_SIZE property.
		out.print(clEnv.getProperty("FONT_SIZE"));
		out.println("\"> ");
		out.print(bundle.getMessage("LBL_LOGIN")+"</font>");
		}
		else {
		// 画像を使用しない場合
		out.print("<font size=\"2\">"+bundle.getMessage("LBL_LOGIN")+"</font>");
		}

		// The two branches differ only in the extra inputCustom class.
		if (LoginServlet.useLoginPanel.equals("normal")) {
		// ボタン画像を使用する場合
		out.print(" <input type=\"text\" name=\"LOGIN_ID\" value=\"\" maxlength=\"256\" class=\"in_id inputCustom\" onKeyDown=\"return kdown(event.keyCode,event.which,'");
		}
		else {
		// 画像を使用しない場合
		out.print(" <input type=\"text\" name=\"LOGIN_ID\" value=\"\" maxlength=\"256\" class=\"in_id\" onKeyDown=\"return kdown(event.keyCode,event.which,'");
		}
		// kdown receives the same first element of loginButton as the login button's check() call,
		// so a key press and a click request the same action.
		out.print(loginButton[0]);
		out.println("')\">");

		// ログインボタン
		out.print("		"+super.getButtonTag());
		// getButtonTag leaves the value attribute open; this label and the onClick text close it.
		// The bundle key is built from the button name, so an element "OK" would look up "BTN_OK".
		out.print(bundle.getMessage("BTN_"+loginButton[0]));
		out.print("\" onClick=\"return check('");
		out.print(loginButton[0]);
		out.println("')\">");

		// 改行
		out.println("		<br>");

		// チェンジボタン表示
		if (clEnv.isJavaApplet()) {

		// The Change button appears only for Java applet clients and sends the fixed action name
		// CHANGE.
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// ボタン画像を使用する場合
			out.print("		<input type=\"button\" class=\"btnCustom\" value=\"");
		}
		else {
			// 画像を使用しない場合
			out.print("		<input type=\"button\" class=\"button\" value=\"");
		}
		out.print(bundle.getMessage("BTN_CHANGE"));
		out.println("\" onClick=\"return check('CHANGE')\">");

		}

		// 前ページから呼ばれている場合、かつ前ページがログイン処理でない場合は戻るボタン、それ以外は閉じるボタン
		String returnAddress = clEnv.getReturnAddress();
		// Close is shown when there is no return address, or when it contains this servlet's path;
		// for example, an empty address gives Close. Any other address gives a Back button using
		// the browser history.
		if ((returnAddress.length() == 0) || (returnAddress.indexOf(servlet.getServletPath()) != -1)) {
			// 閉じるボタン表示
			out.print("		"+super.getButtonTag());
			out.print(bundle.getMessage("BTN_CLOSE"));
			// Only in plain mode without a bookmark is an extra break added here.
			out.println("\" onClick=\"window.close()\">");

			// 画像を使用しない場合
			if ((bookmarkPath == null) && LoginServlet.useLoginPanel.equals("plain")) {
				// 改行
				out.println("		<br>");
			}
		}
		else {
			// 戻るボタン表示
			out.print("		"+super.getButtonTag());
			out.print(bundle.getMessage("BTN_BACK"));
			out.println("\" onClick=\"window.history.back()\">");
		}

		// ブックマークボタンの表示
		if (bookmarkPath != null) {

			if (LoginServlet.useLoginPanel.equals("normal")) {
				// ボタン画像を使用する場合
				out.print("		<input type=\"button\" class=\"btnCustom\" value=\"");
			}
			else {
				// 画像を使用しない場合
				out.print("		<input type=\"button\" class=\"button\" value=\"");
			}
			out.print(bundle.getMessage("BTN_BOOKMARK"));
			out.print("\" onClick=\"setBookMark('");
			out.print(bookmarkPath);
			out.print("','");
			// The title_hidden text is used only when SHOW_SMX is "on" and the panel is "normal";
			// every other case uses title.
			if (!clEnv.getProperty("SHOW_SMX").equals("on") || !LoginServlet.useLoginPanel.equals("normal")) {
				out.print(bundle.getMessage("title"));
			}
			else {
				out.print(bundle.getMessage("title_hidden"));
			}
			out.println("')\">");
		}

		// 改行
		out.println("		<br>");

		// メッセージ表示
		out.print("		<span id=\"STATUS\" class=\"stat\">");
		// The leading non-breaking space keeps the STATUS span non-empty when there is no error
		// message.
		out.print("&nbsp;");
		out.print(stat);
		out.println("</span><br><br>");

		// ログインメッセージ表示
		if (LoginServlet.useLoginPanel.equals("normal")) {
		// ボタン画像を使用する場合
		out.print("<font size=\"");
		out.print(clEnv.getProperty("FONT_SIZE"));
		out.println("\"> ");
		out.print(bundle.getMessage("MSG_LOGIN")+"</font>");
		}
		else {
		// 画像を使用しない場合
		out.print("<font size=\"2\">"+bundle.getMessage("MSG_LOGIN")+"</font>");
		}

		out.println("	</td></tr>");

		out.print("	<tr height=\"25%\"><td align=\"center\" valign=\"bottom\">");
		// 鍵保護機能ダウンロードリンクを表示
		out.println("<BR>");
		// The download link appears only when the flag is exactly "on"; the break above is written
		// in either case.
		if (LoginServlet.keyProtectDownLoadLnk.equals("on")) {
			if (LoginServlet.useLoginPanel.equals("normal")) {
			out.print("<font size=\"");
			out.print(clEnv.getProperty("FONT_SIZE"));
			out.println("\"> ");
			// The link calls the page's OpenWin() script rather than navigating.
			out.print("<a href=\"javascript:OpenWin()\">>> "+bundle.getMessage("LNK_SKP_DL")+"</a></font>");
			}
			else {
			out.print("<font size=\"2\">");
			out.print("<a href=\"javascript:OpenWin()\">>> "+bundle.getMessage("LNK_SKP_DL")+"</a></font>");
			}
		}
		out.println("</td></tr>");

		out.println("	</table>");
		out.println("</td></tr>");

		// テーブルフッド イメージの設定
		setTblFootImg(0);

		out.println("</form>");
		out.println("</div>");

		// ポストフォーム設定
		setPostForm(res, null);

		// ActiveX表示
		if (LoginServlet.isActiveX(req)) {
			// The ActiveX object is written after the post form and just before the body closes.
			setActiveX();
		}

		out.println("</body>");
	}

	// *********************************************************
	// ActiveX表示
	// *********************************************************
	/**
	 * ActiveXオブジェクトをログインモードで表示する。
	 */
	protected void setActiveX()
	throws IOException {

		out.println("<CENTER>");
		out.println(getActivexID());
		// The closing OBJECT tag below requires getActivexID() to have written the opening one;
		// the Mode parameter is fixed to Login.
		out.print("<PARAM NAME=\"Mode\" VALUE=\"Login\">");
		out.println("</OBJECT>");
		out.println("</CENTER>");
	}
}
