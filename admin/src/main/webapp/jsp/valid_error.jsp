<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.util.ValidationException" %>
<%@ page import="jp.co.caldabex.util.Utilities" %>
<%-- JSP.VALID_ERROR (RequestHandleServlet): request attribute EXP is the ValidationException: every input
     error with its code and text. --%>
<%
	ValidationException exp = (ValidationException) request.getAttribute("EXP");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Input error</title>
</head>
<body>
<h3>Input error</h3>
<ul>
<%
	if (exp != null) {
		exp.beforeFirst();
		while (exp.next()) {
			String text;
			try {
				text = exp.getErrorMessage();
			} catch (Exception e) {
				text = null;
			}
%>
<li><span class="code"><%= Utilities.HTMLEscape(exp.getErrorCode()) %></span> <%= text == null ? "" : Utilities.HTMLEscape(text) %></li>
<%
		}
	}
%>
</ul>
<p><a href="javascript:history.back()">Back</a></p>
</body>
</html>
