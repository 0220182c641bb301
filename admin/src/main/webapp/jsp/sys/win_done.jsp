<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.WIN_ATTESTATION_ENTRY / WIN_DOMAIN_INFO_ENTRY (WinAttestationEntry, WinDomainInfoEntry): the result of a
     change of the Windows offline settings or of a user's stored Windows domain accounts. --%>
<%
	boolean domain = request.getAttribute("USER_ID") != null || request.getParameter("DOMAIN_INFO_NO") != null;
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Windows logon</title></head>
<body>
<h3 id="HANDLER">Windows logon</h3>
<p id="REQ_OPE_MSG"><%= domain ? "The stored Windows domain accounts have been cleared." : "The Windows logon settings have been saved." %></p>
<p><%= domain ? "<a href=\"" + href(M, cred, "UserList") + "\">Users</a>" : "<a href=\"" + href(M, cred, "WinAttestationInput") + "\">Windows logon settings</a>" %></p>
</body></html>
