<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.SpFedSearchCondition" %>
<%@ taglib uri="/WEB-INF/admin.tld" prefix="admin" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SPFED_LIST (SpFedSearchInput, OPERATION ""/new/refresh/all/sort/next/previous/NOD): the search of the
     federations (sp_federation: which value of a user the gateway sends to a service provider as the user's
     ID there) and its result, drawn by the tag SpFedListTag; its buttons call launch() / actionDelete(),
     which post the form "SPFED" below. --%>
<%
	SpFedSearchCondition cond = (SpFedSearchCondition) session.getAttribute("SPFED_SEARCH_CONDITION");
	Map groups = (Map) request.getAttribute("GROUP_MAP");
	String count = (String) session.getAttribute("SPFED_COUNT");
	String nod = (String) session.getAttribute("SPFED_NOD");
	String presentIndex = (String) session.getAttribute("SPDED_PRESENT_INDEX");
	String status = (String) request.getAttribute("SEARCH_STATUS");
	SpFedSearchList list = (SpFedSearchList) session.getAttribute("SPFED_SEARCH_LIST");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>SAML federations</title>
<script type="text/javascript">
function launch(handler, no, x, operation, y, index, nod) {
	var f = document.forms["SPFED"];
	f.HANDLER.value = handler;
	f.SP_FEDERATION_NO.value = no;
	f.OPERATION.value = operation;
	f.submit();
}
function actionDelete(no, operation, x, index, nod) {
	if (confirm("Delete?")) {
		launch("SpFedDelete", no, x, operation, "", index, nod);
	}
}
</script></head>
<body>
<h3 id="HANDLER">SAML federations</h3>
<p><a id="new" href="<%= href(M, cred, "SpFedInput", "OPERATION", "insert") %>">New federation</a>
 | <a href="<%= href(M, cred, "SpFedImportTop") %>">Import (CSV)</a>
 | <a href="<%= href(M, cred, "SpFedExport") %>">Export the result (CSV)</a>
 | <a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "all") %>">Show all</a></p>
<%= form(M, cred, "SpFedSearchInput", false) %>
<%= hidden("OPERATION", "refresh") %>
User ID <%= text("USER_ID", cond == null ? "" : cond.getUserID(), 20) %>
Service provider <%= text("SP_NAME", cond == null ? "" : cond.getSPName(), 20) %>
<label><%= check("USED_GROUP", "1", false) %>group</label>
<select name="SEARCH_GROUP_ID">
<% if (groups != null) { for (Iterator it = groups.entrySet().iterator(); it.hasNext();) { Map.Entry en = (Map.Entry) it.next(); %>
<option value="<%= en.getKey() %>"><%= e(((jp.co.caldabex.nanako.admin.model.Group) en.getValue()).getGroupName()) %></option>
<% } } %></select>
<select name="SWITCH_GROUP"><option value="all">and its subgroups</option><option value="one">only</option></select>
<input type="submit" value="Search">
</form>
<% if (count != null && "result".equals(status)) { %><p id="COUNT"><%= e(count) %> found</p><% } %>
<% if (!"default".equals(status)) { %>
<admin:spFedList nod="<%= nod %>" presentIndex="<%= presentIndex %>" status="<%= status %>"
	spfedSearchCondition="<%= cond %>" spfedSearchList="<%= list %>" groups="<%= (LinkedHashMap) groups %>" />
<% } %>
<p><a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "previous") %>">Previous</a> <a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "next") %>">Next</a></p>
<%= form(M, cred, "SpFedSearchInput", false).replace("<form ", "<form name=\"SPFED\" ") %>
<%= hidden("OPERATION", "") %><%= hidden("SP_FEDERATION_NO", "") %>
</form>
<p><a href="<%= href(M, cred, "SpInfoCtlList") %>">Service providers</a></p>
</body></html>
