<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.BeanBoolean" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_LOCK (UserLockInfo): the locks of one user; posts to UserLockUpdate. Request USER (model.User),
     DISPLAY (which lock kinds the login may set: FORCED, TIME_LOCK, DATE_LOCK, WDAY_LOCK, ACCESS, ATTACK,
     INVALID_FLAG), INVALID_CHANGE (the invalid flag may be changed). A box left unticked is sent as absent: 0. --%>
<%!
	private static boolean shown(Hashtable d, String k) {
		return d != null && Boolean.TRUE.equals(d.get(k));
	}

	/** the number parts of a time or date ("09:30", "2024/01/31") */
	private static String part(String v, int i) {
		if (v == null) {
			return "";
		}
		String[] p = v.trim().split("[^0-9]+");
		return (i < p.length) ? p[i] : "";
	}
%><%
	jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) request.getAttribute("USER");
	Hashtable d = (Hashtable) request.getAttribute("DISPLAY");
	BeanBoolean invalidChange = (BeanBoolean) request.getAttribute("INVALID_CHANGE");
	String ts = u.getTimeLockStart(), te = u.getTimeLockEnd(), ds = u.getDateLockStart(), de = u.getDateLockEnd();
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>User locks</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Locks of <%= esc(u.getUserID()) %></h3>
<form name="LOCK" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "UserLockUpdate") %><%= hidden("USER_ID", u.getUserID()) %><%= hidden("GROUP_ID", String.valueOf(u.getGroupID())) %><%= hidden("CRED", cred) %>
<table border="0" cellpadding="2">
<% if (shown(d, "FORCED")) { %><tr><td>Forced lock</td><td><%= check("FORCED", u.getForced() == 1) %></td></tr><% } %>
<% if (shown(d, "TIME_LOCK")) { %><tr><td>Time lock (HH MM - HH MM)</td><td><%= text("TIME_LOCK_START_H", part(ts, 0)) %><%= text("TIME_LOCK_START_M", part(ts, 1)) %> - <%= text("TIME_LOCK_END_H", part(te, 0)) %><%= text("TIME_LOCK_END_M", part(te, 1)) %></td></tr><% } %>
<% if (shown(d, "DATE_LOCK")) { %><tr><td>Date lock (Y M D - Y M D)</td><td><%= text("DATE_LOCK_START_Y", part(ds, 0)) %><%= text("DATE_LOCK_START_M", part(ds, 1)) %><%= text("DATE_LOCK_START_D", part(ds, 2)) %> - <%= text("DATE_LOCK_END_Y", part(de, 0)) %><%= text("DATE_LOCK_END_M", part(de, 1)) %><%= text("DATE_LOCK_END_D", part(de, 2)) %></td></tr><% } %>
<% if (shown(d, "WDAY_LOCK")) { %><tr><td>Weekday lock</td><td>Sun<%= check("WDAY_LOCK_SUN", u.getWdayLockSun() == 1) %> Mon<%= check("WDAY_LOCK_MON", u.getWdayLockMon() == 1) %> Tue<%= check("WDAY_LOCK_TUE", u.getWdayLockTue() == 1) %> Wed<%= check("WDAY_LOCK_WED", u.getWdayLockWed() == 1) %> Thu<%= check("WDAY_LOCK_THU", u.getWdayLockThu() == 1) %> Fri<%= check("WDAY_LOCK_FRI", u.getWdayLockFri() == 1) %> Sat<%= check("WDAY_LOCK_SAT", u.getWdayLockSat() == 1) %></td></tr><% } %>
<% if (shown(d, "ACCESS")) { %><tr><td>Login count lock</td><td><%= check("ACCESS_FLAG", u.getAccessFlag() == 1) %> after <%= text("ACCESS_NUM", String.valueOf(u.getAccessNum())) %> logins</td></tr><% } %>
<% if (shown(d, "ATTACK")) { %><tr><td>Attack lock</td><td><%= check("ATTACK_FLAG", u.getAttackFlag() == 1) %> after <%= text("ATTACK_NUM", String.valueOf(u.getAttackNum())) %> failures, alert mail <%= check("ALERT", u.getAlert() == 1) %>
<% if (u.getAttackLock() == 1) { %><br><span id="ATTACK_LOCKED">locked now</span>: cancel <%= check("ATTACK_LOCK", false) %><% } %></td></tr><% } %>
<% if (shown(d, "INVALID_FLAG") && invalidChange != null && Boolean.TRUE.equals(invalidChange.bln)) { %><tr><td>Invalid (account off)</td><td><%= check("INVALID_FLAG", u.getInvalidFlag() == 1) %></td></tr>
<% } else { %><%= hidden("INVALID_FLAG", String.valueOf(u.getInvalidFlag())) %><% } %>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= href(manager, cred, "UserInformation", "USER_ID", u.getUserID(), "GROUP_ID", String.valueOf(u.getGroupID())) %>">Back to the user</a></p>
</body>
</html>
