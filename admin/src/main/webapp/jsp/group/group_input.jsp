<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.GROUP_INPUT (GroupInput): add (OPERATION=insert) or edit (update) a group; posts to GroupEntry. Request
     GROUP (model.Group on update), GROUP_ID, GROUP_US_COUNT (its users), OPERATION. GroupEntry reads GROUP_NAME
     (required), REALM, MAX_COUNT (0 = no limit), ADMIN_FLAG (1: the group's news come from the administrator). --%>
<%
	jp.co.caldabex.nanako.admin.model.Group g = (jp.co.caldabex.nanako.admin.model.Group) request.getAttribute("GROUP");
	boolean insert = !"update".equals(request.getAttribute("OPERATION"));
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Group</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN"><%= insert ? "Add a group" : "Edit group " + g.getGroupID() %></h3>
<% if (!insert) { %><p>Users in the group: <span id="USER_COUNT"><%= esc(request.getAttribute("GROUP_US_COUNT")) %></span></p><% } %>
<form name="GROUP" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "GroupEntry") %><%= hidden("OPERATION", insert ? "insert" : "update") %><%= hidden("CRED", cred) %>
<%= hidden("GROUP_ID", insert ? "0" : String.valueOf(g.getGroupID())) %>
<table border="0" cellpadding="2">
<tr><td>Group name *</td><td><%= text("GROUP_NAME", g == null ? "" : g.getGroupName()) %></td></tr>
<tr><td>Realm</td><td><%= text("REALM", g == null ? "" : g.getRealm()) %></td></tr>
<tr><td>Most users (0: no limit)</td><td><%= text("MAX_COUNT", g == null ? "0" : String.valueOf(g.getMaxUser())) %></td></tr>
<tr><td>Administrator's news</td><td><%= check("ADMIN_FLAG", g != null && g.getAdminNews() == 1) %></td></tr>
</table>
<input type="submit" value="<%= insert ? "Add" : "Save" %>">
</form>
<p><a href="<%= href(manager, cred, "GroupList") %>">Group list</a></p>
</body>
</html>
