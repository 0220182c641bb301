<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_IMPORT_TOP (UserImportTop): upload a user CSV (CSVFILE, MS932, the columns of UserExport; LOCKCSV=1: the
     lines also hold the lock settings, as "Export with lock settings" writes them). UserImport adds the new users,
     keeps the existing ones (session UPDATE_USER) for UserImportUpdate and the refused lines for
     UserImportErrorExport; it writes a progress page that leads to UserImportReport. Session TEMPLATE: the defaults
     of new users; request DISPLAY. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Import users</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Import users</h3>
<form name="IMPORT" method="post" enctype="multipart/form-data" action="<%= manager %>">
<%= hidden("HANDLER", "UserImport") %><%= hidden("CRED", cred) %>
CSV file <input type="file" name="CSVFILE">
<input type="checkbox" name="LOCKCSV" value="1"> with lock settings
<input type="submit" value="Import">
</form>
<p><a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
