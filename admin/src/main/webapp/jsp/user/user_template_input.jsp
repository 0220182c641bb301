<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_TEMPLATE_INPUT (UserTemplateInput): the login's user template, the defaults of the users it adds; posts
     to UserTemplateEntry. Request TEMPLATE (bean.Template, on its row; no row yet: OPERATION=insert, else update),
     DISPLAY (which privileges and locks the login may set); application ACCESS_LEVEL (GSB_LEVEL), SERVICE_GROUP
     (ISB_GROUP). UserTemplateEntry reads the privileges as 0/1 (on update an absent one stays as it is), the lock
     boxes (absent: 0), times H/M and dates Y/M/D, INVALID_FLAG always. --%>
<%!
	private static String yesNo(String name, String v) {
		boolean on = "1".equals(v);
		return "<select name=\"" + name + "\"><option value=\"0\"" + (on ? "" : " selected") + ">no</option><option value=\"1\""
				+ (on ? " selected" : "") + ">yes</option></select>";
	}

	private static boolean shown(Hashtable d, String k) {
		return d != null && Boolean.TRUE.equals(d.get(k));
	}

	/** the number parts of a time or date ("09:30:00", "2024-01-31") */
	private static String part(String v, int i) {
		if (v == null) {
			return "";
		}
		String[] p = v.trim().split("[^0-9]+");
		return (i < p.length) ? p[i] : "";
	}
