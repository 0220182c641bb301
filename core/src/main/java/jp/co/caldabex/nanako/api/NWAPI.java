/*
 * Client-side calls to a set of named authentication servers, one public method per server
 * request. Each full overload checks its arguments and on failure returns the fresh result object
 * with emsg "EM_PARAM" and status 2 without contacting anything. On success it builds a query
 * string of URL-encoded key=value pairs and passes it, with the result object and a server name,
 * to comminucateAuthAddAlias or comminucateAuth from NWAPI_BASE, then casts what comes back to its
 * own result type. Shorter overloads only fill the missing strings with "" and delegate. The
 * static _NWAPIDATA data manager is shared by all instances and turns login IDs into their pure
 * form before they are sent.
 */
package jp.co.caldabex.nanako.api;

import java.net.URLEncoder;
import java.sql.Timestamp;

import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getDBinfo;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_log;
import jp.co.caldabex.nanako.common.RO_putPassword;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.RO_standard;
import jp.co.caldabex.nanako.common.SO_sllConfirm;

import org.apache.log4j.Category;

public class NWAPI extends NWAPI_BASE {
	private static Category log = Category.getInstance(NWAPI.class);
	/**
	 * Both flags are read once when the class loads, so a log level changed later at runtime does
	 * not change which log calls run.
	 */
	private static final boolean LOG_DEBUG = log.isDebugEnabled();
	private static final boolean LOG_INFO = log.isInfoEnabled();

	/**
	 * Set to true right after init() in the static initializer, which runs once per class load.
	 */
	private static boolean AVAILABLE = false;
	/**
	 * Singleton data manager, fetched once in init() and used only through getPureLoginInfo to get
	 * the bare login ID from a given ID.
	 */
	private static NWAPI_DataManager _NWAPIDATA;

	// static initializer
	static {
		if (AVAILABLE == false) {
			init();
			AVAILABLE = true;
		} else {
			if (LOG_DEBUG) {
				log.debug("NWAPI InitZumi .");
			}
		}
	}

	/**
	 * Called from the static initializer, so _NWAPIDATA is set before any instance method can use
	 * it.
	 */
	static void init() {
		if (LOG_DEBUG) {
			log.debug("NWAPI Start Init.");
		}

		_NWAPIDATA = NWAPI_DataManager.getInstance();
	}

	/**
	 * Sends From and authMethod as empty strings.
	 */
	public RO_getChallenge getChallenge(String LoginIDdom) throws Exception {
		return getChallenge(LoginIDdom, "", "");
	}

	/**
	 * Sends fromDomain and matrixGenMode as empty strings.
	 */
	public RO_getChallenge getChallenge(String LoginIDdom, String From, String authMethod)
			throws Exception {
		return getChallenge(LoginIDdom, From, "", authMethod, "");
	}

	/**
	 * Only LoginIDdom is validated; From, fromDomain, authMethod and matrixGenMode go straight to
	 * URLEncoder.encode, so each must be non-null, and "" is sent as an empty value.
	 */
	public RO_getChallenge getChallenge(String LoginIDdom, String From, String fromDomain,
			String authMethod, String matrixGenMode) throws Exception {
		if (LOG_INFO)
			log.info("nwapi.getChallenge Start ( " + LoginIDdom + ", " + From + ", " + fromDomain
					+ ", " + authMethod + ", " + matrixGenMode + " )");

		RO_getChallenge ro = new RO_getChallenge();

		// parameter check
		if (LoginIDdom == null || LoginIDdom.equals("")) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		// Each pair starts with "&", so the string begins with a separator, for example From "a b"
		// gives "&from=a+b"; the base method is expected to add whatever comes first.
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&from=").append(URLEncoder.encode(From, "UTF-8"));
		sbMessage.append("&fdom=").append(URLEncoder.encode(fromDomain, "UTF-8"));
		sbMessage.append("&authMethod=").append(URLEncoder.encode(authMethod, "UTF-8"));
		sbMessage.append("&matrixGenMode=").append(URLEncoder.encode(matrixGenMode, "UTF-8"));
		// LoginIDdom goes to the base method separately from the message, together with the server
		// name "ChallengeServer"; the cast requires that method to return an RO_getChallenge.
		ro = (RO_getChallenge) comminucateAuthAddAlias(ro, LoginIDdom, "ChallengeServer", sbMessage
				.toString());

		if (LOG_INFO)
			log.info("nwapi.getChallenge Exit :" + LoginIDdom);

		sbMessage = null;
		return ro;
	}

