<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SERVICE_GROUP_INPUT (ServiceGroupInput): every ISB group at once: name (SCL_GROUP<n>), invalid
     (INVALID_FLAG<n> = 1), internet access (INTERNET_FLAG<n> = 1), n = 1..count; sent to ServiceGroupEntry. --%>
<%
	ServiceGroup sg = (ServiceGroup) request.getAttribute("SERVICE_GROUP");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service groups</title></head>
<body>
<h3 id="HANDLER">Edit service groups</h3>
<%= form(M, cred, "ServiceGroupEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Group</th><th>Name</th><th>Invalid</th><th>Internet</th></tr>
<%
	if (rewind(sg)) {
		while (next(sg)) {
			String g = col(sg, "SCL_GROUP");
%>
<tr><td><%= e(g) %></td><td><%= text("SCL_GROUP" + g, col(sg, "SCL_NAME"), 32) %></td>
<td><%= check("INVALID_FLAG" + g, "1", "1".equals(col(sg, "INVALID_FLAG"))) %></td>
<td><%= check("INTERNET_FLAG" + g, "1", "1".equals(col(sg, "INTERNET_FLAG"))) %></td></tr>
<%
		}
	}
%>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= href(M, cred, "ServiceGroupList") %>">Service groups</a></p>
</body></html>
