<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>GSB certificate</h1>
<%@ include file="header.jspf" %>
<% GsbModel g = (GsbModel) request.getAttribute("GSB"); String code = (String) request.getAttribute("ERROR_CODE"); %>
<p class="error" id="result">GSB <%= g == null ? "" : h(g.getFqdn()) %>: <%= code == null ? "the certificate could not be read." : h(msg(code)) %></p>
</body></html>
