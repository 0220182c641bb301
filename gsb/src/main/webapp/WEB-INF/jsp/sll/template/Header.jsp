<%--
  Header of the plain SLL template (sll/template/default.properties, sll.LoginTemplate): the
  page heading, for the login or the password change (login.template.status).
--%><%@ page pageEncoding="UTF-8" import="jp.co.caldabex.securitybox.sll.LoginTemplate" %><%
	LoginTemplate t = new LoginTemplate("default");
%><h2><%= t.isPswdChange(request) ? "Password change" : "SSL-VPN login" %></h2>
