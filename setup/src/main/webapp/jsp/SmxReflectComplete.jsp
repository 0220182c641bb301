<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>SMX settings applied</h1>
<%@ include file="header.jspf" %>
<% BeanBoolean err = (BeanBoolean) request.getAttribute("ERROR_FLAG"); %>
<p id="result"><%= err.bln.booleanValue() ? "Failed: " + h(msg((String) request.getAttribute("RESULTMSG"))) : "The settings were applied." %></p>
<p>Server <%= h(request.getAttribute("HOST")) %>.<%= h(request.getAttribute("DOMAIN")) %> (<%= h(request.getAttribute("IP")) %>)</p>
</body></html>
