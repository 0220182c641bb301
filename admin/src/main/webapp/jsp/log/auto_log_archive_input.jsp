<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.AutoLogArchive" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.LOG_ARCHIVE_AUTO_INPUT (AutoLogArchiveInput): the automatic archive of each log (log_archive rows 0 =
     access log, 1 = operation log): on/off and the cycle (1 every day at an hour, 2 every week on a weekday at an
     hour, 3 every month on a day at an hour, 4 keep N months, 5 keep N years). AutoLogArchiveEntry stores it and
     registers the job on the auth host. --%>
<%!
	private static String sel(String name, int from, int to, int value) {
		StringBuffer sb = new StringBuffer("<select name=\"" + name + "\">");
		for (int i = from; i <= to; i++) {
			sb.append("<option value=\"").append(i).append('"').append(i == value ? " selected" : "").append('>').append(i).append("</option>");
		}
		return sb.append("</select>").toString();
	}

	private static String form(String p, AutoLogArchive a) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><th align=\"left\">Archive automatically</th><td><input type=\"checkbox\" name=\"").append(p).append("ARCHIVE_FLAG\" value=\"1\"")
				.append("1".equals(a.getArchive_flag()) ? " checked" : "").append("></td></tr>");
		sb.append("<tr><th align=\"left\">Cycle</th><td>");
		sb.append("<label><input type=\"radio\" name=\"").append(p).append("ARCHIVE_CYCLE\" value=\"1\"").append(a.getArchivecycleChecked(1)).append(">every day at ")
				.append(sel(p + "EDAY_TIME", 0, 23, a.getCycle_time())).append(":00</label><br>");
		sb.append("<label><input type=\"radio\" name=\"").append(p).append("ARCHIVE_CYCLE\" value=\"2\"").append(a.getArchivecycleChecked(2)).append(">every week on weekday (0 = Sunday) ")
				.append(sel(p + "CYCLE_WDAY", 0, 6, a.getCycle_wday())).append(" at ").append(sel(p + "WDAY_TIME", 0, 23, a.getCycle_time())).append(":00</label><br>");
		sb.append("<label><input type=\"radio\" name=\"").append(p).append("ARCHIVE_CYCLE\" value=\"3\"").append(a.getArchivecycleChecked(3)).append(">every month on day ")
				.append(sel(p + "CYCLE_DAY", 1, 31, a.getCycle_day())).append(" at ").append(sel(p + "DAY_TIME", 0, 23, a.getCycle_time())).append(":00</label><br>");
		sb.append("<label><input type=\"radio\" name=\"").append(p).append("ARCHIVE_CYCLE\" value=\"4\"").append(a.getArchivecycleChecked(4)).append(">keep the last ")
				.append(sel(p + "PERIOD_MONTH", 1, 12, a.getPeriod_month())).append(" months</label><br>");
		sb.append("<label><input type=\"radio\" name=\"").append(p).append("ARCHIVE_CYCLE\" value=\"5\"").append(a.getArchivecycleChecked(5)).append(">keep the last ")
				.append(sel(p + "PERIOD_YEAR", 1, 10, a.getPeriod_year())).append(" years</label>");
		return sb.append("</td></tr>").toString();
	}
%>
<%
	AutoLogArchive accessLog = (AutoLogArchive) request.getAttribute("ACCESS_LOG_ARCHIVE");
	AutoLogArchive operationLog = (AutoLogArchive) request.getAttribute("OPERATION_LOG_ARCHIVE");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Automatic log archive</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Automatic log archive</h3>
<form name="AUTO" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "AutoLogArchiveEntry") %><%= hidden("CRED", cred) %>
<h4>Access log</h4>
<table border="1" cellspacing="0" cellpadding="3"><%= form("ACCESSLOG_", accessLog) %></table>
<h4>Operation log</h4>
<table border="1" cellspacing="0" cellpadding="3"><%= form("OPERATIONLOG_", operationLog) %></table>
<input type="submit" value="Set">
</form>
</body>
</html>
