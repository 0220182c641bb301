<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>History</title></head><body>
<h1>History</h1>
<%@ include file="header.jspf" %>
<% List l = (List) request.getAttribute("LMODEL");
   String[] menus = {"", "System", "SMX"};
   String[][] procs = {{}, {"", "Network settings", "Passwords", "Apply settings"}, {"", "Parameters", "Apply settings", "Import", "CSR export", "Certificate import", "Certificate export", "GSB restart"}}; %>
<p>Lines <%= h(request.getAttribute("FIRSTINDEX")) %> to <%= h(request.getAttribute("LASTINDEX")) %> of <span id="allsize"><%= h(request.getAttribute("ALLSIZE")) %></span></p>
<table id="history" border="1">
<tr><th>No.</th><th>Date</th><th>Menu</th><th>Process</th><th>Result</th><th>Log</th></tr>
<% for (int i = 0; i < l.size(); i++) { LogHistoryModel m = (LogHistoryModel) l.get(i);
	int mk = m.getMenuKind(), pk = m.getProcessKind(); %>
<tr><td><%= m.getLogNumber() %></td><td><%= h(m.getLogDateTime()) %></td>
<td><%= mk > 0 && mk < menus.length ? menus[mk] : String.valueOf(mk) %></td>
<td><%= mk > 0 && mk < procs.length && pk > 0 && pk < procs[mk].length ? procs[mk][pk] : String.valueOf(pk) %></td>
<td><%= m.getResult() == 0 ? "OK" : "Failed" %></td>
<td><% if (m.getLogFileExists()) { %><a href="<%= S %>?HANDLER=SetupLogExport&amp;OPERATION=specify&amp;LOGNUMBER=<%= m.getLogNumber() %>">log</a><% } %>
 <% if (m.getErrLogExists()) { %><a href="<%= S %>?HANDLER=SetupErrLogExport&amp;OPERATION=specify&amp;LOGNUMBER=<%= m.getLogNumber() %>">error log</a><% } %></td></tr>
<% } %>
</table>
<% String ope = (String) request.getAttribute("OPEKIND"); int first = Integer.parseInt((String) request.getAttribute("FIRSTINDEX")); int size = Integer.parseInt((String) request.getAttribute("SIZE")); %>
<% if ("prev".equals(ope) || "both".equals(ope)) { %><a href="<%= S %>?HANDLER=HistoryTop&amp;OPERATION=prev&amp;INDEX=<%= first %>">previous</a><% } %>
<% if ("next".equals(ope) || "both".equals(ope)) { %><a href="<%= S %>?HANDLER=HistoryTop&amp;OPERATION=next&amp;INDEX=<%= first %>">next</a><% } %>
</body></html>
