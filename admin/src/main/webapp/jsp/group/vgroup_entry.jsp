<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VGROUP_ENTRY (VgroupEntry): the virtual group was added or saved; HANDLER / NEXT_OPERATION lead back. --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Virtual group saved</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Virtual group</h3>
<p id="RESULT">The virtual group <%= esc(request.getParameter("VGROUP_NAME")) %> was <%= "insert".equals(request.getAttribute("OPERATION")) ? "added" : "saved" %>.</p>
<p><a href="<%= href(manager, cred, (String) request.getAttribute("HANDLER"), "OPERATION", (String) request.getAttribute("NEXT_OPERATION")) %>">Back</a> |
<a href="<%= href(manager, cred, "VgroupSearchExecute", "OPERATION", "all") %>">Virtual groups</a></p>
</body>
</html>
