<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ACCESS_LOG_SEARCH (AccessLogSearchInput / AccessLogSearchExecute): the access log search. --%>
<% String logKind = "access"; %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Access log</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Access log</h3>
<p><a href="<%= href(manager, cred, "AccessLogSearchInput", "OPERATION", "new") %>">Access log</a> |
<a href="<%= href(manager, cred, "OperationLogSearchInput", "OPERATION", "new") %>">Operation log</a> |
<a href="<%= href(manager, cred, "LogGraphInput", "OPERATION", "new") %>">Graph</a> |
<a href="<%= href(manager, cred, "LogArchive", "OPERATION", "") %>">Archive</a></p>
<%@ include file="log_search.jspf" %>
</body>
</html>
