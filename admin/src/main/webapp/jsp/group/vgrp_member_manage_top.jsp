<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VgrpMemberManageTop (VgroupMemberManagement OPERATION=top): the members of a virtual group. Request VGROUP
     (bean.Vgroup), USER_VGROUP_LIST (bean.UserVgroupList: USER_ID, GROUP_ID, NAME, CNT = the user's virtual
     groups), REGIST_USER_NUM, VGROUP_USERLIST_DISPLAY_MAX. A user ID joins (OPERATION=entry, USER_ID); each member
     leaves (expulsion); every member leaves (pluralExpulsion); several users join or leave from a list
     (entryList / expulsionList); CSV import and export. --%>
<%
	Vgroup v = (Vgroup) request.getAttribute("VGROUP");
	UserVgroupList list = (UserVgroupList) request.getAttribute("USER_VGROUP_LIST");
	String id = (String) request.getAttribute("VGROUP_ID");
	String name = (v != null && v.first()) ? col(v, "VGROUP_NAME") : "";
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Members</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Members of <%= esc(name) %></h3>
<form name="ENTRY" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "VgroupMemberManagement") %><%= hidden("OPERATION", "entry") %><%= hidden("VGROUP_ID", id) %><%= hidden("CRED", cred) %>
User ID <%= text("USER_ID", "") %> <input type="submit" value="Add to the virtual group">
</form>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "entryList", "VGROUP_ID", id) %>">Add several users</a> |
<a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "expulsionList", "VGROUP_ID", id) %>">Remove several members</a></p>
<table id="MEMBERS" border="1" cellspacing="0" cellpadding="2">
<tr><th>User ID</th><th>Group</th><th>Name</th><th>Virtual groups</th><th></th></tr>
<%
	if (list != null) {
		list.beforeFirst();
		while (list.next()) {
			String uid = col(list, "USER_ID");
%>
<tr><td><%= esc(uid) %></td><td><%= esc(col(list, "GROUP_ID")) %></td><td><%= esc(col(list, "NAME")) %></td><td><%= esc(col(list, "CNT")) %></td>
<td><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "expulsion", "VGROUP_ID", id, "USER_ID", uid) %>">remove</a></td></tr>
<%
		}
		list.beforeFirst();
	}
%>
</table>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "pluralExpulsion", "VGROUP_ID", id) %>" onclick="return confirm('Remove every member?')">Remove every member</a> |
<a href="<%= href(manager, cred, "VgroupMemberImport", "OPERATION", "top", "VGROUP_ID", id) %>">Import members (CSV)</a> |
<a href="<%= href(manager, cred, "VgroupMemberExport", "OPERATION", "export", "VGROUP_ID", id) %>">Export members (CSV)</a> |
<a href="<%= href(manager, cred, "VgroupInformation", "VGROUP_ID", id) %>">Virtual group</a></p>
</body>
</html>
