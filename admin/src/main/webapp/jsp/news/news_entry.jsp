<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.News" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.NewsEntry (NewsInput COMMIT / UPDATE / INSERT done; request OPERATION says which) and JSP.News_Delete
     (NewsDelete): what was done, then the group's news (session NEWS). --%>
<%!
	/** a news title; the placeholder row of a group (title db.noNews) in the words of the bundle "news" */
	private static String title(String t) {
		return "db.noNews".equals(t) ? java.util.ResourceBundle.getBundle("news", Utilities.getAdminLocale()).getString(t) : t;
	}
%>
<%
	News news = (News) session.getAttribute("NEWS");
	String op = (String) request.getAttribute("OPERATION");
	String done = "COMMIT".equals(op) ? "The news to show was set." : "UPDATE".equals(op) ? "The news was updated."
			: "INSERT".equals(op) ? "The news was added." : "The news was deleted.";
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>News</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">News</h3>
<p id="RESULT"><%= done %></p>
<% if (news != null) { %>
<ul id="NEWS_LIST">
<% news.beforeFirst(); while (news.next()) { %><li><%= esc(col(news, "NEWS_GROUP")) %>: <%= esc(title(col(news, "NEWS_TITLE"))) %></li><% } news.beforeFirst(); %>
</ul>
<% } %>
<p><a href="<%= href(manager, cred, "NewsList", "GROUP_ID", news == null ? "" : news.getGroup_ID()) %>">News list</a></p>
</body>
</html>
