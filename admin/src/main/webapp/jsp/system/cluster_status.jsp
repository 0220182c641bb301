<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.CLUSTER_STATUS (ClusterStatus): the cluster state the auth host's monitor reports: the state of the
     cluster, the data synchronisation and each service of each auth server (SERVICE_STATUS / SERVICE_COLOR: one
     list per server, in the order of SERVICE_NAME). --%>
<%
	java.util.List names = (java.util.List) request.getAttribute("SERVER_NAME");
	java.util.List services = (java.util.List) request.getAttribute("SERVICE_NAME");
	java.util.List status = (java.util.List) request.getAttribute("SERVICE_STATUS");
	java.util.List color = (java.util.List) request.getAttribute("SERVICE_COLOR");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Cluster status</title></head>
<body>
<h3 id="HANDLER">Cluster status</h3>
<p>As of <%= e(request.getAttribute("TIME")) %></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Cluster</th><td id="SERVER_STATUS" bgcolor="<%= e(request.getAttribute("SERVER_COLOR")) %>"><%= e(request.getAttribute("SERVER_STATUS")) %></td></tr>
<tr><th>Data synchronisation</th><td id="DATA_SYNC" bgcolor="<%= e(request.getAttribute("DATA_COLOR")) %>"><%= e(request.getAttribute("DATA_SYNC")) %></td></tr>
</table>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Service</th><% for (int i = 0; names != null && i < names.size(); i++) { %><th><%= e(names.get(i)) %></th><% } %></tr>
<% for (int j = 0; services != null && j < services.size(); j++) { %><tr><td><%= e(services.get(j)) %></td>
<% for (int i = 0; names != null && i < names.size(); i++) {
	java.util.List st = (status != null && i < status.size()) ? (java.util.List) status.get(i) : null;
	java.util.List co = (color != null && i < color.size()) ? (java.util.List) color.get(i) : null; %>
<td bgcolor="<%= co != null && j < co.size() ? e(co.get(j)) : "" %>"><%= st != null && j < st.size() ? e(st.get(j)) : "" %></td><% } %></tr><% } %>
</table>
<p><a href="<%= href(M, cred, "ClusterStatus") %>">Refresh</a></p>
</body></html>
