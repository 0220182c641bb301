<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Vgroup" %>
<%@ taglib uri="/WEB-INF/admin.tld" prefix="admin" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VGROUP_LIST (VgroupSearchInput, VgroupSearchExecute): the virtual groups. Session VGROUP (bean.Vgroup: the
     found ones, VGROUP_ID, VGROUP_NAME, OTHER, OWNER_ID), SEARCH_VGROUP, VGROUP_NOD; after a search GROUP_MAP (the
     group hierarchy) and VGRP_BELONG, shown by the tag vgroupTree. The search form posts VGROUP_NAME to
     VgroupSearchExecute (OPERATION new; all = every one). Each row: information, edit, members, CSV export. --%>
<%
	Vgroup v = (Vgroup) session.getAttribute("VGROUP");
	LinkedHashMap groupMap = (LinkedHashMap) session.getAttribute("GROUP_MAP");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Virtual groups</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Virtual groups</h3>
<form name="SEARCH" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "VgroupSearchExecute") %><%= hidden("OPERATION", "new") %><%= hidden("CRED", cred) %>
Name <%= text("VGROUP_NAME", "") %> <input type="submit" value="Search">
<a href="<%= href(manager, cred, "VgroupSearchExecute", "OPERATION", "all") %>">all</a> |
<a href="<%= href(manager, cred, "VgroupInput", "OPERATION", "insert", "VGROUP_ID", "0") %>">Add a virtual group</a>
</form>
<% if (v != null) { %>
<table id="VGROUPS" border="1" cellspacing="0" cellpadding="2">
<tr><th>ID</th><th>Name</th><th>Note</th><th>Owner group</th><th></th></tr>
<%
	v.beforeFirst();
	while (v.next()) {
		String id = col(v, "VGROUP_ID");
%>
<tr><td><%= esc(id) %></td><td><a href="<%= href(manager, cred, "VgroupInformation", "VGROUP_ID", id) %>"><%= esc(col(v, "VGROUP_NAME")) %></a></td>
<td><%= esc(col(v, "OTHER")) %></td><td><%= esc(col(v, "OWNER_ID")) %></td>
<td><a href="<%= href(manager, cred, "VgroupInput", "OPERATION", "update", "VGROUP_ID", id) %>">edit</a>
<a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">members</a>
<a href="<%= href(manager, cred, "VgroupMemberImport", "OPERATION", "top", "VGROUP_ID", id) %>">import</a>
<a href="<%= href(manager, cred, "VgroupMemberExport", "OPERATION", "export", "VGROUP_ID", id) %>">export</a></td></tr>
<%
	}
	v.beforeFirst();
%>
</table>
<% if (groupMap != null && !groupMap.isEmpty() && v.size() > 0) { %>
<h4>By owner group</h4>
<admin:vgroupTree groups="<%= groupMap %>" vgroups="<%= v %>" name="VTREE" treeIdPrefix="VT" className="tree" emptyMessage="no virtual groups"/>
<% } %>
<% } %>
</body>
</html>
