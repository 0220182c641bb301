/*
 * Holds the process-wide VpnClientDB built from NAS info fetched through NWAPI2, plus the servlet
 * base path used to trim request URIs. The static initializer builds it at class load and logs
 * instead of rethrowing failures, which leaves vpnClientDb null. setupClientInfo can be called
 * again to rebuild, and the reference is replaced only after a full build succeeds.
 */
package jp.co.caldabex.securitybox.sll.radiusclient;

import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_NASINFO;

import org.apache.log4j.Logger;

//###############################################################
//
// セキュリティЯＢＯＸ連携 ＶPNクライアント基幹クラス
//  ＶＰＮクライアントの認識
//	SSLVPNクライアント情報の提供
//
//###############################################################
public final class VpnClientManager {

	// ロガー
	private static Logger logger = Logger.getLogger(VpnClientManager.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private static String servletBase = null;
	private static VpnClientDB vpnClientDb = null;

	// 静的イニシャライザ
	static {
		try {
			setupClientInfo();
		} catch (Exception e) {
			logger.fatal("init getSllInfo() Error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void setupClientInfo() throws Exception {
		long msec = System.currentTimeMillis();
		RO_NASINFO ro = null;
		try {
			ro = new NWAPI2().getNasInfo();
			logger.debug("NWAPI2#getNasInfo() is success!");
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.fatal("getSllInfo() Error: " + ex.getMessage());
			throw ex;
		}
		
		VpnClientDB vpnClientDbTmp = new VpnClientDB(ro);
		// The build happens outside the lock, so a failed build leaves the previous instance in
		// place.
		synchronized (VpnClientManager.class) {
			vpnClientDb = vpnClientDbTmp;
			logger.info("sll_info update : success");
		}
		logger.debug("init time: " + (System.currentTimeMillis() - msec) + " ms");
	}

	// ServletContext 向けURIの取得、保存用 setter, getter
	public static String getServletBase() {
		return servletBase;
	}

	public static void setServletBase(String base) {
		// Drops one trailing slash, e.g. "/app/" becomes "/app", so the prefix length used by
		// isCertificationPath excludes it.
		if (base.endsWith("/")) {
			servletBase = base.substring(0,base.length()-1);
		} else {		
			servletBase = base;
		}
	}

	public static VpnClientDB getVpnClientDb(HttpSession session) {
		// The first call pins the current database to the session; later rebuilds reach only
		// sessions without a cached one.
		VpnClientDB vcDB = (VpnClientDB) session.getAttribute("sll.vpn.client.db");
		if (vcDB == null){
			vcDB = vpnClientDb;
			session.setAttribute("sll.vpn.client.db", vcDB);
		}
		return vcDB;
	}

}
