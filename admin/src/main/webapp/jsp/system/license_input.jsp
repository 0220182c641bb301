<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.LicenseInput (LicenseInput): the licence in force (activ: valid until, auth: users licensed, userCNT /
     userVacancy: users and users left, serial) and the form of a new licence: activation, authentication and
     serial code, each in six fields, sent to LicenseEntry (which refuses a code that does not decode: LIC001). --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Licence</title></head>
<body>
<h3 id="HANDLER">Licence</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Serial</th><td id="serial"><%= request.getAttribute("serial") == null ? "(no licence entered)" : e(request.getAttribute("serial")) %></td></tr>
<tr><th>Valid until</th><td><%= e(request.getAttribute("activ")) %></td></tr>
<tr><th>Users licensed</th><td><%= e(request.getAttribute("auth")) %></td></tr>
<tr><th>Users</th><td><%= e(request.getAttribute("userCNT")) %> (<%= e(request.getAttribute("userVacancy")) %> left)</td></tr>
</table>
<h4>Enter a licence</h4>
<%= form(M, cred, "LicenseEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<% String[][] f = { { "ACTIVATION_CODE", "Activation code" }, { "AUTHENTICATION_CODE", "Authentication code" }, { "SERIAL_CODE", "Serial code" } };
for (String[] c : f) { %><tr><th><%= c[1] %></th><td><% for (int i = 0; i < 6; i++) { %><%= i > 0 ? "-" : "" %><%= text(c[0] + i, "", 5) %><% } %></td></tr><% } %>
</table>
<input type="submit" value="Enter">
</form>
</body></html>
