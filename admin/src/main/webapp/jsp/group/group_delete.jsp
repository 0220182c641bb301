<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.GROUP_DELETE (GroupDelete): the group of request GROUP (model.Group) was deleted; REFRESH_ERR_LIST: the
     servers whose settings could not be refreshed. --%>
<%
	jp.co.caldabex.nanako.admin.model.Group g = (jp.co.caldabex.nanako.admin.model.Group) request.getAttribute("GROUP");
	List errs = (List) request.getAttribute("REFRESH_ERR_LIST");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Group deleted</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Group deleted</h3>
<p id="RESULT">The group <%= g == null ? esc(request.getParameter("GROUP_ID")) : esc(g.getGroupName()) %> was deleted.</p>
<% if (errs != null && !errs.isEmpty()) { %><p id="REFRESH_ERR">Not refreshed: <%= esc(errs) %></p><% } %>
<p><a href="<%= href(manager, cred, "GroupList") %>">Group list</a></p>
</body>
</html>
