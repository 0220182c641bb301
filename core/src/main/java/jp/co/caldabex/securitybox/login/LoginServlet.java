/*
 * Runs a multi-step login exchange over HTTP. service() times each request and sets the default
 * locale. isAuthEnable() enforces SSL and makes sure a session exists, and doGet/doPost then hand
 * a Properties copy of the parameters to doAuthentication, which dispatches on PROC. Each step
 * handler calls judgeDoEvil to check the session objects, the expected phase and the echoed
 * reference number. It then reads input through a ReportMsg, calls NWAPI, records the results in
 * the session's RO_KEEP and CLIENT_ENV objects, and replies with a message whose reference number
 * the client must send back. Settings from init() live in static fields shared by every instance.
 */
package jp.co.caldabex.securitybox.login;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * NWログインサービス用Java アプリケーション認証用Servlet制御クラス
 */
public class LoginServlet extends HttpServlet {
	//***** Log
	private static Logger logger = Logger.getLogger(LoginServlet.class.getName());
	/**
	 * Both flags are read once, when the class loads. Raising or lowering this logger's level
	 * later does not switch the guarded output on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	/**	END_TIME属性に設定すると処理終了時のタイムスタンプ出力を省略する */
	public static final Object NO_END= new Object();

	/** 漢字コード */
	public static final String charSet = "EUC-JP";
	///////////////////////////////////////////////////////////////////////////////
	// メンバ変数
	private String moduleName					= null;
	/**
	 * Built in init() as the context's ServletBase parameter followed by the servlet name. It is
	 * the redirect target in doGet and the base of bookmarkPath.
	 */
	protected String servletPath				= null;
	/**
	 * Filled in init() with two labels and returned as they are by getLoginButton().
	 */
	protected String[] loginButton				= null;
	protected String bookmarkPath				= null;
	/**
	 * Kept so that service() can name this servlet in the chain timestamp and logDebugStart can
	 * log it.
	 */
	private ServletConfig config				= null;
	/**
	 * Set in init(). It is read only by logDebugStart, which skips the line while it is null.
	 */
	private ServletContext context;

	/****************	アプリケーションサーバの設定項目を格納	****************/
	public static String ResourceCoverPath;		// リソース名の置き換え
	//通常ログインの時に使用するプロパティーファイルの設定変数
	public static String codeBase;				// アプレット，アクティブＸのコード・ベースURL
	public static String appletName;			// アプレットクラス名
	public static String archiveName;			// アプレットアーカイブ(JARファイル)パス

	public static String pswdChkAppletName;		// パスワードチェックアプレットクラス名
	public static String pswdChkArchiveName;	// パスワードチェックアプレットアーカイブ(JARファイル)パス

	public static String pswdPtnAppletName;		// パスワード変更アプレットクラス名
	public static String pswdPtnArchiveName;	// パスワード変更アプレットアーカイブ(JARファイル)パス

	public static String pswdFixAppletName;		// パスワード確定アプレットクラス名
	public static String pswdFixArchiveName;	// パスワード確定アプレットアーカイブ(JARファイル)パス


	/**
	 * Read by isAuthEnable(). init() sets it to true whenever the secureLogin property is absent
	 * or empty.
	 */
	public static boolean secureLogin;			// ログイン時にSSLを強制するか否か

	public static String pswdFixAppletNameForMac;// パスワード確定アプレットクラス名
	public static String pswdFixArchiveNameForMac;// パスワード確定アプレットアーカイブ(JARファイル)パス

	//flash関連
	public static String pswdChkPtnFlashName;		//IDパスワード入力Flash
	public static String pswdChkPtnSLLFlashName;	//IDパスワード入力SLL Flash
	public static String pswdFixFlashName;			// パスワード確定Flash
	public static String flashDebugMode;				// Flashデバッグモード

	/**
	 * The two values are compared with useActiveX in isFlash and getMatrixGenMode. "Fon" also
	 * contains "on", so it passes the isActiveX test as well.
	 */
	public final static String FLASH_ON  = "Fon";
	public final static String FLASH_OFF = "Foff";


	/**
	 * outSimpleMsg compares this with "normal", together with the SHOW_SMX design property, to
	 * choose the hidden title and report texts.
	 */
	public static String useLoginPanel;	//通常ログインとSLLを切り替えるフラグ

	// for activeX
	public static String pswdActivexIdName;			// クラスＩＤ
	public static String pswdActivexClsID;			// パスワードCLISID
	public static String pswdActivexCodeBase;		// アックティブＸコードベース
	public static String pswdActivexVersion;		// アックティブＸバージョン
	public static String pswdActivexWanCodeBase;	// WAN用アックティブＸコードベース
	/**
	 * Read as a mode switch. Containing "on" enables isActiveX, and an exact FLASH_ON or FLASH_OFF
	 * selects the flash behaviour of isFlash and getMatrixGenMode.
	 */
	public static String useActiveX;				// アクティブＸの切り替えを行うフラグ
	public static String keyProtectDownLoadLnk;		// Key Protectのダウンロード先
	public static String keyProtectDownLoadMethod;	// Key Protectのダウンロード方法

	public static String setLanguage;			//ブラウザの言語に応じた言語設定を行うか否か

	public static String ezwebDummyParamName;

	// IDの認証方式
	public static String authMethod;

	/**
	 * Phases that judgeDoEvil accepts before doChallengeCode runs. The field is protected, so a
	 * subclass can widen or narrow the set.
	 */
	protected int[] phaseChallenge 	= new int[]{11, 31};
	/**
	 * Phases accepted before doPasswordCheck runs. This set holds the value that
	 * getChallengeOutputReportMsg picks for a non-token order.
	 */
	protected int[] phasePasswordCheck 	= new int[]{12};


	/**
	 * The shared design settings. outSimpleMsg reads the SHOW_SMX entry on every call.
	 */
	LoginPanelDesign loginPanelDesign	= LoginPanelDesign.GetInstance();

	/*****************************************************************************************************
	 * <p>初期化</p>
	 * @throws ServletException
	 *****************************************************************************************************/
	public void init(ServletConfig config) throws ServletException {
		// GenericServlet.init(ServletConfig) stores the config and itself calls the overridden
		// no-arg init(), so the properties are loaded there as well as by the explicit call below.
		// A ServletException from either call stops initialisation before the fields below are
		// set.
		super.init(config);
		init();

		this.config = config;
		context = config.getServletContext();
		// Example: ServletBase "/servlet/" and servlet name "Login" give "/servlet/Login", so
		// bookmarkPath becomes "/servlet/Login?PROC=doStart".
		servletPath = context.getInitParameter("ServletBase") + config.getServletName();

		// Static, so the last servlet instance to initialise decides the value for all instances.
		ResourceCoverPath 	= context.getInitParameter("ResourceCover");

		loginButton 		= new String[]{"LOGIN", "ログイン"};	// ログインボタンの名称
		// SmxForm.jspからの入力時
		bookmarkPath 			= servletPath + "?PROC=doStart";
		// The JVM-wide default locale is set here, and service sets it again on each request
		// (English for non-DoCoMo, Japanese for DoCoMo).
		Locale.setDefault(Locale.JAPANESE);
	}

	/**
	 * Until a subclass calls this, moduleName is null. It then prints as "null" in the timestamp
	 * lines and is passed as null to getChallenge.
	 */
	protected final void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/*****************************************************************************************************
	 * 埋め込み時Servletpathを出力する
	 * @return
	 *****************************************************************************************************/
	public String getServletPath() { return servletPath; }

	/*****************************************************************************************************
	 * 埋め込み時ログインButtonの名称を出力する
	 * @return
	 *****************************************************************************************************/
	public String[] getLoginButton() { return loginButton; }

	/*****************************************************************************************************
	 * SmxFormのBookMarkBase
	 * @return
	 *****************************************************************************************************/
	public String getBookMarkPath(HttpServletRequest req) { return bookmarkPath; }


