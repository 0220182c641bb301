/*
 * Creates ReportMsg objects by reflection from class names in application properties, for
 * FindMsg's Hybrid path when mcop_flag is true. The static initializer reads the flag and names
 * mcop0_in to mcop3_in; any failure is printed and leaves the defaults.
 */
package jp.co.caldabex.securitybox.login;

import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * mcop設定に従い、設定されたクラス名からクライアント呼び出し用のReportMsgを生成するクラス
 *
 */
public class McopFindMsg {

	private static Logger logger = Logger.getLogger(McopFindMsg.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	static boolean mcop_flag = false;
	private static String mcop0 = null;
	private static String mcop1 = null;
	private static String mcop2 = null;
	private static String mcop3 = null;

	static {
		try {
			String flag = Utilities.getApplProperty("mcop_flag");
			// Boolean.valueOf gives true only for "true", ignoring case; null or any other value
			// gives false.
			mcop_flag = Boolean.valueOf(flag);

			mcop0 = Utilities.getApplProperty("mcop0_in");
			mcop1 = Utilities.getApplProperty("mcop1_in");
			mcop2 = Utilities.getApplProperty("mcop2_in");
			mcop3 = Utilities.getApplProperty("mcop3_in");

		} catch (java.lang.Throwable ex) {
			System.out.println(ex.toString());
		}
	}

	private McopFindMsg() {
		//NOP
	}

	static ReportMsg getMcopMsg(final ClientEnv_keep clEnv, final int phase) {

		ReportMsg rm = null;
		String classname = null;

		// LoginID, PasswordCheck and FinishPost have their own class names; every other phase uses
		// mcop0.
		if (phase == FindMsg.LoginID) {
			classname = mcop1;

		} else if (phase == FindMsg.PasswordCheck) {
			classname = mcop2;

		} else if (phase == FindMsg.FinishPost) {
			classname = mcop3;

		} else {
			classname = mcop0;
		}

		Class msg = null;
		try {
			// Uses the no-argument constructor, so clEnv is not passed to the message; any failure
			// is printed and null is returned.
			msg = Class.forName(classname);
			rm = (ReportMsg) msg.newInstance();

		} catch (ClassNotFoundException ex) {
			System.out.println(ex.toString());

		} catch (InstantiationException ex) {
			System.out.println(ex.toString());

		} catch (IllegalAccessException ex) {
			System.out.println(ex.toString());

		} catch (java.lang.Throwable ex) {
			System.out.println(ex.toString());
		}

		return rm;

	}
}
