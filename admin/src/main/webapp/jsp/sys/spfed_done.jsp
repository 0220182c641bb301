<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SPFED_ENTRY / SPFED_DELETE (SpFedEntry, SpFedDelete): the result of a change of a federation. --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Federation</title></head>
<body>
<h3 id="HANDLER">SAML federations</h3>
<p id="REQ_OPE_MSG"><%= reqOpeMsg == null ? "The federation has been deleted." : e(reqOpeMsg) %></p>
<p><a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "new") %>">Federations</a></p>
</body></html>
