<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.RoamingInput (RoamingInput): roaming between sites: the separator between user ID and domain, up to 8
     domains (DOMAIN_NAMEn) with their servers (SERVERn: host:port lines) and whether each is used
     (PERMIT_FLAGn), the gateway level and ISB group given to roaming users. RoamingExecute saves them and
     writes nanakoapi.props for every server. --%>
<%
	Roaming roam = (Roaming) request.getAttribute("ROAM");
	RoamingAccess ra = (RoamingAccess) request.getAttribute("ROAMING_ACCESS");
	first(ra);
	AccessLevel level = (AccessLevel) application.getAttribute("ACCESS_LEVEL");
	ServiceGroup serviceGroup = (ServiceGroup) application.getAttribute("SERVICE_GROUP");
	String[] dom = new String[8], srv = new String[8], permit = new String[8];
	if (rewind(roam)) {
		while (next(roam)) {
			int no;
			try { no = Integer.parseInt(col(roam, "DOMAIN_NO")); } catch (NumberFormatException ex) { continue; }
			if (no >= 1 && no <= 8) {
				dom[no - 1] = col(roam, "DOMAIN_NAME");
				srv[no - 1] = col(roam, "SERVER");
				permit[no - 1] = col(roam, "PERMIT_FLAG");
			}
		}
	}
	String gsbLevel = col(ra, "ROAMING_GSB");
	String isbGroup = col(ra, "ROAMING_ISB");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Roaming</title></head>
<body>
<h3 id="HANDLER">Roaming</h3>
<%= form(M, cred, "RoamingExecute", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Separator</th><td colspan="3"><select name="ROAMING_SEPARATOR"><%= request.getAttribute("SEPARETOR_OPTION") %></select></td></tr>
<tr><th>No</th><th>Domain</th><th>Servers (host:port, one a line)</th><th>Used</th></tr>
<% for (int i = 0; i < 8; i++) { %>
<tr><td><%= i + 1 %></td><td><%= text("DOMAIN_NAME" + (i + 1), dom[i], 20) %></td>
<td><textarea name="SERVER<%= i + 1 %>" rows="2" cols="30"><%= e(srv[i]) %></textarea></td>
<td><%= check("PERMIT_FLAG" + (i + 1), "1", "1".equals(permit[i])) %></td></tr>
<% } %>
<tr><th>Gateway level</th><td colspan="3"><select name="GSB_LEVEL">
<% if (rewind(level)) { while (next(level)) { %><%= level.getSelectOption(gsbLevel) %>
<% } } %></select></td></tr>
<tr><th>ISB group</th><td colspan="3"><%= text("ISB_GROUP", isbGroup, 5) %>
<% if (rewind(serviceGroup)) { %>(<% while (next(serviceGroup)) { %><%= e(col(serviceGroup, "SCL_GROUP")) %>: <%= e(col(serviceGroup, "SCL_NAME")) %> <% } %>)<% } %></td></tr>
</table>
<p><%= e(request.getAttribute("REBOOT_MSG")) %></p>
<input type="submit" value="Save">
</form>
</body></html>
