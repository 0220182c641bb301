/*
 * Builds the login-completion HTML page and writes it to the response in one pass. outMsg reads
 * the NanakoStatus stored under "Nanako" in the session and picks a layout from the user agent:
 * agents that SpecifyBrowser.isHTML rejects get the table-based hybrid page, and HTML browsers get
 * the simpler mobile page, with extra viewport and stylesheet tags for iPhone. Each layout first
 * asks SPDataFacade whether SP access is enabled for the user's ID and stores the answer in
 * _isSPAccessEnabled. That flag decides whether SPScript.js, the "spform" form and a Next button
 * calling loadSAML() appear. News, last-login, password-term and lock details come from the
 * inherited outLastDT, outPswdterm and outDateLock helpers.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;

import org.apache.log4j.Logger;

/**
 * 認証完了画面(SP方式)を出力する。
 */
public class SPFinishMsg extends FinishMsg {

	private static Logger logger = Logger.getLogger(SPFinishMsg.class.getName());
	/**
	 * Read once when the class loads, so a later change to the log level does not change whether
	 * the debug lines below run.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * Held per instance; each outMsgHybrid/outMsgMobile call sets it, and isSPAccessEnabled
	 * reports the value from the most recent page built by this instance.
	 */
	private boolean _isSPAccessEnabled = false;

	/**
	 * Passes the request and response to FinishMsg and stores them again in the inherited _req and
	 * _res fields that the output methods use.
	 */
	public SPFinishMsg(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_req = req;
		_res = res;
	}

	/**
	 * SPアクセスが有効かを返す
	 */
	public boolean isSPAccessEnabled() {
		// Returns false until outMsg has built a page, because only outMsgHybrid and outMsgMobile
		// assign the field.
		return _isSPAccessEnabled;
	}

	/**
	 * 認証完了画面を出力する。
	 */
	public void outMsg() throws IOException {

		if (LOGGER_DEBUG) logger.debug("outMsg strat.");

		// getSession(false) returns only an existing session, so this page depends on a session
		// set up earlier that holds the NanakoStatus under "Nanako".
		HttpSession session = _req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		// ハイブリッドログイン or スマートフォン・フィーチャーフォンログイン
		if (!SpecifyBrowser.isHTML(_userAgent)) {
			// ハイブリッドログイン
			outMsgHybrid(nanako);
		} else {
			// スマートフォン・フィーチャーフォンログイン
			if (SpecifyBrowser.isIPhone(_userAgent)) {
				// iPhoneの場合
				outMsgMobile(nanako, true);
			} else {
				// iPhone以外の場合
				outMsgMobile(nanako, false);
			}
		}
	}

	/**
	 * 認証完了画面を出力する。(ハイブリッドログイン)
	 * 
	 * @param nanako ナナコ(モジュール)オブジェクト
	 */
	private void outMsgHybrid(NanakoStatus nanako) throws IOException {

		// The same bundle charset is used in the Content-Type header, in the meta tag and when
		// encoding the page to bytes, so all three agree.
		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset="+ charSet);

		// Check whether SP is allowed or not.
		SPDataFacade spDat = new SPDataFacade(nanako.getPath(), _req.getScheme());
		// Stored before any markup is built because the flag decides the script include, the
		// onLoad handler, and the message and button area below.
		_isSPAccessEnabled = spDat.isSPAccessEnabled(nanako.getID());

		StringBuilder sb = new StringBuilder(2048);
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet).append("\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		sb.append("<title>");
		// The hidden title is used only when SHOW_SMX is "on" and the panel mode is "normal"; any
		// other combination shows the plain title.
		if (_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")){
			sb.append(_bundle.getMessage("title_hidden"));
		}else{
			sb.append(_bundle.getMessage("title"));
		}
		sb.append("</title>\n");
		sb.append("</head>\n");

		// Load SPScript.js
		if (_isSPAccessEnabled) {
			sb.append("<script language=\"JavaScript\" src=\"/client/SPScript.js");
			sb.append("?SN=");
			// The current time in milliseconds makes the script URL differ on each response, so a
			// browser does not reuse a cached copy of SPScript.js.
			sb.append(System.currentTimeMillis());
			sb.append("\"></script>\n");
		}

		// In "normal" panel mode the CSS, table header and footer come from _htmlMsgTemplate; in
		// any other mode a fixed inline table layout is written instead.
		if (LoginServlet.useLoginPanel.equals("normal")){
			String strTblCSS = _htmlMsgTemplate.setCSSTemp();
			sb.append(strTblCSS);
		}

		sb.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onContextMenu=\"return false\"");
		if (_isSPAccessEnabled) sb.append(" onLoad=\"setFocus()\"");
		sb.append(">\n");

