/*
 * Drives the GSB login flow on top of GsbLoginServlet, from the redirect to the login page through
 * access logging and news display to the final redirect back to the page the user first asked for.
 * doStart, doFinish and doNews all read the NanakoStatus stored under the session attribute
 * "Nanako", and doFinish and doChallengeCode also read the RO_keep under "RO_KEEP". doFinish sets
 * the phase to NEWS or SUCCESS after redirecting and doNews sets SUCCESS, so the phase records
 * which step the session has reached. Access log records go through writeLog, which swallows its
 * own failures.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Logger;

/**
 * <h1>GSB実装部分</h1>
 */
@SuppressWarnings("serial")
public final class GsbServlet extends GsbLoginServlet {
	private static Logger logger        = Logger.getLogger(GsbServlet.class.getName());
	/**
	 * Log levels are sampled once at class load, so raising the level later does not enable these
	 * debug or info messages.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	private ServletConfig  config;
	private ServletContext context;

	/**
	 * GsbServletを初期化する 
	 * @param config サーブレット設定オブジェクト
	 * @throws ServletException
	 */
	@Override
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		this.config         = config;
		context = config.getServletContext();

		// Placed after super.init, so these two values are the ones left in effect once
		// initialisation ends; bookmarkPath is inherited.
		setModuleName("GSB");
		bookmarkPath = null;
	}

	/**
	 * @see LoginServlet#doChallengeCode(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	protected RO_getChallenge doChallengeCode(HttpServletRequest req,
			HttpServletResponse res) throws IOException {
		// The parent's challenge result is returned unchanged; this override only adds an access
		// log entry with action "AA0101" and status "AS0101" when a login record is already in the
		// session.
		RO_getChallenge ro = super.doChallengeCode(req, res);

		// セッションのチェック
		HttpSession session = req.getSession(false);

		// ログイン情報を取得
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		if (roKeep != null) {
			writeLog(
					req, roKeep.getLoginID(),
					roKeep.getGroupId(),
					"AA0101",
					"AS0101",
					roKeep.getOrder());
		}

		return ro;
	}

	/**
	 * URLを取得する。ログイン画面を表示するためのURLを取得し戻す
	 * @param req リクエストオブジェクト
	 * @return URL
	 */
	private String getCheckURI(HttpServletRequest req) {
		String scheme;
		String host;
		// Behind an SSL accelerator the login URL is always https on the accelerator host;
		// otherwise it is http only when the request is plain and secureLogin is off.
		if (isUseSslAccelerator()) {
			scheme = "https";
			host   = getSslaHostName(req);
		} else {
			scheme = (!req.isSecure() && !secureLogin) ? "http" : "https";
			host   = req.getHeader("host");
			int len;
			// Drops the port from the Host header, e.g. "gsb:8080" becomes "gsb", so the URL uses
			// the scheme's default port; the accelerator host is used as configured.
			if ((len = host.indexOf((int)':')) != -1)
				host = host.substring(0, len);
		}
		String agent = req.getHeader("user-agent");
		if (LOGGER_DEBUG) {
			logger.debug("getCheckURI():User-Agent----" + agent);
		}
		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
		String designID = loginPanelDesign.GetDesignID();
		String query;
		// Agents that SpecifyBrowser.isHTML accepts get the FullHTML edition with APPLET and
		// SCRIPT false; all others get Hybrid with both true.
		if(SpecifyBrowser.isHTML(agent)){
			query = "?PROC=doLoginID&EDITION=FullHTML&DESIGN=" + designID + "&APPLET=false&SCRIPT=false";
		}else{
			query = "?PROC=doLoginID&EDITION=Hybrid&DESIGN=" + designID + "&APPLET=true&SCRIPT=true";
		}
		String uri  = scheme + "://" + host + servletPath + query;
		if (LOGGER_DEBUG) logger.debug("<LoginURL> :" + uri);
		return uri;	
	}

	/**
	 * GSB サーバーサイド開始処理実装
	 * @param req リクエスト情報
	 * @param res レスポンス情報
	 * @throws IOException 入出力関係の例外
	 */
	protected void doStart(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");
		// Caching headers are applied and Last-Modified is set to time 0, the epoch.
		setCacheControl(res);
		res.setDateHeader("Last-Modified", 0);

		// ログイン画面の URL を絶対パスで取得
		String url = getCheckURI(req);
		if (LOGGER_DEBUG) logger.debug("UserID: " + nanako.getID());

		// With an empty ID the browser is redirected to the login URL instead of getting the start
		// message; when no cookie header was sent the URL is first passed through
		// URIControl.encodeRedirectURL.
		if (nanako.getID().length() == 0) {
			if (req.getHeader("cookie") == null) {
				url = URIControl.encodeRedirectURL(res, null, url);
			}

			// Do redirect
			res.sendRedirect(url);
			return ;
		}

		StartMsg msg = new StartMsg(req, res);
		msg.outMsg(nanako, url);
	}

	/**
	 * GSB サーバーサイド終了処理実装
	 * @param req リクエスト情報
	 * @param res レスポンス情報
	 * @throws IOException 入出力関係の例外
	 */
	protected void doFinish(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		HttpSession session = req.getSession(false);
		RO_keep    roKeep   = (RO_keep)session  .getAttribute("RO_KEEP");
		NanakoStatus nanako   = (NanakoStatus)session.getAttribute("Nanako");
		String     id       = roKeep.getLoginID();
		int        grpId    = roKeep.getGroupId();

		// The completion is logged with "AA0103"/"AS0103", then the NanakoStatus is updated with
		// the login ID and group before the news for this login is attached to it.
		writeLog(req, id, grpId, "AA0103", "AS0103", roKeep.getOrder());
		nanako.update(req, id, grpId);
		NewsData news = new NewsData(req, roKeep);
		nanako.setNewsData(news);


		setCacheControl(res);

		String url = nanako.getRequestKeep().getURL();
		// The saved request URL is encoded only when no cookie header came in, then moved to the
		// accelerator host if one is in use.
		url = (req.getHeader("cookie") != null) ? url : URIControl.encodeRedirectURL(res, null, url);
		url = getSslaUrl(req, url);
		res.sendRedirect(url);

		// The phase is set after the redirect has been sent; it is session state for the next
		// request, not part of this response.
		if (news.isNewsOut()) {
			nanako.setPhase(NanakoStatus.Phase.NEWS);
		} else {
			nanako.setPhase(NanakoStatus.Phase.SUCCESS);
		}
	}

	/**
	 * GSB ニュース出力
	 * @param req リクエスト情報
	 * @param res レスポンス情報
	 * @throws IOException 入出力関係の例外
	 */
	protected void doNews(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		setCacheControl(res);
		res.setDateHeader("Last-Modified", 0);

		// Unlike doFinish, no cookie-dependent encoding is applied; the saved URL is only adjusted
		// for the accelerator before FinishMsg writes the page.
		String url = nanako.getRequestKeep().getURL();
		url = getSslaUrl(req, url);

		FinishMsg msg = new FinishMsg(req, res);
		msg.outMsg(nanako, url);
		// After the news page is written the session is marked SUCCESS.
		nanako.setPhase(NanakoStatus.Phase.SUCCESS);
	}

	/**
	 * アクセスログを出力する
	 * @param req		リクエスト情報
	 * @param id		ログインID
	 * @param groupId	グループID
	 * @param action	アクションコード
	 * @param status	ステータスコード
	 * @param other		その他情報
	 */
	private void writeLog(HttpServletRequest req, String id, int groupId, String action, String status, String other) {
		if (req == null) {
			logger.error("writeLog() --- request is null");
			return ;
		}

		// Unwraps every HttpServletRequestWrapper so the remote address comes from the innermost
		// request rather than a wrapper's override.
		while (req instanceof HttpServletRequestWrapper) {
			req = (HttpServletRequest)((HttpServletRequestWrapper)req).getRequest();
		}

		String ip = req.getRemoteAddr();

		if (LOGGER_INFO) logger.info("writeLog() --- " + id + "," +groupId + "," + ip + "," + action + "," + status + "," + other);
		try {
			// The two marks on the request's "TIMESTMP" TimeStamp bracket the log write so its
			// duration is recorded; any exception here is logged and swallowed, so the caller's
			// flow continues.
			TimeStamp   ts = (TimeStamp)req.getAttribute("TIMESTMP");
			ts.add("#### AccessLog Start Time[ms]");
			LogManager.writeAccessLogSrv("GSB", id, groupId, ip, action, status, other);
			ts.add("#### AccessLog End Time[ms]");
		} catch (CommonException ce) {
			logger.error("writeLog() ---" + ip + "," + ce.getErrorCode());
			ce.printStackTrace();
		} catch (Exception e) {
			logger.error("writeLog() ---" + ip + "," + e.getMessage());
			e.printStackTrace();
		}
	}
}