	public RO_confirm confirm(String LoginIDdom, int receipt, int conftype, boolean hashflg,
			String HashOrPswd, String authMethod) throws Exception {
		// Fills fromDomain and matrixGenMode with "".
		return confirm(LoginIDdom, receipt, conftype, hashflg, HashOrPswd, "", authMethod, "");
	}

	public RO_confirm confirm(String LoginIDdom, int receipt, int conftype, boolean hashflg,
			String HashOrPswd, String fromDomain, String authMethod, String matrixGenMode)
			throws Exception {
		// Fills from with "".
		return confirm(LoginIDdom, receipt, conftype, hashflg, HashOrPswd, fromDomain, authMethod,
				matrixGenMode, "");
	}

	public RO_confirm confirm(String LoginIDdom, int receipt, int conftype, boolean hashflg,
			String HashOrPswd, String fromDomain, String authMethod, String matrixGenMode,
			String from) throws Exception {
		// The hash or password is logged as "****", so it never reaches the log in clear text.
		if (LOG_INFO)
			log.info("nwapi.confirm Start ( " + LoginIDdom + ", " + receipt + ", " + conftype + ", "
					+ hashflg + ", " + "****" + ", " + fromDomain + ", " + authMethod + ", "
					+ matrixGenMode + ", " + from + " )");

		RO_confirm ro = new RO_confirm();

		// parameter check
		boolean error = false;
		// Each later check runs only while error is still false, so LoginIDdom.equals and
		// HashOrPswd.equals are never reached with a null value.
		error = LoginIDdom == null;
		if (!error)
			error = LoginIDdom.equals("");
		if (!error)
			error = receipt == 0;
		// Only confirmation types 3 and 4 are accepted; a receipt of 0 is rejected just above.
		if (!error)
			error = conftype != 3 && conftype != 4;
		if (!error)
			error = HashOrPswd == null;
		if (!error)
			error = HashOrPswd.equals("");
		if (error) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&receipt=").append(URLEncoder.encode(Integer.toString(receipt), "UTF-8"));
		sbMessage.append("&conftype=").append(
				URLEncoder.encode(Integer.toString(conftype), "UTF-8"));
		// The boolean is sent as "1" for true and "0" for false.
		sbMessage.append("&hashflg=").append(
				URLEncoder.encode(new String(hashflg ? "1" : "0"), "UTF-8"));
		sbMessage.append("&hash=").append(URLEncoder.encode(HashOrPswd, "UTF-8"));
		sbMessage.append("&fdom=").append(URLEncoder.encode(fromDomain, "UTF-8"));
		sbMessage.append("&authMethod=").append(URLEncoder.encode(authMethod, "UTF-8"));
		sbMessage.append("&matrixGenMode=").append(URLEncoder.encode(matrixGenMode, "UTF-8"));
		sbMessage.append("&from=").append(URLEncoder.encode(from, "UTF-8"));
		ro = (RO_confirm) comminucateAuthAddAlias(ro, LoginIDdom, "ConfirmationServer", sbMessage
				.toString());

		if (LOG_INFO)
			log.info("nwapi.confirm Exit :" + LoginIDdom);

		sbMessage = null;
		return ro;
	}

