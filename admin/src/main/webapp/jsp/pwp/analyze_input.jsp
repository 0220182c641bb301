<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Analyze" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.PASSWORD_ANALYZE_INPUT (PasswordAnalyzeInput, PasswordAnalyzeList with no rows: NO_DATA) and
     JSP.PASSWORD_ANALYZE_LIST (PasswordAnalyzeList: session PASSWORD_ANALYZE_LIST, bean.Analyze): the
     analysis of the image passwords in use: ANALYZE_TYPE 1 = the DISPLAY_NUMBER most used, 2 = those used by
     DUPLICATION_NUMBER or more users; USER_ANALYZE_TYPE, OUTSIDE_USER. The rows ticked (ANALYZE_CHECK<row>)
     go to PasswordAnalyzeExecute: those users must change the password and get the mail (send_message 4). --%>
<%
	boolean list = "PasswordAnalyzeList".equals(request.getParameter("HANDLER")) && request.getAttribute("NO_DATA") == null;
	Analyze ana = list ? (Analyze) session.getAttribute("PASSWORD_ANALYZE_LIST") : null;
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Password analysis</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Password analysis</h3>
<form name="ANALYZE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "PasswordAnalyzeList") %><%= hidden("CRED", cred) %>
<p><label><input type="radio" name="ANALYZE_TYPE" value="1" checked>the most used passwords, at most</label> <input type="text" name="DISPLAY_NUMBER" size="4" value="10"><br>
<label><input type="radio" name="ANALYZE_TYPE" value="2">the passwords used by at least</label> <input type="text" name="DUPLICATION_NUMBER" size="4" value="2"> users<br>
Users left out (login ID, one a line)<br><textarea name="OUTSIDE_USER" rows="3" cols="30"><%= esc(request.getAttribute("OUTSIDE_USER") == null ? "" : request.getAttribute("OUTSIDE_USER").toString()) %></textarea></p>
<input type="submit" value="Analyze">
</form>
<% if (request.getAttribute("NO_DATA") != null) { %><p id="NO_DATA">No password matches.</p><% } %>
<% if (ana != null) { %>
<form name="EXECUTE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "PasswordAnalyzeExecute") %><%= hidden("CRED", cred) %>
<table id="ANALYZE_LIST" border="1" cellspacing="0" cellpadding="3">
<tr><th>Force a change</th><th>Password</th><th>Users</th><th>Rate</th></tr>
<%
	ana.beforeFirst();
	while (ana.next()) {
%>
<tr><td><input type="checkbox" name="ANALYZE_CHECK<%= ana.getRow() %>" value="1"></td><td><%= ana.getSimpleImage() %></td><td><%= esc(col(ana, "COUNT")) %></td><td><%= esc(ana.getRateOfUse()) %></td></tr>
<%
	}
	ana.beforeFirst();
%>
</table>
<input type="submit" value="Force the change and mail the users">
</form>
<% } %>
</body>
</html>
