<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VgrpMemberInputTop (VgroupMemberImport OPERATION=top): upload a CSV of members (CSVFILE, MS932): one user a
     line, "user id" (the group is the user's own) or "user id","group","sub group",... (the group path from the
     login's group). OPERATION=entry writes a progress page, then leads to OPERATION=result. --%>
<%
	String id = (String) request.getAttribute("VGROUP_ID");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Import members</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Import members</h3>
<form name="IMPORT" method="post" enctype="multipart/form-data" action="<%= manager %>">
<%= hidden("HANDLER", "VgroupMemberImport") %><%= hidden("OPERATION", "entry") %><%= hidden("VGROUP_ID", id) %><%= hidden("CRED", cred) %>
CSV file <input type="file" name="CSVFILE"> <input type="submit" value="Import">
</form>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">Members</a></p>
</body>
</html>