		// Whichever branch opens the frame here must be matched by the same branch in the closing
		// section, or the table tags will not pair up.
		if (LoginServlet.useLoginPanel.equals("normal")){
			String strTblHead = _htmlMsgTemplate.setTblHeadImgTemp(0);
			sb.append(strTblHead);
			sb.append("<tr><td>\n");
		}else{
			// テーブル開始
			sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\" align=center>\n");
			// テーブルの背景
			sb.append("\t<tr><td bgcolor=\"#ffffff\" width=\"400\" height=\"20\" align=center></td></tr>\n");
			// タイトル
			sb.append("\t<tr><td bgcolor=\"#5785AE\" height=\"19\" align=center>\n");
			sb.append("\t<b><font color=\"#ffffff\" size=\"").append(_fontSize).append("\">").append(_bundle.getMessage("Title_pln")).append("</font></b></td></tr>\n");
			sb.append("\t<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
			sb.append("\t<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr><tr><td>\n");
			// コンテンツ
			sb.append("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"400\" height=\"236\" align=center>\n");
			sb.append("\t\t<tr><td>\n");
		}
		// ここから中央あわせ
		sb.append("\t\t<div align=\"center\">\n");

		// News & Message Data Area
		sb.append("<div id=\"news\">\n");
		// When isDisplayedNewsOneNum is true, the news and account details are skipped and three
		// line breaks are written as spacing.
		if (!nanako.isDisplayedNewsOneNum()) {

			NewsData news = nanako.getNewsData();
			// ログイン画面お知らせ, パスワード期限切れ通知などを表示
			if (! news.isNewsData()) {

				// With no news data, the default report message is shown in bold, using its hidden
				// variant only in "normal" mode with SHOW_SMX "on".
				sb.append("<b>");
				sb.append("<font size=\"").append(_fontSize).append("\">");
				if (LoginServlet.useLoginPanel.equals("normal")){
					if (_loginPanelDesign.getProperty("SHOW_SMX").equals("on")){
						sb.append(_bundle.getMessage("SMX_REPORT_HIDDEN"));
					}else{
						sb.append(_bundle.getMessage("SMX_REPORT"));
					}
				}else{
					sb.append(_bundle.getMessage("SMX_REPORT"));
				}
				sb.append("</font>");
				sb.append("</b><br><br>");

			}
			else {

				// The first element is shown as a bold centred heading, and each later element
				// becomes its own table row.
				String[] newsData = news.getNewsData();
				sb.append("\t\t<table align=\"center\">\n");
				sb.append("\t\t\t<tr><td align=\"center\"><b>");
				sb.append("<font size=\"").append(_fontSize).append("\">");
				sb.append(newsData[0]);
				sb.append("</font>");
				sb.append("</b></td></tr>\n");
				// 空行を除去した論理的な要素数を求める
				int len = newsData.length;
				// Trailing empty strings are dropped but inner ones are kept, and the heading is
				// never removed. For ["Head","a","",""], len goes 4, 3, 2, so the loop prints only
				// "a".
				while(len > 1 && newsData[len -1].length() <= 0) {
					len--;
				}
				// 結果を出力
				for (int i = 1; i < len; i++) {
					sb.append("\t\t\t<tr><td>");
					sb.append("<font size=\"").append(_fontSize).append("\">");
					sb.append(newsData[i]);
					sb.append("</font>");
					sb.append("</td></tr>\n");
				}
				sb.append("\t\t</table><br>\n");
			}
			sb.append("<font size=\"").append(_fontSize).append("\">");
			// The last-login, password-term and lock-date details are appended inside the same
			// font tag, after the news block.
			outLastDT(sb, news);
			outPswdterm(sb, news);
			outDateLock(sb, news);
			sb.append("</font>\n");
		}
		else {
			sb.append("<br><br><br>");
		}
		sb.append("</div>\n");

