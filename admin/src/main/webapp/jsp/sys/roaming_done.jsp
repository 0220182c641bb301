<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RoamingEntry (RoamingExecute): the roaming settings are saved and nanakoapi.props is written;
     ARY_ERRMSG lists the servers whose copy (backup or transfer command) failed. --%>
<%
	List errors = (List) request.getAttribute("ARY_ERRMSG");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Roaming</title></head>
<body>
<h3 id="HANDLER">Roaming</h3>
<p id="REQ_OPE_MSG">The roaming settings have been saved and sent to the servers.</p>
<% if (errors != null && !errors.isEmpty()) { %><ul id="REQ_ERR_MSG"><% for (Object o : errors) { %><li><%= e(o) %></li><% } %></ul><% } %>
<p><a href="<%= href(M, cred, "RoamingInput") %>">Roaming</a></p>
</body></html>
