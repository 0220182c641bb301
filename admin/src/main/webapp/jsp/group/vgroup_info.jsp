<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Vgroup" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VGROUP_INFO (VgroupInformation): one virtual group, request VGROUP (bean.Vgroup), VGROUP_MEMBER_NUM (the
     member count the list passed as OPERATION). Edit, members, delete (VgroupDelete). --%>
<%
	Vgroup v = (Vgroup) request.getAttribute("VGROUP");
	boolean row = v != null && v.first();
	String id = row ? col(v, "VGROUP_ID") : "";
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Virtual group</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Virtual group <%= esc(row ? col(v, "VGROUP_NAME") : "") %></h3>
<table id="VGROUP" border="1" cellspacing="0" cellpadding="2">
<tr><th>ID</th><td><%= esc(id) %></td></tr>
<tr><th>Note</th><td><%= esc(row ? col(v, "OTHER") : "") %></td></tr>
<tr><th>Owner group</th><td><%= esc(row ? col(v, "OWNER_ID") : "") %></td></tr>
</table>
<p><a href="<%= href(manager, cred, "VgroupInput", "OPERATION", "update", "VGROUP_ID", id) %>">Edit</a> |
<a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">Members</a></p>
<form name="DELETE" method="post" action="<%= manager %>" onsubmit="return confirm('Delete this virtual group?')">
<%= hidden("HANDLER", "VgroupDelete") %><%= hidden("OPERATION", "delete") %><%= hidden("VGROUP_ID", id) %><%= hidden("CRED", cred) %>
<input type="submit" value="Delete this virtual group">
</form>
</body>
</html>
