/*
 * Answers 404 unless the feature is enabled and the request scheme appears in the configured list;
 * otherwise it passes the request down the chain. init loads both settings from user properties
 * and fails filter start-up when "enabled" is missing or is not true/false. doFilter relies on the
 * enabled and schemes values that init sets.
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

/**
 * SMXBridgeのWebフィルタ <BR>
 * 機能有効を判断する
 *
 */
public class SMXBridgeFilter implements Filter {

    /** ロガー */
    private static Logger logger      = Logger.getLogger(SMXBridgeFilter.class.getName());
    /** ロガーdebug有効判定 trueの場合にデバッグログを出力 */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	// FIELD

	// プロパティ
	/** enabledの値 */
	private boolean enabled;
	/** schemesの値 */
	private String[] schemes;

	// CONST
	/** プロパティ enabled */
	private static final String PROP_ENABLE	  = "enabled";
	/** プロパティ schemes */
	private static final String PROP_SCHEMES  = "schemes";
	/** プロパティ 区切り文字 */
	private static final char   PROP_DELIMIT  = ',';

	/** enabledの適切な値 */
	private final static String[] ENABLE_DEFAULTS = new String[]{ "true", "false" };
	/** 例外メッセージ */
	private final static String EXCEPTION_ABNORMAL = "Abnormal Property";

	// METHOD
	/**
	 * コンストラクタ
	 */
	public SMXBridgeFilter() {
	}
	@Override
	public void destroy() {
		if( LOGGER_DEBUG )
			logger.debug("destroy");
	}

	@Override
	public void doFilter( ServletRequest req,
						  ServletResponse res,
						  FilterChain chain) throws IOException,
						  					ServletException {
		if( LOGGER_DEBUG )
			logger.debug("doFilter");

		// The cast assumes an HTTP container, because sendError exists only on
		// HttpServletResponse.
		HttpServletResponse hres = (HttpServletResponse) res;

		// 機能チェック
		if( ! isEnabled() ) {
			logger.error("SMXBridge not use.");
			hres.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// scheme(プロトコル)チェック
		if( ! isScheme(req.getScheme()) ) {
			logger.error("scheme error");
			hres.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Reached only when both checks pass.
		chain.doFilter(req, res);
	}

	public void init( FilterConfig conf) throws ServletException {
		if( LOGGER_DEBUG )
			logger.debug("init");

		// 初期化失敗時の念のため、無効値を設定
		enabled = false;
		// These are set before reading, so an exception part-way through leaves the filter
		// disabled and with no schemes.
		schemes = null;

		// プロパティ読み込み
		try {
			// A missing property becomes "", which matches neither allowed value and so fails
			// start-up.
			String propValue = Utilities.getUserProperty(PROP_ENABLE) == null ? "" : Utilities.getUserProperty(PROP_ENABLE);

			// enabledにtrue、false以外を設定された場合は例外を投げる
			boolean bFlg = false;
			for( String def : ENABLE_DEFAULTS) {
				// The value is compared case-insensitively, so "TRUE" is accepted, and
				// Boolean.parseBoolean also ignores case, so "TRUE" yields true.
				if( def.equals(propValue.toLowerCase()) ) {
					bFlg = true;
					break;
				}
			}
			if( !bFlg ) {
				logger.fatal("abnormal property "+PROP_ENABLE);
				throw new ServletException(EXCEPTION_ABNORMAL);
			}
			enabled = Boolean.parseBoolean(propValue);

			// This is a comma-separated list. If it comes back null, isScheme rejects every
			// request.
			schemes = Utilities.getUserProperty(PROP_SCHEMES, PROP_DELIMIT);

		} catch (CommonException e) {
			e.printStackTrace();
			logger.fatal("failed load properties");
			throw new ServletException(e);
		}
	}

	/**
	 * メソッド enabled <BR>
	 * プロパティのENABLE値を返却
	 * @return ENABLE
	 */
	private boolean isEnabled() {
		return enabled;
	}

	/**
	 * メソッド isScheme <BR>
	 * プロパティのSchemeをチェック
	 * @param scheme チェック対象
	 * @return true:使用可能 false:使用不可能
	 */
	private boolean isScheme(String scheme) {
		boolean bRet = false;
		if( schemes != null ) {
			for( String schemItem : schemes ) {
				// The match is exact and case-sensitive against the value of getScheme, for
				// example "https".
				if( schemItem.equals(scheme ) ) {
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
}
