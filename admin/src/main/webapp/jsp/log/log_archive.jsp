<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.LOGARCHIVE (LogArchive, OPERATION empty): the archive form: the rows of the access or operation log
     between two dates are moved out of the table (LogArchive runs the archive tool: SudoLogArchive, doLogArchive
     and LogArchive of user.properties). --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Log archive</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Log archive</h3>
<form name="ARCHIVE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "LogArchive") %><%= hidden("CRED", cred) %><%= hidden("OPERATION", "archive") %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Log</th><td><label><input type="radio" name="KIND" value="Access" checked>access log</label> <label><input type="radio" name="KIND" value="Operation">operation log</label></td></tr>
<tr><th align="left">From (year, month, day)</th><td><input type="text" name="DATE_START_Y" size="4">-<input type="text" name="DATE_START_M" size="2">-<input type="text" name="DATE_START_D" size="2"></td></tr>
<tr><th align="left">To (year, month, day)</th><td><input type="text" name="DATE_END_Y" size="4">-<input type="text" name="DATE_END_M" size="2">-<input type="text" name="DATE_END_D" size="2"></td></tr>
</table>
<input type="submit" value="Archive">
</form>
<p><a href="<%= href(manager, cred, "ArchiveRotateInput") %>">Archive rotation</a> |
<a href="<%= href(manager, cred, "AutoLogArchiveInput") %>">Automatic archive</a></p>
</body>
</html>
