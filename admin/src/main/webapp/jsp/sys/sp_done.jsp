<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SP_INFO_CTL_ENTRY / SP_INFO_CTL_DELETE (SpInfoCtlEntry, SpInfoCtlDelete): the result; REQ_ERR_MSG names
     the gateways that could not be told to reload their service providers (getSP_URL_gsbN). --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service provider</title></head>
<body>
<h3 id="HANDLER">SAML service providers</h3>
<p id="REQ_OPE_MSG"><%= reqOpeMsg == null ? "The service provider has been deleted." : e(reqOpeMsg) %></p>
<% if (reqErrMsg != null && reqErrMsg.toString().length() > 0) { %><div id="REQ_ERR_MSG"><%= reqErrMsg %></div><% } %>
<p><a href="<%= href(M, cred, "SpInfoCtlList") %>">Service providers</a></p>
</body></html>
