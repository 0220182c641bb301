/*
 * Runs a multi-step sign-in and password-change exchange over HTTP and answers each step with an
 * XmlMsg reply. doExecute chooses a handler from the PROC parameter. The handlers share one
 * RO_BridgeKeep object stored in the HTTP session. Each step checks the values earlier steps left
 * in that object, calls NWAPI, and hands the result back to the object. The expected order is
 * doStart, then doChallengeCode, then doConfirm, then optionally doPutPassword and doFixPassword,
 * and the flow ends in doNews. Every error path removes the shared object, so the client must
 * begin again with doStart.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Overrides init and doExecute. The settings read in init are only ever read by the request
 * handlers, never written, so requests share them without further setup.
 */
public class SMXBridgeServlet extends XmlServlet {

    //ロガー
    private static Logger logger = Logger.getLogger(SMXBridgeServlet.class.getName());
    /**
     * Both flags are read once, when the class loads. Changing the log4j level later does not
     * change which guarded debug or info lines run.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO = logger.isInfoEnabled();

    //リクエストパラメータ名
    private final static String PARAM_PROC = "PROC";
    /**
     * Request parameter names. The handlers replace a missing value with "" before checking it,
     * except LOGINID, which goes to getPureLoginInfo as it is.
     */
    private final static String PARAM_LOGINID = "LOGINID";
    private final static String PARAM_CHANGEPASSWORD = "CHANGEPASSWORD";
    private final static String PARAM_HASHPASSWORD = "HASHPASSWORD";
    private final static String PARAM_NEWPASSWORD1 = "NEWPASSWORD1";
    private final static String PARAM_NEWPASSWORD2 = "NEWPASSWORD2";
    private final static String PARAM_FIX = "FIX";
    //PROCパラメータ値
    private final static String DO_START = "doStart";
    /**
     * Each PROC value maps to exactly one handler in doExecute. The match is exact and
     * case-sensitive, and any other value goes to doUnknown.
     */
    private final static String DO_CHALLENGE_CODE = "doChallengeCode";
    private final static String DO_CONFIRM = "doConfirm";
    private final static String DO_PUT_PASSWORD = "doPutPassword";
    private final static String DO_FIX_PASSWORD = "doFixPassword";
    //FIXパラメータ値
    private final static String FUNC_OK = "OK";
    /**
     * doFixPassword maps the FIX parameter onto these: "1" gives OK and "0" gives NG. The chosen
     * word is passed to NWAPI fixPassword.
     */
    private final static String FUNC_NG = "NG";
    //NWAPI固定値
    private final static String NWAPI_FROM = "GSB";
    //設定値
    private boolean hashFlg;
    /**
     * Required user property. It is passed unchanged to getPatternChallenge.
     */
    private String mouse;
    /**
     * Taken from user property newConfType, which must be "4" or "3". It is passed to setConfirm
     * after each confirm call.
     */
    private int newConfType;
    /**
     * Required application property. It is passed to every NWAPI call except fixPassword and
     * getNews.
     */
    private String authMethod;
    /**
     * Application property that init does not check, so it may be null. It goes into every reply
     * message.
     */
    private String language;
    //Utilities取得パラメータ名
    private final static String PROP_HASHFLG = "hashFlg";
    private final static String PROP_MOUSE = "mouse";
    private final static String PROP_NEWCONFTYPE = "newConfType";
    private final static String PROP_AUTHMETHOD = "authMethod";
    private final static String PROP_LANGUAGE = "setLanguage";
    //NWAPI引数hashFlg値
    private final static String[] NWAPI_HASHFLG_DEFAULTS = {"true", "false"};
    //NWAPI引数type値
    private final static String[] NWAPI_NEWCONFTYPE_DEFAULTS = {"4", "3"};
    //セッションキープ用キー値
    private final static String SESSION_KEEP = "BRIDGE_KEEP";
    //ログ出力用情報文字列
    private final static String LOG_INFO_ORIGIN = "GSB";
    //ログ出力用操作コード
    private final static String LOG_ACTION_DOCHALLENGECODE = "AA0101";
    /**
     * Action and status codes go in pairs: the challenge step logs AA0101 with AS0101, and the
     * news step logs AA0103 with AS0103.
     */
    private final static String LOG_ACTION_DONEWS = "AA0103";
    //ログ出力用ステータスコード
    private final static String LOG_STATUS_DOCHALLENGECODE = "AS0101";
    private final static String LOG_STATUS_DONEW = "AS0103";
    /**
     * The challenge step appends one of the two suffixes, for example "SMXBridge,LOGIN". The news
     * step logs the bare "SMXBridge".
     */
    private final static String LOG_OTHER = "SMXBridge";
    private final static String LOG_OTHER_CHANGE = ",CHANGE";
    private final static String LOG_OTHER_LOGIN = ",LOGIN";
    //ログ出力用文字列
    private final static String EXCEPTION_NULL = "Argument Null Pointer";
    /**
     * Message for every ServletException that init raises when a property fails validation.
     */
    private final static String EXCEPTION_ABNORMAL = "Abnormal Property";

