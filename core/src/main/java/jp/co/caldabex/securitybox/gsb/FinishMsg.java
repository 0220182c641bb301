/*
 * Builds and writes the HTML page shown after a login, picking one of three layouts from the
 * User-Agent header: a hybrid-browser page whose next button is driven by script, a plain HTML
 * form page, or an iPhone variant with a viewport and stylesheet. The constructor captures the
 * request, the response, a locale-based message bundle and a font size. outMsg may rewrite the
 * target URL and then dispatches to a layout. Each layout writes the title, then the news lines or
 * a default report, then calls outLastDT, outPswdterm and outDateLock in that order on the same
 * StringBuilder, then writes the access message. The finished page is encoded in the bundle's
 * charset, its byte count is set as Content-Length, and it is written and closed in one step.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsgTemplate;

import org.apache.log4j.Logger;

/**
 * ログイン結果画面を表示します。
 * 
 */
public class FinishMsg {
	private static Logger logger = Logger.getLogger(FinishMsg.class.getName());
	/**
	 * Read once when the class loads, so a later change to the log level does not switch these
	 * debug lines on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	
	protected HttpServletRequest _req;
	protected HttpServletResponse _res;
	protected HtmlMsgTemplate _htmlMsgTemplate;
	/**
	 * Shared by every instance and fetched when the class loads; it supplies the SHOW_SMX,
	 * SHOW_COPYRIGHT and FONT_SIZE properties.
	 */
	protected static LoginPanelDesign _loginPanelDesign = LoginPanelDesign.GetInstance();
	protected String _userAgent;
	/**
	 * Filled by getFontSize in the constructor and used by the font tags of the hybrid layout.
	 */
	protected String _fontSize;
	protected MessageBundle _bundle;

	/**
	 * FinishMsg コンストラクタ
	 * 
	 * @param req リクエスト
	 * @param res レスポンス
	 * 
	 */
	public FinishMsg(HttpServletRequest req, HttpServletResponse res) {
		_req = req;
		_res = res;
		_htmlMsgTemplate = new HtmlMsgTemplate(req.getLocale());
		
		// ユーザエージェントの設定
		_userAgent = req.getHeader("User-Agent");

		// The charset, titles, labels and button texts used below are all read from this bundle,
		// which is built for the request's locale from these three base names.
		String[] baseNames = {"msg/login", "msg/html", "msg/nanakomsg"};
		_bundle = new MessageBundle(baseNames, req.getLocale());

		_fontSize = getFontSize();
	}

	/**
	 * タイトル、お知らせ、NANAKO認証時間、期間通知、パスワードエラーロック解除までの期限のメッセージを表示します。<br>
	 * ハイブリッドブラウザ、HTMLブラウザ及びiPhone向けHTMLブラウザに対応しています。
	 * 
	 * @param nanako NANAKOステータス
	 * @throws IOException
	 */
	public void outMsg(NanakoStatus nanako, String url) throws IOException {
		// When the request has no Cookie header, the target URL is passed through
		// URIControl.encodeURL with the response before any layout sees it, so all three layouts
		// receive the same rewritten URL.
		if (this._req.getHeader("cookie") == null) {
			url = URIControl.encodeURL(_res, null, url);
		}
		
		// The iPhone check runs only inside the HTML branch; any user agent that is not HTML gets
		// the hybrid page.
		if (SpecifyBrowser.isHTML(_userAgent)) {
			if (SpecifyBrowser.isIPhone(_userAgent)) {
				outMsgIPhone( nanako, url);
			} else {
				outMsgHTML( nanako, url);
			}
		} else {
			outMsgHybrid( nanako, url);
		}
	}

	/**
	 * タイトル、お知らせ、NANAKO認証時間、期間通知、パスワードエラーロック解除までの期限のメッセージを表示します。<br>
	 * ハイブリッドブラウザに対応しています。
	 * 
	 * @param nanako NANAKOステータス
	 * @throws IOException
	 */
	public void outMsgHybrid(NanakoStatus nanako, String path) throws IOException {

		// This one charset value sets the Content-Type header, the meta tag and the byte encoding
		// at the end, so keep them in step.
		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset=" + charSet);

		// Computed once and reused for the script include, the onLoad focus and the bottom message
		// and button.
		boolean isAccessEnabled = nanako.isAccessEnabled(nanako.getRequestKeep().getPermission());

		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet);
		sb.append("\">\n");

		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");