	public RO_getPatternChallenge getPatternChallenge(String LoginIDdom, byte[] challenge,
			String charcheck, String mouse, boolean hashflg, String HashOrPswd, String NewLoginID,
			int newconftype, String authMethod) throws Exception {

		// Fills fromDomain and matrixGenMode with "".
		return getPatternChallenge(LoginIDdom, challenge, charcheck, mouse, hashflg, HashOrPswd,
				NewLoginID, newconftype, "", authMethod, "");
	}

	public RO_getPatternChallenge getPatternChallenge(String LoginIDdom, byte[] challenge,
			String charcheck, String mouse, boolean hashflg, String HashOrPswd, String NewLoginID,
			int newconftype, String fromDomain, String authMethod, String matrixGenMode)
			throws Exception {
		if (LOG_INFO)
			log.info("nwapi.getPatternChallenge Start ( " + LoginIDdom + " byte[] challenge "
					+ ", " + charcheck + ", " + mouse + ", " + hashflg + ", " + "****" + ", "
					+ NewLoginID + ", " + newconftype + ", " + fromDomain + ", " + authMethod
					+ ", " + matrixGenMode + " ): ");

		RO_getPatternChallenge ro = new RO_getPatternChallenge();

		// parameter check
		boolean error = false;
		// charcheck is tested only for being empty and mouse only for null, so charcheck must be
		// non-null and mouse may be "".
		if (!error)
			error = LoginIDdom == null;
		if (!error)
			error = LoginIDdom.equals("");
		if (!error)
			error = challenge == null;
		if (!error)
			error = charcheck.equals("");
		if (!error)
			error = mouse == null;
		if (!error)
			error = HashOrPswd == null;
		if (!error)
			error = HashOrPswd.equals("");
		if (!error)
			error = NewLoginID == null;
		if (!error)
			error = NewLoginID.equals("");
		// NewLoginID is replaced by its pure form from the data manager; if that form is empty the
		// call is rejected, and only the pure form is sent as newid.
		if (!error) {
			NewLoginID = _NWAPIDATA.getPureLoginInfo(NewLoginID).getLoginID();
			error = NewLoginID.equals("");
		}
		// The new confirmation type must be 3 or 4, the same rule confirm applies to conftype.
		if (!error)
			error = newconftype != 3 && newconftype != 4;
		if (error) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbChallengestr = new StringBuilder();

		// The bytes are written as signed decimals with no separator, so {1, -2, 30} becomes
		// "1-230" before URL encoding.
		for (int i = 0; i < challenge.length; i++) {
			sbChallengestr.append(Byte.toString(challenge[i]));
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&challenge=").append(
				URLEncoder.encode(sbChallengestr.toString(), "UTF-8"));
		sbMessage.append("&charcheck=").append(URLEncoder.encode(charcheck, "UTF-8"));
		sbMessage.append("&mouse=").append(URLEncoder.encode(mouse, "UTF-8"));
		sbMessage.append("&hashflg=").append(
				URLEncoder.encode(new String(hashflg ? "1" : "0"), "UTF-8"));
		sbMessage.append("&hash=").append(URLEncoder.encode(HashOrPswd, "UTF-8"));
		sbMessage.append("&newid=").append(URLEncoder.encode(NewLoginID, "UTF-8"));
		sbMessage.append("&newtype=")
				.append(URLEncoder.encode(Integer.toString(newconftype), "UTF-8"));
		sbMessage.append("&fdom=").append(URLEncoder.encode(fromDomain, "UTF-8"));
		sbMessage.append("&authMethod=").append(URLEncoder.encode(authMethod, "UTF-8"));
		sbMessage.append("&matrixGenMode=").append(URLEncoder.encode(matrixGenMode, "UTF-8"));
		// The server name here is "PatternServer"; the reply is cast to RO_getPatternChallenge.
		ro = (RO_getPatternChallenge) comminucateAuthAddAlias(ro, LoginIDdom, "PatternServer",
				sbMessage.toString());

		if (LOG_INFO)
			log.info("nwapi.getPatternChallenge Exit :" + LoginIDdom);

		sbMessage = null;
		return ro;
	}

