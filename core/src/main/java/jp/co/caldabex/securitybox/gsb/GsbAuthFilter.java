/*
 * Gates each request before it reaches content. It passes listed client addresses and paths
 * straight through, makes sure an HTTP session holding a NanakoStatus exists, and then routes the
 * request through a series of checks. doFilter calls filterControl, then either authControlForSP
 * in S&P mode or authControl followed by accessControl. A stage returns true once it has forwarded
 * or chained the request itself, and that ends processing. The stages share state only through the
 * session attribute "Nanako" and the request attributes QUERY_STRING and BackendRequest. Settings
 * for an SSL accelerator and for adding the jid to Location headers are read in init into static
 * fields that subclasses can query.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.gsb.acl.ResultACL;
import jp.co.caldabex.securitybox.gsb.backend.BackendRequest;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequestFactory;
import jp.co.caldabex.securitybox.gsb.sso.ResultSSO;
import jp.co.caldabex.securitybox.gsb.sso.SSOControl;
import jp.co.caldabex.securitybox.gsb.util.AccessCheck;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.DebugLog;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * All instances share the static settings below, so init on any instance overwrites the SSL
 * accelerator and jid flags for every instance.
 */
public class GsbAuthFilter
implements Filter {
    public static final String revision = "$Revision: 1.30 $";

    private static Logger logger = Logger.getLogger(GsbAuthFilter.class.getName());

    /**
     * These are captured once when the class loads, so changing the log4j level later does not
     * switch the debug or info branches on or off.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO = logger.isInfoEnabled();

    /**
     * Process-wide singletons: initializer supplies the excluded addresses, excluded paths and
     * web-token shortcut patterns, and logwriter records the audit entries written during the auth
     * and access checks.
     */
    private static GsbInitializer initializer = GsbInitializer.getInstance();
    private static LogWriter logwriter = LogWriter.getInstance();

    private FilterConfig config = null;
    private ServletContext context;                 //オリジナル設定項目

    /**
     * Filled from the init parameters AuthPath, TokenPath and SPAuthPath, and null when a
     * parameter is missing. authPath and spAuthPath are compared with the request URI by exact
     * string equality and are also dispatch targets; tokenPath is only a forward target.
     */
    private String authPath;                        //オリジナル設定項目
    private String tokenPath;                       //オリジナル設定項目
    private String spAuthPath;
    // SSL accelerator settings.
    //
    public static boolean _useSslAccelerator = false;
    /**
     * When set, this host replaces the request's Host header in rewritten URLs and in
     * isBackendHost; it is set to an empty string when reading the properties fails.
     */
    public static String _sslAcceleratorHostName;
    //
    // The flag of the GS jid adds to LocationHeder.
    private static boolean _jidAddToLoctionHeder = false;

    //-- Filter interface -- Initialize.
    public void init(FilterConfig config) throws ServletException{
        // The config is kept so that destroy and the debug output can read the filter name.
        this.config = config;
        context = config.getServletContext();

        authPath = config.getInitParameter("AuthPath");
        tokenPath = config.getInitParameter("TokenPath");
        spAuthPath = config.getInitParameter("SPAuthPath");
        //
        // デバッグチェック→システム情報出力
        //
        logDebugSystem();
        //
        // SSL Accelerator
        //
        try{
            // Boolean.valueOf accepts "true" in any letter case; any other non-empty text, such as
            // "yes" or "1", gives false.
            String useSSL = Utilities.getUserProperty("useSslAccelerator");
            _useSslAccelerator =((useSSL != null)&&(useSSL.length() != 0))
            ? Boolean.valueOf(useSSL).booleanValue() : false;
            _sslAcceleratorHostName = Utilities.getUserProperty("sslAcceleratorHostName");
        }catch(CommonException e){
            // If the first property read fails, _useSslAccelerator keeps its earlier value; if
            // only the host name read fails, the flag just read stays in force with an empty host
            // name.
            e.printStackTrace();
            _sslAcceleratorHostName = "";
        }finally{
            // The finally block logs the resulting settings whether or not a read failed.
            if(_useSslAccelerator)
                logger.info("init(): SSL Accelerator=on");
            else
                logger.info("init(): SSL Accelerator=off");
            logger.info("sslAcceleratorHostName=" + _sslAcceleratorHostName);
        }
        // Specify GS jid adds to LocationHeder.
        //
        //  JidAddToLocationHeader=true
        //  The GS jid key adds to Location Header.
        //    If it specifies,sending with the GS jid at the http header Location and redirects.
        //    If it specifies,sending with the GS jid at the http location and redirects.
        //  JidAddToLocationHeader=false
        //  The GS jid key does not add to Location Header.
        //    Sending to browser without the GS jid.
        //
        String useLocHeder;
        try{
            useLocHeder = Utilities.getUserProperty("JidAddToLocationHeader");
        }catch(CommonException e){
            logger.error("init(): "
            +"It is not in a property file about keyword \"JidAddToLocationHeader\".");
            e.printStackTrace();
            // A failed read is treated like an absent key, so the flag falls back to off.
            useLocHeder  = null;
        }
        _jidAddToLoctionHeder  =((useLocHeder !=null)&&(useLocHeder.length() !=0))
        ? Boolean.valueOf(useLocHeder).booleanValue() : false;
        if(_jidAddToLoctionHeder )
            logger.info("init(): JidAddToLocationHeader=on");
        else
            logger.info("init(): JidAddToLocationHeader=off");
    }

    //-- Filter interface -- Destroy.
    public void destroy(){
        // Closes the LogWriter singleton, which every instance of this filter writes to.
        logwriter.close();
        System.out.println("destroy: " + config.getFilterName());
    }

    //-- Utility
    private void setRequestProperty(HttpServletRequest req, String proc) {
        // A new Properties object replaces any QUERY_STRING attribute set earlier on the same
        // request, so the last call before a dispatch decides which PROC value the target
        // receives.
        Properties prop = new Properties();
        prop.setProperty("PROC",proc);
        req.setAttribute("QUERY_STRING", prop);
    }

    //-- Filter -- Main Routine.
    public void doFilter(
  ServletRequest request,
  ServletResponse response,
  FilterChain chain )
  throws IOException, ServletException{

        long startTime = System.currentTimeMillis();

        // The timer is created at WARN level and stored on the request under TIMESTMP before any
        // check runs.
        TimeStamp ts = new TimeStamp(Level.WARN,32);
        ts.add("#### GSB Process Start");
        request.setAttribute("TIMESTMP", ts);

        // The counter is incremented before the address bypass, so excluded clients are counted
        // too.
        AccessCheck.count();

        // Requests from excluded addresses pass through without filtering
        if(initializer.isContainsIP(request.getRemoteAddr()) == true){
            // Excluded clients skip every check below, including the session setup and the
            // Via-header rejection.
            chain.doFilter(request,response);
            return;
        }
        if(LOGGER_INFO)logger.info("\n\n******** "+ (new Date(startTime)).toString() + " ********");

        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;

        logDebugStart(req);

        try{
            boolean chain_dispatch_flag = false;

            // Every later stage gets the wrapper from NanakoRequestFactory, while the error
            // handlers below use the original req and res.
            NanakoRequest req_nanako = NanakoRequestFactory.getRequestWrapper(req);
            HttpServletResponse res_nanako = res;

            // A true result means the stage has already forwarded or chained the request, so
            // nothing else may act on the response.
            chain_dispatch_flag = filterControl(req_nanako,res_nanako,chain);
            if(chain_dispatch_flag) return;
            // S&Pモードで、S&P認証遷移先へのアクセス、または
            // S&P認証処理へのアクセスの場合は、authControl及び
            // accessControlを実施しない。
            if (SPDataFacade.isSPEnabled() &&
                      ( SPDataFacade.isSPPath(req_nanako.getRequestURI())
                           || spAuthPath.equals(req_nanako.getRequestURI()))){
                     // S&P の認証制御（BackendRequestを生成しない）
		      authControlForSP(req_nanako,res_nanako,chain);
                      return;
             }

             // Reached only for requests outside the S&P flow, which never get a BackendRequest.
             // authControl must run before accessControl: it handles authPath and the NEWS phase,
             // and it drops the request keep on SUCCESS before permissions are checked.
             chain_dispatch_flag = authControl(req_nanako,res_nanako,chain);
             if(chain_dispatch_flag) return;

             chain_dispatch_flag = accessControl(req_nanako,res_nanako,chain);

             if(chain_dispatch_flag) return;

             //-- Contents
             if(LOGGER_DEBUG) logger.debug("**** Contents Access OK : ---> service()");
             service(req_nanako,res_nanako);
        }catch(IllegalRequestException ex){
            logger.error(ex.getMessage());
            res.sendError(ex.getStatusCode());
            return;
        }catch(FailedAccessException ex){
            logger.error(ex.getMessage());
            // The exception receives the original request to set attributes on before the error is
            // sent.
            ex.setAttributes(req);
            res.sendError(ex.getStatusCode());
            return;
        }

        ts.add("#### GSB Process End Time[ms]; " + req.getRequestURI());
        ts.out();
    }

    //****************************************************************
    //Filter Nanako
    //****************************************************************
    //-- Filter Control
    private boolean filterControl(
  NanakoRequest req,
  HttpServletResponse res,
  FilterChain chain )throws IOException, ServletException{
        //-- via GSB Access?
        if(LOGGER_DEBUG)logger.debug("???? Via GSB Access");
        // A Via header that contains this marker text is refused with 404 before any session is
        // created.
        String via = req.getHeader("via");
        if( via!=null && (via.indexOf("SecureMatrix")!=-1) ){
            throw new IllegalRequestException(req,404);
        }
        //-- No Filter File?
        if(LOGGER_DEBUG)logger.debug("???? No Filter FILE");
        // Excluded paths are passed on without a session or a NanakoStatus being created.
        if( initializer.isContainsPath(req.getRequestURI()) ){
            if(LOGGER_DEBUG)logger.debug("**** NoContentsFilter : ----> doFilter()");
            chain.doFilter(req,res);
            return true;
        }
        //-- Session exist?
        if(LOGGER_DEBUG)logger.debug("???? Session Exist");
        // From here on a session exists. authControl, accessControl, authControlForSP and logDebug
        // rely on this when they call getSession(false).
        HttpSession session = req.getSession(false);
        if(session == null){
            session = req.getSession(true);
            LoginServlet.setNanakoCookie( req,res );
            if(LOGGER_DEBUG) logger.debug("<SessionId>: " + session.getId());
            // For user agents that SpecifyBrowser flags, the session cookie is also sent as a raw
            // Set-Cookie header with path /.
            if( SpecifyBrowser.isLowLevelCookie(req.getHeader("user-agent")) ){
                if(LOGGER_DEBUG)logger.debug("******** Low Level Cookie ********");
                res.addHeader("Set-Cookie", "JSESSIONID=" + session.getId() + ";path=/");
            }
        }
        //-- WebToken Shortcut URL pattern
        if(LOGGER_DEBUG)logger.debug("???? WebToken ShortCut URL Pattern");
        // Shortcut URLs are forwarded to tokenPath with PROC doStart before NanakoStatus is
        // created, so a brand-new session reaches that target without one.
        if( initializer.isWebTokenShortCut(req.getRequestURI()) ){
            setRequestProperty(req,"doStart");
            if(LOGGER_DEBUG)logger.debug("**** tokenURL : ----> webtoken#doStart()");
            req.getRequestDispatcher(tokenPath).forward(req,res);
            return true;
        }
        //-- Nanako Session
        if(LOGGER_DEBUG)logger.debug("???? Nanako Session");
        // NanakoStatus is created once per session, by the first request that gets past the checks
        // above, and is then reused.
        NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");
        if(nanako == null){
            nanako = new NanakoStatus(req);
            session.setAttribute("Nanako", nanako);
        }
        //-- Logger Debug
        logDebug(req);
        return false;
    }
    //****************************************************************

    //****************************************************************
    //Auth Nanako
    //****************************************************************
    //-- Auth Control
    private boolean authControl(
  NanakoRequest req,
  HttpServletResponse res,
  FilterChain chain )throws IOException, ServletException{
        // Relies on filterControl having created both the session and its Nanako attribute; called
        // out of that order, session would be null.
        HttpSession session = req.getSession(false);
        NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");
        //-- Auth Phase?
        NanakoStatus.Phase phase = nanako.getPhase();
        if(LOGGER_DEBUG)
            logger.debug("???? Authentic Phase " + phase);

        // Requests for authPath always go on down the chain; this branch only decides which PROC
        // value, if any, goes with them.
        if(req.getRequestURI().equals(authPath)){   //認証処理要求の場合
            if(LOGGER_DEBUG)logger.debug("path = authPath");
            //no LoginRequestKeep
            if( nanako.getRequestKeep() == null ){
                // With no keep stored, a session that isNew was created by filterControl during
                // this request and is treated as timed out; an older session gets doCantLogin.
                if(req.getSession(false).isNew()){  //セッション切れ
                    setRequestProperty(req, "doSessionTimeOut");
                    if(LOGGER_DEBUG)logger.debug("**** RequestKeep = false : ---> "
                        + authPath + "#doSessionTimeOut()");
                }else{                              //セッションは存在するがパスワード送信なし
                    setRequestProperty(req, "doCantLogin");
                    if(LOGGER_DEBUG)logger.debug("**** RequestKeep = false : ---> "
                        + authPath + "#doCantLogin()");
                }
            }else{                                  //have LoginRequestKeep

                //Phase != AUTH
                if( phase != NanakoStatus.Phase.AUTH ){
                    // A keep with a phase other than AUTH restarts the login: an audit entry is
                    // written, the phase moves to AUTH and PROC becomes doStart. With phase AUTH,
                    // no PROC is set here.
                    logwriter.writeLog(
                    req, nanako.getID(), nanako.getGroupID(),
                    "AA0301", "AS0602");
                    nanako.setPhase(NanakoStatus.Phase.AUTH);
                    setRequestProperty(req,"doStart");
                    if(LOGGER_DEBUG)logger.debug("**** Phase != {AUTH} : ---> "
                        + authPath + "#doStart()");
                }else{
                    //Phase = AUTH
                    if(LOGGER_DEBUG)logger.debug("**** Phase = {AUTH} : ---> "
                        + authPath + "#doAuthentication()");
                }
            }
            // This uses chain.doFilter rather than a forward, so the chain continues to whatever
            // is mapped at authPath.
            chain.doFilter(req,res);                //authenticationに移行
            return true;
        }
        //-- News?
        if(LOGGER_DEBUG)logger.debug("???? News");
        // NEWS is checked for every URI other than authPath, so any request made in that phase is
        // forwarded to the news step. An empty ID gets 403.
        if( phase == NanakoStatus.Phase.NEWS ){
            if( nanako.getID().length() == 0 ){
                throw new IllegalRequestException(req,403); //SC_FORBIDDEN
            }
            setRequestProperty(req,"doNews");
            if(LOGGER_DEBUG)logger.debug("**** Phase = {NEWS} : ---> "
                + authPath + "#doNews()");
            req.getRequestDispatcher(authPath).forward(req,res);
            return true;
        }

        //-- Success
        if(LOGGER_DEBUG)logger.debug("???? Success");
        // SUCCESS does not end the filter: the stored request keep is dropped and processing
        // continues to accessControl.
        if( phase == NanakoStatus.Phase.SUCCESS ){
            if( nanako.getID().length() == 0 )
                throw new IllegalRequestException(req,403); //SC_FORBIDDEN
            if(LOGGER_DEBUG)logger.debug("Phase = {SUCCESS}");
            nanako.removeRequestKeep();
        }

        return false;
    }
    //****************************************************************

    //****************************************************************
    //Access Nanako
    //****************************************************************
    //Access Control
    private boolean accessControl(
  NanakoRequest req,
  HttpServletResponse res,
  FilterChain chain )throws IOException, ServletException{
        HttpSession session = req.getSession(false);
        NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

        if(LOGGER_DEBUG)logger.debug("???? Server Search");
        // The ACL is resolved from the request URI; a null result ends in 404 before any SSO or
        // backend work is done.
        ResultACL acl = nanako.getResultACL(req,req.getRequestURI());

        if(LOGGER_DEBUG)logger.debug("???? GSB Access");
        if(acl == null){
            throw new IllegalRequestException(req,404); //SC_NOT_FOUND
        }
        //-- SSO/BasicAuth
        SSOControl.registAuthorization(req,acl);
        //-- SSO
        ResultSSO sso = SSOControl.getResultSSO(req,acl);
        //-- Contents Request
        BackendRequest backReq = new BackendRequest(req,acl,sso);
        //-- setAttribute
        req.setAttribute("BackendRequest", backReq);

        // The BackendRequest is stored on the request before the permission check, so it is also
        // present when the request is forwarded to authPath below.
        if(LOGGER_DEBUG)logger.debug("???? Access Permission");
        // When the user's level is below the content's permission, the request is saved as a
        // RequestKeep. On the next authPath request, authControl then finds a keep and takes the
        // doStart or authentication path rather than doCantLogin.
        if( !nanako.isAccessEnabled(backReq.getPermission()) ){
            logwriter.writeLog(req, nanako.getID(), nanako.getGroupID(),
               "AA0301", "AS0602");
            nanako.setPhase(NanakoStatus.Phase.AUTH);
            nanako.setRequestKeep(new RequestKeep(req,acl));
            setRequestProperty(req,"doStart");
            if(LOGGER_DEBUG)logger.debug("**** User < Contents : ---> "
                + authPath + "#doStart()");
            req.getRequestDispatcher(authPath).forward(req,res);
            return true;
        }
        if(LOGGER_DEBUG)logger.debug("User >= Contents");
        // Free contents need no user ID and write no audit entry; other contents require a
        // non-empty ID, or the request fails with 403, and each access is logged.
        if( !backReq.isFreeContents() ){    //not FreeContents
            if(LOGGER_DEBUG)logger.debug("Free != Contents");
            if( nanako.getID().length() == 0 ){
                throw new IllegalRequestException(req,403); //SC_FORBIDDEN
            }
            //Controll logwriter
            logwriter.writeLog(req, nanako.getID(), nanako.getGroupID(),
               "AA0301","AS0601");
        }
        //-- set VirtualPath
        nanako.setPath(backReq.getVirtualPath());
        //-- set Phase(!IDLE -> IDLE)
        if( nanako.getPhase() != NanakoStatus.Phase.IDLE ) {
            // A successful access returns the phase to IDLE; a phase of SUCCESS right after login
            // becomes IDLE on the first content request, so authControl's SUCCESS branch no longer
            // applies afterwards.
            nanako.setPhase(NanakoStatus.Phase.IDLE);
        }

        return false;
    }

    //****************************************************************

    private void authControlForSP(
  NanakoRequest req,
  HttpServletResponse res,
  FilterChain chain )throws IllegalRequestException,ServletException, IOException{

        if(LOGGER_DEBUG)logger.debug("authControlForSP strat.");
        // Relies on filterControl having put NanakoStatus in the session, just as authControl
        // does.
        HttpSession session = req.getSession(false);
        NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

        NanakoStatus.Phase phase = nanako.getPhase();

        // On spAuthPath itself the request always goes on down the chain; the phase only chooses
        // the PROC value or a 403.
        if (spAuthPath.equals(req.getRequestURI())) {
            // 認証画面URLの場合
            if(LOGGER_DEBUG)logger.debug("authControlForSP AUTH..");
            // A session created during this request counts as timed out, and the phase is not
            // consulted.
            if(session.isNew()){
                setRequestProperty(req, "doSessionTimeOut");
                if(LOGGER_DEBUG)logger.debug("authControlForSP AUTH. session.New");
            }else{
                // AUTH, and GETSAML with a non-empty ID, pass on with no PROC set by this filter.
                if (phase == NanakoStatus.Phase.AUTH) {
                    // 認証画面要求の場合
                    if(LOGGER_DEBUG)logger.debug("authControlForSP AUTH. -> chain");
                }else if(phase == NanakoStatus.Phase.NEWS){
                    // ニュース画面要求の場合
                    if( nanako.getID().length() == 0 ){
                        if(LOGGER_DEBUG)logger.debug("authControlForSP NEWS && id = 0 -> SC_FORBIDDEN");
                       // GSBとの認証が未完了の場合は、403エラー
                        throw new IllegalRequestException(req,403); //SC_FORBIDDEN
                    }
                }else if(phase == NanakoStatus.Phase.GETSAML){
                    // GETSAML without an ID gets doCantLogin, not the 403 that NEWS gets.
                    if( nanako.getID().length() == 0 ){
                        if(LOGGER_DEBUG)logger.debug("authControlForSP GETSAML && id = 0 -> doCantLogin");
                        setRequestProperty(req, "doCantLogin");
                    }else{
                        // ライセンス数確認画面要求の場合
                        if(LOGGER_DEBUG)logger.debug("authControlForSP GETSAML. -> chain");
                   }
                } else {
                    // その他この状態はない。
                    if(LOGGER_DEBUG)logger.debug("authControlForSP other -> doCantLogin");
                    setRequestProperty(req, "doCantLogin");
                }
            }
            chain.doFilter(req,res);
        }else{
            if(LOGGER_DEBUG)logger.debug("authControlForSP ACL:" + req.getRequestURI());
            // ACLチェック
            SPDataFacade sPDataFacade = new SPDataFacade(req.getRequestURI(), req.getScheme());
            // Any other S&P path must match the SP ACL built from its URI and scheme, or it gets
            // 404.
            if (!sPDataFacade.isSPAcl()) {
                //URLがACLの条件に合致しない場合、404エラー
                logger.error("SP URL NG:" + req.getRequestURI());
                throw new IllegalRequestException(req,404); //SC_NOT_FOUND
            }

	    // The requested S&P path is saved in the session state before dispatch, whatever the
	    // phase.
	    nanako.setPath(req.getRequestURI());
            // A new session, phase AUTH or an empty ID all lead to AUTH with doStart. An existing
            // ID with any other phase leads to NEWS with do2ndStart, so phase IDLE with an ID set
            // becomes NEWS.
            if (session.isNew()) {
                nanako.setPhase(NanakoStatus.Phase.AUTH);
                setRequestProperty(req,"doStart");
                if(LOGGER_DEBUG)logger.debug("authControlForSP sesson new -> doStart");
            } else {
                if (phase == NanakoStatus.Phase.AUTH) {
                    nanako.setPhase(NanakoStatus.Phase.AUTH);
                    setRequestProperty(req,"doStart");
                     if(LOGGER_DEBUG)logger.debug("authControlForSP phase==AUTH -> doStart");
                }else{
                    if( nanako.getID().length() == 0 ){
                    // GSBとの認証が未完了の場合、1回目の認証処理を行う。
                        nanako.setPhase(NanakoStatus.Phase.AUTH);
                        setRequestProperty(req,"doStart");
                        if(LOGGER_DEBUG)logger.debug("authControlForSP phase!=AUTH && id=0 -> doStart");
                    }else{
                    // GSBとの認証が完了の場合、2回目以降の認証処理を行う。
                        nanako.setPhase(NanakoStatus.Phase.NEWS);
                        setRequestProperty(req,"do2ndStart");
                        if(LOGGER_DEBUG)logger.debug("authControlForSP id>0 -> do2ndStart end");
                    }
                }

            }
            // Unlike the spAuthPath branch, this one forwards, so the chain never serves the
            // originally requested S&P URI.
            req.getRequestDispatcher(spAuthPath).forward(req,res);
        }
    }



    //****************************************************************
    //Service Nanako
    //****************************************************************
    //-- Service
    public void service(HttpServletRequest req, HttpServletResponse res )
    throws ServletException, IOException{
        // Public and not final; as written, any request that reaches it is answered with 404
        // through the handler in doFilter.
        throw new IllegalRequestException(req,404);
    }
    //****************************************************************

    //****************************************************************
    //DebugLog
    //****************************************************************
    private void logDebugSystem(){
        // When debug was enabled at class load, this dumps every JVM system property to standard
        // output rather than to the logger, once per init.
        if(!LOGGER_DEBUG) return;
        Properties prop = System.getProperties();
        prop.list(System.out);
    }
    private void logDebugStart(HttpServletRequest req){
        if(!LOGGER_DEBUG) return;
        // Runs before the request is wrapped and before any session is created, so it shows the
        // request as received.
        DebugLog.reqHTTP(req);
        DebugLog.reqHeaders(req);
        DebugLog.reqParameters(req);
        DebugLog.reqAttributes(req);
        DebugLog.sessionAttributes(req);

        logger.debug("FilterName         : " + config.getFilterName());
        logger.debug("ServletContextName : " + context.getServletContextName());
        logger.debug("<AuthPath>         : " + authPath);
        logger.debug("<RequestedSessionIdFromURL>: " + req.isRequestedSessionIdFromURL());
        logger.debug("<RequestedSessionIdFromCookie>: " + req.isRequestedSessionIdFromCookie());
        logger.debug("<RequestedSessionIdValid>: " + req.isRequestedSessionIdValid());
        logger.debug("<RequestedSessionId>: " + req.getRequestedSessionId());
    }
    private void logDebug(HttpServletRequest req){
        if(!LOGGER_DEBUG) return;
        logger.debug("==doFilter=======================");
        logger.debug("ipaddr              : " + req.getRemoteHost());
        logger.debug("<Protocol>          : " + req.getProtocol());
        logger.debug("<RemoteUser>        : " + req.getRemoteUser());
        logger.debug("<AuthType>          : " + req.getAuthType());
        logger.debug("<PathTranslated>    : " + req.getPathTranslated());

        // Called only at the end of filterControl, after the session has been ensured, so session
        // is not null here.
        HttpSession session = req.getSession(false);
        logger.debug("<Session>: " + session);
        logger.debug("<CreationTime>: " + new Date(session.getCreationTime()));
        logger.debug("<LastAccessedTime>: " + new Date(session.getLastAccessedTime()));
        logger.debug("<MaxInactiveInterval>: " + session.getMaxInactiveInterval());
        logger.debug("<isNew>: " + session.isNew());
    }
    //****************************************************************

  // Rewrites the URL to https on the SSL accelerator host.
  protected String getSslaUrl(HttpServletRequest req,String newvalue){

     // With the accelerator off, the URL is returned unchanged.
     if(!_useSslAccelerator) return newvalue;
     //
     int len = newvalue.indexOf("://");     // http://
     // indexOf gives -1 when there is no "://" and 0 when it comes first; both leave the value as
     // is.
     if(len<=0) return newvalue;
     //
     StringBuffer sbUrl = new StringBuffer();
     sbUrl.append("https://");
     // Without a configured host name, the client's Host header supplies the host, including any
     // port it carries.
     if((_sslAcceleratorHostName!=null)&&(_sslAcceleratorHostName.length()!=0))
        sbUrl.append(_sslAcceleratorHostName);
     else sbUrl.append(req.getHeader("host"));
     //
     int pathLen = newvalue.indexOf('/',len+3);   // [http://]nanako/....
     if(pathLen >=(len+3)) sbUrl.append(newvalue.substring(pathLen));
     else sbUrl.append("/");
     //
     logger.info(" getSslaUrl():useSslAccelerator on: oldUrl=\""+newvalue+"\", newUrl=\""+sbUrl.toString()+"\"");
     return sbUrl.toString();
  }
  //
  // It is an inspection of the SSL accelerator flag.
  protected boolean isUseSslAccelerator(){
     return _useSslAccelerator ;
  }
  //
  // It is a method returning the GS jid adding flag to Location header.
  protected boolean isJidAddToLoctionHeder(){
    return _jidAddToLoctionHeder;
  }
  //
  //  Check URL is the backend Host name flag on SSL accelerator mode.
  //  Msg TRANCE: ssla on: reqHost,hostName,host-flag
  //
  protected boolean isBackendHost(HttpServletRequest req,String url){
    // A null or empty URL, or one from which URIControl yields no host, is never a backend host.
    if((url==null)||(url.length()==0)) return false;
    String hostName = URIControl.getHost(url);
    if(LOGGER_DEBUG) logger.debug("isBackendHost() : URL=\""+url+", hostName=\""+hostName+"\"");
    if((hostName==null)||(hostName.length()==0)) return false;
    //
    String reqHostName = req.getHeader("host");
    // Hosts match by prefix: the host name "web" from the URL matches a Host of "web01:8080". With
    // the accelerator on and a host name configured, that name is compared instead of the Host
    // header.
    boolean hostFlg = false;
    if(_useSslAccelerator){
       if((_sslAcceleratorHostName!=null)&&(_sslAcceleratorHostName.length()!=0)){
          if(_sslAcceleratorHostName.startsWith(hostName)) hostFlg = true;
       }
       else if(reqHostName.startsWith(hostName)) hostFlg = true;
    }else if(reqHostName.startsWith(hostName)) hostFlg = true;
    if(LOGGER_DEBUG) logger.debug("isBackendHost() :"+hostFlg);
    return hostFlg;
  }
   //--

}
