<%--
  Form view of the VPN device class Nsas_1_1_0 (sll/vpn/Nsas_1_1_0.properties;
  sll.radiusclient.VpnDeviceInfo includes it twice). Status PswdCheck: no fields of its own.
  Status Submit: the gateway asks the appliance (https, sll.from.action.ip / sll.from.action.port
  of CLIENT_INFO) for its session (fanglesid) and the action of its login form
  (Nsas_1_1_0_AutoLogin); the form "sllSubmit" posts username / seccode and the session (secret)
  to that action.
--%><%@ page pageEncoding="UTF-8" import="jp.co.caldabex.securitybox.sll.*,
	jp.co.caldabex.securitybox.sll.radiusclient.*, jp.co.caldabex.securitybox.sll.vpn.*,
	jp.co.caldabex.nanako.util.Escape" %><%!
	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + Escape.HTML.convert(name) + "\" value=\""
				+ (value == null ? "" : Escape.HTML.convert(value)) + "\">";
	}
%><%
	VpnClientDB vpn = VpnClientManager.getVpnClientDb(session);
	Nsas_1_1_0_SLLInfo info = (Nsas_1_1_0_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%
	} else if (vpn.isFormSubmit(request)) {
		Nsas_1_1_0_Parameter p = (Nsas_1_1_0_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
		if (p.getSession(info.getActionIp(), info.getActionPort()) || p.getActionUrl() == null) {
			out.println("<p class=\"error\">The SSL-VPN appliance could not be reached.</p>");
		} else {
			String action = p.getActionUrl().startsWith("http") ? p.getActionUrl()
					: "https://" + info.getActionIp() + ":" + info.getActionPort() + p.getActionUrl();
%><form name="sllSubmit" id="sllSubmit" method="POST" action="<%= Escape.HTML.convert(action) %>">
<%= hidden("username", p.getUsername()) %>
<%= hidden("seccode", p.getPassword()) %>
<%= hidden("secret", p.getCookie()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
		}
	}
%>
