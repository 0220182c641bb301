<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Hashtable" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SP_INFO_CTL_LIST (SpInfoCtlList): the SAML service providers of the gateway's identity provider
     (sp_info); DISPLAY says which columns and buttons the login may use. --%>
<%
	SPInfo sp = (SPInfo) request.getAttribute("SP_CTL");
	Hashtable display = (Hashtable) request.getAttribute("DISPLAY");
	BeanBoolean newRegist = (BeanBoolean) request.getAttribute("NEW_SP_REGIST");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>SAML service providers</title></head>
<body>
<h3 id="HANDLER">SAML service providers</h3>
<% if (Boolean.TRUE.equals(display.get("INSERT_BTN")) && newRegist != null && Boolean.TRUE.equals(newRegist.bln)) { %>
<p><a id="new" href="<%= href(M, cred, "SpInfoCtlInput", "OPERATION", "insert") %>">New service provider</a></p>
<% } %>
<% if (Boolean.TRUE.equals(display.get("ID_MAPPING_BTN"))) { %>
<p><a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "") %>">Federations (ID mapping)</a></p>
<% } %>
<table id="SP" border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><th>Kind</th><th>Gateway path</th><th>Summary</th><th>Metadata</th><th>Valid</th><th></th></tr>
<%
	if (rewind(sp)) {
		while (next(sp)) {
			String id = col(sp, "SP_ID");
%>
<tr><td><%= e(col(sp, "SP_NAME")) %></td><td><%= e(col(sp, "SP_KIND_NAME")) %></td><td><%= e(col(sp, "ACCESS_PATH")) %></td>
<td><%= e(col(sp, "SP_SUMMARY")) %></td><td><%= e(col(sp, "SP_METADATA_FILENAME")) %> <%= e(col(sp, "SP_METADATA_REGIST_DATE")) %></td>
<td><%= "1".equals(col(sp, "INVALID_FLAG")) ? "invalid" : "valid" %></td>
<td><% if (Boolean.TRUE.equals(display.get("UPDATE_COL"))) { %><a href="<%= href(M, cred, "SpInfoCtlInput", "OPERATION", "update", "SP_ID", id) %>">Edit</a><% } %>
<% if (Boolean.TRUE.equals(display.get("DELETE_COL"))) { %> <a href="<%= href(M, cred, "SpInfoCtlDelete", "SP_ID", id) %>" onclick="return confirm('Delete?')">Delete</a><% } %></td></tr>
<%
		}
	}
%>
</table>
</body></html>
