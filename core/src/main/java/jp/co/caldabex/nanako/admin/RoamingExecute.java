/*
 * Applies an administrator's roaming settings: it reads eight numbered domain, server and permit
 * rows plus a separator and two levels from the request parameters, validates them, then replaces
 * the roaming table and updates setup_info in one transaction. While inserting rows it builds a
 * domain block and a host block of text, which doCreateFile combines with a template and a
 * per-server keystore line into one file per configured server. doBackup and then doForward run
 * configured commands per server; their failures do not abort but are collected in aryErrMsg,
 * which the roaming entry JSP receives after commit. A validation error throws before the database
 * is opened, and a failure while writing files or updating tables rolls back.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Every path through processRequest writes an operation log; aryErrMsg and the status code are
 * instance fields shared by all methods below.
 */
public class RoamingExecute extends CommonController {

	/*$$ set log target class $$*/
	static Logger logger = Logger.getLogger(RoamingExecute.class.getName());
	
	/*$$ set variable $$*/
	private ArrayList aryErrMsg = null;
	/**
	 * Action code passed with every operation log entry this controller writes.
	 */
	String strForLogAction = "OA1101" ;
	/**
	 * Overwritten with a success or error status code just before each operation log write.
	 */
	String strForLogStatus = "" ;

	/**
	 * Passes the controller name to CommonController.
	 */
	public RoamingExecute() throws Exception {
		super("RoamingExecute");
	}
	
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException, CommonException, Exception {

		// Runs the inherited request handling before anything here reads urlParameters.
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");

		/*$$ get Parameter $$*/
		HttpSession session = req.getSession(false);
		// Supplies the login ID and group ID written to every operation log and to the info log.
		LoginUser login = 
			(LoginUser) session.getAttribute("LOGIN");
		// separator
		String strRomaing_separator
			= (String)urlParameters.get("ROAMING_SEPARATOR");
		// domain
		String[] strDomain_name = new String[8];
		// Index i holds the parameter with suffix i+1, so DOMAIN_NAME1 lands in element 0; the
		// server and permit arrays use the same mapping.
		for (int i = 0; i < 8; i++) {
			strDomain_name[i]
				= (String)urlParameters.get("DOMAIN_NAME" + String.valueOf(i+1));
		}
		// server
		String[] strServer = new String[8];
		for (int i = 0; i < 8; i++) {
			strServer[i]
				= (String)urlParameters.get("SERVER" + String.valueOf(i+1));
			// Normalises every line break to CRLF in three passes; for example "a:1\rb:2" becomes
			// "a:1\nb:2" and then "a:1\r\nb:2".
			strServer[i] = Utilities.substitute(strServer[i], "\r\n", "\n");
			strServer[i] = Utilities.substitute(strServer[i], "\r", "\n");
			strServer[i] = Utilities.substitute(strServer[i], "\n", "\r\n");
		}
		// permit
		String[] strPermit_flag = new String[8];
		for (int i = 0; i < 8; i++) {
			strPermit_flag[i]
				= (String)urlParameters.get("PERMIT_FLAG" + String.valueOf(i+1));
			// A missing or empty permit becomes "0", so a row counts as permitted only when "1" is
			// sent explicitly.
			if (isNullOrEmpty(strPermit_flag[i])) { strPermit_flag[i] = "0"; }
		}
		String strGsb_level = (String)urlParameters.get("GSB_LEVEL");
		String strIsb_group = (String)urlParameters.get("ISB_GROUP");

		/*$$ check parameter $$*/
		ValidationException validex = new ValidationException();
		// check separator
		if (isNullOrEmpty(strRomaing_separator))	{ validex.setErrorList("ROM001"); }
		else if (strRomaing_separator.length() != 1) { validex.setErrorList("ROM011"); }
		else {
			// The session attribute holds the allowed separator characters, and the one-character
			// separator must be one of them.
			String strGoodChars = (String)session.getAttribute("ROAMING_SEPARETOR");
			if (strGoodChars.indexOf(strRomaing_separator) == -1) {
				validex.setErrorList("ROM011");
			}
		}
		// check domain, server, permit
		boolean errFlag = false;
		// Any problem in any of the eight rows sets a single flag, so at most one ROM012 code is
		// added however many rows fail.
		for (int i = 0; i < 8; i++) {
			String strServerTemp = strServer[i];
			// Removing the CRLFs makes a server value made only of blank lines count as empty;
			// "\r\n\r\n" becomes "".
			strServerTemp = Utilities.substitute(strServerTemp, "\r\n", "");
			// errOnly domain
			if (!isNullOrEmpty(strServerTemp)
			&& isNullOrEmpty(strDomain_name[i])) { errFlag = true; }
			// errOnly domain Format
			if (!checkRoamingDomain(strDomain_name[i])) { errFlag = true; }
			// errOnly server
			if (!isNullOrEmpty(strDomain_name[i])
			&& isNullOrEmpty(strServerTemp)) { errFlag = true; }
			// errOnly server Format
			if (!checkRoamingServer(new StringTokenizer(strServer[i], "\r\n"))) {
				errFlag = true;
			}
			// errOnly permit
			if (strPermit_flag[i] != null && strPermit_flag[i].equals("1") && 
					(isNullOrEmpty(strDomain_name[i]) || isNullOrEmpty(strServerTemp))) {
				// A permitted row must have both a domain and at least one server.
				errFlag = true;
			}
		}
		// Missing and malformed GSB and ISB values add separate codes, so one request can report
		// both USR006 and USR026.
		if (errFlag) { validex.setErrorList("ROM012"); }
		// check gsb, isb
		if (isNullOrEmpty(strGsb_level))	{ validex.setErrorList("USR006"); }
		if (isNullOrEmpty(strIsb_group))	{ validex.setErrorList("USR007"); }
		if (!checkGSB_Level(strGsb_level)) { validex.setErrorList("USR026"); }
		if (!checkISB_Group(strIsb_group)) { validex.setErrorList("USR027"); }
		// The database is touched only when validation collected no error codes; otherwise every
		// code is thrown together in validex.
		if (validex.getErrorSize() == 0) {
			/*$$ create connection $$*/
			try {
				// If the connection cannot be created it is closed and the exception rethrown, so
				// nothing is written.
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
			} catch (CommonException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
				throw ex;
			}
			/*$$ set roaming file contents $$*/
			StringBuffer sbDomainCont = new StringBuffer();
			StringBuffer sbHostCont = new StringBuffer();
			// Each block starts with a comment header; rows are appended in the insert loop below.
			sbDomainCont.append("# domain - host list for roaming\n");
			sbHostCont.append("# host - gsb list for roaming\n");

			try {
				/*$$ set roaming settings to DB $$*/
				// clear table
				String strQuery = "delete from roaming";
				// All rows are deleted and then eight rows with DOMAIN_NO 1 to 8 are inserted, so
				// after commit the table holds exactly those rows, blank entries included.
				PreparedStatement stmtP = connection.prepareStatement(strQuery);
				logger.debug("stmtP------" + stmtP.toString());

				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close();
				// insert one row per domain
				for (int i = 0; i < 8; i++) {
					strQuery = "insert into roaming "
							+ "(DOMAIN_NO,DOMAIN_NAME,SERVER,PERMIT_FLAG) values (?,?,?,?)";
					stmtP = connection.prepareStatement(strQuery);
					stmtP.setInt(1, (i + 1));
					stmtP.setString(2, strDomain_name[i]);
					stmtP.setString(3, strServer[i]);
					stmtP.setString(4, strPermit_flag[i]);

					logger.debug("stmtP------" + stmtP.toString());
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					/*$$ create file contents $$*/
					// domain (commented out unless permitted)
					if (strPermit_flag[i] == null || !strPermit_flag[i].equals("1")) {
						// Rows that are not permitted are still written but prefixed with '#'; for
						// example domain "ex" with permit "0" in row 1 gives "#DOMAIN1=ex>ex".
						sbDomainCont.append("#");
					}
					sbDomainCont.append("DOMAIN");
					sbDomainCont.append(i + 1);
					sbDomainCont.append("=");
					sbDomainCont.append(strDomain_name[i]);
					sbDomainCont.append(">");
					sbDomainCont.append(strDomain_name[i]);
					sbDomainCont.append("\n");
					// server
					int iNum = 0;
					StringTokenizer tknServer 
						= new StringTokenizer(strServer[i], "\r\n");
					while (tknServer.hasMoreTokens()) {
						iNum++;
						String strServerLine = tknServer.nextToken();
						// host
						if (strPermit_flag[i] == null || !strPermit_flag[i].equals("1")) {
							sbHostCont.append("#");
						}
						sbHostCont.append(strDomain_name[i]);
						sbHostCont.append(">GSB");
						sbHostCont.append(iNum);
						sbHostCont.append("=");
						sbHostCont.append("https://");
						sbHostCont.append(strServerLine);
						sbHostCont.append("/servlet/");
						sbHostCont.append("\n");
					}
				}
				// GSB, ISB
				strQuery = "update setup_info set ROAMING_GSB=?,ROAMING_ISB=?,ROAMING_SEPARATOR=?";
				// This update has no WHERE clause, so it sets these columns on every row of
				// setup_info.
				stmtP = connection.prepareStatement(strQuery);
				// parseInt throws NumberFormatException on non-numeric text, which the generic
				// catch below turns into SYS019 after a rollback.
				stmtP.setInt(1, Integer.parseInt(strGsb_level));
				stmtP.setInt(2, Integer.parseInt(strIsb_group));
				stmtP.setString(3, strRomaing_separator);
				logger.debug("stmtP------" + stmtP.toString());

				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close();

				/*$$ create file $$*/
				doCreateFile(req, login, strRomaing_separator,
						sbDomainCont, sbHostCont);

				/*$$ Backup $$*/
				doBackup(req, login);

				/*$$ Forwarding to servers $$*/
				doForward(req, login);
				
				/*$$ commit $$*/
				connection.commit();

			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				// SQL errors roll back and are reported as RDB023; commit happens only after files
				// and commands, so a failure while writing files also rolls back the table
				// changes.
				connection.rollback();
				throw new CommonException("RDB023");
			} catch (CommonException comex) {
				logger.error(req.getRemoteAddr() + "," + comex.getMessage());
				connection.rollback();
				throw comex;
			} catch (Exception e) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");
			} finally {
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}

			/*$$ create response_screen $$*/
			req.setAttribute("ARY_ERRMSG", aryErrMsg);
			// ARY_ERRMSG is null unless a backup or copy command failure has been recorded, in
			// which case the JSP receives those messages.
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/" +
					Utilities.getJSPName("JSP.RoamingEntry")).forward(req, res);

