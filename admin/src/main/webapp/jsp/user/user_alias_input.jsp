<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.framework.entity.MethodManager" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_ALIAS_INPUT (UserAliasInput): a new login ID for the user of request USER (model.User); posts
     LOGIN_ID and METHOD to UserAliasEntry. --%>
<%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	String methods;
	try {
		methods = MethodManager.getInstance().getSelectOptions();
	} catch (Exception e) {
		methods = "<option value=\"4\">4</option>";
	}
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Add a login ID</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Add a login ID to <%= esc(u.getUserID()) %></h3>
<form name="ALIAS" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "UserAliasEntry") %><%= hidden("USER_ID", u.getUserID()) %><%= hidden("GROUP_ID", String.valueOf(u.getGroupID())) %><%= hidden("CRED", cred) %>
Login ID <%= text("LOGIN_ID", "") %> Method <select name="METHOD"><%= methods %></select>
<input type="submit" value="Add">
</form>
<p><a href="<%= href(manager, cred, "UserAliasList", "USER_ID", u.getUserID(), "GROUP_ID", String.valueOf(u.getGroupID())) %>">Back</a></p>
</body>
</html>
