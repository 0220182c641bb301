/*
 * Servlet filter that takes each request through three checks before content is reached.
 * filterControl handles bypass paths, session creation and token shortcuts. authControl routes
 * requests to the authentication JSP according to the phase held in the session's NanakoStatus.
 * accessControl resolves an ACL for the URI, builds a BackendRequest and checks permission. Each
 * check returns true once it has forwarded or chained the request, which ends doFilter. Both later
 * checks read the NanakoStatus that filterControl stores under the session attribute "Nanako", so
 * the order cannot change. IllegalRequestException and FailedAccessException become an HTTP error
 * with the exception's status, and init reads the SSL accelerator and Location-header flags once
 * into static fields used by the URL helpers.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.gsb.acl.ResultACL;
import jp.co.caldabex.securitybox.gsb.backend.BackendRequest;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequestFactory;
import jp.co.caldabex.securitybox.gsb.sso.ResultSSO;
import jp.co.caldabex.securitybox.gsb.sso.SSOControl;
import jp.co.caldabex.securitybox.gsb.util.AccessCheck;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.DebugLog;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * GSB認証用フィルタクラス
 *
 */
public class GsbAuthFilter implements Filter {
	public static final String revision = "$Revision: 1.29 $";

	/**
	 * ロガー
	 */
	private static Logger logger = Logger.getLogger(GsbAuthFilter.class.getName());

	/**
	 * ロガーデバッグ出力フラグ
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/** ロガー情報出力フラグ */
	private static boolean LOGGER_INFO  = logger.isInfoEnabled();

	/** 初期化シングルトンインスタンス */
	private static GsbInitializer initializer = GsbInitializer.getInstance();

	/** ログ出力シングルトンインスタンス */
	private static LogWriter logwriter = LogWriter.getInstance();

	/** フィルタコンフィグ */
	private FilterConfig config = null;

	/** サーブレットコンテキスト */
	private ServletContext context;

	/** 認証JSP：実パス */
	private String authPath;

	/** WebToken処理サーブレットURIパス */
	private String tokenPath;

	/**  SSL Accelerator 設定用property */
	public static boolean _useSslAccelerator ;

	/**  SSL Accelerator 設定用property */
	public static String _sslAcceleratorHostName ;

	/**  JSecurityID付きのロケーションヘッダ設定用property */
	private static boolean _jidAddToLoctionHeder;

	/**
	 * FilterConfig に基づいてフィルタを初期化します。
	 *
	 * @param config フィルタコンフィグ
     * @throws ServletException　サーブレット例外
	 */
	public void init(FilterConfig config) throws ServletException {
		// Keeps the config and context for debug output; AuthPath and TokenPath are the forward
		// targets of the phase methods and are null when the init parameter is absent.
		this.config = config;
		context = config.getServletContext();
		authPath = config.getInitParameter("AuthPath");
		tokenPath = config.getInitParameter("TokenPath");
		logDebugSystem();

		//	SSL Acceleratorチェック
		try {
			String useSSL = Utilities.getUserProperty("useSslAccelerator");
			// A missing or empty property leaves the accelerator off; otherwise Boolean.valueOf
			// treats only "true" (any case) as on, so "yes" or "1" give off.
			_useSslAccelerator = ((useSSL == null || useSSL.length() == 0) ? false : Boolean.valueOf(useSSL).booleanValue());

			// A null or empty host name makes getSslaUrl and isBackendHost fall back to the
			// request's Host header.
			_sslAcceleratorHostName = Utilities.getUserProperty("sslAcceleratorHostName");

		} catch (CommonException e) {
			//	エラーは出力するも処理は続行
			e.printStackTrace();
			// On a read failure the host name becomes empty, which the helpers treat as unset; the
			// accelerator flag keeps its previous value, false on first load.
			_sslAcceleratorHostName = "";

		} finally {
			// Runs after success or failure alike, so the effective settings are logged in both
			// cases.
			if (_useSslAccelerator) {
				logger.info("init(): SSL Accelerator=on");
			} else {
				logger.info("init(): SSL Accelerator=off");
			}
			logger.info("sslAcceleratorHostName=" + _sslAcceleratorHostName);
		}

		String useLocHeder = null;
		//	JID入りLocationヘッダーの付加処理チェック
		try {
			useLocHeder = Utilities.getUserProperty("JidAddToLocationHeader");

		} catch (CommonException e) {
			//	エラーは出力も処理は続行
			logger.error("init(): It is not in a property file about keyword \"JidAddToLocationHeader\".");
			// The lookup failure leaves useLocHeder null, so the flag below comes out off.
			e.printStackTrace();
		}

		// Same parsing rule as the accelerator flag: empty or null is off, only "true" in any case
		// is on.
		_jidAddToLoctionHeder = ((useLocHeder == null || useLocHeder.length() == 0) ? false : Boolean.valueOf(useLocHeder).booleanValue());
		if (_jidAddToLoctionHeder) {
			logger.info("init(): JidAddToLocationHeader=on");
		} else {
			logger.info("init(): JidAddToLocationHeader=off");
		}

	}
	 /**
	  * このフィルタのインスタンスを使用する必要がなくなったことを示します。
	  */
	public void destroy() {
		// Closes the LogWriter singleton held statically by this class.
		logwriter.close();
		System.out.println("destroy: " + config.getFilterName());
	}

