<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VgrpMemberInputResult (VgroupMemberImport OPERATION=result): session SUCCESS_USER / ERROR_USER (the users
     added and refused), ERROR_MAP (user -> its ValidationException), VGROUP_IMPORT_MISS (the refused lines as CSV,
     downloaded by OPERATION=error). --%>
<%
	String id = (String) request.getAttribute("VGROUP_ID");
	List ok = (List) session.getAttribute("SUCCESS_USER");
	List bad = (List) session.getAttribute("ERROR_USER");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Import result</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Import result</h3>
<p id="RESULT">Added: <span id="SUCCESS"><%= ok == null ? 0 : ok.size() %></span>, refused: <span id="FAILED"><%= bad == null ? 0 : bad.size() %></span></p>
<% if (bad != null && !bad.isEmpty()) { %><p><a href="<%= href(manager, cred, "VgroupMemberImport", "OPERATION", "error", "VGROUP_ID", id) %>">The refused lines (CSV)</a></p><% } %>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">Members</a></p>
</body>
</html>
