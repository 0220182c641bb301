<%--
  Form view of the VPN device class Neoteris_3_2_S (sll/vpn/Neoteris_3_2_S.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to Neoteris_3_2_S_Parameter.checkAll); status Submit,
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
	Neoteris_3_2_S_SLLInfo info = (Neoteris_3_2_S_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><input type="hidden" name="tz_offset" value="540"><script type="text/javascript">document.forms["SLLPswdChk"].tz_offset.value = -new Date().getTimezoneOffset();</script><%
		if (info.isAuthServerTypeOfSelectOne()) {
			out.print("<p>Authentication server: <select name=\"authserver\">");
			for (int i = 0; i < info.getAuthServerLength(); i++) {
				out.print("<option value=\"" + info.getAuthServerList(i) + "\" " + info.getAuthServerDefaultSelected(i) + ">" + info.getAuthServerList(i) + "</option>");
			}
			out.println("</select></p>");
		} else if (info.isAuthServerTypeOfText()) {
			out.println("<p>Authentication server: <input type=\"text\" name=\"authserver\" value=\"" + info.getAuthServerDefaultValue() + "\"></p>");
		} else {
			out.println("<input type=\"hidden\" name=\"authserver\" value=\"" + info.getAuthServerDefaultValue() + "\">");
		}
%><%
	} else if (vpn.isFormSubmit(request)) {
		Neoteris_3_2_S_Parameter p = (Neoteris_3_2_S_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("username", p.getUsername()) %>
<%= hidden("password", p.getPassword()) %>
<%= hidden("authserver", p.getAuthServer()) %>
<%= hidden("tz_offset", p.getTz_offset()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
