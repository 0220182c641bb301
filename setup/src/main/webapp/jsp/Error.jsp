<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="header.jspf" %>
<html><head><title>Error</title></head><body>
<h1>Error</h1>
<% CommonException ce = (CommonException) request.getAttribute("EXP"); %>
<p class="error" id="<%= ce == null ? "" : h(ce.getErrorCode()) %>"><%= ce == null ? "An error occurred." : h(msg(ce.getErrorCode())) %></p>
</body></html>
