<%--
  Password page of the seamless VPN login (sll.SeamlessLoginHtmlMsg, PC browsers): the matrix of
  the challenge, the one-time password and the VPN device's own fields (the device's form view,
  status PswdCheck), posted back to the login servlet: PROC=doPasswordCheck, REF, PASSWORD, TYPE
  (0: the password as typed). The mobile and iPhone pages include this one.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
	import="jp.co.caldabex.securitybox.sll.*, jp.co.caldabex.securitybox.sll.radiusclient.*,
		jp.co.caldabex.nanako.util.MessageBundle, jp.co.caldabex.nanako.util.Escape,
		jp.co.caldabex.nanako.common.CNSTD" %><%
	Message msg = AttributeAdapter.getMessage(request);
	MessageBundle bundle = new MessageBundle(new String[] { "msg/login", "msg/hybrid", CNSTD.MSG_BASE_NAME },
			request.getLocale());
	msg.setMessageBundle(bundle);
	VpnClientDB vpn = VpnClientManager.getVpnClientDb(session);
	LoginTemplate template = vpn.getLoginTemplate(session);
	boolean mobile = request.getAttribute("sll.page.mobile") != null;
	response.setHeader("Cache-Control", "no-cache");
	response.setHeader("Pragma", "no-cache");
	response.setDateHeader("Expires", 0);
	String action = msg.getLoginPath();
	if (request.getHeader("cookie") == null) action = response.encodeURL(action);
%><html>
<head>
<meta http-equiv="Content-Type" content="text/html;charset=UTF-8">
<title><%= Escape.HTML.convert(bundle.getMessage("title")) %></title>
</head>
<body>
<% template.includeHeader(request, response, out); %>
<p class="error"><%= Escape.HTML.convert(msg.getErrMsg()) %></p>
<form name="SLLPswdChk" method="POST" action="<%= Escape.HTML.convert(action) %>">
<input type="hidden" name="PROC" value="doPasswordCheck">
<input type="hidden" name="REF" value="<%= Escape.HTML.convert(msg.getReferenceNo()) %>">
<input type="hidden" name="TYPE" value="0">
<%
	if (mobile) {
		String iphone = msg.getChallengeDispIPhoneString(request);
		out.println(iphone.length() > 0 ? iphone : "<p class=\"matrix\">" + msg.getChallengeDispMobileString() + "</p>");
	} else {
		// one 4x4 box per matrix (conftype), digits of the challenge
		String cells = msg.getChallengeDispString();
		int boxes = cells.length() / 16;
		out.println("<table class=\"matrix\"><tr>");
		for (int b = 0; b < boxes; b++) {
			out.print("<td><table border=\"1\">");
			for (int r = 0; r < 4; r++) {
				out.print("<tr>");
				for (int c = 0; c < 4; c++) out.print("<td>" + cells.charAt(b * 16 + r * 4 + c) + "</td>");
				out.print("</tr>");
			}
			out.println("</table></td>");
		}
		out.println("</tr></table>");
	}
%>
<p>Password: <input type="password" name="PASSWORD" size="20" autocomplete="off"></p>
<% vpn.includeFormPswdCheck(request, response, out); %>
<p><input type="submit" value="Login"></p>
</form>
<% template.includeFooter(request, response, out); %>
</body>
</html>
