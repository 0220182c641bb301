/*
 * Keeps per-session pre-login property sets in a Hashtable and drops them once they go stale.
 * setSllInfoPreLogin first purges expired entries, then stores the new Properties under its own
 * session-ID property. getSllInfoPreLogin looks an entry up by the servlet session's ID, so the
 * two IDs must agree for a lookup to find it. An entry expires when its last-access time plus its
 * inactive interval is earlier than now; the interval is given in seconds, and 1800 seconds is
 * used when it is not positive or not a number.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * 【Firepass_4_SLLInfoクラスの説明】
 *
 * 共通のSLL画面を使用するFirepass4系に固有の文言や設定を管理する。
 *
 */
public final class Firepass_4_SLLInfo extends SLLInfo {
	public static final String revision = "$Revision: 1.8 $";

	/** ロガー */
	private static Logger logger = Logger.getLogger(Firepass_4_SLLInfo.class.getName());
	/**
	 * Read once at class load, so later changes to the logger level do not affect logDebug.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * Fallback entry lifetime in seconds, used when an entry's own interval is zero, negative or
	 * unreadable.
	 */
	private static final int DEFAULT_INTERVAL = 1800;
	/**
	 * Maps a session ID to that session's pre-login Properties. Hashtable rejects null keys and
	 * values, so a Properties without a session-ID entry makes put throw NullPointerException.
	 */
	private Hashtable sllInfoPreLoginHashTable;

	public Firepass_4_SLLInfo() {
		super();
		sllInfoPreLoginHashTable = new Hashtable();
	}

	protected void initCustom() {
	}

	/**
	 * ログ用
	 */
	private void logDebug() {
		if( !LOGGER_DEBUG ) return;
		logger.debug("==== Firepass_4_SLLInfo Instance Information ====");
	}

	public void setSllInfoPreLogin(Properties sllInfoPreLogin) {
		logger.debug("setSllInfoPreLogin start HashTable.size : " + sllInfoPreLoginHashTable.size());
		refreshSllInfoPreLoginHashTable();
		logger.debug("setSllInfoPreLogin after refresh HashTable.size : " + sllInfoPreLoginHashTable.size());
		sllInfoPreLoginHashTable.put(sllInfoPreLogin.getProperty("SecureMatrixSessionID"), sllInfoPreLogin);
		logger.debug("setSllInfoPreLogin end HashTable.size : " + sllInfoPreLoginHashTable.size());
	}

	public Properties getSllInfoPreLogin(HttpSession session) {
		logger.debug("getSllInfoPreLogin HashTable.size : " + sllInfoPreLoginHashTable.size());

		return (Properties) sllInfoPreLoginHashTable.get(session.getId());
	}

	public void refreshSllInfoPreLoginHashTable() {

		Enumeration e = sllInfoPreLoginHashTable.elements();
		long systemTime = System.currentTimeMillis();

		logger.debug("systemTime : " + systemTime);
		logger.debug("refreshSllInfoPreLoginHashTable start HashTable.size : " + sllInfoPreLoginHashTable.size());

		while (e.hasMoreElements()) {

			int interval;
			long lastAccessedTime;

			Properties p = (Properties) e.nextElement();

			try {
				// A missing value reaches parseInt as null and throws NumberFormatException too.
				// Either way the interval becomes 0, which selects the default lifetime below.
				interval = Integer.parseInt(p.getProperty("SecureMatrixMaxInactiveInterval"));
			} catch (NumberFormatException nfe) {
				logger.error("SLL_INFO_PRE_LOGIN_MAX_INACTIVE_INTERVAL is not number.");
				interval = 0;
			}

			logger.debug("interval : " + interval);

			try {
				// A missing or non-numeric last-access time removes the entry at once. Example:
				// last access 1,000,000 ms with interval 600 expires once now exceeds 1,600,000;
				// with interval 0 it lasts until now exceeds 2,800,000.
				lastAccessedTime = Long.parseLong(p.getProperty("SecureMatrixLastAccessedTime"));

				logger.debug("lastAccessedTime : " + lastAccessedTime);
				if (interval > 0) {
					if (lastAccessedTime + (interval * 1000) < systemTime)
						sllInfoPreLoginHashTable.remove(p.getProperty("SecureMatrixSessionID"));
				} else {
					if (lastAccessedTime + (DEFAULT_INTERVAL * 1000) < systemTime)
						sllInfoPreLoginHashTable.remove(p.getProperty("SecureMatrixSessionID"));
				}

			} catch (NumberFormatException nfe) {
				logger.error("SLL_INFO_PRE_LOGIN_LAST_ACCESSED_TIME is not number.");
				sllInfoPreLoginHashTable.remove(p.getProperty("SecureMatrixSessionID"));
			}
		}

		logger.debug("refreshSllInfoPreLoginHashTable end HashTable.size : " + sllInfoPreLoginHashTable.size());

	}

	public void refreshSllInfoPreLoginHashTable(HttpSession session) {
		logger.debug("refreshSllInfoPreLoginHashTable start param session :" + session.getId() + " HashTable.size : " + sllInfoPreLoginHashTable.size());
		// Removes this session's entry unconditionally, then sweeps the remaining entries for
		// expiry.
		sllInfoPreLoginHashTable.remove(session.getId());
		logger.debug("refreshSllInfoPreLoginHashTable end param session :" + session.getId() + " HashTable.size : " + sllInfoPreLoginHashTable.size());
		refreshSllInfoPreLoginHashTable();
	}
}