%><%
	Template t = (Template) request.getAttribute("TEMPLATE");
	Hashtable d = (Hashtable) request.getAttribute("DISPLAY");
	String op = (String) request.getAttribute("OPERATION");
	boolean has = "update".equals(op);
	String ts = col(t, "TIME_LOCK_START"), te = col(t, "TIME_LOCK_END"), ds = col(t, "DATE_LOCK_START"), de = col(t, "DATE_LOCK_END");
	String gsb = has ? col(t, "GSB_LEVEL") : "1", isb = has ? col(t, "ISB_GROUP") : "1";
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>User template</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">User template</h3>
<p>The values new users get when you add or import them.<%= has ? "" : " You have no template yet." %></p>
<form name="TEMPLATE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "UserTemplateEntry") %><%= hidden("OPERATION", has ? "update" : "insert") %><%= hidden("CRED", cred) %>
<table border="0" cellpadding="2">
<tr><td>Post</td><td><%= text("POST", col(t, "POST")) %></td></tr>
<tr><td>Department (belong)</td><td><%= text("BELONG", col(t, "BELONG")) %></td></tr>
<tr><td>Other 1-4</td><td><%= text("OTHER1", col(t, "OTHER1")) %> <%= text("OTHER2", col(t, "OTHER2")) %> <%= text("OTHER3", col(t, "OTHER3")) %> <%= text("OTHER4", col(t, "OTHER4")) %></td></tr>
<tr><td>Gateway access level</td><td><select name="GSB_LEVEL"><%= options((ResultSet) application.getAttribute("ACCESS_LEVEL"), "LEVEL_ID", "LEVEL_NAME", gsb) %></select></td></tr>
<tr><td>ISB service group</td><td><select name="ISB_GROUP"><%= options((ResultSet) application.getAttribute("SERVICE_GROUP"), "SCL_GROUP", "SCL_NAME", isb) %></select></td></tr>
<% if (shown(d, "SUB_ADMIN")) { %><tr><td>Sub administrator</td><td><%= yesNo("SUB_ADMIN", col(t, "SUB_ADMIN")) %></td></tr><% } %>
<% if (shown(d, "SUB_AUDIT")) { %><tr><td>Sub auditor</td><td><%= yesNo("SUB_AUDIT", col(t, "SUB_AUDIT")) %></td></tr><% } %>
<% if (shown(d, "GROUP_MANAGER")) { %><tr><td>Group manager</td><td><%= yesNo("GROUP_MANAGER", col(t, "GROUP_MANAGER")) %></td></tr><% } %>
<% if (shown(d, "FILE_EXCHANGE")) { %><tr><td>May exchange files</td><td><%= yesNo("FILE_EXCHANGE", col(t, "FILE_EXCHANGE")) %></td></tr><% } %>
<% if (shown(d, "ATTACK_LOCK")) { %><tr><td>May cancel attack locks</td><td><%= yesNo("ATTACK_LOCK_PRIVILEGE", col(t, "ATTACK_LOCK_PRIVILEGE")) %></td></tr><% } %>
<% if (shown(d, "DATE_LOCK_PRIVILEGE")) { %><tr><td>May set date locks</td><td><%= yesNo("DATE_LOCK", col(t, "DATE_LOCK")) %></td></tr><% } %>
<% if (shown(d, "TEMPLATE")) { %><tr><td>May keep a user template</td><td><%= yesNo("TEMPLATE", col(t, "TEMPLATE")) %></td></tr><% } %>
<% if (shown(d, "SHOW_INFO")) { %><tr><td>May see user information</td><td><%= yesNo("SHOW_INFO", col(t, "SHOW_INFO")) %></td></tr><% } %>
<% if (shown(d, "SHOW_LOG")) { %><tr><td>May see logs</td><td><%= yesNo("SHOW_LOG", col(t, "SHOW_LOG")) %></td></tr><% } %>
<% if (shown(d, "FORCED")) { %><tr><td>Forced lock</td><td><%= check("FORCED", "1".equals(col(t, "FORCED"))) %></td></tr><% } %>
<% if (shown(d, "TIME_LOCK")) { %><tr><td>Time lock (HH MM - HH MM)</td><td><%= text("TIME_LOCK_START_H", part(ts, 0)) %><%= text("TIME_LOCK_START_M", part(ts, 1)) %> - <%= text("TIME_LOCK_END_H", part(te, 0)) %><%= text("TIME_LOCK_END_M", part(te, 1)) %></td></tr><% } %>
<% if (shown(d, "DATE_LOCK")) { %><tr><td>Date lock (Y M D - Y M D)</td><td><%= text("DATE_LOCK_START_Y", part(ds, 0)) %><%= text("DATE_LOCK_START_M", part(ds, 1)) %><%= text("DATE_LOCK_START_D", part(ds, 2)) %> - <%= text("DATE_LOCK_END_Y", part(de, 0)) %><%= text("DATE_LOCK_END_M", part(de, 1)) %><%= text("DATE_LOCK_END_D", part(de, 2)) %></td></tr><% } %>
<% if (shown(d, "WDAY_LOCK")) { %><tr><td>Weekday lock</td><td>Sun<%= check("WDAY_LOCK_SUN", "1".equals(col(t, "WDAY_LOCK_SUN"))) %> Mon<%= check("WDAY_LOCK_MON", "1".equals(col(t, "WDAY_LOCK_MON"))) %> Tue<%= check("WDAY_LOCK_TUE", "1".equals(col(t, "WDAY_LOCK_TUE"))) %> Wed<%= check("WDAY_LOCK_WED", "1".equals(col(t, "WDAY_LOCK_WED"))) %> Thu<%= check("WDAY_LOCK_THU", "1".equals(col(t, "WDAY_LOCK_THU"))) %> Fri<%= check("WDAY_LOCK_FRI", "1".equals(col(t, "WDAY_LOCK_FRI"))) %> Sat<%= check("WDAY_LOCK_SAT", "1".equals(col(t, "WDAY_LOCK_SAT"))) %></td></tr><% } %>
<% if (shown(d, "ACCESS")) { %><tr><td>Login count lock</td><td><%= check("ACCESS_FLAG", "1".equals(col(t, "ACCESS_FLAG"))) %> after <%= text("ACCESS_NUM", col(t, "ACCESS_NUM")) %> logins</td></tr><% } %>
<% if (shown(d, "ATTACK")) { %><tr><td>Attack lock</td><td><%= check("ATTACK_FLAG", "1".equals(col(t, "ATTACK_FLAG"))) %> after <%= text("ATTACK_NUM", col(t, "ATTACK_NUM")) %> failures, alert mail <%= check("ALERT", "1".equals(col(t, "ALERT"))) %></td></tr><% } %>
<% if (shown(d, "INVALID_FLAG")) { %><tr><td>Invalid (account off)</td><td><%= yesNo("INVALID_FLAG", col(t, "INVALID_FLAG")) %></td></tr>
<% } else { %><%= hidden("INVALID_FLAG", has ? col(t, "INVALID_FLAG") : "0") %><% } %>
</table>
<input type="submit" value="Save the template">
</form>
<p><a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
