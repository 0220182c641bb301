<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Hashtable" %>
<%@ page import="jp.co.caldabex.nanako.common.RO_NEWS" %>
<%@ page import="jp.co.caldabex.util.Utilities" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ADMIN_TOP (HANDLER=AdminTop): the top page: news of the login from the auth server (NWAPI2 getNews),
     the user counts and the licence figures (shown when display_privilege admin_top.license allows),
     days left of the login's own password. --%>
<%!
	private static String v(HttpServletRequest req, String name) {
		Object o = req.getAttribute(name);
		return (o == null) ? "" : Utilities.HTMLEscape(o.toString());
	}
%><%
	Hashtable display = (Hashtable) request.getAttribute("DISPLAY");
	boolean license = display != null && Boolean.TRUE.equals(display.get("LICENSE"));
	RO_NEWS news = (RO_NEWS) request.getAttribute("NEWS");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Top</title>
</head>
<body>
<h3>Top</h3>
<h4>News</h4>
<% if (news == null || news.status != 0) { %>
<p>The news could not be read from the authentication server<%= news == null ? "" : " (" + Utilities.HTMLEscape(news.emsg) + ")" %>.</p>
<% } else if (news.newsData == null || news.newsData.length == 0) { %>
<p>No news.</p>
<% } else { %>
<ul>
<% for (int i = 0; i < news.newsData.length; i++) { %>
<li><%= Utilities.HTMLEscape(news.newsData[i]) %></li>
<% } %>
</ul>
<% } %>
<% String remain = v(request, "REMAIN_DAY"); if (remain.length() > 0 && !"0".equals(remain)) { %>
<p>Your password expires in <%= remain %> days.</p>
<% } %>
<h4>Users</h4>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Users</th><td><%= v(request, "USER_COUNT") %></td></tr>
<tr><th align="left">Audit users</th><td><%= v(request, "AUDIT_COUNT") %></td></tr>
<tr><th align="left">Locked users</th><td><%= v(request, "INVALID_COUNT") %></td></tr>
<tr><th align="left">Attack-locked users</th><td><%= v(request, "ATTACK_COUNT") %></td></tr>
</table>
<% if (license) { %>
<h4>Licence</h4>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Serial code</th><td><%= v(request, "SERIAL_CODE") %></td></tr>
<tr><th align="left">Users allowed</th><td><%= v(request, "USERMAX") %></td></tr>
<tr><th align="left">Users left</th><td><%= v(request, "REST_COUNT") %></td></tr>
<tr><th align="left">Valid until</th><td><%= v(request, "VALID_DATE") %></td></tr>
<tr><th align="left">Days left</th><td><%= v(request, "REST_DATE") %></td></tr>
</table>
<% } %>
</body>
</html>
