<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_PLURAL_RESULT (UserPluralReport, after the progress page): request LINENUM, SUCCESSNUM, FAILEDNUM, UPDATENUM, ERROR_FLAG as
     the progress page passed them; session SUCCESS_USER, ERROR_USER, UPDATE_USER (the users done, refused, and
     already there), ERR_DATA (the refused lines, UserImportErrorExport). --%>
<%!
	private static int size(Object o) {
		return (o instanceof Collection) ? ((Collection) o).size() : 0;
	}

	/** the count the progress page passed on, else the size of the session's list */
	private static String count(Object passed, Object list) {
		return (passed != null && passed.toString().length() > 0) ? Utilities.HTMLEscape(passed.toString()) : String.valueOf(size(list));
	}
%><%
	Object upd = session.getAttribute("UPDATE_USER");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Result</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Result</h3>
<table id="RESULT" border="1" cellspacing="0" cellpadding="2">
<tr><th>Lines</th><td id="LINES"><%= esc(request.getAttribute("LINENUM")) %></td></tr>
<tr><th>Done</th><td id="SUCCESS"><%= count(request.getAttribute("SUCCESSNUM"), session.getAttribute("SUCCESS_USER")) %></td></tr>
<tr><th>Refused</th><td id="FAILED"><%= count(request.getAttribute("FAILEDNUM"), session.getAttribute("ERROR_USER")) %></td></tr>
<% if ("UserPluralReport".equals("UserImportReport")) { %><tr><th>Already there (may be updated)</th><td id="UPDATE"><%= count(request.getAttribute("UPDATENUM"), upd) %></td></tr><% } %>
</table>
<% if (size(session.getAttribute("ERROR_USER")) > 0) { %><p><a href="<%= href(manager, cred, "UserImportErrorExport") %>">The refused lines (CSV)</a></p><% } %>
<% if ("UserPluralReport".equals("UserImportReport") && size(upd) > 0) { %>
<form name="UPDATE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "UserImportUpdate") %><%= hidden("CRED", cred) %><input type="submit" value="Update the users already there">
</form>
<% } %>
<p><a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
