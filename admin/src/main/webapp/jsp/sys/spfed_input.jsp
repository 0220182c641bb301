<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SPFED_INPUT (SpFedInput, OPERATION insert/update): one federation: the service provider (SP_NAME: its
     id; STR_SP_NAME its name), the user and the user's group, and what is sent as the user's ID there:
     MAP_SELECT 1 = an item of the user (MAP_VALUE), 2 = a fixed value (MAP_VALUE_INPUT). Sent to SpFedEntry. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	SpFedSearchList fed = (SpFedSearchList) request.getAttribute("SP_FEDERATION");
	SPInfo sp = (SPInfo) request.getAttribute("SP_INFO");
	SpFedMap map = (SpFedMap) request.getAttribute("SP_FEDMAP");
	Map groups = (Map) request.getAttribute("GROUP_MAP");
	boolean edit = "update".equals(op) && first(fed);
	String spId = edit ? col(fed, "SP_ID") : "";
	String groupId = edit ? col(fed, "GROUP_ID") : "100";
	String type = edit ? col(fed, "FEDERATION_TYPE") : "";
	String value = edit ? col(fed, "FEDERATION_VALUE") : "";
	boolean fixed = edit && (map == null || !map.isMapKey(value));
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Federation</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit federation" : "New federation" %></h3>
<%= form(M, cred, "SpFedEntry", false) %>
<%= hidden("OPERATION", op) %><%= hidden("SP_FEDERATION_NO", edit ? col(fed, "SP_FEDERATION_NO") : "0") %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Service provider</th><td><select name="SP_NAME" onchange="this.form.STR_SP_NAME.value=this.options[this.selectedIndex].text">
<% String firstName = null; if (rewind(sp)) { while (next(sp)) { if (firstName == null || spId.equals(col(sp, "SP_ID"))) { firstName = col(sp, "SP_NAME"); } %>
<option value="<%= e(col(sp, "SP_ID")) %>"<%= on(col(sp, "SP_ID"), spId, "selected") %>><%= e(col(sp, "SP_NAME")) %></option>
<% } } %></select><%= hidden("STR_SP_NAME", firstName) %></td></tr>
<tr><th>User ID</th><td><%= text("USER_ID", edit ? col(fed, "USER_ID") : "", 30) %></td></tr>
<tr><th>Group</th><td><select name="GROUP_ID">
<% if (groups != null) { for (Iterator it = groups.entrySet().iterator(); it.hasNext();) { Map.Entry en = (Map.Entry) it.next(); %>
<option value="<%= en.getKey() %>"<%= on(en.getKey(), groupId, "selected") %>><%= e(((jp.co.caldabex.nanako.admin.model.Group) en.getValue()).getGroupName()) %></option>
<% } } %></select></td></tr>
<tr><th>ID sent to the provider</th><td>
<label><input type="radio" name="MAP_SELECT" value="1"<%= fixed ? "" : " checked" %>>the user's</label>
<select name="MAP_VALUE">
<% for (int i = 0; map != null && i < map.getMapSize(); i++) { %><option value="<%= e(map.getStringForDB(i)) %>"<%= on(map.getStringForDB(i), value, "selected") %>><%= map.getStringForHtml(i) %></option>
<% } %></select><br>
<label><input type="radio" name="MAP_SELECT" value="2"<%= fixed ? " checked" : "" %>>this value</label>
<%= text("MAP_VALUE_INPUT", fixed ? value : "", 40) %></td></tr>
</table>
<input type="submit" value="<%= edit ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "new") %>">Federations</a></p>
</body></html>
