<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>System</title></head><body>
<h1>Network settings</h1>
<%@ include file="header.jspf" %>
<%
	SystemNetworkModel sys = (SystemNetworkModel) request.getAttribute("SMS");
	List ifs = (List) request.getAttribute("SML");
	int ethNum = Integer.parseInt((String) request.getAttribute("ETH_NUM"));
	List elist = (List) request.getAttribute("ELIST");
	if (elist != null) { %><ul class="errors"><%
		for (int e = 0; e < elist.size(); e++) { ValidationException v = (ValidationException) elist.get(e); v.beforeFirst();
			while (v.next()) { %><li class="error" id="<%= h(v.getErrorCode()) %>"><%= h(msg(v.getErrorCode())) %></li><% } } %></ul><% }
	if ("true".equals(request.getAttribute("ONBOOTFLAG"))) { %><p class="error" id="ONBOOT">At least one interface must be in use.</p><% }
	if ("true".equals(request.getAttribute("PWDCHKFLAG"))) { %><p class="error" id="PWDCHK">The current root password is wrong.</p><% } %>
<%@ include file="netform.jspf" %>
</body></html>
