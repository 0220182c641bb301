<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RADIUS_ATTRIBUTE_INPUT (RadiusAttributeInput, OPERATION insert/update, CLIENT_ID [, ATTRIBUTE_ID]): one
     RADIUS attribute: name, attribute key, the user data its value comes from (MAP_VALUE, one of
     ATTRIBUTE_MAP.MAP_KEY_LIST; INPUT = the fixed value MAP_VALUE_INPUT), invalid; sent to RadiusAttributeEntry. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	String clientId = (String) request.getAttribute("RADIUS_CLIENT_ID");
	RadiusClient rc = (RadiusClient) request.getAttribute("RADIUS_CLIENT");
	RadiusAttribute ra = (RadiusAttribute) request.getAttribute("RADIUS_ATTRIBUTE");
	RadiusAttributeMap map = (RadiusAttributeMap) request.getAttribute("ATTRIBUTE_MAP");
	boolean edit = "update".equals(op) && first(ra);
	String mapValue = edit ? col(ra, "MAP_VALUE") : "";
	first(rc);
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>RADIUS attribute</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit RADIUS attribute" : "New RADIUS attribute" %></h3>
<p>Client: <%= e(col(rc, "CLIENT_NAME")) %> (<%= e(col(rc, "IP_ADDRESS")) %>)</p>
<%= form(M, cred, "RadiusAttributeEntry", false) %>
<%= hidden("OPERATION", op) %>
<%= hidden("CLIENT_ID", clientId) %>
<%= hidden("ATTRIBUTE_ID", request.getAttribute("RADIUS_ATTRIBUTE_ID")) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("ATTRIBUTE_NAME", edit ? col(ra, "ATTRIBUTE_NAME") : "", 40) %></td></tr>
<tr><th>Attribute</th><td><%= text("ATTRIBUTE_KEY", edit ? col(ra, "ATTRIBUTE_KEY") : "", 40) %> (e.g. Filter-Id, Class)</td></tr>
<tr><th>Value from</th><td><select name="MAP_VALUE">
<% if (map != null) { for (int i = 0; i < map.MAP_KEY_LIST.size(); i++) { String k = map.MAP_KEY_LIST.get(i); %>
<option value="<%= e(k) %>"<%= on(k, mapValue, "selected") %>><%= map.getStringForHtml(k) %></option>
<% } } %></select></td></tr>
<tr><th>Fixed value</th><td><%= text("MAP_VALUE_INPUT", edit ? col(ra, "MAP_VALUE_INPUT") : "", 40) %> (when the value is fixed)</td></tr>
<tr><th>Invalid</th><td><%= check("INVALID_FLAG", "1", edit && "1".equals(col(ra, "INVALID_FLAG"))) %></td></tr>
</table>
<input type="submit" value="<%= edit ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "RadiusAttributeList", "CLIENT_ID", clientId) %>">RADIUS attributes</a></p>
</body></html>
