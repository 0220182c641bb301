<%--
  Form view of the VPN device class Safeborder_3 (sll/vpn/Safeborder_3.properties; sll.radiusclient.VpnDeviceInfo
  includes it twice): status PswdCheck, the device's own fields on the password page
  (SLLPswdChk*.jsp, posted with PROC=doPasswordCheck to Safeborder_3_Parameter.checkAll); status Submit,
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
	Safeborder_3_SLLInfo info = (Safeborder_3_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%
		if (info.isCadomainTypeOfSelectOne()) {
			out.print("<p>Domain: <select name=\"cadomain\">");
			for (int i = 0; i < info.getCadomainLength(); i++) {
				out.print("<option value=\"" + info.getCadomainList(i) + "\" " + (i == info.getCadomainDefaultIndex() ? "selected" : "") + ">" + info.getCadomainList(i) + "</option>");
			}
			out.println("</select></p>");
		} else if (info.isCadomainTypeOfText()) {
			out.println("<p>Domain: <input type=\"text\" name=\"cadomain\" value=\"" + info.getCadomainDefaultValue() + "\"></p>");
		} else {
			out.println("<input type=\"hidden\" name=\"cadomain\" value=\"" + info.getCadomainDefaultValue() + "\">");
		}
%><%
		if (info.isCaredirecturlTypeOfSelectOne()) {
			out.print("<p>Start page: <select name=\"caredirecturl\">");
			for (int i = 0; i < info.getCaredirecturlLength(); i++) {
				out.print("<option value=\"" + info.getCaredirecturlList(i) + "\" " + (i == info.getCaredirecturlDefaultIndex() ? "selected" : "") + ">" + info.getCaredirecturlList(i) + "</option>");
			}
			out.println("</select></p>");
		} else if (info.isCaredirecturlTypeOfText()) {
			out.println("<p>Start page: <input type=\"text\" name=\"caredirecturl\" value=\"" + info.getCaredirecturlDefaultValue() + "\"></p>");
		} else {
			out.println("<input type=\"hidden\" name=\"caredirecturl\" value=\"" + info.getCaredirecturlDefaultValue() + "\">");
		}
%><%
	} else if (vpn.isFormSubmit(request)) {
		Safeborder_3_Parameter p = (Safeborder_3_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
%><form name="sllSubmit" id="sllSubmit" method="<%= "POST" %>" action="<%= info.getFormActionBase() %>">
<%= hidden("causername", p.getCausername()) %>
<%= hidden("capassword", p.getCapassword()) %>
<%= hidden("cadomain", p.getCadomain()) %>
<%= hidden("caredirecturl", p.getCaredirecturl()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
	}
%>
