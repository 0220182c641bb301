<%--
  Form view of the VPN device class CiscoASA_5500 (sll/vpn/CiscoASA_5500.properties;
  sll.radiusclient.VpnDeviceInfo includes it twice). Status PswdCheck: no fields of its own.
  Status Submit: the gateway opens a session at the appliance (CiscoASA_5500_Autoauth: GET
  /+webvpn+/index.html of sll.form.action.base), hands its cookies to the browser (domain
  sll.cookie.domain), and the form "sllSubmit" posts username / password to the appliance's
  /+webvpn+/index.html.
--%><%@ page pageEncoding="UTF-8" import="jp.co.caldabex.securitybox.sll.*,
	jp.co.caldabex.securitybox.sll.radiusclient.*, jp.co.caldabex.securitybox.sll.vpn.*,
	jp.co.caldabex.nanako.util.Escape, javax.servlet.http.*" %><%!
	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + Escape.HTML.convert(name) + "\" value=\""
				+ (value == null ? "" : Escape.HTML.convert(value)) + "\">";
	}
%><%
	VpnClientDB vpn = VpnClientManager.getVpnClientDb(session);
	CiscoASA_5500_SLLInfo info = (CiscoASA_5500_SLLInfo) vpn.getSLLInfo(session);
	if (vpn.isFormPswdCheck(request)) {
%><%
	} else if (vpn.isFormSubmit(request)) {
		CiscoASA_5500_Parameter p = (CiscoASA_5500_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
		if (p.getSession(info, session)) {
			out.println("<p class=\"error\">The SSL-VPN appliance could not be reached.</p>");
		} else {
			// the appliance's cookies: SLLNews.jsp adds them to its response (a header set inside an
			// include is dropped)
			final java.util.List<Cookie> cookies = new java.util.ArrayList<Cookie>();
			p.setCookies(new HttpServletResponseWrapper(response) {
				public void addCookie(Cookie c) {
					cookies.add(c);
				}
			}, info);
			request.setAttribute("sll.form.cookies", cookies);
%><form name="sllSubmit" id="sllSubmit" method="POST" action="<%= info.getFormActionBase() %>/+webvpn+/index.html">
<%= hidden("username", p.getUsername()) %>
<%= hidden("password", p.getPassword()) %>
</form>
<noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
		}
	}
%>
