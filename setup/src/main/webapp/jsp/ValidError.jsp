<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Input error</title></head><body>
<h1>Input error</h1>
<%@ include file="header.jspf" %>
</body></html>
