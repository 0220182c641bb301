<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.GROUP_INFO (GroupInformation): one group, request GROUP (model.Group with its managers and members);
     edit (GroupInput update) or delete (GroupDelete; USER_DELETE_FLAG set: its users are deleted too, else
     they move as accessor.Group.delete decides). --%>
<%
	jp.co.caldabex.nanako.admin.model.Group g = (jp.co.caldabex.nanako.admin.model.Group) request.getAttribute("GROUP");
	String gid = String.valueOf(g.getGroupID());
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Group information</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Group <%= esc(g.getGroupName()) %></h3>
<table id="GROUP" border="1" cellspacing="0" cellpadding="2">
<tr><th>ID</th><td><%= gid %></td></tr>
<tr><th>Name</th><td><%= esc(g.getGroupName()) %></td></tr>
<tr><th>Realm</th><td><%= esc(g.getRealm()) %></td></tr>
<tr><th>Parent group</th><td><%= g.getParentGroupID() %></td></tr>
<tr><th>Most users</th><td><%= g.getMaxUser() == 0 ? "no limit" : String.valueOf(g.getMaxUser()) %></td></tr>
<tr><th>Administrator's news</th><td><%= g.getAdminNews() == 1 ? "yes" : "no" %></td></tr>
<tr><th>Managers</th><td><%= g.getGroupManagerNum() %></td></tr>
<tr><th>Members</th><td id="MEMBERS"><%= g.getGroupMemberNum() %></td></tr>
</table>
<p><a href="<%= href(manager, cred, "GroupInput", "OPERATION", "update", "GROUP_ID", gid) %>">Edit</a></p>
<form name="DELETE" method="post" action="<%= manager %>" onsubmit="return confirm('Delete this group?')">
<%= hidden("HANDLER", "GroupDelete") %><%= hidden("GROUP_ID", gid) %><%= hidden("CRED", cred) %>
<input type="checkbox" name="USER_DELETE_FLAG" value="1"> delete its users too
<input type="submit" value="Delete this group">
</form>
<p><a href="<%= href(manager, cred, "GroupList") %>">Group list</a></p>
</body>
</html>
