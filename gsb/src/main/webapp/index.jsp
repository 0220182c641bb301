<%--
  Start of the seamless VPN login (sll). SeamlessLoginFilter forwards the appliance's request
  for /servlet/sll/<name>/ (a certification path) here, to the context root, with the access path
  (and the appliance's parameters) kept in the new session. The browser is sent on to
  PROC=doStart of SeamlessLoginServlet with its session cookie; a URL with ";jsessionid=" would not
  pass GsbFilter's NF_FILE. Any other way here (GsbFilter relays "/" itself) finds no access path: 404.
--%><%@ page session="true" import="jp.co.caldabex.securitybox.sll.AttributeAdapter" %><%
	if (AttributeAdapter.getAccessPath(session) == null) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	response.sendRedirect(request.getContextPath() + "/servlet/SeamlessLoginServlet?PROC=doStart");
%>
