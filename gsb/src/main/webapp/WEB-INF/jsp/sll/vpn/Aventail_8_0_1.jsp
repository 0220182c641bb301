<%--
  Form view of the VPN device class Aventail_8_0_1 (sll/vpn/Aventail_8_0_1.properties;
  sll.radiusclient.VpnDeviceInfo includes it twice). Status PswdCheck: the realm (sll.form.realm.*
  of CLIENT_INFO: a list when there are two or more, else the one realm hidden). Status Submit: the
  gateway logs the user in at the appliance itself (Aventail_8_0_1_Autoauth: realm selection, then
  data_0 / data_1 to /__extraweb__authen of sll.form.action.base), hands the appliance's cookies
  to the browser (domain sll.cookie.domain) and sends it to the page the appliance answered
  (form "sllSubmit", GET).
--%><%@ page pageEncoding="UTF-8" import="jp.co.caldabex.securitybox.sll.*,
	jp.co.caldabex.securitybox.sll.radiusclient.*, jp.co.caldabex.securitybox.sll.vpn.*,
	jp.co.caldabex.nanako.util.Escape, javax.servlet.http.*" %><%!
	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + Escape.HTML.convert(name) + "\" value=\""
				+ (value == null ? "" : Escape.HTML.convert(value)) + "\">";
	}
%><%
	VpnClientDB vpn = VpnClientManager.getVpnClientDb(session);
	Aventail_8_0_1_SLLInfo info = (Aventail_8_0_1_SLLInfo) vpn.getSLLInfo(session);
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
		Aventail_8_0_1_Parameter p = (Aventail_8_0_1_Parameter) AttributeAdapter.getUser(session).getVariableInputParameter();
		if (p.getSession(info, session)) {
			// the appliance refused the login, or could not be reached
			out.println("<p class=\"error\">The SSL-VPN login failed.</p>");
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
			String path = info.getActionPath();
			String target = path.startsWith("http") ? path : info.getFormActionBase() + path;
			int q = target.indexOf('?');
			out.println("<form name=\"sllSubmit\" id=\"sllSubmit\" method=\"GET\" action=\""
					+ Escape.HTML.convert(q < 0 ? target : target.substring(0, q)) + "\">");
			if (q >= 0) {
				String[] pairs = target.substring(q + 1).split("&");
				for (int i = 0; i < pairs.length; i++) {
					String[] nv = pairs[i].split("=", 2);
					out.println(hidden(java.net.URLDecoder.decode(nv[0], "UTF-8"),
							nv.length > 1 ? java.net.URLDecoder.decode(nv[1], "UTF-8") : ""));
				}
			}
			out.println("</form>");
%><noscript><p><input type="submit" form="sllSubmit" value="Continue"></p></noscript>
<%
		}
	}
%>
