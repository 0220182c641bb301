<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.framework.entity.CommandManager" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.BACKUP_TOP (BackupTop): the servers (REQ_SVR_KEY / REQ_SVR_NAME); for each the backups it holds, read
     with its backup_list_<server> command of user.properties (one path a line), posted to BackupList as SERVER
     and FILEPATH. --%>
<%
	String[] keys = (String[]) request.getAttribute("REQ_SVR_KEY");
	String[] names = (String[]) request.getAttribute("REQ_SVR_NAME");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Backup</title></head>
<body>
<h3 id="HANDLER">Backup</h3>
<table border="1" cellspacing="0" cellpadding="3">
<% for (int i = 0; keys != null && i < keys.length; i++) {
	String list;
	try { list = CommandManager.getInstance().doExecute("backup_list_" + keys[i]); } catch (Exception ex) { list = null; } %>
<tr><td><%= e(names[i]) %></td><td><% if (list == null) { %>The backups of this server could not be listed.<% } else if (list.trim().length() == 0) { %>No backup.<% } else { %>
<%= form(M, cred, "BackupList", false) %><%= hidden("SERVER", keys[i]) %><%= hidden("FILEPATH", list.trim()) %><input type="submit" name="<%= e(keys[i]) %>" value="Backups"></form><% } %></td></tr>
<% } %>
</table>
</body></html>
