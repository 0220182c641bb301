<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Vgroup" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VGROUP_INPUT (VgroupInput): add (OPERATION insert, VGROUP_ID 0) or edit (update) a virtual group; request
     VGROUP (bean.Vgroup of VGROUP_ID). Posts VGROUP_NAME (required) and VGROUP_OTHER to VgroupEntry. --%>
<%
	Vgroup v = (Vgroup) request.getAttribute("VGROUP");
	boolean insert = !"update".equals(request.getAttribute("OPERATION"));
	boolean row = !insert && v != null && v.first();
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Virtual group</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN"><%= insert ? "Add a virtual group" : "Edit virtual group" %></h3>
<form name="VGROUP" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "VgroupEntry") %><%= hidden("OPERATION", insert ? "insert" : "update") %><%= hidden("CRED", cred) %>
<%= hidden("VGROUP_ID", request.getAttribute("VGROUP_ID")) %>
Name * <%= text("VGROUP_NAME", row ? col(v, "VGROUP_NAME") : "") %> Note <%= text("VGROUP_OTHER", row ? col(v, "OTHER") : "") %>
<input type="submit" value="<%= insert ? "Add" : "Save" %>">
</form>
<p><a href="<%= href(manager, cred, "VgroupSearchInput") %>">Virtual groups</a></p>
</body>
</html>
