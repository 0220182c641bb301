<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.LOG_ARCHIVE_ROTATE_ENTRY (ArchiveRotateEntry): the rotation was set; ARY_ERRMSG lists the auth hosts
     the settings file could not be copied to. --%>
<% List errors = (List) request.getAttribute("ARY_ERRMSG"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Archive rotation</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Archive rotation</h3>
<% if (errors == null || errors.isEmpty()) { %>
<p id="RESULT">The archive rotation was set.</p>
<% } else { %>
<ul id="ERRORS"><% for (int i = 0; i < errors.size(); i++) { %><li><%= esc(errors.get(i)) %></li><% } %></ul>
<% } %>
<p><a href="<%= href(manager, cred, "ArchiveRotateInput") %>">Archive rotation</a></p>
</body>
</html>
