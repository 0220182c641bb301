<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>System</title></head><body>
<h1>Restart</h1>
<%@ include file="header.jspf" %>
<p id="result"><%= "true".equals(request.getParameter("REBOOTFLAG")) ? "The appliance is restarting." : "The network is restarting." %></p>
</body></html>
