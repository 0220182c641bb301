<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.ProhibitionImage" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%@ include file="/WEB-INF/jspf/pattern.jspf" %>
<%-- JSP.PASSWORD_IMPOSSIBLE_DETAILS (PasswordImpossibleDetails): one prohibited pattern (PROHIBITION_IMAGE;
     KOBAN = its number in the list). --%>
<% ProhibitionImage pi = (ProhibitionImage) request.getAttribute("PROHIBITION_IMAGE"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Prohibited pattern</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Prohibited pattern <%= esc(request.getAttribute("KOBAN")) %></h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Name</th><td id="IMAGE_NAME"><%= esc(pi.getImage_name()) %></td></tr>
<tr><th align="left">Pattern</th><td id="IMAGE"><%= esc(pattern(pi.getImage())) %></td></tr>
<tr><th align="left">In force</th><td><%= "0".equals(pi.getInvalid_flag()) ? "yes" : "no" %></td></tr>
</table>
<p><a href="<%= href(manager, cred, "PasswordImpossibleList") %>">Prohibited patterns</a></p>
</body>
</html>
