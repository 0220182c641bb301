<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.SendMessageEntry (SendMessageEntry): the mail texts were saved. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Mail texts</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Mail texts</h3>
<p id="RESULT">The mail texts were saved.</p>
<p><a href="<%= href(manager, cred, "SendMessageInput") %>">Mail texts</a></p>
</body>
</html>
