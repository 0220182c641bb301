<%--
  Form view of the VPN device class SwanStor_1 (sll/vpn/Swanstor_1.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to SwanStor_1_Parameter.checkAll); status Submit,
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
	SwanStor_1_SLLInfo info = (SwanStor_1_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%
		if (info.isDisplayOfAreaBeGroup()) {
			out.println("<p><label><input type=\"checkbox\" name=\"AreaBeGroup\" value=\"on\" " + info.getAreaBeGroupChecked() + "> Group</label></p>");
		}
%><%
		if (info.isAreaBeStationTypeOfSelectOne()) {
			out.print("<p>Station: <select name=\"AreaBeStation\">");
			for (int i = 0; i < info.getAreaBeStationLength(); i++) {
				out.print("<option value=\"" + info.getAreaBeStationList(i) + "\" " + info.getAreaBeStationDefaultSelected(i) + ">" + info.getAreaBeStationList(i) + "</option>");
			}
			out.println("</select></p>");
		} else if (info.isAreaBeStationTypeOfText()) {
			out.println("<p>Station: <input type=\"text\" name=\"AreaBeStation\" value=\"" + info.getAreaBeStationDefaultValue() + "\"></p>");
		} else {
			out.println("<input type=\"hidden\" name=\"AreaBeStation\" value=\"" + info.getAreaBeStationDefaultValue() + "\">");
		}
%><%
	} else if (vpn.isFormSubmit(request)) {
		SwanStor_1_Parameter p = (SwanStor_1_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("AreaBeLogin", p.getAreaBeLogin()) %>
<%= hidden("AreaBePassword", p.getAreaBePassword()) %>
<%= hidden("AreaBeGroup", p.getAreaBeGroup()) %>
<%= hidden("AreaBeStation", p.getAreaBeStation()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
