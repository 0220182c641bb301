<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.PASSWORD_IMPOSSIBLE_INPUT_ENTRY (PasswordImpossibleEntry), JSP.PASSWORD_IMPOSSIBLE_DELETE
     (PasswordImpossibleDelete), JSP.PASSWORD_IMPOSSIBLE_UPDATE (PasswordImpossibleAllUpdate): the prohibited
     patterns were changed (HANDLER says how). --%>
<% String h = request.getParameter("HANDLER"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Prohibited patterns</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Prohibited patterns</h3>
<p id="RESULT"><%= "PasswordImpossibleEntry".equals(h) ? "The prohibited pattern was registered." : "PasswordImpossibleDelete".equals(h) ? "The prohibited pattern was deleted." : "The prohibited patterns were updated." %></p>
<p><a href="<%= href(manager, cred, "PasswordImpossibleList") %>">Prohibited patterns</a></p>
</body>
</html>
