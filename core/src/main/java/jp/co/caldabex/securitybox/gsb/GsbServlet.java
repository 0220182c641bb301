/*
 * Adapts the inherited login flow to the GSB module and handles the start, finish and news phases
 * kept in the session's "Nanako" status object. It writes access-log entries for the first login
 * step and for successful authentication. doStart sends a user without an ID to a login URL built
 * by getCheckURI. doFinish logs success, redirects to the request URL saved in the status, then
 * moves the phase to NEWS or SUCCESS; doNews writes the news frameset and then moves the phase to
 * SUCCESS. The handlers read "Nanako" and "RO_KEEP" from an existing session obtained with
 * getSession(false), which does not create one.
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

public final class GsbServlet extends GsbLoginServlet {

	private static Logger logger = Logger.getLogger(GsbServlet.class.getName());

	/**
	 * Levels are read once at class load; later log-level changes do not switch these guards.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO  = logger.isInfoEnabled();
	
	private ServletConfig config;
	private ServletContext context;

	// GSB 専用初期化処理
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		this.config  = config;
		this.context = config.getServletContext();

		setModuleName("GSB");

		bookmarkPath = null;

	}

	protected RO_getChallenge doChallengeCode(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// 親Classで動作させる具体的な処理
		RO_getChallenge ro = super.doChallengeCode(req, res);

		// ログイン試行(1段目試行)のログを拾う
        HttpSession session = req.getSession(false);
        // The first-step login attempt is logged only when the session holds RO_KEEP, with action
        // AA0101 and status AS0101.
        RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
        if (roKeep != null) {
			writeLog(req, roKeep.getLoginID(), roKeep.getGroupId(), "AA0101", "AS0101", roKeep.getOrder());
		}

		return ro;
	}

	/**
	* Webブラウザから送信されたIDとPassWordを照合するための
	* GETに使用する呼び出しURIの組み立てを行う
	* User-AgentからWebブラウザの種別を判断し
	* 各々に適したURIを作成する
	* @param HttpServletRequest
	* @return String URI
	*/
	private String getCheckURI(HttpServletRequest req){
		String		scheme;		// プロトコル("http" or "https")
		String		host;		// サーバー名
		String		agent;		// WebブラウザHTTPヘッダ-User-Agent
		String		query;		// クエリ文字列
		String		url;		// ログイン画面のＵＲＬ

		// With an SSL accelerator the URL is always https and the host comes from getSslaHostName;
		// otherwise https is used when the request is secure or secureLogin is set.
		if (isUseSslAccelerator()) {
			// SSLアクセラレータ使用時
			scheme = "https";
			host = getSslaHostName(req);
		}
		else {
			scheme =  ((req.isSecure() || secureLogin) ? "https" : "http");
			host = req.getHeader("host");

			// The port of the Host header belongs to the request's scheme; it is dropped only when
			// the login page switches scheme (http -> https for secureLogin), so a gateway on a
			// non-default port keeps it.
			int len = host.indexOf(':');
			// Example: an http request with secureLogin set and Host "gw:8080" yields host "gw".
			if (len != -1 && !scheme.equalsIgnoreCase(req.getScheme())) {
				host = host.substring(0, len);
			}
		}

		agent   = req.getHeader("user-agent");
		
		if(LOGGER_DEBUG){ logger.debug("getCheckURI():User-Agent----" + agent); } 

		// Webブラウザに合わせたGET URIの作成
		// HTMLのみ　もしくは、AppletとJavaScriptを　利用する場合で
		// 接続環境が異なるために、異なったログイン入力パネルを使用する
		LoginPanelDesign loginPanelDesign =LoginPanelDesign.GetInstance();
		String designID=loginPanelDesign.GetDesignID();

		// HTML-only browsers get the FullHTML edition with applet and script off; all others get
		// Hybrid with both on, and the panel's design ID is passed either way.
		if (SpecifyBrowser.isHTML(agent)) {
			query = "?PROC=doLoginID&EDITION=FullHTML&DESIGN="
					+designID+"&APPLET=false&SCRIPT=false";
		} else {
			query = "?PROC=doLoginID&EDITION=Hybrid&DESIGN="
					+designID+"&APPLET=true&SCRIPT=true";
		}
		url = scheme +"://" + host + servletPath + query;

		if (LOGGER_DEBUG) {
			logger.debug("<LoginURL> :" + url);
		}
		return url;
	}

	/**
	* 認証開始処理 status==1
	*/
	protected void doStart(HttpServletRequest req, HttpServletResponse res) throws IOException {

		HttpSession session = req.getSession(false);

		NanakoStatus status = (NanakoStatus)session.getAttribute("Nanako");

		// Marks the response no-cache and dates Last-Modified at the epoch (0).
		setCacheControl(res);

		res.setDateHeader("Last-Modified", 0);

		//Webブラウザから送信された呼び出しURIの作成
		String url  = getCheckURI(req);	// ＵＲＩ

		if (LOGGER_DEBUG) {
			logger.debug("UserID: " + status.getID());
		}

		// An empty user ID goes straight to the login URL; without a cookie header, the session ID
		// is rewritten into the URL so it travels with the redirect.
		if (status.getID().length() == 0) {
			// cookieが無い場合はURLにセッションIDを付与する
			if(req.getHeader("cookie")==null)
				url = URIControl.encodeRedirectURL(res,null,url);

			res.sendRedirect(url);
			return;
		}

		// ログイン画面へ遷移する
		StartMsg msg = new StartMsg(req, res);
		// A user with an ID gets the start page rendered with the login URL.
		msg.outMsg(status, url);
	}


	/**
	* 認証成功処理
	* status==2
	*/
	protected void doFinish(HttpServletRequest req, HttpServletResponse res) throws IOException {

		// sessionを取得
		HttpSession session = req.getSession(false);

		// 1枚目呼び出しのクラスを取得
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");

		// statusインスタンスを取得
		NanakoStatus status = (NanakoStatus)session.getAttribute("Nanako");

		// 認証成功ログをとる
		String id = roKeep.getLoginID();
		// The success entry uses the login ID, group and order captured in RO_KEEP at the first
		// step, with action AA0103 and status AS0103.
		int grpId = roKeep.getGroupId();
		writeLog(req, id, grpId,
			"AA0103", "AS0103", roKeep.getOrder());

		// 2枚目呼び出し時刻の書き込み
		status.update(req, id, grpId);

		// mail、news フラグを取得する
		NewsData news = new NewsData(req, roKeep);
	
		// URIを取得(フレーム初期化コンテントの呼び出しURI)
		String url;		// ＵＲＩ

		// no-cache指定
		setCacheControl(res);

		// フレーム初期化呼び出しのリダイレクト
		url  = status.getRequestKeep().getURL();

		// With a cookie header the saved URL is used unchanged; without one, the session ID is
		// rewritten into it before the accelerator adjustment.
		if(req.getHeader("cookie")!=null)url=url;
		else
			//url URL Rewriting
			url = URIControl.encodeRedirectURL(res,null,url);
		
		//ロードバランサーを使うための処理(経由時)
		url = getSslaUrl(req, url);
			
		res.sendRedirect(url);


		// The phase is changed after the redirect has been sent, so it only alters session state
		// seen by later requests.
		if (news.isNewsOut()) {
			// ニュースが有り
			// 認証切り替え画面へ
			status.setPhase(NanakoStatus.Phase.NEWS);
			// ステイタスにニュースデーターをセット
            status.setNewsData(news);
		}
		else{
			//  認証完了へ
			status.setPhase(NanakoStatus.Phase.SUCCESS);
			status.setDisplayedNewsOneNum();
		}
	}

	/**
	 * ニュース表示時のフレームセット送出（毎回送出）
	 */
	protected void doNews(HttpServletRequest req, HttpServletResponse res) throws IOException {

		HttpSession session = req.getSession(false);
		// statusインスタンスを取得
		NanakoStatus status = (NanakoStatus)session.getAttribute("Nanako");

		setCacheControl(res);
		res.setDateHeader("Last-Modified", 0);

		// Unlike doFinish, this URL gets no session-ID rewriting, only the accelerator adjustment.
		String url = status.getRequestKeep().getURL();
		// ロードバランサーを使うための処理(経由時)
		url = getSslaUrl(req, url);

		FinishMsg msg = new FinishMsg(req, res);
		msg.outMsg(status, url);

		// ステータス＆ニュースデータ削除
		status.setPhase(NanakoStatus.Phase.SUCCESS);
		// After the frameset is written, the phase becomes SUCCESS and the news data is removed
		// from the status.
		status.removeNewsData();

	}

	/**
	 * 認証 ログ出力
	 */
	private void writeLog(HttpServletRequest req, String id, int groupId, String action, String status, String other) {
		if (req == null) {
			logger.error("writeLog() --- request is null");
			return;
		}
		// Unwraps any request wrappers so the remote address is taken from the innermost request.
		while (req instanceof HttpServletRequestWrapper) {
			req = (HttpServletRequest)(((HttpServletRequestWrapper)req).getRequest());
		}

		String ip = req.getRemoteAddr();

		if(LOGGER_INFO){ logger.info("writeLog() --- " + id + "," + groupId + "," + ip + "," + action + "," + status + "," + other); }
		try {
			// 点検用タイムスタンプ記録 START
			TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
			// TIMESTMP is a per-request timing record; its two entries bracket the access-log
			// call.
			ts.add("#### AccessLog Start Time[ms]");
			LogManager.writeAccessLogSrv("GSB", id, groupId, ip, action, status, other);
			// 点検用タイムスタンプ記録 END
			ts.add("#### AccessLog End Time[ms]");
		}
		catch (CommonException ce) {
			// Logging failures are reported and swallowed, so the login flow continues.
			logger.error("writeLog() ---" + ip + "," + ce.getErrorCode());
			ce.printStackTrace();
		}
		catch (Exception e) {
			logger.error("writeLog() ---" + ip + "," + e.getMessage());
			e.printStackTrace();
		}
	}
}
