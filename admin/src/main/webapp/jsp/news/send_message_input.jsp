<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.SendMessage" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.SendMessageInput (SendMessageInput): the mail texts the console sends (send_message rows of the login's
     kind: 1 administrator, 2 audit): per row i (1..SendMessageNumber) ID, SEND_FLAG, SUBJECT, CONTENT,
     LOGIN_ID_FLAG, PASSWORD_FLAG, TO_USER, APPEND_MAIL (one address a line), NECE_MAIL (the address that must
     get it; required for the password analysis mail, ID 4). Posted to SendMessageEntry. --%>
<%
	SendMessage sm = (SendMessage) request.getAttribute("sendMessage");
	int n = 0;
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Mail texts</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Mail texts</h3>
<form name="SENDMESSAGE" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "SendMessageEntry") %><%= hidden("CRED", cred) %><%= hidden("OPERATION", "update") %>
<%
	sm.beforeFirst();
	while (sm.next()) {
		n++;
		String id = col(sm, "ID");
%>
<h4><%= esc(col(sm, "NAME")) %> <small><%= esc(col(sm, "EXPLANATION")) %></small></h4>
<%= hidden("ID" + n, id) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Send</th><td><%= check("SEND_FLAG" + n, "1".equals(col(sm, "SEND_FLAG"))) %></td></tr>
<tr><th align="left">Subject</th><td><input type="text" name="SUBJECT<%= n %>" size="60" value="<%= esc(col(sm, "SUBJECT")) %>"></td></tr>
<tr><th align="left">Text</th><td><textarea name="CONTENT<%= n %>" rows="6" cols="60"><%= esc(col(sm, "CONTENT")) %></textarea></td></tr>
<tr><th align="left">With the login ID</th><td><%= check("LOGIN_ID_FLAG" + n, "1".equals(col(sm, "LOGIN_ID_FLAG"))) %></td></tr>
<tr><th align="left">With the password</th><td><%= check("PASSWORD_FLAG" + n, "1".equals(col(sm, "PASSWORD_FLAG"))) %></td></tr>
<tr><th align="left">To the user</th><td><%= check("TO_USER" + n, "1".equals(col(sm, "TO_USER"))) %></td></tr>
<% if ("4".equals(id)) { %>
<tr><th align="left">Address that must get it</th><td><input type="text" name="NECE_MAIL<%= n %>" size="40" value="<%= sm.getNecessarMailForInput(1) %>"></td></tr>
<tr><th align="left">Other addresses (one a line)</th><td><textarea name="APPEND_MAIL<%= n %>" rows="3" cols="40"><%= sm.getNecessarMailForInput(2).trim() %></textarea></td></tr>
<% } else { %>
<tr><th align="left">Other addresses (one a line)</th><td><textarea name="APPEND_MAIL<%= n %>" rows="3" cols="40"><%= sm.getAppendMailForInput() %></textarea></td></tr>
<% } %>
</table>
<%
	}
	sm.beforeFirst();
%>
<%= hidden("SendMessageNumber", String.valueOf(n)) %>
<input type="submit" value="Save">
</form>
</body>
</html>
