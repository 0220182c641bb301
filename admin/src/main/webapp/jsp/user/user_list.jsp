<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.LoginUserEntity" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.UserSearchCondition" %>
<%@ taglib uri="/WEB-INF/admin.tld" prefix="admin" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_LIST: the user list and search.
     UserList: request USER (bean.User, every user of the login's groups), one link per user.
     UserSearchInput: the search form (request DISPLAY, OPERATION; session USER_SEARCH_CONDITION, NOD).
     UserSearchExecute: request SEARCH_STATUS=result, DISPLAY; session USER_SEARCH_LIST (model.User), USER_COUNT,
     PRESENT_INDEX, NOD, USER_SEARCH_CONDITION; application GROUP, ACCESS_LEVEL, SERVICE_GROUP; the rows through the
     tags userList and listControl (their buttons call launch(), see screen.jspf). The form at the bottom runs
     UserFormat (every user but administrators and auditors deleted, after a backup) once the browser confirms. --%>
<%!
	private static boolean flag(HttpSession s, String key) {
		Object o = s.getAttribute(key);
		return (o instanceof BeanBoolean) && Boolean.TRUE.equals(((BeanBoolean) o).bln);
	}
%><%
	String status = (String) request.getAttribute("SEARCH_STATUS");
	Hashtable disp = (Hashtable) request.getAttribute("DISPLAY");
	User users = (User) request.getAttribute("USER");
	UserSearchCondition cond = (UserSearchCondition) session.getAttribute("USER_SEARCH_CONDITION");
	Group groups = (Group) application.getAttribute("GROUP");
	String nod = (String) session.getAttribute("NOD");
	String presentIndex = (String) session.getAttribute("PRESENT_INDEX");
	List list = (List) session.getAttribute("USER_SEARCH_LIST");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Users</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Users</h3>
<p>
<a href="<%= href(manager, cred, "UserInput", "OPERATION", "insert") %>">Add a user</a> |
<a href="<%= href(manager, cred, "UserSearchInput", "OPERATION", "new") %>">Search</a> |
<a href="<%= href(manager, cred, "UserPluralInput") %>">Plural update</a> |
<a href="<%= href(manager, cred, "UserImportTop") %>">Import</a> |
<a href="<%= href(manager, cred, "UserTemplateInput") %>">Template</a> |
<a href="<%= href(manager, cred, "AttackLockCancelAll") %>">Cancel all attack locks</a>
</p>
<% if (users != null) { %>
<table id="USERS" border="1" cellspacing="0" cellpadding="2">
<tr><th>User ID</th><th>Group</th><th>Name</th><th>Mail</th><th>Post</th><th>Belong</th><th></th></tr>
<%
	users.beforeFirst();
	while (users.next()) {
		String uid = col(users, "USER_ID");
		String gid = col(users, "GROUP_ID");
%>
<tr><td><a href="<%= href(manager, cred, "UserInformation", "USER_ID", uid, "GROUP_ID", gid) %>"><%= esc(uid) %></a></td>
<td><%= esc(gid) %></td><td><%= esc(col(users, "NAME")) %></td><td><%= esc(col(users, "MAIL")) %></td>
<td><%= esc(col(users, "POST")) %></td><td><%= esc(col(users, "BELONG")) %></td>
<td><a href="<%= href(manager, cred, "UserInput", "OPERATION", "update", "USER_ID", uid, "GROUP_ID", gid) %>">edit</a>
<a href="<%= href(manager, cred, "UserAliasList", "USER_ID", uid, "GROUP_ID", gid) %>">aliases</a>
<a href="<%= href(manager, cred, "UserLockInfo", "USER_ID", uid, "GROUP_ID", gid) %>">lock</a></td></tr>
<%
	}
	users.beforeFirst();
%>
</table>
<% } else { %>
<form name="SEARCH" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "UserSearchExecute") %><%= hidden("OPERATION", "search") %><%= hidden("CRED", cred) %>
<table border="0" cellpadding="2">
<tr><td>User ID</td><td><%= text("user_ID", cond == null ? "" : cond.getUserID()) %></td></tr>
<tr><td>Login ID</td><td><%= text("login_ID", cond == null ? "" : cond.getLoginID()) %></td></tr>
<tr><td>Name</td><td><%= text("user_name", cond == null ? "" : cond.getName()) %></td></tr>
<tr><td>Post</td><td><%= text("post", cond == null ? "" : cond.getPost()) %></td></tr>
<tr><td>Mail</td><td><%= text("mail", cond == null ? "" : cond.getMail()) %></td></tr>
<tr><td>Group</td><td><select name="group_ID"><option value="0">(all)</option><%= options(groups, "GROUP_ID", "GROUP_NAME", cond == null ? "" : String.valueOf(cond.getGroupID())) %></select></td></tr>
<tr><td>Conditions</td><td><input type="radio" name="switch_User" value="AND" checked>all (AND) <input type="radio" name="switch_User" value="OR">any (OR)</td></tr>
<tr><td>Rows per page</td><td><%= text("NOD", nod == null ? "20" : nod) %></td></tr>
</table>
<input type="submit" value="Search">
</form>
<% if ("result".equals(status)) { %>
<p id="COUNT"><%= esc(session.getAttribute("USER_COUNT")) %> users found.</p>
<p><a href="<%= href(manager, cred, "UserExport") %>">Export these users (CSV)</a> |
<a href="<%= href(manager, cred, "UserExport", "lockInfoExport", "1") %>">with their lock settings</a></p>
<table>
<admin:listControl nod="<%= nod %>" presentIndex="<%= presentIndex %>" status="<%= status %>" userSearchList="<%= list %>" listType="UserSearchExecute"/>
<admin:userList acLv="<%= (AccessLevel) application.getAttribute(\"ACCESS_LEVEL\") %>" disp="<%= disp %>" group="<%= groups %>"
 gsbFlg="<%= flag(session, \"GSB_SERVER\") %>" isbFlg="<%= flag(session, \"ISB_SERVER\") %>" winFlg="<%= flag(session, \"WINDOWS_AUTH\") %>"
 login="<%= (LoginUserEntity) session.getAttribute(\"LOGIN_USER_ENTITY\") %>" modeGrName="Group" nod="<%= nod %>"
 presentIndex="<%= presentIndex %>" status="<%= status %>" svcGr="<%= (ServiceGroup) application.getAttribute(\"SERVICE_GROUP\") %>"
 userSearchCondition="<%= cond %>" userSearchList="<%= list %>"/>
</table>
<% } %>
<% } %>
<form name="FORMAT" method="post" action="<%= manager %>" onsubmit="return confirm('Delete every user except the administrators and auditors? The user tables are backed up first.')">
<%= hidden("HANDLER", "UserFormat") %><%= hidden("CRED", cred) %>
<p><input type="submit" value="Delete all users (format)"></p>
</form>
</body>
</html>
