/*
 * Classifies clients by their user-agent string and picks the page edition, FullHTML, Hybrid or
 * FullApplet, stored in ClientEnv_keep. reasonOfClient turns the script and applet flags into a
 * row of editionCheckList. It keeps the client's current edition if that row allows it, or falls
 * back to the row's first entry. correctEdition then forces FullHTML for any agent isHTML accepts.
 * The other predicates are independent prefix and substring tests. A null agent matches none of
 * them, except isHTML, which treats null as HTML.
 */
package jp.co.caldabex.securitybox.login;

import org.apache.log4j.Logger;

/**
 * SpecifyBrowser.java
**/
public class SpecifyBrowser {
	private static Logger logger = Logger.getLogger(jp.co.caldabex.securitybox.login.SpecifyBrowser.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	public static final String APPLET = "FullApplet";
	public static final String HYBRID = "Hybrid";
	public static final String HTML	  = "FullHTML";

	private static final int MASK_SCRIPT = 0x01;   // if this bit is ON, legal java script can be treated.
	private static final int MASK_APPLET = 0x02;   // if this bit is ON, legal java applet can be treated.

	/**
	 * Rows are indexed by the two mask bits, and each row lists the allowed editions with the
	 * fallback first. For example, applet without script (row 2) still allows only FullHTML.
	 */
	private static final String[][] editionCheckList = {
		{ HTML },												//  0: JavaScript:none & Applet:none
		{ HTML, HYBRID },										//  1: JavaScript:on  & Applet:none
		{ HTML },												//  2: JavaScript:none & Applet:on
		{ HTML, HYBRID, APPLET },								//  3: JavaScript:on  & Applet:on
	};
	private static final String[]   userAgent = {
		"",
	};
	private static final boolean[][] flg = {
		{false},
	};

	private SpecifyBrowser() {
	}

	/**
	 * reasonOfClient()
	 * JavaScript・アプレットの可否と端末から、クライアントのエディションを決定する
	 * 
	 * @param clEnv		クライアント環境
	**/
	public static void reasonOfClient(ClientEnv_keep clEnv) {
		// Applet support is cleared when script is off, so this method only ever reaches rows 0, 1
		// and 3.
		if (!clEnv.isJavaScript()) {
			clEnv.setJavaApplet(false);
		}

		int idx = 0;

		if (clEnv.isJavaScript())        idx |= MASK_SCRIPT;
		if (clEnv.isJavaApplet())     idx |= MASK_APPLET;
		
		// Scans the row for the edition the client already has; i reaching the row length means no
		// match. For example, script on, applet off and a FullApplet client give row 1 with no
		// match, so FullHTML is set.
		int i = 0;
		for ( i = 0; i < editionCheckList[idx].length; i++ ) {
			if ( clEnv.isClientEdition(editionCheckList[idx][i]) ) break;
		}
		
				if ( i >= editionCheckList[idx].length ) clEnv.setClientEdition(editionCheckList[idx][0]);

	  	// The terminal check overrides the flag-based result. An agent that isHTML accepts ends as
	  	// FullHTML whatever was chosen above.
	  	String edition = correctEdition( clEnv.getTerminal(), clEnv.getClientEdition() );
		clEnv.setClientEdition( edition );
	}


	/**
	 *  修正する
	 */
	public static String correctEdition(String agent, String edition) {
		String	newEdition = edition;
		// Returns the given edition unchanged unless the agent is HTML-only and the edition is not
		// already FullHTML.
		if ( isHTML( agent ) && (! HTML.equals( edition )) ) newEdition = new String( HTML );
		return newEdition;
	}


	/**
	 * An agent counts as HTML-only if it is null, a phone agent, a PDA agent, or contains the
	 * token tested below.
	 */
	public static boolean isHTML(String agent) {
		if (agent == null) return true;

		// Telephone
		if (isTelephone(agent)) return true;

		// PDA
		if (isPDA(agent)) return true;

		// others...
		if (agent.indexOf("Opera") != -1) return true;

		return false;
	}


	/**
	 * isTelephone()
	 * @param agent		UserAgent HTTPヘッダーから （指定がなければfalse）
	 * @return　ユーザーエージェントより携帯電話と思われるものの場合チェックをして戻す
	**/
	public static boolean isTelephone(String agent) {
		if (agent == null) return false;

		// DoCoMo
		if (agent.startsWith("DoCoMo")) return true;

		// J-PHONE
		if (agent.startsWith("J-PHONE")) return true;

		// Vodafone
		if (agent.startsWith("Vodafone")) return true;

		// SoftBank
		if (agent.startsWith("SoftBank")) return true;

		// EzWeb
		if (agent.indexOf("UP.Browser") != -1) return true;

		// WILLCOM
		if (agent.indexOf("DDIPOCKET") != -1) return true;
		if (agent.indexOf("WILLCOM") != -1) return true;

		if (agent.indexOf("MobilePhone") != -1) return true;

		return false;
	}

	/**
	 * isIPhone()
	 * iPhone (iPod touch を含む) かどうか?
	**/
	public static boolean isIPhone(String agent) {
		if (agent == null) return false;

		if (agent.indexOf("iPhone") != -1) return true;
		if (agent.indexOf("iPod") != -1) return true;

		return false;
	}

	/**
	 * isEzWeb()
	 * EzWebかどうか?
	**/
	public static final boolean isEzWeb(String agent) {
		if (agent == null) return false;
		
		if (agent.indexOf("UP.Browser") != -1) return true;
		
		return false;
	}


	/**
	 * After the explicit PDA markers, agents with the desktop prefix and phone agents are
	 * excluded. Any other non-null agent counts as a PDA, so an unrecognised string such as abc
	 * returns true.
	 */
	public static boolean isPDA(String agent) {
		if (agent == null) return false;

		// PDA ( sharp PDA )
		if (agent.startsWith("sharp pda")) return true;
		
		// PDA ( Xiino )
		if (agent.startsWith("Xiino")) return true;

		// PDA ( CASSIOPEIA )
		if (agent.indexOf("CASSIOPEIA BE") != -1) return true;	

		// PDA ( 240x320 )
		if (agent.indexOf("240x320") != -1) return true;

		// PDA ( Windows CE )
		if (agent.indexOf("Windows CE") != -1) return true;

		// PC
		if (agent.startsWith("Mozilla")) return false;
	
		// Telephone
		if (isTelephone(agent)) return false;

		return true;
	}

	/**
	 * isSidewaysPDA()
	 *	sharp PDA のバージョンが6.1未満かを判定する
	**/
	public static boolean isSidewaysPDA(String agent) {
		if (agent == null) return false;
		if (agent.startsWith("sharp pda")) {
			// Takes the three characters after the first slash as the version and compares them as
			// text. So 5.9 is below 6.1, while 6.1 and 7.0 are not.
			int index = agent.indexOf('/') + 1;
			String ver = agent.substring(index, index + 3);
			if (ver.compareTo("6.1") < 0) return true;
		}
		return false;
	}

	/**
	 * isWindowsIE()
	 * 	Windows IEかどうか
	**/
	public static boolean isWindowsIE(String agent) {
		// All three conditions must hold: the desktop prefix, the MSIE token and the Windows
		// token. Missing any one of them gives false.
		if (agent == null || agent.length() == 0) return false;	
		// IE
		if (!agent.startsWith("Mozilla")) return false;
		if (agent.indexOf("MSIE") < 0) return false;

		// Windows
		if (agent.indexOf("Windows") < 0) return false;

		return true;
	}

	/**
	 * isLowLevelCookie()
	 * cookieの扱いが制限される端末かどうか
	**/
	public static boolean isLowLevelCookie(String agent) {
		if (agent == null) return false;
		if (agent.startsWith("sharp pda")) return true;
		return false;
	}
}
