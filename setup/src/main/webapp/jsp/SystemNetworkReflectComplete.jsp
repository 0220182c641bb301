<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>System</title></head><body>
<h1>Network settings applied</h1>
<%@ include file="header.jspf" %>
<% BeanBoolean err = (BeanBoolean) request.getAttribute("ERROR_FLAG"); %>
<p id="result"><%= err != null && err.bln.booleanValue() ? "Failed: " + h(msg((String) request.getAttribute("RESULTMSG"))) : "The settings were applied." %></p>
<p>Restart needed: <span id="reboot"><%= ((BeanBoolean) request.getAttribute("REBOOT_FLAG")).bln %></span>; network restart needed: <span id="restart"><%= ((BeanBoolean) request.getAttribute("RESTART_FLAG")).bln %></span></p>
</body></html>
