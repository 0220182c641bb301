<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ADMIN_MAIN: the console's frame: the menu (HANDLER=AdminMenu) on the left, the screens on the
     right ("main"), starting with the top page (HANDLER=AdminTop). --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>SecureMatrix Administration Console</title>
</head>
<frameset cols="240,*">
  <frame name="menu" src="<%= response.encodeURL(manager + "?HANDLER=AdminMenu&CRED=" + cred) %>">
  <frame name="main" src="<%= response.encodeURL(manager + "?HANDLER=AdminTop&CRED=" + cred) %>">
  <noframes><body>
    <a href="<%= response.encodeURL(manager + "?HANDLER=AdminMenu&CRED=" + cred) %>">Menu</a>
  </body></noframes>
</frameset>
</html>
