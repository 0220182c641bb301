<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_ATTRIBUTE_LIST (RadiusAttributeList, CLIENT_ID): the RADIUS attributes the auth server returns
     for a login through this client (TokenConfirmation): attribute key and the user data mapped to its value
     (ATTRIBUTE_MAP labels) or a fixed value; REGIST false = the limit REGIST_NUM is reached. --%>
<%
	String clientId = (String) request.getAttribute("RADIUS_CLIENT_ID");
	RadiusClient rc = (RadiusClient) request.getAttribute("RADIUS_CLIENT");
	RadiusAttribute ra = (RadiusAttribute) request.getAttribute("RADIUS_ATTRIBUTE");
	RadiusAttributeMap map = (RadiusAttributeMap) request.getAttribute("ATTRIBUTE_MAP");
	BeanBoolean regist = (BeanBoolean) request.getAttribute("REGIST");
	first(rc);
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>RADIUS attributes</title></head>
<body>
<h3 id="HANDLER">RADIUS attributes</h3>
<p>Client: <%= e(col(rc, "CLIENT_NAME")) %> (<%= e(col(rc, "IP_ADDRESS")) %>)</p>
<% if (regist != null && Boolean.TRUE.equals(regist.bln)) { %>
<p><a id="new" href="<%= href(M, cred, "RadiusAttributeInput", "OPERATION", "insert", "CLIENT_ID", clientId) %>">New attribute</a></p>
<% } else { %>
<p>At most <%= e(request.getAttribute("REGIST_NUM")) %> attributes may be registered.</p>
<% } %>
<table id="RADIUS_ATTRIBUTE" border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><th>Attribute</th><th>Value</th><th>Valid</th><th></th></tr>
<%
	if (rewind(ra)) {
		while (next(ra)) {
			String id = col(ra, "ATTRIBUTE_ID");
			String mapValue = col(ra, "MAP_VALUE");
%>
<tr><td><%= e(col(ra, "ATTRIBUTE_NAME")) %></td><td><%= e(col(ra, "ATTRIBUTE_KEY")) %></td>
<td><%= map == null ? e(mapValue) : map.getStringForHtml(mapValue) %><%= "INPUT".equals(mapValue) ? ": " + e(col(ra, "MAP_VALUE_INPUT")) : "" %></td>
<td><%= "1".equals(col(ra, "INVALID_FLAG")) ? "invalid" : "valid" %></td>
<td><a href="<%= href(M, cred, "RadiusAttributeInput", "OPERATION", "update", "CLIENT_ID", clientId, "ATTRIBUTE_ID", id) %>">Edit</a>
 <a href="<%= href(M, cred, "RadiusAttributeEntry", "OPERATION", "delete", "CLIENT_ID", clientId, "ATTRIBUTE_ID", id) %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
<%
		}
	}
%>
</table>
<p><a href="<%= href(M, cred, "RadiusClientList") %>">RADIUS clients</a></p>
</body></html>