		sb.append("<title>");
		//SHOW_SMXがonかつ通常パネルの場合は、非表示用のタイトルを使用する
		if((_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal"))) {
			sb.append(_bundle.getMessage("title_hidden"));
		} else {
			sb.append(_bundle.getMessage("title"));
		}
		sb.append("</title>\n");
		sb.append("</head>\n");

		// The script include and the BTN_BACK/BTN_CLOSE globals appear only when access is
		// enabled, the same case that emits the onLoad init() call and the nextPage button, so a
		// page without access neither loads nor calls the script.
		if (isAccessEnabled) {
			sb.append("<script language=\"JavaScript\" src=\"/client/GsbScript.js\"></script>\n");
			sb.append("<script language=\"JavaScript\"><!--\n");
			sb.append("	BTN_BACK = \"" + _bundle.getScriptMessage("BTN_BACK") + "\";\n");
			sb.append("	BTN_CLOSE = \"" + _bundle.getScriptMessage("BTN_CLOSE") + "\";\n");
			sb.append("//--></script>");
		}

		//通常パネル用のCSSをセット
		if(LoginServlet.useLoginPanel.equals("normal")) {
			String strTblCSS = _htmlMsgTemplate.setCSSTemp();
			sb.append(strTblCSS);
		}
		
		sb.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onContextMenu=\"return false\"");
		if (isAccessEnabled) {
			sb.append(" onLoad=\"init();document.GUID.DEF.focus()\">\n");
		} else {
			sb.append(">\n");
		}

		//通常パネル用のテーブルの外枠画像の上部をセット
		if(LoginServlet.useLoginPanel.equals("normal")) {
			// The normal panel opens the template table head (index 0) and closes it with the
			// matching foot near the end; other panels build a fixed-colour table by hand and
			// close it in the else branch there, so both branches must change together.
			String strTblHead = _htmlMsgTemplate.setTblHeadImgTemp(0);
			sb.append(strTblHead);
			sb.append("<tr><td>\n");
		} else {
			sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\" align=center>\n");
			
			sb.append("	<tr><td bgcolor=\"#ffffff\" width=\"400\" height=\"20\" align=center></td></tr>\n");
			sb.append("	<tr><td bgcolor=\"#5785AE\" height=\"19\" align=center>\n");
			sb.append("	<b><font color=\"#ffffff\" size=");
			sb.append(_fontSize);
			sb.append(">");
			sb.append(_bundle.getMessage("Title_pln"));
			sb.append("</font></b></td></tr>\n");
			sb.append("	<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
			sb.append("	<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr><tr><td>\n");
			sb.append("	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"400\" height=\"236\" align=center>\n");

			sb.append("		<tr><td>\n");
		}

		NewsData news = nanako.getNewsData();

		sb.append("		<div align=\"center\">\n");
		// With no news, a default report is shown. On the normal panel it switches to the hidden
		// variant when SHOW_SMX is on; other panels always use SMX_REPORT at size "2".
		if (!news.isNewsData()) {
			if(LoginServlet.useLoginPanel.equals("normal")) {
				sb.append("<b>");
				sb.append("<font size=\"");
				sb.append(_loginPanelDesign.getProperty("FONT_SIZE"));
				sb.append("\"> ");
				if(_loginPanelDesign.getProperty("SHOW_SMX").equals("on")) {
					sb.append(_bundle.getMessage("SMX_REPORT_HIDDEN"));
				} else {
					sb.append(_bundle.getMessage("SMX_REPORT"));
				}
				sb.append("</font>");
				sb.append("</b><br><br>");
			} else {
				sb.append("		<b><font size=\"2\">" + _bundle.getMessage("SMX_REPORT") + "</font></b><br><br>");
			}
		} else {
			String[] newsData = news.getNewsData();
			
			sb.append("		<table align=\"center\">\n");
			sb.append("			<tr><td align=\"center\"><b>");
			sb.append("<font size=\"");
			sb.append(_fontSize);
			sb.append("\"> ");
			// The first element is the heading, so the array must hold at least one entry whenever
			// isNewsData is true.
			sb.append(newsData[0]);
			sb.append("</font>");
			sb.append("</b></td></tr>\n");
			int len;
			// Walks len back from the array length past empty trailing entries and stops at 1, so
			// the heading is never dropped; for example {"T","a","",""} gives len 2 and prints
			// only "a" under the heading.
			for (len = newsData.length; len > 1 && newsData[len - 1].length() <= 0; len--);

			for (int i = 1; i < len; i++) {
				sb.append("			<tr><td>");
				sb.append("<font size=\"");
				sb.append(_fontSize);
				sb.append("\"> ");
				sb.append(newsData[i]);
				sb.append("</font>");
				sb.append("</td></tr>\n");
			}
			sb.append("		</table><br>\n");
		}

