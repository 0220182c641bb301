/*
 * Runs a multi-step password login and password-change exchange over HTTP, answering each step
 * with an XML message built by the XmlServlet base. doExecute picks a step from the PROC
 * parameter. The steps share one RO_BridgeKeep object kept in the HTTP session under BRIDGE_KEEP,
 * so they must arrive in order: doStart, then doChallengeCode, then doConfirm, then, when a change
 * is required, doPutPassword and doFixPassword. Each step reads what earlier steps stored, adds
 * the NWAPI result, and the object is dropped from the session on any error and when the flow
 * ends.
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

public class SMXBridgeServlet extends XmlServlet
{
	/**
	 * Shared by all instances. The two flags below are read once, when the class loads, so a log
	 * level changed later at runtime does not switch these debug and info blocks on or off.
	 */
	private static Logger logger = Logger.getLogger(SMXBridgeServlet.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	// リクエストパラメータ
	private static final String PARAM_PROC = "PROC";
	/**
	 * One name per request parameter that a step reads; PROC, declared above, chooses the step
	 * itself.
	 */
	private static final String PARAM_LOGINID = "LOGINID";
	private static final String PARAM_CHANGEPASSWORD = "CHANGEPASSWORD";
	private static final String PARAM_HASHPASSWORD = "HASHPASSWORD";
	private static final String PARAM_NEWPASSWORD1 = "NEWPASSWORD1";
	private static final String PARAM_NEWPASSWORD2 = "NEWPASSWORD2";
	private static final String PARAM_FIX = "FIX";

	// 動作種別1:doStart
	private static final String DO_START = "doStart";

	// 動作種別2:doChallengeCode
	private static final String DO_CHALLENGE_CODE = "doChallengeCode";

	// 動作種別3:doConfirm
	private static final String DO_CONFIRM = "doConfirm";

	// 動作種別4:doPutPassword
	private static final String DO_PUT_PASSWORD = "doPutPassword";

	// 動作種別5:doFixPassword
	private static final String DO_FIX_PASSWORD = "doFixPassword";

	// fix or ng
	private static final String FUNC_OK = "OK";
	/**
	 * Sent to NWAPI.fixPassword by doFixPassword: OK when the FIX parameter is "1" and NG when it
	 * is "0".
	 */
	private static final String FUNC_NG = "NG";

	// 固定値:from
	private static final String NWAPI_FROM = "GSB";

	// 設定値
	private boolean hashFlg;
	/**
	 * Set only in init, from user properties (hashFlg, mouse, newConfType) and application
	 * properties (authMethod, setLanguage), and then only read by the steps.
	 */
	private String mouse;
	private int newConfType;
	private String authMethod;
	private String language;

	// プロパティ名
	private static final String PROP_HASHFLG = "hashFlg";
	private static final String PROP_MOUSE = "mouse";
	private static final String PROP_NEWCONFTYPE = "newConfType";
	private static final String PROP_AUTHMETHOD = "authMethod";
	private static final String PROP_LANGUAGE = "setLanguage";

	// プロパティ読み込み時デフォルト値チェック
	private static final String[] NWAPI_HASHFLG_DEFAULTS = {"true", "false"};
	/**
	 * init accepts only the values in these two lists. hashFlg is compared in lower case, so
	 * "TRUE" passes and parses to true; newConfType must be exactly "4" or "3".
	 */
	private static final String[] NWAPI_NEWCONFTYPE_DEFAULTS = {"4", "3"};

	// セッションKEY
	private static final String SESSION_KEEP = "BRIDGE_KEEP";

	// ログ値
	private static final String LOG_INFO_ORIGIN = "GSB";
	/**
	 * Action and status codes written to the access log by writeLog, one pair for the challenge
	 * step and one pair for the news step.
	 */
	private static final String LOG_ACTION_DOCHALLENGECODE = "AA0101";
	private static final String LOG_ACTION_DONEWS = "AA0103";
	private static final String LOG_STATUS_DOCHALLENGECODE = "AS0101";
	private static final String LOG_STATUS_DONEW = "AS0103";
	/**
	 * The other-text column of the access log. The challenge step appends LOGIN or CHANGE, giving
	 * "SMXBridge,LOGIN" when CHANGEPASSWORD is "0"; the news step writes "SMXBridge" alone.
	 */
	private static final String LOG_OTHER = "SMXBridge";
	private static final String LOG_OTHER_CHANGE = ",CHANGE";
	private static final String LOG_OTHER_LOGIN = ",LOGIN";

	// 例外メッセージ
	private static final String EXCEPTION_NULL = "Argument Null Pointer";
	private static final String EXCEPTION_ABNORMAL = "Abnormal Property";

	/**
	 * プロパティファイルから値を読み込む。
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// Any missing or out-of-list property stops the servlet from starting by throwing
		// ServletException. A failed property read arrives as CommonException and is wrapped the
		// same way.
		if (LOGGER_DEBUG) logger.debug("init.");

		// 親クラスのinit処理
		super.init(config);

		// プロパティファイルから値を読み込む。
		try
		{
			String propValue = null;
			boolean bFlg = false;

			// hashFlg
			propValue = Utilities.getUserProperty(PROP_HASHFLG) == null ? "" : Utilities.getUserProperty(PROP_HASHFLG);
			// Checks the value against the allowed list before parsing. Boolean.parseBoolean alone
			// would turn any unknown text into false rather than rejecting it.
			for (String def : NWAPI_HASHFLG_DEFAULTS)
			{
				if (def.equals(propValue.toLowerCase()))
				{
					bFlg = true;
					break;
				}
			}
			if (!bFlg)
			{
				logger.fatal("abnormal property hashFlg");
				throw new ServletException(EXCEPTION_ABNORMAL);
			}
			hashFlg = Boolean.parseBoolean(propValue);

			// mouse
			mouse = Utilities.getUserProperty(PROP_MOUSE);
			// mouse only has to be present; its value is passed to getPatternChallenge unchanged.
			if (mouse == null)
			{
				logger.fatal("abnormal property mouse");
				throw new ServletException(EXCEPTION_ABNORMAL);
			}

			// newConfType
			propValue = Utilities.getUserProperty(PROP_NEWCONFTYPE) == null ? "" : Utilities.getUserProperty(PROP_NEWCONFTYPE);
			// Reset here because the hashFlg check above left it true.
			bFlg = false;
			for (String def : NWAPI_NEWCONFTYPE_DEFAULTS)
			{
				if (def.equals(propValue.toLowerCase()))
				{
					bFlg = true;
					break;
				}
			}
			if (!bFlg)
			{
				logger.fatal("abnormal property newConfType");
				throw new ServletException(EXCEPTION_ABNORMAL);
			}
			try
			{
				// The list check above has already limited the text to "4" or "3", so this yields
				// 4 or 3.
				newConfType = Integer.parseInt(propValue);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				logger.fatal("failed parseInt newConfType:" + e.getMessage());
				throw new ServletException(e);
			}

			// nwapi設定
			// ※どの認証方式部分を用いるか
			authMethod = Utilities.getApplProperty(PROP_AUTHMETHOD);
			// authMethod is passed to every NWAPI call except fixPassword. language is read
			// without a null check and goes into every reply message.
			if (authMethod == null)
			{
				logger.fatal("abnormal property authMethod");
				throw new ServletException(EXCEPTION_ABNORMAL);
			}

			// 表示言語
			language = Utilities.getApplProperty(PROP_LANGUAGE);
		}
		catch (CommonException e)
		{
			e.printStackTrace();
			logger.error("failed load properties.");
			throw new ServletException(e);
		}

		// プロパティ値をデバッグ表示
		if (LOGGER_DEBUG)
		{
			logger.debug("hashFlg:" + hashFlg);
			logger.debug("mouse:" + mouse);
			logger.debug("newConfType:" + newConfType);
			logger.debug("authMethod:" + authMethod);
			logger.debug("language:" + language);
		}
	}

	/**
	 * sequence処理
	 */
	@Override
	protected XmlMsg doExecute(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doExecute");

		// Selects the step by exact, case-sensitive match on PROC. A missing PROC becomes "" and
		// falls through to doUnknown.
		if (req == null)
		{
			logger.fatal("HttpServletRequest is null");
			throw new ServletException(EXCEPTION_NULL);
		}

		String proc = req.getParameter(PARAM_PROC) == null ? "" : req.getParameter(PARAM_PROC);
		if (proc.equals(DO_START))
		{
			return doStart(req);
		}
		else if (proc.equals(DO_CHALLENGE_CODE))
		{
			return doChallengeCode(req);
		}
		else if (proc.equals(DO_CONFIRM))
		{
			return doConfirm(req);
		}
		else if (proc.equals(DO_PUT_PASSWORD))
		{
			return doPutPassword(req);
		}
		else if (proc.equals(DO_FIX_PASSWORD))
		{
			return doFixPassword(req);
		}
		else
		{
			return doUnknown(req);
		}
	}

	/**
	 * セッションを生成し、成功を返す。
	 */
	private XmlMsg doStart(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doStart");

		// セッションキープ用オブジェクト生成
		HttpSession session = req.getSession();
		// Error status 100 with EM_SESSION is the reply the other steps also give when no session
		// state is found.
		if (session == null)
		{
			// セッションエラー
			return doError(req, 100, "EM_SESSION");
		}
		// Every doStart replaces any earlier BRIDGE_KEEP object, so calling it again restarts the
		// flow from the beginning.
		RO_BridgeKeep ro = new RO_BridgeKeep(0, "");
		session.setAttribute(SESSION_KEEP, ro);

		// 成功を返す。
		return new BaseXmlMsg(req.getLocale(), language, ro);
	}

	/**
	 * チャレンジコードの発行を受け成功失敗を返す。
	 */
	private XmlMsg doChallengeCode(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doChallengeCode");

		// セッションから値を取り出す
		RO_BridgeKeep ro = getRO_BridgeKeep(req);

		// 最低限の値チェック
		if (ro == null)
		{
			logger.error("session error");
			return doError(req, 100, "EM_SESSION");
		}

		// ログインIDとパスワード変更有無をパラメーターから受け取る
		String loginId = req.getParameter(PARAM_LOGINID);
		// The login ID is normalized through the data manager, and an empty normalized ID is
		// treated as missing input.
		String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
		// CHANGEPASSWORD must be "0" (plain login) or "1" (password change). doNews later reads
		// the stored value back to pick its reply type.
		String change = req.getParameter(PARAM_CHANGEPASSWORD) == null ? "" : req.getParameter(PARAM_CHANGEPASSWORD);

		// 必須入力値の空チェック
		if (pureLoginId.equals("") || !(change.equals("0") || change.equals("1")))
		{
			if (LOGGER_DEBUG)
			{
				logger.debug("loginId:" + loginId);
				logger.debug("pureLoginId:" + pureLoginId);
				logger.debug("change:" + change);
			}
			logger.error("request parameter error");
			return doError(req, 2, "EM_PARAM");
		}
		// Only the login ID and the change flag are logged here; later steps log just the lengths
		// of the passwords.
		if (LOGGER_INFO)
		{
			logger.info("loginId:" + loginId);
			logger.info("change:" + change);
		}

		// チャレンジ情報取得
		RO_getChallenge ro_getChallenge = null;
		// Any exception from NWAPI becomes the generic EM_DEFAULT error with status -1, which also
		// clears the session state.
		try
		{
			// challenge発行
			ro_getChallenge = new NWAPI().getChallenge(loginId, NWAPI_FROM, "", authMethod, "others");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.fatal("getChallenge throw Exception:" + e.getMessage());
			return doError(req, -1, "EM_DEFAULT");
		}

		// チャレンジと入力値をセット
		if (!ro.setChallenge(ro_getChallenge, loginId, change))
		{
			// setChallenge stores the challenge result together with the login ID and change flag,
			// and later steps depend on them. A false return is handled like an API failure.
			logger.fatal("failed setChallenge");
			return doError(req, -1, "EM_DEFAULT");
		}

		// ログ出力
		writeLog(req, ro, LOG_ACTION_DOCHALLENGECODE, LOG_STATUS_DOCHALLENGECODE, LOG_OTHER + (change.equals("0") ? LOG_OTHER_LOGIN : LOG_OTHER_CHANGE));

		// 成功を返す。
		return new ChallengeCodeMsg(req.getLocale(), language, ro);
	}

	/**
	 * 暗号化済みパスワードを受け取り、パスワードチェックを行う。
	 * 照合結果によって処理を変える。
	 */
	private XmlMsg doConfirm(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doConfirm");

		// セッションから値を取り出す
		RO_BridgeKeep ro = getRO_BridgeKeep(req);

		// 最低限の値チェック
		if (ro == null)
		{
			logger.error("session error");
			return doError(req, 100, "EM_SESSION");
		}

		// 暗号化パスワードをパラメータから受け取る
		String hashPassword = req.getParameter(PARAM_HASHPASSWORD) == null ? "" : req.getParameter(PARAM_HASHPASSWORD);

		// 必須入力値の空チェック
		if (hashPassword.equals(""))
		{
			logger.error("request parameter error");
			return doError(req, 2, "EM_PARAM");
		}

		// 入力チェック
		String loginId = ro.getLoginId();
		String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
		int conf = ro.getConfType();
		int receipt = ro.getReceipt();
		// The -1 and null checks detect a session in which doChallengeCode never ran or did not
		// complete, so doConfirm cannot run before the challenge step.
		if (pureLoginId.equals("") || conf == -1 || receipt == -1 || ro.getChallengeCode() == null)
		{
			if (LOGGER_DEBUG)
			{
				logger.debug("loginId:" + loginId);
				logger.debug("pureLoginId:" + pureLoginId);
				logger.debug("conf:" + conf);
				logger.debug("receipt:" + receipt);
				logger.debug("challengeCode:" + ro.getChallengeCode());
			}
			logger.error("session parameter error");
			return doError(req, 2, "EM_PARAM");
		}
		if (LOGGER_INFO)
		{
			logger.info("loginId:" + loginId);
			logger.info("hashPassword length:" + hashPassword.length());
		}

		// 暗号化済みパスワードでサーバーでのパスワード照合
		RO_confirm ro_confirm = null;
		// Checks the submitted hash against the receipt and confirm type stored by the challenge
		// step; hashFlg is passed along with the hash.
		try
		{
			// confirm処理
			ro_confirm = new NWAPI().confirm(loginId, receipt, conf, hashFlg, hashPassword, NWAPI_FROM, authMethod, "others");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.fatal("confirm throw Exception:" + e.getMessage());
			return doError(req, -1, "EM_DEFAULT");
		}

		// 照合結果を設定
		if (!ro.setConfirm(ro_confirm, newConfType))
		{
			// setConfirm records the result and the configured newConfType. The status read below
			// comes from the stored object, not from ro_confirm directly.
			logger.fatal("failed setConfirm");
			return doError(req, -1, "EM_DEFAULT");
		}

		// 照合成功
		if (ro.getStatus() == 0)
		{
			// Status 0 goes straight to the news step, which ends the flow. Status 7 means a new
			// password is needed, and any other status returns an NG reply while leaving the
			// session state in place.
			if (LOGGER_DEBUG) logger.debug("confirm OK");

			return doNews(req, ro);
		}
		// パスワード変更が必要な場合
		else if (ro.getStatus() == 7)
		{
			// パスワード変更画面へ
			if (LOGGER_DEBUG) logger.debug("change password");
			// The same request is handed on, so doPatternChallenge reads the same HASHPASSWORD
			// parameter that doConfirm just checked.
			return doPatternChallenge(req, ro);
		}
		// それ以外
		else
		{
			// 照合失敗
			logger.warn("confirm NG");
			return new ConfirmNGMsg(req.getLocale(), language, ro);
		}
	}

	/**
	 * パターンチャレンジ取得処理
	 */
	private XmlMsg doPatternChallenge(HttpServletRequest req, RO_BridgeKeep ro) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doPatternChallenge");

		// 暗号化パスワードをパラメータから受け取る
		String hashPassword = req.getParameter(PARAM_HASHPASSWORD) == null ? "" : req.getParameter(PARAM_HASHPASSWORD);

		// 必須入力値の空チェック
		if (hashPassword.equals(""))
		{
			logger.error("request parameter error");
			return doError(req, 2, "EM_PARAM");
		}

		// 入力チェック
		String loginId = ro.getLoginId();
		String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
		// challenge, charcheck and the confirm type come from the session object, filled in
		// earlier by setChallenge and setConfirm.
		byte[] challenge = ro.getChallengeCode();
		String charcheck = ro.getCharCheck() == null ? "" : ro.getCharCheck();
		int newConftype = ro.getConfType();
		if (pureLoginId.equals("") || challenge == null || charcheck.equals("") || newConftype == -1)
		{
			if (LOGGER_DEBUG)
			{
				logger.debug("loginId:" + loginId);
				logger.debug("pureLoginId:" + pureLoginId);
				logger.debug("newConftype:" + newConftype);
				logger.debug("challenge:" + challenge);
				logger.debug("charcheck:" + charcheck);
			}
			logger.error("session parameter error");
			return doError(req, 2, "EM_PARAM");
		}
		if (LOGGER_INFO)
		{
			logger.info("loginId:" + loginId);
			logger.info("hashPassword length:" + hashPassword.length());
		}

		// パターンチャレンジ取得
		RO_getPatternChallenge ro_getPatternChallenge = null;
		// The login ID is passed twice, both as the user and as the second ID argument.
		try
		{
			// パターンチャレンジ取得
			ro_getPatternChallenge = new NWAPI().getPatternChallenge(loginId, challenge, charcheck, mouse, hashFlg, hashPassword, loginId, newConftype, NWAPI_FROM, authMethod, "others");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.fatal("getPatternChallenge throw Exception:" + e.getMessage());
			return doError(req, -1, "EM_DEFAULT");
		}

		// パターンチャレンジ結果を設定
		if (!ro.setPattern(ro_getPatternChallenge))
		{
			logger.fatal("failed setPatternChallenge");
			return doError(req, -1, "EM_DEFAULT");
		}

		// The reply carries the stored pattern data. The session state is kept so that
		// doPutPassword can follow.
		return new PatternChallengeMsg(req.getLocale(), language, ro);
	}
	
	/**
	 * 新パスワード登録処理
	 */
	private XmlMsg doPutPassword(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doPutPassword");

		// セッションから値を取り出す
		RO_BridgeKeep ro = getRO_BridgeKeep(req);

		// 最低限の値チェック
		if (ro == null)
		{
			logger.error("session error");
			return doError(req, 100, "EM_SESSION");
		}

		// 2つのパスワードをパラメーターから受け取る
		String newPassword1 = req.getParameter(PARAM_NEWPASSWORD1) == null ? "" : req.getParameter(PARAM_NEWPASSWORD1);
		// Both new-password fields are required. An empty or absent value gives the EM_PARAM error
		// and ends the flow.
		String newPassword2 = req.getParameter(PARAM_NEWPASSWORD2) == null ? "" : req.getParameter(PARAM_NEWPASSWORD2);
		
		// 必須入力値の空チェック（バリデーションみたいなもの）
		if (newPassword1.equals("") || newPassword2.equals(""))
		{
			logger.error("request parameter error");
			return doError(req, 2, "EM_PARAM");
		}

		// getChangeChallengeCode must be non-null, which only holds after a successful
		// doPatternChallenge.
		String loginId = ro.getLoginId();
		String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
		int receipt = ro.getReceipt();
		if (pureLoginId.equals("") || receipt == -1 || ro.getChangeChallengeCode() == null)
		{
			if (LOGGER_DEBUG)
			{
				logger.debug("loginId:" + loginId);
				logger.debug("pureLoginId:" + pureLoginId);
				logger.debug("receipt:" + receipt);
				logger.debug("challengeCode:" + ro.getChangeChallengeCode());
			}
			logger.error("session parameter error");
			return doError(req, 2, "EM_PARAM");
		}
		if (LOGGER_INFO)
		{
			logger.info("loginId:" + loginId);
			logger.info("newPassword1 length:" + newPassword1.length());
			logger.info("newPassword2 length:" + newPassword2.length());
		}
		
		// パスワード長が異なる場合はエラー
		if (newPassword1.length() != newPassword2.length())
		{
			// Fields of different lengths are rejected here without calling NWAPI. For example,
			// lengths 8 and 9 store status 49 with EM_PW_DIFF_LEN, and the normal PutPasswordMsg
			// reply is still sent.
			logger.warn("password different length");
			// The session state is not removed on this path, so the client can send doPutPassword
			// again.
			ro.setPutPassword(49, "EM_PW_DIFF_LEN");
		}
		// 長さが同じである場合
		else
		{
			// Both entries are sent to NWAPI in the order they were entered, leaving the
			// comparison to the server.
			String[] newPassword = {newPassword1, newPassword2};
			
			RO_putPassword ro_putPassword = null;
			try
			{
				// putPassword処理
				ro_putPassword = new NWAPI().putPassword(loginId, loginId, receipt, newPassword, NWAPI_FROM, authMethod, "others");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.fatal("putPassword throw Exception:" + e.getMessage());
				return doError(req, -1, "EM_DEFAULT");
			}
			
			// 登録結果を設定
			if (!ro.setPutPassword(ro_putPassword))
			{
				logger.fatal("failed setPutPassword");
				return doError(req, -1, "EM_DEFAULT");
			}
		}
		
		// Reached for an accepted put and for a length mismatch. The reply reflects whatever
		// setPutPassword stored.
		return new PutPasswordMsg(req.getLocale(), language, ro);
	}
	
	/**
	 * 新パスワードの確定・破棄処理
	 */
	private XmlMsg doFixPassword(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doFixPassword");

		// セッションから値を取り出す
		RO_BridgeKeep ro = getRO_BridgeKeep(req);

		// 最低限の値チェック
		if (ro == null)
		{
			logger.error("session error");
			return doError(req, 100, "EM_SESSION");
		}

		// ボタンの種別をパラメーターから受け取る
		String fix = req.getParameter(PARAM_FIX) == null ? "" : req.getParameter(PARAM_FIX);
		// FIX "1" confirms the new password and FIX "0" discards it. Any other value is rejected
		// before NWAPI is called.
		String func = null;
		if (fix.equals("1"))
		{
			func = FUNC_OK;
		}
		else if (fix.equals("0"))
		{
			func = FUNC_NG;
		}
		else
		{
			logger.error("request parameter error");
			return doError(req, 2, "EM_PARAM");
		}

		String loginId = ro.getLoginId();
		String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
		int receipt = ro.getReceipt();
		// Password info must have been stored by setPutPassword before a fix can be sent.
		// A refused doPutPassword leaves it empty (RO_putPassword.pswdinf ""), so empty counts as
		// missing: fixing then would store the empty pattern of the refused put.
		if (pureLoginId.equals("") || receipt == -1 || ro.getPswdInfo() == null || ro.getPswdInfo().equals(""))
		{
			if (LOGGER_DEBUG)
			{
				logger.debug("loginId:" + loginId);
				logger.debug("pureLoginId:" + pureLoginId);
				logger.debug("receipt:" + receipt);
				logger.debug("pswdInfo length:" + (ro.getPswdInfo() == null ? "null" : ro.getPswdInfo().length()));
			}
			logger.error("session parameter error");
			return doError(req, 2, "EM_PARAM");
		}
		if (LOGGER_INFO)
		{
			logger.info("loginId:" + loginId);
			logger.info("fix:" + fix);
		}

		// ボタンの種別をもとに処理を分岐
		RO_fixPassword ro_fixPassword = null;
		// fixPassword takes no auth method. The receipt ties this call to the earlier put.
		try
		{
			// fixPassword処理
			ro_fixPassword = new NWAPI().fixPassword(loginId, loginId, receipt, func, NWAPI_FROM);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.fatal("fixPassword throw Exception:" + e.getMessage());
			return doError(req, -1, "EM_DEFAULT");
		}

		// 確定結果を設定
		if (!ro.setFixPassword(ro_fixPassword, fix))
		{
			// setFixPassword also receives the raw FIX value, and the status checked next is taken
			// from the stored object.
			logger.fatal("failed setFixPassword");
			return doError(req, -1, "EM_DEFAULT");
		}

		// A non-zero status, such as after an NG choice, ends the flow here with the session state
		// cleared. Status 0 goes on to doNews, which clears it too.
		if (ro.getStatus() != 0)
		{
			if (LOGGER_DEBUG) logger.debug("no change password");
			removeSession(req);
			return new FixPasswordNGMsg(req.getLocale(), language, ro);
		}
		else
		{
			if (LOGGER_DEBUG) logger.debug("change password");

			return doNews(req, ro);
		}
	}

	/**
	 * お知らせ情報を要求し、成功失敗を返す
	 */
	private XmlMsg doNews(HttpServletRequest req, RO_BridgeKeep ro) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doNews");

		// 入力チェック
		String loginId = ro.getLoginId();
		// The news step serves both endings: a successful plain confirm and a successful password
		// fix.
		String pureLoginId = NWAPI_DataManager.getInstance().getPureLoginInfo(loginId).getLoginID();
		if (pureLoginId.equals(""))
		{
			if (LOGGER_DEBUG)
			{
				logger.debug("loginId:" + loginId);
				logger.debug("pureLoginId:" + pureLoginId);
			}
			logger.error("session parameter error");
			return doError(req, 2, "EM_PARAM");
		}
		if (LOGGER_INFO)
		{
			logger.info("loginId:" + loginId);
		}

		// お知らせ取得
		RO_NEWS ro_news = null;
		try
		{
			// お知らせ取得
			ro_news = new NWAPI2().getNews(loginId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.fatal("getNews throw Exception:" + e.getMessage());
			return doError(req, -1, "EM_DEFAULT");
		}
		// The news result is stored before the log write and before the reply is built, so the
		// reply message can read it from ro.
		ro.setNews(ro_news);

		// ログ出力
		writeLog(req, ro, LOG_ACTION_DONEWS, LOG_STATUS_DONEW, LOG_OTHER);

		// The state is removed from the session, while the local ro still holds everything the
		// reply message needs.
		removeSession(req);

		// The stored change flag picks the reply: "0" gives the plain-login OK reply, and anything
		// else gives the password-changed OK reply.
		if (ro.getChange().equals("0"))
		{
			return new ConfirmOKMsg(req.getLocale(), language, ro);
		}
		else
		{
			return new FixPasswordOKMsg(req.getLocale(), language, ro);
		}
	}

	/**
	 * 未知の処理を行う。
	 */
	private XmlMsg doUnknown(HttpServletRequest req) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doUnknown");

		// 未知の動作種別
		logger.error("Unknown proc or Proc not found");

		// An unknown PROC also clears any flow in progress, so the client must start again with
		// doStart.
		removeSession(req);

		// エラーを返す。
		return new BaseXmlMsg(req.getLocale(), language, 2, "EM_PARAM");
	}

	/**
	 * エラーを作成する
	 */
	private XmlMsg doError(HttpServletRequest req, int status, String message) throws ServletException
	{
		if (LOGGER_DEBUG) logger.debug("doError");

		// Every error reply clears the shared state, so after any failure the next request in the
		// flow fails with EM_SESSION until doStart runs again.
		removeSession(req);

		return new BaseXmlMsg(req.getLocale(), language, status, message);
	}

	/**
	 * セッションからオブジェクトを取得する。
	 */
	private RO_BridgeKeep getRO_BridgeKeep(HttpServletRequest req)
	{
		if (LOGGER_DEBUG) logger.debug("getRO_BridgeKeep");

		RO_BridgeKeep ro = null;
		// getSession(false) does not create a session, so a request with no session returns null
		// and the caller reports EM_SESSION.
		HttpSession session = req.getSession(false);
		if (session != null)
		{
			ro = (RO_BridgeKeep) session.getAttribute(SESSION_KEEP);
		}
		return ro;
	}

	/**
	 * セッションからオブジェクトを除去する。
	 */
	private void removeSession(HttpServletRequest req)
	{
		if (LOGGER_DEBUG) logger.debug("removeSession");

		HttpSession session = req.getSession(false);
		if (session != null)
		{
			// Only the BRIDGE_KEEP attribute is removed; the HTTP session itself stays valid.
			session.removeAttribute(SESSION_KEEP);
		}
	}

	/**
	 * データベースに記録する
	 */
	private void writeLog(HttpServletRequest req, RO_BridgeKeep ro, String action, String status, String other)
	{
		if (LOGGER_DEBUG) logger.debug("writeLog");

		// 一応チェック
		if (req == null || ro == null)
		{
			logger.fatal("parameter null pointer");
			return;
		}

		// 接続元IPアドレス
		String ip = req.getRemoteAddr();
		// When the request is wrapped, the address is taken from the inner request, and it
		// replaces getRemoteAddr of the wrapper.
		if (req instanceof HttpServletRequestWrapper)
		{
			ServletRequest req2 = ((HttpServletRequestWrapper) req).getRequest();
			if (req2 != null)
			{
				ip = req2.getRemoteAddr();
			}
		}

		// Failures while writing the access log are only logged and never affect the reply, so a
		// database problem does not fail a login step.
		try
		{
			LogManager.writeAccessLogSrv(LOG_INFO_ORIGIN, ro.getLoginId(), ro.getGroupId(), ip, action, status, other);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logger.fatal("writeAccessLogSrv throw SQLException:" + e.getMessage());
		}
		catch (CommonException e)
		{
			e.printStackTrace();
			logger.fatal("writeAccessLogSrv throw CommonException:" + e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.fatal("writeAccessLogSrv throw Exception:" + e.getMessage());
		}
	}
}