		// Message Area (for displaying warning messages and next button)
		sb.append("<font size=\"").append(_fontSize).append("\">");
		sb.append("<div id=\"smx_msg\">\n");
		// With SP access on, the message shows the user's ID in bold, or the "2" variant without
		// the ID when news was suppressed, followed by the form and the Next button.
		if (_isSPAccessEnabled) {
			if (!nanako.isDisplayedNewsOneNum()) {
				sb.append(_bundle.getInsertTagMessage("SMX_SP_OK_ACCESS", nanako.getID(), "<b>", "</b>"));
			} else {
				sb.append(_bundle.getNonEscapeMessage("SMX_SP_OK_ACCESS2"));
				sb.append("<br>");
			}
			// The div and font are closed inside each branch rather than after the if, so each
			// branch must keep its own closing tags.
			sb.append("</div>\n");
			sb.append("</font>\n");

			sb.append("<form name=\"spform\">\n");
			sb.append("<input type=\"hidden\" name=\"\" value=\"\">\n");
			sb.append("</form>\n");

			// Button Area
			sb.append("<div id=\"smxbutton\">\n");
			sb.append("<input type=\"button\" id=\"nextButton\" class=\"btnCustom\" value=\"");
			sb.append(_bundle.getMessage("BTN_NEXT"));
			// The button's onClick calls loadSAML(), and SPScript.js is included only when this
			// branch is taken.
			sb.append("\" onClick=\"loadSAML()\">\n");
			sb.append("</div>\n");
		} else {
			if (!nanako.isDisplayedNewsOneNum()) {
				// Without SP access only the refusal message is written; no form or button is
				// produced.
				sb.append(_bundle.getInsertTagMessage("SMX_SP_NG_ACCESS", nanako.getID(), "<b>", "</b>"));
			} else {
				sb.append(_bundle.getInsertTagMessage("SMX_SP_NG_ACCESS2", nanako.getID(), "<b>", "</b>"));
			}
			sb.append("<br>");
			sb.append("</div>\n");
			sb.append("</font>\n");
		}
		sb.append("<br>\n");
		// End Message Area
		sb.append("</div>\n");

