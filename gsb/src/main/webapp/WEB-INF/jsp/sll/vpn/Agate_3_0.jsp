<%--
  Form view of the VPN device class Agate_3_0 (sll/vpn/Agate_3_0.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to Agate_3_0_Parameter.checkAll); status Submit,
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
	Agate_3_0_SLLInfo info = (Agate_3_0_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%= hidden("fail_url", Agate_3_0_SLLInfo.getFailUrl()) %><%= hidden("success_url", Agate_3_0_SLLInfo.getSuccessUrl()) %><%
	} else if (vpn.isFormSubmit(request)) {
		Agate_3_0_Parameter p = (Agate_3_0_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("username", p.getUsername()) %>
<%= hidden("password", p.getPassword()) %>
<%= hidden("fail_url", p.getFail_url()) %>
<%= hidden("success_url", p.getSuccess_url()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
