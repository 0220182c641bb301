<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Properties" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.LOG_ARCHIVE_ROTATE_INPUT (ArchiveRotateInput): BASIC_PROPS = the auth host's log_archive.properties
     (LogArchiveProperties): ROTATE_NUM, how many archive files are kept (1-99). --%>
<%
	Properties props = (Properties) request.getAttribute("BASIC_PROPS");
	String rotate = (props == null) ? "" : props.getProperty("ROTATE_NUM", "");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Archive rotation</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Archive rotation</h3>
<form name="ROTATE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "ArchiveRotateEntry") %><%= hidden("CRED", cred) %>
Archive files kept (1-99) <input type="text" name="ROTATE_NUM" size="3" value="<%= esc(rotate) %>" id="ROTATE_NUM">
<input type="submit" value="Set">
</form>
</body>
</html>
