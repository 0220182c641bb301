<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.VgrpBelong" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_INFO (UserInformation): one user. Request USER (model.User), VGRP_BELONG (its virtual groups),
     DISPLAY (UPDATE_BTN, DELETE_BTN, VGROUP_VIEW for the login); the actions lead to UserInput (update),
     UserDelete, UserAliasList, UserLockInfo and AttackLockCancel (CANCEL_LOGIN_ID). --%>
<%!
	private static boolean shown(Hashtable d, String k) {
		return d != null && Boolean.TRUE.equals(d.get(k));
	}
%><%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	Hashtable disp = (Hashtable) request.getAttribute("DISPLAY");
	VgrpBelong vb = (VgrpBelong) request.getAttribute("VGRP_BELONG");
	String uid = u.getUserID();
	String gid = String.valueOf(u.getGroupID());
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>User information</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">User <%= esc(uid) %></h3>
<table id="USER" border="1" cellspacing="0" cellpadding="2">
<tr><th>User ID</th><td><%= esc(uid) %></td></tr>
<tr><th>Login ID</th><td><%= u.getLoginIDForDisp() %></td></tr>
<tr><th>Group</th><td><%= esc(gid) %> <%= esc(u.getGroupName()) %></td></tr>
<tr><th>Name</th><td><%= esc(u.getName()) %></td></tr>
<tr><th>Ruby</th><td><%= esc(u.getRuby()) %></td></tr>
<tr><th>Mail</th><td><%= esc(u.getMail()) %></td></tr>
<tr><th>Post</th><td><%= esc(u.getPost()) %></td></tr>
<tr><th>Belong</th><td><%= esc(u.getBelong()) %></td></tr>
<tr><th>Employee number</th><td><%= esc(u.getEmployeeNum()) %></td></tr>
<tr><th>Joined</th><td><%= esc(u.getInputDate()) %></td></tr>
<tr><th>Other 1-4</th><td><%= esc(u.getOther1()) %> / <%= esc(u.getOther2()) %> / <%= esc(u.getOther3()) %> / <%= esc(u.getOther4()) %></td></tr>
<% if (shown(disp, "GSB_LEVEL")) { %><tr><th>Gateway access level</th><td><%= u.getGsbLevel() %></td></tr><% } %>
<% if (shown(disp, "ISB_GROUP")) { %><tr><th>ISB service group</th><td><%= u.getIsbGroup() %></td></tr><% } %>
<tr><th>Privileges</th><td>sub admin <%= u.getPrivilegeSubAdmin() %>, sub audit <%= u.getPrivilegeSubAudit() %>, group manager <%= u.getPrivilegeGroupManager() %></td></tr>
<tr><th>Last login</th><td><%= u.getLastLoginDateForDisp() %></td></tr>
<tr><th>Locks</th><td>forced <%= u.getForced() %>, attack lock <%= u.getAttackLock() %>, invalid <%= u.getInvalidFlag() %></td></tr>
<% if (shown(disp, "VGROUP_VIEW") && vb != null) { %>
<tr><th>Virtual groups</th><td id="VGROUPS"><% vb.beforeFirst(); while (vb.next()) { %><%= esc(col(vb, "VGROUP_ID")) %> <% } vb.beforeFirst(); %></td></tr>
<% } %>
</table>
<p>
<% if (shown(disp, "UPDATE_BTN")) { %><a href="<%= href(manager, cred, "UserInput", "OPERATION", "update", "USER_ID", uid, "GROUP_ID", gid) %>">Edit</a> |<% } %>
<a href="<%= href(manager, cred, "UserAliasList", "USER_ID", uid, "GROUP_ID", gid) %>">Aliases</a> |
<a href="<%= href(manager, cred, "UserLockInfo", "USER_ID", uid, "GROUP_ID", gid) %>">Locks</a> |
<a href="<%= href(manager, cred, "AttackLockCancel", "CANCEL_LOGIN_ID", u.getLoginID()) %>">Cancel attack lock</a>
</p>
<% if (shown(disp, "DELETE_BTN")) { %>
<form name="DELETE" method="post" action="<%= manager %>" onsubmit="return confirm('Delete this user?')">
<%= hidden("HANDLER", "UserDelete") %><%= hidden("USER_ID", uid) %><%= hidden("GROUP_ID", gid) %><%= hidden("CRED", cred) %>
<input type="submit" value="Delete this user">
</form>
<% } %>
<p><a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
