/*
 * Gates every request on two settings read from the shared user property file in init. Requests
 * are rejected with 404 when the bridge is disabled or the request scheme is not in the configured
 * list. Only requests that pass both checks reach the rest of the chain. init must succeed first.
 * A missing or invalid "enabled" value, or a property load failure, throws ServletException so the
 * filter never starts.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SMXBridgeFilter implements Filter {
	private static Logger logger = Logger.getLogger(SMXBridgeFilter.class.getName());
	/**
	 * Evaluated once at class load, so changing the log level later does not switch the debug
	 * output on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private boolean enabled;
	/**
	 * Allowed request schemes, compared exactly against ServletRequest.getScheme(); null means
	 * every scheme is rejected.
	 */
	private String[] schemes;

	// properties tag
	private static final String PROP_ENABLE = "enabled";
	private static final String PROP_SCHEMES = "schemes";
	private static final char PROP_DELIMIT = ',';

	// property default values
	private static final String[] ENABLE_DEFAULTS = { "true", "false" };

	// error message
	private static final String EXCEPTION_ABNORMAL = "Abnormal Property";

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		if (LOGGER_DEBUG) {
			logger.debug("destroy");
		}
	}

	/**
	 * 設定値に基づき接続の許可を行う
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		if (LOGGER_DEBUG) {
			logger.debug("doFilter");
		}
		// The cast assumes an HTTP container; sendError needs HttpServletResponse.
		HttpServletResponse hres = (HttpServletResponse) res;
		// 停止時は404
		if (!isEnabled()) {
			logger.error("SMXBridge not use.");
			hres.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// スキームエラー時は404
		if (!isScheme(req.getScheme())) {
			logger.error("scheme error");
			hres.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		chain.doFilter(req, res);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig conf) throws ServletException {
		if (LOGGER_DEBUG) {
			logger.debug("init");
		}
		// Reset before loading so a failed init leaves the filter disabled with no schemes.
		enabled = false;
		schemes = null;
		try {
			//初期化
			String propValue = null;
			//共通プロパティファイルの値を取得する
			propValue = (Utilities.getUserProperty(PROP_ENABLE) == null) ? ""
					: Utilities.getUserProperty(PROP_ENABLE);
			//プロパティ値をチェック
			boolean bFlg = false;
			// Only "true" or "false" are accepted, in any case: "TRUE" lowercases to "true" and
			// passes, while "" (missing property) or "yes" fails.
			for (String def : ENABLE_DEFAULTS) {
				if (def.equals(propValue.toLowerCase())) {
					bFlg = true;
					break;
				}
			}
			if (!bFlg) {
				logger.fatal("abnormal property " + PROP_ENABLE);
				throw new ServletException(EXCEPTION_ABNORMAL);
			}
			//true/falseの判定
			enabled = Boolean.parseBoolean(propValue);
			// スキーム取得
			schemes = Utilities.getUserProperty(PROP_SCHEMES, PROP_DELIMIT);
		} catch (CommonException e) {
			// プロパティ読み込みが失敗すればサーバの起動を停止するので例外を発生
			e.printStackTrace();
			logger.fatal("failed load properties");
			// The CommonException is wrapped so the container sees init fail.
			throw new ServletException(e);
		}
	}

	/**
	 * チェックのための停止／再開の状態を取得する
	 * @return 停止／再開の状態
	 */
	private boolean isEnabled() {
		return enabled;
	}

	/**
	 * スキームの許可チェックを行う
	 * @param scheme チェック対象のスキーム
	 * @return 許可／非許可の判定状態
	 */
	private boolean isScheme(String scheme) {
		boolean bRet = false;
		// The match is case-sensitive and stops at the first hit; a null list rejects every
		// scheme.
		if (schemes != null) {
			for (String schemItem : schemes) {
				if (schemItem.equals(scheme)) {
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
}
