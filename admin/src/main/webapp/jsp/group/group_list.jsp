<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.User" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.GroupSearchCondition" %>
<%@ taglib uri="/WEB-INF/admin.tld" prefix="admin" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.GROUP_LIST: the groups.
     GroupList: request GROUP (bean.Group, every group), G_MEMBER / G_MANAGER (group id -> bean.User of its members
     and managers); the hierarchy from group 100 down through the tag groupTree.
     GroupSearchInput: the search form (session GROUP_SEARCH_CONDITION, GROUP_NOD) posting to GroupSearchExecute.
     GroupSearchExecute: request SEARCH_STATUS=result; session GROUP_SEARCH_LIST (model.Group), GROUP_NOD,
     GROUP_PRESENT_INDEX through the tag groupList (its links call launch(), screen.jspf). --%>
<%
	String status = (String) request.getAttribute("SEARCH_STATUS");
	Object gAttr = request.getAttribute("GROUP");
	jp.co.caldabex.nanako.admin.bean.Group groups = (gAttr instanceof jp.co.caldabex.nanako.admin.bean.Group) ? (jp.co.caldabex.nanako.admin.bean.Group) gAttr : null;
	Hashtable members = (Hashtable) request.getAttribute("G_MEMBER");
	Hashtable managers = (Hashtable) request.getAttribute("G_MANAGER");
	GroupSearchCondition cond = (GroupSearchCondition) session.getAttribute("GROUP_SEARCH_CONDITION");
	String nod = (String) session.getAttribute("GROUP_NOD");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Groups</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Groups</h3>
<p><a href="<%= href(manager, cred, "GroupInput", "OPERATION", "insert", "GROUP_ID", "0") %>">Add a group</a> |
<a href="<%= href(manager, cred, "GroupList") %>">Group list</a> |
<a href="<%= href(manager, cred, "GroupSearchInput", "OPERATION", "new") %>">Search</a></p>
<% if (groups != null && members != null) { %>
<h4>Hierarchy</h4>
<admin:groupTree groups="<%= new jp.co.caldabex.nanako.admin.bean.Group(100).getGroupModelHierarchyMap() %>" name="TREE" multiSelect="false" selectIds="<%= new int[] {100} %>" treeIdPrefix="GT" color="#000000" backColor="#FFFFFF" onSelect="" className="tree" emptyMessage="no groups"/>
<table id="GROUPS" border="1" cellspacing="0" cellpadding="2">
<tr><th>ID</th><th>Name</th><th>Realm</th><th>Managers</th><th>Members</th><th></th></tr>
<%
	groups.beforeFirst();
	while (groups.next()) {
		String gid = col(groups, "GROUP_ID");
		User mem = (User) members.get(gid), man = (User) managers.get(gid);
%>
<tr><td><%= esc(gid) %></td><td><a href="<%= href(manager, cred, "GroupInformation", "GROUP_ID", gid) %>"><%= esc(col(groups, "GROUP_NAME")) %></a></td>
<td><%= esc(col(groups, "REALM")) %></td><td><%= man == null ? 0 : man.size() %></td><td><%= mem == null ? 0 : mem.size() %></td>
<td><a href="<%= href(manager, cred, "GroupInput", "OPERATION", "update", "GROUP_ID", gid) %>">edit</a></td></tr>
<%
	}
	groups.beforeFirst();
%>
</table>
<% } else { %>
<form name="SEARCH" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "GroupSearchExecute") %><%= hidden("OPERATION", "search") %><%= hidden("CRED", cred) %>
Group name <%= text("GROUP_NAME", cond == null ? "" : cond.getGroupName()) %>
admin news <%= check("ADMIN_FLAG", cond != null && cond.getAdminFlag() == 1) %>
with groups <%= check("GROUP_FLAG", cond != null && cond.getGroupFlag() == 1) %>
rows per page <%= text("NOD", nod == null ? "20" : nod) %>
<input type="submit" value="Search">
</form>
<% if ("result".equals(status)) { %>
<table>
<admin:groupList status="<%= status %>" nod="<%= nod %>" presentIndex="<%= (String) session.getAttribute(\"GROUP_PRESENT_INDEX\") %>"
 grSrchCon="<%= cond %>" grSrchList="<%= (List) session.getAttribute(\"GROUP_SEARCH_LIST\") %>" mode="OFF" modeGrName="Group" modeGrAdminName="Admin news"/>
</table>
<% } %>
<% } %>
</body>
</html>
