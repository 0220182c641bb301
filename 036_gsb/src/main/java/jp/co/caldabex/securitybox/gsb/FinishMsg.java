/*
 * Builds and sends the HTML page shown after a login attempt, from a NanakoStatus and a next-page
 * URL. outMsg chooses a message bundle and one of two renderers by User-Agent. outMsgHybrid writes
 * a script-driven page with a focused button, and outMsgHTML writes a simple page with a GET form.
 * Both renderers append news lines, then the last-login, password-term and date-lock lines through
 * the shared out* helpers, then an access result, and send the page as one response. The bundle
 * field is set only in outMsg, so the renderers and helpers rely on it having run first; "normal"
 * panel mode draws on HtmlMsgTemplate and LoginPanelDesign.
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
 * 【概要】
 *  NanakoStatus の内容から適切なメッセージを送り出す。
 *
 */
public final class FinishMsg{

	//------------------------------------------------------------
	// 定数
	//------------------------------------------------------------

	/** Logger */
	private static Logger logger = Logger.getLogger(FinishMsg.class.getName());
	
	/** logger.isDebugEnabled */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	//------------------------------------------------------------
	// インスタンス変数
	//------------------------------------------------------------

	/** request */
	private HttpServletRequest req;

	/** response */
	private HttpServletResponse res;

	/** bundle */
	private MessageBundle bundle;

	/** hybrid html template */
	private HtmlMsgTemplate htmlMsgTemplate;

	//------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------

	/**
	 * コンストラクタ
	 * @param req
	 * @param res
	 */
	public FinishMsg(HttpServletRequest req, HttpServletResponse res){
		this.req = req;
		this.res = res;
		// The template takes the request locale once here, while the bundle is rebuilt on each
		// call to outMsg.
		htmlMsgTemplate = new HtmlMsgTemplate(req.getLocale());
	}

	//------------------------------------------------------------
	// インスタンスメソッド
	//------------------------------------------------------------
	
	static LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
	

	/**
	 * メッセージを出力する。
	 * @param nanako
	 * @param url
	 * @exception IOException
	 */
	public void outMsg(NanakoStatus nanako, String url)throws IOException{

		// クッキーが無い場合はURLにセッション情報を埋め込む
		if(req.getHeader("cookie")==null)
		{
			// A request with no Cookie header is treated as cookieless, so the session is carried
			// in the URL instead; with cookies the url passes through unchanged.
			url = URIControl.encodeURL(res,null,url);
		}
		
		String agent = req.getHeader("user-agent");
		if(LOGGER_DEBUG) logger.debug("doFinish():User-Agent----"+agent);
		// Agents that SpecifyBrowser does not report as HTML get the hybrid page with "msg/hybrid"
		// texts; the others get the simple page with "msg/html" texts, both backed by "msg/login".
		if(!SpecifyBrowser.isHTML(agent)){
			String[] baseNames = { "msg/login", "msg/hybrid" }; // 特別のリソースバンドル
			bundle = new MessageBundle(baseNames, req.getLocale()); // メッセージバンドル初期化
			outMsgHybrid(nanako,url);
		}
		else{
			String[] baseNames = { "msg/login", "msg/html" }; // 特別のリソースバンドル
			bundle = new MessageBundle(baseNames, req.getLocale()); // メッセージバンドル初期化
			outMsgHTML(nanako,url);
		}
	}
			