		// Submitting the form does nothing; navigation happens only through the button's onClick
		// handler.
		sb.append("<form name=\"GUID\" onSubmit=\"return false\">\n");
		sb.append("		<font size=\"");
		sb.append(_fontSize);
		sb.append("\"> ");
		// Each helper returns without output when its field is absent, so any of these lines may
		// be missing.
		outLastDT(sb, news);
		outPswdterm(sb, news);
		outDateLock(sb, news);
		sb.append("		</font>\n");
		// Without access, SMX_NG_ACCESS is shown with the ID wrapped in bold tags and no next
		// button is emitted.
		if (!isAccessEnabled) {
			if(LoginServlet.useLoginPanel.equals("normal")) {
				sb.append("		");
				sb.append("<font size=\"");
				sb.append(_loginPanelDesign.getProperty("FONT_SIZE"));
				sb.append("\"> ");
				sb.append(_bundle.getInsertTagMessage("SMX_NG_ACCESS", nanako.getID(), "<b>", "</b>"));
				sb.append("</font><br>");
			} else {
				sb.append("		<font size=\"2\">" + _bundle.getInsertTagMessage("SMX_NG_ACCESS", nanako.getID(), "<b>", "</b>") + "</font><br>");
			}
			sb.append("\n");
		} else {
			sb.append("		");
			sb.append("<font size=\"");
			sb.append(_fontSize);
			sb.append("\"> ");
			sb.append(_bundle.getInsertTagMessage("SMX_OK_ACCESS", nanako.getID(), "<b>", "</b>"));
			sb.append("</font>\n");

			if(LoginServlet.useLoginPanel.equals("normal")) {
				sb.append("		<input name=\"DEF\" class=\"btnCustom\" type=\"button\" value=\"");
			} else {
				sb.append("		<input name=\"DEF\" type=\"button\" value=\"");
			}
			sb.append(_bundle.getMessage("BTN_NEXT"));
			sb.append("\" onClick=\"nextPage(\'");
			// The path sits in a single-quoted script literal inside a double-quoted attribute, so
			// it is escaped for script first and then for HTML. For example, a ' becomes \' and
			// then \&#39;, which the browser decodes back to \' before running the script.
			sb.append(escapeHtml(escapeScript(path)));
			sb.append("\')\">\n");
		}

		sb.append("		</form>\n");
		sb.append("		</div>\n");