	public RO_putPassword putPassword(String LoginIDdom, String NewLoginID, int receipt,
			String[] Password, String authMethod) throws Exception {
		// Fills fromDomain and matrixGenMode with "".
		return putPassword(LoginIDdom, NewLoginID, receipt, Password, "", authMethod, "");
	}

	public RO_putPassword putPassword(String LoginIDdom, String NewLoginID, int receipt,
			String[] Password, String fromDomain, String authMethod, String matrixGenMode)
			throws Exception {

		if (LOG_INFO)
			log.info("nwapi.putPassword Start( " + LoginIDdom + ", " + NewLoginID + ", " + receipt
					+ ", " + "****" + ", " + "****" + ", " + fromDomain + ", " + authMethod + ", "
					+ matrixGenMode + " )");

		RO_putPassword ro = new RO_putPassword();

		// parameter check
		boolean error = false;
		if (!error)
			error = LoginIDdom == null;
		if (!error)
			error = LoginIDdom.equals("");
		if (!error)
			error = NewLoginID == null;
		if (!error)
			error = NewLoginID.equals("");
		// As in getPatternChallenge, the new ID is reduced to its pure login ID, and an empty
		// result counts as a bad parameter.
		if (!error) {
			NewLoginID = _NWAPIDATA.getPureLoginInfo(NewLoginID).getLoginID();
			error = NewLoginID.equals("");
		}
		if (!error)
			error = receipt == 0;
		// Password must hold exactly two entries of equal length, for example {"abc", "xyz"}; they
		// are sent as password0 and password1.
		if (!error)
			error = Password.length != 2;
		if (!error)
			error = Password[0].length() != Password[1].length();
		if (error) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&newid=").append(URLEncoder.encode(NewLoginID, "UTF-8"));
		sbMessage.append("&receipt=").append(URLEncoder.encode(Integer.toString(receipt), "UTF-8"));
		sbMessage.append("&password0=").append(URLEncoder.encode(Password[0], "UTF-8"));
		sbMessage.append("&password1=").append(URLEncoder.encode(Password[1], "UTF-8"));
		sbMessage.append("&fdom=").append(URLEncoder.encode(fromDomain, "UTF-8"));
		sbMessage.append("&authMethod=").append(URLEncoder.encode(authMethod, "UTF-8"));
		sbMessage.append("&matrixGenMode=").append(URLEncoder.encode(matrixGenMode, "UTF-8"));
		// The request goes to "PasswordServer" and carries the new ID and the receipt number as
		// well as both passwords.
		ro = (RO_putPassword) comminucateAuthAddAlias(ro, LoginIDdom, "PasswordServer", sbMessage
				.toString());

		if (LOG_INFO)
			log.info("nwapi.putPassword Exit:" + LoginIDdom);

		sbMessage = null;
		return ro;
	}

	public RO_fixPassword fixPassword(String LoginIDdom, String NewLoginID, int receipt,
			String funcstr) throws Exception {
		// Sends fromDomain as "".
		return fixPassword(LoginIDdom, NewLoginID, receipt, funcstr, "");
	}

