<%--
  Form view of the VPN device class Firepass_4 (sll/vpn/Firepass_4.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to Firepass_4_Parameter.checkAll); status Submit,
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
	Firepass_4_SLLInfo info = (Firepass_4_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%
		// the appliance's own fields, as it sent them with its redirect (SeamlessLoginFilter)
		java.util.Properties pre = info.getSllInfoPreLogin(session);
		String[] names = { "state", "mrhlogonform", "miniui", "tzoffsetmin", "sessContentType", "overpass", "lang", "charset", "uilang", "uicharset", "uilangchar" };
		for (int i = 0; pre != null && i < names.length; i++) {
			if (pre.getProperty(names[i]) != null) out.println(hidden(names[i], pre.getProperty(names[i])));
		}
%><%
	} else if (vpn.isFormSubmit(request)) {
		Firepass_4_Parameter p = (Firepass_4_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("username", p.getUsername()) %>
<%= hidden("password", p.getPassword()) %>
<%= hidden("state", p.getState()) %>
<%= hidden("mrhlogonform", p.getMrhlogonform()) %>
<%= hidden("miniui", p.getMiniui()) %>
<%= hidden("tzoffsetmin", p.getTzoffsetmin()) %>
<%= hidden("sessContentType", p.getSessContentType()) %>
<%= hidden("overpass", p.getOverpass()) %>
<%= hidden("lang", p.getLang()) %>
<%= hidden("charset", p.getCharset()) %>
<%= hidden("uilang", p.getUilang()) %>
<%= hidden("uicharset", p.getUicharset()) %>
<%= hidden("uilangchar", p.getUilangchar()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
