<%--
  Form view of the VPN device class A_GATE_NSP (sll/vpn/A_GATE_NSP.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to A_GATE_NSP_Parameter.checkAll); status Submit,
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
	A_GATE_NSP_SLLInfo info = (A_GATE_NSP_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%
		if (info.isRealmTypeOfSelectOne()) {
			out.print("<p>Realm: <select name=\"realm\">");
			for (int i = 0; i < info.getRealmLength(); i++) {
				out.print("<option value=\"" + info.getRealmList(i) + "\" " + info.getRealmDefaultSelected(i) + ">" + info.getRealmList(i) + "</option>");
			}
			out.println("</select></p>");
		} else if (info.isRealmTypeOfText()) {
			out.println("<p>Realm: <input type=\"text\" name=\"realm\" value=\"" + info.getRealmDefaultValue() + "\"></p>");
		} else {
			out.println("<input type=\"hidden\" name=\"realm\" value=\"" + info.getRealmDefaultValue() + "\">");
		}
%><%
	} else if (vpn.isFormSubmit(request)) {
		A_GATE_NSP_Parameter p = (A_GATE_NSP_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("username", p.getUsername()) %>
<%= hidden("password", p.getPassword()) %>
<%= hidden("realm", p.getRealm()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
