<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ADMIN_SERVLET: reached from AdminServlet.doFinish after a good login; opens the console's frame
     (HANDLER=AdminMain) with the credential of this login. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>SecureMatrix Administration Console</title>
</head>
<body onLoad="document.MAIN.submit()">
<form name="MAIN" method="POST" action="<%= response.encodeURL(manager) %>" target="_top">
<input type="hidden" name="HANDLER" value="AdminMain">
<input type="hidden" name="CRED" value="<%= cred %>">
<p>Logged in as <%= adminLogin == null ? "" : jp.co.caldabex.util.Utilities.HTMLEscape(adminLogin.getLoginID()) %>.</p>
<input type="submit" value="Open the console">
</form>
</body>
</html>
