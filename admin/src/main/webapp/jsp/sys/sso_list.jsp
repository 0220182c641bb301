<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SsoControlList (SsoControlHandler OPERATION=list, ACL_NO): the single sign-on settings of one access
     control entry (sso_ctl): SSO_AUTH 1 Basic, 2 form (GET), 3 form POST; links to add, edit, delete, and to
     clear the users' stored SSO passwords of a setting. --%>
<%
	SsoControl sso = (SsoControl) request.getAttribute("SSO_CTL");
	AccessControl acl = (AccessControl) request.getAttribute("ACCESS_CTL");
	String aclNo = first(acl) ? col(acl, "ACL_NO") : request.getParameter("ACL_NO");
	String[] auth = {"", "Basic", "Form", "Form POST"};
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Single sign-on</title></head>
<body>
<h3 id="HANDLER">Single sign-on of <%= e(col(acl, "ACL_NAME")) %> (<%= e(col(acl, "VIRTUAL_PATH")) %>)</h3>
<p><a id="new" href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "insert", "PARENT_ACL_NO", aclNo) %>">New SSO setting</a></p>
<table id="SSO" border="1" cellspacing="0" cellpadding="3">
<tr><th>No</th><th>Name</th><th>Type</th><th>Login page</th><th>Action page</th><th>POST entity</th><th>Valid</th><th></th></tr>
<%
	if (rewind(sso)) {
		while (next(sso)) {
			String no = col(sso, "SSO_CTL_NO");
			int a = 0;
			try { a = Integer.parseInt(col(sso, "SSO_AUTH")); } catch (NumberFormatException ex) { a = 0; }
%>
<tr><td><%= e(no) %></td><td><%= e(col(sso, "SSO_NAME")) %></td><td><%= a >= 1 && a <= 3 ? auth[a] : e(col(sso, "SSO_AUTH")) %></td>
<td><%= e(col(sso, "SSO_LOGIN")) %></td><td><%= e(col(sso, "ACTION_PAGE")) %></td><td><%= e(col(sso, "POST_ENTITY")) %></td>
<td><%= "1".equals(col(sso, "INVALID_FLAG")) ? "invalid" : "valid" %></td>
<td><a href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "update", "PARENT_ACL_NO", aclNo, "SSO_CTL_NO", no) %>">Edit</a>
 <a href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "delete", "PARENT_ACL_NO", aclNo, "SSO_CTL_NO", no) %>" onclick="return confirm('Delete?')">Delete</a>
 <a href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "clear", "PARENT_ACL_NO", aclNo, "SSO_CTL_NO", no) %>" onclick="return confirm('Clear the stored passwords?')">Clear users' data</a></td></tr>
<%
		}
	}
%>
</table>
<p><a href="<%= href(M, cred, "AccessCtlList") %>">Access control list</a></p>
</body></html>
