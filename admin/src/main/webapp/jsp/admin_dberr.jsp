<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- JSP.ADMIN_DBERR (AdminServlet.doFinish): the login succeeded but the database (pool nanakodb) could not be reached. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>SecureMatrix Administration Console</title>
</head>
<body>
<h3>Database error</h3>
<p>The database could not be reached. Check that the database is running and try again.</p>
<p><a href="<%= request.getContextPath() %>/">Back to the start page</a></p>
</body>
</html>
