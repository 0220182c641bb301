<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.DirectoryAccountInput (DirectoryAccountInput OPERATION=new/result, DirectoryAccountSearch OPERATION=search/all/
     refresh): the users found in the directory (pool dirdb, table candidate_spool; session DIRECTORY) and the search
     over them (DirectoryAccountSearch: user_ID, Name, Mail, post, belong, group_ID, DATE, Blood, login_ID; "NO" = any).
     Each row's action (REG_OPTION: 0 none, 1 register as a user, 2 exclude, 9 discard) is set one by one
     (DirectoryUserUpdate CNT = the row's index) or for all rows (DirectoryAllUpdate OPERATION = the action), then
     carried out by DirectoryDecision; DirectoryAllDelete empties the spool. A row carries its action out only when it
     was checked (ERR_FLAG 0: found by a search or changed one by one; other ERR_FLAG values: what failed). --%>
<%!
	private static final String[][] ACTIONS = { { "0", "none" }, { "1", "register" }, { "2", "exclude" }, { "9", "discard" } };

	private static String action(String code) {
		for (int i = 0; i < ACTIONS.length; i++) {
			if (ACTIONS[i][0].equals(code)) {
				return ACTIONS[i][1];
			}
		}
		return code;
	}
%>
<%
	Object dir = session.getAttribute("DIRECTORY");
	Object group = session.getAttribute("GROUP");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Directory synchronisation</title></head>
<body>
<h3 id="HANDLER">Directory synchronisation</h3>
<%= form(M, cred, "DirectoryAccountSearch", false) %><%= hidden("OPERATION", "search") %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>User ID</th><td><%= text("user_ID", "", 20) %></td><th>Login ID</th><td><%= text("login_ID", "", 20) %></td></tr>
<tr><th>Name</th><td><%= text("Name", "", 20) %></td><th>Mail</th><td><%= text("Mail", "", 20) %></td></tr>
<tr><th>Post</th><td><%= text("post", "", 20) %></td><th>Belongs to</th><td><%= text("belong", "", 20) %></td></tr>
<tr><th>Group</th><td><select name="group_ID"><option value="NO">(any)</option>
<% if (rewind(group)) { while (next((ResultSet) group)) { %><option value="<%= e(col((ResultSet) group, "GROUP_ID")) %>"><%= e(col((ResultSet) group, "GROUP_NAME")) %></option><% } } %></select></td>
<th>Birthday / blood</th><td><%= text("DATE", "", 10) %> <select name="Blood"><option value="NO">(any)</option><option>A</option><option>B</option><option>O</option><option>AB</option></select></td></tr>
</table>
<input type="submit" value="Search"> <a href="<%= href(M, cred, "DirectoryAccountSearch", "OPERATION", "all") %>">All rows</a>
</form>
<table id="CANDIDATES" border="1" cellspacing="0" cellpadding="3">
<tr><th>Config</th><th>DN</th><th>User ID</th><th>Name</th><th>Mail</th><th>Group</th><th>Login ID</th><th>Registered as</th><th>Action</th><th>Checked</th><th></th></tr>
<% int n = 0;
if (rewind(dir)) { ResultSet r = (ResultSet) dir; while (next(r)) { %>
<tr class="candidate"><td><%= e(col(r, "CONFIG_NAME")) %></td><td><%= e(col(r, "DN")) %></td><td><%= e(col(r, "USER_ID")) %></td>
<td><%= e(col(r, "NAME")) %></td><td><%= e(col(r, "MAIL")) %></td><td><%= e(col(r, "POST_CD")) %></td><td><%= e(col(r, "LOGIN_ID")) %></td>
<td><%= e(col(r, "REG_USER_ID")) %> / <%= e(col(r, "REG_LOGIN_ID")) %></td><td class="REG_OPTION"><%= e(action(col(r, "REG_OPTION"))) %></td>
<td class="ERR_FLAG"><%= "0".equals(col(r, "ERR_FLAG")) ? "yes" : "10".equals(col(r, "ERR_FLAG")) ? "no" : "failed (" + e(col(r, "ERR_FLAG")) + ")" %></td>
<td><a href="<%= href(M, cred, "DirectoryUserUpdate", "OPERATION", "update", "CNT", String.valueOf(n)) %>">Change</a></td></tr>
<% n++; } } %>
</table>
<p><%= n %> rows.</p>
<% if (n > 0) { %>
<%= form(M, cred, "DirectoryAllUpdate", false) %>Action for all rows: <select name="OPERATION">
<% for (int i = 0; i < ACTIONS.length; i++) { %><option value="<%= ACTIONS[i][0] %>"><%= ACTIONS[i][1] %></option><% } %></select>
<input type="submit" value="Set"></form>
<%= form(M, cred, "DirectoryDecision", false) %><input type="submit" value="Carry out the actions"></form>
<% } %>
<%= form(M, cred, "DirectoryAllDelete", false) %><input type="submit" value="Empty the list of found users"></form>
</body></html>