	/**
	 * (認証JSP用) PROCパラメータをリクエストに設定します。
	 *
	 * @param req リクエスト
	 * @param proc 処理名
	 */
	private void setRequestProperty(HttpServletRequest req, String proc) {
		// Passes the processing name to the authentication JSP or token servlet as a Properties
		// under the request attribute QUERY_STRING, key PROC; for example "doStart" gives
		// PROC=doStart, and a second call replaces the attribute.
		Properties prop = new Properties();
		prop.setProperty("PROC", proc);
		req.setAttribute("QUERY_STRING", prop);
	}

	/**
	 * リクエストに対してフィルター処理を行います。
	 *
	 * @param request 	クライアントから送られたリクエスト
	 * @param response	クライアントに返す場合のレスポンス
	 * @param chain		次のフィルタ
	 * @throws java.io.IOException IO例外
	 * @throws javax.servlet.ServletException Servlet例外
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws IOException, ServletException {
		// The TimeStamp is stored as attribute TIMESTMP so later processing can add marks; it is
		// printed at the end only when service returns normally.
		long start = System.currentTimeMillis();
		TimeStamp ts = new TimeStamp(Level.WARN, 32);
		ts.add("#### GSB Process Start");
		request.setAttribute("TIMESTMP", ts);
		// Counted before the IP bypass, so bypassed requests are counted too.
		AccessCheck.count();

		//	対象IPからのアクセスはフィルター無しで処理を戻す
		if (initializer.isContainsIP(request.getRemoteAddr())) {
			// Listed remote addresses skip every check, including session setup, and go straight
			// down the chain unwrapped.
			chain.doFilter(request, response);
			return;
		}

		if(LOGGER_INFO) {
			logger.info("******** " + new Date(start).toString() + " ********");
		}

		// Casts only after the IP bypass, so only non-bypassed requests must be HTTP requests.
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		logDebugStart(req);
		try {
			boolean chain_dispatch_flag = false;

			/* ナナコリクエストの生成 */
			NanakoRequest req_nanako = NanakoRequestFactory.getRequestWrapper(req);
			// Only the request is wrapped; the wrapper from NanakoRequestFactory is what the
			// chain, the forwards and the later phases see.
			HttpServletResponse res_nanako = res;

			/* フィルター制御 */
			chain_dispatch_flag = filterControl(req_nanako, res_nanako, chain);
			// authControl and accessControl rely on the session and NanakoStatus that
			// filterControl guarantees, so this order is required.
			if (chain_dispatch_flag) {
				return;
			}

			/* 認証制御 */
			chain_dispatch_flag = authControl(req_nanako, res_nanako, chain);
			if (chain_dispatch_flag) {
				return;
			}

			/* アクセス制御 */
			chain_dispatch_flag = accessControl(req_nanako, res_nanako, chain);
			if (chain_dispatch_flag) {
				return;
			}

			if (LOGGER_DEBUG) {
				logger.debug("**** Contents Access OK : ---> service()");
			}