			// Logging and the OS0303 operation log happen after the forward to the JSP.
			logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
			// operation log
			strForLogStatus = "OS0303" ;
			LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", 
					login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), 
					strForLogAction, strForLogStatus, "");
		} else {
			/*$$ create errPage $$*/
			// operation log
			strForLogStatus = "OE0401" ;
			LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", 
					login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), 
					strForLogAction, strForLogStatus, "");

			// Validation failures log OE0401 and throw validex carrying every collected error
			// code.
			throw validex;
		}

	}
	
	// writes the roaming file for each server from the template
	private void doCreateFile(HttpServletRequest req,
			LoginUser login, String strRomaing_separator,
			StringBuffer sbDomainCont, StringBuffer sbHostCont) 
			throws CommonException, Exception{
		/*$$ create file $$*/
		String strFilePath = Utilities.getUserProperty("dataFilesDir");
		// The template is read from the same data directory the generated files are written to.
		String strFileName = Utilities.getUserProperty("roamingTemplateFileName");
		File filePath = new File(strFilePath);
		FileInputStream fis
			= new FileInputStream(new File(filePath, strFileName));
		// The template is read with a single read call into an 8192-byte buffer, and only the
		// count returned is copied into each output file.
		byte[] bTemplate = new byte[8192];
		int iTemplateSize = fis.read(bTemplate);
		fis.close();
		
		StringBuffer sbSeparator = new StringBuffer();
		sbSeparator.append("# domain separator\n");
		sbSeparator.append("DOMAIN_SEPARATOR=");
		sbSeparator.append(strRomaing_separator);
		sbSeparator.append("\n");
		
		// roaming settings shared by all servers
		StringBuffer sbRoaming = new StringBuffer();
		// The separator line, domain block and host block are the same for every server, so they
		// are encoded once with the platform default charset.
		sbRoaming.append(sbSeparator.toString());
		sbRoaming.append("\n");
		sbRoaming.append(sbDomainCont.toString());
		sbRoaming.append("\n");
		sbRoaming.append(sbHostCont.toString());
		byte[] bRoaming = sbRoaming.toString().getBytes();
		
		String[] authHomeList = {"AUTH1_HOME", "AUTH2_HOME"};
		// GSB keys come from Utilities and are indexed from 0 up to GSB_SVR_CNT below.
		String[] gsbHomeList = Utilities.getGsbSvrNameKeys("_HOME", true);
		String[] isbHomeList = {"ISB1_HOME", "ISB2_HOME"};
		String[] authFileList = {"roamingFileName_auth1", "roamingFileName_auth2"};
		String[] gsbFileList = Utilities.getGsbPropertyKeys("roamingFileName_gsb", false);
		String[] isbFileList = {"roamingFileName_isb1", "roamingFileName_isb2"};
		List homeList = new ArrayList();
		List fileList = new ArrayList();
		// Auth and ISB servers are included only when their _HOME property is set, while each of
		// the GSB_SVR_CNT GSB servers is always included; order is auth, GSB, ISB, and homeList
		// and fileList stay index-aligned.
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(authHomeList[i]) != null) {
				homeList.add(Utilities.getUserProperty(authHomeList[i]));
				fileList.add(Utilities.getUserProperty(authFileList[i]));
			}
		}
		int gsbCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		for (int i = 0; i < gsbCnt; i++) {
			homeList.add(Utilities.getUserProperty(gsbHomeList[i]));
			fileList.add(Utilities.getUserProperty(gsbFileList[i]));
		}
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbHomeList[i]) != null) {
				homeList.add(Utilities.getUserProperty(isbHomeList[i]));
				fileList.add(Utilities.getUserProperty(isbFileList[i]));
			}
		}
		int cnt = homeList.size();
		// Each file is the template, then a keystore line built from that server's home, then the
		// shared roaming text; home "/opt/a/" gives
		// "URL_KEYSTORE=/opt/a/servlet/api/nanakoapi.jks", so the home value supplies its own
		// trailing separator.
		for (int i = 0; i < cnt; i++) {
			try {
				// key store setting for this server
				StringBuffer sbUrl = new StringBuffer();
				sbUrl.append("# My ssl key store name\n");
				sbUrl.append("URL_KEYSTORE=");
				sbUrl.append((String)homeList.get(i));
				sbUrl.append("servlet/api/nanakoapi.jks");
				sbUrl.append("\n\n");
				byte[] bUrl = sbUrl.toString().getBytes();
				// create file
				strFileName = (String)fileList.get(i);
				filePath = new File(strFilePath);
				FileOutputStream fos 
				 = new FileOutputStream(new File(filePath, strFileName));
				// The first file that fails logs OE0402 with directory plus file name and throws
				// SYS023, so later servers get no file and processRequest rolls back.
				fos.write(bTemplate, 0, iTemplateSize);
				fos.write(bUrl);
				fos.write(bRoaming);
				fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				// operation log
				strForLogStatus = "OE0402" ;
				LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", 
						login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), 
						strForLogAction, strForLogStatus, strFilePath+strFileName);
				throw new CommonException("SYS023", ex);
			}
		}
	}
	
	// runs the configured backup command for each server
	private void doBackup(HttpServletRequest req, LoginUser login)
				throws CommonException, Exception {
		// Only commands whose "<key>.command" property exists are run; nameList holds the matching
		// server name at the same index for the error message.
		CommandManager commandManager
				= CommandManager.getInstance();
		String[] authSvrNames = {"AUTH1_SVR", "AUTH2_SVR"};
		String[] gsbSvrNames = Utilities.getGsbSvrNameKeys("_SVR", true);
		String[] isbSvrNames = {"ISB1_SVR", "ISB2_SVR"};
		String[] authCmdList = {"roaming_bak_auth1", "roaming_bak_auth2"};
		String[] gsbCmdList
			= Utilities.getGsbPropertyKeys("CMD_roaming_bak_gsb", false); 
		String[] isbCmdList = {"roaming_bak_isb1", "roaming_bak_isb2"};
		List nameList = new ArrayList();
		List cmdList = new ArrayList();
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(authCmdList[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(authSvrNames[i]));
				cmdList.add(authCmdList[i]);
			}
		}
		int gsbCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		for (int i = 0; i < gsbCnt; i++) {
			if (Utilities.getUserProperty(gsbCmdList[i] + ".command") != null) {
				nameList.add(Utilities.getGsbSvrName("_SVR", i + 1));
				cmdList.add(gsbCmdList[i]);
			}
		}
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbCmdList[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(isbSvrNames[i]));
				cmdList.add(isbCmdList[i]);
			}
		}
		int cnt = cmdList.size();
		// A CommonException logs OE0403, records a message and moves on to the next server; any
		// other exception propagates to processRequest and rolls back.
		for (int i = 0; i < cnt; i++) {
			try {
				String strRet
					= commandManager.doExecute((String)cmdList.get(i));
				logger.debug((String)cmdList.get(i) + ":--->" + strRet);
			} catch (CommonException comex) {
				// operation log
				strForLogStatus = "OE0403" ;
				LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", 
						login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), 
						strForLogAction, strForLogStatus,(String)cmdList.get(i));
				
				// The server name is prepended to a fixed message stored in aryErrMsg for the
				// response page.
				setErrorMessage(nameList.get(i) + "\u3078\u306e\u8a2d\u5b9a\u30d5\u30a1\u30a4\u30eb\u306e\u66f4\u65b0"
						+ "\uff08\u30d0\u30c3\u30af\u30a2\u30c3\u30d7\uff09\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
			}
		}
	}
	// runs the configured copy command for each server
	private void doForward(HttpServletRequest req, LoginUser login)
				throws CommonException, Exception {
		// Runs after doBackup and follows the same pattern with the copy command keys; auth keys
		// use the roaming_cp_ prefix, GSB and ISB keys roaming_scp_.
		CommandManager commandManager
				= CommandManager.getInstance();
		String[] authSvrNames = {"AUTH1_SVR", "AUTH2_SVR"};
		String[] gsbSvrNames = Utilities.getGsbSvrNameKeys("_SVR", true);
		String[] isbSvrNames = {"ISB1_SVR", "ISB2_SVR"};
		String[] authCmdList = {"roaming_cp_auth1", "roaming_cp_auth2"};
		String[] gsbCmdList
			= Utilities.getGsbPropertyKeys("CMD_roaming_scp_gsb", false); 
		String[] isbCmdList = {"roaming_scp_isb1", "roaming_scp_isb2"};
		List nameList = new ArrayList();
		List cmdList = new ArrayList();
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(authCmdList[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(authSvrNames[i]));
				cmdList.add(authCmdList[i]);
			}
		}
		int gsbCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		for (int i = 0; i < gsbCnt; i++) {
			if (Utilities.getUserProperty(gsbCmdList[i] + ".command") != null) {
				nameList.add(Utilities.getGsbSvrName("_SVR", i + 1));
				cmdList.add(gsbCmdList[i]);
			}
		}
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbCmdList[i] + ".command") != null) {
				nameList.add(Utilities.getUserProperty(isbSvrNames[i]));
				cmdList.add(isbCmdList[i]);
			}
		}
		int cnt = cmdList.size();
		// Failures log OE0404 and are recorded per server without stopping the remaining copies.
		for (int i = 0; i < cnt; i++) {
			try {
				String strRet
					= commandManager.doExecute((String)cmdList.get(i));
				logger.debug((String)cmdList.get(i) + ":--->" + strRet);
			} catch (CommonException comex) {
				// operation log
				strForLogStatus = "OE0404" ;
				LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", 
						login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), 
						strForLogAction, strForLogStatus,(String)cmdList.get(i));
				// Same message pattern as in doBackup, prefixed with the server name.
				setErrorMessage(nameList.get(i) + "\u3078\u306e\u8a2d\u5b9a\u30d5\u30a1\u30a4\u30eb\u306e\u66f4\u65b0\u306b\u5931\u6557"
						+ "\u3057\u307e\u3057\u305f\u3002");
			}
		}
	}

	/**
	 * Accepts a domain if every byte of its default-charset encoding is in the listed ranges or is
	 * '-' or '_'.
	 */
	private boolean checkRoamingDomain (String param) {
		String strParam = param;
		byte[] aryBytes = strParam.getBytes();
		int strLen = aryBytes.length;
		for (int i = 0; i < strLen; i++) {
			if (!((aryBytes[i] >= 0x30) && (aryBytes[i] <= 0x3b))	// 0-9,:,;
					&& !((aryBytes[i] >= 0x38) && (aryBytes[i] <= 0x5a))
			        && !((aryBytes[i] >= 0x61) && (aryBytes[i] <= 0x7a))
					&& !(aryBytes[i] == 0x2d)	// -
					&& !(aryBytes[i] == 0x5f)	// _
			) {
				return false;
			}
		}	
		// An empty string has no bytes and passes, which is why emptiness is checked separately in
		// processRequest.
		return true;
	}

	/**
	 * Checks every CR/LF-separated line; input with no lines returns true, leaving emptiness to
	 * processRequest.
	 */
	private boolean checkRoamingServer (StringTokenizer tknServer) {
		while (tknServer.hasMoreTokens()) {
			String strParam = tknServer.nextToken();
			byte[] aryBytes = strParam.getBytes();
			for (int i = 0; i < aryBytes.length; i++) {
				if (!((aryBytes[i] >= 0x30) && (aryBytes[i] <= 0x3b))	// 0-9,:,;
						&& !((aryBytes[i] >= 0x38) && (aryBytes[i] <= 0x5a))
				        && !((aryBytes[i] >= 0x61) && (aryBytes[i] <= 0x7a))
						&& !(aryBytes[i] == 0x2d)	// -
						&& !(aryBytes[i] == 0x2e)	// .
						&& !(aryBytes[i] == 0x3a)	// :
						&& !(aryBytes[i] == 0x5f)	// _
				) {
					return false;
				}
			}	
			// each line must be host:port
			StringTokenizer toknSept = new StringTokenizer(strParam, ":");
			// A line must split on ':' into exactly two tokens; "host" or "a:b:c" fails, and since
			// the tokenizer skips empty tokens, ":443" fails as well.
			if (toknSept.countTokens() != 2) { return false; }
			toknSept.nextToken();
			// The port text is passed to checkSize with bounds 0 and 65535; "host:443" passes this
			// step when checkSize accepts 443.
			if (!checkSize(toknSept.nextToken(), 0, 65535)) { return false;}
		}
		return true;
	}
	
	/**
	 * Creates the list on first use and appends messages in the order failures occur; it is not
	 * cleared within processRequest.
	 */
	private void setErrorMessage(String errmsg) {
		if (aryErrMsg == null) {
			aryErrMsg = new ArrayList();
		}
		aryErrMsg.add(errmsg);
	}
}
