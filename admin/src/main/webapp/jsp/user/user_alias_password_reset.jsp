<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_ALIAS_PASSWORD_RESET (UserAliasPasswordReset): the password of login ID LOGIN_ID was reset to the
     initial one of the password policy (request PWP); DEF_PW_RAND: the new password when DEF_PW_VIEW=1 asked to
     show it; ADD_TRANS_ERR: the mail to the user could not be sent. --%>
<%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	BeanBoolean mailErr = (BeanBoolean) request.getAttribute("ADD_TRANS_ERR");
	String pw = (String) request.getAttribute("DEF_PW_RAND");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Password reset</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Password reset</h3>
<p id="RESULT">The password of <%= esc(request.getParameter("LOGIN_ID")) %> was reset.</p>
<% if (pw != null && pw.length() > 0) { %><p>New password: <span id="PASSWORD"><%= esc(pw) %></span></p><% } %>
<% if (mailErr != null && Boolean.TRUE.equals(mailErr.bln)) { %><p id="MAIL_ERROR">The mail to the user could not be sent.</p><% } %>
<p><a href="<%= href(manager, cred, "UserAliasList", "USER_ID", u.getUserID(), "GROUP_ID", String.valueOf(u.getGroupID())) %>">Login IDs</a></p>
</body>
</html>
