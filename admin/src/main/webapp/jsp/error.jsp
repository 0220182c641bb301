<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.util.CommonException" %>
<%@ page import="jp.co.caldabex.util.Utilities" %>
<%-- JSP.ERROR (RequestHandleServlet and the handlers): request attribute EXP is the CommonException;
     its code and the text of msg_<language>.properties. --%>
<%
	CommonException exp = (CommonException) request.getAttribute("EXP");
	String code = (exp == null) ? "" : exp.getErrorCode();
	String text = null;
	try {
		text = (exp == null) ? null : exp.getErrorMessage();
	} catch (Exception e) {
		text = null;
	}
	if (text == null) {
		text = "";
	}
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Error</title>
</head>
<body>
<h3>Error</h3>
<p id="ERROR_CODE"><%= Utilities.HTMLEscape(code) %></p>
<p id="ERROR_MESSAGE"><%= Utilities.HTMLEscape(text) %></p>
<% if ("SYS021".equals(code) || "SYS001".equals(code)) { %>
<p><a target="_top" href="<%= request.getContextPath() %>/">Log in again</a></p>
<% } else { %>
<p><a href="javascript:history.back()">Back</a></p>
<% } %>
</body>
</html>
