<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_PLURAL_INPUT (UserPluralInput): change many users at once: the users of the last search (session
     USER_SEARCH_LIST, model.User) ticked in CHANGE_USER_NUM (their indexes); a field is applied only when its switch
     SW_<field> is 1 (SW_DEL=1 deletes them instead). Posts to UserPluralEntry (progress page, then
     UserPluralReport). Application GROUP, ACCESS_LEVEL. --%>
<%
	List users = (List) session.getAttribute("USER_SEARCH_LIST");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Change users</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Change several users</h3>
<% if (users == null || users.isEmpty()) { %>
<p id="NO_USERS">Search the users first.</p>
<p><a href="<%= href(manager, cred, "UserSearchInput", "OPERATION", "new") %>">Search</a></p>
<% } else { %>
<form name="PLURAL" method="post" action="<%= manager %>" onsubmit="var s=''; for (var i=0;i&lt;this.U.length||0;i++) if (this.U[i].checked) s+=(s?',':'')+this.U[i].value; if (this.U.value &amp;&amp; this.U.checked) s=this.U.value; this.CHANGE_USER_NUM.value=s; return true;">
<%= hidden("HANDLER", "UserPluralEntry") %><%= hidden("CRED", cred) %><%= hidden("CHANGE_USER_NUM", "") %>
<table border="1" cellspacing="0" cellpadding="2">
<tr><th></th><th>User ID</th><th>Group</th><th>Name</th></tr>
<%
	for (int i = 0; i < users.size(); i++) {
		jp.co.caldabex.nanako.admin.model.User u = (jp.co.caldabex.nanako.admin.model.User) users.get(i);
%>
<tr><td><input type="checkbox" name="U" value="<%= i %>" checked></td><td><%= esc(u.getUserID()) %></td><td><%= u.getGroupID() %></td><td><%= esc(u.getName()) %></td></tr>
<%
	}
%>
</table>
<table border="0" cellpadding="2">
<tr><td><%= check("SW_POST", false) %> Post</td><td><%= text("POST", "") %></td></tr>
<tr><td><%= check("SW_BELONG", false) %> Belong</td><td><%= text("BELONG", "") %></td></tr>
<tr><td><%= check("SW_GROUP", false) %> Group</td><td><select name="GROUP_ID"><%= options((ResultSet) application.getAttribute("GROUP"), "GROUP_ID", "GROUP_NAME", "100") %></select></td></tr>
<tr><td><%= check("SW_GSB", false) %> Gateway access level</td><td><select name="GSB_LEVEL"><%= options((ResultSet) application.getAttribute("ACCESS_LEVEL"), "LEVEL_ID", "LEVEL_NAME", "1") %></select></td></tr>
<tr><td><%= check("SW_FORCED", false) %> Forced lock</td><td><%= check("FORCED", false) %></td></tr>
<tr><td><%= check("SW_RESET", false) %> Reset passwords</td><td></td></tr>
<tr><td><%= check("SW_DEL", false) %> Delete them</td><td></td></tr>
</table>
<input type="submit" value="Apply">
</form>
<% } %>
</body>
</html>
