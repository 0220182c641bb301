<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>GSB restart</h1>
<%@ include file="header.jspf" %>
<% BeanBoolean err = (BeanBoolean) request.getAttribute("ERROR_FLAG"); GsbModel g = (GsbModel) request.getAttribute("GSB"); %>
<p id="result">GSB <%= h(g.getFqdn()) %>: <%= err.bln.booleanValue() ? "the restart failed." : "restarted." %></p>
</body></html>
