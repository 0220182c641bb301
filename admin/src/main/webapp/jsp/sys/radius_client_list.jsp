<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_CLIENT_LIST (RadiusClientList): the RADIUS clients (radius_client; RADIU_CLIENT as the handler
     names it) with their VPN device (VPN_LIST; 0 = plain RADIUS client); links to edit, delete, the client's
     RADIUS attributes and, for a VPN device, its device settings (RadiusClientInputProperty). --%>
<%
	RadiusClient rc = (RadiusClient) request.getAttribute("RADIU_CLIENT");
	VpnList vpn = (VpnList) request.getAttribute("VPN_LIST");
	first(vpn); // getVpnNameForHtml goes back to the current row afterwards
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>RADIUS clients</title></head>
<body>
<h3 id="HANDLER">RADIUS clients</h3>
<p><a id="new" href="<%= href(M, cred, "RadiusClientInput", "OPERATION", "insert") %>">New RADIUS client</a></p>
<table id="RADIUS_CLIENT" border="1" cellspacing="0" cellpadding="3">
<tr><th>ID</th><th>Name</th><th>IP address</th><th>VPN device</th><th>Access path</th><th>Valid</th><th></th></tr>
<%
	if (rewind(rc)) {
		while (next(rc)) {
			String id = col(rc, "CLIENT_ID");
			String vpnId = col(rc, "VPN_ID");
			String vpnName = "0".equals(vpnId) || vpnId.length() == 0 || vpn == null ? "" : vpn.getVpnNameForHtml(Integer.parseInt(vpnId));
%>
<tr><td><%= e(id) %></td><td><%= e(col(rc, "CLIENT_NAME")) %></td><td><%= e(col(rc, "IP_ADDRESS")) %></td>
<td><%= vpnName.length() == 0 ? "(none)" : vpnName %></td><td><%= e(col(rc, "ACCESS_PATH")) %></td>
<td><%= "1".equals(col(rc, "INVALID_FLAG")) ? "invalid" : "valid" %></td>
<td><a href="<%= href(M, cred, "RadiusClientInput", "OPERATION", "update", "CLIENT_ID", id) %>">Edit</a>
 <a href="<%= href(M, cred, "RadiusAttributeList", "CLIENT_ID", id) %>">Attributes</a>
<% if (vpnName.length() > 0) { %> <a href="<%= href(M, cred, "RadiusClientInputProperty", "CLIENT_ID", id) %>">Device settings</a><% } %>
 <a href="<%= href(M, cred, "RadiusClientInputEntry", "OPERATION", "delete", "CLIENT_ID", id) %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
<%
		}
	}
%>
</table>
</body></html>
