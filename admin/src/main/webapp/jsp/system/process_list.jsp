<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanStrings" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.ProcessInfo" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PROCESS_LIST (ProcessList): each server's services and their state (LIST: per server an array of
     ProcessInfo), the server's state, and the buttons START / STOP / RESTART (the server's key where the action
     is offered) that post to ProcessChange (SERVER, OPERATION start/stop/restart). --%>
<%
	BeanStrings key = (BeanStrings) request.getAttribute("KEY");
	BeanStrings name = (BeanStrings) request.getAttribute("NAME");
	BeanStrings status = (BeanStrings) request.getAttribute("STATUS");
	BeanStrings color = (BeanStrings) request.getAttribute("COLOR");
	String[][] act = { ((BeanStrings) request.getAttribute("START")).strings, ((BeanStrings) request.getAttribute("STOP")).strings,
			((BeanStrings) request.getAttribute("RESTART")).strings };
	String[] ops = { "start", "stop", "restart" };
	java.util.List list = (java.util.List) request.getAttribute("LIST");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Processes</title></head>
<body>
<h3 id="HANDLER">Processes</h3>
<p>As of <%= e(request.getAttribute("TIME")) %></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Server</th><th>State</th><th>Services</th><th></th></tr>
<% for (int i = 0; key != null && i < key.strings.length; i++) {
	Object o = list.get(i);
	ProcessInfo[] infos = (o instanceof ProcessInfo[]) ? (ProcessInfo[]) o : new ProcessInfo[0]; %>
<tr id="<%= e(key.strings[i]) %>"><td><%= e(name.strings[i]) %></td><td bgcolor="<%= e(color.strings[i]) %>"><%= e(status.strings[i]) %></td>
<td><% for (ProcessInfo p : infos) { if (p != null) { %><span style="background:<%= e(p.getStrColor()) %>"><%= e(p.getStrServiceName()) %>: <%= e(p.getStrStatus()) %></span><br><% } } %></td>
<td><% for (int a = 0; a < 3; a++) { if (act[a][i] != null && act[a][i].length() > 0) { %><%= form(M, cred, "ProcessChange", false) %><%= hidden("SERVER", act[a][i]) %><%= hidden("OPERATION", ops[a]) %><input type="submit" value="<%= ops[a] %>"></form><% } } %></td></tr>
<% } %>
</table>
<p><a href="<%= href(M, cred, "ProcessList") %>">Refresh</a></p>
</body></html>
