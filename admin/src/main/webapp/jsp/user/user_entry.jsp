<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_ENTRY (UserEntry): the user was added (OPERATION insert) or saved (update). Request HANDLER and
     NEXT_OPERATION: the screen to go back to (the last search or the search form); ADD_TRANS_ERR: the mail to the
     new user could not be sent. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	BeanBoolean mailErr = (BeanBoolean) request.getAttribute("ADD_TRANS_ERR");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>User saved</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">User</h3>
<p id="RESULT"><%= "insert".equals(op) ? "The user was added." : "The user was saved." %></p>
<% if (mailErr != null && Boolean.TRUE.equals(mailErr.bln)) { %><p id="MAIL_ERROR">The mail to the user could not be sent.</p><% } %>
<p><a href="<%= href(manager, cred, (String) request.getAttribute("HANDLER"), "OPERATION", (String) request.getAttribute("NEXT_OPERATION")) %>">Back</a>
| <a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
