<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_CLIENT_INPUT (RadiusClientInput, OPERATION insert/update): one RADIUS client: name, IP address,
     shared secret, VPN device (VPN_ID, 0 = none), invalid (INVALID_FLAG "on"); sent to RadiusClientInputEntry,
     which rewrites clients.conf and has the auth servers reload their RADIUS clients. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	RadiusClient rc = (RadiusClient) request.getAttribute("RADIUS_CLIENT");
	VpnList vpn = (VpnList) request.getAttribute("VPN_LIST");
	boolean edit = "update".equals(op) && first(rc);
	String vpnId = edit ? col(rc, "VPN_ID") : "0";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>RADIUS client</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit RADIUS client" : "New RADIUS client" %></h3>
<%= form(M, cred, "RadiusClientInputEntry", false) %>
<%= hidden("OPERATION", op) %>
<% if (edit) { %><%= hidden("CLIENT_ID", col(rc, "CLIENT_ID")) %><% } %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("CLIENT_NAME", edit ? col(rc, "CLIENT_NAME") : "", 40) %> (no spaces)</td></tr>
<tr><th>IP address</th><td><%= text("IP_ADDRESS", edit ? col(rc, "IP_ADDRESS") : "", 16) %></td></tr>
<tr><th>Shared secret</th><td><%= text("SECRET_KEY", edit ? col(rc, "SECRET_KEY") : "", 32) %> (letters, digits, - and _)</td></tr>
<tr><th>VPN device</th><td><select name="VPN_ID">
<option value="0"<%= on("0", vpnId, "selected") %>>(none: plain RADIUS client)</option>
<% if (rewind(vpn)) { while (next(vpn)) { %><%= vpn.getSelectOption(vpnId) %>
<% } } %></select></td></tr>
<tr><th>Invalid</th><td><%= check("INVALID_FLAG", "on", edit && "1".equals(col(rc, "INVALID_FLAG"))) %></td></tr>
</table>
<input type="submit" value="<%= edit ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "RadiusClientList") %>">RADIUS clients</a></p>
</body></html>
