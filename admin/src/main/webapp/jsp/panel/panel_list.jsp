<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.Customize" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PANEL_CUSTOMIZE_LIST (PanelCustomizeList): the login panel designs (table panel_customize; PANEL_CUSTOMIZE_LIST:
     model.Customize rows). The design in use (APPLY_FLAG 1) is switched with PanelCustomizeDecide (APPLY_FLAG = the id
     chosen); each design opens for editing (PanelCustmizeInput OPERATION=update), previews (PanelCustomizePreview
     OPERATION=FROM_LIST) or is deleted (PanelCustomizeDelete; not the built-in design 0); a new design starts from
     PanelCustmizeInput OPERATION=insert. --%>
<% java.util.List list = (java.util.List) request.getAttribute("PANEL_CUSTOMIZE_LIST"); %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Login panel designs</title></head>
<body>
<h3 id="HANDLER">Login panel designs</h3>
<p><a id="NEW" href="<%= href(M, cred, "PanelCustmizeInput", "OPERATION", "insert") %>">New design</a></p>
<%= form(M, cred, "PanelCustomizeDecide", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>In use</th><th>ID</th><th>Name</th><th></th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) {
	Customize c = (Customize) list.get(i);
	String id = String.valueOf(c.getDesignID()); %>
<tr class="design"><td><input type="radio" name="APPLY_FLAG" value="<%= id %>"<%= "1".equals(c.getApplyFlag()) ? " checked" : "" %>></td>
<td><%= id %></td><td><%= e(c.getDesignName()) %></td>
<td><a href="<%= href(M, cred, "PanelCustmizeInput", "OPERATION", "update", "DESIGN_ID", id) %>">Edit</a>
 <a target="_blank" href="<%= href(M, cred, "PanelCustomizePreview", "OPERATION", "FROM_LIST", "DESIGN_ID", id) %>">Preview</a>
<% if (c.getDesignID() != 0) { %> <a href="<%= href(M, cred, "PanelCustomizeDelete", "DESIGN_ID", id) %>">Delete</a><% } %></td></tr>
<% } %>
</table>
<input type="submit" value="Use the chosen design">
</form>
</body></html>
