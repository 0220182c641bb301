<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>Certificate import</h1>
<%@ include file="header.jspf" %>
<% BeanBoolean err = (BeanBoolean) request.getAttribute("ERROR_FLAG"); GsbModel g = (GsbModel) request.getAttribute("GSB"); %>
<p id="result">GSB <%= h(g.getFqdn()) %>: <%= err.bln.booleanValue() ? "the certificate was not imported. " + h(msg((String) request.getAttribute("RESULTMSG"))) : "the certificate was imported." %></p>
</body></html>
