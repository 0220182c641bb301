<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.GROUP_ENTRY (GroupEntry): the group was added (OPERATION insert) or saved (update). REFRESH_ERR_LIST: the
     servers whose settings could not be refreshed; HANDLER / NEXT_OPERATION: the screen to go back to. --%>
<%
	List errs = (List) request.getAttribute("REFRESH_ERR_LIST");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Group saved</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Group</h3>
<p id="RESULT">The group <%= esc(request.getParameter("GROUP_NAME")) %> was <%= "insert".equals(request.getAttribute("OPERATION")) ? "added" : "saved" %>.</p>
<% if (errs != null && !errs.isEmpty()) { %><p id="REFRESH_ERR">Not refreshed: <%= esc(errs) %></p><% } %>
<p><a href="<%= href(manager, cred, "GroupList") %>">Group list</a> |
<a href="<%= href(manager, cred, (String) request.getAttribute("HANDLER"), "OPERATION", (String) request.getAttribute("NEXT_OPERATION")) %>">Back</a></p>
</body>
</html>
