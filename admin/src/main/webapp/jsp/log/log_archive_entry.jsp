<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Archive" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.LogArchiveEntry (LogArchive with OPERATION): STATUS OK = the rows were archived, NG = no row in the
     range; session ARC: the range and table. --%>
<%
	Archive arc = (Archive) session.getAttribute("ARC");
	String status = (String) request.getAttribute("STATUS");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Log archive</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Log archive</h3>
<p id="RESULT" class="status<%= esc(status) %>"><%= "OK".equals(status) ? "The rows were archived" : "No row to archive" %>
<% if (arc != null) { %> (<%= esc(arc.getTargetTableName()) %>, <%= esc(arc.getStartDateFull()) %> - <%= esc(arc.getEndDateFull()) %>)<% } %>.</p>
<p><a href="<%= href(manager, cred, "LogArchive", "OPERATION", "") %>">Log archive</a></p>
</body>
</html>
