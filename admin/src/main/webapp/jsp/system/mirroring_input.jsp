<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.Mirroring" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.MirroringInput (MirroringInput): the two mirroring servers (table mirroring; MIRROR of the session);
     sent to MirroringExecute as IP_ADDRESS0 / IP_ADDRESS1. --%>
<% Mirroring m = (Mirroring) session.getAttribute("MIRROR"); %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Mirroring</title></head>
<body>
<h3 id="HANDLER">Mirroring</h3>
<%= form(M, cred, "MirroringExecute", false) %><%= hidden("OPERATION", "entry") %>
<table border="1" cellspacing="0" cellpadding="3">
<% for (int i = 0; i < 2; i++) { %><tr><th>Server <%= i + 1 %></th><td><%= text("IP_ADDRESS" + i, m == null ? "" : m.getServer(i), 30) %></td></tr><% } %>
</table>
<input type="submit" value="Save">
</form>
</body></html>
