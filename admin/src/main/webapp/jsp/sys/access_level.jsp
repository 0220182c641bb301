<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.AccessLevel" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ACCESS_LEVEL_INPUT / JSP.ACCESS_LEVEL_ENTRY (AccessLevelInput, AccessLevelEntry): the names of the six
     access levels 0..5 (LEVEL0..LEVEL5, each required, at most 32 bytes). After a change the list is shown
     again with the new names. --%>
<%
	AccessLevel level = (AccessLevel) request.getAttribute("ACCESS_LEVEL");
	if (level == null) {
		level = (AccessLevel) application.getAttribute("ACCESS_LEVEL");
	}
	boolean done = "AccessLevelEntry".equals(request.getParameter("HANDLER"));
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Access levels</title></head>
<body>
<h3 id="HANDLER">Access levels</h3>
<% if (done) { %><p id="REQ_OPE_MSG">The level names have been updated.</p><% } %>
<%= form(M, cred, "AccessLevelEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Level</th><th>Name</th></tr>
<% for (int i = 0; i <= 5; i++) { String name = (level == null) ? "" : level.getLevelName(String.valueOf(i)); %>
<tr><td><%= i %></td><td><input type="text" name="LEVEL<%= i %>" value="<%= name %>" size="32"></td></tr>
<% } %>
</table>
<input type="submit" value="Update">
</form>
<p><a href="<%= href(M, cred, "AccessCtlList") %>">Access control list</a></p>
</body></html>
