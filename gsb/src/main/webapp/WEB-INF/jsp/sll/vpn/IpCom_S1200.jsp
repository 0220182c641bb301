<%--
  Form view of the VPN device class IpCom_S1200 (sll/vpn/IpCom_S1200.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to IpCom_S1200_Parameter.checkAll); status Submit,
  the form "sllSubmit" that takes the logged-in user on to the appliance (SLLNews*.jsp posts it
  on load).
--%><%@ page pageEncoding="UTF-8" import="jp.co.caldabex.securitybox.sll.*,
	jp.co.caldabex.securitybox.sll.radiusclient.*, jp.co.caldabex.securitybox.sll.vpn.*,
	jp.co.caldabex.nanako.util.Escape" %><%!
	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + Escape.HTML.convert(name) + "\" value=\""
				+ (value == null ? "" : Escape.HTML.convert(value)) + "\">";
	}
%><%
	VpnClientDB vpn = VpnClientManager.getVpnClientDb(session);
	IpCom_S1200_SLLInfo info = (IpCom_S1200_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><p>Login key: <input type="text" name="login_key"></p><%
	} else if (vpn.isFormSubmit(request)) {
		IpCom_S1200_Parameter p = (IpCom_S1200_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("username", p.getUsername()) %>
<%= hidden("password", p.getPassword()) %>
<%= hidden("login_key", p.getLogin_key()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
