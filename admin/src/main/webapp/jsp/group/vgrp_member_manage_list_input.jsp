<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VgrpMemberManageListInput (VgroupMemberManagement OPERATION=entryList / expulsionList): many users at once.
     Request OPERATION (entry: the users to add, expulsion: the members to remove), VGROUP_ID, USER (bean.User:
     USER_ID, NAME, GROUP_ID; on entry every plain user, on expulsion the members), HASH_USER_VGROUP_LIST (entry: keys
     USER_ID + GROUP_ID of those already members, left out here), HASH_VGRP_BELONG (USER_ID + realm separator +
     GROUP_ID -> BitSet of the user's virtual groups). Posts to VgroupMemberManagementList: the ticked users as
     USER0..USERn (their user IDs) and USER_NUM = n. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	String id = (String) request.getAttribute("VGROUP_ID");
	boolean entry = "entry".equals(op);
	User users = (User) request.getAttribute("USER");
	Hashtable members = (Hashtable) request.getAttribute("HASH_USER_VGROUP_LIST");
	Hashtable belong = (Hashtable) request.getAttribute("HASH_VGRP_BELONG");
	String sep = jp.co.caldabex.nanako.util.Utils.getRelmeSeparator();
	int n = 0;
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Members</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN"><%= entry ? "Add users to the virtual group" : "Remove members from the virtual group" %></h3>
<form name="LIST" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "VgroupMemberManagementList") %><%= hidden("OPERATION", entry ? "entry" : "expulsion") %><%= hidden("VGROUP_ID", id) %><%= hidden("CRED", cred) %>
<table id="USERS" border="1" cellspacing="0" cellpadding="2">
<tr><th></th><th>User ID</th><th>Group</th><th>Name</th><th>Virtual groups</th></tr>
<%
	if (users != null) {
		users.beforeFirst();
		while (users.next()) {
			String uid = col(users, "USER_ID"), gid = col(users, "GROUP_ID");
			if (entry && members != null && members.containsKey(uid + gid)) {
				continue;
			}
			Object bs = (belong == null) ? null : belong.get(uid + sep + gid);
%>
<tr><td><input type="checkbox" name="USER<%= n %>" value="<%= esc(uid) %>"></td><td><%= esc(uid) %></td><td><%= esc(gid) %></td>
<td><%= esc(col(users, "NAME")) %></td><td><%= bs instanceof BitSet ? ((BitSet) bs).cardinality() : 0 %></td></tr>
<%
			n++;
		}
		users.beforeFirst();
	}
%>
</table>
<%= hidden("USER_NUM", String.valueOf(n)) %>
<% if (n == 0) { %><p id="NONE"><%= entry ? "Every user is already a member." : "The virtual group has no members." %></p>
<% } else { %><input type="submit" value="<%= entry ? "Add the ticked users" : "Remove the ticked members" %>"><% } %>
</form>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">Members</a></p>
</body>
</html>
