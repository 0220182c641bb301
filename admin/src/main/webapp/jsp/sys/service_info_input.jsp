<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_INFO_INPUT (ServiceInfoInput, OPERATION insert/update [, SERVICE_NO]): one service: name,
     protocol (tcp/udp), port (PORT_NO1) or range (PORT_NO1 to PORT_NO2; none = every port), comment; sent to
     ServiceInfoEntry, which rewrites the ISB's service list. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	ServiceInfo si = (ServiceInfo) request.getAttribute("SERVICE_INFO");
	boolean edit = "update".equals(op) && first(si);
	String[] port = (edit ? col(si, "PORT_NO") : "").trim().split(" ");
	String proto = edit ? col(si, "PROTCOL_NAME") : "tcp";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit service" : "New service" %></h3>
<%= form(M, cred, "ServiceInfoEntry", false) %>
<%= hidden("OPERATION", op) %>
<%= hidden("SERVICE_NO", edit ? col(si, "SERVICE_NO") : "") %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("SERVICE_NAME", edit ? col(si, "SERVICE_NAME") : "", 32) %></td></tr>
<tr><th>Protocol</th><td><select name="PROTCOL_NAME">
<% for (int i = 0; i < ServiceInfo.PROTOCOL.length; i++) { %><option value="<%= ServiceInfo.PROTOCOL[i] %>"<%= on(ServiceInfo.PROTOCOL[i], proto, "selected") %>><%= ServiceInfo.PROTOCOL[i] %></option>
<% } %></select></td></tr>
<tr><th>Port</th><td><%= text("PORT_NO1", port[0], 6) %> to <%= text("PORT_NO2", port.length > 1 ? port[1] : "", 6) %> (0-65535; empty = every port)</td></tr>
<tr><th>Comment</th><td><%= text("COMMENT", edit ? col(si, "COMMENT") : "", 50) %></td></tr>
</table>
<input type="submit" value="<%= edit ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "ServiceInfoList") %>">Services</a></p>
</body></html>
