<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SPFED_IMPORT_RESULT / SPFED_IMPORT_UPDATE_RESULT (SpFedImportReport, SpFedImportUpdateReport): the counts of
     an import (LINENUM lines, SUCCESSNUM added, FAILEDNUM refused, UPDATENUM existing), the report of each
     line (session IMPORT_LOG), the export of the refused lines and the update of the existing ones. --%>
<%
	boolean update = "SpFedImportUpdateReport".equals(request.getParameter("HANDLER"));
	List log = (List) session.getAttribute("IMPORT_LOG");
	Object updateNum = request.getAttribute("UPDATENUM");
	List updateUsers = (List) session.getAttribute("UPDATE_USER");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Import federations</title></head>
<body>
<h3 id="HANDLER"><%= update ? "Update of existing federations" : "Import of federations" %></h3>
<% if (request.getAttribute("ERROR_MSG") != null && request.getAttribute("ERROR_MSG").toString().length() > 0) { %><p id="ERROR_MSG"><%= e(request.getAttribute("ERROR_MSG")) %></p><% } %>
<table id="COUNTS" border="1" cellspacing="0" cellpadding="3">
<tr><th>Lines</th><td id="LINENUM"><%= e(request.getAttribute("LINENUM")) %></td></tr>
<tr><th><%= update ? "Updated" : "Added" %></th><td id="SUCCESSNUM"><%= e(request.getAttribute("SUCCESSNUM")) %></td></tr>
<tr><th>Refused</th><td id="FAILEDNUM"><%= e(request.getAttribute("FAILEDNUM")) %></td></tr>
<% if (!update) { %><tr><th>Exist already</th><td id="UPDATENUM"><%= e(updateNum) %></td></tr><% } %>
</table>
<% if (log != null) { %><ol id="IMPORT_LOG"><% for (Object o : log) { jp.co.caldabex.nanako.util.ReportLog r = (jp.co.caldabex.nanako.util.ReportLog) o; %>
<li><%= r.getReportMessageHTML() %></li><% } %></ol><% } %>
<p><a href="<%= href(M, cred, "SpFedImportErrorExport") %>">Refused lines (CSV)</a>
<% if (!update && updateUsers != null && !updateUsers.isEmpty()) { %> | <a id="update" href="<%= href(M, cred, "SpFedImportUpdate", "OPERATION", "update") %>">Update the existing ones</a><% } %></p>
<p><a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "new") %>">Federations</a></p>
</body></html>
