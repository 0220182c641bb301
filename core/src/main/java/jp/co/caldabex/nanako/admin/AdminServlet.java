/*
 * Runs the administrator login on top of the shared login servlet and prepares the session for the
 * admin pages when it completes. init fixes the module name ADMIN and the locale, doStart
 * redirects to the login entry URL, and the overrides doChallengeCode and confirm adjust steps of
 * the inherited login protocol. doFinish checks the database, looks up the login's user row and
 * privilege flags, stores them with feature flags in the session and forwards to the admin or
 * error page. Each step after the challenge reads the RO_KEEP object kept in the session, and
 * milestones go to the access log through writeLog.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Handles System Administration requests
 */
public class AdminServlet extends LoginServlet {
    private static Logger logger = Logger.getLogger(AdminServlet.class.getName());

    /**
     * Taken from the servlet config in init; doFinish sets application-wide attributes on it and
     * forwards through its request dispatcher.
     */
    private ServletContext context;
    private MessageBundle bundle;

    /**
     * Static, so one locale serves every instance; set by setLocale during init or lazily by
     * getAdminLocale.
     */
    private static Locale adminLocale;

    public void destroy() {
    }

    protected RO_getChallenge doChallengeCode(HttpServletRequest req,HttpServletResponse res) throws IOException
    {
        RO_getChallenge ret = super.doChallengeCode(req,res);

        //log
        HttpSession session = req.getSession(false);
        // The session and its RO_KEEP entry must already exist after the superclass call, because
        // getSession(false) does not create a session.
        RO_keep ro = (RO_keep)session.getAttribute("RO_KEEP");
        // Records the challenge step; writeLog swallows its own failures, so logging cannot abort
        // the challenge.
        writeLog(ro.getLoginID(), ro.getGroupId(), req.getRemoteAddr(), "AA0101", "AS0101","");

        return ret;
    }

    /**
     * Sends the answer with from=ADMIN, the module that asked for the challenge: the auth server checks the
     * login's privilege for that module (a missing from counts as the gateway's, which an administrator
     * need not hold).
     */
    protected RO_confirm confirm(HttpServletRequest req, NWAPI nwapi, RO_keep roKeep, boolean hashFlag, String password) throws Exception {
        String agent = req.getHeader("user-agent");
        // Agents that SpecifyBrowser treats as HTML get the fixed method cc with no matrix
        // generation mode; others use the servlet's authMethod and the mode taken from the
        // request.
        if (SpecifyBrowser.isHTML(agent)) {
            return nwapi.confirm(roKeep.getLoginID(), roKeep.getReceipt(), roKeep.getConftype(),
                    hashFlag, password, "", "cc", "", "ADMIN");
        } else {
            return nwapi.confirm(roKeep.getLoginID(), roKeep.getReceipt(), roKeep.getConftype(),
                    hashFlag, password, "", authMethod, getMatrixGenMode(req), "ADMIN");
        }
    }

    public String getCheckURI(HttpServletRequest req) {
        String host = req.getHeader("Host");
        // The scheme is always https whatever the incoming request used, and the host comes
        // straight from the Host header, port included.
        String uri = "https://" + host + servletPath;

        LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
        String designID = loginPanelDesign.GetDesignID();

        // The query always asks for the doLoginID step with the current design ID, so reloading
        // the login panel design changes later redirects.
        uri += "?PROC=doLoginID&EDITION=Hybrid&DESIGN="+ designID+"&APPLET=true&SCRIPT=true";
        return uri;
    }

    public void doStart(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String url = getCheckURI(req);
        res.sendRedirect(url);
    }

