<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>Import of the settings</h1>
<%@ include file="header.jspf" %>
<% BeanBoolean err = (BeanBoolean) request.getAttribute("ERROR_FLAG"); %>
<p id="result"><%= err.bln.booleanValue() ? "The import failed: " + h(msg((String) request.getAttribute("ERROR_CODE"))) : "The settings were imported; apply them from the SMX page." %></p>
</body></html>