		sb.append("</td></tr>\n");
		if(LoginServlet.useLoginPanel.equals("normal")){
			String strTblFoot = _htmlMsgTemplate.setTblFootImgTemp(0);
			sb.append(strTblFoot);
		}else{
			// コンテンツ
			sb.append("\t</table>");
			sb.append("</td></tr>\n");
			// コンテンツテーブル枠
			sb.append("\t<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr>\n");
			sb.append("\t<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
			sb.append("\t<tr><td bgcolor=\"#5785AE\" height=\"25\" align=center>\n");
			sb.append("\t<font color=\"#ffffff\" size=1>").append(_bundle.getNonEscapeMessage("Copy_pln")).append("</font></td></tr>\n");
			sb.append("</table>\n");
		}
		sb.append("</body></html>\n");

		// Content-Length is the byte count in the bundle charset, not the character count; a
		// character that takes two bytes in that charset adds two to buff.length.
		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) logger.debug("<ContentLength>: "+ buff.length);
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		out.flush();
		// Closing the stream completes the response, so nothing can be written after the page.
		out.close();
	}

	/**
	 * 認証完了画面を出力する。(スマートフォン・フィーチャーフォンログイン)
	 * 
	 * @param nanako ナナコ(モジュール)オブジェクト
	 * @param isIPhone iPhoneの場合true
	 */
	private void outMsgMobile(NanakoStatus nanako, boolean isIPhone) throws IOException {
		
		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset="+ charSet);

		// Check whether SP is allowed or not.
		SPDataFacade spDat = new SPDataFacade(nanako.getPath(), _req.getScheme());
		_isSPAccessEnabled = spDat.isSPAccessEnabled(nanako.getID());

		// Same flow as the hybrid page, but with no frame table, no font tags and no template CSS.
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet).append("\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		// Only iPhone gets the viewport, telephone-number detection setting and iphone.css, which
		// is loaded from LoginServlet.codeBase.
		if (isIPhone) {
			// iPhone の場合のみ ViewportとCSSの設定
			sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">");
			sb.append("<meta name=\"format-detection\" content=\"telephone=no\">");
			sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(LoginServlet.codeBase).append("client/iphone.css\">");
		}
		sb.append("<title>");
		if (_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")){
			sb.append(_bundle.getMessage("title_hidden"));
		}else{
			sb.append(_bundle.getMessage("title"));
		}
		sb.append("</title>\n");
		sb.append("</head>\n");

		// Load SPScript.js
		if (_isSPAccessEnabled) {
			sb.append("<script language=\"JavaScript\" src=\"/client/SPScript.js");
			sb.append("?SN=");
			sb.append(System.currentTimeMillis());
			sb.append("\"></script>\n");
		}

		sb.append("<body>\n");
		// センタリング
		sb.append("<div align=\"center\">\n");

		// NoScript message for Mobile
		if (_isSPAccessEnabled) {
			// The no-script notice is written only when SP access is on, since only then does the
			// page carry the script-driven Next button.
			sb.append("<noscript>\n");
			sb.append(_bundle.getNonEscapeMessage("ERR_SCRIPT"));
			sb.append("</noscript>\n");
		}

		// News & Message Data Area
		sb.append("<div id=\"news\">\n");		
		if (!nanako.isDisplayedNewsOneNum()) {

			NewsData news = nanako.getNewsData();
			//ログイン画面お知らせ, パスワード期限切れ通知などを表示
			sb.append("<div align=\"left\">\n");
			if (! news.isNewsData()) {

				sb.append("<b>");

				if (_loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")){
					sb.append(_bundle.getMessage("SMX_REPORT_HIDDEN"));
				}else{
					sb.append(_bundle.getMessage("SMX_REPORT"));
				}
				sb.append("</b><br><br>");
			}
			else {
				String[] newsData = news.getNewsData();
				sb.append("<b>"+ newsData[0] + "</b><br>\n");
				// 空行を除去した論理的な要素数を求める
				int len = newsData.length;
				// The same trailing-empty-string trimming as the hybrid page; each remaining line
				// ends with a line break here instead of being a table row.
				while(len > 1 && newsData[len -1].length() <= 0) {
					len--;
				}
				// 結果を出力
				for (int i = 1; i < len; i++) {
					sb.append(newsData[i] + "<br>\n");
				}
				sb.append("<br>\n");
			}
			outLastDT(sb, news);
			outPswdterm(sb, news);
			outDateLock(sb, news);
		} else {
			sb.append("<br><br><br>");
		}
		sb.append("</div>\n");

		// Message Area (for displaying warning messages and next button)
		sb.append("<div id=\"smx_msg\">\n");
		if (_isSPAccessEnabled) {
			if (!nanako.isDisplayedNewsOneNum()) {
				sb.append(_bundle.getInsertTagMessage("SMX_SP_OK_ACCESS", nanako.getID(), "<b>", "</b>"));
			} else {
				sb.append(_bundle.getNonEscapeMessage("SMX_SP_OK_ACCESS2"));
				// The mobile page adds one more line break after the "2" variants than the hybrid
				// page does.
				sb.append("<br><br>");
			}
			sb.append("</div>\n");

			sb.append("<form name=\"spform\">\n");
			sb.append("<input type=\"hidden\" name=\"\" value=\"\">\n");
			sb.append("</form>\n");

			// Button Area
			sb.append("<div id=\"smxbutton\">\n");
			sb.append("<input type=\"button\" value=\"");
			sb.append(_bundle.getMessage("BTN_NEXT"));
			sb.append("\" onClick=\"loadSAML()\">\n");
			sb.append("</div>\n");

		} else {
			if (!nanako.isDisplayedNewsOneNum()) {
				sb.append(_bundle.getInsertTagMessage("SMX_SP_NG_ACCESS", nanako.getID(), "<b>", "</b>"));
			} else {
				sb.append(_bundle.getInsertTagMessage("SMX_SP_NG_ACCESS2", nanako.getID(), "<b>", "</b>"));
				sb.append("<br>");
			}
			sb.append("<br>");
			sb.append("</div>\n");
		}
		// End Message Area
		sb.append("</div>\n");

		// The encoding, Content-Length and stream closing below follow the same rules as in the
		// hybrid page.
		sb.append("</body></html>\n");

		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) logger.debug("<ContentLength>: "+ buff.length);
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}
}
