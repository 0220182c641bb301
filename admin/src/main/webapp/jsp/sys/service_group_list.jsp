<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Hashtable" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_GROUP_LIST (ServiceGroupList): the ISB groups (service_group, numbered 1..N; a user's
     usermaster.ISB_GROUP) with the services each may use (CONTROL_INFO: group -> ServiceControlInfo); links
     to a group's service control list and to the group settings. --%>
<%
	ServiceGroup sg = (ServiceGroup) request.getAttribute("SERVICE_GROUP");
	Hashtable ctl = (Hashtable) request.getAttribute("CONTROL_INFO");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service groups</title></head>
<body>
<h3 id="HANDLER">Service groups</h3>
<p><a href="<%= href(M, cred, "ServiceGroupInput") %>">Edit the groups</a></p>
<table id="SERVICE_GROUP" border="1" cellspacing="0" cellpadding="3">
<tr><th>Group</th><th>Name</th><th>Valid</th><th>Internet</th><th>Services</th><th></th></tr>
<%
	if (rewind(sg)) {
		while (next(sg)) {
			String g = col(sg, "SCL_GROUP");
			ServiceControlInfo sc = ctl == null ? null : (ServiceControlInfo) ctl.get(g);
			StringBuffer services = new StringBuffer();
			if (rewind(sc)) {
				while (next(sc)) {
					services.append(e(col(sc, "SERVICE_NAME"))).append(" (").append(e(col(sc, "HOST_NAME"))).append(")<br>");
				}
			}
%>
<tr><td><%= e(g) %></td><td><%= e(col(sg, "SCL_NAME")) %></td><td><%= "1".equals(col(sg, "INVALID_FLAG")) ? "invalid" : "valid" %></td>
<td><%= "1".equals(col(sg, "INTERNET_FLAG")) ? "yes" : "no" %></td><td><%= services %></td>
<td><a href="<%= href(M, cred, "ServiceControlList", "SCL_GROUP", g) %>">Service control</a></td></tr>
<%
		}
	}
%>
</table>
</body></html>