	public RO_fixPassword fixPassword(String LoginIDdom, String NewLoginID, int receipt,
			String funcstr, String fromDomain) throws Exception {
		if (LOG_INFO)
			log.info("nwapi.fixPassword Start( " + LoginIDdom + ", " + NewLoginID + ", " + receipt
					+ ", " + funcstr + ", " + fromDomain + " )");

		RO_fixPassword ro = new RO_fixPassword();

		// parameter check
		boolean error = false;
		if (!error)
			error = LoginIDdom == null;
		if (!error)
			error = LoginIDdom.equals("");
		if (!error)
			error = NewLoginID == null;
		if (!error)
			error = NewLoginID.equals("");
		if (!error) {
			NewLoginID = _NWAPIDATA.getPureLoginInfo(NewLoginID).getLoginID();
			error = NewLoginID.equals("");
		}
		if (!error)
			error = receipt == 0;
		if (!error)
			error = funcstr == null;
		// funcstr must be exactly "OK" or "NG"; the comparison is case-sensitive, so "ok" is
		// rejected.
		if (!error)
			error = !funcstr.equals("OK") && !funcstr.equals("NG");
		if (error) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&newid=").append(URLEncoder.encode(NewLoginID, "UTF-8"));
		sbMessage.append("&receipt=").append(URLEncoder.encode(Integer.toString(receipt), "UTF-8"));
		sbMessage.append("&func=").append(URLEncoder.encode(funcstr, "UTF-8"));
		sbMessage.append("&fdom=").append(URLEncoder.encode(fromDomain, "UTF-8"));

		// Only the new ID, receipt, func and fdom are sent to "DecidePswdServer"; there is no
		// authMethod or matrixGenMode here.
		ro = (RO_fixPassword) comminucateAuthAddAlias(ro, LoginIDdom, "DecidePswdServer", sbMessage
				.toString());

		if (LOG_INFO)
			log.info("nwapi.fixPassword Exit:" + LoginIDdom);

		sbMessage = null;
		return ro;
	}

	/**
	 * soSllConf is read for the start log before the parameter check, so it must be non-null even
	 * when the other arguments are invalid; ClientId is not validated.
	 */
	public RO_sllconfirm sllConfirm(int receipt, String LoginIDdom, String hashOrPswd,
			boolean hashflg, int ClientId, SO_sllConfirm soSllConf, String authMethod,
			String matrixGenMode) throws Exception {
		if (LOG_INFO)
			log.info("nwapi.sllConfirm Start ( " + LoginIDdom + ", " + "****" + ", " + hashflg
					+ ", " + soSllConf.getString() + ", " + authMethod + ", " + matrixGenMode
					+ " )");

		RO_sllconfirm ro = new RO_sllconfirm();

		// parameter check
		if (receipt == 0 || LoginIDdom == null || LoginIDdom.equals("") || hashOrPswd == null
				|| hashOrPswd.equals("")) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&receipt=").append(URLEncoder.encode(Integer.toString(receipt), "UTF-8"));
		sbMessage.append("&hashflg=").append(
				URLEncoder.encode(new String(hashflg ? "1" : "0"), "UTF-8"));
		sbMessage.append("&hash=").append(URLEncoder.encode(hashOrPswd, "UTF-8"));
		sbMessage.append("&cid=").append(URLEncoder.encode(Integer.toString(ClientId), "UTF-8"));
		// The string from getPostMessage is appended as it is, without encoding here, between the
		// cid and authMethod pairs.
		sbMessage.append(soSllConf.getPostMessage());
		sbMessage.append("&authMethod=").append(URLEncoder.encode(authMethod, "UTF-8"));
		sbMessage.append("&matrixGenMode=").append(URLEncoder.encode(matrixGenMode, "UTF-8"));

		ro = (RO_sllconfirm) comminucateAuthAddAlias(ro, LoginIDdom, "SllConfirmationServer",
				sbMessage.toString());

		if (LOG_INFO)
			log.info("nwapi.sllConfirm Exit :" + LoginIDdom);

		sbMessage = null;
		return ro;
	}

	public RO_getDBinfo getDBinfo(String LoginIDdom, String Func) throws Exception {
		// Sends fromDomain as "".
		return getDBinfo(LoginIDdom, Func, "");
	}

	public RO_getDBinfo getDBinfo(String LoginIDdom, String Func, String fromDomain)
			throws Exception {
		if (LOG_INFO)
			log.info("nwapi.getDBinfo Start( " + LoginIDdom + ", " + Func + ", " + fromDomain
					+ " )");

		RO_getDBinfo ro = new RO_getDBinfo();

		// parameter check
		if (LoginIDdom == null || LoginIDdom.equals("") || Func == null || Func.equals("")) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("&func=").append(URLEncoder.encode(Func, "UTF-8"));
		sbMessage.append("&fdom=").append(URLEncoder.encode(fromDomain, "UTF-8"));

		ro = (RO_getDBinfo) comminucateAuthAddAlias(ro, LoginIDdom, "GetDBinfoSvr", sbMessage
				.toString());

		if (LOG_INFO)
			log.info("nwapi.getDBinfo Exit");

		sbMessage = null;
		return ro;
	}

