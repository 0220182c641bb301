<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- JSP.ADMIN_TOP_ALERT (HANDLER=AdminTop): the login holds no administration privilege at all. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Top</title>
</head>
<body>
<h3>Top</h3>
<p>You have no privilege for the administration console. Ask the administrator to give you one.</p>
</body>
</html>
