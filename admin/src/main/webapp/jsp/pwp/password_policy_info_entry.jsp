<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.PASSWORD_POLICY_INFO_ENTRY (PasswordPolicyInfoEntry) and JSP.PASSWORD_POLICY_IMAGE_ENTRY
     (PasswordPolicyImageEntry): the policy was stored; REFRESH_ERR_LIST names the auth servers that did not
     reload it (REFRESH_PasswordPolicy_authN of user.properties). --%>
<% List errors = (List) request.getAttribute("REFRESH_ERR_LIST"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Password policy</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Password policy</h3>
<p id="RESULT">The password policy was set.</p>
<% if (errors != null && !errors.isEmpty()) { %>
<p>These authentication servers did not reload it:</p>
<ul id="ERRORS"><% for (int i = 0; i < errors.size(); i++) { %><li><%= esc(errors.get(i)) %></li><% } %></ul>
<% } else { %><p id="REFRESHED">The authentication servers reloaded it.</p><% } %>
<p><a href="<%= href(manager, cred, "PasswordPolicyInfoInput") %>">Password policy</a></p>
</body>
</html>
