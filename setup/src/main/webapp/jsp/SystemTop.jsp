<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>System</title></head><body>
<h1>System settings</h1>
<%@ include file="header.jspf" %>
<%
	SystemNetworkModel set = (SystemNetworkModel) request.getAttribute("SMS1");
	SystemNetworkModel inp = (SystemNetworkModel) request.getAttribute("SMS2");
	List setList = (List) request.getAttribute("SML1");
	List inpList = (List) request.getAttribute("SML2");
	int ethNum = Integer.parseInt((String) request.getAttribute("ETH_NUM"));
	boolean hasInput = inp != null && inp.getHostname() != null && inpList != null;
%>
<h2>Set</h2>
<table id="setup">
<tr><th>Host name</th><td><%= h(set.getHostname()) %></td></tr>
<tr><th>Domain name</th><td><%= h(set.getDomainName()) %></td></tr>
<tr><th>Default gateway</th><td><%= h(set.getDefaultGateway()) %></td></tr>
<tr><th>DNS</th><td><%= h(set.getDnsPrimary()) %> <%= h(set.getDnsSecondary()) %></td></tr>
<% for (int i = 0; i < setList.size(); i++) { SystemNetworkIfcfgModel m = (SystemNetworkIfcfgModel) setList.get(i); %>
<tr><th>eth<%= i %></th><td><%= h(m.getOnboot()) %> <%= h(m.getIp()) %> / <%= h(m.getNetmask()) %></td></tr>
<% } %>
</table>
<% if (hasInput) { %>
<h2>Entered, not applied yet</h2>
<table id="input">
<tr><th>Host name</th><td><%= h(inp.getHostname()) %></td></tr>
<tr><th>Domain name</th><td><%= h(inp.getDomainName()) %></td></tr>
<tr><th>Default gateway</th><td><%= h(inp.getDefaultGateway()) %></td></tr>
<tr><th>DNS</th><td><%= h(inp.getDnsPrimary()) %> <%= h(inp.getDnsSecondary()) %></td></tr>
<% for (int i = 0; i < inpList.size(); i++) { SystemNetworkIfcfgModel m = (SystemNetworkIfcfgModel) inpList.get(i); %>
<tr><th>eth<%= i %></th><td><%= h(m.getOnboot()) %> <%= h(m.getIp()) %> / <%= h(m.getNetmask()) %></td></tr>
<% } %>
</table>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SystemNetworkReflectExecute"><input type="submit" value="Apply"></form>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SystemTop"><input type="hidden" name="OPERATION" value="cancel"><input type="submit" value="Cancel"></form>
<% } %>
<h2>Change</h2>
<% SystemNetworkModel sys = hasInput ? inp : set; List ifs = hasInput ? inpList : setList; %>
<%@ include file="netform.jspf" %>
<p><a href="<%= S %>?HANDLER=SystemPwdInput">Change passwords</a></p>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SystemRebootExecute"><input type="hidden" name="REBOOTFLAG" value="true"><input type="submit" value="Restart the appliance"></form>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SystemRebootExecute"><input type="hidden" name="REBOOTFLAG" value="false"><input type="submit" value="Restart the network"></form>
</body></html>
