<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>SMX settings</h1>
<%@ include file="header.jspf" %>
<% PrimaryAuthModel p = (PrimaryAuthModel) request.getAttribute("PRIAUTH");
   SecondaryAuthModel s2 = (SecondaryAuthModel) request.getAttribute("SECAUTH");
   List gl = (List) request.getAttribute("GSB");
   String ping = (String) request.getAttribute("PINGRET"); %>
<p>Entered settings waiting to be applied: <span id="setchg"><%= h(request.getAttribute("SETCHGFLAG")) %></span>;
 primary server is this appliance: <span id="auth1ip"><%= h(request.getAttribute("AUTH1IPFLAG")) %></span>; ping: <span id="ping"><%= h(ping) %></span></p>
<table id="servers" border="1">
<tr><th>Server</th><th>IP</th><th>Host</th><th>Domain</th><th>Answers</th></tr>
<tr><td>Primary authentication</td><td><%= h(p.getIp()) %></td><td><%= h(p.getHostname()) %></td><td><%= h(p.getDomainName()) %></td><td><%= ping.charAt(0) %></td></tr>
<tr><td>Secondary authentication</td><td><%= h(s2.getIp()) %></td><td><%= h(s2.getHostname()) %></td><td><%= h(s2.getDomainName()) %></td><td><%= ping.charAt(1) %></td></tr>
<% for (int i = 0; i < gl.size(); i++) { GsbModel g = (GsbModel) gl.get(i); if (g.getGsbNum() == 0) continue; %>
<tr><td>GSB<%= g.getGsbNum() %></td><td><%= h(g.getIp()) %></td><td><%= h(g.getHostname()) %></td><td><%= h(g.getDomainName()) %></td><td><%= ping.charAt(1 + g.getGsbNum()) %></td></tr>
<% } %>
</table>
<p><a href="<%= S %>?HANDLER=SmxSet">Change the settings</a> |
<a href="<%= S %>?HANDLER=SmxTop&amp;OPERATION=new">Reload the set-up state</a> |
<a href="<%= S %>?HANDLER=SmxTop&amp;OPERATION=delete">Drop the entered settings</a> |
<a href="<%= S %>?HANDLER=SmxCertManager">Certificates</a> |
<a href="<%= S %>?HANDLER=SmxExport">Export settings (CSV)</a></p>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SmxReflectExecute"><input type="hidden" name="OPERATION" value="<%= "true".equals(application.getAttribute("FIRSTFLAG")) ? "install" : "configure" %>"><input type="submit" value="Apply the settings"></form>
<h2>Import settings (CSV)</h2>
<form method="post" action="<%= S %>" enctype="multipart/form-data" id="importForm">
<input type="hidden" name="HANDLER" value="SmxImport">
<input type="hidden" name="CSVNAME" value="">
<input type="file" name="CSVFILE" onchange="this.form.CSVNAME.value=this.value">
<input type="submit" value="Import">
</form>
</body></html>
