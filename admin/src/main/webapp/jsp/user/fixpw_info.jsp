<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanStrings" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.FIXPW_INFO (FixpwInfo): how many users of the login's kind (and group) have a fixed password (IMAGE_FLAG 1)
     or an image password (IMAGE_FLAG 0): in all, expiring within the policy's alarm days, expired. Request FIXPW,
     ALARM, EXPIRE (fixed), IMAGEPW_INFO (BeanStrings: the same three for image passwords), IMAGEPW_VALID_FLAG
     (1: image passwords expire), SEARCH_GROUP_ID (the group the searches are limited to, 0 = all), DISPLAY (the
     password policy buttons the login may use: INFO_BTN, IMPOSSIBLE_BTN, ANALYZER_BTN). Each count links to the
     user search (UserSearchExecute: fixpw / imagepw, alarm, expire). --%>
<%!
	private static boolean shown(Hashtable d, String k) {
		return d != null && Boolean.TRUE.equals(d.get(k));
	}
%><%
	Hashtable d = (Hashtable) request.getAttribute("DISPLAY");
	BeanStrings image = (BeanStrings) request.getAttribute("IMAGEPW_INFO");
	String[] img = (image == null || image.strings == null) ? new String[] {"0", "0", "0"} : image.strings;
	String g = (String) request.getAttribute("SEARCH_GROUP_ID");
	String[][] rows = {
		{"Fixed password", "fixpw", (String) request.getAttribute("FIXPW"), (String) request.getAttribute("ALARM"), (String) request.getAttribute("EXPIRE")},
		{"Image password", "imagepw", img[0], img[1], img[2]}};
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Password expiry</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Password expiry</h3>
<table id="FIXPW_INFO" border="1" cellspacing="0" cellpadding="2">
<tr><th>Users with</th><th>in all</th><th>expiring soon</th><th>expired</th></tr>
<% for (String[] r : rows) { %>
<tr><td><%= r[0] %></td>
<td id="<%= r[1] %>_ALL"><a href="<%= href(manager, cred, "UserSearchExecute", "OPERATION", "search", "switch_User", "AND", "group_ID", g, r[1], "1") %>"><%= esc(r[2]) %></a></td>
<td id="<%= r[1] %>_ALARM"><a href="<%= href(manager, cred, "UserSearchExecute", "OPERATION", "search", "switch_User", "AND", "group_ID", g, r[1], "1", "alarm", "1") %>"><%= esc(r[3]) %></a></td>
<td id="<%= r[1] %>_EXPIRE"><a href="<%= href(manager, cred, "UserSearchExecute", "OPERATION", "search", "switch_User", "AND", "group_ID", g, r[1], "1", "expire", "1") %>"><%= esc(r[4]) %></a></td></tr>
<% } %>
</table>
<% if (!"1".equals(request.getAttribute("IMAGEPW_VALID_FLAG"))) { %><p>Image passwords do not expire under the password policy.</p><% } %>
<p>
<% if (shown(d, "INFO_BTN")) { %><a href="<%= href(manager, cred, "PasswordPolicyInfoInput") %>">Password policy</a> |<% } %>
<% if (shown(d, "IMPOSSIBLE_BTN")) { %><a href="<%= href(manager, cred, "PasswordImpossibleList") %>">Prohibited passwords</a> |<% } %>
<% if (shown(d, "ANALYZER_BTN")) { %><a href="<%= href(manager, cred, "PasswordAnalyzeInput") %>">Password analysis</a> |<% } %>
<a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
