<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.PASSWORD_IMPOSSIBLE_INPUT (PasswordImpossibleInput) and JSP.PASSWORD_IMPOSSIBLE_INPUT_CHECK
     (PasswordImpossibleCheck: the values checked, IMG_MIN_ALERT = shorter than the group's minimum): a prohibited
     pattern: IMAGE_NAME, IMAGE_TEXT (the password, "*" where an image goes), IMAGE_POINT (the images, each
     after a "C"), INVALID_FLAG (1 = registered but not in force). Input posts to PasswordImpossibleCheck, the
     check page to PasswordImpossibleEntry. --%>
<%
	boolean checked = request.getAttribute("IMAGE_TEXT") != null;
	String name = checked ? (String) request.getAttribute("IMAGE_NAME") : "";
	String textValue = checked ? (String) request.getAttribute("IMAGE_TEXT") : "";
	String point = checked ? (String) request.getAttribute("IMAGE_POINT") : "";
	String invalid = checked ? String.valueOf(request.getAttribute("INVALID_FLAG")) : "0";
	Object alert = request.getAttribute("IMG_MIN_ALERT");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Prohibited pattern</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN"><%= checked ? "Register this prohibited pattern?" : "New prohibited pattern" %></h3>
<% if (Boolean.TRUE.equals(alert)) { %><p id="ALERT">The pattern is shorter than the group's minimum length.</p><% } %>
<form name="IMPOSSIBLE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", checked ? "PasswordImpossibleEntry" : "PasswordImpossibleCheck") %><%= hidden("CRED", cred) %>
<table border="1" cellspacing="0" cellpadding="3">
<% if (checked) { %><%-- the check page registers what was checked: the values as they were, all four sent --%>
<tr><th align="left">Name</th><td><%= esc(name) %><%= hidden("IMAGE_NAME", name) %></td></tr>
<tr><th align="left">Password ("*" for each image)</th><td><%= esc(textValue) %><%= hidden("IMAGE_TEXT", textValue) %></td></tr>
<tr><th align="left">Images (C&lt;number&gt; each, in order)</th><td><%= esc(point) %><%= hidden("IMAGE_POINT", point) %></td></tr>
<tr><th align="left">Not in force</th><td><%= "1".equals(invalid) ? "yes" : "no" %><%= hidden("INVALID_FLAG", invalid) %></td></tr>
<% } else { %>
<tr><th align="left">Name</th><td><input type="text" name="IMAGE_NAME" value="<%= esc(name) %>"></td></tr>
<tr><th align="left">Password ("*" for each image)</th><td><input type="text" name="IMAGE_TEXT" value="<%= esc(textValue) %>"></td></tr>
<tr><th align="left">Images (C&lt;number&gt; each, in order)</th><td><input type="text" name="IMAGE_POINT" value="<%= esc(point) %>"></td></tr>
<tr><th align="left">Not in force</th><td><%= check("INVALID_FLAG", "1".equals(invalid)) %></td></tr>
<% } %>
</table>
<input type="submit" value="<%= checked ? "Register" : "Check" %>">
</form>
<p><a href="<%= href(manager, cred, "PasswordImpossibleList") %>">Prohibited patterns</a></p>
</body>
</html>
