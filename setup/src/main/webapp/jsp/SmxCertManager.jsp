<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>GSB certificates</h1>
<%@ include file="header.jspf" %>
<% List gl = (List) request.getAttribute("GSB"); %>
<table id="gsbs" border="1">
<% for (int i = 0; i < gl.size(); i++) { GsbModel g = (GsbModel) gl.get(i); if (g.getGsbNum() == 0) continue; %>
<tr><td>GSB<%= g.getGsbNum() %> <%= h(g.getFqdn()) %> (<%= h(g.getIp()) %>)</td>
<td><form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SmxCertSelect"><%@ include file="gsbfields.jspf" %><input type="submit" value="Certificate"></form></td>
<td><form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SmxGsbRestartExecute"><%@ include file="gsbfields.jspf" %><input type="submit" value="Restart the GSB"></form></td></tr>
<% } %>
</table>
</body></html>
