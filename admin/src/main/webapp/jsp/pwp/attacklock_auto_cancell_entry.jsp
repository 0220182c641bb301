<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ATTACKLOCK_AUTO_CANCELL_ENTRY (AttackLockAutoCancellEntry): the automatic cancel was set; ARY_ERRMSG lists the auth hosts
     the settings or the job could not be copied to or registered on. --%>
<% List errors = (List) request.getAttribute("ARY_ERRMSG"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Automatic attack-lock cancel</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Automatic attack-lock cancel</h3>
<% if (errors == null || errors.isEmpty()) { %>
<p id="RESULT">The automatic attack-lock cancel was set.</p>
<% } else { %>
<ul id="ERRORS"><% for (int i = 0; i < errors.size(); i++) { %><li><%= esc(errors.get(i)) %></li><% } %></ul>
<% } %>
<p><a href="<%= href(manager, cred, "AttackLockAutoCancellInput") %>">Automatic attack-lock cancel</a></p>
</body>
</html>
