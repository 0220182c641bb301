<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.Pwp" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%@ include file="/WEB-INF/jspf/pattern.jspf" %>
<%-- JSP.PASSWORD_POLICY_IMAGE_INPUT (PasswordPolicyImageInput), JSP.PASSWORD_POLICY_IMAGE_CHECK
     (PasswordPolicyImageCheck: IMAGE_TEXT, IMAGE_POINT checked; MSG ON = a warning), JSP.PASSWORD_POLICY_IMAGE_DETAILS
     (PasswordPolicyImageDetails: PWP): the group's default image password: IMAGE_TEXT ("*" for each image),
     IMAGE_POINT (C<number> per image). Input posts to the check, the check to PasswordPolicyImageEntry. --%>
<%
	String h = request.getParameter("HANDLER");
	boolean checked = "PasswordPolicyImageCheck".equals(h);
	Pwp pwp = (Pwp) request.getAttribute("PWP");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Default image password</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Default image password</h3>
<% if (pwp != null) { %>
<p id="CURRENT">Now: <%= esc(pattern(pwp.getDefault_image_password())) %></p>
<p>It is set with the <a href="<%= href(manager, cred, "PasswordPolicyInfoInput") %>">password policy</a> (button "Default image password...").</p>
<% } else { %>
<% if ("ON".equals(request.getAttribute("MSG"))) { %><p id="ALERT">The password is a registered prohibited pattern that is not in force.</p><% } %>
<form name="IMAGE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", checked ? "PasswordPolicyImageEntry" : "PasswordPolicyImageCheck") %><%= hidden("CRED", cred) %>
Password ("*" for each image) <input type="text" name="IMAGE_TEXT" value="<%= esc(request.getAttribute("IMAGE_TEXT")) %>">
Images (C&lt;number&gt; each) <input type="text" name="IMAGE_POINT" value="<%= esc(request.getAttribute("IMAGE_POINT")) %>">
<input type="submit" value="<%= checked ? "Set" : "Check" %>">
</form>
<% } %>
<p><a href="<%= href(manager, cred, "PasswordPolicyImageDetails") %>">Current default</a> | <a href="<%= href(manager, cred, "PasswordPolicyInfoInput") %>">Password policy</a></p>
</body>
</html>
