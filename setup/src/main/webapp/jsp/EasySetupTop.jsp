<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Setup</title></head><body>
<h1>Setup console</h1>
<%@ include file="header.jspf" %>
<table>
<tr><th>Server</th><td id="server"><%= h(application.getAttribute("SERVERFULL")) %> (<%= h(application.getAttribute("SERVER")) %>)</td></tr>
<tr><th>Version</th><td id="version"><%= h(request.getAttribute("VERSION")) %></td></tr>
<tr><th>SMX configured</th><td id="configure"><%= h(request.getAttribute("CONFIGFLAG")) %></td></tr>
</table>
</body></html>
