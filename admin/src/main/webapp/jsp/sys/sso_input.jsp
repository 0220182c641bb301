<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.SsoControl" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SsoControlInput (SsoControlHandler OPERATION=insert/update): one SSO setting, sent with OPERATION=entry
     and OPERATION2=insert/update. Basic (1) takes no login/action page; form (2) and form POST (3) take the
     login page and the action page (paths under the entry's backend URL); POST also the entity (the form's
     field names). SSO_CLEAR clears the users' stored data of the setting. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	SsoControl sso = (SsoControl) request.getAttribute("SSO_CTL");
	boolean edit = "update".equals(op) && first(sso);
	String auth = edit ? col(sso, "SSO_AUTH") : "1";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>SSO setting</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit SSO setting" : "New SSO setting" %></h3>
<%= form(M, cred, "SsoControlHandler", false) %>
<%= hidden("OPERATION", "entry") %><%= hidden("OPERATION2", op) %>
<%= hidden("PARENT_ACL_NO", request.getAttribute("PARENT_ACL_NO")) %>
<%= hidden("SSO_CTL_NO", request.getAttribute("SSO_CTL_NO")) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("SSO_NAME", edit ? col(sso, "SSO_NAME") : "", 40) %></td></tr>
<tr><th>Type</th><td><select name="SSO_AUTH">
<option value="1"<%= on("1", auth, "selected") %>>Basic</option>
<option value="2"<%= on("2", auth, "selected") %>>Form</option>
<option value="3"<%= on("3", auth, "selected") %>>Form POST</option></select></td></tr>
<tr><th>Login page</th><td><%= text("SSO_LOGIN", edit ? col(sso, "SSO_LOGIN") : "", 60) %></td></tr>
<tr><th>Action page</th><td><%= text("SSO_ACTION", edit ? col(sso, "ACTION_PAGE") : "", 60) %></td></tr>
<tr><th>POST entity</th><td><%= text("POST_ENTITY", edit ? col(sso, "POST_ENTITY") : "", 60) %></td></tr>
<tr><th>Invalid</th><td><%= check("INVALID_FLAG", "1", edit && "1".equals(col(sso, "INVALID_FLAG"))) %></td></tr>
<% if (edit) { %><tr><th>Clear users' data</th><td><%= check("SSO_CLEAR", "1", false) %></td></tr><% } %>
</table>
<input type="submit" value="<%= edit ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "list", "ACL_NO", String.valueOf(request.getAttribute("PARENT_ACL_NO"))) %>">SSO settings</a></p>
</body></html>