	/**
	 * No parameter check is made; every string except strOther goes to URLEncoder.encode or
	 * getPureLoginInfo and must be non-null, and strOther is masked as "****" in the start log.
	 */
	public RO_log writeLog(Timestamp strTime_stamp, String strInfo_origin, String strLogin_ID,
			int groupId, String strIP_address, String strAction, String strStatus, String strOther)
			throws Exception {
		if (LOG_DEBUG)
			log.info("nwapi.writeLog Start( " + strTime_stamp + ", " + strInfo_origin + ", "
					+ strLogin_ID + ", " + groupId + ", " + strIP_address + ", " + strAction + ", "
					+ strStatus + ", " + "****" + " )");

		RO_log ro = new RO_log();

		StringBuilder sbMessage = new StringBuilder();
		// This message begins with "timeStamp=" and no leading "&", unlike the messages sent
		// through comminucateAuthAddAlias; Timestamp.toString gives the JDBC escape form
		// yyyy-mm-dd hh:mm:ss.fffffffff.
		sbMessage.append("timeStamp=").append(URLEncoder.encode(strTime_stamp.toString(), "UTF-8"));
		sbMessage.append("&infoOrigin=").append(URLEncoder.encode(strInfo_origin, "UTF-8"));
		// The login ID is logged in its pure form from the data manager, not as the caller passed
		// it.
		sbMessage.append("&loginID=").append(
				URLEncoder.encode(_NWAPIDATA.getPureLoginInfo(strLogin_ID).getLoginID(), "UTF-8"));
		sbMessage.append("&gourpID=").append(URLEncoder.encode(String.valueOf(groupId), "UTF-8"));
		sbMessage.append("&IPAdress=").append(URLEncoder.encode(strIP_address, "UTF-8"));
		sbMessage.append("&action=").append(URLEncoder.encode(strAction, "UTF-8"));
		sbMessage.append("&status=").append(URLEncoder.encode(strStatus, "UTF-8"));
		// String.valueOf turns a null strOther into the text "null", so a missing value is still
		// sent.
		sbMessage.append("&other=").append(URLEncoder.encode(String.valueOf(strOther), "UTF-8"));

		// comminucateAuth gets "" where the other calls pass a login ID, and no alias is added.
		ro = (RO_log) comminucateAuth(ro, "", "LogServer", sbMessage.toString());

		if (LOG_INFO)
			log.info("nwapi.writeLog Exit");

		sbMessage = null;
		return ro;
	}

	/**
	 * A null USER_ID is sent as "Dummy", while funcstr must be exactly "HELLO"; any other value,
	 * or null, returns status 2.
	 */
	public RO_standard standard(String USER_ID, String funcstr) throws Exception {
		if (LOG_INFO)
			log.info("nwapi.standard Start ( " + USER_ID + ", " + funcstr + " )");

		RO_standard ro = new RO_standard();

		String User = (USER_ID == null) ? "Dummy" : USER_ID;

		boolean error = funcstr == null;
		if (!error)
			error = !funcstr.equals("HELLO");

		if (error) {
			ro.setEmsg("EM_PARAM");
			ro.setStatus(2);
			return ro;
		}

		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append("user=").append(URLEncoder.encode(User, "UTF-8"));
		sbMessage.append("&func=").append(URLEncoder.encode(funcstr, "UTF-8"));
		// The request goes to "StandardSvr" through comminucateAuth with an empty login ID, in the
		// same way as writeLog.
		ro = (RO_standard) comminucateAuth(ro, "", "StandardSvr", sbMessage.toString());

		if (LOG_INFO)
			log.info("nwapi.standard Exit");

		sbMessage = null;
		return ro;
	}

}
