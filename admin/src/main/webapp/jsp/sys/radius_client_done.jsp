<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_CLIENT_ENTRY (RadiusClientInputEntry, RadiusClientInputPropertyEntry): the result of a change of
     the RADIUS clients. GET_CLIENTS_CONF_RESULT: 0 = clients.conf written and installed, else the step that
     failed (1/2 base or work file not set, 3 not written, 4-7 commands or servers not set, 9 error);
     REFRESH_ERR_LIST: the auth servers that could not be told to reload (RefreshAPIServer refreshRC);
     REQ_ERR_MSG: the gateways that could not be told (getNasInfo_URL_gsbN). --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	String conf = (String) request.getAttribute("GET_CLIENTS_CONF_RESULT");
	List errList = (List) request.getAttribute("REFRESH_ERR_LIST");
	String msg = "inputproperty".equals(request.getAttribute("INPUT")) ? "The device settings have been saved."
			: "insert".equals(op) ? "The RADIUS client has been added."
			: "update".equals(op) ? "The RADIUS client has been updated." : "The RADIUS client has been deleted.";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>RADIUS clients</title></head>
<body>
<h3 id="HANDLER">RADIUS clients</h3>
<p id="REQ_OPE_MSG"><%= e(msg) %></p>
<% if (conf != null) { %>
<p id="CLIENTS_CONF"><%= "0".equals(conf) ? "clients.conf of the RADIUS server has been rewritten."
		: "clients.conf of the RADIUS server could not be rewritten (step " + e(conf) + ")." %></p>
<% } %>
<% if (errList != null && !errList.isEmpty()) { %>
<p id="REFRESH_ERR_LIST">These auth servers could not be told to reload the RADIUS clients: <%= e(errList) %></p>
<% } %>
<% if (reqErrMsg != null && reqErrMsg.toString().length() > 0) { %><div id="REQ_ERR_MSG"><%= reqErrMsg %></div><% } %>
<p><a href="<%= href(M, cred, "RadiusClientList") %>">RADIUS clients</a></p>
</body></html>
