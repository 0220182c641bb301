/*
 * Extends the GSB login servlet so that, once a login completes, the user gets an HTML notice page
 * built by the server. doStart redirects the browser back to this servlet's path with a doLoginID
 * query, picking the full HTML or hybrid edition from the User-Agent. doFinish writes an
 * access-log entry, stores a StockData holding the login ID and notice data in the session under
 * TOKEN_STOCK, and calls doNews. doNews removes that attribute and writes the page.
 * doAuthentication skips the normal flow and renders straight away whenever TOKEN_STOCK is
 * present. Access logging goes through writeLog, which catches and logs its own failures.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsgTemplate;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Logger;

public final class WebTokenServlet extends GsbLoginServlet {

	private static Logger logger = Logger.getLogger(WebTokenServlet.class.getName());
	/**
	 * These level flags are read once, when the class loads, so changing the log4j level later
	 * does not switch this servlet's debug or info output on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	/**
	 * Bundle base names handed to MessageBundle in doNews for every page text, the charset name
	 * included.
	 */
	private final static String[] baseNames = {"msg/login", "msg/hybrid"};

	private ServletConfig config;

    private ServletContext context;



	/**
	 * super.init runs first, so the module name and login button label pair set here come after,
	 * and replace, any values set during parent initialisation.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		this.config = config;
        this.context = config.getServletContext();

		setModuleName("GSB");
		loginButton = new String[]{"TOKEN", "トークン表示"};
	}



	public void doAuthentication(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Uses the existing session without creating one, so a session must already exist. A
		// stored TOKEN_STOCK means a finished login's page is pending, and doNews renders it
		// instead of the parent restarting authentication.
		HttpSession session = req.getSession(false);
		StockData stock = (StockData)session.getAttribute("TOKEN_STOCK");
		if (stock == null) {
			super.doAuthentication(req, res);							// 最初から
		} else {
			if (LOGGER_DEBUG) logger.debug("<TOKEN_STOCK>: true");
			doNews(req, res);
		}
	}

	protected RO_getChallenge doChallengeCode(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// The parent builds the challenge first. An AA0101/AS0101 access-log entry is then written
		// for the user kept in RO_KEEP. With no RO_KEEP, the challenge is returned without
		// logging.
		RO_getChallenge ro = super.doChallengeCode(req, res);

		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		if (roKeep != null) writeLog(req, roKeep.getLoginID(), roKeep.getGroupId(), "AA0101", "AS0101", roKeep.getOrder());

		return ro;
	}

	private String getCheckURI(HttpServletRequest req) {

		String scheme;
		String host;

		// With an SSL accelerator the scheme is forced to https and the host comes from
		// getSslaHostName; otherwise the request's own scheme and Host header are used.
		if (isUseSslAccelerator()) {
			scheme = "https";
			host = getSslaHostName(req);
		} else {
			scheme = req.getScheme();
			host = req.getHeader("host");
		}

		// Hybrid or HTML ?
		String agent = req.getHeader("user-agent");
		if (LOGGER_DEBUG) logger.debug("getCheckURI():User-Agent: " + agent);

		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
		String designID = loginPanelDesign.GetDesignID();

		String query;
		// A User-Agent that SpecifyBrowser.isHTML accepts gets EDITION=FullHTML with APPLET and
		// SCRIPT false; any other gets EDITION=Hybrid with both true.
		if (SpecifyBrowser.isHTML(agent)) {
			query = "?PROC=doLoginID&EDITION=FullHTML&DESIGN=" + designID + "&APPLET=false&SCRIPT=false";
		} else {
			query = "?PROC=doLoginID&EDITION=Hybrid&DESIGN=" + designID + "&APPLET=true&SCRIPT=true";
		}
		return scheme + "://" + host + servletPath + query;

	}



	protected void doStart(HttpServletRequest req, HttpServletResponse res) throws IOException {

		// Cache-control headers are set before sendRedirect, because headers added after the
		// response is committed are ignored.
		setCacheControl(res);

		String url = getCheckURI(req);
		// Only requests with no Cookie header have the URL passed through
		// URIControl.encodeRedirectURL; clients that send cookies get the plain URL.
		if (req.getHeader("cookie") == null) {
			url = URIControl.encodeRedirectURL(res,null,url);
		}
		res.sendRedirect(url);
	}

	protected void doFinish(HttpServletRequest req, HttpServletResponse res) throws IOException {

		// Needs an existing session that holds RO_KEEP, whose login ID, group ID and order value
		// feed both the log entry and the stored page data.
		HttpSession session = req.getSession(false);
		RO_keep rokeep = (RO_keep)session.getAttribute("RO_KEEP");

		String id = rokeep.getLoginID();
		int grpId = rokeep.getGroupId();
		writeLog(req, id, grpId, "AA0103", "AS0103", rokeep.getOrder());

		// The NewsData is built from the request with -1L and two nulls. Whether it carries notice
		// lines is decided later by its isNewsData().
		StockData stock = new StockData(id,
				new NewsData(req, -1L, null, null)
			);
		session.setAttribute("TOKEN_STOCK", stock);
		if (LOGGER_DEBUG) logger.debug("<TOKEN_STOCK>: new");

		// The page is rendered in this same request. Since doNews removes TOKEN_STOCK, the
		// attribute normally lives only while this call runs.
		doNews(req, res);
	}

	protected void doNews(HttpServletRequest req, HttpServletResponse res) throws IOException {
		HtmlMsgTemplate htmlMsgTemplate = new HtmlMsgTemplate(req.getLocale());
		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();

		HttpSession session = req.getSession(false);

		// The entry is read and then removed at once, so each stored StockData produces the page a
		// single time.
		StockData stock = (StockData)session.getAttribute("TOKEN_STOCK");
		session.removeAttribute("TOKEN_STOCK");

		MessageBundle bundle = new MessageBundle(baseNames, req.getLocale());
		// This one charset is used in the Content-Type header, the meta tag and the final byte
		// encoding. All three must agree or the browser decodes the page wrongly.
		String charSet = bundle.getMessage("charset");
		res.setContentType("text/html;charset=" + charSet);

		setCacheControl(res);

		StringBuffer sb = new StringBuffer(2048);
		// File Header
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(charSet);
		sb.append("\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");

		sb.append("<title>");
			// タイトル部分も表示非表示に対応する
			if(loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")){
				sb.append(bundle.getMessage("title_hidden"));
			} else {
		sb.append(bundle.getMessage("title"));
			}
		sb.append("</title>\n");
		sb.append("</head>\n");

		sb.append("<script language=\"JavaScript\" src=\"/client/GsbScript.js\"></script>\n");

		// useLoginPanel picks one of two layouts throughout. "normal" wraps the content in
		// HtmlMsgTemplate CSS, header and footer; any other value uses the fixed-colour table
		// built inline. Each opening branch has a matching closing branch near the end.
		if(LoginServlet.useLoginPanel.equals("normal")){
		    // CSS部分
			String strTblCSS = htmlMsgTemplate.setCSSTemp();
		    sb.append(strTblCSS);
		}

		// onLoad focuses document.GUID.DEF, so the form name GUID and the button name DEF used
		// below must keep those names.
		sb.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onContextMenu=\"return false\" onLoad=\"init();document.GUID.DEF.focus()\">\n");

		if(LoginServlet.useLoginPanel.equals("normal")){
			// HEADER部分
			String strTblHead = htmlMsgTemplate.setTblHeadImgTemp(0);
			sb.append(strTblHead);
			sb.append("<tr><td>\n");
		} else {
		sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\" align=center>\n");
		sb.append("\t<tr><td bgcolor=\"#ffffff\" width=\"400\" height=\"20\" align=center></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#5785AE\" height=\"19\" align=center>\n");
		sb.append("\t<b><font color=\"#ffffff\" size=2>");
		sb.append(bundle.getMessage("Title_pln"));
		sb.append("</font></b></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr><tr><td>\n");
		sb.append("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"400\" height=\"236\" align=center>\n");
		sb.append("\t\t<tr><td>\n");
		}

		sb.append("<div align=\"center\">\n");
		// Without notice data, a single report message is shown, using its hidden variant when
		// SHOW_SMX is on in the normal layout.
		if (!stock.newsData.isNewsData()) {
			if(LoginServlet.useLoginPanel.equals("normal")){
				sb.append("\t\t<b><font size=\"");
				sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
				sb.append("\"> ");
				if(loginPanelDesign.getProperty("SHOW_SMX").equals("on")){
					sb.append(bundle.getMessage("SMX_REPORT_HIDDEN"));
				} else {
					sb.append(bundle.getMessage("SMX_REPORT"));
				}
				sb.append("</font></b><br><br>");
			} else {
				sb.append("\t\t<b><font size=\"2\">" + bundle.getMessage("SMX_REPORT") + "</font></b><br><br>");
			}
		} else {
			// （お知らせデータ出力）
			String[] newsData = stock.newsData.getNewsData();
			sb.append("<table align=\"center\">\n");
			sb.append("<tr><td align=\"center\"><b>");
			if(LoginServlet.useLoginPanel.equals("normal")){
				sb.append("<font size=\"");
				sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
				sb.append("\"> ");
				sb.append(newsData[0]);
				sb.append("</font>");
			} else {
				sb.append("<font size=\"2\">" + newsData[0] + "</font>");
			}
			sb.append("</b></td></tr>\n");
			// trailing empty lines are not printed
			int len;
			// Walks back from the end to the last non-empty entry and never tests the first entry.
			// Example: {"T","a","",""} stops with len 2, so only "a" follows the heading. If every
			// entry after the first is empty, len ends at 1 and no rows are added.
			for (len = newsData.length; len > 1; len--) {
				if (newsData[len-1].length() > 0) break;
			}
			for (int i = 1; i < len; i++) {
				sb.append("<tr><td>");
				if(LoginServlet.useLoginPanel.equals("normal")){
					sb.append("<font size=\"");
					sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
					sb.append("\"> ");
					sb.append(newsData[i]);
					sb.append("</font>");
				} else {
					sb.append("<font size=\"2\">" + newsData[i] + "</font>");
				}
				sb.append("</td></tr>\n");
			}
			sb.append("</table><br>\n");
		}

		String path = getBookMarkPath(req);

		// （ボタン出力）
		sb.append("<form name=\"GUID\" onSubmit=\"return false\">\n");
		if(LoginServlet.useLoginPanel.equals("normal")){
			sb.append("<font size=\"");
			sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
			sb.append("\"> ");
			// The message is filled with the logged-in ID wrapped in bold tags.
			sb.append(bundle.getInsertTagMessage("SMX_OK_PSWD_CHG", stock.id, "<b>", "</b>"));
			sb.append("</font><br><br>");
		} else {
			sb.append("\t\t<font size=\"2\">" + bundle.getInsertTagMessage("SMX_OK_PSWD_CHG", stock.id, "<b>", "</b>") + "</font><br><br>");
		}
		sb.append("\n");
		if(LoginServlet.useLoginPanel.equals("normal")){
			sb.append("<input name=\"DEF\" class=\"btnCustom\" type=\"button\" value=\"");
		} else {
		sb.append("<input name=\"DEF\" type=\"button\" value=\"");
		}
		sb.append(bundle.getMessage("BTN_RESTART"));
		// The restart button passes the path from getBookMarkPath to the page script's nextPage.
		sb.append("\" onClick=\"nextPage('");
		sb.append(path);
		sb.append("')\">\n");
		sb.append("</form>\n");
		sb.append("</div>\n");


		if(LoginServlet.useLoginPanel.equals("normal")){
			// フッダ部分
			String strTblFoot = htmlMsgTemplate.setTblFootImgTemp(0);
			sb.append(strTblFoot);
			sb.append("</body></html>\n");
		} else {
		sb.append("\t\t</td></tr>\n");
		sb.append("\t</table>");
		sb.append("</td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#AAC0D5\" height=\"5\"></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#81A4C2\" height=\"9\"></td></tr>\n");
		sb.append("\t<tr><td bgcolor=\"#5785AE\" height=\"25\" align=center>\n");
		sb.append("\t<font color=\"#ffffff\" size=1>");
		sb.append(bundle.getNonEscapeMessage("Copy_pln"));
		sb.append("</font></td></tr>\n");
		sb.append("</table>\n");
		sb.append("</body></html>\n");
		}

		// The content length is the encoded byte count, not the character count; the two differ
		// with multi-byte charsets.
		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) logger.debug("<ContentLength>: " + buff.length);
		res.setContentLength(buff.length);
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	/**
	 * Writes one GSB access-log record. Any exception is logged and swallowed, so the login flow
	 * goes on. At both call sites, other carries RO_KEEP's order value.
	 */
	private void writeLog(HttpServletRequest req, String id, int groupId, String action, String status, String other) {
		if (req == null) {
			logger.error("writeLog() --- request is null");
			return;
		}

		// Peels off every wrapper layer, so the remote address and the TIMESTMP attribute are read
		// from the innermost request rather than from a wrapper that may override them.
		while (req instanceof HttpServletRequestWrapper) {
			req = (HttpServletRequest)((HttpServletRequestWrapper)req).getRequest();
		}

		String ip = req.getRemoteAddr();
		if (LOGGER_INFO) logger.info("writeLog() --- " + id + "," + ip + "," + action + "," + status + "," + other);

		try {
			// TIMESTMP is optional; when it is present, marks before and after the write time the
			// log call.
			TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
			if (ts != null) ts.add("#### AccessLog Start Time[ms]");
			LogManager.writeAccessLogSrv("GSB", id, groupId, ip, action, status, other);
			if (ts != null) ts.add("#### AccessLog End Time[ms]");
		} catch (CommonException ce) {
			logger.error("writeLog() ---" + ip + "," + ce.getErrorCode());
			ce.printStackTrace();
			// Writeログ採取エラー(システム継続可)
		} catch (Exception e) {
			logger.error("writeLog() ---" + ip + "," + e.getMessage());
			e.printStackTrace();
			// Writeログ採取エラー(システム継続可)
		}

	}

	/**
	 * Non-static inner class that carries the logged-in ID and its notice data through the session
	 * from doFinish to doNews.
	 */
	private class StockData {
		private String id;
		private NewsData newsData;

		StockData(String id, NewsData newsData) {
			this.id = id;
			this.newsData = newsData;
		}

	}
}
