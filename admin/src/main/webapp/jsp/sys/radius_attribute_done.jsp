<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_ATTRIBUTE_ENTRY (RadiusAttributeEntry): the result; REFRESH_ERR_LIST names the auth servers that
     could not be told to reload the RADIUS clients and their attributes (RefreshAPIServer refreshRC). --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	String clientId = (String) request.getAttribute("RADIUS_CLIENT_ID");
	List errList = (List) request.getAttribute("REFRESH_ERR_LIST");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>RADIUS attributes</title></head>
<body>
<h3 id="HANDLER">RADIUS attributes</h3>
<p id="REQ_OPE_MSG"><%= "insert".equals(op) ? "The RADIUS attribute has been added." : "update".equals(op)
		? "The RADIUS attribute has been updated." : "The RADIUS attribute has been deleted." %></p>
<% if (errList != null && !errList.isEmpty()) { %>
<p id="REFRESH_ERR_LIST">These auth servers could not be told to reload the RADIUS clients: <%= e(errList) %></p>
<% } %>
<p><a href="<%= href(M, cred, "RadiusAttributeList", "CLIENT_ID", clientId) %>">RADIUS attributes</a></p>
</body></html>
