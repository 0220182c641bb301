<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SsoUser (SsoUser OPERATION=list, USER_ID, GROUP_ID; reached from a user's screen): the SSO settings for
     which the gateway stored a user's login data (sso_info); ticked ones (SSO_CTL0..) are cleared with
     OPERATION=clear (SCL_NUM = number of rows). --%>
<%
	SsoControl sso = (SsoControl) request.getAttribute("SSO_CTL");
	AccessControl acl = (AccessControl) request.getAttribute("ACL");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>SSO data of a user</title></head>
<body>
<h3 id="HANDLER">SSO data of <%= e(request.getAttribute("USER_ID")) %></h3>
<%= form(M, cred, "SsoUser", false) %>
<%= hidden("OPERATION", "clear") %><%= hidden("USER_ID", request.getAttribute("USER_ID")) %><%= hidden("GROUP_ID", request.getAttribute("GROUP_ID")) %>
<table id="SSO" border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>Gateway path</th><th>SSO setting</th><th>Login page</th></tr>
<%
	int n = 0;
	if (rewind(sso)) {
		while (next(sso)) {
			String path = "";
			if (rewind(acl)) {
				while (next(acl)) {
					if (col(acl, "ACL_NO").equals(col(sso, "ACL_NO"))) {
						path = col(acl, "VIRTUAL_PATH");
					}
				}
			}
%>
<tr><td><%= check("SSO_CTL" + n, col(sso, "SSO_CTL_NO"), false) %></td><td><%= e(path) %></td><td><%= e(col(sso, "SSO_NAME")) %></td><td><%= e(col(sso, "SSO_LOGIN")) %></td></tr>
<%
			n++;
		}
	}
%>
</table>
<%= hidden("ACL_NUM", String.valueOf(n)) %><%= hidden("SCL_NUM", String.valueOf(n)) %>
<% if (n > 0) { %><input type="submit" value="Clear the ticked"><% } else { %><p>No stored SSO data.</p><% } %>
</form>
</body></html>
