<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_TEMPLATE_ENTRY (UserTemplateEntry): the login's user template was saved. NEXT_OPERATION "extract" when
     the session still holds a user search result (back to it), else ""; its link re-runs the search (UserSearchExecute refresh). --%>
<%
	String next = (String) request.getAttribute("NEXT_OPERATION");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Template saved</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Template saved</h3>
<p id="RESULT">The user template was saved.</p>
<p><a href="<%= href(manager, cred, "UserTemplateInput") %>">Template</a> |
<% if ("extract".equals(next)) { %><a href="<%= href(manager, cred, "UserSearchExecute", "OPERATION", "refresh") %>">Back to the search result</a> |<% } %>
<a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
