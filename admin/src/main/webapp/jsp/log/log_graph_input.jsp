<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Graph" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.LogGraphInput (LogGraphInput): the access graph form (session GRAPH): start date, range (days 0 = one day
     by hour, 1 = seven days, 2 = the month), origin, background (GREAD 0 black, 1 white). LogGraphExecute draws
     the JPEG (imgFileDir) and its wait page opens jsp/LogGraphDisp.jsp, which shows it. --%>
<%
	Graph graph = (Graph) session.getAttribute("GRAPH");
	if (graph == null) {
		graph = new Graph();
	}
	String[][] origins = { { "ALL", "all" }, { "AUTH", "auth server" }, { "GSB", "gateway" }, { "ISB", "ISB" }, { "ADMIN", "admin console" }, { "WIN", "Windows" } };
	String[][] ranges = { { "0", "one day (by hour)" }, { "1", "seven days" }, { "2", "the month" } };
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Access graph</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Access graph</h3>
<form name="GRAPH" method="post" action="<%= manager %>" target="graph">
<%= hidden("HANDLER", "LogGraphExecute") %><%= hidden("CRED", cred) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Start date (year, month, day)</th><td><input type="text" name="DATE_START_Y" size="4" value="<%= esc(graph.getStart_date_y()) %>">-<input type="text" name="DATE_START_M" size="2" value="<%= esc(graph.getStart_date_m()) %>">-<input type="text" name="DATE_START_D" size="2" value="<%= esc(graph.getStart_date_d()) %>"> (month and day with two digits)</td></tr>
<tr><th align="left">Range</th><td><% for (int i = 0; i < ranges.length; i++) { %><label><input type="radio" name="days" value="<%= ranges[i][0] %>"<%= "checked".equals(graph.getCheck(ranges[i][0])) || (i == 0 && graph.getCheck("1").length() == 0 && graph.getCheck("2").length() == 0) ? " checked" : "" %>><%= ranges[i][1] %></label> <% } %></td></tr>
<tr><th align="left">Origin</th><td><% for (int i = 0; i < origins.length; i++) { %><label><input type="radio" name="origin" value="<%= origins[i][0] %>"<%= "checked".equals(graph.getInfo(origins[i][0])) ? " checked" : "" %>><%= origins[i][1] %></label> <% } %></td></tr>
<tr><th align="left">Background</th><td><label><input type="radio" name="GREAD" value="1" checked>white</label> <label><input type="radio" name="GREAD" value="0">black</label></td></tr>
</table>
<input type="submit" value="Draw">
</form>
<p>The graph opens in its own window.</p>
</body>
</html>