	/**
	 * ハイブリッド用メッセージを出力する。
	 * @param nanako
	 * @param path
	 * @exception IOException
	 */
	public void outMsgHybrid(NanakoStatus nanako, String path)throws IOException{

		// The same charset is used three times: in the Content-Type header, in the meta tag and to
		// encode the bytes at the end, so all three agree.
		String charSet = bundle.getMessage("charset");
		res.setContentType("text/html;charset=" + charSet);

		StringBuffer sb = new StringBuffer(2048);
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet);
		sb.append("\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		sb.append("<title>");
		// The hidden title is used only when SHOW_SMX is "on" and the panel mode is "normal"; any
		// other mode falls back to the ordinary title.
		if ( loginPanelDesign.getProperty("SHOW_SMX").equals("on") && (LoginServlet.useLoginPanel.equals("normal")) )
			sb.append(bundle.getMessage("title_hidden"));
		else
			sb.append(bundle.getMessage("title"));
		sb.append("</title>\n");
		sb.append("</head>\n");
		sb.append("<script language=\"JavaScript\" src=\"/client/GsbScript.js\"></script>\n");
		sb.append("<script language=\"JavaScript\"><!--\n");
		// getScriptMessage is used here rather than getMessage because these texts land inside
		// JavaScript string literals.
		sb.append("\tBTN_BACK = \"" + bundle.getScriptMessage("BTN_BACK") + "\";\n");
		sb.append("\tBTN_CLOSE = \"" + bundle.getScriptMessage("BTN_CLOSE") + "\";\n");
		sb.append("//--></script>");
		if (LoginServlet.useLoginPanel.equals("normal")){
		  	String strTblCSS = htmlMsgTemplate.setCSSTemp();
			sb.append(strTblCSS);
		}
		// onLoad focuses document.GUID.DEF, so the form named GUID and the input named DEF written
		// below must exist in both access branches.
		sb.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onContextMenu=\"return false\" onLoad=\"init();document.GUID.DEF.focus()\">\n");
		// In "normal" mode the frame comes from the template's header piece; every other mode gets
		// the fixed blue table, which the else branch near the end closes again.
		if (LoginServlet.useLoginPanel.equals("normal")){
			String strTblHead = htmlMsgTemplate.setTblHeadImgTemp(0);

			sb.append(strTblHead);
			sb.append("<tr><td>\n");
		}else{
		sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\" align=center>\n");
		sb.append("\t<tr><td bgcolor=\"#ffffff\" width=\"400\" height=\"20\" align=center></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#5785AE\" height=\"19\" align=center>\n");
		// タイトルを出力
		sb.append("\t<b><font color=\"#ffffff\" size=2>");
		sb.append(bundle.getMessage("Title_pln"));
		sb.append("</font></b></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr><tr><td>\n");
		sb.append("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"400\" height=\"236\" align=center>\n");
		sb.append("\t\t<tr><td>\n");
		}
		
		NewsData news = nanako.getNewsData();
	
		sb.append("\t\t<div align=\"center\">\n");
		// Without news data a single report line stands in; with it, the first line is shown bold
		// and the rest as table rows.
		if( !news.isNewsData()){
		if (LoginServlet.useLoginPanel.equals("normal")){
			sb.append("<b>");
			sb.append("<font size=\"");
			sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
			sb.append("\"> ");
		    if ( loginPanelDesign.getProperty("SHOW_SMX").equals("on") )
			    sb.append(bundle.getMessage("SMX_REPORT_HIDDEN"));
		    else
			    sb.append(bundle.getMessage("SMX_REPORT"));
			sb.append("</font>");
			sb.append("</b><br><br>");
		}else{
			sb.append("\t\t<b><font size=\"2\">" + bundle.getMessage("SMX_REPORT") + "</font></b><br><br>");
		}
		}else{
			String[] newsData = news.getNewsData();
			sb.append("\t\t<table align=\"center\">\n");
			if (LoginServlet.useLoginPanel.equals("normal")){
				sb.append("\t\t\t<tr><td align=\"center\"><b>");
				sb.append("<font size=\"");
				sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
				sb.append("\"> ");
				sb.append(newsData[0]);
				sb.append("</font>");
				sb.append("</b></td></tr>\n");
			}else{
				sb.append("\t\t\t<tr><td align=\"center\"><b><font size=\"2\">" + newsData[0] + "</font></b></td></tr>\n");
			}
			// 末尾の空行は出力しない
			int len = newsData.length;
			// Trailing empty lines are dropped, but the first line is always kept; for {"A", "B",
			// "", ""} len falls from 4 to 2, so only "B" follows the heading.
			while ( 1 < len && newsData[len-1].length() <= 0 ) { len --; }
			for( int i = 1 ; i< len; i++){
				if (LoginServlet.useLoginPanel.equals("normal")){
					sb.append("\t\t\t<tr><td>");
					sb.append("<font size=\"");
					sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
					sb.append("\"> ");
					sb.append(newsData[i]);
					sb.append("</font>");
					sb.append("</td></tr>\n");
				}else{
					sb.append("\t\t\t<tr><td><font size=\"2\">" + newsData[i] + "</font></td></tr>\n");
				}
			}
			sb.append("\t\t</table><br>\n");
		}
        sb.append("<form name=\"GUID\" onSubmit=\"return false\">\n");
		// Only "plain" opens a size-2 font wrapper and only "normal" one with FONT_SIZE; any other
		// mode value writes the lines below unwrapped, and the closing tags further down repeat
		// the same tests.
		if (LoginServlet.useLoginPanel.equals("plain")){
			sb.append("\t\t<font size=\"2\">");
		}
		if (LoginServlet.useLoginPanel.equals("normal")){
			sb.append("\t\t<font size=\"");
			sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
			sb.append("\"> ");
		}
        // Each helper appends nothing when NewsData lacks its item, so any mix of these lines may
        // appear.
        outLastDT(sb, news);
		outPswdterm(sb,news);
		outDateLock(sb,news);
		if (LoginServlet.useLoginPanel.equals("plain")){
			sb.append("\t\t</font>\n");
		}
		if (LoginServlet.useLoginPanel.equals("normal")){
			sb.append("\t\t</font>\n");
		}

		// Access is judged against the permission kept from the request; a denied user gets a
		// button with an empty label that calls prevPage(), an allowed user a BTN_NEXT button that
		// calls nextPage with the path.
		if( !nanako.isAccessEnabled( nanako.getRequestKeep().getPermission() )){

				if (LoginServlet.useLoginPanel.equals("normal")){
					sb.append("\t\t");
					sb.append("<font size=\"");
					sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
					sb.append("\"> ");
					// The ID is HTML-escaped before it is merged, while the <b> tags pass through
					// as markup.
					sb.append(bundle.getInsertTagMessage("SMX_NG_ACCESS", escapeHtml(nanako.getID()), "<b>", "</b>"));
					sb.append("</font><br>");
				}else{
					sb.append("\t\t<font size=\"2\">" + bundle.getInsertTagMessage("SMX_NG_ACCESS", escapeHtml(nanako.getID()), "<b>", "</b>") + "</font><br>");
				}
            sb.append("\n");
			if (LoginServlet.useLoginPanel.equals("normal")){
				sb.append("\t\t<input name=\"DEF\" class=\"btnCustom\" type=\"button\" value=\"\" onClick=\"prevPage()\">\n");
			}else{
				sb.append("\t\t<input name=\"DEF\" type=\"button\" value=\"\" onClick=\"prevPage()\">\n");
			}
        }else{

			if (LoginServlet.useLoginPanel.equals("normal")){
				sb.append("\t\t");
				sb.append("<font size=\"");
				sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
				sb.append("\"> ");
				sb.append(bundle.getInsertTagMessage("SMX_OK_ACCESS", escapeHtml(nanako.getID()), "<b>", "</b>"));
				sb.append("</font>");
			}else{
				sb.append("\t\t<font size=\"2\">" + bundle.getInsertTagMessage("SMX_OK_ACCESS", escapeHtml(nanako.getID()), "<b>", "</b>") + "</font>");
			}

            sb.append("\n");
			if (LoginServlet.useLoginPanel.equals("normal")){
				sb.append("\t\t<input name=\"DEF\" class=\"btnCustom\" type=\"button\" value=\"");
				sb.append(bundle.getMessage("BTN_NEXT"));
				sb.append("\" onClick=\"nextPage('");
				// The path sits in a JavaScript string inside an HTML attribute, so it is
				// script-escaped first and then HTML-escaped, because the browser undoes the HTML
				// layer first; a'b becomes a\'b, then a\&#39;b, which the browser reads back as
				// a\'b and the script as a'b.
				sb.append(escapeHtml(escapeScript(path)));
				sb.append("')\">\n");
			}else{
				sb.append("\t\t<input name=\"DEF\" type=\"button\" value=\"");
				sb.append(bundle.getMessage("BTN_NEXT"));
				sb.append("\" onClick=\"nextPage('");
				sb.append(escapeHtml(escapeScript(path)));
				sb.append("')\">\n");
			}
			
        }
		sb.append("\t\t</form>\n");
        sb.append("\t\t</div>\n");
		if (LoginServlet.useLoginPanel.equals("normal")){
			sb.append("</td></tr>\n");

            String strTblFoot = htmlMsgTemplate.setTblFootImgTemp(0);
			sb.append(strTblFoot);
			sb.append("</body></html>\n");
		}else{
		sb.append("\t\t</td></tr>\n");
		sb.append("\t</table>");
		sb.append("</td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#5785AE\" height=\"25\" align=center>\n");
		// コピーライトを出力
		sb.append("\t<font color=\"#ffffff\" size=1>");
		sb.append(bundle.getMessage("Copy_pln"));
		sb.append("</font></td></tr>\n");
		sb.append("</table>\n");
		sb.append("</body></html>\n");		
		}
		
		// Content-Length counts encoded bytes, not characters, so the page is encoded once and the
		// same array is measured and written; with a multibyte charset the two counts differ.
		byte[] buff = sb.toString().getBytes(charSet);
		if(LOGGER_DEBUG) logger.debug("<ContentLength>: " + buff.length);
		res.setContentLength(buff.length);
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		// The stream is closed after writing, so nothing more can be added to this response.
		out.close();
	}
	
	/**
	 * HTML用メッセージを出力する。
	 * @param nanako
	 * @param path
	 * @exception IOException
	 */
	public void outMsgHTML(NanakoStatus nanako, String path)throws IOException{

		String charSet = bundle.getMessage("charset");
		res.setContentType("text/html;charset=" + charSet);

		StringBuffer sb = new StringBuffer(1024);
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet);
		sb.append("\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		sb.append("<title>");
		if ( loginPanelDesign.getProperty("SHOW_SMX").equals("on") && (LoginServlet.useLoginPanel.equals("normal")) )
			sb.append(bundle.getMessage("title_hidden"));
		else
			sb.append(bundle.getMessage("title"));
		sb.append("</title>\n");
		sb.append("</head><body>\n");

		NewsData news = nanako.getNewsData();

		sb.append("<div align=\"left\">\n");
		if( !news.isNewsData()){
			sb.append("<b>");
		    // Unlike the hybrid page, the hidden report text here also requires "normal" mode.
		    if ( loginPanelDesign.getProperty("SHOW_SMX").equals("on") && (LoginServlet.useLoginPanel.equals("normal")) )
			    sb.append(bundle.getMessage("SMX_REPORT_HIDDEN"));
		    else
			    sb.append(bundle.getMessage("SMX_REPORT"));
			sb.append("</b><br><br>");
		}else{
			String[] newsData = news.getNewsData();
			sb.append("<b>" + newsData[0] + "</b><br>\n");
			// 末尾の空行は出力しない
			int len = newsData.length;
			while ( 1 < len && newsData[len-1].length() <= 0 ) { len --; }
			for( int i = 1 ; i< len; i++){
				sb.append(newsData[i] + "<br>\n");
			}
			sb.append("<br>\n");
		}
		outLastDT(sb, news);
		outPswdterm(sb,news);
		outDateLock(sb,news);

		// The next-page URL is the form action, so it is only HTML-escaped for the attribute; no
		// script layer is involved.
		sb.append("<form method=\"GET\" action=\"" + escapeHtml(path) + "\">\n");

		if( !nanako.isAccessEnabled( nanako.getRequestKeep().getPermission() )){

			// A denied user gets only the message and a form with no button.
			sb.append(bundle.getInsertTagMessage("SMX_NG_ACCESS", escapeHtml(nanako.getID()), "<b>", "</b>"));
		}else{
			sb.append(bundle.getInsertTagMessage("SMX_OK_ACCESS", escapeHtml(nanako.getID()), "<b>", "</b>"));

			if (SpecifyBrowser.isEzWeb(req.getHeader("User-Agent"))){
				// For EzWeb agents a hidden field holds the current time in milliseconds, so each
				// submitted URL differs from the previous one.
				sb.append("<input type=\"hidden\" name=\"" + LoginServlet.ezwebDummyParamName + "\" value=\"" + new Date().getTime() + "\">\n");
			}//end if

			if (LoginServlet.useLoginPanel.equals("normal")){
				sb.append("<input type=\"submit\" class=\"btnCustom\" value=\"");
			}else{
				sb.append("<input type=\"submit\" value=\"");
			}

			sb.append(bundle.getMessage("BTN_NEXT"));
			sb.append("\">");
		}
		sb.append("</form>\n");
		sb.append("</div>\n");
		sb.append("</body></html>\n");

		byte[] buff = sb.toString().getBytes(charSet);
		if(LOGGER_DEBUG) logger.debug("<ContentLength>: " + buff.length);
		res.setContentLength(buff.length);
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	/**
	 * HTML の特殊文字を実体参照に置き換える。
	 * @param s
	 * @return 置換後の文字列
	 */
	private static String escapeHtml(String s){
		// Null is returned as null; otherwise &, <, >, " and ' become entity references, so "a<b"
		// returns "a&lt;b".
		if (s == null) return null;
		StringBuffer buf = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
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
	 * JavaScript の文字列リテラル用に特殊文字をエスケープする。
	 * @param s
	 * @return 置換後の文字列
	 */
	private static String escapeScript(String s){
		// Null is returned as null; backslash, both quote marks, CR and LF get backslash escapes,
		// so a line break cannot end the literal early.
		if (s == null) return null;
		StringBuffer buf = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '\\': buf.append("\\\\"); break;
				case '\'': buf.append("\\'"); break;
				case '"': buf.append("\\\""); break;
				case '\r': buf.append("\\r"); break;
				case '\n': buf.append("\\n"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 前回ログイン日時を出力する。
	 * @param newsData
	 * @exception IOException
	 */
	public void outLastDT(StringBuffer sb, NewsData newsData)throws IOException{

		if( !newsData.isLastDateTime()) return;
		String lastDT = newsData.getLastDateTime();
		if(LOGGER_DEBUG) logger.debug("lastDT: " + lastDT);
		// A value starting with "1970" shows the first-login message instead of a time.
		if( lastDT.startsWith("1970")){
			sb.append(bundle.getMessage("SMX_1ST_LOGIN"));
		}else{
			// The text is cut before its last '.', so "12:00:00.0" is shown as "12:00:00"; the
			// value therefore needs a '.' to reach this branch.
			int len = lastDT.lastIndexOf('.');
			sb.append(bundle.getMessage("LBL_LAST_DATE") + " ");
			sb.append(lastDT.substring(0, len));
		}
		sb.append("<br>\n");
	}

	/**
	 * パスワード期限を出力する。
	 * @param newsData
	 * @exception IOException
	 */
	public void outPswdterm(StringBuffer sb, NewsData newsData)throws IOException{

		if( !newsData.isPswdTerm()) return;
		long t = newsData.getPswdTerm();
		// term is the time left in milliseconds from now to the stored deadline; a deadline
		// already passed gives a negative value.
		long term = t - System.currentTimeMillis();
		if(LOGGER_DEBUG) logger.debug("term: " + term);

		// Below zero shows the expired text, under one day (86,400,000 ms) the today text, and
		// otherwise a whole-day count.
		sb.append(bundle.getMessage("LBL_PSWD_TERM") + " ");
		if( term < 0L){ // 期限切れ
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(bundle.getMessage("SMX_PSWD_NOW"));
			sb.append("</b></font>");
		}else
		if( term < 24L*60*60*1000){ // 期限は今日まで
			sb.append("<font color=\"#FF0000\"><b>");
			sb.append(bundle.getMessage("SMX_PSWD_TODAY"));
			sb.append("</b></font>");
		}else{
			// Integer division rounds down to whole days, so 302,400,000 ms (three and a half
			// days) becomes 3.
			term /=  24L*60*60*1000;
			if(LOGGER_DEBUG) logger.debug("term/86400000: " + term);

			sb.append("<font color=\"#FF0000\">");
			sb.append(bundle.getMessage("SMX_PSWD_TERM", Integer.toString((int)(term))));
			sb.append("</font>");
		}
		sb.append("<br>\n");
	}

	/**
	 * 期限ロック情報を表示する。
	 * @param newsData
	 * @exception IOException
	 */
		public void outDateLock(StringBuffer sb, NewsData newsData)throws IOException{

			if( !newsData.isDateLock()) return;
			// The lock value is a day count held as text, and parseInt throws
			// NumberFormatException if it is not numeric; 0 shows the today text, and any other
			// number, negative included, goes into the SMX_PSWD_TERM text.
			int remainDay = Integer.parseInt(newsData.getDateLock());
			sb.append(bundle.getMessage("LBL_DATE_LOCK") + " ");
			if( remainDay == 0){ // 期限は今日まで
				sb.append("<font color=\"#FF0000\"><b>");
				sb.append(bundle.getMessage("SMX_PSWD_TODAY"));
				sb.append("</b></font>");
			}else{
				sb.append("<font color=\"#FF0000\">");
				sb.append(bundle.getMessage("SMX_PSWD_TERM", Integer.toString(remainDay)));
				sb.append("</font>");
			}
			sb.append("<br>\n");	
	}
}
