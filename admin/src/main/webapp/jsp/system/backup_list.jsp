<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.BACKUP_LIST (BackupList): the backups of one server (SERVER, FILEPATH: a Vector of paths), each a link
     to BackupDownload (the file is fetched from the server and sent as a download). --%>
<% java.util.Vector files = (java.util.Vector) request.getAttribute("FILEPATH"); String server = String.valueOf(request.getAttribute("SERVER")); %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Backups</title></head>
<body>
<h3 id="HANDLER">Backups of <%= e(server) %></h3>
<ul>
<% for (int i = 0; files != null && i < files.size(); i++) { String p = (String) files.get(i); %>
<li><a class="download" href="<%= href(M, cred, "BackupDownload", "SERVER", server, "FILEPATH", p) %>"><%= e(p.substring(p.lastIndexOf('/') + 1)) %></a></li><% } %>
</ul>
<p><a href="<%= href(M, cred, "BackupTop") %>">Servers</a></p>
</body></html>