    protected void doFinish(HttpServletRequest req, HttpServletResponse res)
    throws IOException
    {
        HttpSession session = req.getSession(false);

        // RO_KEEP supplies the login ID and group ID used for the lookup, the entity and the logs
        // below.
        RO_keep ro = (RO_keep)session.getAttribute("RO_KEEP");

        boolean db_error = false;

        // DB接続確認
        ConnectionManager connManager = null;
        Connection connection = null;
        LoginUser login = new LoginUser(ro.getLoginID());
        // The raw login ID is kept as the original before setLoginID later replaces it with the
        // realm-converted form.
        login.setOrgLoginID(ro.getLoginID());

        // Credential 生成
        int cre;

    	try {
            //乱数生成
        	SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
    		// nextInt(100000) yields 0 to 99999, which always fits the five digits formatted
    		// below.
    		cre = r.nextInt(100000);
    	} catch (NoSuchAlgorithmException nsae) {
    		nsae.printStackTrace();
            // SHA1PRNGが取得できない場合は既定のSecureRandomで生成
        	SecureRandom r = new SecureRandom();
    		cre = r.nextInt(100000);
    	}

        DecimalFormat df = new DecimalFormat("00000");
        df.setMinimumIntegerDigits(5);
        // Zero-padded to five digits, so 42 becomes 00042 and 99999 stays 99999.
        String credential = df.format(cre);
        login.setCredential(credential);

        try {
            connManager = ConnectionManager.getInstance();
            // The connection is borrowed from the nanakodb pool only to check that the database
            // answers; it goes back to the pool in finally and is not used for the queries below.
            connection = connManager.getConnection("nanakodb");
            if(connection == null) {
                // A null from the pool becomes error RDB021 so it takes the same path as a thrown
                // failure.
                throw new CommonException("RDB021");
            }
        } catch(CommonException ce) {
            logger.error("***** DB connection ERROR!! *****");
            logger.error("***** ErrorCode=" + ce.getErrorCode() + " *****");
            ce.printStackTrace();
            // db_error decides both whether the session is prepared and which page the request is
            // forwarded to.
            db_error = true;
        } finally {
            if(connection != null) {
                try {
                    connManager.freeConnection("nanakodb", connection);
                } catch (CommonException e) {
                    logger.fatal("##### Failed to Free Connection!!" + e.getErrorCode() + " ##### " + e.getErrorMessage() + " #####");
                    e.printStackTrace();
                }
            }
            connection = null;
        }

        logger.debug("db_error=" + db_error);

        if(!db_error) {
            // The bundle uses the locale from Utilities, not this class's adminLocale, and lands
            // in a field shared by all requests.
            bundle = new MessageBundle("monitor/group", Utilities.getAdminLocale());

            // These attributes live in the servlet context, so each successful admin login
            // rewrites the labels seen by every session.
            context.setAttribute("ASP_MODE", ServerLicense.isSerialCodeASPMode());
            // ASPの場合
            if("ON".equals(ServerLicense.isSerialCodeASPMode())){
                context.setAttribute("MODE_GROUP_ADMIN_NAME", bundle.getMessage("ASP_NAME"));
                context.setAttribute("MODE_GROUP_NAME", bundle.getMessage("ASP_GROUP_NAME"));
            // ASPでない場合
            } else {
                context.setAttribute("MODE_GROUP_ADMIN_NAME", bundle.getMessage("NOMAL_NAME"));
                context.setAttribute("MODE_GROUP_NAME", bundle.getMessage("NOMAL_GROUP_NAME"));
            }

            logger.debug("MODE_GROUP_ADMIN_NAME = " + context.getAttribute("MODE_GROUP_ADMIN_NAME"));
            logger.debug("MODE_GROUP_NAME = " + context.getAttribute("MODE_GROUP_NAME"));
            logger.debug("ASP_MODE = " + context.getAttribute("ASP_MODE") + " ********************//");

            SetupInfo setupInfo = null;
            try {
                setupInfo = new SetupInfo();
                // If construction fails, setupInfo stays null, and the getString call in the next
                // block then throws into that block's handler.
                setupInfo.first();
            } catch( Exception e ){
                e.printStackTrace();
            }

            // These empty strings are what the LoginUser receives for any field the lookup below
            // fails to reach.
            String strUser_ID = "";
            String strGroup_ID = "";
            String strKind = "";
            String strGsbLevel = "";
            String strAdmin = "";
            String strSubAdmin = "";
            String strAudit = "";
            String strSubAudit = "";
            String strGroupManager = "";

            StringBuffer sbQuery = new StringBuffer();
            try {
                // The login ID is first converted with the realm separator from setup, and the
                // alias table is matched on this converted ID.
                login.setLoginID( Utils.convLoginID( ro.getLoginID() , setupInfo.getString( "REALM_SEPARATOR" ) ) );
                sbQuery.append("select um.USER_ID,um.GROUP_ID,um.KIND,um.GSB_LEVEL,um.ADMIN,um.SUB_ADMIN,um.AUDIT,um.SUB_AUDIT,um.GROUP_MANAGER from usermaster um,alias al");
                sbQuery.append(" where (um.USER_ID=al.USER_ID)");
                // Rows flagged deleted in either the user master or the alias table are excluded.
                sbQuery.append(" and (um.DELETE_FLAG!='1' and al.DELETE_FLAG!='1')");
                sbQuery.append(" and (al.LOGIN_ID='" + Utilities.SQLEscape( login.getLoginID() ) + "') " );
                if ( "ON".equals( ServerLicense.isSerialCodeASPMode() ) ) {
                    // In ASP mode the group from RO_KEEP scopes the search: group 57 falls in 0 to
                    // 100 and matches rows with no group or any group up to 100, while group 250
                    // matches only group 250.
                    if ( 0 <= ro.getGroupId() && ro.getGroupId() <= 100 ) {
                        sbQuery.append("and (um.GROUP_ID ISNULL or um.GROUP_ID <= 100 )");
                        sbQuery.append("and (al.GROUP_ID ISNULL or al.GROUP_ID <= 100 )");
                    } else {
                        sbQuery.append("and (um.GROUP_ID NOTNULL and um.GROUP_ID = " + ro.getGroupId() + " )");
                        sbQuery.append("and (al.GROUP_ID NOTNULL and al.GROUP_ID = " + ro.getGroupId() + " )");
                    }
                }
                User user = new User( sbQuery.toString() );
                user.first();
                strUser_ID = user.getString( "USER_ID" );
                strGroup_ID = user.getString( "GROUP_ID" );
                strKind = user.getString( "KIND" );
                strGsbLevel = user.getString( "GSB_LEVEL" );
                // the privilege flags the handlers test on the login ("1" = held)
                strAdmin = user.getString( "ADMIN" );
                strSubAdmin = user.getString( "SUB_ADMIN" );
                strAudit = user.getString( "AUDIT" );
                strSubAudit = user.getString( "SUB_AUDIT" );
                strGroupManager = user.getString( "GROUP_MANAGER" );
            } catch( Exception ex ){
                ex.printStackTrace();
            }

            login.setUserID( strUser_ID );
            login.setGroupID( strGroup_ID );
            login.setKind( strKind );
            login.setGsbLevel( strGsbLevel );
            login.setAdmin( strAdmin );
            login.setSubAdmin( strSubAdmin );
            login.setAudit( strAudit );
            login.setSubAudit( strSubAudit );
            login.setGroupManager( strGroupManager );


            // Stored even when the lookup failed, in which case it carries the empty defaults.
            session.setAttribute("LOGIN", login);

            /********************/
            /* CommonController */
            /********************/
            logger.debug("nanako.admin.accessor.LoginUserEntity");
            LoginUserEntity aLoginUserEntity = null;
            logger.debug("nanako.admin.model.LoginUserEntity");
            jp.co.caldabex.nanako.admin.model.LoginUserEntity mLoginUserEntity = null;

            try{
                logger.debug("model create start");
                // Looked up by the raw login ID from RO_KEEP, not the converted one; if get
                // throws, the variable stays null and that null is what goes into the session
                // below.
                mLoginUserEntity = LoginUserEntity.get(ro.getLoginID());

                logger.debug("model create end");
                logger.debug("LoginID:"+mLoginUserEntity.getLoginID());
                logger.debug("LoginIDRealm:"+mLoginUserEntity.getLoginIDWithRealm());
                logger.debug("UserID:"+mLoginUserEntity.getUserID());
                logger.debug("GroupID:"+mLoginUserEntity.getGroupID());

                logger.debug("Belong:"+mLoginUserEntity.getBelong());
                logger.debug("Birthday:"+mLoginUserEntity.getBirthday());
                logger.debug("Blood:"+mLoginUserEntity.getBlood());
                logger.debug("Forced:"+mLoginUserEntity.getForced());

            }catch(CommonException e){
                e.printStackTrace();
                logger.debug("CommonException e:"+e.getMessage());
            }catch(Exception e){
                logger.debug("Exception e:"+e.getMessage());
                e.printStackTrace();
            }
            logger.debug("session regist loginUserEntity start");

            session.setAttribute("LOGIN_USER_ENTITY", mLoginUserEntity);
            logger.debug("session regist loginUserEntity end");


            try{
                logger.debug("CommonController start");
                logger.debug("CommonController start0");
                logger.debug("CommonController start0:"+Utilities.getUserProperty("GSB_SVR_CNT"));
                //GSB
                if(Utilities.getUserProperty("GSB_SVR_CNT") == null || Utilities.getUserProperty("GSB_SVR_CNT").equals("0")){
                    logger.debug("CommonController start1");
                    session.setAttribute("GSB_SERVER",new BeanBoolean(new Boolean(false)));
                }else{
                    logger.debug("CommonController start2");
                    session.setAttribute("GSB_SERVER",new BeanBoolean(new Boolean(true)));
                }

                //ISB
                if(   ParameterCheck.isNullOrEmpty(Utilities.getUserProperty("ISB1_SVR"))
                        && ParameterCheck.isNullOrEmpty(Utilities.getUserProperty("ISB2_SVR"))){
                    logger.debug("CommonController start3");
                    session.setAttribute("ISB_SERVER",new BeanBoolean(new Boolean(false)));
                }else{
                    logger.debug("CommonController start4");
                    session.setAttribute("ISB_SERVER",new BeanBoolean(new Boolean(true)));
                }


                //cluster
                if(Utilities.getUserProperty("AUTH2_SVR") == null){				//"AUTH2_SVR"
                    session.setAttribute("CLUSTERING",new BeanBoolean(new Boolean(false)));
                }else{
                    session.setAttribute("CLUSTERING",new BeanBoolean(new Boolean(true)));
                }
                if(Utilities.getUserProperty("RADIUS_SVR") == null){
                    session.setAttribute("RADIUS_SERVER",new BeanBoolean(new Boolean(false)));
                }else{
                    session.setAttribute("RADIUS_SERVER",new BeanBoolean(new Boolean(true)));
                }
                if(Utilities.getUserProperty("WIN_AUTH") == null){
                    session.setAttribute("WINDOWS_AUTH",new BeanBoolean(new Boolean(false)));
                }else{
                    session.setAttribute("WINDOWS_AUTH",new BeanBoolean(new Boolean(true)));
                }
                //SAML service provider federation of the gateway
                if("true".equalsIgnoreCase(Utilities.getUserProperty("SP_FEDERATION"))){
                    session.setAttribute("SP_FEDERATION",new BeanBoolean(new Boolean(true)));
                }else{
                    session.setAttribute("SP_FEDERATION",new BeanBoolean(new Boolean(false)));
                }
            }
            catch(CommonException ce){
                ce.printStackTrace();
                logger.error("CommonException :" + ce.getMessage());
            }


            String strRoamingSeparetor ="";
             /* ローミングフォルダアカウント情報*/
            try{
                strRoamingSeparetor = Utilities.getUserProperty("RoamingSeparetor");
            }catch(CommonException comex){
                // A failed read falls back to the empty separator; a null return is passed to
                // setAttribute as it is.
                strRoamingSeparetor ="";
            }
            session.setAttribute("ROAMING_SEPARETOR", strRoamingSeparetor);

        }
        // ADMIN Servletへフォワード
        try {
            // With db_error set the request goes to the database error page and none of the
            // session setup above has happened.
            if(db_error) {
                context.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ADMIN_DBERR")).forward(req, res);
            } else {
                context.getRequestDispatcher( "/" + Utilities.getJSPName( "JSP.ADMIN_SERVLET" ) ).forward( req, res );
            }

            // The info line and the completion access log entry are written only after the forward
            // returns, and the access log entry is skipped on the database error path.
            logger.info(req.getRemoteAddr() + "," + ro.getLoginID() + "," + ro.getNewLoginID());

            //log
            if (! db_error) writeLog(ro.getLoginID(), ro.getGroupId(), req.getRemoteAddr(), "AA0103", "AS0103","");

        } catch (ServletException se) {
            se.printStackTrace();
        } catch( CommonException ce ){
            ce.printStackTrace();
        }
    }

