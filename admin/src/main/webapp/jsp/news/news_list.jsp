<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.News" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.News_List (NewsList; GROUP_ID: the group whose news an administrator of the admin group edits, 100 by
     default): the group's news (session NEWS: NEWS_GROUP = slot, NEWS_TITLE; getChecked_News_ID = the slot shown
     to the group's users, getAdmin_News = whether the master news of group 100 is shown instead), the master
     news (NEWS_AD). Choosing a slot and "Publish" posts NewsInput OPERATION=COMMIT (CNT, ADMIN_NEWS, MAIL_FLAG:
     also mail it to the group's users). --%>
<%!
	/** a news title; the placeholder row of a group (title db.noNews) in the words of the bundle "news" */
	private static String title(String t) {
		return "db.noNews".equals(t) ? java.util.ResourceBundle.getBundle("news", Utilities.getAdminLocale()).getString(t) : t;
	}
%>
<%
	News news = (News) session.getAttribute("NEWS");
	News master = (News) request.getAttribute("NEWS_AD");
	String checked = news.getChecked_News_ID();
	boolean adminNews = "1".equals(news.getAdmin_News());
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>News</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">News of group <span id="GROUP"><%= esc(news.getGroup_ID()) %></span> <%= esc(news.getGroup_Name()) %></h3>
<form name="GROUPSEL" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "NewsList") %><%= hidden("CRED", cred) %>
Group ID <%= text("GROUP_ID", news.getGroup_ID()) %> <input type="submit" value="Show">
</form>
<form name="NEWS" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "NewsInput") %><%= hidden("CRED", cred) %><%= hidden("OPERATION", "COMMIT") %><%= hidden("GROUP_ID", news.getGroup_ID()) %>
<table id="NEWS_LIST" border="1" cellspacing="0" cellpadding="3">
<tr><th>Shown</th><th>No.</th><th>Title</th><th></th></tr>
<tr><td><input type="radio" name="CNT" value="0"<%= "0".equals(checked) ? " checked" : "" %>></td><td>-</td><td>(no news)</td><td></td></tr>
<%
	news.beforeFirst();
	while (news.next()) {
		String slot = col(news, "NEWS_GROUP");
%>
<tr><td><input type="radio" name="CNT" value="<%= esc(slot) %>"<%= slot.equals(checked) ? " checked" : "" %>></td><td><%= esc(slot) %></td><td><%= esc(title(col(news, "NEWS_TITLE"))) %></td>
<td><a href="<%= href(manager, cred, "NewsInput", "OPERATION", "list", "GROUP", slot, "GROUP_ID", news.getGroup_ID()) %>">Edit</a>
 <a href="<%= href(manager, cred, "NewsDelete", "GROUP", slot, "GROUP_ID", news.getGroup_ID()) %>">Delete</a></td></tr>
<%
	}
	news.beforeFirst();
%>
</table>
<% if (!"100".equals(news.getGroup_ID())) { %>
<p><label><input type="checkbox" name="ADMIN_NEWS" value="1"<%= adminNews ? " checked" : "" %>>show the master news (group 100) to this group instead</label></p>
<% } else { %><%= hidden("ADMIN_NEWS", "0") %><% } %>
<p><label><input type="checkbox" name="MAIL_FLAG" value="1">also mail the news to the group's users</label></p>
<input type="submit" value="Publish">
</form>
<p><a href="<%= href(manager, cred, "NewsInput", "OPERATION", "Ilist", "GROUP_ID", news.getGroup_ID()) %>">New news</a></p>
<% if (master != null && master.size() > 0) { master.beforeFirst(); master.next(); %>
<h4>Master news (group 100)</h4>
<p id="MASTER_NEWS"><b><%= esc(title(col(master, "NEWS_TITLE"))) %></b><br>
<% for (int i = 1; i <= 6; i++) { String c = col(master, "NEWS_COMMENT" + i); if (c.length() > 0) { %><%= esc(c) %><br><% } } %></p>
<% master.beforeFirst(); } %>
</body>
</html>
