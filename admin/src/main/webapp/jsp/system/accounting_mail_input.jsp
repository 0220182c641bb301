<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ACCOUNTING_MAIL_INPUT (AccountingMailInput): the monthly accounting mail (accounting_mail: send_flag,
     subject, append_mail = the addresses separated by ";"); sent to AccountingMailEntry (MAIL_FLAG, SUBJECT,
     MAIL_ADDRESS one a line). --%>
<% Object a = request.getAttribute("ACCOUNTING_MAIL"); first(a); java.sql.ResultSet r = (java.sql.ResultSet) a; %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Accounting mail</title></head>
<body>
<h3 id="HANDLER">Accounting mail</h3>
<%= form(M, cred, "AccountingMailEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Sent</th><td><%= check("MAIL_FLAG", "1", "1".equals(col(r, "SEND_FLAG"))) %></td></tr>
<tr><th>Subject</th><td><%= text("SUBJECT", col(r, "SUBJECT"), 40) %></td></tr>
<tr><th>Addresses (one a line)</th><td><textarea name="MAIL_ADDRESS" rows="4" cols="40"><%= e(col(r, "APPEND_MAIL").replace(';', '\n')) %></textarea></td></tr>
</table>
<input type="submit" value="Update">
</form>
</body></html>
