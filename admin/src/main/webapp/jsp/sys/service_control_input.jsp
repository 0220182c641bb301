<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_CONTROL_INPUT (ServiceControlInput, SCL_GROUP, SERVICE_NO, HOST_NAME; both empty = insert): one
     service control entry of an ISB group: the service (SERVICE_INFO) and the host it may be reached on (a
     name this machine resolves or an address); the old pair goes along for an update. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	String group = (String) request.getAttribute("SCL_GROUP");
	String no = (String) request.getAttribute("SERVICE_NO");
	String host = (String) request.getAttribute("HOST_NAME");
	Object name = request.getAttribute("SCL_NAME");
	ServiceInfo si = (ServiceInfo) request.getAttribute("SERVICE_INFO");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service control</title></head>
<body>
<h3 id="HANDLER"><%= "update".equals(op) ? "Edit service control entry" : "New service control entry" %></h3>
<p>Group <%= e(group) %>: <%= name == null ? "" : name %></p>
<%= form(M, cred, "ServiceControlEntry", false) %>
<%= hidden("OPERATION", op) %>
<%= hidden("SCL_GROUP", group) %>
<%= hidden("OLD_SERVICE_NO", no) %>
<%= hidden("OLD_HOST_NAME", host) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Service</th><td><select name="SERVICE_NO"><option value="">(choose)</option>
<% if (rewind(si)) { while (next(si)) { %><%= si.getSelectOption(no) %>
<% } } %></select></td></tr>
<tr><th>Host</th><td><%= text("HOST_NAME", host, 32) %></td></tr>
</table>
<input type="submit" value="<%= "update".equals(op) ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "ServiceControlList", "SCL_GROUP", group) %>">Service control</a></p>
</body></html>
