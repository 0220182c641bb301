<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ACCESS_CTL_ENTRY / JSP.ACCESS_CTL_DELETE (AccessCtlEntry, AccessCtlDelete): the result of a change of the
     access control list; REQ_ERR_MSG names the gateways that could not be told to reload it (getACL_URL_gsbN). --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Access control</title></head>
<body>
<h3 id="HANDLER">Access control</h3>
<p id="REQ_OPE_MSG"><%= reqOpeMsg == null ? "The access control entry has been deleted." : e(reqOpeMsg) %></p>
<% if (reqErrMsg != null && reqErrMsg.toString().length() > 0) { %><table id="REQ_ERR_MSG"><%= reqErrMsg %></table><% } %>
<p><a href="<%= href(M, cred, "AccessCtlList") %>">Access control list</a></p>
</body></html>
