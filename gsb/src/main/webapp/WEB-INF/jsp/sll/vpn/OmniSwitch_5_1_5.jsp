<%--
  Form view of the VPN device class OmniSwitch_5_1_5 (sll/vpn/OmniSwitch_5_1_5.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to OmniSwitch_5_1_5_Parameter.checkAll); status Submit,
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
	OmniSwitch_5_1_5_SLLInfo info = (OmniSwitch_5_1_5_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%= hidden("cnxMode", info.getCnxMode()) %><%= hidden("ipMode", info.getIpMode()) %><%
	} else if (vpn.isFormSubmit(request)) {
		OmniSwitch_5_1_5_Parameter p = (OmniSwitch_5_1_5_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("myLogin", p.getMyLogin()) %>
<%= hidden("myPass", p.getMyPass()) %>
<%= hidden("cnxMode", p.getCnxMode()) %>
<%= hidden("ipMode", p.getIpMode()) %>
<%= hidden("myReason", p.getMyReason()) %>
<%= hidden("myPasswdQuestion", p.getMyPasswdQuestion()) %>
<%= hidden("challengeFlag", p.getChallengeFlag()) %>
<%= hidden("aaaRef", p.getAaaRef()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
