<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.ATTACK_LOCK_CANCEL (AttackLockCancel, AttackLockCancelAll): request STATUS 0 = the attack lock of
     CANCEL_LOGIN_ID was cancelled, 1 = no such login ID, 2 = that login was not attack-locked, 3 = every attack
     lock was cancelled (AttackLockCancelAll). A form cancels the lock of another login ID. --%>
<%
	String status = (String) request.getAttribute("STATUS");
	String id = (String) request.getAttribute("CANCEL_LOGIN_ID");
	String msg = "0".equals(status) ? "The attack lock of " + esc(id) + " was cancelled."
			: "1".equals(status) ? "No user has the login ID " + esc(id) + "."
			: "2".equals(status) ? esc(id) + " is not attack-locked."
			: "3".equals(status) ? "Every attack lock was cancelled." : "";
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Attack lock</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Attack lock</h3>
<p id="RESULT" class="status<%= esc(status) %>"><%= msg %></p>
<form name="CANCEL" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "AttackLockCancel") %><%= hidden("CRED", cred) %>
Login ID <%= text("CANCEL_LOGIN_ID", "") %> <input type="submit" value="Cancel its attack lock">
</form>
<p><a href="<%= href(manager, cred, "AttackLockCancelAll") %>">Cancel every attack lock</a> |
<a href="<%= href(manager, cred, "UserList") %>">User list</a></p>
</body>
</html>
