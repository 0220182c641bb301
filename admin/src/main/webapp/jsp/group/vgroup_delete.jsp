<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VGROUP_DELETE (VgroupDelete): the virtual group VGROUP_ID and its memberships were deleted. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Virtual group deleted</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Virtual group deleted</h3>
<p id="RESULT">The virtual group <%= esc(request.getParameter("VGROUP_ID")) %> was deleted.</p>
<p><a href="<%= href(manager, cred, "VgroupSearchExecute", "OPERATION", "all") %>">Virtual groups</a></p>
</body>
</html>
