<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_ALIAS_ENTRY (UserAliasEntry): the login ID LOGIN_ID of the user of request USER (model.User) was added;
     ADD_TRANS_ERR: the mail could not be sent. --%>
<%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	BeanBoolean mailErr = (BeanBoolean) request.getAttribute("ADD_TRANS_ERR");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Login ID added</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Login ID added</h3>
<p id="RESULT">The login ID <%= esc(request.getParameter("LOGIN_ID")) %> of <%= esc(u.getUserID()) %> was added.</p>
<% if (mailErr != null && Boolean.TRUE.equals(mailErr.bln)) { %><p id="MAIL_ERROR">The mail could not be sent.</p><% } %>
<p><a href="<%= href(manager, cred, "UserAliasList", "USER_ID", u.getUserID(), "GROUP_ID", String.valueOf(u.getGroupID())) %>">Login IDs</a></p>
</body>
</html>
