<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ page import="jp.co.caldabex.framework.entity.MethodManager" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_INPUT (UserInput): the form to add (OPERATION=insert) or edit (update) a user; it posts to UserEntry.
     Request USER (model.User, null on insert), OPERATION, DISPLAY (which privilege fields the login may set),
     VGRP_BELONG, PWP, MODE; application GROUP, ACCESS_LEVEL (GSB_LEVEL), SERVICE_GROUP (ISB_GROUP).
     UserEntry reads every text field below (trimmed), GROUP_ID (new group), on update USER_OLD_GROUP_ID and
     USER_GROUP_ID (the group the user is in), on insert LOGIN_ID and METHOD; the privileges as 0/1. --%>
<%!
	private static String yesNo(String name, int v) {
		return "<select name=\"" + name + "\"><option value=\"0\"" + (v == 1 ? "" : " selected") + ">no</option><option value=\"1\""
				+ (v == 1 ? " selected" : "") + ">yes</option></select>";
	}

	private static boolean shown(Hashtable d, String k) {
		return d != null && Boolean.TRUE.equals(d.get(k));
	}

	private static String s(String v) {
		return v == null ? "" : v;
	}
%><%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	String op = (String) request.getAttribute("OPERATION");
	Hashtable disp = (Hashtable) request.getAttribute("DISPLAY");
	boolean insert = !"update".equals(op);
	String gid = (u == null) ? "100" : String.valueOf(u.getGroupID());
	String[] ymd = (u == null || u.getInputDate() == null) ? new String[0] : u.getInputDate().split("/");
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
<title>User</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN"><%= insert ? "Add a user" : "Edit user " + esc(u.getUserID()) %></h3>
<form name="USER" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "UserEntry") %><%= hidden("OPERATION", insert ? "insert" : "update") %><%= hidden("CRED", cred) %>
<% if (!insert) { %><%= hidden("USER_OLD_GROUP_ID", gid) %><%= hidden("USER_GROUP_ID", gid) %><% } %>
<table border="0" cellpadding="2">
<tr><td>User ID *</td><td><% if (insert) { %><%= text("USER_ID", "") %><% } else { %><%= esc(u.getUserID()) %><%= hidden("USER_ID", u.getUserID()) %><% } %></td></tr>
<% if (insert) { %>
<tr><td>Login ID *</td><td><%= text("LOGIN_ID", "") %></td></tr>
<tr><td>Authentication method</td><td><select name="METHOD"><%= methods %></select></td></tr>
<% } %>
<tr><td>Group</td><td><select name="GROUP_ID"><%= options((ResultSet) application.getAttribute("GROUP"), "GROUP_ID", "GROUP_NAME", gid) %></select></td></tr>
<tr><td>Name *</td><td><%= text("NAME", u == null ? "" : u.getName()) %></td></tr>
<tr><td>Ruby</td><td><%= text("RUBY", u == null ? "" : u.getRuby()) %></td></tr>
<tr><td>Mail</td><td><%= text("MAIL", u == null ? "" : u.getMail()) %></td></tr>
<tr><td>Birthday</td><td><%= text("BIRTHDAY", u == null ? "" : u.getBirthday()) %></td></tr>
<tr><td>Blood</td><td><%= text("BLOOD", u == null ? "" : u.getBlood()) %></td></tr>
<tr><td>Employee number</td><td><%= text("EMPLOYEE_NUM", u == null ? "" : u.getEmployeeNum()) %></td></tr>
<tr><td>Extension</td><td><%= text("EXT_NUM", u == null ? "" : u.getExtNum()) %></td></tr>
<tr><td>Post</td><td><%= text("POST", u == null ? "" : u.getPost()) %></td></tr>
<tr><td>Belong</td><td><%= text("BELONG", u == null ? "" : u.getBelong()) %></td></tr>
<tr><td>Joined (Y/M/D)</td><td><%= text("INPUT_DATE_Y", ymd.length > 0 ? ymd[0] : "") %> <%= text("INPUT_DATE_M", ymd.length > 1 ? ymd[1] : "") %> <%= text("INPUT_DATE_D", ymd.length > 2 ? ymd[2] : "") %></td></tr>
<tr><td>Other 1-4</td><td><%= text("OTHER1", u == null ? "" : u.getOther1()) %> <%= text("OTHER2", u == null ? "" : u.getOther2()) %> <%= text("OTHER3", u == null ? "" : u.getOther3()) %> <%= text("OTHER4", u == null ? "" : u.getOther4()) %></td></tr>
<tr><td>Gateway access level</td><td><select name="GSB_LEVEL"><%= options((ResultSet) application.getAttribute("ACCESS_LEVEL"), "LEVEL_ID", "LEVEL_NAME", u == null ? "1" : String.valueOf(u.getGsbLevel())) %></select></td></tr>
<tr><td>ISB service group</td><td><select name="ISB_GROUP"><%= options((ResultSet) application.getAttribute("SERVICE_GROUP"), "SCL_GROUP", "SCL_NAME", u == null ? "1" : String.valueOf(u.getIsbGroup())) %></select></td></tr>
<% if (shown(disp, "SUB_ADMIN")) { %><tr><td>Sub administrator</td><td><%= yesNo("SUB_ADMIN", u == null ? 0 : u.getPrivilegeSubAdmin()) %></td></tr><% } %>
<% if (shown(disp, "SUB_AUDIT")) { %><tr><td>Sub auditor</td><td><%= yesNo("SUB_AUDIT", u == null ? 0 : u.getPrivilegeSubAudit()) %></td></tr><% } %>
<% if (shown(disp, "GROUP_MANAGER")) { %><tr><td>Group manager</td><td><%= yesNo("GROUP_MANAGER", u == null ? 0 : u.getPrivilegeGroupManager()) %></td></tr><% } %>
<% if (shown(disp, "ATTACK_LOCK")) { %><tr><td>May cancel attack locks</td><td><%= yesNo("ATTACK_LOCK", u == null ? 0 : u.getPrivilegeAttackLock()) %></td></tr><% } %>
<% if (shown(disp, "DATE_LOCK")) { %><tr><td>May set date locks</td><td><%= yesNo("DATE_LOCK", u == null ? 0 : u.getPrivilegeDateLock()) %></td></tr><% } %>
<% if (shown(disp, "SHOW_INFO")) { %><tr><td>May see user information</td><td><%= yesNo("SHOW_INFO", u == null ? 0 : u.getPrivilegeShowInfo()) %></td></tr><% } %>
</table>
<input type="submit" value="<%= insert ? "Add" : "Save" %>">
</form>
<p><a href="<%= href(manager, cred, "UserList") %>">Back to the list</a></p>
</body>
</html>