    public void init(ServletConfig config) throws ServletException {
        // super.init runs first so the inherited servlet config is in place before anything here
        // uses it.
        super.init(config);
        context = config.getServletContext();

        setModuleName("ADMIN");

        setLocale();
    }

    private void writeLog(String id, int groupId, String ip, String action, String status, String other){

        try {
        // The leading 2 and the current time are fixed; module ADMIN, the login, group and address
        // identify the entry, and any exception is logged and dropped so callers never see a
        // logging failure.
        LogManager.writeAccessLog(2, new Timestamp(System.currentTimeMillis())
                    ,"ADMIN", id, groupId, ip, action, status, other);
        } catch (Exception e) {
            logger.error("各種エラー情報");
            e.printStackTrace();
        }
    }

    /**
     * Sets the admin locale from the application properties.
     */
    protected void setLocale() {
        adminLocale = getLocaleFromProperties();
    }

    private static Locale getLocaleFromProperties() {
        Locale lc = null;

        try{
            // 言語環境
            String adminLanguage = Utilities.getApplProperty("resourceLanguage");
            // Only the exact values japanese and english pick a fixed locale; auto, any other
            // value or an exception while reading all fall back to the JVM default locale.
            if( adminLanguage.equals("japanese") ){
                lc = Locale.JAPANESE;
            } else if (adminLanguage.equals("english")) {
                lc = Locale.ENGLISH;
            } else if (adminLanguage.equals("auto")) {
                if (lc == null) {
                    lc = Locale.getDefault();
                }
            }else{
                if (lc == null) {
                    lc = Locale.getDefault();
                }
            }
        }catch(Exception ex){lc = Locale.getDefault();}

        return lc;
    }

    public final static Locale getAdminLocale(){
        // Fills the static locale when called before init has run setLocale; later calls return
        // the stored value.
        if (adminLocale == null) {
        	adminLocale = getLocaleFromProperties();
        }
        return adminLocale;
    }

}
