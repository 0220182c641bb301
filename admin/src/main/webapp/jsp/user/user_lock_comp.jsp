<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_LOCK_COMP (UserLockUpdate): the locks of USER_ID / GROUP_ID were saved; ADD_TRANS_ERR: the mail
     could not be sent. --%>
<%
	BeanBoolean mailErr = (BeanBoolean) request.getAttribute("ADD_TRANS_ERR");
	String uid = request.getParameter("USER_ID"), gid = request.getParameter("GROUP_ID");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Locks saved</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Locks saved</h3>
<p id="RESULT">The locks of <%= esc(uid) %> were saved.</p>
<% if (mailErr != null && Boolean.TRUE.equals(mailErr.bln)) { %><p id="MAIL_ERROR">The mail could not be sent.</p><% } %>
<p><a href="<%= href(manager, cred, "UserLockInfo", "USER_ID", uid, "GROUP_ID", gid) %>">Locks</a> |
<a href="<%= href(manager, cred, "UserInformation", "USER_ID", uid, "GROUP_ID", gid) %>">User</a></p>
</body>
</html>
