/*
 * Adds SSL accelerator handling and session checks on top of LoginServlet for servlets built on
 * it, such as GsbServlet. init reads two user properties into static fields, so every instance in
 * the JVM shares the last values read. isAuthEnable either returns true or has already answered
 * the request through doCantLogin or doSessionTimeOut. saveQueryToRedirect splits one request into
 * two passes using an SN parameter, and getSslaHostName and getSslaUrl rewrite hosts and URLs
 * toward the accelerator when it is enabled.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <h1>GsbLoginServlet</h1>
 * LoginServletを継承し、SSL Accelerator 対応などの共通処理を実装している
 */
public class GsbLoginServlet extends LoginServlet {
	private static Logger logger = Logger.getLogger(GsbLoginServlet.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * Static, so written by every instance's init and read by all; off unless the property enables
	 * it.
	 */
	private static boolean _useSslAccelerator		= false;
	
	private static String _sslAcceleratorHostName	= null;

	/**
	* プロパティファイルよりSSL Acceleratorの設定を取得する
	* */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		String useSSL;
		try {
			useSSL = Utilities.getUserProperty("useSslAccelerator");
		} catch (CommonException ce) {
			logger.error("init(): It is not in a property file about keyword \"useSslAccelerator\".");
			ce.printStackTrace();
			useSSL = null;
		}

		// Boolean.valueOf is true only for "true" in any letter case; "yes", "1", an empty or a
		// missing value all leave the accelerator off.
		_useSslAccelerator = (useSSL == null || useSSL.length() == 0) ? false : Boolean.valueOf(useSSL).booleanValue();

		try {
			_sslAcceleratorHostName = Utilities.getUserProperty("sslAcceleratorHostName");
		} catch (CommonException ce) {
			logger.error("init(): It is not in a property file about keyword \"sslAcceleratorHostName\".");
			ce.printStackTrace();
			// A failed read becomes the empty string, which getSslaHostName treats like unset and
			// falls back to the Host header.
			_sslAcceleratorHostName = "";
		}

		if (LOGGER_DEBUG) {
			if (_useSslAccelerator)
				logger.debug("init(): SSL Accelerator= on");
			else
				logger.debug("init(): SSL Accelerator= off");
			logger.debug("sslAcceleratorHostName=" + _sslAcceleratorHostName);
		}
	}

	/**
	 * 要求セットのSession、SSLを確認する
	 * @param req	request object
	 * @param res	responce object
	 * @return	true : ログイン可能 / false : ログイン不能(SSLでない または Sessionなし)
	 */
	public boolean isAuthEnable(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		// SSL接続の確認
		if (LOGGER_DEBUG) logger.debug("???? SSL");
		// HTTPS is enforced only when secureLogin is on and no accelerator is used; then both the
		// scheme and isSecure must report a secure request.
		if (secureLogin && !isUseSslAccelerator()) {
			if (!"https".equalsIgnoreCase(req.getScheme()) || !req.isSecure()) {
				if (LOGGER_DEBUG) {
					logger.debug("isAuthEnable() -> doCantLogin()");
				}
				doCantLogin(req, res);
				return false;
			} else {
				if (LOGGER_DEBUG) logger.debug("SSL OK");
			}
		}

		// セッション確認
		if (LOGGER_DEBUG) logger.debug("???? Session");
		HttpSession session = req.getSession(false);
		// Without a session only PROC=doStart may create one and set the Nanako cookie; any other
		// request is answered as a session timeout.
		if (session == null) {
			// セッション存在しない
			if ("doStart".equals(req.getParameter("PROC"))) {
				// 新しいセッションを保持
				if (LOGGER_DEBUG) logger.debug("New Session");
				session = req.getSession(true);
				setNanakoCookie(req, res);
			} else {
				if (LOGGER_DEBUG) {
					logger.debug("isAuthEnable() -> doSessionTimeOut()");
				}
				doSessionTimeOut(req, res);
				return false;
			}
		}
		return true;
	}

	/**
	 * 要求されたURLを配置してリダイレクトを返す
	 * @param req 要求オブジェクト
	 * @param res 戻りオブジェクト
	 * @param key 保存に使用するキー名（実際はセッションに保存される）
	 * @param url リダイレクト情報
	 * @return true : Redirect設定済 / false : ここでは何もしていない
	 */
	public boolean saveQueryToRedirect(HttpServletRequest req, HttpServletResponse res, String key, String url)
	throws IOException {

		HttpSession session = req.getSession(false);
		// SN marks the second pass. On the first pass the request query is saved under key in the
		// session and the browser is redirected to url plus "?SN=" and the current time in
		// milliseconds, so each redirect URL differs.
		String dumy = req.getParameter("SN");
		if (dumy == null) {
			/**
			 * オリジナルURLを保持
			 **/
			Properties prop = getReqQuery(req);
			session.setAttribute(key, prop);
		
			setCacheControl(res);
		
			if (req.getHeader("cookie") == null) {
				// The path is encoded before scheme and host are prepended, so any session id the
				// container adds lands before the SN query.
				url = res.encodeRedirectURL(url);
			}
		
			StringBuffer sbUri	= new StringBuffer();
		
			// With an accelerator the redirect points to https on the accelerator host; otherwise
			// it reuses the request's scheme and Host header, port included.
			if (_useSslAccelerator) {
				sbUri.append("https://");
				sbUri.append(getSslaHostName(req));
			} else {
				sbUri.append(req.getScheme());
				sbUri.append("://");
				sbUri.append(req.getHeader("Host"));
			}
			sbUri.append(url);
			sbUri.append("?SN=");
			sbUri.append(System.currentTimeMillis());
		
			if (LOGGER_DEBUG) {
				logger.debug("<SendRedirect>: " + sbUri.toString());
			}
		
			res.sendRedirect(sbUri.toString());
			sbUri = null;
		
			return true;
		} else {
			// Second pass: any saved query is left in place; if none exists an empty Properties is
			// stored, so later reads of key find a value. Returning false tells the caller to
			// carry on with this request.
			Properties prop = (Properties)session.getAttribute(key);
			if (prop == null) {
				session.setAttribute(key, new Properties());
			}
			return false;
		}
	}

	/**
	 * Returns the configured accelerator host when the accelerator is on and the name is
	 * non-empty; in every other case the Host header.
	 */
	protected String getSslaHostName(HttpServletRequest req) {
		if (_useSslAccelerator) {
			if (_sslAcceleratorHostName != null && _sslAcceleratorHostName.length() != 0)
				return _sslAcceleratorHostName;
			else
				return req.getHeader("Host");
		}
		return req.getHeader("Host");
	}

	protected String getSslaUrl(HttpServletRequest req, String url) {
		if (!_useSslAccelerator)
			return url;

		int len = url.indexOf("://");
		if (len > 0) {
			StringBuffer  sbUrl = new StringBuffer();

			sbUrl.append("https://");
			sbUrl.append(getSslaHostName(req));
			int pathLen = url.indexOf('/', len + 3);
			if (pathLen >= (len + 3))
				sbUrl.append(url.substring(pathLen));
			else
				sbUrl.append("/");
			if (LOGGER_DEBUG) logger.debug("getSslaUrl():useSslAccelerator on: oldUrl=\"" + url + "\", newUrl=\"" + sbUrl.toString() + "\"");
			return sbUrl.toString();
		}
		return url;
	}

	protected boolean isUseSslAccelerator() {
		return _useSslAccelerator;
	}
}
