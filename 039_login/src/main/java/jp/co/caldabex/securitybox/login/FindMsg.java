/*
 * Picks the ReportMsg object that answers a client, from its client edition and a phase number.
 * getReportMsg branches on the edition: "FullApplet" goes to getAppletMsg, "Hybrid" goes to
 * McopFindMsg when mcop_flag is set and to getHtmlMsg otherwise, and every other edition goes to
 * getMobileMsg. Each builder then maps the phase to a message class, and the phase is stored on
 * the ClientEnv_keep afterwards.
 */
package jp.co.caldabex.securitybox.login;

import jp.co.caldabex.securitybox.login.applet.AppletMsg;
import jp.co.caldabex.securitybox.login.applet.LoginIDIOAppletMsg;
import jp.co.caldabex.securitybox.login.html.FinishPostMobileMsg;
import jp.co.caldabex.securitybox.login.html.LoginIDIOMobileMsg;
import jp.co.caldabex.securitybox.login.html.MobileMsg;
import jp.co.caldabex.securitybox.login.html.PasswordCheckIOMobileMsg;
import jp.co.caldabex.securitybox.login.html.TokenDisplayMobileMsg;
import jp.co.caldabex.securitybox.login.hybrid.ChangePswdFixIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.ChangePswdPatternIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.ChangePswdRequestIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.FinishPostHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.LoginIDIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.NewChangePswdPatternIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.NewPasswordCheckIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.NewTokenDisplayHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.PasswordCheckIOHtmlMsg;
import jp.co.caldabex.securitybox.login.hybrid.TokenDisplayHtmlMsg;

import org.apache.log4j.Logger;

public class FindMsg {

	private static Logger logger = Logger.getLogger(FindMsg.class.getName());
	/**
	 * Read once at class load, so a log level changed later does not turn the debug line in
	 * getReportMsg on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * Phase codes compared by the builders below; AppletMsg, HtmlMsg and MobileMsg (201 to 203)
	 * are each matched only by the builder of that edition, and elsewhere fall to the default
	 * branch.
	 */
	public static final int LoginID = 11;
	public static final int PasswordCheck = 12;
	public static final int ChangePswdRequest = 21;
	public static final int ChangePswdPattern = 22;
	public static final int ChangePswdFix = 23;
	public static final int TokenDisplay = 31;
	public static final int FinishPost = 99;
	public static final int Restart = 101;
	public static final int TimeOut = 102;
	public static final int Error = 103;
	public static final int AppletMsg = 201;
	public static final int HtmlMsg = 202;
	public static final int MobileMsg = 203;

	/**
	 * Copied from McopFindMsg at class load; reading McopFindMsg.mcop_flag runs that class's
	 * static initializer, which loads its settings. If that class cannot be loaded, the error is
	 * printed and the flag stays false, so Hybrid clients use getHtmlMsg.
	 */
	private static boolean mcop_flag = false;
	static {
		try {
			mcop_flag = McopFindMsg.mcop_flag;

		} catch (java.lang.NoClassDefFoundError ex) {
			System.out.println(ex.toString());
		}
	}

	private FindMsg() {
		//NOP
	}

