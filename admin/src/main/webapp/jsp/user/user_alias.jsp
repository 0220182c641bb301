<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.Alias" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_ALIAS (UserAliasList): the login IDs (aliases) of one user. Request USER (model.User with its
     aliases), ALIASMAX (at most so many aliases), IRSW (false: the password policy builds the initial password
     from the birthday and the user has none, so no reset), DEFPW_RANDOM (the reset password is random and may be
     shown: DEF_PW_VIEW). Each alias: UserAliasDelete, UserAliasPasswordReset; a new one: UserAliasInput. --%>
<%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	String uid = u.getUserID(), gid = String.valueOf(u.getGroupID());
	List aliases = u.getAlias();
	int max = Integer.parseInt((String) request.getAttribute("ALIASMAX"));
	BeanBoolean irsw = (BeanBoolean) request.getAttribute("IRSW");
	BeanBoolean random = (BeanBoolean) request.getAttribute("DEFPW_RANDOM");
	boolean reset = irsw == null || !Boolean.FALSE.equals(irsw.bln);
	boolean view = random != null && Boolean.TRUE.equals(random.bln);
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Aliases</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Login IDs of <%= esc(uid) %></h3>
<table id="ALIASES" border="1" cellspacing="0" cellpadding="2">
<tr><th>Login ID</th><th>Method</th><th>Last login</th><th>Valid until</th><th></th></tr>
<%
	for (int i = 0; aliases != null && i < aliases.size(); i++) {
		Alias a = (Alias) aliases.get(i);
%>
<tr><td><%= esc(a.getLoginID()) %></td><td><%= a.getMethod() %></td><td><%= esc(a.getLastLoginDate()) %></td><td><%= esc(a.getValidTermYMD()) %></td>
<td><% if (reset) { %><a href="<%= href(manager, cred, "UserAliasPasswordReset", "USER_ID", uid, "GROUP_ID", gid, "LOGIN_ID", a.getLoginID(), "DEF_PW_VIEW", view ? "1" : "0") %>">reset password</a><% } %>
<% if (aliases.size() > 1) { %><a href="<%= href(manager, cred, "UserAliasDelete", "USER_ID", uid, "GROUP_ID", gid, "LOGIN_ID", a.getLoginID()) %>" onclick="return confirm('Delete this login ID?')">delete</a><% } %></td></tr>
<%
	}
%>
</table>
<% if (aliases == null || aliases.size() < max) { %>
<p><a href="<%= href(manager, cred, "UserAliasInput", "USER_ID", uid, "GROUP_ID", gid) %>">Add a login ID</a></p>
<% } %>
<p><a href="<%= href(manager, cred, "UserInformation", "USER_ID", uid, "GROUP_ID", gid) %>">Back to the user</a></p>
</body>
</html>
