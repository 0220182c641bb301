<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.ProcessSurveilProperties" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PROCESS_SURVEIL_INPUT (ProcessSurveilInput): per server the process check fetched from it (PROPS of the
     session: enable, interval in minutes 1-60); sent to ProcessSurveilEntry as <SERVER>_ENABLE / <SERVER>_INTERVAL. --%>
<%
	String[][] svr = (String[][]) request.getAttribute("REQ_SVR_NAME_LIST");
	java.util.Hashtable props = (java.util.Hashtable) session.getAttribute("PROPS");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Process surveillance</title></head>
<body>
<h3 id="HANDLER">Process surveillance</h3>
<%= form(M, cred, "ProcessSurveilEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Server</th><th>Checked</th><th>Every (minutes)</th></tr>
<% for (int i = 0; svr != null && i < svr[0].length; i++) {
	ProcessSurveilProperties p = props == null ? null : (ProcessSurveilProperties) props.get(svr[0][i]); %>
<tr><td><%= e(svr[1][i]) %></td><% if (p == null) { %><td colspan="2">The settings of this server could not be read.</td><% } else { %>
<td><%= check(svr[2][i] + "_ENABLE", "1", p.isEnable()) %></td><td><%= text(svr[2][i] + "_INTERVAL", String.valueOf(p.getInterval()), 3) %></td><% } %></tr>
<% } %>
</table>
<input type="submit" value="Update">
</form>
</body></html>
