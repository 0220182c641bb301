<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Hashtable" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ADMIN_MENU (HANDLER=AdminMenu): the console's menu. Request attribute DISPLAY holds one Boolean per
     menu area (display_privilege rows admin_menu.*, as AdminMenu decides for the login's privileges); the
     session's GSB_SERVER / ISB_SERVER / RADIUS_SERVER / WINDOWS_AUTH / CLUSTERING (AdminServlet, from
     user.properties) hide the areas of servers this site does not have. Each link opens the first screen
     of its handler in the frame "main". --%>
<%!
	/** one menu entry: a link to the front controller (handler [, OPERATION]) */
	private static String entry(String manager, String cred, String handler, String operation, String label) {
		StringBuffer sb = new StringBuffer();
		sb.append("<li><a target=\"main\" href=\"").append(manager).append("?HANDLER=").append(handler);
		if (operation != null) {
			sb.append("&amp;OPERATION=").append(operation);
		}
		sb.append("&amp;CRED=").append(cred).append("\">").append(label).append("</a></li>\n");
		return sb.toString();
	}

	/** a menu area is shown when AdminMenu found it valid for the login (and its server is present) */
	private static boolean shown(Hashtable display, String key) {
		Object o = (display == null) ? null : display.get(key);
		return Boolean.TRUE.equals(o);
	}

	private static boolean server(javax.servlet.http.HttpSession session, String key) {
		Object o = session.getAttribute(key);
		return (o instanceof BeanBoolean) && Boolean.TRUE.equals(((BeanBoolean) o).bln);
	}
