<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_INFO_ENTRY / SERVICE_INFO_DELETE / SERVICE_CONTROL_ENTRY / SERVICE_CONTROL_DELETE /
     SERVICE_GROUP_ENTRY (Service*Entry, Service*Delete): the result. MSG: the handler's text (none for a
     delete or the groups); FILE_RESULT (HTML rows the handler built): the ISB service list could not be
     written or copied to an ISB; SCL_GROUP: the group whose service control list was changed. --%>
<%
	Object msg = request.getAttribute("MSG");
	Object fileResult = request.getAttribute("FILE_RESULT");
	String group = (String) request.getAttribute("SCL_GROUP");
	String handler = (String) request.getAttribute("HANDLER");
	if (handler == null) {
		handler = request.getParameter("HANDLER");
	}
	String done = msg != null ? msg.toString()
			: "ServiceGroupEntry".equals(handler) ? "The service groups have been saved."
			: "ServiceControlDelete".equals(handler) ? "The service control entry has been deleted."
			: "The service has been deleted.";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>ISB services</title></head>
<body>
<h3 id="HANDLER">ISB services</h3>
<p id="REQ_OPE_MSG"><%= e(done) %></p>
<% if (fileResult != null && fileResult.toString().length() > 0) { %><table id="FILE_RESULT"><%= fileResult %></table><% } %>
<% if (group != null) { %><p><a href="<%= href(M, cred, "ServiceControlList", "SCL_GROUP", group) %>">Service control of group <%= e(group) %></a></p><% } %>
<p><a href="<%= href(M, cred, "ServiceInfoList") %>">Services</a> <a href="<%= href(M, cred, "ServiceGroupList") %>">Service groups</a></p>
</body></html>
