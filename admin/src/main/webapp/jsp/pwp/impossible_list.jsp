<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.ProhibitionImage" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%@ include file="/WEB-INF/jspf/pattern.jspf" %>
<%-- JSP.PASSWORD_IMPOSSIBLE_LIST (PasswordImpossibleList): the prohibited patterns of the login's group
     (PASSWORD_IMPOSSIBLE_LIST of model.ProhibitionImage; IMAGE_MAX = most that may be registered). "Apply"
     posts PasswordImpossibleAllUpdate: per row i IMPOSSIBLE_ID<i>, INVALID_CHEK<i> (ticked = in force),
     INVALID_FLAG_OLD<i>; IMPOSSBLE_SIZE. --%>
<%
	List list = (List) request.getAttribute("PASSWORD_IMPOSSIBLE_LIST");
	String max = (String) request.getAttribute("IMAGE_MAX");
	int size = (list == null) ? 0 : list.size();
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Prohibited patterns</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Prohibited patterns</h3>
<form name="IMPOSSIBLE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "PasswordImpossibleAllUpdate") %><%= hidden("CRED", cred) %><%= hidden("IMPOSSBLE_SIZE", String.valueOf(size)) %>
<table id="IMPOSSIBLE_LIST" border="1" cellspacing="0" cellpadding="3">
<tr><th>In force</th><th>Name</th><th>Pattern</th><th></th></tr>
<%
	for (int i = 0; i < size; i++) {
		ProhibitionImage pi = (ProhibitionImage) list.get(i);
		boolean on = "0".equals(pi.getInvalid_flag());
%>
<tr><td><%= hidden("IMPOSSIBLE_ID" + i, String.valueOf(pi.getImage_id())) %><%= hidden("INVALID_FLAG_OLD" + i, pi.getInvalid_flag()) %><input type="checkbox" name="INVALID_CHEK<%= i %>" value="1"<%= on ? " checked" : "" %>></td>
<td><%= esc(pi.getImage_name()) %></td><td><%= esc(pattern(pi.getImage())) %></td>
<td><a href="<%= href(manager, cred, "PasswordImpossibleDetails", "TARGET_ID", String.valueOf(pi.getImage_id()), "KOBAN", String.valueOf(i + 1)) %>">Details</a>
 <a href="<%= href(manager, cred, "PasswordImpossibleDelete", "TARGET_ID", String.valueOf(pi.getImage_id())) %>">Delete</a></td></tr>
<% } %>
</table>
<% if (size > 0) { %><input type="submit" value="Apply"><% } %>
</form>
<% if (max == null || size < Integer.parseInt(max.trim())) { %>
<p><a href="<%= href(manager, cred, "PasswordImpossibleInput") %>">New prohibited pattern</a> (at most <%= esc(max) %>)</p>
<% } %>
<p><a href="<%= href(manager, cred, "PasswordPolicyInfoInput") %>">Password policy</a></p>
</body>
</html>
