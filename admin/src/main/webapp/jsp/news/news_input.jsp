<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.News" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.News_Input (NewsInput OPERATION=list: edit a news, session OPERATION UPDATE; Ilist: a new one,
     session OPERATION INSERT): title and six comment lines, posted to NewsInput with that OPERATION. --%>
<%
	News news = (News) session.getAttribute("NEWS");
	String op = (String) session.getAttribute("OPERATION");
	boolean update = "UPDATE".equals(op);
	if (update) {
		news.beforeFirst();
		news.next();
	}
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>News</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN"><%= update ? "Edit news " + esc(col(news, "NEWS_GROUP")) : "New news" %> (group <%= esc(news.getGroup_ID()) %>)</h3>
<form name="NEWS" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "NewsInput") %><%= hidden("CRED", cred) %><%= hidden("OPERATION", update ? "UPDATE" : "INSERT") %>
<%= hidden("GROUP_ID", news.getGroup_ID()) %><%= hidden("NEWS_GROUP", update ? col(news, "NEWS_GROUP") : "") %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Title</th><td><input type="text" name="NEWS_TITLE" size="60" value="<%= update ? esc(col(news, "NEWS_TITLE")) : "" %>"></td></tr>
<% for (int i = 1; i <= 6; i++) { %>
<tr><th align="left">Line <%= i %></th><td><input type="text" name="NEWS_COMMENT<%= i %>" size="60" value="<%= update ? esc(col(news, "NEWS_COMMENT" + i)) : "" %>"></td></tr>
<% } %>
</table>
<input type="submit" value="<%= update ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(manager, cred, "NewsList", "GROUP_ID", news.getGroup_ID()) %>">News list</a></p>
</body>
</html>
