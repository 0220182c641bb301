<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_CONTROL_LIST (ServiceControlList, SCL_GROUP): the services (and their hosts) the users of one
     ISB group may reach through the ISB (service_control); at most ISB_MAX_REGIST entries. --%>
<%
	ServiceControlInfo sc = (ServiceControlInfo) request.getAttribute("SERVICE_CONTROL_INFO");
	String group = (String) request.getAttribute("SCL_GROUP");
	Object name = request.getAttribute("SCL_NAME");
	int count = sc == null ? 0 : sc.size();
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service control</title></head>
<body>
<h3 id="HANDLER">Service control</h3>
<p>Group <%= e(group) %>: <%= name == null ? "" : name %></p>
<% if (sc == null || count < sc.getIsbMaxRegist()) { %>
<p><a id="new" href="<%= href(M, cred, "ServiceControlInput", "SCL_GROUP", group, "SERVICE_NO", "", "HOST_NAME", "") %>">New entry</a></p>
<% } else { %>
<p>At most <%= sc.getIsbMaxRegist() %> entries may be registered.</p>
<% } %>
<table id="SERVICE_CONTROL" border="1" cellspacing="0" cellpadding="3">
<tr><th>Service</th><th>Host</th><th></th></tr>
<%
	if (rewind(sc)) {
		while (next(sc)) {
			String no = col(sc, "SERVICE_NO");
			String host = col(sc, "HOST_NAME");
%>
<tr><td><%= e(col(sc, "SERVICE_NAME")) %></td><td><%= e(host) %></td>
<td><a href="<%= href(M, cred, "ServiceControlInput", "SCL_GROUP", group, "SERVICE_NO", no, "HOST_NAME", host) %>">Edit</a>
 <a href="<%= href(M, cred, "ServiceControlDelete", "SCL_GROUP", group, "SERVICE_NO", no, "HOST_NAME", host) %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
<%
		}
	}
%>
</table>
<p><a href="<%= href(M, cred, "ServiceGroupList") %>">Service groups</a></p>
</body></html>