	/*****************************************************************************************************
	 * service
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 *****************************************************************************************************/
	public void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		// A request without a User-Agent header is handled as non-DoCoMo. The default
		// locale is JVM-wide, so these calls affect every thread, not just this request.
		String userAgent = req.getHeader("User-Agent");
		// The prefix test is case-sensitive and only looks at the start of the header.
		if(userAgent == null || !userAgent.startsWith("DoCoMo")) {	//DoCoMo端末ではなかった場合
			Locale.setDefault(Locale.ENGLISH);
		} else {
			Locale.setDefault(Locale.JAPANESE);
		}

		// Used only for the info banner below. The elapsed time is tracked by the TimeStamp object
		// instead.
		long startTime = System.currentTimeMillis();
		// タイムスタンプ
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		// The TIMESTMP request attribute is shared by every servlet that handles the same request.
		// The first one creates it with level WARN and the value 32. Later ones only append a
		// "Chain" line, and the end line is written by whichever one finishes without NO_END.
		if (timestmp == null) {
			// 最初の起動
			timestmp = new TimeStamp(Level.WARN, 32);
			timestmp.add("#### " + moduleName + " Process Start");
			req.setAttribute("TIMESTMP", timestmp);
		} else {
			timestmp.add("#### " + moduleName + "." + this.config.getServletName() + " Chain");
		}

		if(LOGGER_INFO) logger.info("******** " + new Date(startTime).toString() + " ********");
		logDebugStart(req);

		// Query-String があればそのまま認証処理
		if (req.getAttribute("QUERY_STRING") != null) {
			// When a QUERY_STRING attribute is already on the request, the SSL and session checks
			// and the HTTP-method dispatch are skipped. doAuthentication reads that Properties
			// object directly.
			doAuthentication(req, res);
		} else {
			// When isAuthEnable returns false, it has already written the error page and possibly
			// invalidated the session, so nothing more is written here.
			if (isAuthEnable(req, res)) {
				// HttpServlet routes GET to doGet and POST to doPost. Other methods get the base
				// class's default handling.
				super.service(req, res);
			}
		}
		logDebugFinish(req); // password を含む

