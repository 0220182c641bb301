<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Hashtable" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Log4jProperties" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanStrings" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SETUP_INFO_INPUT (SetupInfoInput): the basic settings of setup_info (language, panel mode, matrix /
     ActiveX, SmxKeyProtect, failed logins, session times, alarms, realm separator) and the log4j settings of each
     server (fetched from the servers: LOG4JPROPS of the session, keyed by server). Sent to SetupInfoEntry.
     ACTIVEX_CON holds matrix generation and ActiveX in one value (2 * MATRIX_GEN + ACTIVEX_CON - 2). --%>
<%
	Object si = request.getAttribute("SETUP_INFO");
	boolean has = first(si);
	java.sql.ResultSet s = (java.sql.ResultSet) si;
	int ax = 1;
	try { ax = Integer.parseInt(col(s, "ACTIVEX_CON")); } catch (NumberFormatException ex) { ax = 1; }
	String matrixGen = ax >= 3 ? "2" : "1";
	String activeX = (ax % 2 == 0) ? "2" : "1";
	String[][] svr = (String[][]) request.getAttribute("REQ_SVR_NAME_LIST");
	BeanStrings dirs = (BeanStrings) request.getAttribute("LOG_FILE_DIR");
	Hashtable log4j = (Hashtable) session.getAttribute("LOG4JPROPS");
	java.util.BitSet collectError = (java.util.BitSet) request.getAttribute("LOG4J_COLLECT_ERROR");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Basic settings</title></head>
<body>
<h3 id="HANDLER">Basic settings</h3>
<%= form(M, cred, "SetupInfoEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Language of the login panel</th><td><select name="SET_LANG">
<option value="0"<%= on("0", col(s, "SET_LANG"), "selected") %>>Browser's</option>
<option value="1"<%= on("1", col(s, "SET_LANG"), "selected") %>>Japanese</option>
<option value="2"<%= on("2", col(s, "SET_LANG"), "selected") %>>English</option></select></td></tr>
<tr><th>Panel mode</th><td><select name="MODE_PANEL">
<option value="1"<%= on("1", col(s, "MODE_PANEL"), "selected") %>>Normal</option>
<option value="2"<%= on("2", col(s, "MODE_PANEL"), "selected") %>>Plain</option></select></td></tr>
<tr><th>Matrix generation</th><td><select name="MATRIX_GEN">
<option value="1"<%= on("1", matrixGen, "selected") %>>Server</option>
<option value="2"<%= on("2", matrixGen, "selected") %>>Client</option></select></td></tr>
<tr><th>ActiveX link</th><td><select name="ACTIVEX_CON">
<option value="1"<%= on("1", activeX, "selected") %>>Off</option>
<option value="2"<%= on("2", activeX, "selected") %>>On</option></select></td></tr>
<tr><th>SmxKeyProtect download link</th><td><select name="KEYPROTECT_DOWNLOAD_LNK">
<option value="1"<%= on("1", col(s, "KEYPROTECT_DOWNLOAD_LNK"), "selected") %>>Hidden</option>
<option value="2"<%= on("2", col(s, "KEYPROTECT_DOWNLOAD_LNK"), "selected") %>>Shown</option></select></td></tr>
<tr><th>SmxKeyProtect download</th><td><select name="KEYPROTECT_DOWNLOAD_METHOD">
<option value="1"<%= on("1", col(s, "KEYPROTECT_DOWNLOAD_METHOD"), "selected") %>>Manual</option>
<option value="2"<%= on("2", col(s, "KEYPROTECT_DOWNLOAD_METHOD"), "selected") %>>Automatic</option></select></td></tr>
<tr><th>Failed logins before lock (0-99)</th><td><%= text("FAILED_NUM", col(s, "FAILED_NUM"), 4) %></td></tr>
<tr><th>Gateway session (minutes, 2-<%= e(request.getAttribute("SESSION_TIMEOUT_MAX")) %>)</th><td><%= text("GSB_SESSION", col(s, "GSB_SESSION_TIME"), 6) %></td></tr>
<tr><th>VPN session (minutes)</th><td><%= text("SLL_SESSION", col(s, "SLL_SESSION_TIME"), 6) %></td></tr>
<tr><th>Authentication transaction (minutes, longer than both)</th><td><%= text("AUTH_SESSION", col(s, "AUTH_SESSION_TIME"), 6) %></td></tr>
<tr><th>Token alarm shown</th><td><%= check("TOKEN_ALARM_DISP", "1", "1".equals(col(s, "TOKEN_ALARM_DISP"))) %></td></tr>
<tr><th>Last login shown</th><td><%= check("LAST_LOGIN", "1", "1".equals(col(s, "LAST_LOGIN"))) %></td></tr>
<tr><th>Date lock alarm shown</th><td><%= check("DATE_LOCK_ALARM_DISP", "1", "1".equals(col(s, "DATE_LOCK_ALARM_DISP"))) %>
 from <%= text("DATE_LOCK_ALARM_START", col(s, "DATE_LOCK_ALARM_START"), 4) %> days before (1-365)</td></tr>
<tr><th>Realm separator</th><td><select name="REALM_SEPARATOR"><%
	String sepOptions = String.valueOf(request.getAttribute("SEPARETOR_OPTION"));
	if (!sepOptions.contains(" selected")) { /* the current separator is not one of RoamingSeparetor's */ %><option value="<%= e(col(s, "REALM_SEPARATOR")) %>" selected><%= e(col(s, "REALM_SEPARATOR")) %></option><% } %><%= sepOptions %></select></td></tr>
</table>
<h4>Logs of the servers</h4>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Server</th><th>Level</th><th>File</th><th>Size (KB)</th><th>Backups</th><th>stdout</th><th>syslog</th></tr>
<% for (int i = 0; svr != null && i < svr[0].length; i++) {
	Log4jProperties p = log4j == null ? null : (Log4jProperties) log4j.get(svr[0][i]);
	String up = svr[2][i];
	String dir = dirs == null || dirs.strings[i] == null ? "" : dirs.strings[i];
	if (p == null) { %>
<tr><td><%= e(svr[1][i]) %></td><td colspan="6">The log settings of this server could not be read.</td></tr>
<%	} else {
	String file = p.getFile();
	if (file.startsWith(dir)) { file = file.substring(dir.length()); } %>
<tr><td><%= e(svr[1][i]) %></td><td><select name="<%= up %>_LOG_LEVEL"><%= p.getLevelOptions() %></select></td>
<td><%= e(dir) %><%= text(up + "_LOG_FILE", file, 20) %></td><td><%= text(up + "_LOG_SIZE", p.getMaxFileSize(), 7) %></td>
<td><%= text(up + "_LOG_BACKUP", p.getMaxBackupIndex(), 3) %></td>
<td><input type="checkbox" name="<%= up %>_LOG_STDOUT" value="1"<%= p.getStdoutChecked() %>></td>
<td><input type="checkbox" name="<%= up %>_LOG_SYSLOG" value="1"<%= p.getSyslogChecked() %>></td></tr>
<%	}
} %>
</table>
<p><%= e(request.getAttribute("REBOOT_MSG1")) %></p>
<input type="submit" value="Update">
</form>
</body></html>