	/**
	 * Returns true when passPhase is null or contains statPhase; an empty array matches nothing.
	 * Example: statPhase 12 with {11, 12} gives true, with {21} gives false.
	 */
	public static boolean isPhase(final int statPhase, final int[] passPhase) {

		if (passPhase == null) {
			return true;
		}

		int len = passPhase.length;

		for (int i = 0; i < len; ++i) {
			if (statPhase == passPhase[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the message first and records the phase on clEnv afterwards, so message constructors
	 * still see the phase stored by the previous call.
	 */
	public static ReportMsg getReportMsg(final ClientEnv_keep clEnv, final int phase) {

		ReportMsg rm = null;

		// "FullHTML" and any unrecognised edition, including the empty string that
		// setClientEdition stores for null, all get mobile messages.
		if (clEnv.isClientEdition("FullApplet")) {
			rm = getAppletMsg(clEnv, phase);

		} else if (clEnv.isClientEdition("Hybrid")) {

			// mcop設定時は設定されたクラスでメッセージを生成する
			if (mcop_flag) {
				rm = McopFindMsg.getMcopMsg(clEnv, phase);
			} else {
				rm = getHtmlMsg(clEnv, phase);
			}
		} else if (clEnv.isClientEdition("FullHTML")) {
			rm = getMobileMsg(clEnv, phase);

		} else {
			rm = getMobileMsg(clEnv, phase);
		}

		// 処理番号をセットさせる
		clEnv.setPhase(phase);
		if (LOGGER_DEBUG) {
			logger.debug("<getReportMsg>: " + clEnv.getClientEdition() + "," + phase + "," + rm.getClass());
		}
		return rm;
	}

	/**
	 * 次のレポートのオブジェクトを返す
	 *
	 * @param clEnv
	 * @param phase
	 * @return AppletMsg
	 */
	private static AppletMsg getAppletMsg(final ClientEnv_keep clEnv, final int phase) {

		AppletMsg rm = null;

		// Only LoginID gets its own class (LoginIDIOAppletMsg); every other phase, known or not,
		// gets a plain AppletMsg.
		if (phase == AppletMsg) {
			rm = new AppletMsg();
		} else if (phase == LoginID) {
			rm = new LoginIDIOAppletMsg(clEnv);
		} else if (phase == PasswordCheck) {
			rm = new AppletMsg();
		} else if (phase == ChangePswdRequest) {
			rm = new AppletMsg();
		} else if (phase == ChangePswdPattern) {
			rm = new AppletMsg();
		} else if (phase == ChangePswdFix) {
			rm = new AppletMsg();
		} else if (phase == TokenDisplay) {
			rm = new AppletMsg();
		} else if (phase == FinishPost) {
			rm = new AppletMsg();
		} else if (phase == Restart) {
			rm = new AppletMsg();
		} else if (phase == Error) {
			rm = new AppletMsg();
		} else {
			rm = new AppletMsg();
		}
		return rm;
	}

	/**
	 * 次のレポートのオブジェクトを返す
	 *
	 * @param clEnv
	 * @param phase
	 * @return HtmlMsg
	 */
	private static HtmlMsg getHtmlMsg(final ClientEnv_keep clEnv, final int phase) {

		HtmlMsg rm = null;

		if (phase == HtmlMsg) {
			rm = new HtmlMsg(clEnv);
		} else if (phase == LoginID) {
			rm = new LoginIDIOHtmlMsg(clEnv);
		} else if (phase == PasswordCheck) {
			// When LoginServlet.authMethod is "original", PasswordCheck, ChangePswdPattern and
			// TokenDisplay use the New* variants; any other value uses the older classes.
			if (LoginServlet.authMethod.equals("original")) {
				rm = new NewPasswordCheckIOHtmlMsg(clEnv);
			} else {
				rm = new PasswordCheckIOHtmlMsg(clEnv);
			}
		} else if (phase == ChangePswdRequest) {
			rm = new ChangePswdRequestIOHtmlMsg(clEnv);
		} else if (phase == ChangePswdPattern) {
			if (LoginServlet.authMethod.equals("original")) {
				rm = new NewChangePswdPatternIOHtmlMsg(clEnv);
			} else {
				rm = new ChangePswdPatternIOHtmlMsg(clEnv);
			}
		} else if (phase == ChangePswdFix) {
			rm = new ChangePswdFixIOHtmlMsg(clEnv);
		} else if (phase == TokenDisplay) {
			if (LoginServlet.authMethod.equals("original")) {
				rm = new NewTokenDisplayHtmlMsg(clEnv);
			} else {
				rm = new TokenDisplayHtmlMsg(clEnv);
			}
		} else if (phase == FinishPost) {
			rm = new FinishPostHtmlMsg(clEnv);

		} else if (phase == Restart) {
			// Restart is given the same message class as LoginID.
			rm = new LoginIDIOHtmlMsg(clEnv);

		} else if (phase == Error) {
			// Error, TimeOut and unknown phases all fall back to the base HtmlMsg.
			rm = new HtmlMsg(clEnv);

		} else {
			rm = new HtmlMsg(clEnv);
		}

		return rm;
	}

	/**
	 * 次のレポートのオブジェクトを返す
	 *
	 * @param clEnv
	 * @param phase
	 * @return MobileMsg
	 */
	private static MobileMsg getMobileMsg(final ClientEnv_keep clEnv, final int phase) {

		MobileMsg rm = null;

		// The mobile edition has no change-password classes: ChangePswdRequest, ChangePswdPattern
		// and ChangePswdFix, like TimeOut and unknown codes, get the base MobileMsg.
		if (phase == MobileMsg) {
			rm = new MobileMsg(clEnv);
		} else if (phase == LoginID) {
			rm = new LoginIDIOMobileMsg(clEnv);
		} else if (phase == PasswordCheck) {
			rm = new PasswordCheckIOMobileMsg(clEnv);
		} else if (phase == TokenDisplay) {
			rm = new TokenDisplayMobileMsg(clEnv);
		} else if (phase == FinishPost) {
			rm = new FinishPostMobileMsg(clEnv);

		} else if (phase == Restart) {
			rm = new LoginIDIOMobileMsg(clEnv);

		} else if (phase == Error) {
			rm = new MobileMsg(clEnv);

		} else {
			rm = new MobileMsg(clEnv);
		}

		return rm;
	}

}
