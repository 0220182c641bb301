<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ISB_INFO_ENTRY (IsbInfoEntry): the result; FILE_RESULT (HTML rows the handler built) says when the list
     files could not be written or copied to an ISB. --%>
<%
	Object fileResult = request.getAttribute("FILE_RESULT");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>ISB settings</title></head>
<body>
<h3 id="HANDLER">ISB settings</h3>
<p id="REQ_OPE_MSG">The ISB settings have been saved.</p>
<% if (fileResult != null && fileResult.toString().length() > 0) { %><table id="FILE_RESULT"><%= fileResult %></table><% } %>
<p><a href="<%= href(M, cred, "IsbInfoInput") %>">ISB settings</a></p>
</body></html>
