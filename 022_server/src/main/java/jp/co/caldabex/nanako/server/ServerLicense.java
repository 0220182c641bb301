/*
 * Reads the license string from the database once at class load, decodes it into a shared
 * DecLicense, and records in LicenseError whether both steps succeeded. The other static methods
 * work from that shared decoded license, or from one passed in, and reshape its plain activation,
 * authentication and serial values.
 */
package jp.co.caldabex.nanako.server;

import jp.co.caldabex.nanako.util.DecLicense;

import org.apache.log4j.Category;

public class ServerLicense {

	private static Category log = Category.getInstance(ServerLicense.class);
	/**
	 * Set only when init decodes a license. It stays null if the first init fails, and keeps its
	 * earlier value if a later init fails.
	 */
	private static DecLicense decLicenseInDB = null;
	/**
	 * True only when init both read and decoded a license without error.
	 */
	public static boolean LicenseError = false;

	static {
		init();
	}

	public static void init() {

		boolean exceptionflag = false;
		boolean errorflag = false;
		NanakoDB db = null;
		String strLicense = null;
		// Each loop runs at most once: every failure sets a flag and continues, which ends the
		// loop, and success breaks.
		while (!exceptionflag && !errorflag) {

			try {
				db = new NanakoDB();
			} catch (Exception e1) {
				log.fatal("Exception DB constructor or Log Write = " + e1.getMessage());
				exceptionflag = true;
				continue;
			}

			try {
				strLicense = db.getLicense();
			} catch (Exception e) {
				log.fatal("Exception getLicense = " + e.getMessage());
				exceptionflag = true;
				continue;
			}

			if (strLicense == null || strLicense.equals("")) {
				errorflag = true;
				continue;
			}

			break;
		}

		// Runs after both success and failure of the read, so a connection that was opened gets
		// closed; db is still null when the constructor threw.
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			log.fatal("Exception db.close = " + e.getMessage());
		}

		while (!exceptionflag && !errorflag) {

			DecLicense decLicense;
			try {
				decLicense = new DecLicense(strLicense);
				decLicenseInDB = decLicense;
			} catch (Exception e) {
				log.error("Dec License Error!");
				errorflag = true;
				continue;
			}

			log.debug("ActivCode  = " + decLicenseInDB.getActivationPlain());
			log.debug("AuthCode   = " + decLicenseInDB.getAuthenticationPlain());
			log.debug("SerialCode = " + decLicenseInDB.getSerialPlain());
			break;
		}

		// Set true only when neither flag is set, and the debug line prints OK for true.
		LicenseError = (exceptionflag || errorflag) ? false : true;
		log.debug("LicenseError = " + ((LicenseError) ? "OK" : "NG"));
	}

	public static boolean chkLicenseEnable() {
		return decLicenseInDB.chkLicenseEnable();
	}

	public static String getActivationCode(DecLicense decLicense) {
		return getActivationCode(decLicense.getActivationPlain());
	}

	public static String getActivationCode() {
		return getActivationCode(decLicenseInDB.getActivationPlain());
	}

	private static String getActivationCode(String AuthenticationPlain) {
		if (AuthenticationPlain == null || AuthenticationPlain.equals("")) {
			return null;
		}

		// Needs at least eight characters, or substring throws; for example, ABCDEFGH becomes
		// ABCD/EF/GH.
		String Activation = AuthenticationPlain.substring(0, 4) + "/" + AuthenticationPlain.substring(4, 6) + "/"
				+ AuthenticationPlain.substring(6, 8);
		return Activation;
	}

	public static int getAuthenticationCode() {
		return getAuthenticationCode(decLicenseInDB.getAuthenticationPlain());
	}

	public static int getAuthenticationCode(DecLicense decLicense) {
		return getAuthenticationCode(decLicense.getAuthenticationPlain());
	}

	private static int getAuthenticationCode(String strAuthentication) {
		if (strAuthentication == null || strAuthentication.equals("")) {
			return -1;
		}
		// Returns -1 for null or empty; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(strAuthentication);
	}

	public static String isSerialCodeASPMode() {
		return decLicenseInDB.isSerialCodeASPMode();
	}

	public static boolean isAPE() {
		return decLicenseInDB.isAPE();
	}

	public static String getSerialCode() {
		return getSerialCode(decLicenseInDB.getSerialPlain());
	}

	public static String getSerialCode(DecLicense decLicense) {
		return getSerialCode(decLicense.getSerialPlain());
	}

	private static String getSerialCode(String strSerial) {
		if (strSerial == null || strSerial.equals("")) {
			return null;
		}
		return strSerial;
	}

}
