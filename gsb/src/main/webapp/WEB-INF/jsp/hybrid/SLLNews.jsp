<%--
  Last page of the seamless VPN login (SeamlessLoginServlet doNews, PC browsers): the news of the
  login, then the user is taken on to the VPN appliance by the device's form view (status Submit):
  a form the script posts on load (JavaScriptServlet serves the device's sll.code.js). A user
  whose group may not use this VPN client (client_use_group of the access path) is refused here
  and the session ends. The mobile and iPhone pages include this one.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
	import="jp.co.caldabex.securitybox.sll.*, jp.co.caldabex.securitybox.sll.radiusclient.*,
		jp.co.caldabex.securitybox.login.RO_keep, jp.co.caldabex.nanako.util.MessageBundle,
		jp.co.caldabex.nanako.util.Escape, jp.co.caldabex.nanako.common.CNSTD" %><%
	MessageBundle bundle = new MessageBundle(new String[] { "msg/login", "msg/hybrid", CNSTD.MSG_BASE_NAME },
			request.getLocale());
	VpnClientDB vpn = VpnClientManager.getVpnClientDb(session);
	RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
	News news = AttributeAdapter.getNews(session);
	LoginTemplate template = vpn.getLoginTemplate(session);
	boolean allowed = roKeep != null && news != null && vpn.chkUseAuthority(session, roKeep.getGroupId());
	response.setHeader("Cache-Control", "no-cache");
	response.setHeader("Pragma", "no-cache");
	response.setDateHeader("Expires", 0);
	if (allowed) {
		AttributeAdapter.setDefaultAttribute(request, new String[] { vpn.getJavaScriptName(session) }, null, bundle, "UTF-8");
	}
%><html>
<head>
<meta http-equiv="Content-Type" content="text/html;charset=UTF-8">
<title><%= Escape.HTML.convert(bundle.getMessage("title")) %></title>
<% if (allowed) { %><script type="text/javascript" src="<%= response.encodeURL("/servlet/JavaScriptServlet/sll.js") %>"></script><% } %>
</head>
<body<%= allowed ? " onload=\"sllSubmit()\"" : "" %>>
<% template.includeHeader(request, response, out); %>
<%
	if (!allowed) {
		out.println("<p class=\"error\">" + Escape.HTML.convert(bundle.getMessage("EM_SLL_GROUP")) + "</p>");
		template.includeFooter(request, response, out);
		out.println("</body></html>");
		session.invalidate();
		return;
	}
%>
<p>Login ID: <%= Escape.HTML.convert(news.getLoginID()) %></p>
<%
	if (news.isLastDateTime()) {
		String last;
		try {
			last = news.isLastDateTimeFirstLogin() ? "-" : news.getLastDateTime();
		} catch (RuntimeException e) {
			last = "-";
		}
		out.println("<p>Last login: " + Escape.HTML.convert(last) + "</p>");
	}
	if (news.isNewsOut() && news.isNewsData()) {
		out.println("<ul class=\"news\">");
		for (int i = 0; i < news.NewsDataLength(); i++) {
			out.println("<li>" + Escape.HTML.convert(news.getNewsDataLine(i)) + "</li>");
		}
		out.println("</ul>");
	}
	if (news.isPswdTerm() && news.getPswdTerm() >= 0) {
		out.println("<p>The password expires in " + news.getPswdTerm() + " days.</p>");
	}
	vpn.includeFormSubmit(request, response, out);
	// cookies of the appliance the device's view got for the browser (Aventail, Cisco: their
	// domain is sll.cookie.domain of CLIENT_INFO)
	java.util.List cookies = (java.util.List) request.getAttribute("sll.form.cookies");
	for (int i = 0; cookies != null && i < cookies.size(); i++) {
		response.addCookie((Cookie) cookies.get(i));
	}
%>
<% template.includeFooter(request, response, out); %>
</body>
</html>
