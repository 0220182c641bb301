<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.WIN_DOMAIN_INFO_INPUT (WinDomainInfoInput, USER_ID, GROUP_ID; the user list's domain clear button): the
     Windows domain accounts the auth server stored for the user's login IDs (win_account, WinDomainAuthServer);
     the ticked ones (DOMAIN_INFO<i> = "<login ID>&<domain>", DOMAIN_INFO_NO = count) are cleared by
     WinDomainInfoEntry. DOMAIN_INFO "null": none stored. --%>
<%
	String userId = (String) request.getAttribute("USER_ID");
	String groupId = (String) request.getAttribute("GROUP_ID");
	User u = (User) request.getAttribute("WIN_ACCOUNT_LIST");
	int n = 0;
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Windows domain accounts</title></head>
<body>
<h3 id="HANDLER">Windows domain accounts of <%= e(userId) %></h3>
<% if (u == null || "null".equals(request.getAttribute("DOMAIN_INFO"))) { %>
<p id="NO_DOMAIN_INFO">No Windows domain account is stored for this user.</p>
<% } else { %>
<%= form(M, cred, "WinDomainInfoEntry", false) %>
<%= hidden("USER_ID", userId) %>
<%= hidden("GROUP_ID", groupId) %>
<table id="WIN_ACCOUNT" border="1" cellspacing="0" cellpadding="3">
<tr><th>Clear</th><th>Login ID</th><th>Domain</th></tr>
<%
	List aliases = u.getAlias();
	for (int i = 0; aliases != null && i < aliases.size(); i++) {
		Alias a = (Alias) aliases.get(i);
		List accounts = a.getWin_account_model();
		for (int j = 0; accounts != null && j < accounts.size(); j++) {
			WinAccount w = (WinAccount) accounts.get(j);
%>
<tr><td><%= check("DOMAIN_INFO" + n, a.getLoginID() + "&" + w.getDomainName(), false) %></td><td><%= e(a.getLoginID()) %></td><td><%= e(w.getDomainName()) %></td></tr>
<%
			n++;
		}
	}
%>
</table>
<%= hidden("DOMAIN_INFO_NO", String.valueOf(n)) %>
<input type="submit" value="Clear">
</form>
<% } %>
<p><a href="<%= href(M, cred, "UserList") %>">Users</a></p>
</body></html>
