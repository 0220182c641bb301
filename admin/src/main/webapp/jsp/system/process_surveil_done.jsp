<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PROCESS_SURVEIL_ENTRY (ProcessSurveilEntry): per server whether its process check could be written and
     sent (ERORR_FLAG: BeanBooleans, true where it failed; HOST_NAME: the servers). --%>
<%
	String[] hosts = (String[]) request.getAttribute("HOST_NAME");
	jp.co.caldabex.nanako.admin.bean.BeanBooleans err = (jp.co.caldabex.nanako.admin.bean.BeanBooleans) request.getAttribute("ERORR_FLAG");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Process surveillance</title></head>
<body>
<h3 id="HANDLER">Process surveillance</h3>
<table border="1" cellspacing="0" cellpadding="3">
<% for (int i = 0; hosts != null && i < hosts.length; i++) { boolean bad = err != null && err.booleans[i].booleanValue(); %>
<tr><td><%= e(hosts[i]) %></td><td class="<%= bad ? "NG" : "OK" %>"><%= bad ? "not updated (the interval must be 1-60, or the server could not be reached)" : "updated" %></td></tr><% } %>
</table>
<p><a href="<%= href(M, cred, "ProcessSurveilInput") %>">Back</a></p>
</body></html>
