<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_CLIENT_INPUT_PROPERTY (RadiusClientInputProperty): the settings of a RADIUS client that is a VPN
     device (seamless VPN login): the gateway's access path of the device, the groups whose users may use it
     (GROUP_ID<id> = id, client_use_group), the device's client information (vpn_info.CLIENT_INFO; the device
     class's default from vpn_list when none is stored). OPERATION insert/update: whether vpn_info has a row. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	String clientId = (String) request.getAttribute("CLIENT_ID");
	RadiusClient rc = (RadiusClient) request.getAttribute("RADIUS_CLIENT");
	VpnList vpn = (VpnList) request.getAttribute("VPN_LIST");
	VpnInfo info = (VpnInfo) request.getAttribute("VPN_INFO");
	ClientUseGroup use = (ClientUseGroup) request.getAttribute("CLIENT_USE_GROUP");
	Group group = (Group) application.getAttribute("GROUP");
	first(rc);
	String clientInfo = first(info) ? col(info, "CLIENT_INFO") : first(vpn) ? col(vpn, "DEFAULT_CLIENT_INFO") : "";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>VPN device settings</title></head>
<body>
<h3 id="HANDLER">VPN device settings</h3>
<p><%= e(col(rc, "CLIENT_NAME")) %> (<%= e(col(rc, "IP_ADDRESS")) %>)<%= first(vpn) ? ": " + e(col(vpn, "VPN_NAME")) : "" %></p>
<%= form(M, cred, "RadiusClientInputPropertyEntry", false) %>
<%= hidden("OPERATION", op) %>
<%= hidden("CLIENT_ID", clientId) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Access path</th><td><%= text("ACCESS_PATH", col(rc, "ACCESS_PATH"), 32) %> (on the gateway; starts and ends with /)</td></tr>
<tr><th>Groups</th><td>
<%
	if (rewind(group)) {
		while (next(group)) {
			String gid = col(group, "GROUP_ID");
			boolean ticked = false;
			if (rewind(use)) {
				while (next(use)) {
					ticked |= clientId != null && clientId.equals(col(use, "CLIENT_ID")) && gid.equals(col(use, "GROUP_ID"));
				}
			}
%><label><%= check("GROUP_ID" + gid, gid, ticked) %><%= e(col(group, "GROUP_NAME")) %></label><br>
<%
		}
	}
%></td></tr>
<tr><th>Client information</th><td><textarea name="CLIENT_INFO" rows="6" cols="60"><%= e(clientInfo) %></textarea></td></tr>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= href(M, cred, "RadiusClientList") %>">RADIUS clients</a></p>
</body></html>
