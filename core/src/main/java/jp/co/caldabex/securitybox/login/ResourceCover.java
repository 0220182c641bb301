/*
 * Servlet that, during a login in progress, returns either an alias list or a stored status reply,
 * chosen by the request parameters REF and ITEM. GET is handled exactly like POST. doPost checks,
 * in order, that both parameters exist, that a session already exists, that it holds RO_KEEP and
 * CLIENT_ENV, and that REF matches the client environment; any failure is logged and answered with
 * 404. ITEM ALIAS at phase 21 renders an HTML alias list from getDBinfo. ITEM PSWD at phase 23
 * writes the session's stored status and message as two text lines. A TimeStamp in the request
 * attribute TIMESTMP carries timing across these methods.
 */
package jp.co.caldabex.securitybox.login;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.common.RO_getDBinfo;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ResourceCover extends HttpServlet {
	private static Logger logger = Logger.getLogger(jp.co.caldabex.securitybox.login.ResourceCover.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	private ServletConfig config;
	private ServletContext context;

	public ResourceCover() {
		super();
	}
	
	/**
	 * Servlet初期化処理
	**/
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.config = config;
		context = config.getServletContext();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) 
			throws ServletException, IOException {
		doPost(req, res);
	}
	
	/**
	 * 要求項目に応じてエイリアスリストまたはパスワード情報を返す
	**/
	public void doPost(HttpServletRequest req, HttpServletResponse res) 
			throws ServletException, IOException {
		long startTime = System.currentTimeMillis();
		TimeStamp timestmp = new TimeStamp(Level.WARN, 8);
		timestmp.add("#### ResourceCover Process Start" );
		// doAliasList reads this TimeStamp back from the request, so it must be stored before
		// dispatch. Otherwise that method fails on its first add.
		req.setAttribute("TIMESTMP", timestmp);

		if (LOGGER_INFO) logger.info("******** " + (new Date(startTime)).toString() + " ********");

	 	logDebug(req);

		String referenceNo = req.getParameter("REF");
		String itemNo = req.getParameter("ITEM");
		if (LOGGER_DEBUG) {
			logger.debug("<REF>: " + referenceNo);
			logger.debug("<ITEM>: " + itemNo);
		}
		
		// Every rejection sends the same 404, so the client cannot tell which check failed; only
		// the log line differs.
		if (referenceNo == null || itemNo == null) {
			// invalid access
			logger.error("不正アクセス ( パラメータがありません ) : " + req.getRemoteHost()); 
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

 		// getSession(false) never creates a session, so a request without an existing one is
 		// rejected instead of starting fresh.
 		HttpSession session = req.getSession(false);
		if (session == null) {
			logger.error("不正アクセス ( セッションタイムアウト ) : " + req.getRemoteHost()); 
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

 		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		if (roKeep == null || clEnv == null) {
			// error in session
			logger.error("不正アクセス ( セッションにデータがありません ) : " + req.getRemoteHost()); 
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

	 	clEnv.logDebug();

		// REF must match the reference number held in this session's client environment. A value
		// copied from another session fails here.
		if (!clEnv.isReferenceNo(referenceNo)) {
			// invalid reference number
			logger.error("不正アクセス ( データの整合性がとれません ) : " + req.getRemoteHost()); 
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// access stays false unless ITEM and phase match as a pair. A known ITEM at the wrong
		// phase is rejected the same way as an unknown ITEM.
		boolean access = false;
		if (itemNo.equals("ALIAS")) {
			// 別名選択用 エイリアスリスト表示			
			if (clEnv.getPhase() == 21) {
				access = true;
				doAliasList(req, res);
			}
		} else if (itemNo.equals("PSWD")) {
			// パスワード選択用 パスワード表
			if (clEnv.getPhase() == 23) {
				access = true;
				doPswdinf(req, res);
			}
		}
		
		if (!access) {
			// invalid access
			logger.error("不正アクセス ( データを取得できるケースではありません ) : " + req.getRemoteHost()); 
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// The end time is recorded only on the success path; the rejection paths return before
		// this.
		timestmp.add("#### ResourceCover Process End Time[ms]" );
		timestmp.out();
		return;
	}

	private void logDebug(HttpServletRequest req) {
		if (!LOGGER_DEBUG) return;
		logger.debug("<ReqMethod>  : " + req.getMethod());
		logger.debug("<ReqURI>     : " + req.getRequestURI());
		logger.debug("<ReqProtocol>: " + req.getProtocol());
		logger.debug("<Host>       : " + req.getHeader("Host"));
		logger.debug("<RemoteHost> : " + req.getRemoteHost());
		logger.debug("<ReqURL>     : " + req.getRequestURL());
		logger.debug("<Scheme>     : " + req.getScheme());
		logger.debug("<ServerName> : " + req.getServerName());
		logger.debug("<ServerPort> : " + req.getServerPort());
		logger.debug("<ContextPath>: " + req.getContextPath());
		logger.debug("<ServletPath>: " + req.getServletPath());
		logger.debug("<PathInfo>   : " + req.getPathInfo());
		logger.debug("<QueryString>: " + req.getQueryString());
		logger.debug("<ServletName>: " + config.getServletName());
		logger.debug("<Secure>     : " + req.isSecure());
	}


	/**
	 * キャッシュ制御を行う。
	**/
	public void setCacheControl(HttpServletResponse res) {
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);
	}

	/**
	 * doAliasList()
	 * getDBinfo()でエイリアスリストを取得して、HTML形式で出力する。
	**/
	protected void doAliasList(HttpServletRequest req, HttpServletResponse res) 
			throws IOException {
		TimeStamp timestmp = (TimeStamp)req.getAttribute("TIMESTMP");
		
		// doPost has already checked that the session and both attributes exist, so these lookups
		// assume non-null values. Calling this method without those checks would fail here.
		HttpSession session = req.getSession(false);
		RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV"); 		
		RO_getDBinfo ro = null;
		// A failing getDBinfo is only printed. ro stays null and the page still renders, showing
		// an empty list.
		try {
			timestmp.add("#### getDBinfo() Start Time[ms]" );
			NWAPI nwapi = clEnv.nwapi;
			ro = nwapi.getDBinfo(roKeep.getLoginID(), "getOwnAlias");
			timestmp.add("#### getDBinfo() End Time[ms]" );
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String[] alias  = null;
		if (ro != null && ro.status == 0) {
			alias = ro.info;
		}
		// A non-zero status and a null info array both end as an empty array, which selects the
		// no-alias message below.
		if (alias == null) alias = new String[0];

		MessageBundle bundle = new MessageBundle(new String[] { "msg/hybrid", "msg/login" }, req.getLocale());
		res.setContentType("text/html;charset=" + bundle.getMessage("charset"));
		setCacheControl(res);
		
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		out.print(bundle.getMessage("charset"));
		out.println("\">");
		out.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
		out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
		out.println("<title>");
		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
		// The hidden-list title is used only when SHOW_SMX is on and the panel mode is normal.
		// Otherwise the plain alias-list title is shown.
		if(loginPanelDesign.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal"))out.print(bundle.getMessage("ALIAS_LIST_HIDDEN"));
		else out.print(bundle.getMessage("ALIAS_LIST")); 
		out.println("</title>");
		out.println("</head>");
		if(LoginServlet.useLoginPanel.equals("normal")){
			out.println("<script language=\"JavaScript\"><!--");
			out.println("	window.opener.imgPreload();");
			out.println("//--></script>");
		}
		out.println("<body onContextMenu=\"return false\">");
		out.println("<div align=\"center\">");
		out.println("<form name=\"LIST\">");

		if(LoginServlet.useLoginPanel.equals("normal"))
			out.print("<font size=\"" + clEnv.getProperty("FONT_SIZE") +"\"> ");
		out.print(bundle.getMessage("LBL_LOGIN"));
		// The login ID and each alias are HTML-escaped because they are written into page text and
		// option attribute values.
		out.print(" ");	out.print(Escape.HTML.convert(roKeep.getLoginID()));
		out.println("<br>");
		if (alias.length <= 0) {
			out.print(bundle.getMessage("MSG_NO_ALIAS"));
			out.println("<br>");
		} else {
			out.print(bundle.getMessage("MSG_ALIAS", Integer.toString(alias.length)));
			out.println("<br>");

			// Visible rows are capped at 10. For example, 25 aliases give size 10 with scrolling,
			// and 3 aliases give size 3.
			int len = 10;
			if (alias.length < len) len = alias.length; 
			
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("	<select name=\"ALIAS\" style=\""+getSizeMsg(clEnv)+"\" size=\"");
			}else{
				out.print("	<select name=\"ALIAS\" size=\"");
			}
			out.print(len);
			out.println("\">");

			for (int i = 0; i < alias.length; i++) {
				out.print("	<option value=\"");
				out.print(Escape.HTML.convert(alias[i]));
				out.print("\">");
				out.print(Escape.HTML.convert(alias[i]));
				out.println("</option>");
			}

			out.println("	</select><br>");
		}
		if(LoginServlet.useLoginPanel.equals("normal")){
			out.print("</font>");
			out.print("<input type=\"button\" style=\""+getSizeMsg(clEnv)+getBoldType(clEnv)+"\" value=\"");
		}else{
			out.print("<input type=\"button\" value=\"");
		}
		out.print(bundle.getMessage("BTN_CLOSE"));
		out.println("\" onClick=\"window.close()\"><br>");
		out.println("</form><br>");
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
		if (LOGGER_INFO) {
			logger.info("---- doAliasList() Passed ----");
		}
	}

	/**
	 * doPswdinf()
	 * セッションの通信データ（ステータスとメッセージ）をテキスト形式で出力する
	**/
	protected void doPswdinf(HttpServletRequest req, HttpServletResponse res) 
			throws IOException{

		final int BUF_SIZE = 1024;
		HttpSession session = req.getSession(false);
		ClientEnv_keep clEnv = (ClientEnv_keep)session.getAttribute("CLIENT_ENV");
		
		// Element 0 is taken as the status and element 1 as the message. When nothing is stored,
		// status 0 with an empty message is sent.
		Vector comm = clEnv.getCommunicate();
		if(comm == null) {
			comm = new Vector();
			comm.addElement(new Integer(0));
			comm.addElement("");
		}

		res.setContentType("text/plain;charset=ISO-8859-1");
		// For the Foff setting with an agent that isWindowsIE accepts, only Expires is set and the
		// no-cache headers are left out. Every other client gets the full setCacheControl headers.
		if (LoginServlet.useActiveX != null && LoginServlet.useActiveX.equals("Foff") &&
			SpecifyBrowser.isWindowsIE(req.getHeader("user-agent"))) {
			if (LOGGER_INFO) logger.debug("Foff & IE ");
			res.setDateHeader("Expires", 0);
		} else {
			setCacheControl(res);
		}
		StringBuffer sb = new StringBuffer(256);
		// The body is two CRLF-terminated lines. For example, status 0 with message X gives 0,
		// CRLF, X, CRLF.
		sb.append(comm.elementAt(0).toString()).append("\r\n"); //status
		sb.append(comm.elementAt(1)).append("\r\n"); //emsg
		logger.info("text:" + sb.toString());
		// Encoded in the charset named in the content type. Content-Length is taken from the byte
		// array, so it counts bytes, not characters.
		byte[] buff = sb.toString().getBytes("ISO-8859-1");
		res.setContentLength(buff.length);
		
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
		if (LOGGER_INFO) logger.info("---- doPswdinf() Send ok ----");
	}
	
	/**
	 * Maps the FONT_SIZE property to a CSS font-size fragment. Values 2, 3 and 4 give 12, 5 gives
	 * 15, and anything else gives 18. For example, FONT_SIZE 5 yields font-size:15;.
	 */
	private String getSizeMsg(ClientEnv_keep clEnv){
		String str = "";
		str += "font-size:";
		if (clEnv.getProperty("FONT_SIZE").equals("2")) {
			str += "12;";
		}else if (clEnv.getProperty("FONT_SIZE").equals("3")) {
			str += "12;";
		}else if (clEnv.getProperty("FONT_SIZE").equals("4")) {
			str += "12;";
		}else if (clEnv.getProperty("FONT_SIZE").equals("5")) {
			str += "15;";
		}else{
			str += "18;";
		}
		return str;
	}
	
	/**
	 * Returns an empty string unless BOLD_TYPE is on, so concatenating it after getSizeMsg adds
	 * nothing in that case.
	 */
	private String getBoldType(ClientEnv_keep clEnv) {
		String str = "";
		if (clEnv.getProperty("BOLD_TYPE").equals("on")) {
			str = "font-weight:bold;";
		}
		return str;
	}
}