%><%
	Hashtable display = (Hashtable) request.getAttribute("DISPLAY");
	String m = response.encodeURL(manager);
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Menu</title>
<style type="text/css"><!-- body { font-size: 10pt; } ul { margin-top: 2px; } h4 { margin: 8px 0 0 0; } --></style>
</head>
<body>
<b>SecureMatrix</b><br>
<%= jp.co.caldabex.util.Utilities.HTMLEscape(String.valueOf(request.getAttribute("VERSION_R"))) %><br>
<ul>
<%= entry(m, cred, "AdminTop", null, "Top") %>
</ul>
<% if (shown(display, "USER")) { %>
<h4 id="USER">Users</h4><ul>
<%= entry(m, cred, "UserList", null, "User list") %>
<%= entry(m, cred, "UserSearchInput", "new", "Search users") %>
<%= entry(m, cred, "UserInput", "insert", "Add users") %>
<%= entry(m, cred, "UserImportTop", null, "Import users") %>
<%= entry(m, cred, "UserTemplateInput", null, "User template") %>
</ul>
<% } %>
<% if (shown(display, "GROUP")) { %>
<h4 id="GROUP">Groups</h4><ul>
<%= entry(m, cred, "GroupList", null, "Group list") %>
<%= entry(m, cred, "GroupSearchInput", "new", "Search groups") %>
</ul>
<% } %>
<% if (shown(display, "VGROUP")) { %>
<h4 id="VGROUP">Virtual groups</h4><ul>
<%= entry(m, cred, "VgroupSearchInput", null, "Search virtual groups") %>
</ul>
<% } %>
<% if (shown(display, "NEWS")) { %>
<h4 id="NEWS">News</h4><ul>
<%= entry(m, cred, "NewsList", null, "News list") %>
</ul>
<% } %>
<% if (shown(display, "PASSWORD_POLICY")) { %>
<h4 id="PASSWORD_POLICY">Password policy</h4><ul>
<%= entry(m, cred, "PasswordPolicyInfoInput", null, "Password policy") %>
<%= entry(m, cred, "PasswordPolicyImageDetails", null, "Default image password") %>
<%= entry(m, cred, "PasswordImpossibleList", null, "Prohibited passwords") %>
<%= entry(m, cred, "PasswordAnalyzeInput", null, "Password analysis") %>
<%= entry(m, cred, "FixpwInfo", null, "Fixed password users") %>
<%= entry(m, cred, "AttackLockAutoCancellInput", null, "Attack lock auto cancel") %>
</ul>
<% } %>
<% if (shown(display, "GSB")) { %>
<h4 id="GSB">Gateway</h4><ul>
<%= entry(m, cred, "AccessCtlList", null, "Access control") %>
<%= entry(m, cred, "AccessLevelInput", null, "Access levels") %>
<%= entry(m, cred, "AccessCtlList", null, "Single sign-on") %>
<%= entry(m, cred, "RoamingInput", null, "Roaming") %>
<%= entry(m, cred, "SpInfoCtlList", null, "SAML service providers") %>
<%= entry(m, cred, "SpFedSearchInput", "", "SAML federation") %>
</ul>
<% } %>
<% if (shown(display, "ISB") && server(session, "ISB_SERVER")) { %>
<h4 id="ISB">ISB</h4><ul>
<%= entry(m, cred, "IsbInfoInput", null, "ISB settings") %>
<%= entry(m, cred, "ServiceInfoList", null, "Services") %>
<%= entry(m, cred, "ServiceGroupList", null, "Service groups") %>
</ul>
<% } %>
<% if (shown(display, "RADIUS_CLIENT") && server(session, "RADIUS_SERVER")) { %>
<h4 id="RADIUS_CLIENT">RADIUS</h4><ul>
<%= entry(m, cred, "RadiusClientList", null, "RADIUS clients") %>
</ul>
<% } %>
<% if (shown(display, "WIN") && server(session, "WINDOWS_AUTH")) { %>
<h4 id="WIN">Windows logon</h4><ul>
<%= entry(m, cred, "WinAttestationInput", null, "Windows authentication") %>
<%= entry(m, cred, "WinDownloadList", null, "Downloads") %>
</ul>
<% } %>
<% if (shown(display, "SETUP")) { %>
<h4 id="SETUP">System settings</h4><ul>
<%= entry(m, cred, "SetupInfoInput", null, "Basic settings") %>
<%= entry(m, cred, "SendMessageInput", null, "Mail texts") %>
<%= entry(m, cred, "NoticeInput", "process", "Alert mail (processes)") %>
<%= entry(m, cred, "NoticeInput", "log", "Alert mail (logs)") %>
<%= entry(m, cred, "AccountingMailInput", null, "Accounting mail") %>
<%= entry(m, cred, "MirroringInput", "new", "Mirroring") %>
<%= entry(m, cred, "DirectoryAccountInput", "new", "Directory synchronisation") %>
</ul>
<% } %>
<% if (shown(display, "OPERATE")) { %>
<h4 id="OPERATE">Operation</h4><ul>
<%= entry(m, cred, "ProcessList", null, "Processes") %>
<%= entry(m, cred, "ProcessSurveilInput", null, "Process surveillance") %>
<%= entry(m, cred, "CapacityCheck", null, "Disk capacity") %>
</ul>
<% } %>
<% if (shown(display, "CLUSTERING") && server(session, "CLUSTERING")) { %>
<h4 id="CLUSTERING">Cluster</h4><ul>
<%= entry(m, cred, "ClusterStatus", null, "Cluster status") %>
<%= entry(m, cred, "ClusterNoticeInput", null, "Cluster alert mail") %>
</ul>
<% } %>
<% if (shown(display, "OPERATE_LOG") || shown(display, "AUDIT")) { %>
<h4 id="OPERATE_LOG">Logs</h4><ul>
<%= entry(m, cred, "AccessLogSearchInput", "new", "Access log") %>
<%= entry(m, cred, "OperationLogSearchInput", "new", "Operation log") %>
<%= entry(m, cred, "LogGraphInput", null, "Log graph") %>
</ul>
<% } %>
<% if (shown(display, "LOG_ARCHIVE")) { %>
<h4 id="LOG_ARCHIVE">Log archive</h4><ul>
<%= entry(m, cred, "LogArchive", "", "Archive logs") %>
<%= entry(m, cred, "AutoLogArchiveInput", null, "Automatic archive") %>
<%= entry(m, cred, "ArchiveRotateInput", null, "Archive rotation") %>
</ul>
<% } %>
<% if (shown(display, "LICENSE")) { %>
<h4 id="LICENSE">Licence</h4><ul>
<%= entry(m, cred, "LicenseInput", null, "Licence") %>
</ul>
<% } %>
<% if (shown(display, "CUSTOMIZE")) { %>
<h4 id="CUSTOMIZE">Login panel</h4><ul>
<%= entry(m, cred, "PanelCustomizeList", null, "Panel designs") %>
</ul>
<% } %>
<% if (shown(display, "BACKUP")) { %>
<h4 id="BACKUP">Backup</h4><ul>
<%= entry(m, cred, "BackupTop", null, "Backup") %>
</ul>
<% } %>
<% if (shown(display, "EASYSETUP")) { %>
<h4 id="EASYSETUP">Setup</h4><ul>
<li><a target="_blank" href="http://localhost:8083/">Setup console</a></li>
</ul>
<% } %>
<ul>
<li><a target="_top" href="<%= m %>?HANDLER=Logout&amp;CRED=<%= cred %>">Log out</a></li>
</ul>
</body>
</html>
