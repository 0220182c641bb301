/*
 * Adds a service-provider login flow on top of the GSB login servlet, chosen by the PROC value.
 * Requests with no PROC, or with a PROC it does not handle, go to the parent's authentication.
 * Across requests the flow keeps its state in the session's NanakoStatus. doFinish and doNews move
 * the phase to GETSAML and stamp a SAML response start date. A later doSAMLResponse is processed
 * only in that phase, after which the phase drops back to IDLE. Redirects are built from
 * getForwardURI, and each step records an access-log entry through writeLog.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class SPServlet extends GsbLoginServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger
        = Logger.getLogger(SPServlet.class.getName());
    /**
     * Both flags are read once when the class loads, so a log level changed later does not change
     * which debug or info messages this class builds.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO  = logger.isInfoEnabled();

    // override
    public void init(ServletConfig config) throws ServletException {
        if(LOGGER_DEBUG)
            logger.debug("init start.");
        // The module name and bookmarkPath are assigned after the parent's init, so these are the
        // values in place once init returns.
        super.init(config);

        setModuleName("GSB");
        bookmarkPath = null;
    }

    // override
    public void doAuthentication( HttpServletRequest  req
                            , HttpServletResponse res )
       throws ServletException, IOException {
        if(LOGGER_DEBUG)
            logger.debug("doAuthentication start.");

        // PROC is read from a Properties object stored as the QUERY_STRING request attribute, not
        // from getParameter; this method needs that attribute to be present and to be a
        // Properties.
        String proc = ( (Properties)req.getAttribute("QUERY_STRING") ).
                                                getProperty("PROC");
        if (proc == null) {
            super.doAuthentication(req, res);
            return;
        }

        // getSession(false) never creates a session, so nanako is null without one; the doFinish,
        // doNews and doSAMLResponse branches use nanako directly and need a session already
        // holding it.
        HttpSession session = req.getSession(false);
        NanakoStatus nanako = (session != null)
                ? (NanakoStatus) session.getAttribute("Nanako") : null;

        if (proc.equals("doStart")) {
            doStart(req, res);
            return;
        } else if (proc.equals("do2ndStart")) {
            do2ndStart(req, res);
            return;
        } else if (proc.equals("doFinish")) {
            // As LoginServlet's doFinish: only after the password check has ended (phase 99, the
            // page's REF). Without this a login ID given to doChallengeCode would be taken as
            // logged in, and the SP would get an assertion for it.
            if (! judgeDoEvil(req, res, 99)) {
                return;
            }
            // The order is needed: the page is written, the client environment is cleared, and
            // only then does the phase become GETSAML, which lets the next doSAMLResponse through.
            doFinish(req, res);
            removeClientEnv(req, res);
            nanako.setPhase(NanakoStatus.Phase.GETSAML);
            return;
        } else if (proc.equals("doNews")) {
            doNews(req, res);
            nanako.setPhase(NanakoStatus.Phase.GETSAML);
            return;
        } else if (proc.equals("doSAMLResponse")) {
            // This is the phase gate. For example, a doSAMLResponse sent before doFinish or
            // doNews, or sent a second time (the phase is then IDLE), gets the NG page instead.
            NanakoStatus.Phase phase = nanako.getPhase();
            if (phase == NanakoStatus.Phase.GETSAML) {
                doSAMLResponse(req, res);
                nanako.setPhase(NanakoStatus.Phase.IDLE);
            } else
                doSAMLResponseNG(req, res);
            return;
        } else if (proc.equals("doSessionTimeOut")) {
            // セッション切れ検出時に SAMLResponse があった場合エラー
            if (isQueryParmdoSAMLResponse(req)) {
                // The NG page is written before the session is invalidated, because
                // doSAMLResponseNG still reads NanakoStatus from the session to clear its fields.
                doSAMLResponseNG(req, res);
                if (session != null)
                    session.invalidate();
                return;
            }
        } else if (proc.equals("doCantLogin")) {
            // ログイン不可検出時に SAMLResponse があった場合NG
            if (isQueryParmdoSAMLResponse(req)) {
                doSAMLResponseNG(req, res);
                if (session != null)
                    session.invalidate();
                return;
            }
        }

        // This point is reached by doSessionTimeOut and doCantLogin requests that carry no
        // doSAMLResponse parameter, and by any PROC value not matched above.
        super.doAuthentication(req, res);
        return;
    }


    /**
     * This checks the request's own parameters, not the QUERY_STRING attribute used for dispatch.
     * It returns true only when a PROC parameter's value equals doSAMLResponse, and only the first
     * value of a repeated PROC is compared.
     */
    private boolean isQueryParmdoSAMLResponse(HttpServletRequest req) {
        boolean isQuery = false;
        Enumeration enume = req.getParameterNames();
        if(LOGGER_DEBUG)
            logger.debug("isQueryParmdoSAMLResponse start.");
        while(enume.hasMoreElements()) {
            String prm = (String)enume.nextElement();
            if(LOGGER_DEBUG)
                logger.debug("prm=" + prm);
            if(prm.equals("PROC")) {
                String val = req.getParameter(prm);
                if(LOGGER_DEBUG)
                    logger.debug(prm + "=" + val);
                if(val.equals("doSAMLResponse")) {
                    isQuery = true;
                    break;
                }
            }
        }
        return isQuery;
     }


    // override
    protected RO_getChallenge doChallengeCode( HttpServletRequest  req
                            , HttpServletResponse res )
        throws IOException {

        if(LOGGER_DEBUG)
            logger.debug("doChallengeCode start.");

        // The parent builds the challenge first. The session is then read on the assumption that
        // it exists, and the AA0101/AS0101 entry is logged only when RO_KEEP is set, with ",SP"
        // added to the order value.
        RO_getChallenge ro = super.doChallengeCode(req, res);
        HttpSession session = req.getSession(false);
        RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");

        if (roKeep!=null)
            writeLog(req
                    , roKeep.getLoginID()
                    , roKeep.getGroupId()
                    , "AA0101"
                    , "AS0101"   // ok
                    , roKeep.getOrder()+",SP");
        return ro;
    }


    // 認証フロー 1st
    //           doStart の場合に呼び出される
    protected void doStart( HttpServletRequest  req
                          , HttpServletResponse res )
       throws IOException {

        if(LOGGER_DEBUG)
            logger.debug("doStart start.");

        // This needs an existing session that holds NanakoStatus.
        HttpSession session = req.getSession(false);
        NanakoStatus nanako
                     = (NanakoStatus) session.getAttribute("Nanako");

        setCacheControl(res);
        res.setDateHeader("Last-Modified", 0L);
        if(LOGGER_DEBUG)
            logger.debug("UserID: " + nanako.getID());
        // An empty ID means no user is known yet, so the client is sent to the login ID page. With
        // an ID set, the work is the same as do2ndStart, which redirects to the news page.
        if (nanako.getID().length()==0) {
            // ID未設定時はログイン画面へリダイレクト

            String url = getStartURI(req);

            // When the request carried no Cookie header, the URL is passed through
            // URIControl.encodeRedirectURL before redirecting, so cookieless clients get the
            // encoded form.
            if (req.getHeader("cookie") == null) {
                url = URIControl.encodeRedirectURL(res, null, url);
            }
            res.sendRedirect(url);
            return;
        }
        do2ndStart(req, res);
        return;
    }


    protected void do2ndStart( HttpServletRequest  req
                                , HttpServletResponse res )
        throws IOException {

        if(LOGGER_DEBUG)
            logger.debug("do2ndStart start.");

        HttpSession session = req.getSession(false);
        NanakoStatus nanako
                     = (NanakoStatus) session.getAttribute("Nanako");

        setCacheControl(res);
        res.setDateHeader("Last-Modified", 0L);

        if(LOGGER_DEBUG)
            logger.debug("UserID: " + nanako.getID());
        // With an ID, the client is redirected to PROC=doNews on this servlet. With an empty ID,
        // unlike doStart, no redirect to login happens: StartMsg writes the SMX_NO_ACCESS page.
        if (nanako.getID().length()>0) {

            String url = get2ndNewsURI(req);

            if (req.getHeader("cookie") == null) {
                url = URIControl.encodeRedirectURL(res, null, url);
            }
            res.sendRedirect(url);
            return;
        }
        StartMsg msg = new StartMsg(req, res);
        msg.outMsg(nanako, "");
    }


    protected void doFinish( HttpServletRequest  req
                           , HttpServletResponse res )
        throws IOException {

        if(LOGGER_DEBUG)
            logger.debug("doFinish start.");

        // This needs RO_KEEP and NanakoStatus in the session. The AA0103/AS0103 entry is logged
        // and NanakoStatus is updated with the login ID and group before doNews writes the page.
        HttpSession session = req.getSession(false);
        RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
        NanakoStatus nanako
                     = (NanakoStatus) session.getAttribute("Nanako");

        // ログ
        writeLog(req
                , roKeep.getLoginID()
                , roKeep.getGroupId()
                , "AA0103"
                , "AS0103"
                , roKeep.getOrder()+",SP");
        nanako.update(req
                    , roKeep.getLoginID()
                    , roKeep.getGroupId());
        // ニュース表示
        doNews(req, res);
    }


    // ニュース表示
    protected void doNews( HttpServletRequest  req
                         , HttpServletResponse res )
        throws IOException {

        if(LOGGER_DEBUG)
            logger.debug("doNews start.");

        HttpSession session = req.getSession(false);
        RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
        NanakoStatus nanako
                     = (NanakoStatus) session.getAttribute("Nanako");

        setCacheControl(res);
        res.setDateHeader("Last-Modified", 0L);

        // News data is built only while isDisplayedNewsOneNum is false. The same test decides
        // removal further down, so while the flag stays false the data is held only for as long as
        // SPFinishMsg writes the page.
        if (!nanako.isDisplayedNewsOneNum() ) {
            // ニュース情報クラス作成
            NewsData news = new NewsData(req, roKeep);
            nanako.setNewsData(news);
        }

        SPFinishMsg spFinishMsg = new SPFinishMsg(req, res);
        spFinishMsg.outMsg();
        // When SP access is not enabled, an AE0801 entry with the session path is logged. If
        // roKeep is null, nothing is logged, but the page has already been written.
        if(roKeep != null && !spFinishMsg.isSPAccessEnabled())
            writeLog(req
                    , roKeep.getLoginID()
                    , roKeep.getGroupId()
                    , "AA0105"
                    , "AE0801"
                    , ("Not Enabled" + ", "
                       + nanako.getPath()));
        spFinishMsg = null;

        if (!nanako.isDisplayedNewsOneNum() )
            nanako.removeNewsData();

        // The start date marks when the page leading to the SAML response was sent; doSAMLResponse
        // and doSAMLResponseNG both clear it.
        nanako.setSamlResponseStartDate(new Date());
    }


    // SAMLResponse時の処理
    protected void doSAMLResponse( HttpServletRequest  req
                           , HttpServletResponse res )
       throws IOException {

        if(LOGGER_DEBUG)
            logger.debug("doSAMLResponse start.");


        HttpSession session = req.getSession(false);
        // With no session there is no state to check, so the NG page is written instead.
        if(session == null) {
            doSAMLResponseNG(req, res);
            return;
        }

        setCacheControl(res);
        res.setDateHeader("Last-Modified", 0L);


       // SAML解析
        SPSamlResponseMsg spSamalMsg
                        = new SPSamlResponseMsg(req, res);
        // SPSamlResponseMsg writes the response itself. Its result, isSmalAuth and getErrorMsg, is
        // read afterwards only to choose the log entry.
        spSamalMsg.outMsg();

        NanakoStatus nanako
                    = (NanakoStatus) session.getAttribute("Nanako");

        // ログ
        RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");

        // Logging is skipped when RO_KEEP is absent. Success records AS0801 with the path; failure
        // records AE0801 with the error message put in front of the path.
        if (roKeep != null) {
            if(spSamalMsg.isSmalAuth()) {
                // correct log
                writeLog(req
                        , roKeep.getLoginID()
                        , roKeep.getGroupId()
                        , "AA0105"
                        , "AS0801"
                        , nanako.getPath());
            } else {
                // error log
                writeLog(req
                        , roKeep.getLoginID()
                        , roKeep.getGroupId()
                        , "AA0105"
                        , "AE0801"
                        , (spSamalMsg.getErrorMsg()
                          + ", " + nanako.getPath()));
            }
        }


        spSamalMsg = null;

        // パラメータクリア
        nanako.removeSamlResponseStartDate();
        nanako.setPath("");
    }


    protected void doSAMLResponseNG( HttpServletRequest  req
                           , HttpServletResponse res )
       throws IOException {

        // This is logged at error level whatever the log level flags say. The NG page is written
        // before any session state is touched, so it still works when there is no session.
        logger.error("doSAMLResponseNG Wrong Access "
                     + "ClientIP:" + req.getRemoteAddr()
                     + ", URI:" +req.getRequestURI());

        setCacheControl(res);
        res.setDateHeader("Last-Modified", 0L);


       // ＮＧ
        SPSamlResponseMsg spSamalMsg
                        = new SPSamlResponseMsg(req, res);
        spSamalMsg.outNgMsg();

        spSamalMsg = null;

        HttpSession session = req.getSession(false);
        if (session != null) {
            NanakoStatus nanako
                    = (NanakoStatus) session.getAttribute("Nanako");
            // パラメータクリア
            nanako.removeSamlResponseStartDate();
            nanako.setPath("");
        }
    }


    private void writeLog( HttpServletRequest  req
                         , String id
                         , int groupId
                         , String action
                         , String status
                         , String other ) {

        if(req == null) {
            logger.error("writeLog() --- request is null");
            return;
        }

        // ラップされていない元のリクエストを取得
        while(req instanceof HttpServletRequestWrapper) {
            req = (HttpServletRequest)
                 ((HttpServletRequestWrapper)req).getRequest();
        }
        // Because the wrappers are unwrapped first, the address comes from the innermost request's
        // getRemoteAddr rather than from any wrapper's version of it.
        String ip = req.getRemoteAddr();
        if(LOGGER_INFO)
            logger.info("writeLog() --- " + id
                        + "," + groupId + "," + ip
                        + "," + action + "," + status
                        + "," + other);
        // Exceptions from the log service go only to log4j and stderr and are not rethrown, so a
        // logging failure does not stop the login step that called writeLog.
        try {
            // ログ要求
            LogManager.writeAccessLogSrv( "GSB"
                                        , id
                                        , groupId
                                        , ip
                                        , action
                                        , status
                                        , other );
        } catch(CommonException ce) {
            logger.error("writeLog() ---"
                         + ip + "," + ce.getErrorCode() );
            ce.printStackTrace();
        } catch(Exception e) {
            logger.error("writeLog() ---"
                         + ip + "," + e.getMessage() );
            e.printStackTrace();
        }
    }


    private String getStartURI(HttpServletRequest  req) {
        if(LOGGER_DEBUG)
            logger.debug("getStartURI start.");

        LoginPanelDesign loginPanelDesign
                        = LoginPanelDesign.GetInstance();
        String designID = loginPanelDesign.GetDesignID();

        StringBuilder sb = new StringBuilder();

        sb.append(getForwardURI(req));

        // Browsers that SpecifyBrowser classifies as HTML-only get FullHTML with applet and script
        // off; all others get Hybrid with both on. For example, design ID D1 gives
        // ...?PROC=doLoginID&EDITION=Hybrid&DESIGN=D1&APPLET=true&SCRIPT=true.
        if (SpecifyBrowser.isHTML( req.getHeader("User-Agent") )) {
            sb.append("?PROC=doLoginID"
                       + "&EDITION=FullHTML&DESIGN=");
            sb.append(designID);
            sb.append("&APPLET=false&SCRIPT=false");
        } else {
            sb.append("?PROC=doLoginID"
                       + "&EDITION=Hybrid&DESIGN=");
            sb.append(designID);
            sb.append("&APPLET=true&SCRIPT=true");
        }
        if(LOGGER_DEBUG)
            logger.debug("<SP getStartURI> :" + sb.toString());
        return sb.toString();
    }



    private String get2ndNewsURI(HttpServletRequest  req) {
        if(LOGGER_DEBUG)
            logger.debug("get2ndNewsURI start.");

        String uri = getForwardURI(req) + "?PROC=doNews";
        if(LOGGER_DEBUG)
            logger.debug("<SP2 get2ndNewsURI> :" + uri);
        return uri;
    }


    private String getForwardURI(HttpServletRequest  req) {
        if(LOGGER_DEBUG)
            logger.debug("getForwardURI start.");

        StringBuilder sb = new StringBuilder();

        // With the SSL accelerator in use, the scheme is https and the host comes from
        // getSslaHostName, whatever scheme the request used.
        if( isUseSslAccelerator() ) {
            sb.append("https://");
            sb.append(getSslaHostName(req));
        } else {
            // secureLogin forces https even for a request that arrived over plain http.
            sb.append( (req.isSecure() || secureLogin)
                       ? "https" : "http");
            sb.append("://");
            // A request with no Host header would throw here.
            String host = req.getHeader("host");
            int len = host.indexOf(':');
            // The port belongs to the request's scheme: it is dropped only when the login page
            // switches scheme (http -> https for secureLogin), as GsbServlet does.
            if (len != -1 && !(req.isSecure() || secureLogin ? "https" : "http").equalsIgnoreCase(req.getScheme()))
                host = host.substring(0,len);
            sb.append(host);
        }
        // servletPath is appended in every case, so the URL always points back at this servlet.
        sb.append(servletPath);
        if(LOGGER_DEBUG)
            logger.debug("getForwardURI :" + sb.toString());
        return sb.toString();
    }
}
