<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %>
<%-- The container's error page (ErrorHandleServlet's default): the status and message of the failed request. --%>
<%
	Object status = request.getAttribute("javax.servlet.error.status_code");
	Object uri = request.getAttribute("javax.servlet.error.request_uri");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Error</title>
</head>
<body>
<h3>Error <%= status == null ? "" : status %></h3>
<p><%= uri == null ? "" : jp.co.caldabex.util.Utilities.HTMLEscape(uri.toString()) %></p>
<p><a target="_top" href="<%= request.getContextPath() %>/">Start page</a></p>
</body>
</html>