    /**
     * Loads and checks the five settings. Any missing or invalid required value throws
     * ServletException, so the servlet does not start with partial settings.
     */
    public void init(ServletConfig config) throws ServletException {
        if (LOGGER_DEBUG) logger.debug("init.");

        super.init(config);

        // Each getter is called twice. A null result becomes "", which matches no allowed value
        // and therefore fails the check below.
        try {
            //プロパティよりパラメータ読み込み
            String propValue = (Utilities.getUserProperty(PROP_HASHFLG) == null) ? "" : Utilities.getUserProperty(PROP_HASHFLG);
            boolean bFlg = false;
            for (String def : NWAPI_HASHFLG_DEFAULTS) {
                // The value is lowercased before the check, so "TRUE" passes. parseBoolean ignores
                // case, so "TRUE" then yields hashFlg = true.
                if (def.equals(propValue.toLowerCase())) {
                    bFlg = true;
                    break;
                }
            }
            if (!bFlg) {
                logger.fatal("abnormal property " + PROP_HASHFLG);
                throw new ServletException(EXCEPTION_ABNORMAL);
            }
            // Only "true" or "false" reach this point, so the parse maps the text directly.
            hashFlg = Boolean.parseBoolean(propValue);

            mouse = Utilities.getUserProperty(PROP_MOUSE);
            if (mouse == null) {
                logger.fatal("abnormal property " + PROP_MOUSE);
                throw new ServletException(EXCEPTION_ABNORMAL);
            }

            propValue = (Utilities.getUserProperty(PROP_NEWCONFTYPE) == null) ? "" : Utilities.getUserProperty(PROP_NEWCONFTYPE);
            bFlg = false;
            for (String def : NWAPI_NEWCONFTYPE_DEFAULTS) {
                if (def.equals(propValue.toLowerCase())) {
                    bFlg = true;
                    break;
                }
            }
            if (!bFlg) {
                logger.fatal("abnormal property " + PROP_NEWCONFTYPE);
                throw new ServletException(EXCEPTION_ABNORMAL);
            }
            // The check above admits only "4" or "3", so the parse yields 4 or 3.
            try {
                newConfType = Integer.parseInt(propValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                logger.fatal("failed parseInt " + PROP_NEWCONFTYPE + ":" + e.getMessage());
                throw new ServletException(e);
            }

            authMethod = Utilities.getApplProperty(PROP_AUTHMETHOD);
            if (authMethod == null) {
                logger.fatal("abnormal property " + PROP_AUTHMETHOD);
                throw new ServletException(EXCEPTION_ABNORMAL);
            }

            // Unlike the other settings, a null language is accepted here and passed to every
            // message.
            language = Utilities.getApplProperty(PROP_LANGUAGE);
        } catch (CommonException e) {
            // A CommonException from any property lookup is wrapped, and initialization fails.
            e.printStackTrace();
            logger.error("failed load properties.");
            throw new ServletException(e);
        }

        // These debug lines run only after all checks have passed.
        if (LOGGER_DEBUG) logger.debug(PROP_HASHFLG + ":" + hashFlg);
        if (LOGGER_DEBUG) logger.debug(PROP_MOUSE + ":" + mouse);
        if (LOGGER_DEBUG) logger.debug(PROP_NEWCONFTYPE + ":" + newConfType);
        if (LOGGER_DEBUG) logger.debug(PROP_AUTHMETHOD + ":" + authMethod);
        if (LOGGER_DEBUG) logger.debug(PROP_LANGUAGE + ":" + language);
    }

    /**
     * A null request throws instead of producing an error reply. Every other path, including an
     * unknown PROC, returns a message.
     */
    protected XmlMsg doExecute(HttpServletRequest req) throws ServletException {
        if (LOGGER_DEBUG) logger.debug("doExecute");

        if (req == null) {
            logger.fatal("HttpServletRequest is null");
            throw new ServletException(EXCEPTION_NULL);
        }

        // A missing PROC becomes "", which matches no handler and ends in doUnknown.
        String proc = (req.getParameter(PARAM_PROC) == null) ? "" : req.getParameter(PARAM_PROC);

        if (proc.equals(DO_START)) {
            return doStart(req);
        } else if (proc.equals(DO_CHALLENGE_CODE)) {
            return doChallengeCode(req);
        } else if (proc.equals(DO_CONFIRM)) {
            return doConfirm(req);
        } else if (proc.equals(DO_PUT_PASSWORD)) {
            return doPutPassword(req);
        } else if (proc.equals(DO_FIX_PASSWORD)) {
            return doFixPassword(req);
        } else {
            return doUnknown(req);
        }
    }

    //doStart
    private XmlMsg doStart(HttpServletRequest req) throws ServletException {
        // Starts or restarts the flow. Any keep object already in the session is replaced by a
        // fresh one.
        if (LOGGER_DEBUG) logger.debug("doStart");

        //セッション確認
        HttpSession session = req.getSession();
        if (session == null) {
            return doError(req, 100, "EM_SESSION");
        }

        //RO_BridgeKeep保存
        RO_BridgeKeep ro = new RO_BridgeKeep(0, "");
        // Every later step finds the flow state only through this attribute key, by way of
        // getRO_BridgeKeep.
        session.setAttribute(SESSION_KEEP, ro);

        // The reply carries the fresh keep object.
        return new BaseXmlMsg(req.getLocale(), language, ro);
    }

    //doChallengeCode
    private XmlMsg doChallengeCode(HttpServletRequest req) throws ServletException {
        // Requires the keep object that doStart stored. Without a session or the attribute, the
        // step answers status 100 EM_SESSION.
        if (LOGGER_DEBUG) logger.debug("doChallengeCode");

        //DO_START正常確認
        RO_BridgeKeep ro = getRO_BridgeKeep(req);
        if (ro == null) {
            logger.error("session error");
            return doError(req, 100, "EM_SESSION");
        }

        //リクエストパラメータ確認(入力形式)
        String loginId = req.getParameter(PARAM_LOGINID);
        // The stripped ID is used only for the emptiness check. The raw loginId is what goes to
        // NWAPI and into the keep object.
        String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
        String change = (req.getParameter(PARAM_CHANGEPASSWORD) == null) ? "" : req.getParameter(PARAM_CHANGEPASSWORD);
        // CHANGEPASSWORD must be exactly "0" (plain login) or "1" (password change). Any other
        // value, or an empty stripped ID, answers status 2 EM_PARAM.
        if (pureLoginId.equals("") || (!change.equals("0") && !change.equals("1"))) {
            if (LOGGER_DEBUG) logger.debug("loginId:" + loginId);
            if (LOGGER_DEBUG) logger.debug("pureLoginId:" + pureLoginId);
            if (LOGGER_DEBUG) logger.debug("change:" + change);
            logger.error("request parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        if (LOGGER_INFO) logger.info("loginId:" + loginId);
        if (LOGGER_INFO) logger.info("change:" + change);

        //NWAPI
        RO_getChallenge ro_getChallenge = null;
        try {
            // Any exception from the remote call is reported as status -1 EM_DEFAULT, and the
            // session state is dropped.
            ro_getChallenge = new NWAPI().getChallenge(loginId, NWAPI_FROM, "", authMethod, "others");
        } catch (Exception e) {
            e.printStackTrace();
            logger.fatal("getChallenge throw Exception:" + e.getMessage());
            return doError(req, -1, "EM_DEFAULT");
        }

        // The loginId and change value passed in here are what later steps read back from the keep
        // object. Later steps never read them from the request again.
        if (!ro.setChallenge(ro_getChallenge, loginId, change)) {
            logger.fatal("failed setChallenge");
            return doError(req, -1, "EM_DEFAULT");
        }

        //writeLog
        writeLog(req, ro, LOG_ACTION_DOCHALLENGECODE, LOG_STATUS_DOCHALLENGECODE,
                 LOG_OTHER + ((change.equals("0")) ? LOG_OTHER_LOGIN : LOG_OTHER_CHANGE));

        // The access log is written before this reply. With change "0" its other field is
        // "SMXBridge,LOGIN", and with "1" it is "SMXBridge,CHANGE".
        return new ChallengeCodeMsg(req.getLocale(), language, ro);
    }

    //doConfirm
    private XmlMsg doConfirm(HttpServletRequest req) throws ServletException {
        // Uses the login, receipt, conf type and challenge code left in the keep object. Only the
        // hashed password comes from this request.
        if (LOGGER_DEBUG) logger.debug("doConfirm");

        //DO_CHALLENGE_CODE正常確認
        RO_BridgeKeep ro = getRO_BridgeKeep(req);
        if (ro == null) {
            logger.error("session error");
            return doError(req, 100, "EM_SESSION");
        }

        //リクエストパラメータ確認(入力形式)
        String hashPassword = (req.getParameter(PARAM_HASHPASSWORD) == null) ? "" : req.getParameter(PARAM_HASHPASSWORD);
        // An empty or missing HASHPASSWORD is rejected before the session state is checked.
        if (hashPassword.equals("")) {
            logger.error("request parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        //セッション内容確認
        String loginId = ro.getLoginId();
        String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
        int conf = ro.getConfType();
        int receipt = ro.getReceipt();
        // A value of -1 for conf or receipt, or a null challenge code, means the challenge step
        // has not filled the keep object. The step then answers status 2 EM_PARAM.
        if (pureLoginId.equals("") || (conf == -1) || (receipt == -1) || (ro.getChallengeCode() == null)) {
            if (LOGGER_DEBUG) logger.debug("loginId:" + loginId);
            if (LOGGER_DEBUG) logger.debug("pureLoginId:" + pureLoginId);
            if (LOGGER_DEBUG) logger.debug("conf:" + conf);
            if (LOGGER_DEBUG) logger.debug("receipt:" + receipt);
            if (LOGGER_DEBUG) logger.debug("challengeCode:" + ro.getChallengeCode());
            logger.error("session parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        if (LOGGER_INFO) logger.info("loginId:" + loginId);
        // Only the length of the hashed password is logged, never its value.
        if (LOGGER_INFO) logger.info("hashPassword length:" + hashPassword.length());

        //NWAPI
        RO_confirm ro_confirm = null;
        try {
            // The values receipt and conf come from the earlier challenge step, and hashFlg tells
            // NWAPI how to read hashPassword.
            ro_confirm = new NWAPI().confirm(loginId, receipt, conf, hashFlg, hashPassword, NWAPI_FROM, authMethod, "others");
        } catch (Exception e) {
            e.printStackTrace();
            logger.fatal("confirm throw Exception:" + e.getMessage());
            return doError(req, -1, "EM_DEFAULT");
        }

        // newConfType goes to setConfirm together with the confirm result. A false return is
        // treated as an internal failure.
        if (!ro.setConfirm(ro_confirm, newConfType)) {
            logger.fatal("failed setConfirm");
            return doError(req, -1, "EM_DEFAULT");
        }

        //認証OK(パスワードチェンジの必要なし)
        if (ro.getStatus() == 0) {
            // Status 0 finishes the flow at once through doNews. Status 7 continues within this
            // same request to doPatternChallenge.
            if (LOGGER_DEBUG) logger.debug("confirm OK");
            return doNews(req, ro);
        }
        //パスワードを変更する必要がある
        else if (ro.getStatus() == 7) {
            if (LOGGER_DEBUG) logger.debug("change password");
            return doPatternChallenge(req, ro);
        }

        // On any other status the keep object is not removed, so a later doConfirm can still find
        // it.
        logger.warn("confirm NG");
        return new ConfirmNGMsg(req.getLocale(), language, ro);
    }

    //doPatternChallenge
    private XmlMsg doPatternChallenge(HttpServletRequest req, RO_BridgeKeep ro) throws ServletException {
        // Reached only from doConfirm when status is 7. It reads HASHPASSWORD again from the same
        // request, so the empty check repeats the one in doConfirm.
        if (LOGGER_DEBUG) logger.debug("doPatternChallenge");

        //リクエストパラメータ確認(入力形式)
        String hashPassword = (req.getParameter(PARAM_HASHPASSWORD) == null) ? "" : req.getParameter(PARAM_HASHPASSWORD);
        if (hashPassword.equals("")) {
            logger.error("request parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        //セッション内容確認
        String loginId = ro.getLoginId();
        String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
        byte[] challenge = ro.getChallengeCode();
        // A null charcheck becomes "" and so fails the session check below.
        String charcheck = (ro.getCharCheck() == null) ? "" : ro.getCharCheck();
        // The conf type is read after setConfirm has run on the keep object, not from the
        // challenge step.
        int newConftype = ro.getConfType();
        if (pureLoginId.equals("") || (challenge == null) || (charcheck.equals("")) || (newConftype == -1)) {
            if (LOGGER_DEBUG) logger.debug("loginId:" + loginId);
            if (LOGGER_DEBUG) logger.debug("pureLoginId:" + pureLoginId);
            if (LOGGER_DEBUG) logger.debug("newConftype:" + newConftype);
            if (LOGGER_DEBUG) logger.debug("challenge:" + challenge);
            if (LOGGER_DEBUG) logger.debug("charcheck:" + charcheck);
            logger.error("session parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        if (LOGGER_INFO) logger.info("loginId:" + loginId);
        if (LOGGER_INFO) logger.info("hashPassword length:" + hashPassword.length());

        //NWAPI
        RO_getPatternChallenge ro_getPatternChallenge = null;
        try {
            // loginId appears twice in the argument list, and the remaining settings come from
            // init.
            ro_getPatternChallenge = new NWAPI().getPatternChallenge(loginId, challenge, charcheck, mouse,
              hashFlg, hashPassword, loginId, newConftype, NWAPI_FROM, authMethod, "others");
        } catch (Exception e) {
            e.printStackTrace();
            logger.fatal("getPatternChallenge throw Exception:" + e.getMessage());
            return doError(req, -1, "EM_DEFAULT");
        }

        // A false return from setPattern is reported as status -1, and the session state is
        // dropped.
        if (!ro.setPattern(ro_getPatternChallenge)) {
            logger.fatal("failed setPatternChallenge");
            return doError(req, -1, "EM_DEFAULT");
        }

        // The session state is kept so that doPutPassword can continue from it.
        return new PatternChallengeMsg(req.getLocale(), language, ro);
    }

    //doPutPassword
    private XmlMsg doPutPassword(HttpServletRequest req) throws ServletException {
        // Needs a non-null change challenge code and a receipt in the keep object, which the
        // earlier steps are expected to have set.
        if (LOGGER_DEBUG) logger.debug("doPutPassword");

        //DO_CONFIRM正常確認
        RO_BridgeKeep ro = getRO_BridgeKeep(req);
        if (ro == null) {
            logger.error("session error");
            return doError(req, 100, "EM_SESSION");
        }

        //リクエストパラメータ確認(入力形式)
        String newPassword1 = (req.getParameter(PARAM_NEWPASSWORD1) == null) ? "" : req.getParameter(PARAM_NEWPASSWORD1);
        String newPassword2 = (req.getParameter(PARAM_NEWPASSWORD2) == null) ? "" : req.getParameter(PARAM_NEWPASSWORD2);
        // Both new-password fields must be present and non-empty.
        if (newPassword1.equals("") || newPassword2.equals("")) {
            logger.error("request parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        //セッション内容確認
        String loginId = ro.getLoginId();
        String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
        int receipt = ro.getReceipt();
        if (pureLoginId.equals("") || (receipt == -1) || (ro.getChangeChallengeCode() == null)) {
            if (LOGGER_DEBUG) logger.debug("loginId:" + loginId);
            if (LOGGER_DEBUG) logger.debug("pureLoginId:" + pureLoginId);
            if (LOGGER_DEBUG) logger.debug("receipt:" + receipt);
            if (LOGGER_DEBUG) logger.debug("challengeCode:" + ro.getChangeChallengeCode());
            logger.error("session parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        if (LOGGER_INFO) logger.info("loginId:" + loginId);
        // Only lengths are logged. The passwords themselves are never written to the log.
        if (LOGGER_INFO) logger.info("newPassword1 length:" + newPassword1.length());
        if (LOGGER_INFO) logger.info("newPassword2 length:" + newPassword2.length());

        //新パスワードの長さが異なる場合はNWAPIを通さない
        if (newPassword1.length() != newPassword2.length()) {
            // A length mismatch, for example "abc" against "abcd", skips NWAPI and records status
            // 49 EM_PW_DIFF_LEN. Values of equal length but different content are left for
            // putPassword to judge.
            logger.warn("password different length");
            ro.setPutPassword(49, "EM_PW_DIFF_LEN");
        }
        else {
            //NWAPI
            String[] newPassword = {newPassword1, newPassword2};
            RO_putPassword ro_putPassword = null;
            try {
                ro_putPassword = new NWAPI().putPassword(loginId, loginId, receipt, newPassword,
                  NWAPI_FROM, authMethod, "others");
            } catch (Exception e) {
                e.printStackTrace();
                logger.fatal("putPassword throw Exception:" + e.getMessage());
                return doError(req, -1, "EM_DEFAULT");
            }

            // A false return from setPutPassword is an internal failure. The length-mismatch
            // branch instead uses the two-argument overload, whose result is not checked.
            if (!ro.setPutPassword(ro_putPassword)) {
                logger.fatal("failed setPutPassword");
                return doError(req, -1, "EM_DEFAULT");
            }
        }

        // Both branches reach this reply, and neither removes the session state, so the client can
        // retry or go on to doFixPassword.
        return new PutPasswordMsg(req.getLocale(), language, ro);
    }

    //doFixPassword
    private XmlMsg doFixPassword(HttpServletRequest req) throws ServletException {
        // Needs the password info that the put step left in the keep object. FIX decides whether
        // the new password is kept.
        if (LOGGER_DEBUG) logger.debug("doFixPassword");

        //DO_PUT_PASSWORD正常確認
        RO_BridgeKeep ro = getRO_BridgeKeep(req);
        if (ro == null) {
            logger.error("session error");
            return doError(req, 100, "EM_SESSION");
        }

        //リクエストパラメータ確認(入力形式)
        String fix = (req.getParameter(PARAM_FIX) == null) ? "" : req.getParameter(PARAM_FIX);
        String func = null;
        // Only "1" or "0" are accepted. Anything else, including a missing FIX, answers status 2
        // EM_PARAM.
        if (fix.equals("1")) {
            func = FUNC_OK;
        } else if (fix.equals("0")) {
            func = FUNC_NG;
        } else {
            logger.error("request parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        //セッション内容確認
        String loginId = ro.getLoginId();
        String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
        int receipt = ro.getReceipt();
        if (pureLoginId.equals("") || (receipt == -1) || (ro.getPswdInfo() == null)) {
            if (LOGGER_DEBUG) logger.debug("loginId:" + loginId);
            if (LOGGER_DEBUG) logger.debug("pureLoginId:" + pureLoginId);
            if (LOGGER_DEBUG) logger.debug("receipt:" + receipt);
            if (LOGGER_DEBUG) logger.debug("pswdInfo length:" + ((ro.getPswdInfo() == null) ? "null" : ro.getPswdInfo().length()));
            logger.error("session parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        if (LOGGER_INFO) logger.info("loginId:" + loginId);
        if (LOGGER_INFO) logger.info("fix:" + fix);


        //NWAPI
        RO_fixPassword ro_fixPassword = null;
        try {
            // Unlike the other steps, this call takes neither authMethod nor the fixed "others"
            // argument.
            ro_fixPassword = new NWAPI().fixPassword(loginId, loginId, receipt, func, NWAPI_FROM);
        } catch (Exception e) {
            e.printStackTrace();
            logger.fatal("fixPassword throw Exception:" + e.getMessage());
            return doError(req, -1, "EM_DEFAULT");
        }

        // The raw fix text is handed to setFixPassword along with the result.
        if (!ro.setFixPassword(ro_fixPassword, fix)) {
            logger.fatal("failed setFixPassword");
            return doError(req, -1, "EM_DEFAULT");
        }

        //ユーザ選択(変更しない)
        if (ro.getStatus() != 0) {
            // A non-zero status after the fix ends the flow here: the session state is removed and
            // FixPasswordNGMsg is returned. Status 0 goes on to doNews.
            if (LOGGER_DEBUG) logger.debug("no change password");
            removeSession(req);
            return new FixPasswordNGMsg(req.getLocale(), language, ro);
        }
        //ユーザ選択(変更する)
        if (LOGGER_DEBUG) logger.debug("change password");
        return doNews(req, ro);
    }

    //doNews
    private XmlMsg doNews(HttpServletRequest req, RO_BridgeKeep ro) throws ServletException {
        // Final step, reached from doConfirm or doFixPassword when status is 0. It fetches news,
        // writes the access log, then ends the flow.
        if (LOGGER_DEBUG) logger.debug("doNews");

        //セッション内容確認
        String loginId = ro.getLoginId();
        String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
        if (pureLoginId.equals("")) {
            if (LOGGER_DEBUG) logger.debug("loginId:" + loginId);
            if (LOGGER_DEBUG) logger.debug("pureLoginId:" + pureLoginId);
            logger.error("session parameter error");
            return doError(req, 2, "EM_PARAM");
        }

        if (LOGGER_INFO) logger.info("loginId:" + loginId);

        //NWAPI
        RO_NEWS ro_news = null;
        try {
            // News comes from NWAPI2 rather than NWAPI, and is looked up by the raw login ID only.
            ro_news = new NWAPI2().getNews(loginId);
        } catch (Exception e) {
            e.printStackTrace();
            logger.fatal("getNews throw Exception:" + e.getMessage());
            return doError(req, -1, "EM_DEFAULT");
        }

        // setNews has no return value to check. The access log is written next, and only then is
        // the session attribute removed; the local ro still serves the reply.
        ro.setNews(ro_news);

        //writeLog
        writeLog(req, ro, LOG_ACTION_DONEWS, LOG_STATUS_DONEW, LOG_OTHER);

        //セッション削除
        removeSession(req);

        //返却値編集
        if (ro.getChange().equals("0")) {
            // The change value recorded in the challenge step chooses the reply: "0" gives
            // ConfirmOKMsg, and "1" gives FixPasswordOKMsg.
            return new ConfirmOKMsg(req.getLocale(), language, ro);
        } else {
            return new FixPasswordOKMsg(req.getLocale(), language, ro);
        }
    }

    //doUnknown
    private XmlMsg doUnknown(HttpServletRequest req) throws ServletException {
        // An unknown or missing PROC drops any flow state and answers status 2 EM_PARAM rather
        // than throwing.
        if (LOGGER_DEBUG) logger.debug("doUnknown");

        logger.error("Unknown proc or Proc not found");

        removeSession(req);

        return new BaseXmlMsg(req.getLocale(), language, 2, "EM_PARAM");
    }

    //doError
    private XmlMsg doError(HttpServletRequest req, int status, String message) throws ServletException {
        // The status codes used by callers are 100 for a session problem, 2 for a bad parameter or
        // session value, and -1 for a failed remote call or setter.
        if (LOGGER_DEBUG) logger.debug("doError");

        // Removing the state on every error forces a fresh doStart before the next challenge.
        removeSession(req);

        return new BaseXmlMsg(req.getLocale(), language, status, message);
    }

    //セッションからRO_BridgeKeepを取得
    private RO_BridgeKeep getRO_BridgeKeep(HttpServletRequest req) {
        // getSession(false) does not create a session, so a client without one gets null here and
        // each caller answers EM_SESSION.
        if (LOGGER_DEBUG) logger.debug("getRO_BridgeKeep");

        RO_BridgeKeep ro = null;
        HttpSession session = req.getSession(false);
        if (session != null) {
            ro = (RO_BridgeKeep) session.getAttribute(SESSION_KEEP);
        }
        return ro;
    }

    //セッションのRO_BridgeKeepを削除
    private void removeSession(HttpServletRequest req) {
        // Only the bridge attribute is removed. The HTTP session itself and any other attributes
        // stay.
        if (LOGGER_DEBUG) logger.debug("removeSession");

        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(SESSION_KEEP);
        }
    }

    //アクセスログ出力
    private void writeLog(HttpServletRequest req, RO_BridgeKeep ro, String action, String status, String other) {
        // A null request or keep object is logged and skipped, and the caller's reply goes ahead.
        if (LOGGER_DEBUG) logger.debug("writeLog");

        if (req == null || ro == null) {
            logger.fatal("parameter null pointer");
        }
        else {
            String ip = req.getRemoteAddr();
            // When the request is a wrapper, the address of the request it wraps is used instead,
            // provided that request is not null.
            if (req instanceof HttpServletRequestWrapper) {
                ServletRequest req2 = ((HttpServletRequestWrapper)req).getRequest();
                if (req2 != null) {
                    ip = req2.getRemoteAddr();
                }
            }

            // Every failure from the log write is logged and swallowed, so a logging fault never
            // changes the reply.
            try {

                LogManager.writeAccessLogSrv(LOG_INFO_ORIGIN, ro.getLoginId(), ro.getGroupId(), ip, action, status, other);

            } catch (SQLException e) {
                e.printStackTrace();
                logger.fatal("writeAccessLogSrv throw SQLException:" + e.getMessage());
            } catch (CommonException e) {
                e.printStackTrace();
                logger.fatal("writeAccessLogSrv throw CommonException:" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                logger.fatal("writeAccessLogSrv throw Exception:" + e.getMessage());
            }
        }
    }

}
