<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.util.ValidationException" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.VgrpMemberManageListEntry (VgroupMemberManagementList): the result of adding (OPERATION=entry) or removing
     (expulsion) many users. Request VGROUP_ID, SUCCESS_USER (Vector of the user IDs done), VALIDEX_USER (Hashtable:
     user ID -> the ValidationException that refused it; entry only). --%>
<%
	String id = (String) request.getAttribute("VGROUP_ID");
	boolean entry = "entry".equals(request.getAttribute("OPERATION"));
	List ok = (List) request.getAttribute("SUCCESS_USER");
	Hashtable bad = (Hashtable) request.getAttribute("VALIDEX_USER");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Members</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Members</h3>
<p id="RESULT"><%= entry ? "Added" : "Removed" %>: <span id="SUCCESS"><%= ok == null ? 0 : ok.size() %></span><%= entry ? ", refused: <span id=\"FAILED\">" + (bad == null ? 0 : bad.size()) + "</span>" : "" %></p>
<% if (ok != null && !ok.isEmpty()) { %><ul id="DONE"><% for (Object u : ok) { %><li><%= esc(u) %></li><% } %></ul><% } %>
<% if (bad != null && !bad.isEmpty()) { %>
<table id="REFUSED" border="1" cellspacing="0" cellpadding="2">
<tr><th>User ID</th><th>Why</th></tr>
<%
	for (Object k : new TreeSet(bad.keySet())) {
		ValidationException ve = (ValidationException) bad.get(k);
		StringBuffer why = new StringBuffer();
		ve.beforeFirst();
		while (ve.next()) {
			String text;
			try {
				text = ve.getErrorMessage();
			} catch (Exception e) {
				text = "";
			}
			why.append(ve.getErrorCode()).append(' ').append(text == null ? "" : text).append(' ');
		}
%>
<tr><td><%= esc(k) %></td><td><%= esc(why.toString().trim()) %></td></tr>
<%
	}
%>
</table>
<% } %>
<p><a href="<%= href(manager, cred, "VgroupMemberManagement", "OPERATION", "top", "VGROUP_ID", id) %>">Members</a></p>
</body>
</html>