		// NO_END指定時は終了タイムスタンプを出力しない
		if (req.getAttribute("END_TIME")==NO_END) {
			// 無駄なアトリビュートを除去
			req.removeAttribute("END_TIME");
		} else {
			// 最後のflushBuffer()にタイムスタンプをかける
			res.flushBuffer();
			// The shift converts bytes to KiB; for example, 5,242,880 free bytes prints as 5120.
			// The buffer is flushed first so the end time covers sending the body.
			timestmp.add("#### " + moduleName + " Process End Time[ms]"
			+ "; " + (Runtime.getRuntime().freeMemory()>>10)
			+ "; " + req.getRequestURI());
			// Skipped entirely when END_TIME is NO_END, so a servlet that hands off the request
			// can leave the final report to another.
			timestmp.out();
		}
	}

	/*****************************************************************************************************
	 * フィールド認証の安全性を判定する
	 * @param req
	 * @param res
	 * @return
	 * @throws IOException
	 *****************************************************************************************************/
	public boolean isAuthEnable(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// SSL判定
		if(LOGGER_DEBUG) logger.debug("???? SSL");
		// Both the scheme and isSecure() must indicate HTTPS. If either fails, doCantLogin writes
		// the error page and discards any session.
		if (this.secureLogin) {
			if (! "https".equalsIgnoreCase(req.getScheme()) || ! req.isSecure()) {
				if(LOGGER_DEBUG) logger.debug("isAuthEnable() -> doCantLogin()");
				doCantLogin(req, res);
				return false;
			}
			if(LOGGER_DEBUG) logger.debug("SSL OK");
		}

		// Session判定
		if(LOGGER_DEBUG) logger.debug("???? Session");
		// Passing false means no session is created for a request that is not a start request.
		HttpSession session = req.getSession(false);
		if (session==null) {
			// 起動時
			if (! "doStart".equals(req.getParameter("PROC"))) {
				// Every PROC other than doStart that arrives without a session gets the timeout
				// page, including a request with no PROC at all.
				if(LOGGER_DEBUG) logger.debug("isAuthEnable() -> doSessionTimeOut()");
				doSessionTimeOut(req, res);
				return false;
			} else {
				if (LOGGER_DEBUG) logger.debug("New Session");
				// A session is created only here, for PROC=doStart. A doStart that already has a
				// session passes through without refreshing the cookie.
				session = req.getSession(true);

				// Cookie作成(for 有効論理による検査)
				setNanakoCookie(req, res);
			}
		}
		// Reached when SSL is not required or satisfied and a session exists. Every later handler
		// relies on getSession(false) returning non-null.
		return true;
	}

	/*****************************************************************************************************
	 * doGet
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 *****************************************************************************************************/

	public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {

		// URLは単純にservletPathを使用
		String url = servletPath;
		// The first GET, which has no SN parameter, stores its parameters in the session and
		// redirects, then returns. Only the redirected GET continues past this point.
		if (saveQueryToRedirect(req, res, "QUERY_STRING", url)) {
			return;
		}
		// Properties をSessionより復元してQUERY_STRINGに格納
		HttpSession session = req.getSession(false);
		// The stored Properties moves from the session to the request attribute. Example:
		// reloading the "?SN=..." URL finds no stored value, so saveQueryToRedirect stores an
		// empty Properties, PROC is missing, and doAuthentication falls back to doLoginID.
		Properties prop = (Properties)session.getAttribute("QUERY_STRING");
		if (LOGGER_DEBUG) logger.debug("<QUERY_STRING>: " + prop);
		req.setAttribute("QUERY_STRING", prop);
		// Removing the entry means the saved parameters are used by one redirected request only.
		session.removeAttribute("QUERY_STRING");

		// 認証処理
		doAuthentication(req, res);
	}


	/*****************************************************************************************************
	 * doPost
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 *****************************************************************************************************/
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {

		// req.getParameterをQueryStringとして保持
		Properties prop = getReqQuery(req);
		// POST gets no redirect. The parameters are copied straight into the attribute that
		// doAuthentication and judgeDoEvil read.
		if (LOGGER_DEBUG) logger.debug("<QUERY_STRING>: " + prop);
		req.setAttribute("QUERY_STRING", prop);

		// 認証処理
		doAuthentication(req, res);
	}

    /**
     * リダイレクト前にGETリクエストのクエリ文字列をSessionに保持.<br>
     * 既に保持済みならtrueを返す
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @param key SessionAttribute::Q_StringのKey
     * @param url リダイレクトURL
     * @return boolean (true=GETリクエスト中断)
     * @throws IOException
     */
    public boolean saveQueryToRedirect(HttpServletRequest req, HttpServletResponse res, String key, String url)
    throws IOException {
    		// Assumes that a session exists. The doGet path reaches this only after isAuthEnable
    		// has made sure of that.
    		HttpSession session = req.getSession(false);
    		// The SN parameter marks the request that follows the redirect. Its value, the current
    		// time in milliseconds, only makes each redirect URL unique.
    		String dumy = req.getParameter("SN");
    		if (dumy == null) {
    				// Redirect前
    				Properties prop = getReqQuery(req);
    				// Replaces any Properties stored earlier under the same key. The original
    				// query string is not repeated in the redirect URL; it travels only through
    				// the session.
    				session.setAttribute(key, prop);
    				setCacheControl(res);
    				// With no Cookie header, encodeRedirectURL may put the session id into the
    				// URL. The reassignment changes only this local copy, not the caller's url.
    				if (req.getHeader("cookie") == null) {
    					// ブラウザがCookie拒否だとURLにsession-idを付加しなければならない
    					url = res.encodeRedirectURL(url);
    				}
    				// SN is appended after any session id that encodeRedirectURL added. For
    				// example, "/servlet/Login" becomes "/servlet/Login?SN=" followed by the
    				// current milliseconds.
    				String uri = url + "?SN=" + System.currentTimeMillis();
    				if (LOGGER_DEBUG) logger.debug("<SendRedirect>: " + uri);
    				res.sendRedirect(uri);
    				return true;
    		} else {
    				// Redirect後
    				Properties prop = (Properties)session.getAttribute(key);
    				// An empty Properties is stored so that doGet always finds a non-null value.
    				// With PROC absent, the request then goes to doLoginID.
    				if (prop == null) {
    					// GETリクエストのクエリ文字列をセットしない
    					session.setAttribute(key, new Properties());
    				}
    		}
    		return false;
    }
    
    /**
     * GET/POST共用のリクエストパラメータ取得メソッド
     * @param req HttpServletRequest
     * @return Properties
     */
    public Properties getReqQuery(HttpServletRequest req) {
    		Properties prop = new Properties();
    		// getParameter returns only the first value of a repeated name, so a parameter sent
    		// twice keeps only its first value.
    		Enumeration enume = req.getParameterNames();
    		while (enume.hasMoreElements()) {
    			String prm = (String) enume.nextElement();
    			String val = req.getParameter(prm);
    			prop.setProperty(prm, val);
    		}
    		return prop;
    }

    /**
     * 処理をリクエストプロセスにデキスパッチ
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
	public void doAuthentication(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		// Needs the QUERY_STRING attribute, which service, doGet or doPost sets before calling
		// here.
		String proc = ((Properties)req.getAttribute("QUERY_STRING")).getProperty("PROC");
		// A missing PROC restarts the login at the ID entry step.
		if (proc==null || proc.equals("doLoginID")) {
			doLoginID(req, res);
		}
		else if (proc.equals("doChallengeCode")) {
			doChallengeCode(req, res);
		}
		else if (proc.equals("doPasswordCheck")) {
			doPasswordCheck(req, res);
		}
		else if (proc.equals("doPatternChallenge")) {
			doPatternChallenge(req, res);
		}
		else if (proc.equals("doPutPassword")) {
			doPutPassword(req, res);
		}
		else if (proc.equals("doFixPassword")) {
			doFixPassword(req, res);
		}
		else if (proc.equals("doStart")) {
			// Sends a page with no message lines. The session and cookie were already set up by
			// isAuthEnable for this PROC.
			doStart(req, res);
		}
		else if (proc.equals("doFinish")) {
			// doFinish is allowed only in phase 99 with a matching reference number. After the
			// page is written, the client environment is removed from the session.
			if (! judgeDoEvil(req, res, 99)) {
				return;
			}
			doFinish(req, res);
			removeClientEnv(req, res);
		}
		else if (proc.equals("doNews")) {
			doNews(req, res);
		}
		else if (proc.equals("doSessionTimeOut")) {
			doSessionTimeOut(req, res);
		}
		else if(proc.equals("doCantLogin")){
			doCantLogin(req, res);
		}
		else {
			// 想定外のプロシージャ
			if (LOGGER_DEBUG) logger.debug("doAuthentication() -> doCantLogin()");
			// An unknown PROC gets the same page as a failed check, and the session is
			// invalidated.
			doCantLogin(req, res);
		}
	}

	/**
	 * クライアント環境クラスを削除
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void removeClientEnv(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		HttpSession session = req.getSession(false);
		// Only CLIENT_ENV is removed; RO_KEEP stays. A later doLoginID replaces both.
		session.removeAttribute("CLIENT_ENV");
	}


    /**
     * キャッシュ禁止のレスポンスヘッダーを出力
     * @param res HttpServletResponse
     */
    public void setCacheControl(HttpServletResponse res) {
   		res.setHeader("Cache-Control", "no-cache");	// HTTP/1.1
   		res.setHeader("Pragma", "no-cache"); 		// HTTP/1.0
   		// A date header of 0 is the epoch, so caches treat the reply as already expired.
   		res.setDateHeader("Expires", 0);			// 既に過ぎた時刻
	}

	/**************************/
	/*** 認証用 メソッド群 ***/
	/**************************/

	/*****************************************************************************************************
	 * <p>D2-01 LoginID情報入力    LoginID受付</p>
	 * <ul>セッションを初期化してLoginID入力画面を応答する</ul>
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException
	 *****************************************************************************************************/
	protected void doLoginID(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// Runs without judgeDoEvil, so any request with a session can restart here. A fresh
		// RO_keep discards the state of any earlier attempt.
		HttpSession session = req.getSession(false);

		RO_keep roKeep = new RO_keep();
		session.setAttribute("RO_KEEP", roKeep);
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");

		// An existing environment is renewed through newInstance(req) rather than built from
		// scratch.
		clEnv = (clEnv==null)? new ClientEnv_keep(req) : clEnv.newInstance(req);

		session.setAttribute("CLIENT_ENV", clEnv);


		// ### 応答メッセージ書き込み ###
		clEnv.logDebug();
		ReportMsg rm = null;
		// D2-01 LoginID情報入力 初期応答 + 復元応答
		rm = FindMsg.getReportMsg(clEnv, 11);

		Message msg = null;
		// A success message with empty text. Its reference number starts the chain that
		// judgeDoEvil checks.
		msg = RO_toMsg.getMessage(true, "");
		// The reference number stored here must come back as REF on the next step, or judgeDoEvil
		// rejects the request.
		clEnv.setReferenceNo(msg.getReferenceNo());

		rm.sendMessage(req, res, msg, this);
		clEnv.logDebug();
	}



	/*****************************************************************************************************
	 * <p>D2-03 Challenge:メッセージ受信  Challenge受付</p>
	 * ユーザーからの変数取得-->業務処理#3-->ユーザーへメッセージ送信-->Viewコマンド返信
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return NWAPIの戻り値
	 * @throws IOException
	 *****************************************************************************************************/
	// デバッグ入力とアクセス規則チェックのインタフェース
	protected ReportMsg getChallengeInputReportMsg(ClientEnv_keep clEnv) {
		// Chooses the reader for the incoming parameters from the client's current phase.
		// Protected hooks like this one let a subclass change the input handling.
		return FindMsg.getReportMsg(clEnv, clEnv.getPhase());
	}

	protected boolean isChallengeParamCheck(HttpServletRequest req, ReportMsg rm, String[] strAry, StringBuffer errMsg) {
	    // By default this only delegates to the ReportMsg check. A subclass may add checks and
	    // append to errMsg.
	    return rm.paramCheck(strAry, errMsg);
    }

	/**
	 * User agents that SpecifyBrowser treats as HTML use the short form with "cc". All others also
	 * pass authMethod and the getMatrixGenMode result.
	 */
	protected RO_getChallenge getChallenge(HttpServletRequest req, NWAPI nwapi, String LoginID, String moduleName) throws Exception {
		String agent = req.getHeader("user-agent");
		if (SpecifyBrowser.isHTML(agent)) {
			return nwapi.getChallenge(LoginID, moduleName, "cc");
		} else {
			return nwapi.getChallenge(LoginID, moduleName, "",authMethod,getMatrixGenMode(req));
		}
	}

	/**
	 * The rm argument is always replaced: token orders get 31 and every other order gets 12.
	 */
	protected ReportMsg getChallengeOutputReportMsg(ClientEnv_keep clEnv, ReportMsg rm) {

		if (clEnv.isOrder("TOKEN")) {
			// トークンログイン
			rm = FindMsg.getReportMsg(clEnv, 31);
		} else {
			rm = FindMsg.getReportMsg(clEnv, 12);
		}

		return rm;
	}

	protected RO_getChallenge doChallengeCode(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// The default accepted phases are 11 and 31. On rejection, the error page has already been
		// written and null is returned.
		if (! judgeDoEvil(req, res, this.phaseChallenge)) {
			return null;
		}
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		ReportMsg rm = null;
		String[] strAry = null;
		Message msg = null;
		RO_getChallenge ro = null;

		// ### 変数取得 ###
		rm = getChallengeInputReportMsg(clEnv);
		// The reader yields a String array: index 0 holds the login ID and index 1 the requested
		// order.
		strAry = (String[])rm.recvMessage(req, this);

		StringBuffer	errMsg	= new StringBuffer();
		// When the check fails, NWAPI is not called. rm is still the input reader, so the error
		// goes out in the same format the client used.
		if (! isChallengeParamCheck(req, rm, strAry, errMsg)) {
			msg = RO_toMsg.getMessage(false, errMsg.toString());
		}
		if (msg==null) {
			String LoginID = strAry[0];
			String order = strAry[1];
			try {
				if (timestmp!=null) timestmp.add("#### getChallenge() Start Time[ms]");
				NWAPI nwapi = clEnv.nwapi;

				ro = getChallenge(req, nwapi, LoginID, this.moduleName);

				if (timestmp!=null) timestmp.add("#### getChallenge() End Time[ms]");

				// Status 0 and status 7 both count as success; 7 also forces the order to
				// "CHANGE".
				if (ro.status==0||ro.status==7) {
					// *** OK ***
					if (ro.status==0) {
						if (LOGGER_DEBUG) logger.debug("getChallenge(): RET_GOOD");
					} else {
						order = "CHANGE";
						if (LOGGER_DEBUG) logger.debug("getChallenge(): RET_CHANGE_PW");
					}
					// The order must be set on clEnv before getChallengeOutputReportMsg, which
					// decides by clEnv.isOrder.
					clEnv.setOrder(order);
					roKeep.setOrder(order);
					//LoginIDはユーザが入力したものを利用する.
					roKeep.setLoginID(LoginID);
					roKeep.setReceipt(ro.receipt);
					roKeep.setConftype(ro.conftype);
					roKeep.setChallenge(ro.challenge);
					roKeep.setCharcheck(ro.charcheck);
					roKeep.setMouse(ro.mouse);
					roKeep.setPswdterm(ro.pswdterm, ro.tokenAlarmDisp);
					roKeep.setDateLock(ro.datelock);
					roKeep.setGroupId(ro.groupId);
					// A FullHTML client cannot go on to a password change. The status becomes 1,
					// with ERR_TIMEOUT when the server gave no text, and rm stays the input
					// reader.
					if (clEnv.isClientEdition("FullHTML") && clEnv.isOrder("CHANGE")) {
						// FullHTML-なのにパスワード変更
						ro.status = 1;
						if (ro.emsg.length()==0) ro.emsg = "ERR_TIMEOUT";
					} else {
						//電話のときには、パーシャルモードをサポートしない
						if(SpecifyBrowser.isTelephone(req.getHeader("User-Agent")) && ro.conftype >= 4){
							// Telephone agents are refused when conftype is 4 or more. For
							// example, conftype 5 becomes status 1 with STAT_NG_MOBILE.
							ro.status = 1;
							ro.emsg = "STAT_NG_MOBILE";
						} else {

							rm = getChallengeOutputReportMsg(clEnv, rm);

						}
					}
					// Built after the status rewrites above, so a downgraded status is what the
					// client sees. The ID, term and lock values come from roKeep.
					msg = RO_toMsg.getMessage(ro);
					msg.setLoginID(roKeep.getLoginID());
					msg.setPswdterm(roKeep.getPswdterm());
					msg.setDateLock(roKeep.getDateLock());
				} else {
					if (LOGGER_DEBUG) logger.debug("getChallenge(): others status of " + ro.emsg);
					// Even on failure, roKeep records the order, the ID as typed and the group id.
					roKeep.setOrder(order);
					roKeep.setLoginID(LoginID);
					roKeep.setGroupId(ro.groupId);
					// Only a failure in phase 31 switches the reply to report 103. Other phases
					// answer with the input reader.
					if (clEnv.getPhase()==31) {
						rm = FindMsg.getReportMsg(clEnv, 103);
					}
					msg = RO_toMsg.getMessage(ro);
				}
			} catch (Exception ex) {
				// サーバー内で例外 -- バグ等
				ex.printStackTrace();
				// Any exception becomes the generic ERR_DEFAULT reply. In that case ro may be null
				// or hold a partly used result.
				msg = RO_toMsg.getMessage(false, "ERR_DEFAULT");
			}
		}
		// Every path, success or error, renews the reference number the client must echo next.
		clEnv.setReferenceNo(msg.getReferenceNo());
		rm.sendMessage(req, res, msg, this);
		clEnv.logDebug();
		// Returned for subclasses. It is null when judgeDoEvil rejected the request, the parameter
		// check failed, or the call threw before assigning.
		return ro;
	}


	/*****************************************************************************************************
	 * D2-05 Password:メッセージ受信  Password受付
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return NWAPIの戻り値
	 * @throws IOException
	 *****************************************************************************************************/
	// デバッグ入力とアクセス規則チェックのインタフェース
	protected ReportMsg getPasswordCheckInputReportMsg(ClientEnv_keep clEnv) {
		return FindMsg.getReportMsg(clEnv, clEnv.getPhase());
	}

	protected boolean isPasswordCheckParamCheck(HttpServletRequest req, ReportMsg rm, String[] strAry, StringBuffer errMsg) {
	    return rm.paramCheck(strAry, errMsg);
    }

	protected RO_confirm confirm(HttpServletRequest req, NWAPI nwapi, RO_keep roKeep, boolean hashFlag, String password) throws Exception {
		String agent = req.getHeader("user-agent");
	    if (SpecifyBrowser.isHTML(agent)) {
	        // The same HTML/non-HTML split as getChallenge. Login ID, receipt and conftype all
	        // come from what getChallenge stored.
	        return nwapi.confirm(roKeep.getLoginID(), roKeep.getReceipt(), roKeep.getConftype(),
	                hashFlag, password, "cc");
	    } else {
	        return nwapi.confirm(roKeep.getLoginID(), roKeep.getReceipt(), roKeep.getConftype(),
	                hashFlag, password, "", authMethod, getMatrixGenMode(req));
	    }
    }

	/**
	 * "LOGIN" leads to 99 and "CHANGE" to 21. Any other order returns the rm that was passed in,
	 * unchanged.
	 */
	protected ReportMsg getPasswordCheckOutputReportMsg(ClientEnv_keep clEnv, ReportMsg rm) {

		if (clEnv.isOrder("LOGIN")) {
			rm = FindMsg.getReportMsg(clEnv, 99);
		} else if (clEnv.isOrder("CHANGE")) {
			rm = FindMsg.getReportMsg(clEnv, 21);
		}

		return rm;
	}

	protected RO_confirm doPasswordCheck(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		if (! judgeDoEvil(req, res, this.phasePasswordCheck)) {
			return null;
		}
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		ReportMsg rm = null;
		String[] strAry = null;
		Message msg = null;
		RO_confirm ro = null;

		// ### 変数取得 ###
		rm = getPasswordCheckInputReportMsg(clEnv);
		// Index 0 holds the password and index 1 the hash flag as text.
		strAry = (String[])rm.recvMessage(req, this);

		StringBuffer	errMsg	= new StringBuffer();
		// The error reply carries the stored ID, conftype and challenge so the client can redraw
		// the same input.
		if (! isPasswordCheckParamCheck(req, rm, strAry, errMsg)) {
			msg = RO_toMsg.getMessage(false, errMsg.toString());
			msg.setLoginID(roKeep.getLoginID());
			msg.setConftype(roKeep.getConftype());
			msg.setChallenge(roKeep.getChallenge());
		}
		if (msg == null) {

			String password = strAry[0];
			// Boolean.valueOf is true only for "true" in any letter case. "yes", "1" or null all
			// give false.
			boolean hashFlag = Boolean.valueOf(strAry[1]).booleanValue();

			try {
				if (timestmp!=null) timestmp.add("#### confirm() Start Time[ms]");
				NWAPI nwapi = clEnv.nwapi;

				ro = confirm(req, nwapi, roKeep, hashFlag, password);

				if (timestmp!=null) timestmp.add("#### confirm() End Time[ms]");
				if (ro.status==0) {
					// *** OK ***
					if (LOGGER_DEBUG) logger.debug("confirm(): RET_GOOD");

					// confirm ### 変数保持

					roKeep.setPassword(password);
					roKeep.setHashFlag(hashFlag);
					roKeep.setLastDT(ro.lastDT);

					// Chosen after the password is stored. For a "CHANGE" order this moves the
					// reply to 21, the only phase doPatternChallenge accepts.
					rm = getPasswordCheckOutputReportMsg(clEnv, rm);

					msg = RO_toMsg.getMessage(ro);
					//### 応答書き込み ### confirm ###
					msg.setLoginID(roKeep.getLoginID());
					msg.setConftype(roKeep.getConftype());
				}
				else if (ro.status==21||ro.status==22) {
					// *** NG ***
					if (LOGGER_DEBUG) logger.debug("confirm(): ERR_HASH, ERR_PSWD");

					// When chance is 0, the reply switches to 103. Otherwise the new challenge and
					// charcheck replace the stored ones for the retry.
					if(ro.chance == 0){ //残回数が0の場合
						rm = FindMsg.getReportMsg(clEnv, 103);
					}
					else{
						roKeep.setChallenge(ro.challenge);
						roKeep.setCharcheck(ro.charcheck);
					}
					msg = RO_toMsg.getMessage(ro);
					//### 応答書き込み ###
					msg.setLoginID(roKeep.getLoginID());
					msg.setConftype(roKeep.getConftype());
				}
				else if (ro.status==39) {
					// *** NG アカウントロック ***
					if (LOGGER_DEBUG) logger.debug("confirm(): ERR_LCK_ATC");

					// Status 39, logged as an account lock, always answers with 103.
					rm = FindMsg.getReportMsg(clEnv, 103);
					msg = RO_toMsg.getMessage(ro);
					//### 応答書き込み ###
					msg.setLoginID(roKeep.getLoginID());
					msg.setConftype(roKeep.getConftype());
				}
				else {
					// *** NG ***
					if (LOGGER_DEBUG) logger.debug("confirm(): others status of " + ro.emsg);
					// Other failures replace the stored challenge only when the server sent a
					// non-empty one.
					if (ro.challenge!=null&&ro.challenge.length>0) {
						//### 変数書き込み ###
						roKeep.setChallenge(ro.challenge);
						roKeep.setCharcheck(ro.charcheck);
					}
					msg = RO_toMsg.getMessage(ro);
					//### 応答データに書き込み ###
					msg.setLoginID(roKeep.getLoginID());
					msg.setConftype(roKeep.getConftype());
				}
			} catch (Exception ex){
				// サーバー内で例外 -- バグ等
				ex.printStackTrace();
				msg = RO_toMsg.getMessage(false, "ERR_DEFAULT");
			}
		}
		clEnv.setReferenceNo(msg.getReferenceNo());
		rm.sendMessage(req, res, msg, this);
		clEnv.logDebug();
		return ro;
	}


	/*****************************************************************************************************
	 * D2-08 PW_TABLE:メッセージ受信
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return NWAPIの戻り値
	 * @throws IOException
	 *****************************************************************************************************/
	protected RO_getPatternChallenge doPatternChallenge(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Accepts phase 21 only, the phase a "CHANGE" order reaches after doPasswordCheck.
		if (! judgeDoEvil(req, res, 21)) {
			return null;
		}
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		ReportMsg rm = null;
		String[] strAry = null;
		Message msg = null;
		RO_getPatternChallenge ro = null;

		// ### 変数取得 ###
		rm = FindMsg.getReportMsg(clEnv, clEnv.getPhase());
		strAry = (String[])rm.recvMessage(req, this);
		StringBuffer	errMsg	= new StringBuffer();
		if (! rm.paramCheck(strAry, errMsg)) {
			msg = RO_toMsg.getMessage(false, errMsg.toString());
			msg.setLoginID(roKeep.getLoginID());
		}
		if (msg == null) {
			// ### 変数セット ###
			String LoginID = strAry[0];
			int conftype = 0;
			try {
				// A value that is not a number leaves conftype at 0 and the call still goes ahead;
				// for example, "abc" sends 0.
				conftype = Integer.parseInt(strAry[1]);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}

			try {
				if (timestmp!=null) timestmp.add("#### getPatternChallenge() Start Time[ms]");
				NWAPI nwapi = clEnv.nwapi;

				String agent = req.getHeader("user-agent");
				if (SpecifyBrowser.isHTML(agent)) {
					// Sends the old ID, challenge and password from roKeep together with the new
					// ID and conftype just read.
					ro = nwapi.getPatternChallenge(roKeep.getLoginID(), roKeep.getChallenge(),
							roKeep.getCharcheck(), roKeep.getMouse(),
							roKeep.getHashFlag(), roKeep.getPassword(),
							LoginID, conftype, "cc");
				} else {
					ro = nwapi.getPatternChallenge(roKeep.getLoginID(), roKeep.getChallenge(),
							roKeep.getCharcheck(), roKeep.getMouse(),
							roKeep.getHashFlag(), roKeep.getPassword(),
							LoginID, conftype, "", authMethod, getMatrixGenMode(req));
				}
				if (timestmp!=null) timestmp.add("#### getPatternChallenge() End Time[ms]");
				if (ro.status==0) {
					// *** OK ***
					if (LOGGER_DEBUG) logger.debug("getPatternChallenge(): RET_GOOD");
					// 変更後のLOGINIDと利用するIDの形式をセッションに書き込む
					roKeep.setNewLoginID(LoginID);
					// On success the new ID, conftype, receipt and challenge are stored for
					// doPutPassword and doFixPassword, and the reply moves to 22.
					roKeep.setNewConftype(conftype);
					roKeep.setReceipt(ro.receipt);
					// 変更後のチャレンジデータをROKeepに保持
					roKeep.setChallenge(ro.challenge);
					roKeep.setCharcheck(ro.charcheck);
					rm = FindMsg.getReportMsg(clEnv, 22);

					msg = RO_toMsg.getMessage(ro);
					//### 応答データに書き込み ###
					msg.setLoginID(roKeep.getNewLoginID());
					msg.setConftype(roKeep.getNewConftype());
				}
				else {
					// *** NG ***
					if (LOGGER_DEBUG) logger.debug("getPatternChallenge(): others status of " + ro.emsg);
					// PW_TABLEに戻る
					msg = RO_toMsg.getMessage(ro);
					//### 応答データに書き込み ###
					msg.setLoginID(roKeep.getLoginID());
					// On failure the reply keeps the old ID and conftype, and rm stays the reader
					// for the current phase.
					msg.setConftype(roKeep.getConftype());
				}
			} catch (Exception ex) {
				// サーバー内で例外 -- バグ等
				ex.printStackTrace();
				msg = RO_toMsg.getMessage(false, "ERR_DEFAULT");
			}
		}
		clEnv.setReferenceNo(msg.getReferenceNo());
		rm.sendMessage(req, res, msg, this);
		clEnv.logDebug();
		return ro;
	}


	/*****************************************************************************************************
	 * D2-11 PW_CHANGE:メッセージ受信 Password受付(change)
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return NWAPIの戻り値
	 * @throws IOException
	 *****************************************************************************************************/
	protected RO_putPassword doPutPassword(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Accepts phase 22 only, which is reached after a successful doPatternChallenge.
		if (! judgeDoEvil(req, res, 22)) {
			return null;
		}
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		ReportMsg rm = null;
		String[] strAry = null;
		Message msg = null;
		RO_putPassword ro = null;

		// ### 変数取得 ###
		rm = FindMsg.getReportMsg(clEnv, clEnv.getPhase());
		strAry = (String[])rm.recvMessage(req, this);
		StringBuffer	errMsg	= new StringBuffer();
		if (! rm.paramCheck(strAry, errMsg)) {
			msg = RO_toMsg.getMessage(false, errMsg.toString());
			msg.setLoginID(roKeep.getNewLoginID());
			msg.setConftype(roKeep.getNewConftype());
			msg.setChallenge(roKeep.getChallenge());
		}
		if (msg == null) {
			// ### 変数セット ###
			String Password[] = new String[2];
			// Both entered passwords go to NWAPI together, in the order the reader returned them.
			Password[0] = strAry[0];
			Password[1] = strAry[1];
			try {
				if (timestmp!=null) timestmp.add("#### putPassword() Start Time[ms]");
				NWAPI nwapi = clEnv.nwapi;
				String agent = req.getHeader("user-agent");
				if (SpecifyBrowser.isHTML(agent)) {
					ro = nwapi.putPassword(roKeep.getLoginID(), roKeep.getNewLoginID(), roKeep.getReceipt(), Password, "cc");
				} else {
					ro = nwapi.putPassword(roKeep.getLoginID(), roKeep.getNewLoginID(), roKeep.getReceipt(), Password, "", authMethod,getMatrixGenMode(req));
				}

				if (timestmp!=null) timestmp.add("#### putPassword() End Time[ms]");
				if (ro.status==0) {
					// *** OK ***
					if (LOGGER_DEBUG) logger.debug("putPassword(): RET_GOOD");
					// Success moves the reply to 23, which doFixPassword accepts together with 22.
					rm = FindMsg.getReportMsg(clEnv, 23);

					msg = RO_toMsg.getMessage(ro);
					//### 応答データに書き込み ###
					msg.setLoginID(roKeep.getNewLoginID());
					msg.setConftype(roKeep.getNewConftype());
				}
				else if (ro.status==11 || ro.status==12
						|| ro.status==43 || ro.status==44
						|| ro.status==45
						|| ro.status==42 || ro.status==8
						|| ro.status==46 || ro.status==47
						|| ro.status==48)
				{
					// *** NG ***
					if (LOGGER_DEBUG) logger.debug("putPassword(): ERR_NO_PTN, ERR_MANY_PTN, ERR_PSWD_LEN, ERR_PW_PROHIBIT, ERR_PW_FIXED, ERR_OLD_PSWD, ERR_PSWD_FORMAT, ERR_PW_REPETITION, ERR_PW_ALLMATRIX, ERR_PW_SAMEPOSITION");

					// D3-01 NOGOOD : ユーザー入力再送を促す処理へ
					//### 変数書き込み ###
					roKeep.setCharcheck(ro.charcheck);
					// For the listed statuses, named in the debug line above, the new challenge
					// and charcheck are stored so the client can try again with them.
					roKeep.setChallenge(ro.challenge);
					msg = RO_toMsg.getMessage(ro);
					//### 応答書き込み ###
					msg.setLoginID(roKeep.getNewLoginID());
					msg.setConftype(roKeep.getNewConftype());
				}
				else {
					// *** NG ***
					if (LOGGER_DEBUG) logger.debug("putPassword(): others status of " + ro.emsg);
					// D3-01 NOGOOD

					// エラーの場合もPW_CHANGEの画面に戻る
					//### 変数書き込み ###
					roKeep.setCharcheck(ro.charcheck);
					roKeep.setChallenge(ro.challenge);
					msg = RO_toMsg.getMessage(ro);
					//### 応答書き込み ###
					msg.setLoginID(roKeep.getNewLoginID());
					msg.setConftype(roKeep.getNewConftype());
					// Unlike the branch above, this reply also carries the challenge.
					msg.setChallenge(roKeep.getChallenge());
				}
			} catch (Exception ex) {
				// サーバー内で例外 -- バグ等
				ex.printStackTrace();
				msg = RO_toMsg.getMessage(false, "ERR_DEFAULT");
			}
		}
		clEnv.setReferenceNo(msg.getReferenceNo());
		rm.sendMessage(req, res, msg, this);
		clEnv.logDebug();
		return ro;
	}


	/*****************************************************************************************************
	 * <p>D2-13 PW_CHANGEGOOD:メッセージ受信 Password受付(change good)</p>
	 * <ul>ユーザーからの変数取得-->業務処理#13</ul>
	 * <ul>ユーザーへメッセージ送信-->業務処理#12およびユーザーからのメッセージ受信</ul>
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return NWAPIの戻り値
	 * @throws IOException
	 *****************************************************************************************************/
	protected RO_fixPassword doFixPassword(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Accepts 22 or 23, so the step can follow doPatternChallenge or doPutPassword.
		int[] findMsgPhase = new int[] {22, 23};
		if (! judgeDoEvil(req, res, findMsgPhase)) {
			return null;
		}
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		ReportMsg rm = null;
		String[] strAry = null;
		Message msg = null;
		RO_fixPassword ro = null;

		// ### 変数取得 ###
		rm = FindMsg.getReportMsg(clEnv, clEnv.getPhase());
		strAry = (String[])rm.recvMessage(req, this);
		StringBuffer	errMsg	= new StringBuffer();
		if (! rm.paramCheck(strAry, errMsg)) {
			msg = RO_toMsg.getMessage(false, errMsg.toString());
			msg.setLoginID(roKeep.getNewLoginID());
			msg.setConftype(roKeep.getNewConftype());
			msg.setChallenge(roKeep.getChallenge());
		}
		if (msg == null) {
			// ### 変数セット ###
			String func = strAry[0];
			try {
				if (timestmp!=null) timestmp.add("#### fixPassword() Start Time[ms]");
				NWAPI nwapi = clEnv.nwapi;
				// func is passed to NWAPI exactly as the client sent it. The branches below
				// compare it with "OK" and "NG".
				ro = nwapi.fixPassword(roKeep.getLoginID(), roKeep.getNewLoginID(),
						roKeep.getReceipt(), func);

				if (timestmp!=null) timestmp.add("#### fixPassword() End Time[ms]");
				if (ro.status==0) {
					// *** OK ***

					if (LOGGER_DEBUG) logger.debug("fixPassword(): RET_GOOD");
					if (func.equals("OK")) {
						// fixPassword(#2-3)
						rm = FindMsg.getReportMsg(clEnv, 99);
						msg = RO_toMsg.getMessage(ro);
					} else if (func.equals("NG")) {
						roKeep = new RO_keep();
						// "NG" replaces both session objects and answers with phase 11, as
						// doLoginID does. Because clEnv now points to the new object, the
						// reference number below is stored on it.
						clEnv = clEnv.newInstance(req);
						session.setAttribute("RO_KEEP", roKeep);
						session.setAttribute("CLIENT_ENV", clEnv);
						// D2-01 LoginID情報入力 初期応答
						rm = FindMsg.getReportMsg(clEnv, 11);
						msg = RO_toMsg.getMessage(true, "");
					}
				} else {
					// *** NG ***
					if (LOGGER_DEBUG) logger.debug("fixPassword(): others status of " + ro.emsg);
					// D3-02 NOGOOD
					msg = RO_toMsg.getMessage(ro);
					msg.setLoginID(roKeep.getNewLoginID());
					msg.setConftype(roKeep.getNewConftype());
					msg.setChallenge(roKeep.getChallenge());
					// The failure reply clears the password information field.
					msg.setPswdinf("");
				}
			} catch (Exception ex) {
				// サーバー内で例外 -- バグ等
				ex.printStackTrace();
				msg = RO_toMsg.getMessage(false, "ERR_DEFAULT");
			}
		}
		clEnv.setReferenceNo(msg.getReferenceNo());
		rm.sendMessage(req, res, msg, this);
		clEnv.logDebug();
		return ro;
	}




	/*****************************************************************************************************
	 * <p>なりすまし/通信途切れ/画面リロードのチェック</p>
	 * @param req
	 * @param res
	 * @param findMsgPhase
	 * @return
	 * @throws IOException
	 *****************************************************************************************************/
	// なりすまし/通信途切れ/画面リロードのチェック
	protected boolean judgeDoEvil(HttpServletRequest req, HttpServletResponse res, int findMsgPhase)
	throws IOException {
		// Wraps the single phase in an array for the general check.
		return judgeDoEvil(req, res, new int[]{findMsgPhase});
	}

	// なりすまし/通信途切れ/画面リロードのチェック
	protected boolean judgeDoEvil(HttpServletRequest req, HttpServletResponse res, int[] findMsgPhase)
	throws IOException {
		HttpSession session = req.getSession(false);
		if (LOGGER_DEBUG) logger.debug("???? Data");
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		// Both session objects must be present. If either is missing, the client gets the timeout
		// page and the session is invalidated. The session itself must already exist.
		if (roKeep != null && clEnv != null) {
			clEnv.logDebug();
		} else {
			if (LOGGER_DEBUG) logger.debug("judgeDoEvil() -> doSessionTimeOut()");
			doSessionTimeOut(req, res);
			return false;
		}
		// Phase判定
		if (LOGGER_DEBUG) logger.debug("???? Phase");
		// FindMsg.isPhase compares the client's current phase with the allowed list.
		if (! FindMsg.isPhase(clEnv.getPhase(), findMsgPhase)) {
			if (LOGGER_DEBUG) logger.debug("judgeDoEvil() -> doCantLogin()");
			doCantLogin(req, res);
			return false;
		}
		// ReferenceNo判定
		if (LOGGER_DEBUG) logger.debug("???? ReferenceNo");
		// REF comes from the request's Properties. Reloading a page or resending an older one
		// carries a stale number, which leads to doCantLogin and the loss of the session.
		String referenceNo = ((Properties)req.getAttribute("QUERY_STRING")).getProperty("REF");
		if (! clEnv.isReferenceNo(referenceNo)) {
			if (LOGGER_DEBUG) logger.debug("judgeDoEvil() -> doCantLogin()");
			doCantLogin(req, res);
			return false;
		}
		return true;
	}


	/*************************/
	/*** メッセージ表示用 ***/
	/*************************/

	protected void doStart(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// An empty array makes outSimpleMsg print only the title and the report header.
		String[] msg = new String[]{};
		outSimpleMsg(req, res, msg);
	}

	protected void doFinish(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		String[] msg = new String[]{"ERR_CONTACT"};
		outSimpleMsg(req, res, msg);
	}

	protected void doNews(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		String[] msg = new String[]{"ERR_CONTACT"};
		outSimpleMsg(req, res, msg);
	}

	/*****************************************************************************************************
	 * ログインできない状態の時に出力するメッセージ
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException
	 *****************************************************************************************************/
	// ログインできない状態
	protected void doCantLogin(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// An error has occurred during process 処理中にエラーが発生しました.
		// please return to first page 先頭画面より再度お試し下さい.
		String[] msg = new String[]{"ERR_TIMEOUT", "ERR_RESTART"};
		// The page is written before the session is discarded, and invalidate runs only when a
		// session exists.
		outSimpleMsg(req, res, msg);
		// Session破棄
		HttpSession session = req.getSession(false);
		if (session!= null) session.invalidate();
	}

	protected void doSessionTimeOut(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// Session timeout
		// please return to first page 先頭画面へ戻って初めからやり直してください.
		String[] msg = new String[]{"ERR_MISS_INFO", "ERR_RESTART"};
		// Same order as doCantLogin, but it shows the missing-information text.
		outSimpleMsg(req, res, msg);
		// Session破棄
		HttpSession session = req.getSession(false);
		if (session!= null) session.invalidate();
	}

	/*****************************************************************************************************
	 * 指定されたメッセージを出力する
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param msg
	 * @throws IOException
	 *****************************************************************************************************/
	private void outSimpleMsg(HttpServletRequest req, HttpServletResponse res, String[] msg)
	throws IOException {
		MessageBundle bundle;
		// The bundle base names depend on the user agent. The locale comes from the request, not
		// from the JVM default that service() sets.
		if(SpecifyBrowser.isHTML(req.getHeader("User-Agent"))){
			bundle = new MessageBundle(new String[]{"msg/login", "msg/html"}, req.getLocale());
		} else {
			bundle = new MessageBundle(new String[]{"msg/login", "msg/hybrid"}, req.getLocale());
		}
		// This local value, read from the bundle, shadows the static charSet constant.
		String charSet = bundle.getMessage("charset");

		// Set before getWriter so that the writer encodes with this charset.
		res.setContentType("text/html;charset=" + charSet);
		setCacheControl(res);
		PrintWriter out = res.getWriter();
		out.println("<html><head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=" + charSet + "\">");
		out.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
		out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
		out.print("<title>");
		// The hidden title is used only when SHOW_SMX is "on" and useLoginPanel is "normal". The
		// same test chooses the report text below.
		if (loginPanelDesign.getProperty("SHOW_SMX").equals("on") && useLoginPanel.equals("normal")) {
			out.print(bundle.getMessage("title_hidden"));
		} else {
			out.print(bundle.getMessage("title"));
		}
		out.println("</title>\n");
		out.println("</head>");
		out.println("<body onContextMenu=\"return false\">");
		out.println("<div align=\"center\">");
		out.println("<b>");
		if (loginPanelDesign.getProperty("SHOW_SMX").equals("on") && useLoginPanel.equals("normal")) {
			out.println(bundle.getMessage("SMX_REPORT_HIDDEN"));
		} else {
			out.println(bundle.getMessage("SMX_REPORT"));
		}
		out.println("</b><br><br>");
		// Each non-null key becomes one line. Null entries in the array are skipped.
		if (msg != null) {
			for (int i = 0; i < msg.length; i++) {
				if (msg[i] != null) out.println(bundle.getMessage(msg[i]) + "<br>");
			}
		}
		out.println("</div>");
		out.println("</body></html>");
		out.flush();
		// Closing the writer ends the body, so later output from service() does not reach this
		// page.
		out.close();
	}




	/**
	 * NWユーティリティのconfファイルから値を取り出し，設定する
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		// Each value comes from Utilities.getApplProperty. Any exception turns into a
		// ServletException, so the servlet does not start with missing settings.
		try {
			// 通常ログインの時に使用するプロパティーファイルの設定変数
			codeBase			= Utilities.getApplProperty("codeBase");		// アプレット，アクティブＸのコード・ベースURL取得
			appletName			= Utilities.getApplProperty("appletName");	// アプレットクラス名取得
			archiveName			= Utilities.getApplProperty("archiveName");	// アプレットアーカイブ(JARファイル)パス取得

			pswdChkAppletName	= Utilities.getApplProperty("pswdChkAppletName");	// パス１アプレットクラス名取得
			pswdChkArchiveName	= Utilities.getApplProperty("pswdChkArchiveName");	// パス１アプレットアーカイブ(JARファイル)パス取得

			pswdPtnAppletName	= Utilities.getApplProperty("pswdPtnAppletName");	// パス２アプレットクラス名取得
			pswdPtnArchiveName	= Utilities.getApplProperty("pswdPtnArchiveName");	// パス２アプレットアーカイブ(JARファイル)パス取得

			pswdFixAppletName	= Utilities.getApplProperty("pswdFixAppletName");	// パス８パス表示アプレットクラス名取得
			pswdFixArchiveName	= Utilities.getApplProperty("pswdFixArchiveName");	// パス８パス表示アプレットアーカイブ(JARファイル)パス取得

			String secure	= Utilities.getApplProperty("secureLogin");
			// Examples: "false" gives false, "TRUE" gives true, "yes" gives false, and an absent
			// or empty value gives true.
			secureLogin = (secure!=null && secure.length()!=0)
					? Boolean.valueOf(secure).booleanValue() : true;

			// Flash関連
			pswdChkPtnFlashName = Utilities.getApplProperty("pswdChkPtnFlashName");			// パスワードチェック、変更Flash取得
			pswdChkPtnSLLFlashName = Utilities.getApplProperty("pswdChkPtnSLLFlashName");	// パスワードチェック、変更Flash取得
			pswdFixFlashName	= Utilities.getApplProperty("pswdFixFlashName");				// パスワード確定Flash取得

			flashDebugMode	= Utilities.getApplProperty("flashDebugMode");		// Flashデバッグモード

			pswdFixAppletNameForMac	= Utilities.getApplProperty("pswdFixAppletNameForMac");	// MAC用パス８パス表示アプレットクラス名取得
			pswdFixArchiveNameForMac = Utilities.getApplProperty("pswdFixArchiveNameForMac");	// MAC用パス８パス表示アプレットアーカイブ(JARファイル)パス取得

			// ログインパネル変更用
			useLoginPanel		= Utilities.getApplProperty("useLoginPanel");	// ログインパネルを設定する

			//for activeX
			pswdActivexIdName	= Utilities.getApplProperty("pswdActivexIdName"); // クラスＩＤ取得
			pswdActivexClsID	= Utilities.getApplProperty("pswdActivexClsID"); // パスワードCLISID取得
			pswdActivexCodeBase	= Utilities.getApplProperty("pswdActivexCodeBase"); // アックティブＸコードベース取得
			pswdActivexVersion	= Utilities.getApplProperty("pswdActivexVersion"); //アックティブＸバージョン取得
			// The one value read here drives isActiveX, isFlash and getMatrixGenMode.
			useActiveX			= Utilities.getApplProperty("useActiveX");
			// WAN用アックティブＸコードベース取得
			pswdActivexWanCodeBase	= Utilities.getApplProperty("pswdActivexWanCodeBase");
			keyProtectDownLoadLnk	= Utilities.getApplProperty("keyProtectDownLoadLnk");
			keyProtectDownLoadMethod	= Utilities.getApplProperty("keyProtectDownLoadMethod");

			setLanguage			= Utilities.getApplProperty("setLanguage");
			ezwebDummyParamName			= Utilities.getApplProperty("ezwebDummyParamName");
			//パスワードの方式
			authMethod= Utilities.getApplProperty("authMethod");
		} catch (Exception ex) {
			ex.printStackTrace();
			// The cause is only printed. The ServletException carries just the fixed text.
			throw new ServletException("ERR- NO Confuguration");
		}
	}


	/**
	 * A Date and formatter shared by all threads. setNanakoCookie uses them only inside a block
	 * synchronized on cookieFormat.
	 */
	private static Date cookieDate 							= new Date(0);
	/**
	 * Locale.UK keeps day and month names in English, however service() changes the default
	 * locale.
	 */
	private static SimpleDateFormat cookieFormat	= new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss z", Locale.UK);
	static {
		// GMT matches the "z" field, so the expiry reads the same on every server time zone.
		cookieFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/*****************************************************************************************************
	 * Cookieを取得し、Cookieヘッダーを設定する
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 *****************************************************************************************************/
	// Cookie有効期限の更新 Set-Cookie
	public static void setNanakoCookie(HttpServletRequest req, HttpServletResponse res) {
		// The default value is used when the request has no cookie of this name. Otherwise the
		// first matching cookie's value is kept.
		String smx  = "SecureMatrix=Exist";
		Cookie[] cook = req.getCookies();
		if (cook != null) {
			for (int i = 0; i < cook.length; i++) {
				String name = cook[i].getName();
				if ("SecureMatrix".equals(name)) {
					smx = name + "=" + cook[i].getValue();
					break;
				}
			}
		}
		// 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is more than the int maximum of
		// 2,147,483,647. The L makes the whole product long arithmetic.
		long time = System.currentTimeMillis() + 30L*24*60*60*1000; // 30日後
		// 共有のDate/SimpleDateFormatはスレッドセーフでないため排他する
		synchronized (cookieFormat) {
			cookieDate.setTime(time);
			// Written as a raw header, so the expires attribute uses the pattern above. Each call
			// pushes the expiry 30 days forward.
			res.addHeader("Set-Cookie", smx + ";expires=" + cookieFormat.format(cookieDate) + ";path=/");
			if (LOGGER_DEBUG) logger.debug("<NanakoCookie>: " + smx + "; " + cookieFormat.format(cookieDate));
		}

	}


	/**
	 * Does nothing unless debug was enabled when the class loaded. It then dumps the request, its
	 * headers, parameters and attributes, and the session attributes.
	 */
	private void logDebugStart(HttpServletRequest req) {
		if(!LOGGER_DEBUG) return;
		DebugLog.reqHTTP(req);
		DebugLog.reqHeaders(req);
		DebugLog.reqParameters(req);
		DebugLog.reqAttributes(req);
		DebugLog.sessionAttributes(req);
		logger.debug("<RemoteHost>: "	+ req.getRemoteHost());
		logger.debug("<ReqURL>: "		+ req.getRequestURL());
		logger.debug("<Scheme>: "		+ req.getScheme());
		logger.debug("<ServerName>: "	+ req.getServerName());
		logger.debug("<ServerPort>: "	+ req.getServerPort());
		logger.debug("<Secure>: " 		+ req.isSecure());
		logger.debug("<ServletPath>: "	+ getServletPath());
		if (this.config!=null) logger.debug("ServletName: " + config.getServletName());
		if (this.context!=null) logger.debug("ServletContextName: " + context.getServletContextName());
	}

	private void logDebugFinish(HttpServletRequest req) {
		// Returns at once whether or not debug is on, so nothing is logged at the end.
		if(!LOGGER_DEBUG) return;
	}


	/**
	 * Needs useActiveX to contain "on" and SpecifyBrowser.isWindowsIE to accept the agent. For
	 * example, FLASH_ON ("Fon") with a matching agent gives true.
	 */
	public static boolean isActiveX(HttpServletRequest req) throws IOException{

		if(useActiveX == null){
			return false;
		}
		if(!(useActiveX.contains("on"))) { //"on"が存在しない場合
			return false;
		}

		if(!SpecifyBrowser.isWindowsIE(req.getHeader("user-agent"))) {	//IEでなかった場合
			return false;
		}

		return true;
	}

	public static boolean isFlash(HttpServletRequest req) throws IOException{
		if(useActiveX == null){
			return false;
		}

		// Only an exact FLASH_ON or FLASH_OFF counts. The user agent is not looked at.
		if(!useActiveX.equals(FLASH_OFF) && !useActiveX.equals(FLASH_ON)) {	//設定がFlashでなかった場合
			return false;
		}

		return true;

	}

	/**
	 * The result goes to the non-HTML NWAPI calls. FLASH_OFF always gives "flash", FLASH_ON gives
	 * "flash" unless isWindowsIE accepts the agent, and null or any other value gives "others".
	 */
	public static String getMatrixGenMode(HttpServletRequest req) throws IOException{
		if(useActiveX == null){
			return "others";
		}
		if(useActiveX.equals(FLASH_OFF)) 
			return "flash";

		if(useActiveX.equals(FLASH_ON) && !SpecifyBrowser.isWindowsIE(req.getHeader("user-agent"))) {	//設定がFlashでIEでなかった場合

			return "flash";
		}

		return "others";

	}
}
