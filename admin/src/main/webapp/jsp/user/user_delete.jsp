<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_DELETE (UserDelete): the user USER_ID of group GROUP_ID was deleted. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>User deleted</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">User deleted</h3>
<p id="RESULT">The user <%= esc(request.getParameter("USER_ID")) %> was deleted.</p>
<p><a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