		if(LoginServlet.useLoginPanel.equals("normal")) {
			sb.append("</td></tr>\n");

			String strTblFoot = _htmlMsgTemplate.setTblFootImgTemp(0);
			sb.append(strTblFoot);
			sb.append("</body></html>\n");
		} else {
			sb.append("		</td></tr>\n");
			sb.append("	</table>");
			sb.append("</td></tr>\n");
			sb.append("	<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr>\n");
			sb.append("	<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
			sb.append("	<tr><td bgcolor=\"#5785AE\" height=\"25\" align=center>\n");
			sb.append("	<font color=\"#ffffff\" size=1>");
			sb.append(_bundle.getNonEscapeMessage("Copy_pln"));
			sb.append("</font></td></tr>\n");
			sb.append("</table>\n");
			sb.append("</body></html>\n");
		}
		
		// Content-Length uses the encoded byte count, not the character count, because a multibyte
		// charset can give more bytes than characters.
		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) {
			logger.debug("<ContentLength>: " + buff.length);
		}
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		// The stream is closed here, so nothing more can be written to the response after a layout
		// returns.
		out.flush();
		out.close();
	}

	/**
	 * タイトル、お知らせ、NANAKO認証時間、期間通知、パスワードエラーロック解除までの期限のメッセージを表示します。<br>
	 * HTMLブラウザに対応しています。
	 * 
	 * @param nanako NANAKOステータス
	 * @throws IOException
	 */
	public void outMsgHTML(NanakoStatus nanako, String path) throws IOException {
		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset=" + charSet);

		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet);
		sb.append("\">\n");

		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");

		sb.append("<title>");
		//SHOW_SMXがonかつ通常パネルの場合は、非表示用のタイトルを使用する
		if((_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal"))) {
			sb.append(_bundle.getMessage("title_hidden"));
		} else {
			sb.append(_bundle.getMessage("title"));
		}
		sb.append("</title>\n");
		sb.append("</head><body>\n");

		NewsData news = nanako.getNewsData();

		sb.append("<div align=\"left\">\n");
		// Unlike the hybrid layout, the hidden report here requires both SHOW_SMX on and the
		// normal panel, matching the title condition.
		if (!news.isNewsData()) {
			sb.append("<b>");
			if((_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal"))) {
				sb.append(_bundle.getMessage("SMX_REPORT_HIDDEN"));
			} else {
				sb.append(_bundle.getMessage("SMX_REPORT"));
			}
			sb.append("</b><br><br>");
		} else {
			String[] newsData = news.getNewsData();
			sb.append("<b>" + newsData[0] + "</b><br>\n");
			int len;
			// Drops trailing empty news lines, using the same rule as the hybrid layout.
			for (len = newsData.length; len > 1 && newsData[len - 1].length() <= 0; len--);

			for (int i = 1; i < len; i++) {
				sb.append(newsData[i] + "<br>\n");
			}
			sb.append("<br>\n");
		}

		outLastDT(sb, news);
		outPswdterm(sb, news);
		outDateLock(sb, news);

		// A plain GET form whose action is the HTML-escaped path, so the submit button navigates
		// without any script.
		sb.append("<form method=\"GET\" action=\"" + escapeHtml(path) + "\">\n");
		// Access is checked again here rather than cached, because this layout uses it only once.
		if (!nanako.isAccessEnabled(nanako.getRequestKeep().getPermission())) {
			sb.append(_bundle.getInsertTagMessage("SMX_NG_ACCESS", nanako.getID(), "<b>", "</b>"));
		} else {
			sb.append(_bundle.getInsertTagMessage("SMX_OK_ACCESS", nanako.getID(), "<b>", "</b>"));

			// For EzWeb agents, a hidden parameter carries the current time in milliseconds, so
			// each rendered page submits a different value.
			if (SpecifyBrowser.isEzWeb(_req.getHeader("User-Agent"))) {
				sb.append("<input type=\"hidden\" name=\"" + LoginServlet.ezwebDummyParamName+ "\" value=\"" + new Date().getTime() + "\">\n");
			}
			if(LoginServlet.useLoginPanel.equals("normal")) {
				sb.append("<input type=\"submit\" class=\"btnCustom\" value=\"");
			} else {
				sb.append("<input type=\"submit\" value=\"");
			}
			sb.append(_bundle.getMessage("BTN_NEXT"));
			sb.append("\">");
		}

		sb.append("</form>\n");
		sb.append("</div>\n");
		sb.append("<hr>");
		if (!_loginPanelDesign.getProperty("SHOW_COPYRIGHT").equals("on") || !LoginServlet.useLoginPanel.equals("normal")) {
			sb.append(_bundle.getMessage("COPYRIGHT_MOBILE"));
		}
		sb.append("</body></html>\n");

		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) {
			logger.debug( "<ContentLength>: " + buff.length );
		}
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	/**
	 * タイトル、お知らせ、NANAKO認証時間、期間通知、パスワードエラーロック解除までの期限のメッセージを表示します。<br>
	 * iPhone向けHTMLブラウザに対応しています。
	 * 
	 * @param nanako NANAKOステータス
	 * @throws IOException
	 */
	private void outMsgIPhone(NanakoStatus nanako, String path) throws IOException {
		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset=" + charSet);

		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet);
		sb.append("\">\n");

		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");

		// Fixes the page width to the device with zoom held at 1, and turns off automatic
		// telephone-number detection; the stylesheet is loaded from LoginServlet.codeBase plus
		// client/iphone.css.
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">");
		sb.append("<meta name=\"format-detection\" content=\"telephone=no\">");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		sb.append(LoginServlet.codeBase);
		sb.append("client/iphone.css\">");

		sb.append("<title>");
		//SHOW_SMXがonかつ通常パネルの場合は、非表示用のタイトルを使用する
		if((_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal"))) {
			sb.append(_bundle.getMessage("title_hidden"));
		} else {
			sb.append(_bundle.getMessage("title"));
		}
		sb.append("</title>\n");
		sb.append("</head><body>\n");

		NewsData news = nanako.getNewsData();

		sb.append("<div align=\"left\">\n");
		if (!news.isNewsData()) {
			sb.append("<b>");
			if((_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal"))) {
				sb.append(_bundle.getMessage("SMX_REPORT_HIDDEN"));
			} else {
				sb.append(_bundle.getMessage("SMX_REPORT"));
			}
			sb.append("</b><br><br>");
		} else {
			String[] newsData = news.getNewsData();
			sb.append("<b>" + newsData[0] + "</b><br>\n");
			int len;
			for (len = newsData.length; len > 1 && newsData[len - 1].length() <= 0; len--);

			for (int i = 1; i < len; i++) {
				sb.append(newsData[i] + "<br>\n");
			}
			sb.append("<br>\n");
		}

		outLastDT(sb, news);
		outPswdterm(sb, news);
		outDateLock(sb, news);

		sb.append("<form method=\"GET\" action=\"" + escapeHtml(path) + "\">\n");
		if (!nanako.isAccessEnabled(nanako.getRequestKeep().getPermission())) {
			sb.append(_bundle.getInsertTagMessage("SMX_NG_ACCESS", nanako.getID(), "<b>", "</b>"));
		} else {
			sb.append(_bundle.getInsertTagMessage("SMX_OK_ACCESS", nanako.getID(), "<b>", "</b>"));
			// Unlike the HTML layout, there is no EzWeb parameter and no btnCustom class here.
			sb.append("<input type=\"submit\" value=\"");
			sb.append(_bundle.getMessage("BTN_NEXT"));
			sb.append("\">");
		}
		sb.append("</form>\n");
		sb.append("</div>\n");
		sb.append("<hr><cp>");
		if (!_loginPanelDesign.getProperty("SHOW_COPYRIGHT").equals("on") || !LoginServlet.useLoginPanel.equals("normal")) {
			sb.append(_bundle.getNonEscapeMessage("Copy_pln"));
		}
		sb.append("</cp>");
		sb.append("</body></html>\n");

		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) {
			logger.debug("<ContentLength>: " + buff.length);
		}
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	/**
	 * NANAKO認証時間(datetime)の出力をします。
	 * 
	 * @param sb 出力先の StringBuilder
	 * @param newsData NewsData クラスのインスタンス
	 * @throws IOException
	 */
	public void outLastDT(StringBuilder sb, NewsData newsData) throws IOException {
		
		// Returns before writing anything, including the line break, when no last login time is
		// present.
		if (!newsData.isLastDateTime()) return;

		String lastDT = newsData.getLastDateTime();
		if (LOGGER_DEBUG) logger.debug("lastDT: " + lastDT);
		// A value starting with "1970" is shown as a first login instead of a date.
		if (lastDT.startsWith("1970")) {
			sb.append(_bundle.getMessage("SMX_1ST_LOGIN"));
		} else {
			// Everything from the last '.' onward is cut off, so "12:34:56.789" is shown as
			// "12:34:56".
			int len = lastDT.lastIndexOf('.');
			// 小数秒が無い場合は全体を表示する
			if (len < 0) {
				len = lastDT.length();
			}
			sb.append(_bundle.getMessage("LBL_LAST_DATE") + " ");
			sb.append(lastDT.substring(0, len));
		}
		sb.append("<br>\n");
	}

	/**
	 * パスワード期限(password-term)出力をします。
	 * 
	 * @param sb 出力先の StringBuilder
	 * @param newsData NewsData クラスのインスタンス
	 * @throws IOException
	 */
	public void outPswdterm(StringBuilder sb, NewsData newsData) throws IOException {
		
		if (!newsData.isPswdTerm()) return;

		// The term is taken as milliseconds and compared with the current time. A negative result
		// means it has already expired (SMX_PSWD_NOW), and a result under 86,400,000 ms, one day,
		// shows SMX_PSWD_TODAY.
		long term = (newsData.getPswdTerm() - System.currentTimeMillis());
		if (LOGGER_DEBUG) logger.debug("term: " + term);
		sb.append(_bundle.getMessage("LBL_PSWD_TERM") + " ");
		if (term < 0) {
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(_bundle.getMessage("SMX_PSWD_NOW"));
			sb.append("</b></font>");
		} else if (term < 86400000) {
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(_bundle.getMessage("SMX_PSWD_TODAY"));
			sb.append("</b></font>");
		} else {
			// Integer division keeps whole days only: 216,000,000 ms (2.5 days) gives 2.
			term /= 86400000l;
			if (LOGGER_DEBUG) logger.debug("term/86400000: " + term);
			sb.append("<font color=\"#FF0000\">");
			sb.append(_bundle.getMessage("SMX_PSWD_TERM", Integer.toString((int)term)));
			sb.append("</font>");
		}
		sb.append("<br>\n");
	}

	/**
	 * パスワードエラーロック解除までの期限(date-lock)出力をします。
	 * 
	 * @param sb 出力先の StringBuilder
	 * @param newsData NewsData クラスのインスタンス
	 * @throws IOException
	 */
	public void outDateLock(StringBuilder sb, NewsData newsData) throws IOException {

		if (!newsData.isDateLock()) return;

		// The string is parsed as a day count, and a non-numeric value throws
		// NumberFormatException out of the layout method. Zero is shown in bold as today; any
		// other value, negative included, goes to SMX_PSWD_TERM.
		int remainDay = Integer.parseInt(newsData.getDateLock());

		sb.append(_bundle.getMessage("LBL_DATE_LOCK") + " ");
		if (remainDay == 0) {
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(_bundle.getMessage("SMX_PSWD_TODAY"));
			sb.append("</b></font>");
		} else {
			sb.append("<font color=\"#FF0000\">");
			sb.append(_bundle.getMessage("SMX_PSWD_TERM", Integer.toString(remainDay)));
			sb.append("</font>");
		}
		sb.append("<br>\n");
	}
	
	/**
	 * 表示設定に応じたフォントサイズを取得する
	 *
	 * @return フォントサイズ
	 */
	private String getFontSize() {

		String fontSize;

		// The normal panel takes FONT_SIZE from the design properties; every other panel uses the
		// fixed size "2".
		if (LoginServlet.useLoginPanel.equals("normal")) {
			fontSize = _loginPanelDesign.getProperty("FONT_SIZE");
		} else {
			fontSize = "2";
		}
		
		return fontSize;
	}

	/**
	 * HTML属性値として出力する文字列をエスケープする
	 *
	 * @param s 文字列
	 * @return エスケープ後の文字列
	 */
	private static String escapeHtml(String s) {
		// A null input is returned as is. Each of the five characters is replaced on its own, so
		// "a&b" becomes "a&amp;b", and the extra 16 characters of capacity leave room for a few
		// entities.
		if (s == null) {
			return s;
		}
		StringBuilder buf = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * JavaScript文字列リテラルとして出力する文字列をエスケープする
	 *
	 * @param s 文字列
	 * @return エスケープ後の文字列
	 */
	private static String escapeScript(String s) {
		// A null input is returned as is. Backslashes, quotes and line breaks are escaped so the
		// literal cannot end early, and < and > become unicode escapes so a closing script tag
		// cannot appear inside the output.
		if (s == null) {
			return s;
		}
		StringBuilder buf = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': buf.append("\\\\"); break;
			case '\'': buf.append("\\'"); break;
			case '"': buf.append("\\\""); break;
			case '\n': buf.append("\\n"); break;
			case '\r': buf.append("\\r"); break;
			case '<': buf.append("\\u003C"); break;
			case '>': buf.append("\\u003E"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
