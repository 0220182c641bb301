<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.PASSWORD_ANALYZE_EXECUTE (PasswordAnalyzeExecute): the chosen users must change their password;
     SEND_MAIL_ERR true = a mail could not be sent. --%>
<% Object err = request.getAttribute("SEND_MAIL_ERR"); boolean failed = err != null && String.valueOf(err).contains("true"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Password analysis</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Password analysis</h3>
<p id="RESULT">The users must change their password<%= failed ? "; some mails could not be sent" : " and were mailed" %>.</p>
<p><a href="<%= href(manager, cred, "PasswordAnalyzeInput") %>">Password analysis</a></p>
</body>
</html>
