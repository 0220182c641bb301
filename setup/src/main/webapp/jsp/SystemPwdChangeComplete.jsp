<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>System</title></head><body>
<h1>Passwords</h1>
<%@ include file="header.jspf" %>
<p id="result"><%= "true".equals(request.getAttribute("ERROR_FLAG")) ? "Changing a password failed." : "The passwords were changed." %></p>
</body></html>
