/*
 * Servlet that drives the seamless VPN login on top of GsbLoginServlet. doStart redirects into the
 * login sequence, and the challenge and password-check phases pick a mobile or HTML message
 * handler and move the client to phase 41. confirm then sends the password and the extra
 * VPN-client parameters to the back end through sllConfirm. The session carries the shared state:
 * CLIENT_ENV, RO_KEEP and the User stored through AttributeAdapter must be in place, because later
 * steps call getSession(false) and use these attributes without null checks. A password-change
 * order ("CHANGE") takes a separate path in each phase, and doFinish logs the login and shows the
 * news screen.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.SO_sllConfirm;
import jp.co.caldabex.nanako.util.ResponseHeader;
import jp.co.caldabex.securitybox.gsb.GsbLoginServlet;
import jp.co.caldabex.securitybox.gsb.NewsData;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.FindMsg;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.ReportMsg;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.securitybox.sll.radiusclient.VpnClientDB;
import jp.co.caldabex.securitybox.sll.radiusclient.VpnClientManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public final class SeamlessLoginServlet extends GsbLoginServlet {

	public static final String revision = "$Revision: 1.20 $";

	private static Logger logger = Logger.getLogger( SeamlessLoginServlet.class.getName() );
	/**
	 * Both flags are read once when the class loads, so changing the log level later does not
	 * change these guards.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();
    
	/**
	 * Static and replaced on every init; Utilities.getProperties() serves as its defaults, so
	 * lookups fall back to those values.
	 */
	public static java.util.Properties nanakoprop;

	private static final String[] baseNames = { "msg/login", "msg/hybrid" };
	private ServletConfig config;
	private ServletContext context;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.config = config;
		context     = config.getServletContext();

		setModuleName("GSB");

		// Keeps the first inherited entry and sets the second to 41, the phase that the
		// report-message factories below assign.
		phasePasswordCheck = new int[] { phasePasswordCheck[0], 41 };

		nanakoprop = new java.util.Properties( Utilities.getProperties() );
	}

	/**
	 * The empty body means the client environment is left in the session instead of being removed
	 * by the inherited behaviour.
	 */
	protected void removeClientEnv(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException {
	}

	/**
	 * A password change uses the message from FindMsg; otherwise the handler depends on whether
	 * the terminal is HTML-only, and the phase moves to 41.
	 */
	protected ReportMsg getChallengeOutputReportMsg(ClientEnv_keep clEnv, ReportMsg rm) {
		Object reportMsg;

		if (clEnv.isOrder("CHANGE")) {
			reportMsg = FindMsg.getReportMsg(clEnv, 12);
		} else {

			if (SpecifyBrowser.isHTML(clEnv.getTerminal())) {
				logger.debug("create SeamlessLoginMobileMsg.");
				reportMsg = new SeamlessLoginMobileMsg(clEnv);
			} else {
				logger.debug("create SeamlessLoginHtmlMsg.");
				reportMsg = new SeamlessLoginHtmlMsg(clEnv);
			}

			clEnv.setPhase(41);
		}

		return (ReportMsg) reportMsg;
	}

	@Override
	protected RO_getChallenge doChallengeCode(HttpServletRequest req, HttpServletResponse res)
			throws IOException {

		HttpSession session = req.getSession(false);
		ClientEnv_keep clEnv = (ClientEnv_keep) session.getAttribute("CLIENT_ENV");

		// The User is stored before the inherited challenge step, so that
		// isPasswordCheckParamCheck and confirm can later read it from the session.
		AttributeAdapter.setUser(session,  new User( clEnv ));
		
		RO_getChallenge ro = super.doChallengeCode(req, res);

		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
		// If no RO_KEEP was stored, the challenge is returned without an access-log entry.
		if (roKeep != null) {
			writeLog(req, roKeep.getLoginID(), roKeep.getGroupId(), "AA0101",
					"AS0101", roKeep.getOrder());
		}

		return ro;
	}

	/**
	 * Uses the same selection as getChallengeOutputReportMsg, so both phases end in phase 41 with
	 * the same handler type.
	 */
	protected ReportMsg getPasswordCheckInputReportMsg(ClientEnv_keep clEnv) {
		Object reportMsg;

		if (clEnv.isOrder("CHANGE")) {
			reportMsg = FindMsg.getReportMsg(clEnv, 12);
		} else {
			if (SpecifyBrowser.isHTML(clEnv.getTerminal())) {
				logger.debug("create SeamlessLoginMobileMsg.");
				reportMsg = new SeamlessLoginMobileMsg(clEnv);
			} else {
				logger.debug("create SeamlessLoginHtmlMsg.");
				reportMsg = new SeamlessLoginHtmlMsg(clEnv);
			}
			clEnv.setPhase(41);
		}

		return (ReportMsg) reportMsg;
	}
	
	
	
	@Override
	protected boolean isPasswordCheckParamCheck( HttpServletRequest req, ReportMsg rm, String[] strAry, StringBuffer errMsg) 
	{
        // The inherited checks run first; any failure there stops the VPN parameter check.
        if (!super.isPasswordCheckParamCheck( req, rm, strAry, errMsg )) {
			return false;
		}
		

		HttpSession session = req.getSession(false);
		ClientEnv_keep clEnv = (ClientEnv_keep) session.getAttribute("CLIENT_ENV");
        
		// A password change needs no VPN parameters, so it passes once the inherited checks
		// succeed.
		if ( clEnv.isOrder("CHANGE") ) return true;
        
		// Copies each query property except REPORT into single-element String arrays, the same
		// shape as a servlet parameter map.
		Properties prop = (Properties) req.getAttribute("QUERY_STRING");
		HashMap map = new HashMap();
		Enumeration enume = prop.propertyNames();
		while ( enume.hasMoreElements() ) {
			String key = (String) enume.nextElement();
			if ( "REPORT".equals(key) ) {
				continue;
			}
			map.put(key, new String[] { prop.getProperty( key ) } );
		}
		
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
		// LOGINID and PASSWORD overwrite any query values with those names; PASSWORD comes from
		// strAry[0], which may already have been decrypted.
		map.put("LOGINID", new String[] { roKeep.getLoginID() });
		
		map.put("PASSWORD", new String[] { strAry[0] } );

		session.getServletContext();
		VpnClientDB vpnClientDB = VpnClientManager.getVpnClientDb(session);

		// The checker comes from the VPN client database for this session; checkAll records any
		// failure as an error code.
		VariableInputParameter params = vpnClientDB.getVariableInputParameter(session);
		params.checkAll(map);
		
		String emsg = params.getErrorCode();

		// A non-null error code fails the check, and the code is appended to errMsg for the
		// caller.
		if (emsg != null) {
			errMsg.append(emsg);
			return false;
		}
		
		User user = AttributeAdapter.getUser(session);
		// Stored under "login.sll.parameters", where confirm reads it back, so this check must
		// succeed before confirm runs for a normal login.
		user.setVariableInputParameter(params);
		return true;
	}
	
	
	

	protected RO_confirm confirm(HttpServletRequest req, NWAPI nwapi, RO_keep roKeep, boolean hashFlag,
			String password) throws Exception {

		HttpSession session = req.getSession(false);
		ClientEnv_keep clEnv = (ClientEnv_keep) session.getAttribute("CLIENT_ENV");
		String agent = req.getHeader("user-agent");
		
		if (clEnv.isOrder("CHANGE")) {

			// HTML-only agents use the "cc" method with no matrix mode; other agents pass the
			// servlet's authMethod and the request's matrix mode.
			if (SpecifyBrowser.isHTML(agent)) {
				// 暗証番号チェック処理
				return nwapi.confirm(roKeep.getLoginID(), roKeep.getReceipt(), roKeep.getConftype(),
						hashFlag, password, "", "cc", "", "GSB");
			} else {
				return nwapi.confirm(roKeep.getLoginID(), roKeep.getReceipt(), roKeep.getConftype(),
						hashFlag, password, "", authMethod, getMatrixGenMode(req), "GSB");
			}

		} else {
			
			User user = AttributeAdapter.getUser(session);
			
			// The key matches User.setVariableInputParameter, so this returns the checker saved by
			// isPasswordCheckParamCheck.
			VariableInputParameter params = (VariableInputParameter) user.getAttribute("login.sll.parameters");
			SO_sllConfirm so = (SO_sllConfirm) params.getSendObject();
			
			VpnClientDB vpnClientDB = VpnClientManager.getVpnClientDb(session);
			// The client id is resolved from the request's access path, so each VPN entry point is
			// identified separately.
			int iClientId = vpnClientDB.getClientId(AttributeAdapter.getAccessPath(req));
			
			RO_sllconfirm ro;
			
			if (SpecifyBrowser.isHTML(agent)) {
				ro = nwapi.sllConfirm(roKeep.getReceipt(), roKeep.getLoginID(), password,
						hashFlag, iClientId, so, "cc", getMatrixGenMode(req));
			} else {
				ro = nwapi.sllConfirm(roKeep.getReceipt(), roKeep.getLoginID(), password,
						hashFlag, iClientId, so, authMethod, getMatrixGenMode(req));
			}
			
			// Six fields of the seamless result are copied into RO_confirm, so both branches
			// return the same type; any other fields keep their defaults.
			RO_confirm roc = new RO_confirm();
			
			roc.status = ro.status;
			roc.emsg = ro.emsg;
			roc.challenge = ro.challenge;
			roc.chance = ro.chance;
			roc.lastDT = ro.lastDT;
			roc.charcheck = ro.charcheck;
			
			return roc;
		}
		
	}

	private String getCheckURI(HttpServletRequest req) {
		
		String base;
	
		if ( isUseSslAccelerator() ) {
		
			base        = "https://" + getSslaHostName(req);
		}
		else {
			// Without an accelerator, the URL stays relative to the current host.
			base        = "";
		}		
		

		String agent = req.getHeader("user-agent");
		if ( LOGGER_DEBUG ) {
			logger.debug("getCheckURI():User-Agent: " + agent);
		}

		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
		String designID = loginPanelDesign.GetDesignID();

		String query;

		if (SpecifyBrowser.isHTML( agent )) {
			query = "?PROC=doLoginID"
			      + "&EDITION=FullHTML"
			      + "&DESIGN=" + designID
				  +	"&APPLET=false"
				  + "&SCRIPT=false";
		} else {
			query = "?PROC=doLoginID"
			      + "&EDITION=Hybrid"
			      + "&DESIGN=" + designID
		          + "&APPLET=true"
		          + "&SCRIPT=true";
		}

 
		return base + servletPath + query;
	}

	protected void doStart(HttpServletRequest req, HttpServletResponse res) throws IOException {

		ResponseHeader.setNoCacheHeader( res ); // no cache をセットする
 
		String url = getCheckURI(req);

		// When the request has no cookie header, the session id is encoded into the URL so the
		// session can still be tracked.
		if ( req.getHeader( "cookie" ) == null ) {
			url = URIControl.encodeRedirectURL( res, null, url );
		}
		
		res.sendRedirect(url);
	}

	protected void doFinish(HttpServletRequest req, HttpServletResponse res) throws IOException {
		HttpSession session = req.getSession(false);
		
		// RO_KEEP must be present here; unlike doChallengeCode, there is no null check.
		RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");

		String id  = roKeep.getLoginID();
		int    grpId  = roKeep.getGroupId();

		writeLog(req, id, grpId, "AA0103", "AS0103",
				roKeep.getOrder());

		// The news object is stored in the session before the forward in doNews.
		News news = new News(id, new NewsData(req, roKeep));
		AttributeAdapter.setNews(session, news);

		if ( LOGGER_DEBUG ) logger.debug("News SET");

		doNews(req, res);
	}

	/**
	 * お知らせ画面を表示します。
	 * 
	 * @param req
	 *            HTTPリクエスト
	 * @param res
	 *            HTTPレスポンス
	 * @throws IOException
	 *             IOの異常
	 */
	protected void doNews(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String path;

		try {
			// HTML-only agents get the mobile page, or the iPhone page for iPhone agents; all
			// others get the standard page.
			if (SpecifyBrowser.isHTML(req.getHeader("User-Agent"))) {

				// MOBILE用を使う
				path = "/WEB-INF/jsp/hybrid/SLLNewsMobile.jsp";
				if (SpecifyBrowser.isIPhone(req.getHeader("User-Agent"))) {
					path = "/WEB-INF/jsp/hybrid/SLLNewsIPhone.jsp";
				}
				logger.debug("Dispatcher " + path);
				req.getRequestDispatcher(path).forward(req, res);
			} else {
				path = "/WEB-INF/jsp/hybrid/SLLNews.jsp";
				logger.debug("Dispatcher " + path);
				req.getRequestDispatcher(path).forward(req, res);
			}
		} catch (ServletException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 監査ログ書き込み
	 * 
	 * @param req
	 *            HTTPリクエスト
	 * @param id
	 *            LOGINID
	 * @param grpId
	 *            グループID
	 * @param action
	 *            アクションコード
	 * @param status
	 *            ステータスコード
	 * @param other
	 *            その他
	 */
	private void writeLog(HttpServletRequest req, String id, int grpId, String action, String status,
			String other) {
		// A null request is logged as an error and nothing is written to the access log.
		if (req == null) {
			logger.error("writeLog() --- request is null");
			return;
		}

		// Unwraps nested wrappers down to the innermost request, so the remote address comes from
		// the container's request.
		while (req instanceof HttpServletRequestWrapper) {
			req = (HttpServletRequest) ((HttpServletRequestWrapper) req).getRequest();
		}

		String ip = req.getRemoteAddr();

		if ( LOGGER_INFO ) {
			logger.info("writeLog() --- " + id + "," + ip + "," + action + "," + status + "," + other);
			
		}
		
		try {
			// The optional TIMESTMP attribute records timing around the log write when it is
			// present.
			TimeStamp ts = (TimeStamp) req.getAttribute("TIMESTMP");
			if ( ts != null ) ts.add( "#### AccessLog Start Time[ms]" );  // RunTime Debug Code
			
			LogManager.writeAccessLogSrv("GSB", id, grpId, ip, action, status, other);

			if ( ts != null ) ts.add( "#### AccessLog End Time[ms]" );  // RunTime Debug Code
			
		} catch (CommonException ce) {
			logger.error("writeLog() ---" + ip + "," + ce.getErrorCode());
			ce.printStackTrace();
		} catch (Exception e) {
			logger.error("writeLog() ---" + ip + "," + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * ログイン後のサーバー環境変数から、Doubleログインパスを作成する。
	 * 
	 * @return String -- 作成されたdoubleパスを返す
	 */
	public String getBookMarkPath(HttpServletRequest req) {

		// Returns null for the VPN named "Firepass_4"; otherwise it joins the servlet base and the
		// access path.
		String strAccessPath = AttributeAdapter.getAccessPath(req);

		HttpSession session = req.getSession(false);
		VpnClientDB vpnClientDB = VpnClientManager.getVpnClientDb(session);
		logger.debug("VPN name : " + vpnClientDB.getVpnName(session));
		if (vpnClientDB.getVpnName(session).equals("Firepass_4")) {
			// FirePass任変環境環境用の処理
			return null;
		}

		// 一般用の処理
		return VpnClientManager.getServletBase() + strAccessPath;

	}

}
