<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ATTACKLOCK_AUTO_CANCELL_INPUT (AttackLockAutoCancellInput): the automatic cancel of attack locks
     (ALAC, setup_info): on/off, the interval (INTERVAL: unit M or H and the number, e.g. M15), the password
     reset with it. AttackLockAutoCancellEntry stores it and registers the job on the auth hosts. --%>
<% AttackLockAutoCancell alac = (AttackLockAutoCancell) request.getAttribute("ALAC"); %>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Automatic attack-lock cancel</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Automatic attack-lock cancel</h3>
<form name="ALAC" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "AttackLockAutoCancellEntry") %><%= hidden("CRED", cred) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Cancel attack locks automatically</th><td><%= check("ATTACK_LOCK_AUTO_CANCELL", alac.isAttacklockAutoCancell()) %></td></tr>
<tr><th align="left">Every</th><td><select name="INTERVAL"><%= alac.getSelectOption() %></select></td></tr>
<tr><th align="left">Reset the password too</th><td><%= check("PW_RESET", alac.isPwReset()) %></td></tr>
</table>
<input type="submit" value="Set">
</form>
</body>
</html>
