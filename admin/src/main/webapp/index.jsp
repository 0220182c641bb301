<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %>
<%-- JSP.INDEX: the start page of the console (also shown after Logout). The login is the matrix login of
     AdminServlet in its plain HTML form (EDITION=FullHTML): login ID, then the one-time password read off
     the matrix. This page opens the session that the login runs in. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<meta http-equiv="Cache-Control" content="no-cache">
<title>SecureMatrix Administration Console</title>
</head>
<body>
<div align="center">
<h2>SecureMatrix Administration Console</h2>
<form name="LOGIN" method="POST" action="<%= response.encodeURL(request.getContextPath() + "/servlet/AdminServlet") %>">
<input type="hidden" name="PROC" value="doLoginID">
<input type="hidden" name="EDITION" value="FullHTML">
<input type="hidden" name="SCRIPT" value="false">
<input type="hidden" name="APPLET" value="false">
<input type="submit" value="Log in">
</form>
</div>
</body>
</html>
