<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.NOTICE_INPUT / JSP.NOTICE_LOG_INPUT / JSP.CLUSTER_NOTICE_INPUT (NoticeInput OPERATION=process/log,
     ClusterNoticeInput): the alert mail of the processes, of the logs (also the log size NOTICE_VALUE/UNIT) or of
     the cluster: the periodic report mail (cycle: 1 daily, 2 weekly, 3 monthly, at an hour) and the alert mail (the
     check every ALERT_RHYTHM), their subjects, the sender (processes/logs: setup_info.mail_from) and the addresses
     (one a line). Sent to NoticeEntry / ClusterNoticeEntry with the same OPERATION. --%>
<%
	String op = request.getParameter("OPERATION");
	boolean cluster = "ClusterNoticeInput".equals(request.getParameter("HANDLER"));
	Object n = request.getAttribute("NOTICE");
	first(n);
	java.sql.ResultSet r = (java.sql.ResultSet) n;
	Object si = request.getAttribute("SETUP_INFO");
	String mailFrom = first(si) ? col((java.sql.ResultSet) si, "MAIL_FROM") : "";
	String title = cluster ? "Cluster alert mail" : "log".equals(op) ? "Alert mail (logs)" : "Alert mail (processes)";
	String cycle = col(r, "MAIL_CYCLE");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title><%= title %></title></head>
<body>
<h3 id="HANDLER"><%= title %></h3>
<%= form(M, cred, cluster ? "ClusterNoticeEntry" : "NoticeEntry", false) %>
<%= hidden("OPERATION", cluster ? "cluster" : op) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Report mail</th><td><%= check("MAIL_FLAG", "1", "1".equals(col(r, "MAIL_FLAG"))) %> sent
 <select name="MAIL_CYCLE"><option value="1"<%= on("1", cycle, "selected") %>>daily</option><option value="2"<%= on("2", cycle, "selected") %>>weekly</option><option value="3"<%= on("3", cycle, "selected") %>>monthly</option></select>
 weekday (0 Sunday - 6) <%= text("CYCLE_WDAY", col(r, "CYCLE_WDAY"), 2) %> at <%= text("WDAY_TIME", col(r, "CYCLE_TIME"), 2) %>h,
 day <%= text("CYCLE_DAY", col(r, "CYCLE_DAY"), 2) %> at <%= text("DAY_TIME", col(r, "CYCLE_TIME"), 2) %>h</td></tr>
<tr><th>Report subject</th><td><%= text("MAIL_SUBJECT", col(r, "MAIL_SUBJECT"), 40) %></td></tr>
<tr><th>Daily at (hours)</th><td><% for (int h = 0; h < 24; h++) { %><%= check("HOUR" + h, "1", "1".equals(cycle) && ("," + col(r, "CYCLE_TIME") + ",").contains("," + h + ",")) %><%= h %> <% } %></td></tr>
<tr><th>Alert mail</th><td><%= check("ALERT_FLAG", "1", "1".equals(col(r, "ALERT_FLAG"))) %> sent, checked every
 <%= text("ALERT_TIME", col(r, "ALERT_TIME"), 3) %> minutes; <select name="ALERT_RHYTHM"><option value="1">each time</option><option value="2">once</option></select></td></tr>
<tr><th>Alert subject</th><td><%= text("ALERT_SUBJECT", col(r, "ALERT_SUBJECT"), 40) %></td></tr>
<% if (!cluster) { %><tr><th>Sender</th><td><%= text("MAIL_FROM", mailFrom, 40) %></td></tr><% } %>
<% if ("log".equals(op)) { %><tr><th>Alert when the log database exceeds</th><td><%= text("NOTICE_VALUE", col(r, "NOTICE_NOTE1"), 6) %>
 <select name="NOTICE_UNIT"><option value="MB"<%= on("MB", col(r, "NOTICE_NOTE2"), "selected") %>>MB</option><option value="%"<%= on("%", col(r, "NOTICE_NOTE2"), "selected") %>>%</option></select></td></tr><% } %>
<tr><th>Addresses (one a line)</th><td><textarea name="MAIL_ADDRESS" rows="4" cols="40"><%= e(col(r, "MAIL_ADDRESS")) %></textarea></td></tr>
</table>
<input type="submit" value="Update">
</form>
</body></html>