			// Reached only when accessControl allowed the request without forwarding; the service
			// shown here answers 404.
			service(req_nanako, res_nanako);

		} catch (IllegalRequestException ex) {
			logger.error(ex.getMessage());
			// The status comes from the exception, for example 404 for an unmatched ACL or 403 for
			// an empty user ID.
			res.sendError(ex.getStatusCode());
			return;

		} catch (FailedAccessException ex) {
			logger.error(ex.getMessage());
			// Attributes go on the original request, not the wrapper, before the error is sent.
			ex.setAttributes(req);
			res.sendError(ex.getStatusCode());
			return;
		}
		ts.add("#### GSB Process End Time[ms]; " + req.getRequestURI());
		ts.out();
	}

	/**
	 * フィルター制御
	 *
	 * @param req リクエスト
	 * @param res レスポンス
	 * @param chain フィルターチェイン
	 * @return true:処理を戻す
	 * @throws java.io.IOException IO例外
	 * @throws javax.servlet.ServletException Servlet例外
	 */
	private boolean filterControl(NanakoRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {

		if (LOGGER_DEBUG) {
			logger.debug("???? Via GSB Access");
		}

		String via = req.getHeader("via");
		// A via header containing this marker is refused with 404 before any session work.
		if (via != null && (via.indexOf("SecureMatrix") != -1)) {
			throw new IllegalRequestException(req, HttpServletResponse.SC_NOT_FOUND);
		}

		if (LOGGER_DEBUG) {
			logger.debug("???? No Filter FILE");
		}

		//	フィルタ対象外のパスは処理を戻す
		if (initializer.isContainsPath(req.getRequestURI())) {
			if (LOGGER_DEBUG) {
				logger.debug("**** NoContentsFilter : ----> doFilter()");
			}
			// Excluded paths go down the chain with the wrapped request without creating a
			// session.
			chain.doFilter(req, res);
			return true;
		}

		if (LOGGER_DEBUG) {
			logger.debug("???? Session Exist");
		}

		//	リクエストセッションが無ければ生成
		HttpSession session = req.getSession(false);
		if (session == null) {
			// A new session also gets the Nanako cookie; the branch below adds a plain JSESSIONID
			// Set-Cookie with path=/ for user agents that SpecifyBrowser marks as
			// low-level-cookie.
			session = req.getSession(true);

			LoginServlet.setNanakoCookie(req, res);

			if(LOGGER_DEBUG) {
				logger.debug("<SessionId>: " + session.getId());
			}

			//	LowLevelCookie用のセッションCookieをここで作成する。
			if (SpecifyBrowser.isLowLevelCookie(req.getHeader("user-agent"))) {
				if (LOGGER_DEBUG) {
					logger.debug("******** Low Level Cookie ********");
				}
				res.addHeader("Set-Cookie", "JSESSIONID="+session.getId()+";path=/");
			}
		}

		if (LOGGER_DEBUG) {
			logger.debug("???? WebToken ShortCut URL Pattern");
		}

		if (initializer.isWebTokenShortCut(req.getRequestURI())) {
			setRequestProperty(req, "doStart");
			if (LOGGER_DEBUG) {
				logger.debug("**** tokenURL : ----> webtoken#doStart()");
			}
			// Token shortcut URIs forward to the token servlet with PROC=doStart, before a
			// NanakoStatus exists for a new session.
			req.getRequestDispatcher(tokenPath).forward(req, res);
			return true;
		}

		if (LOGGER_DEBUG) {
			logger.debug("???? Nanako Session");
		}

		NanakoStatus nanako = (NanakoStatus) session.getAttribute("Nanako");
		// Created at most once per session; the later phases and GsbCookie read this same object.
		if (nanako == null) {
			nanako = new NanakoStatus(req);
			session.setAttribute("Nanako", nanako);
		}

		logDebug(req);
		// false lets doFilter continue with authControl.
		return false;
	}

	/**
	 * 認証フェイズ制御
	 *
	 * @param req リクエスト
	 * @param res レスポンス
	 * @param chain フィルターチェイン
	 * @return true:処理を戻す
	 * @throws java.io.IOException IO例外
	 * @throws javax.servlet.ServletException Servlet例外
	 */
	private boolean authControl(NanakoRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Neither session nor NanakoStatus is null-checked; both come from filterControl earlier
		// in the same request.
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus) session.getAttribute("Nanako");
		NanakoStatus.Phase phase = nanako.getPhase();
		if (LOGGER_DEBUG) {
			logger.debug("???? Authentic Phase " + phase);
		}

		// Requests for the authentication JSP itself always go down the chain; only the PROC set
		// for them differs by case.
		if (req.getRequestURI().equals(authPath)) {
			if (LOGGER_DEBUG) {
				logger.debug("path = authPath");
			}

			if (nanako.getRequestKeep() == null) {
				// With no kept request, a new session yields doSessionTimeOut and an existing one
				// yields doCantLogin.
				if ( req.getSession(false).isNew() ) {
					setRequestProperty(req, "doSessionTimeOut");
					if (LOGGER_DEBUG) {
						logger.debug("**** RequestKeep = false : ---> " + authPath + "#doSessionTimeOut()");
					}
				} else {
					setRequestProperty(req, "doCantLogin");
					if (LOGGER_DEBUG) {
						logger.debug("**** RequestKeep = false : ---> " + authPath + "#doCantLogin()");
					}
				}
			} else if (phase != NanakoStatus.Phase.AUTH) {
				// A kept request outside AUTH is logged, switched to AUTH and restarted with
				// doStart; in AUTH no PROC is set here, so the JSP gets no QUERY_STRING attribute
				// from this branch.
				logwriter.writeLog(req, nanako.getID(), nanako.getGroupID(), "AA0301", "AS0602");

				nanako.setPhase(NanakoStatus.Phase.AUTH);
				setRequestProperty(req, "doStart");
				if (LOGGER_DEBUG) {
					logger.debug("**** Phase != {AUTH} : ---> " + authPath + "#doStart()");
				}

			} else {
				if (LOGGER_DEBUG) {
					logger.debug("**** Phase = {AUTH} : ---> " + authPath + "#doAuthentication()");
				}
			}
			chain.doFilter(req, res);
			return true;
		}

		if (LOGGER_DEBUG) {
			logger.debug("???? News");
		}

		if (phase == NanakoStatus.Phase.NEWS) {
			// In NEWS phase every request other than the JSP is forwarded to doNews; an empty user
			// ID is refused with 403.
			if (nanako.getID().length() == 0) {
				throw new IllegalRequestException(req, HttpServletResponse.SC_FORBIDDEN);
			}
			setRequestProperty(req, "doNews");
			if (LOGGER_DEBUG) {
				logger.debug("**** Phase = {NEWS} : ---> " + authPath + "#doNews()");
			}
			req.getRequestDispatcher(authPath).forward(req, res);
			return true;
		}

		if (LOGGER_DEBUG) {
			logger.debug("???? Success");
		}

		if (phase == NanakoStatus.Phase.SUCCESS) {
			if (nanako.getID().length() == 0) {
				throw new IllegalRequestException(req, HttpServletResponse.SC_FORBIDDEN);
			}
			if (LOGGER_DEBUG) {
				logger.debug("Phase = {SUCCESS}");
			}
			// SUCCESS clears the kept request and news data but returns false, so accessControl
			// still runs and sets the phase to IDLE.
			nanako.removeRequestKeep();
			nanako.removeNewsData();
		}

		return false;
	}

	/**
	 *　アクセス制御
	 *
	 * @param req リクエスト
	 * @param res レスポンス
	 * @param chain フィルターチェイン
	 * @return true:処理を戻す
	 * @throws java.io.IOException IO例外
	 * @throws javax.servlet.ServletException Servlet例外
	 */
	private boolean accessControl(NanakoRequest req, HttpServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpSession session = req.getSession(false);

		NanakoStatus nanako = (NanakoStatus) session.getAttribute("Nanako");

		if (LOGGER_DEBUG) {
			logger.debug("???? Server Search");
		}

		/* サーバ検索 */
		ResultACL acl = nanako.getResultACL(req, req.getRequestURI());

		if (LOGGER_DEBUG) {
			logger.debug("???? GSB Access");
		}

		/* ACL処理 */
		if (acl == null) {
			// getResultACL maps the URI to a backend entry; no match means 404.
			throw new IllegalRequestException(req, HttpServletResponse.SC_NOT_FOUND);
		}
		// Registration precedes getResultSSO on the same ACL; both results go into the
		// BackendRequest stored as attribute "BackendRequest", which GsbCookie.changeHeaderValue
		// reads later.
		SSOControl.registAuthorization(req, acl);
		ResultSSO sso = SSOControl.getResultSSO(req, acl);

		BackendRequest backReq = new BackendRequest(req, acl, sso);
		req.setAttribute("BackendRequest", backReq);

		if (LOGGER_DEBUG) {
			logger.debug("???? Access Permission");
		}

		/* アクセス権判定 */
		if (!nanako.isAccessEnabled(backReq.getPermission())) {
			// When the user's access level does not cover the content's permission, the request is
			// saved as a RequestKeep, the phase becomes AUTH and the JSP runs doStart; after login
			// authControl finds the kept request.
			logwriter.writeLog(req, nanako.getID(), nanako.getGroupID(), "AA0301", "AS0602");

			nanako.setPhase(NanakoStatus.Phase.AUTH);
			nanako.setRequestKeep(new RequestKeep(req, acl));
			setRequestProperty(req, "doStart");

			if (LOGGER_DEBUG) {
				logger.debug("**** User < Contents : ---> " + authPath + "#doStart()");
			}
			req.getRequestDispatcher(authPath).forward(req, res);
			return true;
		}

		if (LOGGER_DEBUG) {
			logger.debug("User >= Contents");
		}

		// Content that is not free needs a non-empty user ID (else 403) and is logged; free
		// content skips both.
		if (!backReq.isFreeContents()) {
			if (LOGGER_DEBUG) {
				logger.debug("Free != Contents");
			}
			if (nanako.getID().length() == 0) {
				throw new IllegalRequestException(req, HttpServletResponse.SC_FORBIDDEN);
			}

			logwriter.writeLog(req, nanako.getID(), nanako.getGroupID(), "AA0301", "AS0601");
		}

		/* NanakoStatusの設定 */
		nanako.setPath(backReq.getVirtualPath());
		// The virtual path is recorded first, then the phase returns to IDLE so a SUCCESS or AUTH
		// state does not remain.
		if (nanako.getPhase() != NanakoStatus.Phase.IDLE) {
			nanako.setPhase(NanakoStatus.Phase.IDLE);
		}

		return false;
	}

	/**
	 * 常に404エラーを通知します。
	 * @param req リクエスト
	 * @param res レスポンス
	 * @throws javax.servlet.ServletException Servlet例外
	 * @throws java.io.IOException IO例外
	 */
	 public void service(HttpServletRequest req, HttpServletResponse res) throws
		  ServletException, IOException {
                  // Fallback when no phase forwarded; doFilter turns the exception into
                  // sendError(404).
                  throw new IllegalRequestException(req, HttpServletResponse.SC_NOT_FOUND);
	 }

	/**
	 * システムプロパティを出力する
	 *
	 */
	private void logDebugSystem() {
		// Printed only when debug logging was enabled at class load, and to System.out rather than
		// the logger.
		if (!LOGGER_DEBUG) {
			return;
		}

		Properties prop = System.getProperties();
		prop.list(System.out);
	}

	/**
	 * フィルター開始時のログ出力
	 * @param req リクエスト
	 */
	private void logDebugStart(HttpServletRequest req) {
		if (!LOGGER_DEBUG) {
			return;
		}

		// Dumps the request line, headers, parameters, attributes and session attributes before
		// any phase runs.
		DebugLog.reqHTTP(req);
		DebugLog.reqHeaders(req);
		DebugLog.reqParameters(req);
		DebugLog.reqAttributes(req);
		DebugLog.sessionAttributes(req);

		logger.debug("FilterName         : " + config.getFilterName());
		logger.debug("ServletContextName : " + context.getServletContextName());
		logger.debug("<AuthPath>         : " + authPath);

		logger.debug("<RequestedSessionIdFromURL>: "	+ req.isRequestedSessionIdFromURL());
		logger.debug("<RequestedSessionIdFromCookie>: " + req.isRequestedSessionIdFromCookie());
		logger.debug("<RequestedSessionIdValid>: "      + req.isRequestedSessionIdValid());
		logger.debug("<RequestedSessionId>: "           + req.getRequestedSessionId());
	}

	/**
	 * フィルター終了時のログ出力
	 * @param req	リクエスト
	 */
	private void logDebugFinish(HttpServletRequest req) {
		if (!LOGGER_DEBUG) {
			return;
		}

	}

	/**
	 * フィルター中のログ出力
	 * @param req	リクエスト
	 */
	private void logDebug(HttpServletRequest req) {
		if (!LOGGER_DEBUG) {
			return;
		}

		logger.debug("==doFilter=======================");
		logger.debug("ipaddr              : " + req.getRemoteHost());
		logger.debug("<Protocol>          : " + req.getProtocol());
		logger.debug("<RemoteUser>        : " + req.getRemoteUser());
		logger.debug("<AuthType>          : " + req.getAuthType());
		logger.debug("<PathTranslated>    : " + req.getPathTranslated());

		// The session is assumed present because logDebug is called from filterControl after one
		// exists.
		HttpSession session = req.getSession(false);
		logger.debug("<Session>: " + session);
		logger.debug("<CreationTime>: " + new Date(session.getCreationTime()));
		logger.debug("<LastAccessedTime>: " + new Date(session.getLastAccessedTime()));
		logger.debug("<MaxInactiveInterval>: " + session.getMaxInactiveInterval());
		logger.debug("<isNew>: " + session.isNew());
	}

	/**
	 * SSL Accelerator のホスト名を付加したURLを作成
	 */
	protected String getSslaUrl(HttpServletRequest req, String newvalue) {

		// Rewrites an absolute URL to https on the accelerator host, keeping only the part from
		// the first '/' after the host; for example, when "://" is at index 4 and the next '/'
		// from index 7 is at 8, substring(8) is appended.
		if (!_useSslAccelerator) {
			//	useSslAcceleratorプロパティーが無効の場合は変換を行わずに戻す
			return newvalue;
		}

		//	"://"が無い場合はそのまま戻す
		int len = newvalue.indexOf("://");
		// A result of 0 means the value starts with "://" and has no scheme, so it is also
		// returned unchanged.
		if (len <= 0) {
			return newvalue;
		}

		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("https://");

		//	・プロトコル
		//	・サーバー名
		//	・パス
		//	を設定する。
		if (_sslAcceleratorHostName != null && _sslAcceleratorHostName.length() != 0) {
			sbUrl.append(_sslAcceleratorHostName);
		} else {
			// The Host header may include a port, which is then kept in the new URL.
			sbUrl.append(req.getHeader("host"));
		}

		int pathLen = newvalue.indexOf('/', len + 3);
		// pathLen is -1 when no '/' follows the host, so the check fails and "/" is appended in
		// its place.
		if (pathLen >= (len + 3)) {
			//	"://"より後にパスがある場合
			sbUrl.append(newvalue.substring(pathLen));
		} else {
			//	"://"より後にパスがない場合は"/"を付加
			sbUrl.append("/");
		}

		logger.info(" getSslaUrl():useSslAccelerator on: oldUrl=\"" + newvalue + "\", newUrl=\"" + sbUrl.toString() +"\"" );

		return sbUrl.toString();
	}

	/**
	 *  SSL Accelerator 使用フラグを返すメソット．
	 * @return boolean
	 */
	protected boolean isUseSslAccelerator () {
		return _useSslAccelerator;

	}

	/**
	*  JSecurityID付きのロケーションヘッダ設定フラグ（_jidAddToLoctionHeder）を返すメソット．
	 * @return _jidAddToLoctionHeder
	 */
	protected boolean isJidAddToLoctionHeder () {
		return _jidAddToLoctionHeder;

	}

	/**
	 * バックエンドサーバーへのアクセスかどうかを判断を返すメソット．
	 * @return boolean
	 */
	protected boolean isBackendHost(HttpServletRequest req,String url) {

		// Accepts by prefix, not equality: the URL host is a match when the reference host name
		// starts with it, so URL host "web" matches Host "web:8080".
		if (url ==null || url.length() == 0) {
			return false;
		}

		//  URLからホスト名を取得
		String hostName = URIControl.getHost(url);
		if ( LOGGER_DEBUG ) {
			logger.debug("isBackendHost() : URL=\"" + url +", hostName=\"" + hostName + "\"");
		}

		if (hostName ==null || hostName.length() == 0) {
			return false;
		}

		// The reference is the accelerator host name when the accelerator is on and that name is
		// set, otherwise the request's Host header.
		String reqHostName = req.getHeader("host");
		boolean hostFlg = false;

		if ( _useSslAccelerator ) {

			if(_sslAcceleratorHostName != null && _sslAcceleratorHostName.length() != 0) {

				/*** SSL Acceleratorのホスト名がホスト名で始まる場合OK   */
				if (_sslAcceleratorHostName.startsWith(hostName)) {
					hostFlg = true;
				}

			} else {
              /*** 要求をしてきたホスト名（host)がホスト名で始まる場合OK   */
				if (reqHostName.startsWith(hostName)) {
					hostFlg = true;
				}
			}

		} else {

			/*** 要求をしてきたホスト名（host)がホスト名で始まる場合OK   */
			if (reqHostName.startsWith(hostName)) {
				hostFlg = true;
			}

		}

		if ( LOGGER_DEBUG ) {
			logger.debug("isBackendHost() :" + hostFlg);
		}

		return hostFlg;

	}

}
