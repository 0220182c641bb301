<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_FORMAT (UserFormat): every user but the administrators and auditors was deleted (usermaster, user_info,
     lock_info, template, alias, sso_info, history, vgrp_belong; win_account too outside APE), after each table was
     dumped into POSTGRES_BACKUP of user.properties (doPgdump). A failed backup ends in SYS019 before anything is
     deleted. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Users deleted</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Users deleted</h3>
<p id="RESULT">Every user except the administrators and auditors was deleted. The user tables were backed up first.</p>
<p><a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
