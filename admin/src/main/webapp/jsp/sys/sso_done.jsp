<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SsoControlEntry / SsoControlDelete / SsoClear (SsoControlHandler entry/delete/clear, SsoUser clear):
     the result of a change of the SSO settings or of the users' stored SSO data. --%>
<%
	String op = String.valueOf(request.getAttribute("OPERATION"));
	String aclNo = (String) request.getAttribute("PARENT_ACL_NO");
	if (aclNo == null) {
		aclNo = request.getParameter("PARENT_ACL_NO");
	}
	String msg = "insert".equals(op) ? "The SSO setting has been added."
			: "update".equals(op) ? "The SSO setting has been updated."
			: "sso_clear".equals(op) || "user_sso_clear".equals(op) ? "The stored SSO data have been cleared."
			: "The SSO setting has been deleted.";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Single sign-on</title></head>
<body>
<h3 id="HANDLER">Single sign-on</h3>
<p id="REQ_OPE_MSG"><%= e(msg) %></p>
<% if (aclNo != null) { %><p><a href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "list", "ACL_NO", aclNo) %>">SSO settings</a></p><% } %>
<p><a href="<%= href(M, cred, "AccessCtlList") %>">Access control list</a></p>
</body></html>
