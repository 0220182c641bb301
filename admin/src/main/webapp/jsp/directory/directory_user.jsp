<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.DirectorySearch" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.DirectoryUserUpdate (DirectoryUserUpdate CNT = the row's index): one user found in the directory (DSEARCH) and
     its action, sent to DirectoryUserUpExecute: op (0 none, 1 register, 2 exclude with LIST_NAME / LIMIT_DATE,
     9 discard), the user's fields, the user ID / login ID it is registered as (USER_ID, LOGIN_ID), the login method
     (METHOD, for 1). --%>
<%!
	private static String h(String s) {
		// DirectorySearch hands some fields HTML-escaped already
		return s == null ? "" : s;
	}
%>
<%
	DirectorySearch d = (DirectorySearch) request.getAttribute("DSEARCH");
	Object group = session.getAttribute("GROUP");
	String opt = d.getReg_option();
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Directory synchronisation</title></head>
<body>
<h3 id="HANDLER">Directory synchronisation: one user</h3>
<%= form(M, cred, "DirectoryUserUpExecute", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Action</th><td><% String[][] a = { { "0", "none" }, { "1", "register" }, { "2", "exclude" }, { "9", "discard" } };
for (int i = 0; i < a.length; i++) { %><input type="radio" name="op" value="<%= a[i][0] %>"<%= on(a[i][0], opt, "checked") %>><%= a[i][1] %> <% } %></td></tr>
<tr><th>Registered as user ID</th><td><input type="text" name="USER_ID" value="<%= h(d.getUser_ID()) %>" size="20"></td></tr>
<tr><th>Login ID</th><td><input type="text" name="LOGIN_ID" value="<%= h(d.getLogin_ID()) %>" size="20">
 method <select name="METHOD"><option value="4">4</option><option value="1">1</option><option value="2">2</option><option value="3">3</option></select></td></tr>
<tr><th>Name</th><td><input type="text" name="NAME" value="<%= h(d.getName()) %>" size="30"></td></tr>
<tr><th>Mail</th><td><input type="text" name="MAIL" value="<%= h(d.getMail()) %>" size="30"></td></tr>
<tr><th>Post</th><td><input type="text" name="POST" value="<%= h(d.getPost()) %>" size="30"></td></tr>
<tr><th>Belongs to</th><td><input type="text" name="BELONG" value="<%= h(d.getBelong()) %>" size="30"></td></tr>
<tr><th>Group</th><td><select name="POST_CD"><option value="NO">(none)</option>
<% if (rewind(group)) { while (next((ResultSet) group)) { String g = col((ResultSet) group, "GROUP_ID"); %><option value="<%= e(g) %>"<%= on(g, d.getPost_code(), "selected") %>><%= e(col((ResultSet) group, "GROUP_NAME")) %></option><% } } %></select></td></tr>
<tr><th>Birthday / blood</th><td><%= text("BIRTHDAY", d.getBirth_day(), 10) %> <select name="BLOOD"><option value="">-</option><% String[] bl = { "A", "B", "O", "AB" }; for (int i = 0; i < bl.length; i++) { %><option <%= d.getBlood(bl[i]) %>><%= bl[i] %></option><% } %></select></td></tr>
<tr><th>Exclusion list / days</th><td><input type="text" name="LIST_NAME" value="<%= h(d.getList_name()) %>" size="20"> <input type="text" name="LIMIT_DATE" value="<%= h(d.getLimit_date()) %>" size="5"></td></tr>
</table>
<input type="submit" value="Set">
</form>
<p><a href="<%= href(M, cred, "DirectoryAccountInput", "OPERATION", "result") %>">Back</a></p>
</body></html>
