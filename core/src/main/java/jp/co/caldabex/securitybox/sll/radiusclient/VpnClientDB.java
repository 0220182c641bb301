/*
 * Builds an in-memory index of VPN device types and VPN client entries from one RO_NASINFO
 * snapshot, then answers per-request lookups keyed by access path. The constructor must fill
 * vpnDeviceInfo before sslvpnInfo, because each client entry takes its SLLInfo class name from the
 * device with the same VPN ID. Most public methods read the access path from the session or
 * request, find the matching SSLVPNInfo, then the VpnDeviceInfo for its VPN ID, and delegate to
 * it. The arrays are not replaced after construction; VpnClientManager rebuilds by creating a new
 * instance.
 */
package jp.co.caldabex.securitybox.sll.radiusclient;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import jp.co.caldabex.nanako.common.RO_NASINFO;
import jp.co.caldabex.securitybox.sll.AttributeAdapter;
import jp.co.caldabex.securitybox.sll.LoginTemplate;
import jp.co.caldabex.securitybox.sll.SLLInfo;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

import org.apache.log4j.Logger;

//###############################################################
//
// VPNクライアントの情報を保持するクラス
//
//###############################################################
public class VpnClientDB {

	// ロガー
	private static Logger logger = Logger.getLogger(VpnClientDB.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	// インスタンス変数
	private String realmSeparator = null;
	/**
	 * One entry per vpnList row, searched linearly by VPN ID.
	 */
	private VpnDeviceInfo[] vpnDeviceInfo = null;	// vpnList用
	/**
	 * One entry per vpnInfo row, searched linearly by access path or client ID; the first match
	 * wins.
	 */
	private	SSLVPNInfo[] sslvpnInfo = null;		// VPNクライアント情報 vpnInfo用

	// コンストラクタ
	public VpnClientDB (RO_NASINFO ro) throws SQLException, IOException {

		realmSeparator = ro.realmSeparator;
		logger.debug("realmSeparator: " + realmSeparator);
		logger.debug("ro.clientUseGroup.size() : " + ((ro.clientUseGroup == null) ? "null" :  String.valueOf(ro.clientUseGroup.size())));
		logger.debug("ro.vpnList.size() : " + ((ro.vpnList == null) ? "null" :  String.valueOf(ro.vpnList.size())));
		logger.debug("ro.vpnInfo.size() : " + ((ro.vpnInfo == null) ? "null" :  String.valueOf(ro.vpnInfo.size())));
		// ro.exception is dereferenced here, so the constructor needs it to be non-null.
		logger.debug("ro.exception: " + ro.exception.getErrorCode() + ro.exception.getErrorMessage());
		
		// VpnList からVPN装置（種類）を認識
		vpnDeviceInfo = new VpnDeviceInfo[ro.vpnList.size()];
		try {
			// Rewinds the cursor so reading starts at the first row; the array is sized from
			// size(), and any slot whose next() returns false stays null.
			ro.vpnList.beforeFirst();
			for (int i=0; i<vpnDeviceInfo.length; i++) {
				if (ro.vpnList.next()) {
					vpnDeviceInfo[i] = new VpnDeviceInfo(ro.vpnList); // VpnDeviceInfo にVPN装置の詳細情報を引き渡し
					logger.debug(vpnDeviceInfo[i].toString());
				}
			}
		} catch (SQLException e) {
			// Logs and rethrows the same exception, so no half-built object reaches the caller.
			logger.error("VpnDeviceInfo init Error: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}

		// vpnInfoから、VPNクライアント情報生成
		sslvpnInfo = new SSLVPNInfo[ro.vpnInfo.size()];
		try {
			ro.vpnInfo.beforeFirst();
			for (int i=0; i<sslvpnInfo.length; i++) {
				if (ro.vpnInfo.next()) {
					// VpnDeviceInfoから引き渡すInfoClassNameを取得
					String vpnDevInfoClassName = null;
					int iVpnId = ro.vpnInfo.getInt("VPN_ID");
					// The loop does not break, so if two devices share a VPN ID the later one's
					// class name is used; with no match the name stays null and is passed on as
					// null.
					for (int devIndex=0; devIndex < vpnDeviceInfo.length; devIndex++){
						if (vpnDeviceInfo[devIndex].getVpnId() == iVpnId ) {
							vpnDevInfoClassName = vpnDeviceInfo[devIndex].getInfoClassName();
						}
					}
					sslvpnInfo[i] = new SSLVPNInfo(ro.vpnInfo, ro.clientUseGroup, vpnDevInfoClassName); // SLLVPNInfo にVPN装置の詳細情報を引き渡し
					logger.debug(sslvpnInfo[i].toString());
				}
			}
		} catch (SQLException e) {
			logger.error("SSLVPNInfo init Error: " + e.getMessage());
			e.printStackTrace();
			throw e;

		} catch (IOException e) {
			logger.error("SSLVPNInfo init Error: " + e.getMessage());
			e.printStackTrace();
			throw e;

		}
	}

	/**
	 * Exact, case-sensitive match on the stored access path; returns the first match or null.
	 */
	protected SSLVPNInfo getSSLVPNInfo(String strAccessPath) {
		logger.debug("-- Enter getSSLVPNInfo(accesspath) --");
		logger.debug("strAccessPath : " + strAccessPath);
		for (int i=0; i<sslvpnInfo.length; i++) {
			if (sslvpnInfo[i].getAccessPath().equals(strAccessPath)) {
				return sslvpnInfo[i];
			}
		}
		return null;
	}

	/**
	 * Linear search by VPN ID; returns null when no device has it.
	 */
	protected VpnDeviceInfo getVpnDeviceInfo(int vpnId) {
		for (int i=0; i<vpnDeviceInfo.length; i++) {
			if (vpnId == vpnDeviceInfo[i].getVpnId()) {
				return vpnDeviceInfo[i];
			}
		}
		return null;
	}

	/**
	 * Same linear search, keyed by client ID instead of access path.
	 */
	protected SSLVPNInfo getSSLVPNInfo(int clientId) {
		for (int i=0; i<sslvpnInfo.length; i++) {
			if (clientId == sslvpnInfo[i].getCilentId()) {
				return sslvpnInfo[i];
			}
		}
		return null;
	}

	// 外部用

	public int getClientId(String accessPath) {
		for (int i=0; i < sslvpnInfo.length; i++) {
			if (sslvpnInfo[i].getAccessPath().equals(accessPath)) {
				return sslvpnInfo[i].getCilentId();
			}
		}
		// -1 signals that no client has this access path.
		return -1;
	}

	/**
	 * Each call yields a new parameter object from the device's factory.
	 */
	public VariableInputParameter getVariableInputParameter(HttpSession session){
		// セッション情報よりアクセスパスを取得
		String accesspath = AttributeAdapter.getAccessPath(session);
		SSLVPNInfo sllvpninfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sllvpninfo.getVpnId());
		return deviceInfo.getVariableInputParameter();
	}
	
	// テンプレートを取得
	public LoginTemplate getLoginTemplate(HttpSession session) {

		logger.debug("-- Enter VpnClientManager.getLoginTemplate(session) --");
		
		String accesspath = AttributeAdapter.getAccessPath(session);
		logger.debug("accesspath : " + accesspath);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		logger.debug("sslvpnInfo : " + sslvpnInfo);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		return deviceInfo.getTemplate();
	}
	
	public SLLInfo getSLLInfo(HttpSession session)	{
		String accesspath = AttributeAdapter.getAccessPath(session);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		return sslvpnInfo.getSllInfo();
	}
	
	public boolean isCertificationPath(String requestPath) {
		// Removes as many leading characters as the servlet base has, so requestPath is expected
		// to start with it, and VpnClientManager.setServletBase must have run first.
		String trimBase = requestPath.substring(VpnClientManager.getServletBase().length());
		for (int i=0; i<sslvpnInfo.length; i++) {
			// Matches the access path itself or the access path without its last character: with
			// base "/app", request "/app/vpn1" trims to "/vpn1", which matches stored "/vpn1/".
			if (trimBase.equals(sslvpnInfo[i].getAccessPath().substring(0, sslvpnInfo[i].getAccessPath().length()-1))
				 || trimBase.equals(sslvpnInfo[i].getAccessPath())) {
				 return true;
			}
		}
		return false;
	}
	
	public boolean isSllUse() {
		// True when at least one VPN client row was loaded.
		return sslvpnInfo.length > 0;
	}
	
	public boolean chkUseAuthority(HttpSession session, int GroupId) {
		String accesspath = AttributeAdapter.getAccessPath(session);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		BitSet acGrp =  sslvpnInfo.getAccessGroup();
		// Group IDs index bits directly; a null set allows all, and only a clear bit denies. With
		// bits {1,3}, GroupId 3 gives true and 2 gives false.
		if (acGrp != null && !acGrp.get(GroupId)) {
			return false;
		}	
		return true;
	}
	
	public final void includeFormPswdCheck(
		HttpServletRequest req, HttpServletResponse res, JspWriter out) throws ServletException, IOException {
		
		// Takes the access path from the request rather than the session, as do the other
		// request-based methods below.
		String accesspath = AttributeAdapter.getAccessPath(req);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		deviceInfo.includeFormPswdCheck(req, res, out);
	}
	
	public final void includeFormSubmit(
		HttpServletRequest req, HttpServletResponse res, JspWriter out) throws ServletException, IOException {
		
		String accesspath = AttributeAdapter.getAccessPath(req);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		deviceInfo.includeFormSubmit(req, res, out);
	}
	
	public String getJavaScriptName(HttpSession session){
		String accesspath = AttributeAdapter.getAccessPath(session);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		return deviceInfo.getJavascriptName();
	}
	
	/**
	 * True only if includeFormPswdCheck already ran on this same request, since VpnDeviceInfo
	 * keeps the status as a request attribute.
	 */
	public boolean isFormPswdCheck(HttpServletRequest req) {
		String accesspath = AttributeAdapter.getAccessPath(req);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		return deviceInfo.isFormPswdCheck(req);
	}
	
	public boolean isFormSubmit(HttpServletRequest req) {
		String accesspath = AttributeAdapter.getAccessPath(req);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		return deviceInfo.isFormSubmit(req);
	}
	
	public String getVpnName(HttpSession session) {
		String accesspath = AttributeAdapter.getAccessPath(session);
		SSLVPNInfo sslvpnInfo = getSSLVPNInfo(accesspath);
		VpnDeviceInfo deviceInfo = getVpnDeviceInfo(sslvpnInfo.getVpnId());
		return deviceInfo.getName();
	}
}
