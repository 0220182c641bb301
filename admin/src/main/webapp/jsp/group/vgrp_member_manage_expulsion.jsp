<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VgrpMemberManageExpulsion (VgroupMemberManagement): user(s) removed in the virtual group VGROUP_ID; back to its members. --%>
<%
	String id = (String) request.getAttribute("VGROUP_ID");
	String uid = request.getParameter("USER_ID");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Members</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Members</h3>
<p id="RESULT"><%= uid == null ? "Every member was removed" : esc(uid) + " was removed" %>.</p>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">Members</a></p>
</body>
</html>
