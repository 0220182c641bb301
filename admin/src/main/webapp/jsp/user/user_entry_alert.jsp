<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.USER_ENTRY_ALERT (UserEntry, OPERATION=update): the user edited is the only sub administrator and the form
     took that role away. Request URLPARAMETERS (the form as UserEntry read it): sent again with FORCE_ENTRY=1 it
     saves anyway. --%>
<%
	Hashtable p = (Hashtable) request.getAttribute("URLPARAMETERS");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Last sub administrator</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Last sub administrator</h3>
<p id="ALERT"><%= esc(p == null ? "" : p.get("USER_ID")) %> is the only sub administrator. Saving takes the role away and leaves none.</p>
<form name="USER" method="post" action="<%= manager %>">
<%
	if (p != null) {
		for (Iterator it = new TreeSet(p.keySet()).iterator(); it.hasNext();) {
			Object k = it.next();
			Object v = p.get(k);
			if (v instanceof String && !"HANDLER".equals(k) && !"CRED".equals(k) && !"FORCE_ENTRY".equals(k)) {
%><%= hidden(k.toString(), v) %><%
			}
		}
	}
%><%= hidden("HANDLER", "UserEntry") %><%= hidden("FORCE_ENTRY", "1") %><%= hidden("CRED", cred) %>
<input type="submit" value="Save anyway">
</form>
<p><a href="javascript:history.back()">Back</a></p>
</body>
</html>
