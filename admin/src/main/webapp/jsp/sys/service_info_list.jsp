<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_INFO_LIST (ServiceInfoList): the services the ISB can let through (service_info: name, protocol,
     port or port range "from to", comment); links to edit and delete. --%>
<%
	ServiceInfo si = (ServiceInfo) request.getAttribute("SERVICE_INFO");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Services</title></head>
<body>
<h3 id="HANDLER">Services</h3>
<p><a id="new" href="<%= href(M, cred, "ServiceInfoInput", "OPERATION", "insert") %>">New service</a></p>
<table id="SERVICE_INFO" border="1" cellspacing="0" cellpadding="3">
<tr><th>No</th><th>Name</th><th>Protocol</th><th>Port</th><th>Comment</th><th></th></tr>
<%
	if (rewind(si)) {
		while (next(si)) {
			String no = col(si, "SERVICE_NO");
%>
<tr><td><%= e(no) %></td><td><%= e(col(si, "SERVICE_NAME")) %></td><td><%= e(col(si, "PROTCOL_NAME")) %></td>
<td><%= e(col(si, "PORT_NO").replace(' ', '-')) %></td><td><%= e(col(si, "COMMENT")) %></td>
<td><a href="<%= href(M, cred, "ServiceInfoInput", "OPERATION", "update", "SERVICE_NO", no) %>">Edit</a>
 <a href="<%= href(M, cred, "ServiceInfoDelete", "SERVICE_NO", no) %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
<%
		}
	}
%>
</table>
</body></html>
