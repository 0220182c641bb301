<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>System</title></head><body>
<h1>Passwords</h1>
<%@ include file="header.jspf" %>
<form method="post" action="<%= S %>" id="pwdForm">
<input type="hidden" name="HANDLER" value="SystemPwdChange">
<table>
<tr><th>Current root password</th><td><input type="password" name="EXIST_ROOT_PWD"></td></tr>
<tr><th>New root password</th><td><input type="password" name="ROOT_PWD1"> again <input type="password" name="ROOT_PWD2"></td></tr>
<tr><th>New smxd password</th><td><input type="password" name="SMXD_PWD1"> again <input type="password" name="SMXD_PWD2"></td></tr>
</table>
<input type="submit" value="Change">
</form>
</body></html>
